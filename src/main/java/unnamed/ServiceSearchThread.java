/*
 * Runs the service search off the UI thread, then, under the canvas lock, reports success or the
 * failure code to Game.
 */
package unnamed;

public final class ServiceSearchThread extends Thread {

	public final void run() {

		int res;
		try {

			res = BluetoothDiscovery.searchAllServices();

			synchronized (Game.canvas) {

				switch (res) {

				case 0:
					Game.onServicesFound();
					break;

				default:
					Game.onServiceSearchFailed(res);

				}

			}

		} catch (Exception ex) {
			Game.lastError = ex.toString();
			Game.showError(6);
		}

	}

}
