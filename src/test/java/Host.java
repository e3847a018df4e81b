import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless in the test's JVM and drives it through its keys. */
final class Host {
	static void start() {
		// The emulator starts once per JVM; later tests reuse the running MIDlet. RMS is kept in
		// memory.
		if (GameMidlet.game == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--quiet", "--rms", "memory",
					"GameMidlet" });
		}
		// Ready once the menu is set up and no animation is running.
		await(() -> GameUi.menuData != null && GameUi.animTicks == 0);
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Presses a key in the menu, holds it until the menu has taken it and lets it go. */
	static void menuKey(int key) {
		await(() -> GameUi.animTicks == 0 && GameUi.keyCode == 0);
		GameMidlet.game.keyPressed(key);
		// The menu sets keyCode back to 0 once it has taken the key. Releasing earlier could lose
		// the press.
		await(() -> GameUi.keyCode == 0);
		GameMidlet.game.keyReleased(key);
	}
}
