package inf1010.pusle.chat.client;

import inf1010.pusle.chat.Message;

import java.io.IOException;

/**
 * One link in ChatClient's listener chain. Returning true stops the message from reaching later
 * listeners.
 */
public interface ChatListener {
    /**
     * Handles a single packet received from the server.
     *
     * @param message the received packet
     * @return whether this listener has handled the message or not
     *
     * @throws IOException thrown if an error occurred while handling the message
     */
    boolean handleMessage(Message message) throws IOException;
}
