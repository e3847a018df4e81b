/*
 * Opens Help and About from the menu and checks how each scrolls. Help moves only on keys and
 * stops at its last row; About rolls by itself to the end of its first group. A text with a single
 * body row must still roll once and stop. The fields checked are GameUi's static state, and the
 * tests poll them from the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextScreenTest {
	/**
	 * pressedFlags is set only while a text screen is open, so it marks the screen as open or
	 * closed.
	 */
	private static final BooleanSupplier OPEN = () -> GameUi.pressedFlags != null;
	private static final BooleanSupplier CLOSED = () -> GameUi.pressedFlags == null;

	/** Holds a key on the text screen until the row changes by step, then lets it go. */
	private static void scroll(int key, final int step) throws InterruptedException {
		final int row = GameUi.currentIndex;
		GameMidlet.game.keyPressed(key);
		Host.await(() -> GameUi.currentIndex == row + step);
		GameMidlet.game.keyReleased(key);
		// Waits until the slide has settled before the next key.
		Host.await(() -> GameUi.scrollDelta == 0);
		// the paint that ends the slide goes on to set atEnd
		Thread.sleep(20);
	}

	/**
	 * Presses and releases a key without waiting, so several keys can arrive in one frame.
	 */
	private static void tap(int key) {
		GameMidlet.game.keyPressed(key);
		GameMidlet.game.keyReleased(key);
	}

	@Test
	public void helpScrollsByKeysAndAboutRollsByItself() throws Exception {
		Host.start();
		Host.await(() -> MusicPlayer.player != null);
		Object tune = MusicPlayer.player;

		// 8 moves the cursor to Help and 5 opens it; its first body row is 1.
		Host.menuKey(Canvas.KEY_NUM8);
		Host.menuKey(Canvas.KEY_NUM5);
		Host.await(OPEN);
		assertFalse(GameUi.autoScrolling);
		assertEquals(1, GameUi.currentIndex);
		scroll(Canvas.KEY_NUM8, 1);
		scroll(Canvas.KEY_NUM2, -1);
		for (int i = 0; i < 50 && !GameUi.atEnd; i++) {
			scroll(Canvas.KEY_NUM8, 1);
		}
		assertTrue(GameUi.atEnd);
		int last = GameUi.currentIndex;
		// At the end, holding 8 for 700 ms must not move the row.
		GameMidlet.game.keyPressed(Canvas.KEY_NUM8);
		Thread.sleep(700);
		GameMidlet.game.keyReleased(Canvas.KEY_NUM8);
		assertEquals(last, GameUi.currentIndex);

		// '#', 8 and 5 set the first flag, scroll nothing, and the 5 leaves
		boolean[] flags = GameUi.pressedFlags;
		tap(Canvas.KEY_POUND);
		tap(Canvas.KEY_NUM8);
		tap(Canvas.KEY_NUM5);
		assertTrue(flags[0]);
		assertEquals(last, GameUi.currentIndex);
		Host.await(CLOSED);
		// Closing returns to the menu with the cursor still on Help. playMusic without restart
		// keeps the loaded player, so it is the same object.
		assertEquals(1, GameUi.cursorIndex);
		assertSame(tune, MusicPlayer.player);

		Host.menuKey(Canvas.KEY_NUM8);
		Host.menuKey(Canvas.KEY_NUM5);
		Host.await(() -> GameUi.autoScrolling);
		// About rolls by itself to the end of its first group and then closes, leaving the cursor
		// on item 2.
		int end = GameUi.groupSegments[0][1];
		Host.await(CLOSED);
		assertEquals(end, GameUi.currentIndex);
		assertEquals(2, GameUi.cursorIndex);

		// a text with a single body row rolls it in once and stops
		GameUi.setContent("/one.txt", 0, 2, 24, 128, 124, true, 0x808080, 0xFFFFFF, 0x404040,
				new byte[] { 2, 2, 3, 3 }, null, null);
		// animateScroll blocks until the roll ends, so it runs on its own thread. The roll moves
		// on only when something paints, so the wait paints on a 132 by 176 offscreen image until
		// that thread ends.
		Thread roll = new Thread(() -> GameUi.animateScroll(true));
		roll.start();
		Host.await(() -> GameUi.targetIndex == 1);
		Graphics g = Image.createImage(132, 176).getGraphics();
		Host.await(() -> {
			GameUi.paint(g);
			return !roll.isAlive();
		});
	}
}
