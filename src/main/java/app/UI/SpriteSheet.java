/*
 * Holds a horizontal strip of equal-sized frames in one image, frame n starting at source x n *
 * frameWidth. A sheet is built from a byte buffer or as a copy of another sheet with one colour
 * replaced, then single frames are drawn or scaled out of the strip.
 */
package app.UI;

import app.AppUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
  public SpriteSheet(SpriteSheet s, int fromColor, int toColor) {
    this.frameWidth = s.frameWidth;
    this.frameHeight = s.frameHeight;
    try {
      // If the colour replacement throws, image stays null, so drawFrame returns false and
      // scaleImage returns null.
      this.image = AppUtil.replaceColor(s.image, fromColor, toColor, false, null);
    } catch (Throwable th) {
    }
  }

  /**
   * Bytes 0 and 1 hold frame width and height, and image data starts at byte 4; with dataLen 4 or
   * less nothing is set.
   */
  public SpriteSheet(byte[] data, int dataLen) {
    if (dataLen > 4) {
      this.frameWidth = data[0] & 255;
      this.frameHeight = data[1] & 255;
      this.image = AppUtil.loadImage(data, 4, dataLen - 4);
    }
  }

  /**
   * x and y are shifted by the right, bottom and centre anchor bits. A negative frameNum draws
   * only the blink outline.
   */
  public final boolean drawFrame(Graphics g, int x, int y, int frameNum, boolean blink, int anchor) {
    Image image = this.image;
    if (image == null) {
      return false;
    }
    if ((anchor & 8) != 0) {
      x -= this.frameWidth;
    }
    if ((anchor & 32) != 0) {
      y -= this.frameHeight;
    }
    if ((anchor & 1) != 0) {
      x -= this.frameWidth / 2;
    }
    if ((anchor & 2) != 0) {
      y -= this.frameHeight / 2;
    }
    if (blink) {
      g.setColor(UiScreen.colorFieldFillAlt);
      // The outline sits one pixel outside the frame on every side.
      g.drawRect(x - 1, y - 1, this.frameWidth + 1, this.frameHeight + 1);
    }
    if (frameNum >= 0) {
      // With frameWidth 16, frame 3 is read from source x 48.
      AppUtil.drawImageAnchored(g, image, x, y, this.frameWidth, this.frameHeight, frameNum * this.frameWidth, 0, 0);
    }
    return true;
  }

  public final Image scaleImage(int width, int height, int frameNum, int mode, boolean includePadding) {
    Image image = this.image;
    if (image == null) {
      return null;
    }
    try {
      return AppUtil.scaleImage(image, frameNum * this.frameWidth, 0, this.frameWidth, this.frameHeight, width, height, mode, includePadding);
    } catch (Throwable thr) {
      return null;
    }
  }

  public Image image;
  public int frameWidth;
  public int frameHeight;
}
