import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	@Test
	public void startsThroughTheLoadingScreenAndWorksTheMenu() {
		Host.start();
		// the loading bar ran to its end before it was cleared
		assertTrue(GameUi.cellsPerUnit > 0);
		assertEquals(GameUi.cellsPerUnit, GameUi.progressPixels);
		assertTrue(GameUi.lineHeight > 0);
		assertEquals(0, GameUi.menuIndex);
		assertEquals(0, GameUi.cursorIndex);

		Host.menuKey(50);
		Host.await(() -> GameUi.cursorIndex == 2);
		Host.menuKey(56);
		Host.await(() -> GameUi.cursorIndex == 0);

		Host.menuKey(53);
		Host.await(() -> GameUi.menuIndex == 5 && GameUi.labelIndex == 3);
		Host.menuKey(35);
		Host.await(() -> GameUi.menuIndex == 0 && GameUi.labelIndex == 8);
		assertEquals(0, GameUi.cursorIndex);

		Host.menuKey(48);
		Host.await(() -> GameMidlet.instance == null);
		assertNull(MusicPlayer.player);
	}
}
