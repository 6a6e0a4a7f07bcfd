/*
 * Runs the race through the game's own startGame and updateFrame, with this phone as host and a
 * FakeLink as the other phone, so tests can place karts, hold keys and push the other kart's
 * states by hand. Tests give positions in pixels, scaled to kart units by px, run frames under the
 * canvas lock, and check kart fields, race messages, finishers, or colours counted on a drawn
 * frame or the track image. Setup waits for the reader to report connected before the grid is
 * built; teardown clears keys and drops the link.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The race as Game runs it: the grid from startGame, frames from updateFrame. */
public class RaceTest {

	/** The middle of each checkpoint, in pixels. */
	private static final int[][] CENTRES = { { 64, 240 }, { 320, 64 }, { 576, 240 }, { 320, 416 } };

	/**
	 * The far end of the game's link; push feeds it packets as if the other phone sent them.
	 */
	private FakeLink far;
	private Kart me;

	@Before
	public void startRace() throws Exception {
		Phones.start();
		Phones.dropLink();
		far = new FakeLink();
		Game.isServer = true;
		Game.link = new L2capReader(far);
		// startGame must wait until the reader reports the link connected.
		while (!L2capReader.connected) {
			Thread.sleep(5);
		}
		// Same lock as Phones.frames and the canvas's pause, so the grid is not built mid-frame.
		synchronized (Game.canvas) {
			Game.startGame();
		}
		me = Game.player;
		// No keys held; tests set keyMask themselves.
		GameCanvas.keyMask = 0;
	}

	@After
	public void endRace() throws Exception {
		GameCanvas.keyMask = 0;
		Phones.dropLink();
	}

	private static void frames(int n) {
		// One lock across all n frames keeps a pause from landing between them.
		synchronized (Game.canvas) {
			for (int i = 0; i < n; i++) {
				Game.updateFrame();
			}
		}
	}

	private static int px(int p) {
		// Pixels to kart position units: px(320) is 5120.
		return p * 16;
	}

	private static void place(Kart k, int x, int y, int heading) {
		k.posX = px(x);
		k.posY = px(y);
		k.heading = heading;
		// Facing and travel set equal with zero speed, so the kart starts at rest with no slide.
		k.travelHeading = heading;
		k.speed = 0;
	}

	/** Puts the kart in checkpoint i and runs a frame. */
	private static void reach(Kart k, int i) {
		// Heading 0 and zero speed at the centre, so the frame acts on little but the checkpoint
		// check.
		place(k, CENTRES[i][0], CENTRES[i][1], 0);
		frames(1);
	}

	private static int count(Image img, int colour) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is masked off so only the RGB value is compared.
			if ((rgb[i] & 0xffffff) == colour) {
				n++;
			}
		}
		return n;
	}

	private static Image screen() {
		// 176 by 208 puts the frame's centre at 88, 104, where the camera test expects the player.
		Image img = Image.createImage(176, 208);
		synchronized (Game.canvas) {
			Game.drawFrame(img.getGraphics());
		}
		return img;
	}

	@Test
	public void playerDrivesWithTheKeys() {
		int y0 = me.posY;
		// With no key held the kart speeds up and moves up the screen, posY falling.
		frames(6);
		assertTrue("no key accelerates", me.speed > 0 && me.posY < y0);
		GameCanvas.keyMask = 4;
		frames(3);
		// keyMask 4 is LEFT, 8 RIGHT and 16 FIRE, as the messages say.
		assertTrue("LEFT turns left", me.heading > 0 && me.heading < 46080 && me.velX < 0);
		GameCanvas.keyMask = 8;
		frames(8);
		assertTrue("RIGHT turns right", me.heading > 46080 && me.velX > 0);
		GameCanvas.keyMask = 16;
		int before = me.speed;
		frames(1);
		assertTrue("FIRE brakes", me.speed < before);
		// Forty more frames of FIRE take speed through zero into reverse.
		frames(40);
		assertTrue("then reverses", me.speed < 0);
	}

	@Test
	public void travelDirectionEasesTheShortWayAcrossHeadingZero() {
		// Facing and travel direction 22160 apart across 0: travel moves a step, not all the way.
		place(me, 320, 416, 80000);
		me.travelHeading = 10000;
		frames(1);
		// Facing 80000, travel 10000: one frame's step of travel toward the facing.
		int step = GameUtil.angleDiff(me.travelHeading, 10000);
		assertTrue(step > 0 && step < 22160);
		place(me, 320, 416, 10000);
		me.travelHeading = 80000;
		frames(1);
		// The mirrored case must move by the same step, so easing is symmetric across heading
		// zero.
		assertEquals(step, GameUtil.angleDiff(80000, me.travelHeading));
	}

	@Test
	public void slidingLeavesSkidMarksAndSpeedThrowsDust() {
		place(me, 320, 416, 23040);
		frames(12);
		// Light grey on the drawn frame is the dust thrown at speed.
		assertTrue(count(screen(), 0xa0a0a0) > 0);
		GameCanvas.keyMask = 4;
		frames(4);
		// Skid marks are drawn into the track image itself, in 0x303030.
		int marks = count(GameUtil.trackImage, 0x303030);
		assertTrue(marks > 0);
		GameCanvas.keyMask = 0;
		frames(10);
		// Marks stay after the slide ends: the count never drops.
		assertTrue(count(GameUtil.trackImage, 0x303030) >= marks);
	}

	@Test
	public void wallStopsTheKartAndPushesItBack() {
		// The front corners start inside the left wall.
		place(me, 20, 200, 23040);
		int x0 = me.posX;
		frames(1);
		// One frame pushes the kart right, out of the wall, and zeroes its speed.
		assertTrue(me.posX > x0);
		assertEquals(0, me.speed);
		frames(20);
		// After 20 frames it is past x 16 pixels and off ground of roughness 15.
		assertTrue(me.posX > px(16) && GameUtil.roughnessAt(me.posX, me.posY) != 15);
	}

	@Test
	public void roughGroundCapsTheSpeed() {
		place(me, 160, 144, 69120);
		int top = 0;
		for (int i = 0; i < 30; i++) {
			frames(1);
			top = Math.max(top, me.speed);
		}
		// Expected cap: topSpeed scaled by the ratio of (15 - 9) * 256 = 1536 to 3840; cap <
		// topSpeed proves the ground really limits.
		int cap = GameUtil.mulFixed(me.topSpeed, GameUtil.ratio((15 - 9) * 256, 3840));
		assertTrue(top > 0 && top <= cap && cap < me.topSpeed);
	}

	/** Stops a controller and leaves its kart on the infield grass. */
	private static void park(Kart controller) {
		// Mode 0 and zero throttle stop the controller, so it neither drives nor finishes.
		controller.mode = 0;
		place(controller.kart, 160, 144, 0);
		controller.kart.throttle = 0;
	}

	@Test
	public void computerDriverLapsTheTrack() {
		// Parking controller 0 keeps its kart out of the computer kart's way.
		park(Game.controllers[0]);
		Kart cpu = Game.controllers[2].kart;
		// Up to 1500 frames, ending as soon as the first lap counts.
		for (int i = 0; i < 1500 && cpu.lapCount == 0; i++) {
			frames(1);
		}
		assertEquals(1, cpu.lapCount);
	}

	@Test
	public void timedRivalPassesCheckpointsOnItsClock() {
		Kart rival = Game.controllers[3].kart;
		int time = GameUtil.RIVAL_TIMES[2];
		// Frames per checkpoint: with a time of 900 and LAST_CHECKPOINT 3, step is 300, so
		// checkpoint 2 is reached after 599 frames, 3 after 600 and the lap after 900.
		int step = time / GameUtil.LAST_CHECKPOINT;
		frames(time - step - 1);
		assertEquals(GameUtil.LAST_CHECKPOINT - 1, rival.checkpoint);
		frames(1);
		assertEquals(GameUtil.LAST_CHECKPOINT, rival.checkpoint);
		frames(step - 1);
		assertEquals(0, rival.lapCount);
		frames(1);
		assertEquals(1, rival.lapCount);
		// checkpointTime holds the frame count at which the lap completed.
		assertEquals(time, rival.checkpointTime);
	}

	@Test
	public void checkpointsCountOnlyInOrderAndTheWrapCountsALap() {
		reach(me, 0);
		// Checkpoint 0 is the starting one, so reaching it first changes nothing.
		assertEquals(0, me.checkpoint);
		reach(me, 3);
		assertEquals("out of order does not count", 0, me.checkpoint);
		assertEquals("WRONG WAY!", GameUtil.message);
		reach(me, 1);
		reach(me, 2);
		reach(me, 3);
		assertEquals(3, me.checkpoint);
		assertEquals(0, me.lapCount);
		// Wrapping from the last checkpoint back to 0 counts the lap.
		reach(me, 0);
		assertEquals(1, me.lapCount);
		assertEquals("LAP 2/3", GameUtil.message);
	}

	@Test
	public void raceEndsWithTheFinishingOrderAndTimes() throws Exception {
		// With controller 2 parked the finishers are three: the player, the other phone and the
		// timed rival.
		park(Game.controllers[2]);
		for (int lap = 0; lap < GameUtil.TOTAL_LAPS; lap++) {
			for (int i = 0; i < 4; i++) {
				reach(me, i);
			}
		}
		// This reach of checkpoint 0 completes the last lap; the race stays on while others are
		// still running.
		reach(me, 0);
		int myTime = GameUtil.raceTimer;
		assertEquals(me, GameUtil.finishers.elementAt(0));
		assertEquals(Game.RACE, Game.state);
		final Kart other = Game.other;
		// 4 * TOTAL_LAPS + 1 packets walk the other kart through the same checkpoints the player
		// reached; each waits until the kart sits at the pushed X or the race has ended.
		for (int n = 0; n <= 4 * GameUtil.TOTAL_LAPS; n++) {
			final int x = px(CENTRES[n % 4][0]);
			far.push(Phones.packet(2, x, px(CENTRES[n % 4][1])));
			assertTrue(Phones.frames(() -> other.posX == x || Game.state != Game.RACE, 2000));
		}
		assertEquals(Game.RESULTS, Game.state);
		assertEquals(3, GameUtil.finishers.size());
		assertEquals(other, GameUtil.finishers.elementAt(1));
		Kart rival = (Kart) GameUtil.finishers.elementAt(2);
		assertEquals(Game.controllers[3].kart, rival);
		// The rival's time is its fixed clock, not the frame the race ended.
		assertEquals(GameUtil.RIVAL_TIMES[2], rival.checkpointTime);
		assertEquals(myTime, me.checkpointTime);
		// White text on the results screen.
		assertTrue(count(screen(), 0xffffff) > 0);
	}

	@Test
	public void kartsBumpApartAndABonusFliesOffTheTrack() {
		Kart cpu = Game.controllers[2].kart;
		place(me, 200, 64, 69120);
		place(cpu, 210, 64, 69120);
		frames(1);
		// Ten pixels apart at the start and more than px(10) + 51 apart after one frame: the bump
		// pushed them.
		assertTrue(cpu.posX - me.posX > px(10) + 51);

		Kart bonus = null;
		for (int i = 0; i < GameUtil.objects.size(); i++) {
			Kart o = (Kart) GameUtil.objects.elementAt(i);
			// The bonus is the type-7 object at x 400 pixels.
			if (o.kartType == 7 && o.posX == px(400)) {
				bonus = o;
			}
		}
		// Eight pixels short of the bonus; after one frame the pickup scores 3000, clears flag 2
		// and shows red.
		place(me, 392, 64, 69120);
		frames(1);
		assertEquals(3000, GameUtil.score);
		assertFalse(bonus.hasFlag(2));
		assertTrue(count(screen(), 0xff0000) > 0);
		// Up to 60 frames for the bonus to fly off and leave the object list.
		for (int i = 0; i < 60 && GameUtil.objects.contains(bonus); i++) {
			frames(1);
		}
		assertFalse(GameUtil.objects.contains(bonus));
	}

	@Test
	public void screenFollowsThePlayerAndShowsTheHud() {
		frames(5);
		// The camera keeps the player at 88, 104, the centre of the 176 by 208 frame.
		assertEquals(88, GameUtil.toScreenX(me.posX));
		assertEquals(104, GameUtil.toScreenY(me.posY));
		Image img = screen();
		assertEquals("the player's kart", 0x2060e0, pixel(img, 88, 104));
		assertTrue("scenery", count(img, 0xe08020) > 0);
		// The top 14 rows hold the HUD text.
		Image hud = Image.createImage(img, 0, 0, 176, 14, 0);
		assertTrue("lap, time and score", count(hud, 0xffffff) > 20);
	}

	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
