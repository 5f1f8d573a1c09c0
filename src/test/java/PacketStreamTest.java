import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

/** PacketStream's framing: id, length, bytes; a packet past the 256-byte buffer arrives whole; length -1 closes. */
public class PacketStreamTest {
    @Test
    public void aLongPacketArrivesWholeAndALengthOfMinusOneCloses() throws Exception {
        PipedOutputStream toStream = new PipedOutputStream();
        PipedInputStream fromStream = new PipedInputStream(4096);
        NetGame net = new NetGame(null);
        PacketStream stream = new PacketStream(new DataInputStream(new PipedInputStream(toStream, 4096)),
                new DataOutputStream(new PipedOutputStream(fromStream)), net);
        Phone.until("the receiver runs", 2000, () -> stream.isOpen());
        byte[] big = new byte[1000];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) (i * 7 + 3);

        // sent: the peer reads the whole packet back
        assertEquals(0, stream.send(0x7B, big));
        DataInputStream peer = new DataInputStream(fromStream);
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
        out.writeInt(0x1C7);
        out.writeInt(1);
        out.writeByte(9);
        out.flush();
        Phone.until("the ping", 2000, () -> net.opponentScore == 9);
        assertTrue(net.joined);
        assertEquals(3, net.playerShots);

        out.writeInt(0x1C7);
        out.writeInt(-1);
        out.flush();
        Phone.until("the stream closes", 2000, () -> !stream.isOpen());
    }
}
