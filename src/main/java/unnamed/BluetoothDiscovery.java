/*
 * Finds nearby phones over Bluetooth, looks for one given service on each, and opens an L2CAP link
 * to a service record it found. startInquiry must run first, because it sets the agent and creates
 * the listener instance whose callbacks fill the shared static device and service vectors;
 * searchAllServices then walks those devices. Each blocking call waits on the listener's monitor
 * until the matching completion callback sets its done flag and notifies it. Results come back as
 * small integer codes, with Game.lastError set on errors and cleared otherwise.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothDiscovery implements DiscoveryListener {

	/**
	 * Phones found by the last inquiry, without duplicates; each startInquiry empties it by
	 * building a new listener.
	 */
	private static Vector devices;

	/**
	 * Records gathered from every device by searchAllServices; ConnectThread connects to the first
	 * one.
	 */
	public static Vector services;

	private static DiscoveryAgent agent;

	private static DiscoveryListener listener;

	private static volatile boolean inquiryDone;

	private static volatile boolean inquiryCancelled;

	/**
	 * Id of the running service search, or -1 when there is none, so cancelServiceSearch cancels
	 * only a live search.
	 */
	private static volatile int searchId;

	private static volatile boolean searchDone;

	private static volatile boolean searchCancelled;

	private BluetoothDiscovery() {
		devices = new Vector();
		services = new Vector();

	}

	// Returns 0 on success, 1 on a Bluetooth error, 4 if no phone was found, 8 if cancelled.
	public final static int startInquiry() {

		try {

			LocalDevice device = LocalDevice.getLocalDevice();

			device.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

			agent = device.getDiscoveryAgent();

			listener = new BluetoothDiscovery();

			// The lock is taken before the inquiry starts, and the callback's notify needs it too,
			// so the notify cannot slip in between the flag check and wait.
			synchronized (listener) {

				// Reset here, because the flag is still true from any earlier inquiry.
				inquiryDone = false;
				agent.startInquiry(DiscoveryAgent.GIAC, listener);

				// Looping on the flag covers spurious wakeups; interrupts are ignored.
				while (!inquiryDone) {
					try {
						listener.wait();
					} catch (InterruptedException ex) {
					}
				}

				if (inquiryCancelled) {
					Game.lastError = null;
					return 8;
				}

			}
		} catch (BluetoothStateException ex) {
			Game.lastError = ex.toString();
			return 1;
		}

		if (devices.size() == 0) {
			Game.lastError = null;
			return 4;
		}

                Game.lastError = null;
		return 0;

	}

	// Returns 0 on success, 1 on a Bluetooth error, 5 if no service was found, 8 if cancelled.
	public final static int searchAllServices() {

		searchId = -1;
                UUID uuidSet[] = new UUID[1];
                // Only services with this UUID are searched; false selects the long 128-bit form.
                uuidSet[0] = new UUID("fe7b048017c611dbac5d0800200c9a66", false);

		try {

			Enumeration e = devices.elements();
                        RemoteDevice remoteDevice = null;

			// Devices are searched one at a time, each waiting for its completion, and records
			// pile up in services; a cancel returns 8 at once and skips the rest.
			while (e.hasMoreElements()) {
                                remoteDevice = (RemoteDevice)e.nextElement();

				synchronized (listener) {

					searchDone = false;
					int attrList[] = { 0x0100, 0x0101, 0x0102 };
					searchId = agent.searchServices(attrList,
							uuidSet, remoteDevice, listener);

					while (!searchDone) {
						try {
							listener.wait();
						} catch (InterruptedException ex) {
						}
					}

					if (searchCancelled) {
						Game.lastError = null;
						return 8;
					}

				}

			}

		} catch (BluetoothStateException ex) {
			Game.lastError = ex.toString();
			return 1;
		}

		// No devices also ends here with 5, since the loop then adds nothing.
		if (services.size() == 0) {
			Game.lastError = null;
			return 5;
		}

                Game.lastError = null;
		return 0;

	}

	public static void cancelInquiry() {
		// A non-null listener shows that startInquiry has already set agent.
		if (listener != null) {
			agent.cancelInquiry(listener);
		}
	}

	public static void cancelServiceSearch() {
		if (searchId != -1) {
			agent.cancelServiceSearch(searchId);
		}
	}

	private static String getServiceUrl(ServiceRecord service) {
		// The link asks for neither authentication nor encryption, and false means the local side
		// need not be master.
		return service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
						      false);
	}

	// Returns 0 on success, 3 if the connection could not be opened, 6 on any other error.
	public static int connect(ServiceRecord service) {

		try {

			L2CAPConnection c = (L2CAPConnection)
				Connector.open(getServiceUrl(service));

			// The reader's constructor starts its receive thread straight away.
			Game.link = new L2capReader(c);

		} catch (IOException ex) {
			Game.lastError = "Connector.open: " + ex.toString();
			return 3;
		} catch (Exception ex) {
			Game.lastError = ex.toString();
			return 6;
		}

                Game.lastError = null;
		return 0;

	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass cod) {

		// 0x0200 is the major device class of phones.
		if ((0x0200 == cod.getMajorDeviceClass())
		    && (!devices.contains(device)))
			devices.addElement(device);

	}

	/**
	 * Records are appended from the end of the array backwards.
	 */
	public final void servicesDiscovered(int searchId, ServiceRecord[] list) {

		int i = list.length;

		while (--i >= 0) {
			services.addElement(list[i]);
		}

	}

	public final void inquiryCompleted(int type) {
		inquiryDone = true;
		// Only a terminated inquiry counts as cancelled; an error ends the wait like a normal
		// finish.
		inquiryCancelled = (type == DiscoveryListener.INQUIRY_TERMINATED);

		synchronized (this) {
			this.notify();
		}
	}

	public final void serviceSearchCompleted(int searchId, int respCode) {
		// Cleared first, so a cancel arriving after completion does nothing; any code other than
		// terminated counts as a finished search.
		BluetoothDiscovery.searchId = -1;
		searchDone = true;
		searchCancelled = (respCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED);

		synchronized (this) {
			this.notify();
		}
	}

}
