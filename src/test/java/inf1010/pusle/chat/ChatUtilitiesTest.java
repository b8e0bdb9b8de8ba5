/*
 * Round-trips packets through ChatUtilities over in-memory streams, where each packet is a type
 * byte, a length byte and that many payload bytes, as the hand-built arrays below spell out. The
 * tests cover the 255-byte payload ceiling, a null payload, end of stream between packets, and
 * payloads that arrive in pieces or cut short.
 */
package inf1010.pusle.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class ChatUtilitiesTest {

    @Test
    public void packetsSurviveTheWireFormat() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ChatUtilities.sendMessage(ChatUtilities.MESSAGE, "blåbær & ☕", out));
        assertTrue(ChatUtilities.sendMessage(ChatUtilities.WELCOME, null, out));
        // 255 one-byte characters, the largest payload that still sends.
        assertTrue(ChatUtilities.sendMessage(ChatUtilities.USER_LIST, "x".repeat(255), out));
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        Message msg = ChatUtilities.recvMessage(in);
        assertEquals(ChatUtilities.MESSAGE, msg.getType());
        assertEquals("blåbær & ☕", msg.getData());
        msg = ChatUtilities.recvMessage(in);
        assertEquals(ChatUtilities.WELCOME, msg.getType());
        assertNull(msg.getData());
        assertEquals("x".repeat(255), ChatUtilities.recvMessage(in).getData());
        // End of stream on a packet boundary gives null, not an exception.
        assertNull(ChatUtilities.recvMessage(in));
    }

    @Test
    public void oversizedPayloadIsNotSent() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ceiling counts encoded bytes, not characters: 128 two-byte é make 256 bytes, so this
        // fails where 255 x's pass.
        assertFalse(ChatUtilities.sendMessage(ChatUtilities.MESSAGE, "é".repeat(128), out));
        // A refused send writes nothing, not even the type byte, so the stream stays aligned on
        // packet boundaries.
        assertEquals(0, out.size());
    }

    @Test
    public void payloadArrivingInPiecesIsWhole() throws IOException {
        // Hands out one byte per read, as a payload split across TCP segments may arrive.
        FilterInputStream trickle = new FilterInputStream(new ByteArrayInputStream(new byte[] {ChatUtilities.MESSAGE, 2, 'h', 'i'})) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping len at 1 makes recvMessage keep reading until every payload byte the
                // length byte announced is in.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals("hi", ChatUtilities.recvMessage(trickle).getData());
    }

    @Test(expected = IOException.class)
    public void truncatedPayloadIsRejected() throws IOException {
        // The length byte promises 5 bytes but only 2 follow; unlike end of stream between
        // packets, this must throw.
        ChatUtilities.recvMessage(new ByteArrayInputStream(new byte[] {ChatUtilities.MESSAGE, 5, 'h', 'i'}));
    }
}
