/*
 * Checks the public calls of ChainNode, GameUi and MusicPlayer directly, against a MIDlet that is
 * started headless once for the whole class. The tests cover node chains, resources and record
 * tables, blob unpacking, the record buffer round trip, random bits, vibration and text drawing.
 * Each test asserts only on what the calls return or on the static fields they set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The public calls that the game's code makes and the program's own screens do not reach. */
public class ApiTest {
	/**
	 * Runs once before any test. Resources, the record store and images need the device up.
	 * Host.start boots it only while GameMidlet.game is null, so classes sharing the JVM reuse one
	 * MIDlet.
	 */
	@BeforeClass
	public static void startDevice() {
		Host.start();
	}

	@Test
	public void chainInsertsRemovesAndClears() {
		ChainNode head = new ChainNode(new int[] { 1 });
		// insert links the new node right after the node given, so inserting 3 and then 2 after
		// head gives the order 1, 2, 3.
		ChainNode last = ChainNode.insert(new int[] { 3 }, head);
		ChainNode middle = ChainNode.insert(new int[] { 2 }, head);
		assertSame(middle, head.next);
		assertSame(last, middle.next);

		// removeNext unlinks head.next and also nulls that node's data.
		head.removeNext();
		assertSame(last, head.next);
		assertNull(middle.data);

		// clear drops head's link and data and the data of every node after it.
		head.clear();
		assertNull(head.next);
		assertNull(head.data);
		assertNull(last.data);
	}

	@Test
	public void readsResourcesAndRecordTables() throws Exception {
		// Offset 0 with length 0 returns the whole resource; "a=b\r\n" is five bytes, so offset 5
		// with length 3 gives "=c=".
		assertEquals("a=b\r\n=c=\r\nlast", new String(GameUi.readResource("/table.txt", 0, 0)));
		assertEquals("=c=", new String(GameUi.readResource("/table.txt", 5, 3)));
		assertNull(GameUi.readResource("/none.txt", 0, 0));

		// The three lines come back as two rows, and an empty field between '=' signs comes back
		// as null.
		String[][] table = GameUi.parseRecordTable("/table.txt", 0);
		assertEquals(2, table.length);
		assertArrayEquals(new String[] { "a", "b" }, table[0]);
		assertArrayEquals(new String[] { null, "c", null }, table[1]);

		// A 24 by 8 sheet holds the three 8-pixel columns at x 0, 8 and 16 that GameCanvas.frames
		// reads.
		Image sheet = GameUi.loadPngResource("/sp.png");
		assertEquals(24, sheet.getWidth());
		assertEquals(8, sheet.getHeight());
		assertNull(GameUi.loadPngResource("/none.png"));
	}

	@Test
	public void unpacksBlobs() {
		// length 2, key 0x7F going on to 0x80, one byte past the payload
		assertArrayEquals("hi".getBytes(), GameUi.unpackBlob(new byte[] { 0, 2, 0x7F, 0x17,
				(byte) 0xE9, 99 }));
		// length 256: the high byte comes first; zero bytes come out as the key itself
		byte[] blob = new byte[259];
		blob[0] = 1;
		byte[] out = GameUi.unpackBlob(blob);
		assertEquals(256, out.length);
		assertEquals(-1, out[255]);
		assertNull(GameUi.unpackBlob(null));
	}

	@Test
	public void recordBufferRoundTrip() {
		// The three writes fill the seven bytes exactly, so the fourth write is refused with
		// false.
		assertTrue(GameUi.allocRecordBuffer(7));
		assertTrue(GameUi.writeBytes(GameUi.boolsToBytes(new boolean[] { true, false })));
		assertTrue(GameUi.writeBytes(GameUi.intsToBytes(new int[] { -2, 300 })));
		assertTrue(GameUi.writeBytes(GameUi.wrapByte((byte) -5)));
		assertFalse(GameUi.writeBytes(GameUi.boolToBytes(true)));
		assertTrue(GameUi.saveRecord("test"));
		GameUi.resetRecordBuffer();

		assertTrue(GameUi.loadRecord("test", 7));
		// Reads come back from the last value written to the first. A read asking for more than is
		// left returns null and does not move on, since readByte still gets -5.
		assertNull(GameUi.readInts(4));
		assertEquals(-5, GameUi.readByte((byte) 0));
		assertArrayEquals(new int[] { -2, 300 }, GameUi.readInts(2));
		assertNull(GameUi.readBooleans(3));
		assertTrue(Arrays.equals(new boolean[] { true, false }, GameUi.readBooleans(2)));
		// Once the record is used up, readByte returns the default it is given and readBoolean
		// returns false.
		assertEquals(9, GameUi.readByte((byte) 9));
		assertFalse(GameUi.readBoolean());

		assertFalse(GameUi.loadRecord("none", 1));
	}

	@Test
	public void randomStaysInItsBits() {
		// Three bits allow only 0 to 7, checked over 1000 draws.
		for (int i = 0; i < 1000; i++) {
			int value = GameUi.nextRandom(3);
			assertTrue(value >= 0 && value < 8);
		}
	}

	@Test
	public void vibrationDuringAnotherIsDropped() {
		// Zero marks no vibration as running, so the first call sets a new end time.
		MusicPlayer.vibrateUntil = 0;
		MusicPlayer.vibrate(1000);
		long until = MusicPlayer.vibrateUntil;
		assertTrue(until > System.currentTimeMillis());
		MusicPlayer.vibrate(100);
		assertEquals(until, MusicPlayer.vibrateUntil);
	}

	/**
	 * Draws the text at 2,2 on a black 40 by 20 image and returns its pixels, so two texts can be
	 * compared pixel for pixel.
	 */
	private static int[] pixels(String text) {
		Image image = Image.createImage(40, 20);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 20);
		GameUi.drawString(g, text, 2, 2, 20);
		int[] rgb = new int[40 * 20];
		image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
		return rgb;
	}

	@Test
	public void drawsLowerCaseAsUpperAndCyrillicWithItsOwnGlyphs() {
		// The second Cyrillic pair must differ and must not match a blank, so the glyphs really
		// are drawn.
		assertArrayEquals(pixels("ABC"), pixels("abc"));
		assertArrayEquals(pixels("\u0416"), pixels("\u0436"));
		assertFalse(Arrays.equals(pixels("\u0416"), pixels("\u0417")));
		assertFalse(Arrays.equals(pixels("\u0416"), pixels(" ")));
	}
}
