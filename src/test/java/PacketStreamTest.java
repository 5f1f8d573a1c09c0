import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

/** PacketStream's framing: id, length, bytes; a packet past the 256-byte buffer arrives whole; length -1 closes; a broken link closes. */
public class PacketStreamTest {
    @Test
    public void aLongPacketArrivesWholeAndALengthOfMinusOneCloses() throws Exception {
        PipedOutputStream toStream = new PipedOutputStream();
        // A 4096-byte pipe holds the whole 1008-byte packet, so send does not block before the
        // peer reads.
        PipedInputStream fromStream = new PipedInputStream(4096);
        // The receiver hands incoming packets to this NetGame, whose fields the test reads.
        NetGame net = new NetGame(null);
        PacketStream stream = new PacketStream(new DataInputStream(new PipedInputStream(toStream, 4096)),
                new DataOutputStream(new PipedOutputStream(fromStream)), net);
        // open at once: a send right after the link is made goes out
        assertTrue(stream.isOpen());
        byte[] big = new byte[1000];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) (i * 7 + 3);

        // sent: the peer reads the whole packet back
        assertEquals(0, stream.send(0x7B, big));
        DataInputStream peer = new DataInputStream(fromStream);
        // Framing: an int id, an int length, then that many bytes.
        assertEquals(0x7B, peer.readInt());
        assertEquals(1000, peer.readInt());
        byte[] got = new byte[1000];
        peer.readFully(got);
        assertArrayEquals(big, got);

        // received: the long move, then a ping, which arrives only if the move was read to its end
        DataOutputStream out = new DataOutputStream(toStream);
        out.writeInt(0x7B);
        out.writeInt(big.length);
        out.write(big);
        // A second packet, sent straight after the long one. It is read as a packet only if the
        // receiver consumed all 1000 bytes, not just its 256-byte buffer.
        out.writeInt(0x1C7);
        out.writeInt(1);
        out.writeByte(9);
        out.flush();
        Phone.until("the ping", 2000, () -> net.opponentScore == 9);
        assertTrue(net.joined);
        assertEquals(3, net.playerShots);

        out.writeInt(0x1C7);
        // A length of -1 has no payload and closes the stream.
        out.writeInt(-1);
        out.flush();
        Phone.until("the stream closes", 2000, () -> !stream.isOpen());
    }

    /** A link that breaks: its flush fails when the stream closes. */
    private static DataOutputStream broken() {
        // Writes are dropped, but flush throws, so closing fails on the flush.
        return new DataOutputStream(new OutputStream() {
            public void write(int b) {
            }

            public void flush() throws IOException {
                throw new IOException("link lost");
            }
        });
    }

    @Test
    public void aCloseOnABrokenLinkEndsTheReceiverOnEitherThread() throws Exception {
        // the peer's goodbye closes on the receiver's own thread
        ByteArrayOutputStream goodbye = new ByteArrayOutputStream();
        DataOutputStream peer = new DataOutputStream(goodbye);
        peer.writeInt(0x11A);
        peer.writeInt(-1);
        PacketStream byPeer = new PacketStream(new DataInputStream(new ByteArrayInputStream(goodbye.toByteArray())), broken(), new NetGame(null));
        // The receiver clears _receiver as it ends.
        Phone.until("the receiver ends", 2000, () -> Phone.field(byPeer, "_receiver") == null);

        // a close here, while the receiver waits on a link that ends only when it is closed
        InputStream link = new InputStream() {
            private boolean closed;

            public synchronized int read() throws IOException {
                // Blocks until close, so the receiver's read ends only when the link is closed.
                while (!closed)
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                throw new IOException("closed");
            }

            public synchronized void close() {
                closed = true;
                notifyAll();
            }
        };
        PacketStream here = new PacketStream(new DataInputStream(link), broken(), new NetGame(null));
        int[] result = { -1 };
        // Close runs on its own thread, so a close that never returns shows up as a timeout.
        new Thread(() -> result[0] = here.close()).start();
        // result starts at -1, so the wait tells a returned close from one still running.
        Phone.until("the close returns", 2000, () -> result[0] == 11);
        assertNull(Phone.field(here, "_receiver"));
    }
}
