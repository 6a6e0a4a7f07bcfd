/*
 * Runs one Bluetooth connection attempt off the main thread against the first discovered service
 * record, then reports the outcome to GameUtil while holding GameUtil.lock. Result 0 counts as
 * connected and any other code goes to onFailed; an exception is stored in lastError and reported
 * as code 6.
 */
package unnamed;

import javax.bluetooth.ServiceRecord;

public final class DeviceSearchThread extends Thread {
    public final void run() {
        try {
            int i = BluetoothDiscovery.connect((ServiceRecord) BluetoothDiscovery.services.elementAt(0));
            synchronized (GameUtil.lock) {
                switch (i) {
                    case 0:
                        GameUtil.onConnected();
                        break;

                    default:
                        GameUtil.onFailed(i);
                        break;
                }
            }
        } catch (Exception exception) {
            synchronized (GameUtil.lock) {
                GameUtil.lastError = exception.toString();
                GameUtil.onFailed(6);
            }
        }
    }
}
