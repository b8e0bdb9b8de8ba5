package inf1010.pusle.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Constants and static utility methods that are useful for writing a chat
 * client and/or server.
 *
 */
public class ChatUtilities {
    /**
     * Default port to bind/connect to
     */
    public static final int DEFAULT_PORT = 9513;


    //Amount of data we allocate at the start of a packet
    //Currently we store the packet type and the size of the packet
    public static final int HEADER_LENGTH = 2;
    //Maximum length allowed for a single string
    public static final int MAX_LENGTH = 255;

    //Charset to use to encode strings
    public static final Charset charset = Charset.forName("UTF-8");

    // Indices within packet to check for certain values
    public static final int TYPE_INDEX = 0;
    /**
     * Header layout: byte 0 is the packet type, byte 1 the payload length in bytes, and the
     * payload starts at byte 2.
     */
    public static final int LENGTH_INDEX = TYPE_INDEX + Byte.BYTES;
    public static final int DATA_INDEX = LENGTH_INDEX + Byte.BYTES;

    // Packet Types
    public static final byte
            LOGIN = 1,
            WELCOME = 1,
            USER_LIST = 2,
            NEW_USER = 3,
            USER_LEFT = 4,
            DISCONNECT = 5,

            MESSAGE_FROM = 16,
            MESSAGE = 17,

            INVALID_USERNAME = Byte.MIN_VALUE,
            INVALID_PACKET = Byte.MIN_VALUE + 16;

    /**
     * Sends a packet of the given type with the given message to the given output stream
     *
     * @param type    type of the data
     * @param message data to be stored in the packet
     * @param stream  stream to write the packet to
     * @return true if the operation was successful, false if not
     */
    public static boolean sendMessage(byte type, String message, OutputStream stream) throws IOException {
        // A null message becomes an empty payload, and the receiver then gets null data. So null
        // and "" look the same once received.
        byte[] temp = message == null ? new byte[0] : message.getBytes(charset);

        //Check if the message is too long
        if (temp.length > MAX_LENGTH) {
            // Nothing is written. The limit counts UTF-8 bytes, not characters, so 128 two-byte
            // characters (256 bytes) end up here.
            System.err.printf("\"%s\" is too long #%d chars%n", message, temp.length);
            return false;
        }

        //Create a message to hold the data and the header
        byte[] msg = new byte[temp.length + HEADER_LENGTH];
        // Lengths up to 255 fit the unsigned length byte. 200 is stored as (byte) -56, and
        // InputStream.read returns it as 200.
        //Set the type of the packet in the header
        msg[TYPE_INDEX] = type;

        //Set the size of the packet in the header
        msg[LENGTH_INDEX] = (byte) temp.length;

        //Copy the data to the message holder
        System.arraycopy(temp, 0, msg, DATA_INDEX, temp.length);
        //Write the packet and flush out remaining bytes
        stream.write(msg);
        // Flush so the packet goes out now instead of waiting in a buffer.
        stream.flush();

        //Made it here without an error
        return true;
    }

    /**
     * Receive a single packet from the given input stream.
     * If there is no data in the stream, this method will block until there is.
     *
     * @param stream input stream to read from
     * @return a {@linkplain Message} object representing the deserialized data, or null if the stream has ended
     * @throws IOException thrown if packet is invalid or an error occurred while reading from the stream
     */
    public static Message recvMessage(InputStream stream) throws IOException {
        // read() returns -1 at end of stream. The type then becomes -1, and the length check below
        // returns null.
        byte type = (byte) stream.read();
        int length = stream.read();

        /**
         * A 0-length packet has no data portion.
         */
        if (length == 0) {
            return new Message(type, null);
        }

        /**
         * If length is -1, then the connection has been closed or terminated.
         */
        if (length == -1) {
            return null;
        }

        byte[] data = new byte[length];

        //Make sure we read it all
        int received = stream.readNBytes(data, 0, length);
        // readNBytes reads until the whole payload is in, however it was split on the way. Fewer
        // bytes mean the stream ended first, which is treated as an invalid packet.
        if (received != length) {
            throw new IOException(String.format("Invalid packet.%n %s (%d - %d)", "Packet length did not match data length.", received, length));
        }

        return new Message(type, new String(data, charset));
    }
}
