/*
 * Holds one received packet: its type byte and decoded text, which is null when the payload was
 * empty.
 */
package inf1010.pusle.chat;

public class Message {
    private final byte type;
    private final String data;

    public Message(byte type, String data) {
        this.type = type;
        this.data = data;
    }

    public byte getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
