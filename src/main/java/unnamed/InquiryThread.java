/*
 * Runs the Bluetooth inquiry off the UI thread, then, under the canvas lock, reports the found
 * devices or the failure code to Game.
 */
package unnamed;

public final class InquiryThread extends Thread {

	public final void run() {

		int res;
		try {

			res = BluetoothDiscovery.startInquiry();

			synchronized (Game.canvas) {

				switch (res) {

				case 0:
					Game.onDevicesFound();
					break;

				default:
					Game.onInquiryFailed(res);

				}

			}

		} catch (Exception ex) {
			Game.lastError = ex.toString();
			Game.showError(6);
		}

	}

}
