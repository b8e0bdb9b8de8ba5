package inf1010.pusle.chat.server;

import inf1010.pusle.chat.ChatUtilities;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is a multithreaded chat server.
 */
public class ChatServer implements Runnable {

    // Default port to use if none specified
    private static final int DEFAULT_PORT = ChatUtilities.DEFAULT_PORT;
    private ServerSocket ss;

    /**
     * Maintains a map of the active clients. This map is used
     * to send broadcast messages to each active client.
     */
    private Map<String, Client> clients;

    /**
     * Clients that have connected to the server, but have not finished logging in yet.
     * Key provides the timestamp for the time the client connected.
     */
    private Map<Long, Client> clientQueue;

    //Information on how long the server will wait for a client to login before disconnecting them
    private static final long LOGIN_TIMEOUT = 60 * 1000L * 1000L * 1000L;

    public static void main(String[] args) {
        int port;

        port = DEFAULT_PORT;

        if (args.length > 0) { // Use the port number in the arguments if provided
            try {
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("First argument should be a port number.");
                System.err.println(e.getMessage());
                System.exit(1);
            }
        }
        new ChatServer(port).run();
    }

    public ChatServer(int port) {
        clients = new HashMap<>();
        clientQueue = new HashMap<>();
        try {
            ss = new ServerSocket(port);
            // accept() gives up after 1000 ms with SocketTimeoutException, so processQueue still
            // runs when nobody connects.
            ss.setSoTimeout(1000);
        } catch (IOException e) {
            System.out.printf("Could not bind socket on port #%d.%n", port);
            System.exit(2);
        }
        // Tells each logged-in client why it is being dropped, then closes the listening socket.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Holds the server's lock, as removeClient does on the client threads that these
                // disconnects wake.
                synchronized (ChatServer.this) {
                    Iterator<Client> iter = clients.values().iterator();
                    Client client;
                    while(iter.hasNext()) {
                        client = iter.next();
                        client.disconnect("Shutting down.", true);
                        iter.remove();
                    }
                }
                System.out.println("Good bye!");
                try {
                    ss.close();
                } catch (IOException e) {
                    System.err.println("Could not close server socket.");
                    System.err.println(e.getMessage());
                }
            }
        });
    }

    /**
     * Used to determine if clients that have not logged in yet should be logged in.
     */
    private synchronized void processQueue() {
        // Client.name is the login state. null means no packet has arrived yet. "" means the first
        // packet was not a usable LOGIN. Any other value is the requested name.
        Iterator<Map.Entry<Long, Client>> iter = clientQueue.entrySet().iterator();
        long now = System.nanoTime();
        Map.Entry<Long, Client> entry;
        Long connected; // Time at which user connected
        Client client;
        String username;
        while(iter.hasNext()) {
            entry = iter.next();
            connected = entry.getKey();
            client = entry.getValue();
            username = client.getName();

            if(username != null) {
                if(username.isEmpty()){
                    // "" marks a first packet that was not LOGIN, or a LOGIN with an empty name.
                    client.disconnect("Received packet out of sequence.\nLogin packet must be sent first.", true);
                    iter.remove();
                    continue;
                }
                if(clients.containsKey(username)) {
                    try {
                        client.sendMessage(ChatUtilities.INVALID_USERNAME, "That username is already taken.");
                    } catch (IOException e) {
                        System.err.println("Could not send error message to client being disconnected.");
                        System.err.println(e.getMessage());
                    }
                    // Clear the name before closing. The client's thread then calls removeClient,
                    // which would otherwise remove the logged-in user holding the same name.
                    client.clearName();
                    client.disconnect("Invalid username!", true);
                    iter.remove();
                    continue;
                } else {
                    // The client leaves the queue before any packet is sent, so a send failure
                    // below does not leave it queued.
                    iter.remove();
                }
                try {
                    System.out.printf("%s joined.%n", username);
                    //Create a response indicating that the username was accepted and the user is allowed to join the server.
                    client.sendMessage(ChatUtilities.WELCOME, null);
                    //Send the user an updated user list so they can see who else is on the server
                    for(Client temp : clients.values()) {
                        // The list excludes the new user, who is not in clients yet.
                        client.sendMessage(ChatUtilities.USER_LIST, temp.getName());
                    }
                    // An empty payload marks the end of the list. It arrives at the client as null
                    // data.
                    client.sendMessage(ChatUtilities.USER_LIST, "");
                    //Lastly add the client to our list
                    clients.put(username, client);

                    // The new user is already in clients, so it also receives its own NEW_USER and
                    // adds itself to its list.
                    for(Client temp : clients.values()) {
                        try {
                            temp.sendMessage(ChatUtilities.NEW_USER, username);
                        } catch (IOException e) {
                            System.err.println("Could not send message to client: " + temp.getName());
                            System.err.println(e.getMessage());
                        }
                    }
                } catch (IOException e) {
                    System.err.println("Could not log in client!");
                    System.err.println(e.getMessage());
                    client.disconnect(null, true);
                }
                continue;
            }
            // The key and now both come from System.nanoTime, so the difference and LOGIN_TIMEOUT
            // are in nanoseconds.
            if(now - connected > LOGIN_TIMEOUT) {
                System.out.println("Client spent too long before logging in.");
                iter.remove();
                client.disconnect(null, true);
            }
        }
    }

    /**
     * Publicly accessible method for a {@linkplain Client} to disconnect themselves from the server
     *
     * @param client Client disconnecting
     */
    public synchronized void removeClient(Client client) {
        // A client not in clients was never admitted or has already been removed. Returning early
        // means a second call does nothing.
        String name = client.getName();
        if(clients.remove(name) == null) {
            return;
        }
        // The client is removed from clients first, so it is not sent its own USER_LEFT. Its
        // socket is closed without a DISCONNECT packet.
        client.disconnect(null, false);
        System.out.printf("%s left.%n", name);
        //Notify other clients that this user has left so they can update their UI
        for(Client temp : clients.values()) {
            try {
                temp.sendMessage(ChatUtilities.USER_LEFT, client.getName());
            } catch (IOException e) {
                System.err.printf("Problem sending message to client (%s):%n%s%n", name, e.getMessage());
            }
        }
    }

    /**
     * Broadcasts a message to all active clients.
     *
     * @param text The message to broadcast.
     * @param client The {@link Client} sending the message, so that the server can identify who to broadcast the data from.
     */
    public synchronized void broadcast(String text, Client client) {
        //Each client receives the sender's name followed by the message
        for(Client temp : clients.values()) {
            try {
                // MESSAGE_FROM must precede MESSAGE. The sender is in clients too and gets its own
                // text back. Both methods hold the server's lock, so two broadcasts cannot
                // interleave their pairs.
                temp.sendMessage(ChatUtilities.MESSAGE_FROM, client.getName());
                temp.sendMessage(ChatUtilities.MESSAGE, text);
            } catch (IOException e) {
                System.err.println("Could not send message to client: " + temp.getName());
                System.err.println(e.getMessage());
            }
        }
    }

    /**
     * Sends a message from the given client to all active clients.
     *
     * @param text The message to send.
     * @param sender The {@link Client} sending the message. This is needed to identify who to broadcast the data from.
     */
    public synchronized void sendMessage(String text, Client sender) {
        // Same pair order as broadcast: the sender's name first, then the text.
        String fromName = sender.getName();
        for(Client temp : clients.values()) {
            try {
                temp.sendMessage(ChatUtilities.MESSAGE_FROM, fromName);
                temp.sendMessage(ChatUtilities.MESSAGE, text);
            } catch (IOException e) {
                System.err.printf("Could not send message to client '%s'.%n", temp.getName());
                System.err.println(e.getMessage());
            }
        }
    }

    /**
     * Main server loop. This is where the {@linkplain ServerSocket} created in the constructor begins accepting incoming connections.
     *
     * @see ChatServer#ChatServer(int)
     */
    @Override
    public void run() {
        Socket sock;
        Client client;
        while (true) {
            try {
                // Runs before each accept, so queued logins are checked at least once per accept
                // timeout.
                processQueue();
                sock = ss.accept();
                try {
                    // Create a new object to deal with communication to client.
                    client = new Client(sock, this);
                    // Queued before its thread starts, so processQueue sees it however quickly it
                    // logs in. The key is the connect time, used for the login timeout.
                    clientQueue.put(System.nanoTime(), client);
                    new Thread(client).start();
                } catch (IOException e) {
                    System.err.println("Error connecting client:");
                    System.err.println(e.getMessage());
                }
            } catch(SocketTimeoutException e) {
                //This is actually expected!!
            } catch (IOException e) {
                System.err.println("Could not accept connection.");
                System.err.println(e.getMessage());
            }
        }
    }
}
