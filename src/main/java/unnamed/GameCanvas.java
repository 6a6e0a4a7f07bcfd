/*
 * Full-screen canvas that runs the game loop at one frame per 83 milliseconds and turns key
 * presses into a bit mask. start launches the loop thread and stop ends it by clearing gameThread,
 * while pause and resume, driven by hide and show notifications, block and wake the loop through
 * this canvas's monitor. Frame updates, painting and key presses all synchronize on the canvas, so
 * only one of them touches Game state at a time.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

	// Signals.
	private static volatile Thread gameThread;
	private static volatile boolean paused;

	/**
	 * Held keys as bits: up 1, down 2, left 4, right 8, fire 16; set on press and cleared on
	 * release.
	 */
	public static int keyMask;

	public GameCanvas() {

		setFullScreenMode(true);

	}

	public synchronized void start() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public synchronized void stop() {
		// The loop checks its own thread against gameThread, so clearing it ends the loop; notify
		// wakes a paused or sleeping loop.
		gameThread = null;
		this.notify();
	}

	public synchronized void pause() {
		paused = true;
		Game.stopAll();
		keyMask = 0;
		Game.clearInput();
	}

	public synchronized void resume() {
		paused = false;
		this.notify();
		Game.resumeGame();
	}

	public synchronized void paint(Graphics gc) {

		gc.setClip(0, 0, 176, 208);
		Game.drawFrame(gc);

	}

	public final void run() {
		long startTime;
		long elapsedTime;
		Thread curThread;

		curThread = Thread.currentThread();
		while (curThread == gameThread) {
			while (paused && curThread == gameThread) {
				try {
					synchronized (this) {
						this.wait();
					}
				} catch (Exception ex) {
				}
			}

			// Reached while still paused only after stop woke the loop, and continue then leaves
			// the outer loop.
			if (paused) {
				continue;
			}

			startTime = System.currentTimeMillis();

			synchronized (this) {
				Game.updateFrame();
			}

			// stop may have come during the update, in which case the frame is not drawn.
			if (curThread != gameThread) {
				break;
			}

			this.repaint();
			this.serviceRepaints();
			elapsedTime = System.currentTimeMillis() - startTime;
			// For example, a frame taking 30 ms waits 53 more; wait, not sleep, lets stop or
			// resume cut it short.
			if (elapsedTime < 83) {
				try {
					synchronized (this) {
						this.wait(83 - elapsedTime);
					}
				} catch (Exception ex) {
				}
			} else {
				Thread.yield();
			}
		}

	}

	// Maps a key code to its bit in keyMask.
	public static final int keyToAction(int code) {

		int action;
		action = Game.canvas.getGameAction(code);

		if (action == Canvas.UP) {
			return 1;
		} else if (action == Canvas.RIGHT) {
			return 8;
		} else if (action == Canvas.DOWN) {
			return 2;
		} else if (action == Canvas.LEFT) {
			return 4;
		} else if (action == Canvas.FIRE) {
			return 16;
		}

		return 0;
	}

	private static final int mapKey(int code) {

		return code;

	}

	public synchronized void keyPressed(int code) {

		int key = mapKey(code);

		// -6 and -7 are the left and right soft keys.
		if (key == -6) {
			Game.onSoftKey(0);
			return;
		}

		if (key == -7) {
			Game.onSoftKey(1);
			return;
		}

		keyMask |= keyToAction(key);
		Game.handleKey(key);
	}

	public void keyReleased(int code) {

		// Only this key's bit is cleared; keys with no game action map to 0 and leave the mask as
		// it is.
		keyMask &= (~keyToAction(code));

	}

	public void hideNotify() {

		pause();

	}

	public void showNotify() {

		resume();

	}

}
