import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Joins the MIDlet, GameUi and MusicPlayer. Its own thread runs the loading screen, then the menu
 * and the text screens that the menu opens; paint draws the screen that is up and the keys go to
 * it.
 */
public final class GameCanvas extends DisplayCanvas implements Runnable {
	/** The menu tune's id; MusicPlayer plays /mm.mid for it. */
	public static final int MENU_SONG = 0;
	public static boolean soundEnabled = true;

	/**
	 * One column a frame of /sp.png: rows 0 and 1 hold its x and y in the sheet, row 2 the
	 * Sprite transform it is drawn with, rows 3 and 4 its width and height. Frames 0 and 1 are the
	 * menu cursor, 2 and 3 the scrollbar thumb.
	 */
	public int[][] frames = { { 0, 8, 16, 16 }, { 0, 0, 0, 0 },
			{ 0, 0, 0, Sprite.TRANS_MIRROR }, { 8, 8, 8, 8 }, { 8, 8, 8, 8 } };

	private static final String SETTINGS = "settings";
	private static final int BACKGROUND = 0x102040;
	private static final int LOADING = 1;
	private static final int MENU = 2;
	private static final int TEXT = 3;
	private static final byte ABOUT = 3;
	private static boolean savedSound = true;

	private Image sheet;
	private int screen;
	private boolean painting;

	public void startCanvas() {
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		GameUi.start(this, getWidth(), getHeight());
		MusicPlayer.init(this);
		new Thread(this).start();
	}

	public void run() {
		GameUi.setProgress(2, 0xFFFFFF, 14, GameUi.centerY, 104, 10, null, null,
				"Loading");
		// Set after setProgress so the first paint finds the bar ready. refresh waits for that
		// paint, so the bar shows while the sheet loads.
		screen = LOADING;
		refresh();
		try {
			sheet = GameUi.loadPngResource("/sp.png");
		} catch (Exception e) {
		}
		// One step for the sheet and one for the settings; MenuTest expects the bar to be full
		// before clearProgress.
		GameUi.advanceProgress(1);
		// Must come before the menu is built: node 4 takes its starting state from soundEnabled.
		loadSettings();
		GameUi.advanceProgress(1);
		GameUi.clearProgress();

		// Node 0 is the root, node 4 the sound switch, node 5 the Options submenu; see runMenu.
		byte[][] menu = { { 0, 8, 3, 0, 1, 2, 3 }, { 3, 3, 5, 1 }, { 1, 4, 1, 1 },
				{ 1, 5, 1, 1 }, { 2, 2, (byte) (soundEnabled ? 0 : 1), 1, 6, 7 },
				{ 0, 3, 1, 0, 4 } };
		String[] labels = { "Select", "Back", "Exit", "Options", "Help", "About", "Sound on",
				"Sound off", "Menu" };
		GameUi.setMenu(menu, labels, 0, 26, getWidth(), 124, 6, GameUi.lineHeight, 0x808080,
				0xFFFF00, new byte[] { 0, 0, 0, 1, 1, 1 }, null, null, false);
		screen = MENU;
		byte choice;
		while (true) {
			// Called on every return to the menu. restart is false, so a tune still loaded after a
			// text screen keeps playing. saveSound also stores a switch made in the menu.
			playMusic(MENU_SONG, false);
			// A negative choice leaves the loop: the music is released and the MIDlet quits.
			if ((choice = GameUi.runMenu()) < 0) {
				break;
			}
			// Only ABOUT opens /about.txt; every other choice opens /help.txt, with "Back" as its
			// label.
			GameUi.setContent(choice == ABOUT ? "/about.txt" : "/help.txt", 0, 2, 24, 128, 124,
					true, 0x808080, 0xFFFFFF, 0x404040, new byte[] { 2, 2, 3, 3 }, labels[1],
					null);
			// While the text screen is up, paint and keys go to it; screen returns to MENU before
			// the content is released.
			screen = TEXT;
			GameUi.animateScroll(choice == ABOUT);
			screen = MENU;
			GameUi.releaseContent();
		}
		MusicPlayer.release();
		GameMidlet.quit();
	}

	/** Repaints and waits for the paint. */
	public void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * GameUi's screens call back here for their background; that nested call draws it plain.
	 */
	public void paint(Graphics g) {
		// screen stays 0 until run sets LOADING, so an early paint shows only the background.
		// painting is true while GameUi draws, so its call back for a backdrop gets the plain fill
		// instead of recursing.
		if (painting || screen == 0) {
			g.setColor(BACKGROUND);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		painting = true;
		if (screen == LOADING) {
			GameUi.paintProgress(g);
		} else if (screen == MENU) {
			GameUi.paintMenu(g);
		} else {
			GameUi.paint(g);
		}
		painting = false;
	}

	protected void keyPressed(int key) {
		if (screen == MENU) {
			GameUi.onMenuKeyPressed(key);
		} else if (screen == TEXT) {
			GameUi.onKeyPressed(key);
		}
	}

	protected void keyReleased(int key) {
		if (screen == MENU) {
			GameUi.onMenuKeyReleased();
		} else if (screen == TEXT) {
			GameUi.onKeyReleased();
		}
	}

	/** Marks the key as handled and drops a queued one, once a menu frame. */
	public void releaseKey() {
		GameUi.keyHandled = true;
		if (GameUi.keyQueued) {
			GameUi.keyCode = 0;
			GameUi.keyQueued = false;
		}
	}

	public void drawFrame(Graphics g, int frame, int x, int y, boolean mirror) {
		drawFrame(g, frame, x, y, mirror, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(Graphics g, int frame, int x, int y, boolean mirror, int anchor) {
		// The mirror flag is XORed with the frame's own transform. Frame 3 already has
		// TRANS_MIRROR, so mirror=true draws it unmirrored. Frame 1 is the 8x8 region at x=8, y=0.
		g.drawRegion(sheet, frames[0][frame], frames[1][frame], frames[3][frame],
				frames[4][frame], frames[2][frame] ^ (mirror ? Sprite.TRANS_MIRROR : 0),
				x, y, anchor);
	}

	/** Plays the tune when sound is on; without restart a tune already loaded is left alone. */
	public static void playMusic(int song, boolean restart) {
		saveSound();
		// When sound is off, nothing is started, and the setting is stored before this check.
		if (soundEnabled && (restart || MusicPlayer.player == null)) {
			MusicPlayer.playSong(song);
		}
	}

	public static void pauseSound() {
		saveSound();
		MusicPlayer.release();
	}

	/** Reads the sound setting that saveSound stored, if there is one. */
	static void loadSettings() {
		if (GameUi.loadRecord(SETTINGS, 1)) {
			soundEnabled = GameUi.readBoolean();
		}
		// Marks the current value as stored, so saveSound writes only after the switch changes it.
		// With no record, both stay true.
		savedSound = soundEnabled;
	}

	/** runMenu switches sound through playMusic and pauseSound: the change is stored here. */
	private static void saveSound() {
		if (soundEnabled != savedSound) {
			// One byte, the size loadSettings reads back.
			GameUi.allocRecordBuffer(1);
			GameUi.writeBytes(GameUi.boolToBytes(soundEnabled));
			GameUi.saveRecord(SETTINGS);
			savedSound = soundEnabled;
		}
	}
}
