/*
 * Draws a scrollable page of font samples on a white background: the game's bitmap fonts when mode
 * is 0, otherwise the device's native MIDP fonts. paintContent clears the screen and calls one
 * painter. Both painters start at y = 4 + scrollOffset and move y down by each sample's line
 * height, so rows stack without overlap. onKeyAction shifts scrollOffset by 32 pixels and
 * repaints.
 */
package app.UI;

import app.GuiResources;
import app.ScreenRouter;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontTestScreen extends UiScreen {
	private int mode;
	private int scrollOffset;

	private FontTestScreen(int mode) {
		this.mode = mode;
	}

	private void paintBitmapFonts(Graphics graphics) {
		BitmapFont font = null;
		int y = 4 + this.scrollOffset;
		// Index -1 loads type 26 and draws an empty string, so its only effect is to push every
		// later row down by that font's line height.
		for (int index = -1; index < 11; ++index) {
			switch (index) {
				case -1:
					font = GuiResources.getElementByType(26);
					break;
				case 0:
					font = GuiResources.getElementByType(3);
					break;
				case 1:
					font = GuiResources.getElementByType(0);
					break;
				case 2:
					font = GuiResources.getElementByType(13);
					break;
				case 3:
					font = GuiResources.getElementByType(8);
					break;
				case 4:
					font = GuiResources.getElementByType(18);
					break;
				case 5:
					font = GuiResources.getElementByType(26);
					break;
				case 6:
					font = GuiResources.getElementByType(25);
					break;
				case 7:
					font = GuiResources.getElementByType(22);
					break;
				case 8:
					font = GuiResources.getElementByType(21);
					break;
				case 9:
					font = GuiResources.getElementByType(20);
					break;
				case 10:
					font = GuiResources.getElementByType(19);
			}
			font.setColors(0, 16777215);
			int lineHeight = font.getLineHeight();
			// For index 2 with a line height of 12, this gives "2 (12) 123ABCabc".
			String text = index < 0 ? "" : (index < 4 ? new StringBuffer().append("").append(index).append(" (").append(lineHeight).append(") 123ABCabc").toString() : (index < 5 ? new StringBuffer().append("").append(index).append(" (").append(lineHeight).append(") 123ABCabc").toString() : new StringBuffer().append("").append(index).append(" (").append(lineHeight).append(") 123ABCabc").toString()));
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so y is the top edge of the text.
			font.drawString(graphics, text, 4, y, 20);
			y += lineHeight;
		}

	}


	private void paintNativeFonts(Graphics graphics) {
		Font font = null;
		int y = 4 + this.scrollOffset;
		graphics.setColor(0);
		for (int sizeIndex = 0; sizeIndex < 3; ++sizeIndex) {
			// The sizes are Font.SIZE_SMALL (8), SIZE_MEDIUM (0) and SIZE_LARGE (16). Styles are
			// PLAIN (0) and BOLD (1), and faces are SYSTEM (0), PROPORTIONAL (64) and MONOSPACE
			// (32), giving 3 × 2 × 3 = 18 labelled rows.
			int size = 8;
			switch (sizeIndex) {
				case 1:
					size = 0;
					break;
				case 2:
					size = 16;
			}

			for (int styleIndex = 0; styleIndex < 2; ++styleIndex) {
				int style = styleIndex == 0 ? 0 : 1;
				for (int faceIndex = 0; faceIndex < 3; ++faceIndex) {
					int face = 0;
					switch (faceIndex) {
						case 1:
							face = 64;
							break;
						case 2:
							face = 32;
					}
					font = Font.getFont(face, style, size);
					int height = font.getHeight();
					String text = new StringBuffer().append("").append(faceIndex).append(":").append(sizeIndex).append(":").append(styleIndex).append(" (").append(height).append(") o 123ABCabc").toString();
					graphics.setFont(font);
					graphics.drawString(text, 4, y, 20);
					y += height;
				}
			}
		}
		// Index 0 uses Font.FONT_INPUT_TEXT (1) and index 1 uses FONT_STATIC_TEXT (0).
		for (int index = 0; index < 2; index++) {
			int specifier;
			switch (index) {
				case 1:
					specifier = 0;
					break;
				default:
					specifier = 1;
					break;
			}
			font = Font.getFont(specifier);
			final int height = font.getHeight();
			String text = new StringBuffer().append("").append(index).append(" (").append(height).append(") o 123ABCabc").toString();
			graphics.setFont(font);
			graphics.drawString(text, 4, y, 20);
			y += height;
		}
	}

	protected final void onKeyAction(int keyCode, boolean repeated) {
		// scrollOffset has no bounds. Each press adds or subtracts 32, so the content can scroll
		// fully off screen in either direction.
		switch (this.keyToAction(keyCode)) {
			case 1:
				this.scrollOffset += 32;
				this.requestRepaintNow();
				break;
			case 6:
				this.scrollOffset -= 32;
				this.requestRepaintNow();
				break;
			default:
				this.handleGameKey(keyCode);
		}

	}

	protected final void paintContent(Graphics graphics) {
		// Paints the whole screen white (0xFFFFFF) before any rows are drawn.
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
		graphics.setColor(0);
		if (this.mode == 0) {
			this.paintBitmapFonts(graphics);
		} else {
			this.paintNativeFonts(graphics);
		}

	}

	public static void show( int mode) {
		ScreenRouter.showScreen(new FontTestScreen(mode));	}
}
