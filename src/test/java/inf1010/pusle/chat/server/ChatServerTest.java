/*
 * Tests the chat server protocol over loopback sockets, starting a fresh server on a free port
 * before each test so users never carry over. Each test writes packets with ChatUtilities and
 * reads the replies strictly in order, so an extra or missing packet fails the next expect. The
 * static helpers also serve the client tests: login walks the full welcome sequence, so the socket
 * it returns sits just after that user's own NEW_USER.
 */
package inf1010.pusle.chat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import inf1010.pusle.chat.ChatUtilities;
import inf1010.pusle.chat.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

public class ChatServerTest {

    private int port;

    @Before
    public void setUp() throws IOException {
        port = startServer();
    }

    /** Runs a server on a daemon thread and returns its port. */
    public static int startServer() throws IOException {
        int port = freePort();
        Thread server = new Thread(new ChatServer(port));
        // A daemon thread, so running servers do not keep the test JVM alive.
        server.setDaemon(true);
        server.start();
        return port;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the probe is closed so the server can bind that
        // port.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    public static Socket connect(int port) throws IOException {
        Socket sock = new Socket("127.0.0.1", port);
        // A 10 s read timeout makes a missing reply fail the test instead of hanging it.
        sock.setSoTimeout(10000);
        return sock;
    }

    public static void send(Socket sock, byte type, String data) throws IOException {
        ChatUtilities.sendMessage(type, data, sock.getOutputStream());
    }

    public static void expect(Socket sock, byte type, String data) throws IOException {
        Message msg = ChatUtilities.recvMessage(sock.getInputStream());
        assertEquals(type, msg.getType());
        assertEquals(data, msg.getData());
    }

    /** Logs in and checks the whole welcome: the users already in, then the newcomer's own NEW_USER. */
    public static Socket login(int port, String name, String... present) throws IOException {
        Socket sock = connect(port);
        send(sock, ChatUtilities.LOGIN, name);
        expect(sock, ChatUtilities.WELCOME, null);
        for (String other : present) {
            expect(sock, ChatUtilities.USER_LIST, other);
        }
        // A USER_LIST with null data ends the list, so present names must be given in the order
        // the server sends them.
        expect(sock, ChatUtilities.USER_LIST, null);
        expect(sock, ChatUtilities.NEW_USER, name);
        return sock;
    }

    @Test
    public void loginListsUsersAndAnnouncesNewcomer() throws IOException {
        Socket ann = login(port, "ann");
        login(port, "bob", "ann");
        // Users already in get NEW_USER for the newcomer.
        expect(ann, ChatUtilities.NEW_USER, "bob");
    }

    @Test
    public void messageReachesEveryUser() throws IOException {
        Socket ann = login(port, "ann");
        Socket bob = login(port, "bob", "ann");
        expect(ann, ChatUtilities.NEW_USER, "bob");

        send(ann, ChatUtilities.MESSAGE, "hei på deg");
        // The sender gets its own message back too, and each chat message arrives as two packets:
        // MESSAGE_FROM with the name, then MESSAGE with the text.
        for (Socket sock : new Socket[] {ann, bob}) {
            expect(sock, ChatUtilities.MESSAGE_FROM, "ann");
            expect(sock, ChatUtilities.MESSAGE, "hei på deg");
        }
    }

    @Test
    public void duplicateNameIsRefusedAndHolderStays() throws IOException {
        Socket bob = login(port, "bob");
        Socket impostor = connect(port);
        send(impostor, ChatUtilities.LOGIN, "bob");
        expect(impostor, ChatUtilities.INVALID_USERNAME, "That username is already taken.");
        // A refused login gets the reason first, then a DISCONNECT.
        expect(impostor, ChatUtilities.DISCONNECT, "Invalid username!");

        send(bob, ChatUtilities.MESSAGE, "still here");
        expect(bob, ChatUtilities.MESSAGE_FROM, "bob");
        expect(bob, ChatUtilities.MESSAGE, "still here");
    }

    @Test
    public void protocolMistakes() throws Exception {
        Socket early = connect(port);
        send(early, ChatUtilities.MESSAGE, "hi");
        expect(early, ChatUtilities.INVALID_PACKET, "You must log in first.");
        expect(early, ChatUtilities.DISCONNECT, "Received packet out of sequence.\nLogin packet must be sent first.");

        Socket ann = login(port, "ann");
        // A type the server does not accept after login.
        send(ann, (byte) 99, "what");
        // %n gives the platform line separator, while the pre-login reason above uses a plain \n;
        // each matches what the server sends.
        expect(ann, ChatUtilities.INVALID_PACKET, String.format("Unexpected packet type.%nExpected MESSAGE or DISCONNECT."));
        // Unlike a mistake before login, this one leaves the connection open.
        send(ann, ChatUtilities.MESSAGE, "ok");
        expect(ann, ChatUtilities.MESSAGE_FROM, "ann");
        expect(ann, ChatUtilities.MESSAGE, "ok");

        // The login queue is checked about once a second; a login after that check is in time.
        Socket slow = connect(port);
        Thread.sleep(1500);
        send(slow, ChatUtilities.LOGIN, "slow");
        expect(slow, ChatUtilities.WELCOME, null);
    }

    @Test
    public void connectionResetBeforeLoginIsClosed() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setErr(new PrintStream(seen, true));
        try {
            Socket gone = connect(port);
            // Linger with a zero timeout makes close reset the connection, so the server's next
            // read fails with Connection reset.
            gone.setSoLinger(true, 0);
            gone.close();
            Thread.sleep(1000);
        } finally {
            System.setErr(err);
        }
        // Read once, then closed: the server does not keep reading the dead connection.
        assertTrue(seen.toString().split("Connection reset", -1).length <= 3);
    }

    @Test
    public void leavingIsAnnounced() throws IOException {
        Socket ann = login(port, "ann");
        Socket bob = login(port, "bob", "ann");
        expect(ann, ChatUtilities.NEW_USER, "bob");

        send(bob, ChatUtilities.DISCONNECT, null);
        expect(ann, ChatUtilities.USER_LEFT, "bob");
        // null means end of stream: the server closed bob's connection after his DISCONNECT.
        assertNull(ChatUtilities.recvMessage(bob.getInputStream()));
        // The name is free again.
        login(port, "bob", "ann");
    }

    @Test
    public void shutdownTellsEveryUser() throws Exception {
        int own = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // A separate JVM, so destroy ends the server as a real shutdown would; it needs the built
        // classes under target/classes.
        Process server = new ProcessBuilder(java, "-cp", "target/classes",
                "inf1010.pusle.chat.server.ChatServer", String.valueOf(own))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            Socket ann = null;
            for (int tries = 0; ann == null; tries++) {
                try {
                    ann = login(own, "ann");
                } catch (IOException notYetListening) {
                    // The server may not be listening yet, so login is retried up to 100 times 100
                    // ms apart, and then the last failure is rethrown.
                    if (tries == 100) throw notYetListening;
                    Thread.sleep(100);
                }
            }
            server.destroy();
            // The notice is read after destroy, so the server sends it while shutting down.
            expect(ann, ChatUtilities.DISCONNECT, "Shutting down.");
        } finally {
            server.destroy();
            // Destroyed again in case the test failed early, and waited for so no server outlives
            // the test.
            server.waitFor();
        }
    }
}
