import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Two phones on BlueCove's emulated stacks; one hosts course 1, the other joins; both play it. */
public class TwoPlayerTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private static int phase(Phone p) throws Exception {
        return (Integer) p.stat("MiniGolfCastles", "getGameState");
    }

    private static int net(Phone p, String field) throws Exception {
        Object v = Phone.field(p.get("MiniGolfCastles", "net"), field);
        // Booleans become 0 or 1, so flags can be summed.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
    }

    private static int strokes(Phone p) throws Exception {
        return (Integer) p.get("MiniGolfCastles", "strokes");
    }

    // a menu screen once it is ready: the cursor down to the item (landscape: right moves down), then FIRE
    private static void choose(Phone p, int screen, int item) throws Exception {
        Phone.until("screen " + screen, 5000, () -> (Integer) p.stat("Storage", "getState") == screen && !(Boolean) p.get("MenuScreen", "needsInit"));
        // Only RIGHT is pressed, so the item must be at or after the cursor.
        while ((Integer) p.get("Storage", "cursor") < item)
            p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
    }

    @Test
    public void hostAndJoinerPlayACourseSeeEachOthersScoreAndTheSameWinner() throws Exception {
        // the device server, on loopback only, before the phones: its RMI threads keep this class loader
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String port = "" + free.getLocalPort();
        free.close();
        // RMI stubs then name the loopback address.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Server sockets bind to loopback only. The JVM accepts this factory only once.
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public ServerSocket createServerSocket(int p) throws java.io.IOException {
                return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
            }

            public Socket createSocket(String host, int p) throws java.io.IOException {
                return new Socket(host, p);
            }
        });
        // The server starts in the test's loader before the phones exist, so its threads do not
        // hold a phone's loader.
        com.intel.bluetooth.rmi.Server.start(port);
        // Each phone's emulated Bluetooth stack finds the server through these properties.
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);

        // Separate homes keep each phone's record stores apart.
        Phone host = new Phone(home.newFolder("host"));
        host.toMainMenu();
        // Two players, Host, course 1
        choose(host, 1, 1);
        choose(host, 3, 0);
        choose(host, 2, 0);
        Phone.until("the host waits", 10000, () -> phase(host) == 1);
        // Slot 6 holds 1 after hosting.
        assertEquals(1, host.slot(6));
        // Back while waiting stops the server; hosting again serves anew
        host.key(Phone.SOFT_RIGHT);
        choose(host, 1, 1);
        choose(host, 3, 0);
        choose(host, 2, 0);
        // Waiting again at level 1 shows that Back stopped the first server and a new one serves.
        Phone.until("the host waits again", 10000, () -> (Integer) host.stat("Storage", "getLevel") == 1 && phase(host) == 1);

        Phone join = new Phone(home.newFolder("join"));
        join.toMainMenu();
        choose(join, 1, 1);
        choose(join, 3, 1);
        Phone.until("both play", 30000, () -> phase(host) == 3 && phase(join) == 3);
        // the host's hello carried its course
        assertEquals(1, net(join, "playerScore"));

        // the host: a hole in one, then two strokes; the joiner wastes a stroke on hole 1
        host.shot(256, 75);
        // The joiner's opponentScore counts the host's strokes.
        Phone.until("the joiner sees the host's stroke", 3000, () -> net(join, "opponentScore") == 1);
        // Zero power spends a stroke without reaching the cup.
        join.shot(256, 0);
        join.shot(256, 75);
        Phone.until("the host sees the joiner's strokes", 3000, () -> net(host, "opponentScore") == 2);
        host.shot(256, 63);
        host.shot(0, 70);
        join.shot(256, 63);
        join.shot(0, 70);
        // Each flag is 0 or 1, so a sum of 4 means both phones have finished and received the
        // result.
        Phone.until("both see the result", 15000, () -> phase(host) == 4 && phase(join) == 4
                && net(host, "finished") + net(host, "resultReceived") + net(join, "finished") + net(join, "resultReceived") == 4);
        assertEquals(3, strokes(host));
        assertEquals(4, strokes(join));
        // Each side sees the other's total: 4 for the joiner, 3 for the host.
        assertEquals(4, net(host, "opponentScore"));
        assertEquals(3, net(join, "opponentScore"));
        // the same winner on both: the host
        assertTrue(strokes(host) < net(host, "opponentScore") && strokes(join) > net(join, "opponentScore"));

        // Back (the right soft key) on the joiner: it goes to the main menu, the host's link closes
        join.key(Phone.SOFT_RIGHT);
        Phone.until("the joiner's main menu", 5000, () -> (Integer) join.stat("Storage", "getLevel") == 0);
        // Phase 5 is where the host lands once the joiner's link is gone.
        Phone.until("the host's link closes", 5000, () -> phase(host) == 5);
        assertTrue(!(Boolean) join.stat("BluetoothManager", "isConnected") && !(Boolean) host.stat("BluetoothManager", "isConnected"));
        join.stop();
        host.stop();
    }
}
