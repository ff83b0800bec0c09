package game.UI;

import game.AppController;
import game.GuiResources;

import javax.microedition.lcdui.Graphics;

/**
 * Debug screen showing sample text in each font.
 */
public final class CharacterMapScreen extends InputScreen {

	public static void cancelScrollTimer() {
		AppController.setScreen(new CharacterMapScreen());
	}

	protected final void paint(Graphics g) {
		BitmapText bitmapFont = null;

		int y = 4;
		int x = 4;
		g.setColor(16777215);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(0);

		for (int size = -1; size < 10; size++) {
			switch (size) {
				case -1 :
					bitmapFont = GuiResources.getUiItem(15);
					break;

				case 6 :
					bitmapFont = GuiResources.getUiItem(13);
					break;

				case 7 :
					bitmapFont = GuiResources.getUiItem(12);
					break;

				case 5 :
					bitmapFont = GuiResources.getUiItem(14);
					break;

				case 3 :
					bitmapFont = GuiResources.getUiItem(5);
					break;

				case 0 :
					bitmapFont = GuiResources.getUiItem(3);
					break;

				case 1 :
					bitmapFont = GuiResources.getUiItem(0);
					break;

				case 2 :
					bitmapFont = GuiResources.getUiItem(8);
					break;

				case 4 :
					bitmapFont = GuiResources.getUiItem(15);
					break;

				case 8 :
					bitmapFont = GuiResources.getUiItem(11);
					break;

				case 9 :
					bitmapFont = GuiResources.getUiItem(10);
					break;
			}

			int height = bitmapFont.getLineHeight();
			String text;
			if (size < 0) {
				text = "";
			} else if (size < 4) {
				text = new StringBuffer().append("").append(size).append(" (")
						.append(height).append(") 123ABCabc").toString();
			} else {
				text = new StringBuffer().append("").append(size).append(" (")
						.append(height).append(") 123ABCabc").toString();
			}

			bitmapFont.drawString(g, text, x, y, 20);
			y += height;
		}
	}
}
