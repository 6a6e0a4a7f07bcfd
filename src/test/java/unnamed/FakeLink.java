/*
 * Stands in for an L2CAP connection in tests: the test queues incoming packets with push, and
 * reads what was sent from sent. All methods that touch the queue or closed are synchronized on
 * the link.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;

/** Test helper: an L2CAP link whose far end is the test: it records sends and queues receives. */
public final class FakeLink implements L2CAPConnection {

	public final Vector sent = new Vector();
	private final Vector incoming = new Vector();
	private boolean closed;

	public synchronized void push(byte[] packet) {
		incoming.addElement(packet);
		notifyAll();
	}

	public synchronized void send(byte[] data) {
		// Cloned, so a caller reusing its buffer can't change what was recorded.
		sent.addElement(data.clone());
	}

	public synchronized int receive(byte[] buf) throws IOException {
		// Blocks until a packet is queued or the link closes.
		while (incoming.isEmpty() && !closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException(e.toString());
			}
		}
		// After close, receive throws even if packets are still queued.
		if (closed) {
			throw new IOException("closed");
		}
		byte[] p = (byte[]) incoming.elementAt(0);
		incoming.removeElementAt(0);
		System.arraycopy(p, 0, buf, 0, Math.min(p.length, buf.length));
		// Returns the full packet length even when buf was too short and the copy was cut.
		return p.length;
	}

	public synchronized boolean ready() {
		return !incoming.isEmpty();
	}

	public synchronized void close() {
		closed = true;
		// Wakes any blocked receive, which then throws.
		notifyAll();
	}

	public int getTransmitMTU() {
		return 672;
	}

	public int getReceiveMTU() {
		return 672;
	}
}
