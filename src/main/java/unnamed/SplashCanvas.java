/*
 * Paints a splash screen: a white background, two nested frames inset 3% of the width and 15% of
 * the height, three text lines down the left side and an image at the top right.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
	public final void paint(Graphics g) {
		int twidth = getWidth();
		int theight = getHeight();
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, twidth, theight);

		// Rounded half up: on a 240 × 320 screen hoffset is 7 and voffset is 48, so the outer
		// frame is 226 × 224.
		int hoffset = (int) (0.030000000000000001D * twidth + 0.5D);
		int voffset = (int) (0.15D * theight + 0.5D);

		g.setColor(0, 0, 0);
		g.drawRect(hoffset, voffset, twidth - (hoffset << 1), theight
				- (voffset << 1));

		g.setColor(200, 200, 255);
		g.drawRect(hoffset + 2, voffset + 2, twidth - (hoffset << 1) - 4,
				theight - (voffset << 1) - 4);

		g.setColor(0, 0, 0);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		g.setFont(font);

		int textX = hoffset + 5;
		// The first line starts one and a half font heights plus 8 pixels above the middle; each
		// later line moves down one font height plus 3.
		int textY = theight / 2 - font.getHeight() - 3 - 5 - font.getHeight()
				/ 2;

		g.drawString(Strings.splashLine1, textX, textY, Graphics.TOP | Graphics.LEFT);

		int imgX = twidth - (hoffset + 3);
		int imgY = hoffset + 10;

		Image img = null;
		// The image is loaded on every paint; if loading fails it is left out and the text still
		// draws.
		try {
			img = Image.createImage("/JavaPowered.png");
			g.drawImage(img, imgX, imgY, Graphics.TOP | Graphics.RIGHT);
		} catch (IOException e) {
		}

		textY = textY + font.getHeight() + 3;
		g.drawString(Strings.splashLine2, textX, textY, Graphics.TOP | Graphics.LEFT);

		textY = textY + font.getHeight() + 3;
		g.drawString(Strings.splashLine3, textX, textY, Graphics.TOP | Graphics.LEFT);
	}
}
