import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * BlueCove emulator's device server, on loopback only, for two game instances on one machine. Run:
 * mvn -q compile exec:exec@bt, or java -cp <bluecove and bluecove-emu jars> src/build/BluetoothWorld.java [port]
 * (port 8090 by default). The instances reach it through -Dbluecove.stack=emulator
 * -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=<port>.
 */
public final class BluetoothWorld {
    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : "8090";
        // the emulator reads this file, or else /bluecove.emulator.properties on the class path
        if (System.getProperty("bluecove.emulator.properties") == null)
            System.setProperty("bluecove.emulator.properties", "src/main/resources/bluecove.emulator.properties");
        // Stubs handed out by the registry carry this address, so clients connect back over
        // loopback and not through whatever the host name resolves to.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public ServerSocket createServerSocket(int p) throws IOException {
                // Every RMI server socket, the registry's included, is bound to loopback only,
                // with a backlog of 50.
                return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
            }

            public Socket createSocket(String host, int p) throws IOException {
                return new Socket(host, p);
            }
        });
        // Looked up by name, so a missing emulator jar fails here with ClassNotFoundException and
        // not at compile time.
        Class.forName("com.intel.bluetooth.rmi.Server").getMethod("start", String.class).invoke(null, port);
        System.out.println("Bluetooth device server on 127.0.0.1:" + port);
        // Joining the current thread never returns, so the process and the server stay up until
        // killed.
        Thread.currentThread().join();
    }
}
