package inf1010.pusle.chat.server;

import inf1010.pusle.chat.ChatUtilities;
import inf1010.pusle.chat.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Deals with communication between the client and server.
 */
class Client implements Runnable {

    private ChatServer server;
    private Socket socket;

    //Streams to be used to communicate with the client
    private InputStream sin;
    private OutputStream sout;
    /**
     * null until the first packet arrives. See ChatServer.processQueue for what "" and other
     * values mean.
     */
    private String name;

    /**
     * Constructs a new object to communicate with the client on the
     * other end of the <tt>socket</tt>.
     *
     * @param socket to read/write from/to.
     * @param server reference to the server instance the client is connecting to.
     * @throws IOException thrown if the {@linkplain Socket} cannot get a
     *                     {@linkplain InputStream} and/or {@linkplain OutputStream}.
     */
    public Client(Socket socket, ChatServer server) throws IOException {
        this.socket = socket;
        this.sin = socket.getInputStream();
        this.sout = socket.getOutputStream();
        this.server = server;
    }
    
    /**
     * Disconnects themselves and the client from the server when they are either
     * signaled to disconnect by the user or client or if an uncaught exception
     * is thrown servicing a request from the client.
     * 
     * @param errMsg message to display when disconnecting
     * @param notifyClient whether or not to notify the client of the disconnection
     */
    public synchronized void disconnect(String errMsg, boolean notifyClient) {
        // Attempt to send packet letting the client know they are disconnecting. The socket is
        // closed at the end of the try, also when sending fails.
        try (Socket closing = socket) {
            // With a null errMsg, the DISCONNECT carries an empty payload.
            if (notifyClient) {
                ChatUtilities.sendMessage(ChatUtilities.DISCONNECT, errMsg, sout);
            }
        } catch (IOException e) {
            System.err.println("Error occurred while disconnecting user:");
            System.err.println(e.getMessage());
        }
    }

    /**
     * Handles the specified {@linkplain Message} depending on what type of
     * {@linkplain Message} it is.
     *
     * @param message packet the client sent to the server
     * @throws IOException
     */
    public void handleMessage(Message message) throws IOException {
        // Until a first packet has set name, every packet is treated as a login attempt. Admission
        // itself happens later, in ChatServer.processQueue.
        if (name == null) {
            login(message);
            return;
        }

        switch (message.getType()) {
            case ChatUtilities.DISCONNECT:
                server.removeClient(this);
                break;
            case ChatUtilities.MESSAGE:
                server.broadcast(message.getData(), this);
                break;
            default:
                // Unknown types get an INVALID_PACKET reply, but the connection stays open.
                ChatUtilities.sendMessage(ChatUtilities.INVALID_PACKET,
                        String.format("%s%n%s", "Unexpected packet type.", "Expected MESSAGE or DISCONNECT."), sout);
                break;
        }
    }

    /**
     * Registers a {@linkplain Client} with the {@linkplain ChatServer}.
     *
     * @param message the login message holding the username
     */
    public void login(Message message) {
        // Any non-LOGIN first packet sets the name to "", so processQueue disconnects the client
        // on its next pass.
        if (message.getType() != ChatUtilities.LOGIN) {
            try {
                ChatUtilities.sendMessage(ChatUtilities.INVALID_PACKET, "You must log in first.", sout);
            } catch (IOException e) {
                System.err.println("Could not send error to client not logging in.");
                System.err.println(e.getMessage());
            }
            //Received a message that was not a login packet
            name = "";
            return;
        }
        // A zero-length LOGIN arrives as null data.
        name = message.getData();
        //A non-null name tells the server that a login attempt was received
        if (name == null) name = "";
    }

    /**
     * Called before a rejected client is closed, so its later removeClient call cannot match the
     * user who holds that name.
     */
    public void clearName() {
        this.name = null;
    }

    /**
     * Main client loop. Continuously wait for data to arrive from client.
     */
    @Override
    public void run() {
        Message message;
        while (!socket.isClosed()) {
            try {
                //Block until the client sends a message (or the connection is closed)
                message = ChatUtilities.recvMessage(sin);
                if (message != null) {
                    handleMessage(message);
                } else {
                    //The connection was closed by the client
                    disconnect(null, false);
                    // End of stream: the socket is closed without notice. removeClient does
                    // nothing for a client that never logged in.
                    server.removeClient(this);
                    break;
                }
            } catch (IOException e) {
                System.err.printf("Client error (%s):%n", name);
                System.err.println(e.getMessage());
                // The connection is closed after an error, also for a client that never logged in.
                disconnect(null, false);
                server.removeClient(this);
            }
        }
    }
    
    /**
     * Sends a packet of the specified type with the specified message to this
     * object's client.
     * 
     * @param type of packet to send
     * @param message to send 
     * @return true if the packet was sent, false if not
     * @throws IOException
     */
    public boolean sendMessage(byte type, String message) throws IOException {
        // Returns false and sends nothing when the payload exceeds 255 UTF-8 bytes.
        return ChatUtilities.sendMessage(type, message, sout);
    }

    /**
     * Returns the name of this object's client.
     * 
     * @return the name of this client
     */
    public String getName() {
        return name;
    }
}
