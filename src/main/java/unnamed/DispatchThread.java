/*
 * Runs Game.openGame off the UI thread, then, holding the canvas lock, starts the game on result 0
 * or shows the returned error code.
 */
package unnamed;

public final class DispatchThread extends Thread {

	public final void run() {

		int res;
		try {

			res = Game.openGame();

			synchronized (Game.canvas) {

				switch (res) {
				case 0:
					Game.startGame();
					break;
				default:
					Game.showError(res);
					break;
				}

			}

		} catch (Exception ex) {
			Game.lastError = ex.toString();
			Game.showError(6);
		}

	}

}
