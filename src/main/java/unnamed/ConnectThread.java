/*
 * Opens the game link off the UI thread, either hosting as server or connecting to the first found
 * service record, then marks the link as up.
 */
package unnamed;

import javax.bluetooth.ServiceRecord;

public final class ConnectThread extends Thread {

        @Override
	public final void run() {

		try {

			if (Game.isServer)
				Game.startServer();
			else {
                                    // With no records found, elementAt throws, and the catch below
                                    // records the error.
                                    BluetoothDiscovery.connect((ServiceRecord) BluetoothDiscovery.services.elementAt(0));
			}

			Game.state = Game.LINK_UP;

		} catch (Exception ex) {
			Game.lastError = ex.toString();
		}

		Game.state = Game.LINK_UP;

	}

}
