/*
 * Drives the game's menus and its two-phone Bluetooth race link in the emulator, with a second
 * emulated Bluetooth stack on its own thread playing the other phone. Each test starts from the
 * title screen with no link, picks a menu item, then runs frames through Phones.frames until the
 * expected state or error code appears. A peer either serves the shared UUID or looks it up,
 * trades a greeting and one kart state in race, and keeps the link open until release notifies it.
 * The pause test calls the canvas's hide and show hooks directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** The screens and the two-phone link, with a second emulated device as the other phone. */
public class LinkTest {

	/**
	 * Service UUID that a peer either publishes in its server URL or searches for with
	 * selectService, so both sides meet on the same service.
	 */
	private static final String UUID_TEXT = "fe7b048017c611dbac5d0800200c9a66";

	/**
	 * Written on the peer thread and read on the test thread, hence volatile; lets a test close
	 * the peer's end mid-race.
	 */
	private volatile L2CAPConnection peerLink;
	/**
	 * Holds any exception from a peer body, which cannot propagate out of the emulator thread.
	 */
	private volatile Exception peerError;

	@Before
	public void title() throws Exception {
		// Starts the emulator on the first call only; later calls return at once.
		Phones.start();
		if (Game.state != Game.TITLE) {
			Game.onSoftKey(0); // leaves the race's results or error screen
		}
		Game.state = Game.TITLE;
		// Closes any link a previous test left, so each test starts with Game.link null.
		Phones.dropLink();
	}

	private void choose(int item) {
		// DOWN is pressed at most once before FIRE, so the highlight moves by one step only.
		if (Game.menu != item) {
			Game.handleKey(Game.canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		}
		Game.handleKey(Game.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
	}

	/** The other phone, on its own emulated device: runs body, then leaves the air. */
	private Thread peer(final PeerBody body) throws Exception {
		// The body runs on a thread with its own emulated Bluetooth stack, so the peer is a
		// separate device the game can discover.
		return EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					body.run();
				} catch (Exception e) {
					peerError = e;
				} finally {
					// Shutting the stack down in finally takes the peer off the air even when its
					// body throws.
					BlueCoveImpl.shutdownThreadBluetoothStack();
				}
			}
		});
	}

	private interface PeerBody {
		void run() throws Exception;
	}

	private static int intAt(byte[] p, int i) {
		// Reads a big-endian int starting at index i, the layout Phones.packet writes: bytes 0, 0,
		// 4, 176 give 1200.
		return ((p[i] & 0xff) << 24) | ((p[i + 1] & 0xff) << 16) | ((p[i + 2] & 0xff) << 8) | (p[i + 3] & 0xff);
	}

	/** Greets, then sends one kart state and waits for the game's kart state; holds the link. */
	private void race(L2CAPConnection c, int[] seen, Object done) throws Exception {
		// Published first so a test can close the link once the race runs.
		peerLink = c;
		byte[] buf = new byte[41];
		c.send(Phones.packet(1, 0, 0));
		// Packets of other types are skipped until the game's greeting, type 1, arrives.
		do {
			c.receive(buf);
		} while (buf[0] != 1);
		// Kart state, type 2, with x 1200 and y 4000, the values the join test checks on
		// Game.other.
		c.send(Phones.packet(2, 1200, 4000));
		do {
			c.receive(buf);
		} while (buf[0] != 2);
		// seen[0] turning nonzero is the test thread's sign that the game's state arrived, so this
		// relies on the game's start X being nonzero.
		seen[0] = intAt(buf, 1);
		seen[1] = intAt(buf, 5);
		synchronized (done) {
			// Keeps the link open until release notifies, or for at most 30 seconds.
			done.wait(30000);
		}
	}

	@Test
	public void joinReachesTheRaceAndKartStatesCrossBothWays() throws Exception {
		final int[] seen = new int[2];
		final Object done = new Object();
		Thread t = peer(new PeerBody() {
			public void run() throws Exception {
				// The peer serves the UUID; the game, on menu item 1, searches for it and
				// connects.
				L2CAPConnectionNotifier n = (L2CAPConnectionNotifier) Connector.open(
						"btl2cap://localhost:" + UUID_TEXT + ";name=Peer;TransmitMTU=672;ReceiveMTU=672");
				L2CAPConnection c = n.acceptAndOpen();
				n.close();
				race(c, seen, done);
			}
		});
		choose(1);
		assertEquals(Game.SEARCH_PHONES, Game.state);
		// Waits for the race to start and for the game's kart state to reach the peer.
		assertTrue(Phones.frames(() -> Game.state == Game.RACE && seen[0] != 0, 30000));
		// The peer's state can land some frames after the race starts; the result is ignored
		// because the asserts below report a miss.
		Phones.frames(() -> Game.other.posX == 1200, 2000);
		assertEquals(1200, Game.other.posX);
		assertEquals(4000, Game.other.posY);
		// The game joined, so its kart starts at grid slot 1's X.
		assertEquals(GameUtil.startX(1), seen[0]);
		release(done, t);
	}

	/** The other phone joining: it finds the game's service, connects and races. */
	private Thread joiningPeer(final int[] seen, final Object done) throws Exception {
		return peer(new PeerBody() {
			public void run() throws Exception {
				// Finds the game's advertised service by UUID and returns its connection URL.
				String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(UUID_TEXT, false),
						ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				race((L2CAPConnection) Connector.open(url), seen, done);
			}
		});
	}

	/**
	 * Wakes a peer parked in wait on done, then gives its thread up to 5 seconds to end and shut
	 * its stack down.
	 */
	private static void release(Object done, Thread peer) throws Exception {
		synchronized (done) {
			done.notifyAll();
		}
		peer.join(5000);
	}

	@Test
	public void hostAcceptsAJoiningPeer() throws Exception {
		final int[] seen = new int[2];
		final Object done = new Object();
		choose(0);
		// Menu item 0 hosts: the game waits in CONNECT for a peer.
		assertTrue(Phones.frames(() -> Game.state == Game.CONNECT, 5000));
		Thread t = joiningPeer(seen, done);
		assertTrue(Phones.frames(() -> Game.state == Game.RACE && seen[0] != 0, 30000));
		// As host the game holds grid slot 0.
		assertEquals(GameUtil.startX(0), seen[0]);
		assertTrue(Game.isServer);
		release(done, t);
	}

	@Test
	public void linkDroppingMidRaceShowsTheError() throws Exception {
		final int[] seen = new int[2];
		final Object done = new Object();
		choose(0);
		Thread t = joiningPeer(seen, done);
		assertTrue(Phones.frames(() -> Game.state == Game.RACE && seen[0] != 0, 30000));
		// Closing the peer's end mid-race must bring up the game's error screen with code 6.
		peerLink.close();
		assertTrue(Phones.frames(() -> Game.state == Game.ERROR, 10000));
		assertEquals(6, Game.errorCode);
		release(done, t);
	}

	@Test
	public void hidingTheCanvasPausesAndShowingItResumes() throws Exception {
		// The calls the platform makes when another screen covers the game and when it leaves.
		GameCanvas.keyMask = 4;
		Input.keys = 4;
		// hideNotify runs on its own thread so the test can hold the canvas lock and watch it
		// block.
		Thread hide = new Thread(Game.canvas::hideNotify);
		synchronized (Game.canvas) {
			// As during a frame update: the pause waits for the frame to end.
			hide.start();
			// Within 200 ms the pause is still waiting for the lock, so the key mask is unchanged.
			hide.join(200);
			assertEquals(4, GameCanvas.keyMask);
		}
		// Once the lock is released the pause clears both key states and turns sound off.
		hide.join(2000);
		assertEquals(0, GameCanvas.keyMask);
		assertEquals(0, Input.keys);
		assertFalse(GameUtil.soundOn);
		Game.canvas.showNotify();
		assertTrue(GameUtil.soundOn);
	}

	@Test
	public void noPhoneFound() throws Exception {
		// No other device is on the air, so the search ends in error 4.
		choose(1);
		assertTrue(Phones.frames(() -> Game.state == Game.ERROR, 20000));
		assertEquals(4, Game.errorCode);
		Game.onSoftKey(0);
		assertEquals(Game.TITLE, Game.state);
	}

	@Test
	public void noGameFoundOnThePhones() throws Exception {
		final Object done = new Object();
		Thread t = peer(new PeerBody() {
			public void run() throws Exception {
				// Discoverable but serving no game, so a device is found and the service search
				// gives error 5.
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
				synchronized (done) {
					done.wait(30000);
				}
			}
		});
		choose(1);
		assertTrue(Phones.frames(() -> Game.state == Game.ERROR, 20000));
		assertEquals(5, Game.errorCode);
		release(done, t);
	}

	@Test
	public void cancelDuringTheSearchReturnsToTheTitle() throws Exception {
		choose(1);
		// Presses cancel from inside the frame loop as soon as the search screen shows.
		assertTrue(Phones.frames(() -> {
			if (Game.state == Game.SEARCH_PHONES) {
				Game.onSoftKey(0);
			}
			return Game.state != Game.SEARCH_PHONES;
		}, 10000));
		assertEquals(Game.TITLE, Game.state);
		// Cancelling records no error.
		assertEquals(null, Game.lastError);
	}
}
