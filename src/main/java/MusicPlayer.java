import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable {
	public static MusicPlayer instance;
	public static long vibrateUntil = 0;
	public static Player player;
	public static boolean running = true;
	public static Thread thread;
	public static volatile int pendingSong;
	public static boolean enabled = true;

	private MusicPlayer(GameCanvas canvas) {
	}

	public static final void init(GameCanvas canvas) {
		MusicPlayer.instance = new MusicPlayer(canvas);
	}

	/**
	 * Polls about every 20 ms and takes a queued song, setting the slot back to -1 before it starts
	 * the song, so it plays once and a song queued meanwhile is kept.
	 */
	public final void run() {
		while (MusicPlayer.running) {
			try {
				Thread.sleep(3);
			} catch (Exception e) {
			}
			int song = pendingSong;
			if (song >= 0) {
				pendingSong = -1;
				startSong(song);
			}
			try {
				Thread.sleep(17);
			} catch (Exception e) {
			}
		}
	}

	private static void ensureThread() {
		if (MusicPlayer.enabled) {
			MusicPlayer.running = true;

			if (MusicPlayer.thread == null) {
				MusicPlayer.thread = new Thread(MusicPlayer.instance);
				MusicPlayer.thread.start();
			}
			if (MusicPlayer.thread.getPriority() != Thread.MIN_PRIORITY) {
				MusicPlayer.thread.setPriority(Thread.MIN_PRIORITY);
			}
		}
	}

	public static void stopPlayer() {
		try {
			if (player == null) {
				return;
			}

			player.stop();
			player.close();
			player = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Clearing the queue first keeps run() from starting a song while shutdown is under way.
	 */
	public static void release() {
		MusicPlayer.pendingSong = -1;

		if (MusicPlayer.enabled) {
			MusicPlayer.running = false;

			try {
				// Gives run() time to see running set false and leave its loop before the thread
				// is dropped.
				Thread.sleep(33);
			} catch (Exception e) {
			}

			MusicPlayer.thread = null;
		}
		try {
			// Only a started player is stopped before it is closed.
			if (MusicPlayer.player.getState() == Player.STARTED)
				MusicPlayer.player.stop();
			MusicPlayer.player.close();
		} catch (Exception e) {
		}
		MusicPlayer.player = null;
	}

	public static final void playSong(int id) {
		if (player == null) {
			ensureThread();
		}
		// with the worker thread enabled, the song is picked up by run()
		if (MusicPlayer.enabled) {
			MusicPlayer.pendingSong = id;
		} else {
			startSong(id);
		}
	}

	private static void startSong(int id) {
		if (player == null) {
			ensureThread();
		}
		loadAndPlay(id);
	}

	/**
	 * Any current player is closed first, so at most one song plays at a time.
	 */
	private static void loadAndPlay(int id) {
		stopPlayer();

		String path = new StringBuffer().append("/").append(id).append(".mid")
				.toString();
		// When the id equals GameCanvas.MENU_SONG, the fixed resource "/mm.mid" is loaded instead
		// of "/<id>.mid".
		if (id == GameCanvas.MENU_SONG) {
			path = "/mm.mid";
		}

		InputStream is = GameMidlet.instance.getClass().getResourceAsStream(
				path);

		try {
			MusicPlayer.player = Manager
					.createPlayer(is, "audio/midi");

			player.realize();
			player.prefetch();
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * A call made while an earlier vibration is still running is dropped, not queued.
	 */
	public static void vibrate(int dur) {
		long currentTime = System.currentTimeMillis();

		if (currentTime < MusicPlayer.vibrateUntil) {
			return;
		}
		try {
			Display.getDisplay(GameMidlet.instance).vibrate(dur);
		} catch (Exception err) {

		}
		// Blocks new vibrations until 7 ms after this one ends, for example 100 ms gives a 107 ms
		// window.
		MusicPlayer.vibrateUntil = currentTime + dur + 7;
	}
}
