/*
 * Holds one Bluetooth endpoint at a time, either a server or a client, in static state that the
 * rest of the program reaches through this class. startServer or startClient creates the endpoint
 * and records which role was started last. connect links the client and sets the connected flag.
 * openOutput and openInput pass through to that role's endpoint, and return null when it is
 * absent. Connection errors are swallowed, so callers learn of failure only through null streams
 * or isConnected.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;

public final class BluetoothManager {
	
	private static BluetoothServer server = null;
	private static BluetoothClient client = null;
	
	/**
	 * Chooses which endpoint disconnect, openOutput and openInput use; it reflects the last start
	 * call even when that start failed.
	 */
	private static boolean isServer = false;
	private static boolean connected = false;
	
	private BluetoothManager() {}
	
	public static void startServer(final String name, final String uuid) {
		server = new BluetoothServer(name, uuid);
		
		try {
			if(server != null) {	
				server.startServer();
				server.startAccepting();
			}
		} catch (BluetoothConnectionException e) {
		} catch (BluetoothStateException e) {
		} catch (NullPointerException e) {
		} catch (IOException e) {
		}
		
		// The role is set even when startup threw, so later opens still go to this server.
		isServer = true;
	}
	
	public static void startClient(final String uuid) {
		client = new BluetoothClient(uuid);
		
		try {
			client.initAgent();
			client.startInquiry();
		} catch (BluetoothStateException e) {
			// A null client makes the open methods return null and makes connect fail inside its
			// catch.
			client = null;
		} catch (NullPointerException e) {
		} catch (IOException e) {
			client = null;
		}
		
		isServer = false;
	}
	
	public static void disconnect() {
		try {
			if(isServer && (server != null)) {
				server.disconnect();
			} else if(client != null) {
				client.close();
			}
		} catch (IOException e) {
		}
		// a close that fails still ends the link
		connected = false;
	}
	
	/**
	 * Needs a prior startClient; connected is set only when client.connect returns without
	 * throwing.
	 */
	public static void connect(final int serviceIndex) {
		try {
			client.cancelSearch();
			
			client.connect(serviceIndex);
			connected = true;
		} catch(IOException e) {
		} catch(NullPointerException e) {
		} catch(RuntimeException e) {
		}
	}
	
	public static boolean isConnected() {
		return connected;
	}
	
	public static void setConnected() {
		connected = true;
	}
	
	public static DataOutputStream openOutput() throws IOException {
		if(isServer) {
			if(server == null) {
				return null;
			} else {
				return server.openOutput();
			}
		} else {
			if(client == null) { 
				return null;
			} else {
				return client.openOutputStream();
			}
		}
	}
	
	public static DataInputStream openInput() throws IOException {
		if(isServer) {
			if(server == null) {
				return null;
			} else {
				return server.openInput();
			}
		} else {
			if(client == null) { 
				return null;
			} else {
				return client.openInputStream();
			}
		}
	}
}
