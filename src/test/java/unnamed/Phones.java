package unnamed;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Test helper: starts the game once in headless MicroEmulator, with BlueCove's in-process
 * emulator as this phone's radio, then stops the frame loop so tests run the frames themselves.
 */
public final class Phones {

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.__" });
		long end = System.currentTimeMillis() + 20000;
		while (Game.canvas == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Game.canvas.stop();
		Thread.sleep(200);
	}

	/** A 41-byte packet of the given type whose first two ints are x and y. */
	public static byte[] packet(int type, int x, int y) {
		byte[] p = new byte[41];
		p[0] = (byte) type;
		for (int i = 0; i < 4; i++) {
			p[1 + i] = (byte) (x >> (24 - 8 * i));
			p[5 + i] = (byte) (y >> (24 - 8 * i));
		}
		return p;
	}

	/** Closes the game's link and waits for its reader to end. */
	public static void dropLink() throws Exception {
		if (Game.link != null) {
			L2capReader.getChannel().close();
			Game.link.join(5000);
			Game.link = null;
		}
	}

	/** Runs frames until the condition holds or the time is up. */
	public static boolean frames(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			synchronized (Game.canvas) {
				Game.updateFrame();
			}
			Thread.sleep(20);
		}
		return true;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
