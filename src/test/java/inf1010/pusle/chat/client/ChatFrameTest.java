/*
 * Drives a real ChatClient and ChatFrame against an in-process server, with a second user logged
 * in over a raw socket. The client's read loop runs on its own thread and updates the window, so
 * every look at a Swing component goes through onEdt, and waitFor polls until the window catches
 * up. Components are found by type, and input is sent by firing the field's Enter action, so no
 * screen focus or real keystrokes are needed.
 */
package inf1010.pusle.chat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import inf1010.pusle.chat.ChatUtilities;
import inf1010.pusle.chat.server.ChatServerTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ChatFrameTest {

    @Test
    public void windowListsUsersAndShowsTypedMessages() throws Exception {
        int port = ChatServerTest.startServer();
        // Held to the end: a socket that is no longer referenced may be closed by the collector.
        Socket ann = ChatServerTest.login(port, "ann");

        // Joined as ChatClient.main joins them.
        ChatClient client = new ChatClient("127.0.0.1", port, "bob");
        ChatFrame frame = new ChatFrame(client);
        Thread reader = new Thread(client);
        reader.start();
        try {
            JList<?> users = find(frame, JList.class);
            JTextField input = find(frame, JTextField.class);
            JTextPane chat = find(frame, JTextPane.class);

            // The list fills from the reader thread: ann from the welcome list, then bob from his
            // own NEW_USER.
            waitFor(() -> users.getModel().getSize() == 2);
            assertEquals("ann", onEdt(() -> users.getModel().getElementAt(0)));
            assertEquals("bob", onEdt(() -> users.getModel().getElementAt(1)));

            // An empty line must add nothing; the exact pane text checked below shows that it did
            // not.
            pressEnter(input, "");
            // Too long to send (over 255 bytes): it stays in the field.
            pressEnter(input, "x".repeat(256));
            assertEquals("x".repeat(256), onEdt(input::getText));
            pressEnter(input, "hei på deg");
            waitFor(() -> chat.getText().contains("bob: hei på deg"));
            // The whole pane is bob's join notice and one chat line, so neither the empty input
            // nor the oversized input produced a line.
            assertEquals("*** bob joined the chat ***\nbob: hei på deg\n", onEdt(chat::getText));
            // The field clears only after a send that went through.
            assertEquals("", onEdt(input::getText));
        } finally {
            // Leave as the client's own shutdown hook does: the server then closes the socket and
            // the client's loop ends without reaching System.exit.
            Field out = ChatClient.class.getDeclaredField("sout");
            out.setAccessible(true);
            ChatUtilities.sendMessage(ChatUtilities.DISCONNECT, null, (OutputStream) out.get(client));
            reader.join(10000);
            frame.dispose();
            ann.close();
        }
        // The read loop ended on its own once the server closed the socket.
        assertFalse(reader.isAlive());
    }

    /**
     * Searches nested containers depth-first and returns the first component of the type, or null
     * if there is none.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text and runs what the field binds to the Enter key. */
    private static void pressEnter(JTextField field, String text) throws Exception {
        onEdt(() -> {
            field.setText(text);
            // The input map gives the action name bound to plain Enter, and the action map gives
            // the action, which is then invoked directly.
            Object name = field.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            field.getActionMap().get(name).actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
            return null;
        });
    }

    /**
     * Runs the call on the Swing event thread and waits for it; a checked exception from the call
     * is caught there and rethrown here unchanged.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each check runs on the event thread; after 100 sleeps of 100 ms it gives up, at about 10
        // s.
        for (int tries = 0; !onEdt(condition); tries++) {
            if (tries == 100) {
                throw new AssertionError("window did not show it within 10 s");
            }
            Thread.sleep(100);
        }
    }
}
