/*
 * Publishes a Bluetooth serial-port (btspp) service under the given UUID and name, and hands
 * incoming connections to an AcceptLoop thread. startServer must run before startAccepting,
 * because the loop receives whichever notifier is current at that moment. setConnection stores the
 * accepted stream and tells BluetoothManager; openInput and openOutput only work after that.
 * disconnect closes the stream, the notifier and the accept thread, then makes the device
 * undiscoverable.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer {

	String name = null;
	String uuid = null;

	private StreamConnection conn = null;

	Thread acceptThread = null;

	StreamConnectionNotifier notifier = null;


	public BluetoothServer(String name,String uuid) {
		this.name = name;
		this.uuid = uuid;
	}

	public final void startServer()throws BluetoothConnectionException,BluetoothStateException,IOException{
		LocalDevice local = LocalDevice.getLocalDevice();
		int mode=local.getDiscoverable();
		// Whatever mode was read, the device is made discoverable in limited-inquiry mode.
		mode=DiscoveryAgent.LIAC;
		try {
			local.setDiscoverable(mode);
		} catch( BluetoothStateException e ) {
			throw new IOException( "Couldn't set BT Discovery mode: " + e.getMessage() );
		}
		try {
			// Calling startServer again replaces any earlier notifier.
			if( notifier != null ) {
				try {
					notifier.close();
					notifier = null;
				} catch( IOException e ) {
					// just try to close it for cleanup...
				}
			}

			String url = "btspp://localhost:"+uuid+";name="+name;
			notifier = (StreamConnectionNotifier)Connector.open( url );
		} catch(BluetoothConnectionException e) {
			// Security blocks propagate as BluetoothConnectionException; every other connection
			// failure becomes an IOException.
			if (e.getStatus() == BluetoothConnectionException.SECURITY_BLOCK) {
				throw (e);
			} else {
				throw new IOException( "Connecting to server failed: " + e.getMessage() );
			}
		}
	}

	public final void startAccepting() {
		// Blocks, with no timeout, until any previous accept thread ends before starting a new
		// one.
		if( acceptThread != null ) {
			try {
				acceptThread.join();
			} catch( InterruptedException e ) {}
			acceptThread = null;
		}
		AcceptLoop al=new AcceptLoop(this,notifier);
		acceptThread = new Thread(al);
		acceptThread.start();
	}

	private void stopNotifier() throws IOException {
		try {
			if( notifier != null ) {
				// The notifier is closed before the join, and the join waits with no timeout.
				notifier.close();
				notifier = null;
			}
			if( acceptThread != null ) {
				acceptThread.join();
			}
		} catch( InterruptedException e ) {
			// do nothing
		} catch( NullPointerException e ) {
			// do nothing on purpose
		}
		acceptThread = null;
	}

	public final void setConnection(StreamConnection conn) {
		this.conn = conn;
		BluetoothManager.setConnected();
	}

	public final void disconnect() throws IOException {
		try {
			// Close errors are ignored so the notifier is still stopped afterwards.
			if (conn!=null){
				conn.close();
			}
		} catch (IOException ioe) { }
		stopNotifier();
		try {
			LocalDevice local = LocalDevice.getLocalDevice();
			local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		} catch(BluetoothStateException bt) {}
	}

	public final DataOutputStream openOutput() throws IOException,RuntimeException{
		// Throws NullPointerException until setConnection has supplied a connection.
		return conn.openDataOutputStream();
	}
	public final DataInputStream openInput() throws IOException,RuntimeException{
		return conn.openDataInputStream();
	}
}
