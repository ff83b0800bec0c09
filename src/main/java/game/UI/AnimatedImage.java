package game.UI;

import game.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders a multi-frame image strip with an optional selection highlight.
 */
public final class AnimatedImage {

    public Image image;
    public int height;
    public int frameWidth;

    /** Frame width and height are the first two bytes; the image data starts at offset 4. */
    public AnimatedImage(byte[] data, int length) {
        if (length > 4) {
            frameWidth = data[0] & 0xFF;
            height     = data[1] & 0xFF;
            image      = GameUtils.loadImageRange(data, 4, length - 4);
        }
    }

    public final boolean drawFrame(Graphics g, int x, int y, int frameIndex,
                                   boolean highlight, int anchor) {
        if (image == null) return false;
        if (highlight) {
            g.setColor(0x00C0C0C0);
            g.drawRect(x - 1, y - 1, frameWidth + 1, height + 1);
        }
        if (frameIndex >= 0) {
            GameUtils.drawImageAnchored(g, image, x, y, frameWidth, height, frameIndex * frameWidth, 0, anchor);
        }
        return true;
    }
}
