/*
 * Flips the sound switch through the menu and checks that the tune stops and starts again. Reading
 * the settings back must give what the switch stored.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
	private static final BooleanSupplier TUNE_STARTED = () -> MusicPlayer.player != null
			&& MusicPlayer.player.getState() == Player.STARTED;

	@Test
	public void theSwitchStopsAndStartsTheMenuTuneAndIsStored() {
		Host.start();
		assertTrue(GameCanvas.soundEnabled);
		Host.await(TUNE_STARTED);

		// The first 5 opens Options and the second one flips the sound switch, node 4, that sits
		// first in it.
		Host.menuKey(Canvas.KEY_NUM5);
		Host.menuKey(Canvas.KEY_NUM5);
		Host.await(() -> GameUi.menuData[4][2] == 1 && !GameCanvas.soundEnabled
				&& MusicPlayer.player == null);

		// the program's start reads back what the switch wrote
		GameCanvas.soundEnabled = true;
		// Setting the flag to true beforehand shows that the false value read here came from the
		// store.
		GameCanvas.loadSettings();
		assertFalse(GameCanvas.soundEnabled);

		// The cursor still rests on the switch, so one more 5 turns sound back on.
		Host.menuKey(Canvas.KEY_NUM5);
		Host.await(TUNE_STARTED);
		assertTrue(GameCanvas.soundEnabled);
		GameCanvas.loadSettings();
		assertTrue(GameCanvas.soundEnabled);
	}
}
