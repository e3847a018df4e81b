/*
 * Application entry point: the constructor publishes the instance and creates the single
 * GameCanvas, and startApp starts that canvas only once.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	public static GameCanvas game;
	public boolean started;

	public GameMidlet() {
		this.started = true;

		GameMidlet.instance = this;
		GameMidlet.game = new GameCanvas();
	}

	public final void startApp() {
		// The started flag is set in the constructor and cleared here, so a startApp after
		// pauseApp does not restart the canvas.
		if (this.started) {
			GameMidlet.game.startCanvas();
			this.started = false;
		}
	}

	public final void pauseApp() {
		this.notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}

	public static void quit() {
		GameMidlet.instance.destroyApp(true);
		GameMidlet.instance.notifyDestroyed();
		GameMidlet.instance = null;
	}
}
