package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The race world that the karts run in: fixed-point maths, the track (walls, rough ground,
 * surfaces, checkpoints, waypoints, grid), the camera, skid marks and dust, sprites and text.
 * World units are 1/16 pixel, angles are 1/256 degree (0..92159), fixed point is 8.8.
 */
public final class GameUtil {

	public static final int FULL_TURN = 92160;

	private static final int TILE = 16;

	private static final Random random = new Random();

	// Track, read from /track.txt by loadTrack.
	private static int mapWidth;
	private static int mapHeight;
	private static char[][] map;
	private static final int[] roughness = new int[128];
	private static final int[] surface = new int[128];
	private static final int[] tileColour = new int[128];
	private static int[][] checkpointBoxes;
	private static int[][][] waypoints;
	private static int[][] grid;
	public static int[][] trackObjects;
	private static int[][] animations;

	public static int LAST_CHECKPOINT;
	public static int TOTAL_LAPS;
	/** The timed rival's time for each grid slot. */
	public static int[] RIVAL_TIMES;
	public static int[] skidColours = new int[8];
	public static int[] dustColours = new int[8];

	/** The track drawn once, so that skid marks stay on it. */
	public static Image trackImage;

	// Camera: the centre of the view, in world units.
	public static int cameraX;
	public static int cameraY;

	public static int raceTimer;
	public static int score;
	public static String message;
	public static int messageTimer;
	public static boolean soundOn = true;

	/** Karts still racing, the order they finished in, and the objects on the track. */
	public static final Vector karts = new Vector();
	public static final Vector finishers = new Vector();
	public static final Vector objects = new Vector();

	// Dust puffs: position in world units, drift in pixels, frames left, colour.
	private static final int DUST = 24;
	private static final int[][] dust = new int[DUST][6];

	private static final Image[] sprites = new Image[40];

	private GameUtil() {
	}

	// ---- maths ----

	public static int mulFixed(int a, int b) {
		return (a * b) >> 8;
	}

	public static int ratio(int a, int b) {
		return (a << 8) / b;
	}

	public static int sin(int angle) {
		return (int) Math.floor(Math.sin(angle * Math.PI / 46080) * 256 + 0.5);
	}

	public static int cos(int angle) {
		return (int) Math.floor(Math.cos(angle * Math.PI / 46080) * 256 + 0.5);
	}

	/** The heading that moves a kart along (dx, dy): heading 0 moves up, 23040 moves left. */
	public static int atan2(int dx, int dy) {
		return normalizeAngle((int) (Math.atan2(-dx, -dy) * 46080 / Math.PI));
	}

	public static int normalizeAngle(int angle) {
		return wrap(angle, 0, FULL_TURN);
	}

	public static boolean angleEquals(int a, int b) {
		return normalizeAngle(a) == normalizeAngle(b);
	}

	public static int angleDiff(int a, int b) {
		return normalizeAngle(b - a);
	}

	/** Wraps v into [lo, hi). */
	public static int wrap(int v, int lo, int hi) {
		int range = hi - lo;
		int r = (v - lo) % range;
		return lo + (r < 0 ? r + range : r);
	}

	public static int clampValue(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public static int square(int d) {
		return d * d;
	}

	public static int abs(int v) {
		return v < 0 ? -v : v;
	}

	/** Pixels to world units. */
	public static int toWorld(int px) {
		return px * 16;
	}

	public static boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long d1 = cross(x3, y3, x4, y4, x1, y1);
		long d2 = cross(x3, y3, x4, y4, x2, y2);
		long d3 = cross(x1, y1, x2, y2, x3, y3);
		long d4 = cross(x1, y1, x2, y2, x4, y4);
		return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
	}

	private static long cross(int ax, int ay, int bx, int by, int px, int py) {
		return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
	}

	public static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean randomBool() {
		return random.nextInt(2) == 0;
	}

	// ---- camera ----

	public static int toScreenX(int x) {
		return ((x - cameraX) >> 4) + 88;
	}

	public static int toScreenY(int y) {
		return ((y - cameraY) >> 4) + 104;
	}

	public static boolean isVisible(Kart k) {
		int x = toScreenX(k.posX);
		int y = toScreenY(k.posY);
		return x > -32 && x < 208 && y > -32 && y < 240;
	}

	// ---- track ----

	private static char tileAt(int x, int y) {
		int col = (x >> 4) / TILE;
		int row = (y >> 4) / TILE;
		if (x < 0 || y < 0 || col >= mapWidth || row >= mapHeight) {
			return '#';
		}
		return map[row][col];
	}

	/** Roughness of the ground at a world point, 0 (smooth) to 15 (wall). */
	public static int roughnessAt(int x, int y) {
		return roughness[tileAt(x, y)];
	}

	/** Surface at a world point, 0 to 7. */
	public static int surfaceAt(int x, int y) {
		return surface[tileAt(x, y)];
	}

	/** The checkpoint whose box, grown by r, holds the point; -1 if none. */
	public static int checkpointAt(int x, int y, int r) {
		for (int i = 0; i < checkpointBoxes.length; i++) {
			int[] b = checkpointBoxes[i];
			if (x >= b[0] - r && x < b[0] + b[2] + r && y >= b[1] - r && y < b[1] + b[3] + r) {
				return i;
			}
		}
		return -1;
	}

	public static int startX(int slot) {
		return grid[slot][0];
	}

	public static int startY(int slot) {
		return grid[slot][1];
	}

	public static int startHeading(int slot) {
		return grid[slot][2];
	}

	/** Picks one of the lanes of waypoint i. */
	public static int pickLane(int i) {
		return random.nextInt(waypoints[i].length);
	}

	public static int waypointX(int i, int lane) {
		return waypoints[i][lane][0];
	}

	public static int waypointY(int i, int lane) {
		return waypoints[i][lane][1];
	}

	public static int nextWaypoint(int i) {
		return (i + 1) % waypoints.length;
	}

	public static int lookup(int[] table, int i) {
		return table[i];
	}

	/**
	 * Reads the track file: cell kinds, the map, laps, checkpoints, waypoints with their lanes,
	 * the grid, the objects, the rival's times, skid and dust colours and the animations. Places
	 * are in pixels and headings in degrees. Draws the track image.
	 */
	public static void loadTrack() throws IOException {
		Vector cps = new Vector(), wps = new Vector(), starts = new Vector(), objs = new Vector(),
				anims = new Vector();
		InputStream in = GameUtil.class.getResourceAsStream("/track.txt");
		int row = -1;
		String line;
		while ((line = readLine(in)) != null) {
			if (row >= 0 && row < mapHeight) {
				map[row++] = line.toCharArray();
				continue;
			}
			int[] v = numbers(line);
			if (line.startsWith("cell ")) {
				char c = line.charAt(5);
				roughness[c] = v[1];
				surface[c] = v[2];
				tileColour[c] = v[3];
			} else if (line.startsWith("map ")) {
				mapWidth = v[0];
				mapHeight = v[1];
				map = new char[mapHeight][];
				row = 0;
			} else if (line.startsWith("laps ")) {
				TOTAL_LAPS = v[0];
			} else if (line.startsWith("checkpoint ")) {
				cps.addElement(new int[] { toWorld(v[0]), toWorld(v[1]), toWorld(v[2]), toWorld(v[3]) });
			} else if (line.startsWith("waypoint ")) {
				int[][] lanes = new int[v.length / 2][];
				for (int i = 0; i < lanes.length; i++) {
					lanes[i] = new int[] { toWorld(v[2 * i]), toWorld(v[2 * i + 1]) };
				}
				wps.addElement(lanes);
			} else if (line.startsWith("start ")) {
				starts.addElement(new int[] { toWorld(v[0]), toWorld(v[1]), v[2] * 256 });
			} else if (line.startsWith("object ")) {
				objs.addElement(new int[] { v[0], toWorld(v[1]), toWorld(v[2]), v[3] * 256 });
			} else if (line.startsWith("rival ")) {
				RIVAL_TIMES = v;
			} else if (line.startsWith("skid ")) {
				skidColours[v[0]] = v[1];
			} else if (line.startsWith("dust ")) {
				dustColours[v[0]] = v[1];
			} else if (line.startsWith("anim ")) {
				anims.addElement(v);
			}
		}
		in.close();
		checkpointBoxes = new int[cps.size()][];
		cps.copyInto(checkpointBoxes);
		LAST_CHECKPOINT = checkpointBoxes.length - 1;
		waypoints = new int[wps.size()][][];
		wps.copyInto(waypoints);
		grid = new int[starts.size()][];
		starts.copyInto(grid);
		trackObjects = new int[objs.size()][];
		objs.copyInto(trackObjects);
		animations = new int[anims.size()][];
		anims.copyInto(animations);

		trackImage = Image.createImage(mapWidth * TILE, mapHeight * TILE);
		Graphics g = trackImage.getGraphics();
		for (int r = 0; r < mapHeight; r++) {
			for (int c = 0; c < mapWidth; c++) {
				g.setColor(tileColour[map[r][c]]);
				g.fillRect(c * TILE, r * TILE, TILE, TILE);
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return (c == -1 && sb.length() == 0) ? null : sb.toString();
	}

	/** The numbers after the first word; hex for a word that starts with 0x. */
	private static int[] numbers(String line) {
		Vector words = new Vector();
		int i = line.indexOf(' ');
		while (i >= 0) {
			int j = line.indexOf(' ', i + 1);
			String w = (j < 0) ? line.substring(i + 1) : line.substring(i + 1, j);
			if (w.length() > 0) {
				words.addElement(w);
			}
			i = j;
		}
		int[] v = new int[words.size()];
		for (int k = 0; k < v.length; k++) {
			String w = (String) words.elementAt(k);
			try {
				v[k] = w.startsWith("0x") ? Integer.parseInt(w.substring(2), 16) : Integer.parseInt(w);
			} catch (NumberFormatException e) {
				v[k] = 0;
			}
		}
		return v;
	}

	// ---- race events ----

	public static void addScore(int points) {
		score += points;
	}

	public static void showMessage(String text) {
		message = text;
		messageTimer = 18;
	}

	/** A racer completed a lap that was not its last. */
	public static void onLap(Kart k) {
		if (k == Game.player) {
			showMessage("LAP " + (k.lapCount + 1) + "/" + TOTAL_LAPS);
		}
	}

	/** A checkpoint was reached. */
	public static void playCheckpointSound() {
		playTone(72);
	}

	/** Sound 3 is the wrong-way warning. */
	public static void playSound(int id) {
		if (id == 3) {
			showMessage("WRONG WAY!");
			playTone(48);
		}
	}

	private static void playTone(int note) {
		if (soundOn) {
			try {
				Manager.playTone(note, 80, 60);
			} catch (Throwable e) {
				soundOn = false;
			}
		}
	}

	/** A racer finished: it leaves the track and takes its place in the order. */
	public static void removeKart(Kart k) {
		if (!finishers.contains(k)) {
			finishers.addElement(k);
		}
		karts.removeElement(k);
	}

	/** A flying item hit a wall and leaves. */
	public static void removeItem(Kart item) {
		objects.removeElement(item);
	}

	// ---- skid marks and dust ----

	/** A skid mark drawn into the track image, so it stays. */
	public static void addSkidMark(int x1, int y1, int x2, int y2, int colour) {
		if (colour >= 0) {
			Graphics g = trackImage.getGraphics();
			g.setColor(colour);
			g.drawLine(x1 >> 4, y1 >> 4, x2 >> 4, y2 >> 4);
		}
	}

	/**
	 * A dust puff of colour t; flags 4 and 8 drift it left or right, 16 and 32 up or down, and
	 * the low two bits make it last longer.
	 */
	public static void addDust(int t, int x, int y, int flags) {
		if (t < 0) {
			return;
		}
		for (int i = 0; i < DUST; i++) {
			int[] d = dust[i];
			if (d[4] <= 0) {
				d[0] = x;
				d[1] = y;
				d[2] = (flags & 8) != 0 ? 1 : ((flags & 4) != 0 ? -1 : 0);
				d[3] = (flags & 32) != 0 ? 1 : ((flags & 16) != 0 ? -1 : 0);
				d[4] = 3 + (flags & 3);
				d[5] = t;
				return;
			}
		}
	}

	public static void updateDust() {
		for (int i = 0; i < DUST; i++) {
			int[] d = dust[i];
			if (d[4] > 0) {
				d[0] += toWorld(d[2]);
				d[1] += toWorld(d[3]);
				d[4]--;
			}
		}
	}

	public static void drawDust(Graphics g) {
		for (int i = 0; i < DUST; i++) {
			int[] d = dust[i];
			if (d[4] > 0) {
				g.setColor(d[5]);
				g.fillArc(toScreenX(d[0]) - d[4], toScreenY(d[1]) - d[4], 2 * d[4], 2 * d[4], 0, 360);
			}
		}
	}

	public static void clearDust() {
		for (int i = 0; i < DUST; i++) {
			dust[i][4] = 0;
		}
	}

	// ---- sprites and text ----

	/** Sprite sheets are rows of square frames, as wide as the sheet is high. */
	public static int sprite(int id) {
		if (sprites[id] == null) {
			try {
				sprites[id] = Image.createImage("/sprites/" + id + ".png");
			} catch (IOException e) {
				sprites[id] = Image.createImage(1, 1);
			}
		}
		return id;
	}

	public static int spriteWidth(int img) {
		return sprites[img].getHeight();
	}

	public static int spriteHeight(int img) {
		return sprites[img].getHeight();
	}

	/** Transforms 4 to 7 of Sprite turn the frame a quarter, so width and height swap. */
	public static int frameWidth(int img, int t) {
		return (t & 4) != 0 ? spriteHeight(img) : spriteWidth(img);
	}

	public static int frameHeight(int img, int t) {
		return (t & 4) != 0 ? spriteWidth(img) : spriteHeight(img);
	}

	public static void drawSprite(int img, Graphics g, int frame, int x, int y) {
		drawSprite(img, g, frame, x, y, 0);
	}

	public static void drawSprite(int img, Graphics g, int frame, int x, int y, int t) {
		int w = spriteWidth(img);
		int h = spriteHeight(img);
		g.drawRegion(sprites[img], frame * w, 0, w, h, t, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static int[][] animTable(int id) {
		return animations;
	}

	public static int frameOf(int[][] table, int seq, int i) {
		return table[seq][i];
	}

	public static int frameCountOf(int[][] table, int seq) {
		return table[seq].length;
	}

	public static int fontId(int id) {
		return id;
	}

	/** Font 35 is the small bold one; anchor 3 centres the text on (x, y). */
	public static void drawText(int f, Graphics g, String s, int x, int y, int anchor) {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		if (anchor == 3) {
			g.drawString(s, x - font.stringWidth(s) / 2, y - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(s, x, y, anchor);
		}
	}

	public static String formatNumber(int n) {
		String s = Integer.toString(n);
		int len = s.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			if (i > 0 && (len - i) % 3 == 0) {
				sb.append(',');
			}
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

}
