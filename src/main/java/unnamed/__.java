package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import widget.AppMain;
import widget.Engine;

/**
 * The MIDlet that starts the game: it registers itself with the client, shows the game canvas and
 * starts its frame loop.
 */
public class __ extends MIDlet {

	protected void startApp() {
		if (Game.canvas == null) {
			AppMain.midlet = this;
			AppMain.controller = new Engine();
			Game.canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(Game.canvas);
		Game.canvas.start();
		AppMain.instance.markStarted();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Game.canvas.stop();
		AppMain.shutdown();
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

}
