/*
 * Drives a two-phone kart race over Bluetooth L2CAP, from the title menu through search, connect,
 * greeting, race and results. The screen number in state is read and written by the frame loop,
 * the key handlers and the Bluetooth threads. Hosting opens a server and waits for one phone;
 * joining searches for phones, then for the game's service, then connects. Once the link is up,
 * both phones exchange a greeting packet. Each race frame then applies the other phone's latest
 * kart packet, steps the controllers and karts, and sends this phone's kart back. The race ends
 * when both phones' karts have left the racing list.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;

import widget.AppMain;

/**
 * The game: its screens, the Bluetooth link to the other phone and the race. The frame loop of
 * GameCanvas calls updateFrame and drawFrame under the canvas lock; the Bluetooth threads report
 * back through the on... methods.
 */
public final class Game {

	// Screens; LINK_UP is set by ConnectThread.
	public static final int TITLE = 0;
	public static final int SEARCH_PHONES = 1;
	public static final int SEARCH_GAME = 2;
	public static final int CONNECT = 3;
	public static final int LINK_UP = 4;
	public static final int OPENING = 5;
	public static final int RACE = 6;
	public static final int RESULTS = 7;
	/**
	 * showError sets ERROR together with errorCode, except for code 8, which returns to TITLE
	 * instead.
	 */
	public static final int ERROR = 8;

	// Packets: a type byte and ten ints.
	private static final byte HELLO = 1;
	/**
	 * A KART packet carries seven kart fields in its first seven ints; the last three ints stay
	 * zero.
	 */
	private static final byte KART = 2;

	/**
	 * The service record carries the game's name and 672-byte transmit and receive MTUs; a joining
	 * phone must look for the same UUID.
	 */
	private static final String SERVER_URL = "btl2cap://localhost:fe7b048017c611dbac5d0800200c9a66"
			+ ";name=KartRace;TransmitMTU=672;ReceiveMTU=672";

	public static GameCanvas canvas;
	/**
	 * Volatile because the Bluetooth threads and the frame loop both set and test it.
	 */
	public static volatile int state;
	public static String lastError;
	public static L2capReader link;
	/** True when this phone hosts the race. */
	public static volatile boolean isServer;

	/**
	 * Guards remote and remoteFresh, which the reader thread fills in onData and race reads.
	 */
	private static final Object bufferLock = new Object();
	private static final Object readerLock = new Object();

	/**
	 * Held only while startServer waits for a phone, so closeLink can close it during that wait.
	 */
	private static L2CAPConnectionNotifier server;
	private static volatile boolean cancelled;
	private static volatile boolean greeted;
	/**
	 * The other phone's last decoded kart packet, as ten ints in packet order.
	 */
	private static final int[] remote = new int[10];
	private static boolean remoteFresh;

	/**
	 * 0 selects hosting, 1 selects joining; handleKey flips it and pick acts on it.
	 */
	static int menu;
	static int errorCode;

	/** This phone's kart and the other phone's kart. */
	public static Kart player;
	public static Kart other;
	/** The controllers by grid slot: the phones' players, a computer driver, a timed rival. */
	public static Kart[] controllers;
	/**
	 * Every kart gets this same array as its stats.
	 */
	private static final int[] QUALITY = new int[4];

	private Game() {
	}

	public static Object bufferLock() {
		return bufferLock;
	}

	public static Object readerLock() {
		return readerLock;
	}

	// ---- the link ----

	private static void host() {
		isServer = true;
		begin(CONNECT);
		new ConnectThread().start();
	}

	private static void join() {
		isServer = false;
		begin(SEARCH_PHONES);
		new InquiryThread().start();
	}

	/**
	 * Resets the flags of any earlier attempt, so an old greeting, cancel or error can't leak into
	 * the new one.
	 */
	private static void begin(int screen) {
		cancelled = false;
		greeted = false;
		link = null;
		lastError = null;
		state = screen;
	}

	/** The host side: an L2CAP server on the game's UUID, discoverable, waiting for one phone. */
	public static void startServer() throws IOException {
		// Discoverability is set before the notifier opens, so a searching phone can find the
		// service.
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		server = (L2CAPConnectionNotifier) Connector.open(SERVER_URL);
		// Blocks until one phone connects; the notifier is then closed, so no second phone can
		// connect.
		link = new L2capReader(server.acceptAndOpen());
		server.close();
		server = null;
	}

	public static void onDevicesFound() {
		state = SEARCH_GAME;
		new ServiceSearchThread().start();
	}

	public static void onInquiryFailed(int res) {
		showError(res);
	}

	public static void onServicesFound() {
		state = CONNECT;
		new ConnectThread().start();
	}

	public static void onServiceSearchFailed(int res) {
		showError(res);
	}

	/** Greets the other phone and waits for its greeting: 0 once both have, else an error code. */
	public static int openGame() throws IOException, InterruptedException {
		// Code 8 means the host cancelled, and showError turns it into a silent return to TITLE;
		// code 3 means no link was made.
		if (link == null) {
			return cancelled ? 8 : 3;
		}
		L2capReader.send(packet(HELLO, null));
		// The greeting must arrive within 10 seconds. Each 250 ms wait bounds a check, so the loop
		// rechecks greeted, the link and the deadline even if no notify comes.
		long end = System.currentTimeMillis() + 10000;
		synchronized (readerLock) {
			while (!greeted && link.isAlive() && System.currentTimeMillis() < end) {
				readerLock.wait(250);
			}
		}
		if (greeted) {
			return 0;
		}
		// The reader's own error text is preferred over the generic "no answer".
		lastError = (L2capReader.errorMessage != null) ? L2capReader.errorMessage : "no answer";
		return 6;
	}

	/** Runs on the reader thread under bufferLock; data is reused, so it is copied out here. */
	public static void onData(byte[] data) {
		// Only HELLO and KART packets are handled; packets of any other type are dropped.
		if (data[0] == HELLO) {
			greeted = true;
		} else if (data[0] == KART) {
			for (int i = 0; i < 10; i++) {
				int p = 1 + 4 * i;
				// Decodes a big-endian int. The top byte is not masked because shifting it by 24
				// keeps only its eight bits. For example, FF FF FF FE decodes to -2.
				remote[i] = (data[p] << 24) | ((data[p + 1] & 0xff) << 16) | ((data[p + 2] & 0xff) << 8)
						| (data[p + 3] & 0xff);
			}
			remoteFresh = true;
		}
	}

	private static byte[] packet(byte type, Kart k) {
		// 41 bytes hold the type byte plus ten 4-byte ints. A HELLO packet, with k null, is all
		// zeros after the type.
		byte[] data = new byte[41];
		data[0] = type;
		if (k != null) {
			int[] v = { k.posX, k.posY, k.heading, k.travelHeading, k.speed, k.throttle, k.steerInput };
			for (int i = 0; i < v.length; i++) {
				int p = 1 + 4 * i;
				data[p] = (byte) (v[i] >> 24);
				data[p + 1] = (byte) (v[i] >> 16);
				data[p + 2] = (byte) (v[i] >> 8);
				data[p + 3] = (byte) v[i];
			}
		}
		return data;
	}

	/**
	 * The server is closed before the link, so a host still waiting for a phone is released too.
	 * IOExceptions are swallowed because the fields are cleared either way.
	 */
	private static void closeLink() {
		try {
			if (server != null) {
				server.close();
			}
			if (link != null) {
				L2capReader.getChannel().close();
			}
		} catch (IOException e) {
		}
		server = null;
		link = null;
	}

	public static void showError(int res) {
		closeLink();
		if (res == 8) {
			state = TITLE;
			return;
		}
		errorCode = res;
		state = ERROR;
	}

	// ---- the race ----

	/** Sets up the grid: the two phones' karts in slots 0 (host) and 1, then the others. */
	public static void startGame() throws IOException {
		GameUtil.loadTrack();
		GameUtil.karts.removeAllElements();
		GameUtil.finishers.removeAllElements();
		GameUtil.objects.removeAllElements();
		GameUtil.clearDust();
		GameUtil.raceTimer = 0;
		GameUtil.score = 0;
		GameUtil.messageTimer = 0;
		// The host always drives grid slot 0 and the joining phone slot 1, so both phones build
		// the same grid.
		int me = isServer ? 0 : 1;
		controllers = new Kart[4];
		for (int slot = 0; slot < 4; slot++) {
			// 0 drives with the keys, 1 is the computer driver, 2 the timed rival; 3 is moved by
			// the other phone's packets and is not ticked.
			int kind = (slot == me) ? 0 : (slot < 2 ? 3 : slot - 1);
			Kart c = new Kart();
			c.setKartType(kind);
			Kart k = c.kart;
			k.init(slot);
			k.setStats(QUALITY);
			c.setKart(k);
			c.start(slot);
			c.markReady();
			controllers[slot] = c;
			// The timed rival, kind 2, is kept out of karts, so it is not updated, collided or
			// drawn there. Its finish is forced when the race ends.
			if (kind != 2) {
				GameUtil.karts.addElement(k);
			}
		}
		player = controllers[me].kart;
		other = controllers[1 - me].kart;
		// Each track object becomes a Kart set from its four values and is placed in objects.
		for (int i = 0; i < GameUtil.trackObjects.length; i++) {
			int[] o = GameUtil.trackObjects[i];
			Kart item = new Kart();
			item.setState(o[0], o[1], o[2], o[3]);
			GameUtil.objects.addElement(item);
		}
		GameUtil.cameraX = player.posX;
		GameUtil.cameraY = player.posY;
		state = RACE;
	}

	private static void race() {
		// A dropped link ends the race on the error screen with the reader's message.
		if (!L2capReader.connected) {
			lastError = L2capReader.errorMessage;
			showError(6);
			return;
		}
		GameUtil.raceTimer++;
		synchronized (bufferLock) {
			// Stops applying packets once the other phone's kart has left karts. remoteFresh is
			// still cleared, so a late packet is dropped rather than applied later.
			if (remoteFresh && GameUtil.karts.contains(other)) {
				other.posX = remote[0];
				other.posY = remote[1];
				other.heading = remote[2];
				other.travelHeading = remote[3];
				other.speed = remote[4];
				other.throttle = remote[5];
				other.steerInput = remote[6];
			}
			remoteFresh = false;
		}
		// Remote state is applied before the controllers tick, so this frame steps from the other
		// kart's latest known position.
		for (int i = 0; i < controllers.length; i++) {
			controllers[i].tick();
		}
		for (int i = GameUtil.karts.size(); --i >= 0;) {
			((Kart) GameUtil.karts.elementAt(i)).update();
		}
		// Karts that touch bump apart.
		for (int i = GameUtil.karts.size(); --i >= 0;) {
			Kart a = (Kart) GameUtil.karts.elementAt(i);
			// j runs below i, so each pair of karts is tested once.
			for (int j = i; --j >= 0;) {
				Kart b = (Kart) GameUtil.karts.elementAt(j);
				if (a.collides(b)) {
					// away points from b toward a. a slides along it, and b slides with the last
					// flag set.
					int away = GameUtil.atan2(a.posX - b.posX, a.posY - b.posY);
					a.slide(away, false);
					b.slide(away, true);
				}
			}
		}
		for (int i = GameUtil.objects.size(); --i >= 0;) {
			Kart item = (Kart) GameUtil.objects.elementAt(i);
			// Objects flagged 2 bump only this phone's kart, and only while it is still racing.
			if (item.hasFlag(2) && GameUtil.karts.contains(player) && player.isNear(item)) {
				player.bump(item);
			}
			item.step();
		}
		GameUtil.updateDust();
		GameUtil.cameraX = player.posX;
		GameUtil.cameraY = player.posY;
		try {
			// Sent after the update and collisions, so the other phone sees this frame's final
			// state. A failed send ends the race on the error screen.
			L2capReader.send(packet(KART, player));
		} catch (IOException e) {
			lastError = e.toString();
			showError(6);
			return;
		}
		// Both phones' karts are removed on finishing, so the race ends only when both have
		// finished.
		if (!GameUtil.karts.contains(player) && !GameUtil.karts.contains(other)) {
			// The race is over: a timed rival still on its way gets its full time.
			for (int i = 0; i < controllers.length; i++) {
				Kart k = controllers[i].kart;
				// Forces an unfinished timed rival to the finish at its time limit and moves it
				// into finishers, so the results list it in order.
				if (controllers[i].kartType == 2 && !k.isFinished()) {
					controllers[i].finishAtTimeLimit();
					GameUtil.removeKart(k);
				}
			}
			state = RESULTS;
		}
	}

	// ---- frame, keys, screens ----

	public static void updateFrame() {
		// Copied once per frame, so every kart reads the same keys for this frame.
		Input.keys = GameCanvas.keyMask;
		if (GameUtil.messageTimer > 0) {
			GameUtil.messageTimer--;
		}
		if (state == LINK_UP) {
			// Moves to OPENING before starting the thread, so the next frame doesn't start a
			// second DispatchThread.
			state = OPENING;
			new DispatchThread().start();
		} else if (state == RACE) {
			race();
		}
	}

	public static void handleKey(int code) {
		if (state == TITLE) {
			int action = GameCanvas.keyToAction(code);
			if (action == 1 || action == 2) {
				// Actions 1 and 2 flip between the two menu entries; action 16 picks one.
				menu = 1 - menu;
			} else if (action == 16) {
				pick();
			}
		}
	}

	private static void pick() {
		if (menu == 0) {
			host();
		} else {
			join();
		}
	}

	/** 0 is the left soft key, 1 the right one. */
	public static void onSoftKey(int key) {
		if (state == TITLE) {
			if (key == 0) {
				pick();
			} else {
				AppMain.instance.quit();
			}
		} else if (state == SEARCH_PHONES) {
			BluetoothDiscovery.cancelInquiry();
		} else if (state == SEARCH_GAME) {
			BluetoothDiscovery.cancelServiceSearch();
		} else if (state == CONNECT && isServer) {
			cancelled = true;
			closeLink();
		} else if (state == RESULTS || state == ERROR) {
			closeLink();
			state = TITLE;
		}
	}

	public static void stopAll() {
		GameUtil.soundOn = false;
	}

	public static void resumeGame() {
		GameUtil.soundOn = true;
	}

	public static void clearInput() {
		Input.keys = 0;
	}

	private static String errorText(int code) {
		switch (code) {
		case 1:
			return "Bluetooth is not available";
		case 3:
			return "Connection failed";
		case 4:
			return "No phone found";
		case 5:
			return "No game found on the phones";
		default:
			return "Link lost or other error";
		}
	}

	private static String time(int frames) {
		// Counts 0.83 tenths of a second per frame. For example, 120 frames gives 99 tenths, so s
		// is 9 and the text reads "0:09.9".
		int tenths = frames * 83 / 100;
		int s = tenths / 10;
		return (s / 60) + ":" + ((s % 60) < 10 ? "0" : "") + (s % 60) + "." + (tenths % 10);
	}

	public static void drawFrame(Graphics g) {
		int font = GameUtil.fontId(35);
		g.setColor(0x000000);
		// Clears the whole 176 by 208 screen before the race view and the overlays are drawn on
		// it.
		g.fillRect(0, 0, 176, 208);
		if (state == RACE || state == RESULTS) {
			drawRace(g, font);
		}
		g.setColor(0xffffff);
		String left = null;
		String right = null;
		if (state == TITLE) {
			g.setColor(0xffd040);
			GameUtil.drawText(font, g, "KART RACE", 88, 50, 3);
			for (int i = 0; i < 2; i++) {
				g.setColor(i == menu ? 0xffffff : 0x808080);
				GameUtil.drawText(font, g, (i == menu ? "> " : "") + (i == 0 ? "HOST A RACE" : "JOIN A RACE"), 88,
						110 + 20 * i, 3);
			}
			left = "SELECT";
			right = "EXIT";
		} else if (state == SEARCH_PHONES || state == SEARCH_GAME || state == CONNECT) {
			String text = state == SEARCH_PHONES ? "Searching for phones..."
					: (state == SEARCH_GAME ? "Looking for the game..."
							: (isServer ? "Waiting for a phone..." : "Connecting..."));
			GameUtil.drawText(font, g, text, 88, 104, 3);
			// The CANCEL label is shown exactly where onSoftKey acts on the left key.
			if (state != CONNECT || isServer) {
				left = "CANCEL";
			}
		} else if (state == LINK_UP || state == OPENING) {
			GameUtil.drawText(font, g, "Starting the race...", 88, 104, 3);
		} else if (state == RESULTS) {
			drawResults(g, font);
			left = "BACK";
		} else if (state == ERROR) {
			GameUtil.drawText(font, g, errorText(errorCode), 88, 60, 3);
			drawLines(g, font, lastError, 90);
			left = "BACK";
		}
		g.setColor(0xffffff);
		if (left != null) {
			GameUtil.drawText(font, g, left, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			GameUtil.drawText(font, g, right, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static void drawRace(Graphics g, int font) {
		g.drawImage(GameUtil.trackImage, GameUtil.toScreenX(0), GameUtil.toScreenY(0), Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < GameUtil.objects.size(); i++) {
			((Kart) GameUtil.objects.elementAt(i)).drawItem(g);
		}
		for (int i = 0; i < GameUtil.karts.size(); i++) {
			((Kart) GameUtil.karts.elementAt(i)).draw(g);
		}
		GameUtil.drawDust(g);
		g.setColor(0xffffff);
		// Capped, so the finished last lap doesn't show as one lap too many.
		int lap = Math.min(player.lapCount + 1, GameUtil.TOTAL_LAPS);
		GameUtil.drawText(font, g, "LAP " + lap + "/" + GameUtil.TOTAL_LAPS, 2, 2, Graphics.TOP | Graphics.LEFT);
		GameUtil.drawText(font, g, time(GameUtil.raceTimer), 174, 2, Graphics.TOP | Graphics.RIGHT);
		GameUtil.drawText(font, g, GameUtil.formatNumber(GameUtil.score), 88, 2, Graphics.TOP | Graphics.HCENTER);
		if (GameUtil.messageTimer > 0 && state == RACE) {
			g.setColor(0xffff00);
			GameUtil.drawText(font, g, GameUtil.message, 88, 60, 3);
		}
	}

	private static void drawResults(Graphics g, int font) {
		g.setColor(0x000000);
		// The black box is sized for one row per controller.
		g.fillRect(8, 40, 160, 24 + 16 * controllers.length);
		g.setColor(0xffffff);
		GameUtil.drawText(font, g, "RESULTS", 88, 50, 3);
		int place = 0;
		// Lists finishers first, in the order they finished with their times, then karts still
		// racing, marked "--".
		for (int i = 0; i < GameUtil.finishers.size() + GameUtil.karts.size(); i++) {
			boolean done = i < GameUtil.finishers.size();
			Kart k = (Kart) (done ? GameUtil.finishers.elementAt(i)
					: GameUtil.karts.elementAt(i - GameUtil.finishers.size()));
			String name = (k == player) ? "YOU" : Kart.KART_NAMES[k.kartType];
			// place is read for y before it is incremented, so the first row sits at 64 and is
			// labelled "1.".
			int y = 64 + 16 * place++;
			GameUtil.drawText(font, g, place + ". " + name, 12, y, Graphics.TOP | Graphics.LEFT);
			GameUtil.drawText(font, g, done ? time(k.checkpointTime) : "--", 164, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/** Draws text broken into lines that fit the screen, at spaces where it can. */
	private static void drawLines(Graphics g, int font, String text, int y) {
		if (text == null) {
			return;
		}
		int start = 0;
		while (start < text.length()) {
			// Up to 26 characters per line. When more text follows and a space lies after start,
			// the line is cut after the last space within reach. For example, in 30 characters
			// with a space at index 20, the first line is characters 0 to 20.
			int end = Math.min(text.length(), start + 26);
			int space = text.lastIndexOf(' ', end);
			if (end < text.length() && space > start) {
				end = space + 1;
			}
			GameUtil.drawText(font, g, text.substring(start, end).trim(), 88, y, 3);
			start = end;
			y += 14;
		}
	}

}
