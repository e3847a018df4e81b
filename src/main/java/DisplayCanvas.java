/*
 * Canvas that reports a fixed 132 by 176 size and paints nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class DisplayCanvas extends Canvas {

	public int getWidth() {
		return 132;
	}

	public int getHeight() {
		return 176;
	}

	public void paint(Graphics g) {

	}

}
