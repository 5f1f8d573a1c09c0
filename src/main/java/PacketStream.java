import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Each packet is an int id, an int length, then that many bytes. A receiver thread hands every
 * packet to NetGame.onMessage, and a negative length closes the stream.
 */
public final class PacketStream implements Runnable {

	private volatile boolean _open = false;

	private Thread _receiver = null;

	private DataInputStream _input = null;

	private DataOutputStream _output = null;

	private int _rxBufferSize = 256;

	private NetGame _netGame = null;

	public PacketStream(DataInputStream is, DataOutputStream os, NetGame netGame) {
		_input = is;
		_output = os;
		_netGame = netGame;
		_receiver = new Thread(this);
		// open before the receiver starts, so a send right after construction goes out
		_open = true;
		_receiver.start();
	}

	public final boolean isOpen() {
		if (_input != null && _output != null && _open)
			return true;
		return false;
	}

	// Returns 0 on success, 11 if closing the streams failed
	public final synchronized int close() {
		if (_open) {
			_open = false;
			try {
				_input.close();
				_output.flush();
				_output.close();
				_input = null;
				_output = null;
			} catch (IOException e) {
				// joins the receiver, unless this is the receiver or it has ended already
				Thread receiver = _receiver;
				try {
					if (receiver != null && receiver != Thread.currentThread())
						receiver.join();
				} catch (InterruptedException ex) {
					_receiver = null;
				}
				_input = null;
				_output = null;
				return 11;
			}
		}
		return 0;
	}

	// #pragma mark Send

	// Returns 0 on success, 11 on write error, 1 if the stream is not open.
	// An id of -1 sends a packet with length -1, which closes the peer.
	public final int send(int id, byte[] buf) {
		// buf is read even for id -1, so it must never be null.
		int len = buf.length;
		if (id == -1)
			len = -1;
		if (isOpen()) {
			try {
				_output.writeInt(id);
				_output.writeInt(len);
				for (int i = 0; i < len; i++) {
					_output.writeByte(buf[i]);
				}
				_output.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return 11;
			}
		} else
			return 1;
		return 0;
	}

	// #pragma mark Receive

	public final void run() {
		int packetID = -1;
		byte[] data = new byte[_rxBufferSize];
		while (_open) {
			try {
				packetID = _input.readInt();
				int packetSize = _input.readInt();
				if (packetSize < 0) {
					close();
				} else {
					for (int i = 0; i < packetSize; i++) {
						if (i == data.length) {
							data = grow(data, packetSize);
							_rxBufferSize = data.length;
						}
						data[i] = _input.readByte();
					}
					// data can be longer than packetSize. Only its first packetSize bytes belong
					// to this packet.
					_netGame.onMessage(packetID, data);
				}

			} catch (IOException e) {
				// a close on another thread ended the stream first and may be waiting for this thread
				if (_open)
					close();
				data = null;
			}
		}
		_receiver = null;
	}

	// Enlarges the buffer step by step as bytes arrive, up to the packet size
	private static byte[] grow(byte[] buf, int required) {
		// With a 256-byte buffer and a 1000-byte packet, the buffer grows to 512, then to 1000
		// once half the packet size (500) is passed.
		int size = buf.length > required / 2 ? required : buf.length * 2;
		byte[] bigger = new byte[size];
		System.arraycopy(buf, 0, bigger, 0, buf.length);
		return bigger;
	}
}
