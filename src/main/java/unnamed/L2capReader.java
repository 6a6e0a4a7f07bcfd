/*
 * Receives packets on its own thread, which the constructor starts, passing each one to Game under
 * the buffer lock and then notifying the reader lock. When receive fails, it stores the error,
 * clears connected and notifies again so waiters see that the link is down.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

public final class L2capReader extends Thread {

	public static volatile boolean connected;

	public static String errorMessage;

	private static L2CAPConnection channel;

	public L2capReader(L2CAPConnection channel) {
		L2capReader.channel = channel;
		this.start();
	}

	public final void run() {

		connected = true;

		try {

			// One buffer is reused for every packet, so each receive overwrites the one before.
			byte data[] = new byte[41];

			while (true) {

				channel.receive(data);

				synchronized (Game.bufferLock()) {
					Game.onData(data);
				}

				synchronized (Game.readerLock()) {
					Game.readerLock().notify();
				}

			}

		} catch (IOException ex) {
			errorMessage = ex.toString();
		}

		synchronized (Game.readerLock()) {
			connected = false;
			Game.readerLock().notify();
		}

	}

	public static void send(byte data[]) throws IOException {
			channel.send(data);
	}

	public static L2CAPConnection getChannel() {
		return channel;
	}

}
