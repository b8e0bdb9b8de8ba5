/*
 * Connects to the chat server, logs in with a username, then reads packets in a loop on the
 * calling thread and passes each one down a chain of listeners. Listeners are tried newest first
 * until one returns true. The client itself sits last in the chain; it prints to the console, or
 * exits the process on disconnect and error packets. After a successful connect, a shutdown hook
 * sends a disconnect packet and closes the socket when the JVM exits.
 */
package inf1010.pusle.chat.client;

import inf1010.pusle.chat.ChatUtilities;
import inf1010.pusle.chat.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Basic chat client.
 */
public class ChatClient implements Runnable, ChatListener {

    /**
     * Default port number to use if none specified
     */
    private static final int DEFAULT_PORT = ChatUtilities.DEFAULT_PORT;

    private Socket sock;

    //Streams to be used to communicate with the server
    private InputStream sin;
    private OutputStream sout;

    /**
     * Order in which packets are offered. addChatListener puts new entries at the front, so this
     * client, added in the constructor, ends up after every listener added later.
     */
    LinkedList<ChatListener> listeners;

    /**
     * Starts the chat client.
     * <ul>
     * <li>Arguments: <tt>server username</tt></li>
     * <li>Arguments: <tt>server port username</tt></li>
     * </ul>
     *
     * @param args server (port) username
     */
    public static void main(String[] args) {
        int i, port;
        String server;
        String name;

        // Fewer than two arguments cannot hold both a server and a username.
        if (args.length < 2) {
            System.out.println("Invalid arguments.");
            System.out.println("Arguments: server (port) username");
            System.exit(1);
        }

        i = 0;
        server = args[i++];
        port = DEFAULT_PORT;

        // With three or more arguments the second one is the port. "localhost 9000 bob" gives port
        // 9000, while "localhost bob" keeps the default. Arguments after the username are ignored.
        if (args.length > 2) {
            try {
                port = Integer.parseInt(args[i++]);
            } catch (NumberFormatException e) {
                System.err.println("Second argument should be a port number.");
                System.err.println(e.getMessage());
                System.exit(1);
            }
        }

        // i is 1 or 2 here, so the username is the argument after the server or after the port.
        name = args[i++];

        // The frame registers as a listener before run starts reading. Replies to the login packet
        // sent by the constructor therefore wait in the stream until the frame can see them.
        ChatClient client = new ChatClient(server, port, name);
        new ChatFrame(client);
        client.run();
    }

    /**
     * Opens the connection and sends the login packet at once. If that fails, the process exits
     * with status 2 before the shutdown hook is registered.
     */
    public ChatClient(String host, int port, String username) {
        listeners = new LinkedList<>();
        //Our own client will always be listening
        addChatListener(this);
        //Open up socket and assign streams
        try {
            sock = new Socket(host, port);
            sin = sock.getInputStream();
            sout = sock.getOutputStream();
            // A username longer than 255 UTF-8 bytes is not sent; sendMessage prints it to stderr
            // and returns false instead.
            ChatUtilities.sendMessage(ChatUtilities.LOGIN, username, sout);
        } catch (IOException e) {
            System.err.println("Could not connect to server: " + host + ":" + port);
            System.exit(2);
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    // null gives a DISCONNECT with a zero-length payload. The hook runs on any
                    // normal JVM exit, including the System.exit calls in this class and closing
                    // the frame.
                    ChatUtilities.sendMessage(ChatUtilities.DISCONNECT, null, sout);
                    sock.close();
                } catch (IOException e) {
                    System.err.println("Could not close connection.");
                    System.err.println(e.getMessage());
                }
            }
        });
    }

    /**
     * Adding at the front gives the most recently added listener the first chance at each packet.
     */
    public void addChatListener(ChatListener listener) {
        listeners.addFirst(listener);
    }

    /**
     * Returns false when the text is over 255 UTF-8 bytes or the write fails, so callers can keep
     * the unsent text.
     */
    public boolean sendMessage(String message) {
        try {
            return ChatUtilities.sendMessage(ChatUtilities.MESSAGE, message, sout);
        } catch (IOException e) {
            System.err.println("Could not send message to server:");
            System.err.println(e.getMessage());
        }
        return false;
    }

    /**
     * This is the main client loop.
     */
    @Override
    public void run() {
        Message msg;
        // Stops once the socket is closed, for example by the shutdown hook, or when the stream
        // ends, which recvMessage reports as null.
        while (!sock.isClosed() && sock.isConnected()) {
            try {
                msg = ChatUtilities.recvMessage(sin);
                if (msg != null) {
                    //Pass the message along until a listener handles it
                    Iterator<ChatListener> iter = listeners.iterator();
                    // The condition stops at the first listener that returns true, and it does all
                    // the work, so the body is empty. For example, the frame takes a MESSAGE
                    // packet, while a DISCONNECT falls through the frame (false) to this client.
                    while (iter.hasNext() && !iter.next().handleMessage(msg)) {
                    }
                }
                else break;
            } catch (IOException e) {
                // An exception whose message reads "socket closed", in any case, counts as a
                // normal end with status 0. Any other I/O error exits with status 3.
                if(e.getMessage().equalsIgnoreCase("socket closed"))
                    System.exit(0);
                System.err.println("Problem talking to server:");
                System.err.println(e.getMessage());
                System.exit(3);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) throws IOException {
        // Console fallback for any packet no earlier listener took. It returns true in every case,
        // so nothing after it is consulted.
        switch (msg.getType()) {
            case ChatUtilities.NEW_USER:
                System.out.printf("*** %s joined the chat ***%n", msg.getData());
                break;
            case ChatUtilities.USER_LEFT:
                System.out.printf("*** %s left the chat ***%n", msg.getData());
                break;
            case ChatUtilities.USER_LIST:
                // The server ends the list with an empty string. That arrives as a zero-length
                // payload and so as null data, which is why null and empty both mark the end.
                if (msg.getData() != null && !msg.getData().isEmpty()) {
                    System.out.printf("- %s%n", msg.getData());
                } else {
                    System.out.println("End of user list");
                }
                break;
            // Printed without a newline, so the following MESSAGE packet completes the line, as in
            // "alice: hello".
            case ChatUtilities.MESSAGE_FROM:
                System.out.print(msg.getData() + ": ");
                break;
            case ChatUtilities.MESSAGE:
                System.out.println(msg.getData());
                break;
            case ChatUtilities.DISCONNECT:
                System.out.println("Disconnected by server:");
                System.out.println(msg.getData());
                System.exit(0);
                break;
            // Both error types end the process after printing the server's explanation.
            case ChatUtilities.INVALID_USERNAME:
            case ChatUtilities.INVALID_PACKET:
                System.err.println("Something went wrong:");
                System.err.println(msg.getData());
                System.exit(500);
                break;
            default:
                // Intentionally ignored
                break;
        }
        return true;
    }
}
