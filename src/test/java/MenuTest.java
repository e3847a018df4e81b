/*
 * Drives the real menu with number keys through Host and checks GameUi's cursor, node and label
 * fields after each key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
	@Test
	public void startsThroughTheLoadingScreenAndWorksTheMenu() {
		Host.start();
		// the loading bar ran to its end before it was cleared
		assertTrue(GameUi.cellCount > 0);
		assertEquals(GameUi.cellCount, GameUi.progressCells);
		assertTrue(GameUi.lineHeight > 0);
		assertEquals(0, GameUi.menuIndex);
		assertEquals(0, GameUi.cursorIndex);

		// 2 moves up, and from the top it wraps to the last root item.
		Host.menuKey(Canvas.KEY_NUM2);
		Host.await(() -> GameUi.cursorIndex == 2);
		Host.menuKey(Canvas.KEY_NUM8);
		Host.await(() -> GameUi.cursorIndex == 0);

		// 5 on the first item opens node 5, the Options submenu, with label 3 as its title; '#'
		// returns to the root, titled "Menu", with the cursor back at 0.
		Host.menuKey(Canvas.KEY_NUM5);
		Host.await(() -> GameUi.menuIndex == 5 && GameUi.labelIndex == 3);
		Host.menuKey(Canvas.KEY_POUND);
		Host.await(() -> GameUi.menuIndex == 0 && GameUi.labelIndex == 8);
		assertEquals(0, GameUi.cursorIndex);

		// 0 exits the menu loop, so the MIDlet quits and the player is released.
		Host.menuKey(Canvas.KEY_NUM0);
		Host.await(() -> GameMidlet.instance == null);
		assertNull(MusicPlayer.player);
	}
}
