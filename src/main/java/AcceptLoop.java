import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Accepts one connection on the notifier and hands it to the server. Closing the notifier ends a
 * pending accept with an IOException, which ends the loop.
 */
public final class AcceptLoop implements Runnable {
	private BluetoothServer server;
	private StreamConnectionNotifier notifier;

	public AcceptLoop(BluetoothServer server, StreamConnectionNotifier notifier) {
		this.server = server;
		this.notifier = notifier;
	}

	public final void run() {
		try {
			// Blocks until a client connects; only a returned connection reaches the server.
			StreamConnection conn = notifier.acceptAndOpen();
			// One connection per game: the loop ends once it is handed on.
			server.setConnection(conn);
		} catch (IOException e) {
		}
	}
}
