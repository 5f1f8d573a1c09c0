/**
 * Wraps a Bluetooth PacketStream link between two devices running this game. startMode hosts when
 * mode is 5 and connects as a client otherwise, open builds the stream, and each send method tags
 * its payload with a fixed message id. onMessage maps the same ids back onto the public flags and
 * values that game code polls, and close or resetState clears them.
 */
public final class NetGame
{

	public int playerScore;
	public int playerShots;
	public int opponentScore;
	public boolean resultReceived;
	public boolean started = false;
	public boolean joined = false;
	public boolean ready = false;
	public boolean finished = false;
	public boolean paused = false;
	private PacketStream connection;
	private byte outBuffer[] = new byte[21];
	/**
	 * closing marks that the peer sent the close message, so close() does not send one back;
	 * closed stops an incoming close message from calling close() a second time.
	 */
	private boolean closing;
	private boolean closed;
	private int sessionMode;

	public NetGame(MiniGolfCastles parent)
	{
	}

	protected final void startMode(int mode)
	{
		closing = false;
		closed = false;
		joined = false;
		ready = false;
		started = false;
		finished = false;
		paused = false;
		sessionMode = mode;
		playerShots = 0;
		opponentScore = 0;
		resultReceived = false;
		// Both roles pass the same identifier string; only mode 5 also passes a service name.
		if (sessionMode == 5)
			BluetoothManager.startServer("MiniGolfCastles", "f3f44427e2e8405bbeceed8ed595549a");
		else
			BluetoothManager.startClient("f3f44427e2e8405bbeceed8ed595549a");
	}

	protected final void resetState()
	{
		closing = false;
		closed = false;
		joined = false;
		ready = false;
		started = false;
		finished = false;
		paused = false;
		resultReceived = false;
		playerShots = 0;
		opponentScore = 0;
		BluetoothManager.disconnect();
		System.gc();
	}

	// Supported where the phone has the Bluetooth API (JSR-82)
	protected static boolean isSupported()
	{
		try
		{
			Class.forName("javax.bluetooth.LocalDevice");
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}

	protected final boolean isConnected()
	{
		if (connection != null)
		{
			if (BluetoothManager.isConnected()
					&& connection.isOpen())
				return true;
			else
				return false;
		}
		else
			return false;
	}

	protected final void open()
	{
		try
		{
			connection = new PacketStream(BluetoothManager.openInput(), BluetoothManager.openOutput(), this);
		}
		catch (Exception e)
		{
			// With no connection, every send method does nothing and sendAndCheck returns false.
			connection = null;
		}
	}

	public final void close()
	{
		closed = true;
		if (!closing && connection != null && connection.isOpen()
				&& BluetoothManager.isConnected())
			connection.send(0x11A, outBuffer);
		if (connection != null)
		{
			if (connection.isOpen())
				connection.close();
			connection = null;
		}
		// Close socket connection
		if (BluetoothManager.isConnected())
			BluetoothManager.disconnect();
		joined = false;
		ready = false;
		started = false;
		finished = false;
		paused = false;
		resultReceived = false;
		System.gc();
	}

	public final void sendHello(byte packet[])
	{
		started = true;
		if (connection != null)
			connection.send(0xDE, packet);
	}

	public final void sendMove(byte packet[])
	{
		if (connection != null)
			connection.send(0x7B, packet);
	}

	public final void sendEnd(byte packet[])
	{
		paused = true;
		if (connection != null)
			connection.send(0x14D, packet);
	}

	public final void sendPing(byte packet[])
	{
		if (connection != null)
			connection.send(0x1C7, packet);
	}

	public final boolean sendAndCheck(byte packet[])
	{
		if (connection == null)
			return false;
		// A send result of 0 counts as success; any other value counts as failure.
		if (connection.send(0x1BC, packet) == 0)
			return true;
		else
			return false;
	}

	public final void onMessage(int id, byte data[])
	{
		switch (id)
		{
		case 0x7B:
			joined = true;
			// Payload values are single signed bytes, so anything above 127 arrives negative: byte
			// 0xC8 reads as -56.
			playerShots = data[0];
			break;
		case 0xDE:
			ready = true;
			playerScore = data[0];
			break;
		case 0x14D:
			finished = true;
			break;
		case 0x11A:
			closing = true;
			if (!closed)
				close();
			break;
		case 0x1C7:
			opponentScore = data[0];
			break;
		case 0x1BC:
			opponentScore = data[0];
			resultReceived = true;
			break;
		}
	}

	/**
	 * Leaves the connection, playerShots and opponentScore untouched, unlike resetState.
	 */
	public final void clearFlags()
	{
		playerScore = 0;
		ready = false;
		started = false;
		finished = false;
		paused = false;
	}
}
