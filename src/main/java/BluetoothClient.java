/*
 * Finds a nearby Bluetooth service and opens a stream connection to it. initAgent must run first,
 * since it sets the discovery agent and hides the local device. startInquiry then collects devices
 * whose major class is 0x200. When the inquiry completes, each device is searched for the
 * constructor's UUID, one at a time, each completion starting the next search. Each found record
 * is stored and its index is passed to BluetoothManager.connect. Once connect succeeds, the stream
 * methods work, and close restores the saved discoverable mode.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothClient implements DiscoveryListener {

	UUID[] serviceUuids = null;

	int[] attributeIds = null;

	/**
	 * -1 means no service search is running; startInquiry waits on this as well as on inquiring.
	 */
	private int searchId = -1;

	/**
	 * Position in devices of the next device to search; beginServiceSearch sets it to 0.
	 */
	private int deviceIndex = -1;

	private DiscoveryAgent agent = null;

	private boolean inquiring = false;

	/**
	 * Filled in by initAgent and written back by close.
	 */
	private int savedDiscoverableMode = DiscoveryAgent.NOT_DISCOVERABLE;

	private StreamConnection connection = null;

	private Vector devices = null;

	private Vector services = null;

	public BluetoothClient(String uuid) {
		serviceUuids = new UUID[1];
		serviceUuids[0] = new UUID(uuid, false);
		attributeIds = new int[2];
		attributeIds[0] = 0x0100;
		attributeIds[1] = 0x0101;
	}

	// #pragma mark Service Discovery Inquiry

	public final void startInquiry() throws BluetoothStateException {
		// Polls every 500 ms until both the last inquiry and the last service search have reported
		// completion; interrupts are ignored and the loop continues.
		while (inquiring || searchId != -1) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
		}
		// startInquiry returns false if the inquiry did not start, which leaves inquiring false;
		// otherwise inquiryCompleted clears it.
		inquiring = agent.startInquiry(DiscoveryAgent.LIAC, this);
	}

	public final void cancelSearch() {
		if (searchId != -1)
			agent.cancelServiceSearch(searchId);
		agent.cancelInquiry(this);
		// Nulling devices makes searchNextDevice stop even if a search callback still arrives.
		devices = null;
	}

	// #pragma mark Connect/Close

	public final void connect(int index)
			throws BluetoothConnectionException, IOException {
		// index is a position in services, as passed to BluetoothManager.connect by
		// servicesDiscovered.
		ServiceRecord service = (ServiceRecord) services.elementAt(index);
		String connectionURL = service.getConnectionURL(
				ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		try {
			connection = (StreamConnection) Connector.open(connectionURL);
		} catch (BluetoothConnectionException e) {
			int code = e.getStatus();
			// A security block is rethrown unchanged; every other status is wrapped in an
			// IOException.
			if (code == BluetoothConnectionException.SECURITY_BLOCK)
				throw e;
			else
				throw new IOException(
						"BluetoothClient.java:  Connecting to server failed: "
								+ e.getMessage());
		}
		// Cleared only after a successful open, so indexes restart at 0 for the next discovery.
		services = null;
	}

	public final void close() throws IOException {
		cancelSearch();
		if (connection != null)
			connection.close();
		try {
			LocalDevice.getLocalDevice().setDiscoverable(savedDiscoverableMode);
		} catch (BluetoothStateException e) {
			throw new IOException(
					"Couldn't re-set BT Discovery mode during client close: "
							+ e.getMessage());
		}
	}

	public final DataOutputStream openOutputStream() throws IOException,
			RuntimeException {
		if (connection == null)
			throw new RuntimeException(
					"BluetoothClient.java: no connection has been established.");
		return connection.openDataOutputStream();
	}

	public final DataInputStream openInputStream() throws IOException,
			RuntimeException {
		if (connection == null)
			throw new RuntimeException(
					"BluetoothClient.java: no connection has been established.");
		return connection.openDataInputStream();
	}

	// #pragma mark DiscoveryListener

	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass cod) {
		// devices is created lazily and nulled after a full search pass or a cancel.
		if (devices == null)
			devices = new Vector();
		// 0x200 is the phone major device class
		if (cod.getMajorDeviceClass() == 0x200
				&& !devices.contains(remoteDevice))
			this.devices.addElement(remoteDevice);
	}

	public final void inquiryCompleted(int discType) {
		inquiring = false;
		switch (discType) {
		case DiscoveryListener.INQUIRY_COMPLETED:
			beginServiceSearch();
			break;
		default:
			break;
		}
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] record) {
		ServiceRecord service = null;
		// When a search returns several records, only the last one is kept.
		if (record.length != 1)
			service = record[record.length - 1];
		else
			service = record[0];
		if (services == null)
			services = new Vector();
		// The new record's index, e.g. with two records already stored it is 2.
		int i = services.size();
		services.addElement(service);
		BluetoothManager.connect(i);
	}

	public final void serviceSearchCompleted(int i, int respCode) {
		// Any response code frees the search slot so startInquiry can proceed.
		searchId = -1;
		switch (respCode) {
		case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
		case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
			searchNextDevice();
			break;
		case DiscoveryListener.SERVICE_SEARCH_ERROR:
		// Failures also move on, so one unreachable device does not end the pass.
		case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
			searchNextDevice();
			break;
		default:
			break;
		}
	}

	// #pragma mark Internal

	public final void initAgent() throws BluetoothStateException, IOException {
		LocalDevice localDevice = LocalDevice.getLocalDevice();
		agent = localDevice.getDiscoveryAgent();
		// Saved before the device is hidden, so close can restore it.
		savedDiscoverableMode = localDevice.getDiscoverable();
		try {
			localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		} catch (BluetoothStateException e) {
			throw new IOException("Couldn't set BT Discovery mode: "
					+ e.getMessage());
		}
	}

	private void beginServiceSearch() {
		deviceIndex = 0;
		searchNextDevice();
	}

	/**
	 * Searches one device per call; serviceSearchCompleted calls this again, and once deviceIndex
	 * reaches the list size devices is nulled, ending the pass.
	 */
	private void searchNextDevice() {
		if (devices != null) {
			if (deviceIndex < devices.size()) {
				RemoteDevice device = (RemoteDevice) devices
						.elementAt(deviceIndex);
				deviceIndex++;
				try {
					searchId = agent.searchServices(attributeIds, serviceUuids,
							device, this);
				} catch (BluetoothStateException e) {
					// this device can't be searched now: go on to the next
					searchNextDevice();
				}
			} else {
				devices = null;
			}
		}
	}
}
