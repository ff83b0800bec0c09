package app.UI;

import app.AppUtil;
import app.DeviceInfo;
import app.GuiResources;
import app.NAV.SymbolRenderer;
import math.Geodesy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

  public BitmapFont(BitmapFont baseFont, BitmapFont altFont, int x, int y, int xMax, int maxHeight, char[] text, boolean clearCorner) {
    this.baseFont = baseFont;
    this.altFont = altFont;
    this.originX = x;
    this.originY = y;
    this.columnWidth = xMax;
    this.maxHeight = maxHeight;
    this.clearCorner = clearCorner;
    this.text = text;
    int length = this.text.length;
    this.styleFlags = new char[length];
    int colorBits = 0;
    int fontBit = 0;
    int i = 0;
    // control characters switch the style bits applied to the following characters
    while (i < length) {
      switch (this.text[i]) {
        case 1:
          this.styleFlags[i] = (char) (this.styleFlags[i] | 16);
          break;
        case 2:
          fontBit = 2;
          break;
        case 3:
          this.styleFlags[i] = (char) (this.styleFlags[i] | 16);
          break;
        case 4:
          fontBit = 0;
          break;
        case 5:
          colorBits = 4;
          break;
        case 6:
          colorBits = 0;
          break;
        case 7:
          colorBits = 8;
          break;
        default:
          if (this.text[i] >= ' ') {
            this.styleFlags[i] = 1;
            break;
          }
          break;
      }
      this.styleFlags[i] = (char) (this.styleFlags[i] | fontBit | colorBits);
      i++;
    }
    this.lineStarts = new int[length > 1000 ? 200 : 100];
    this.lineCount = wrapText(text, null, baseFont, x, y, xMax, 0, 0, this.lineStarts, 0, clearCorner);
    this.visibleLines = maxHeight / baseFont.getLineHeight();
    this.extraLines = this.lineCount - this.visibleLines;
    if (this.extraLines < 0) {
      this.extraLines = 0;
    }
  }

  public static int countLines(char[] text, BitmapFont font, int width) {
    return wrapText(text, null, font, 0, 0, width, 0, 0, null, 0, false);
  }

  public static int countLines(String text, BitmapFont font, int width) {
    return countLines(text.toCharArray(), font, width);
  }

  // Breaks the text into lines no wider than xMax, draws them when g is given and returns the line count.
  public static int wrapText(char[] text, Graphics g, BitmapFont font, int x, int y, int xMax, int maxHeight, int startLine, int[] lineStarts, int anchor, boolean clearCorner) {
    int prevWidth = 0;
    int length = text.length;
    int lineHeight = font.getLineHeight();
    int cursorX = x;
    int cursorY = y;
    int outLineCount = 0;
    int i = 0;
    while (i < length) {
      while (i < length && text[i] == ' ') {
        i++;
      }
      int remaining = length - i;
      if (remaining <= 0) {
        break;
      }
      int wrapWidth = xMax;
      if (clearCorner && cursorY < DeviceInfo.fontSize && cursorX < DeviceInfo.titleSize) {
        wrapWidth = xMax - (DeviceInfo.titleSize - cursorX);
      }
      int lineLen = 0;
      boolean hardBreak = false;
      while (lineLen < remaining && (lineLen <= 0 || font.measureRange(text, i, lineLen + 1) <= wrapWidth)) {
        if (text[i + lineLen] == '\n') {
          hardBreak = true;
          break;
        }
        lineLen++;
      }
      if (!hardBreak) {
        if (lineLen < remaining) {
          int minWord = lineLen / 5;
          int scan;
          for (scan = lineLen; scan >= minWord; scan--) {
            char c = text[i + scan];
            if (c == ' ' || c == ',' || c == ':' || c == '-' || c == '\n') {
              scan++;
              break;
            }
          }
          if (scan > minWord && scan > 0) {
            lineLen = scan;
          }
        }
        if (lineLen == 0) {
          break;
        }
      }
      if (outLineCount >= startLine) {
        if (maxHeight > 0 && (cursorY - y) + lineHeight - 1 > maxHeight) {
          // no room for another line: append what fits of it to the previous line
          if (g != null && cursorY > y) {
            font.drawString(g, font.truncate(new String(text, i, lineLen), xMax - prevWidth, false), x + prevWidth, cursorY - lineHeight, anchor);
          }
          break;
        }
        if (g != null) {
          font.drawChars(g, text, i, lineLen, x, cursorY, anchor);
        }
        if (maxHeight > 0) {
          prevWidth = font.measureRange(text, i, lineLen);
        }
        cursorY += lineHeight;
        cursorX = x;
      }
      if (lineStarts != null && outLineCount < lineStarts.length) {
        lineStarts[outLineCount] = i;
      }
      i += lineLen;
      if (hardBreak) {
        i++;
      }
      outLineCount++;
      if (lineStarts != null && outLineCount + 1 >= lineStarts.length) {
        break;
      }
    }
    if (lineStarts != null) {
      lineStarts[outLineCount] = i;
    }
    return outLineCount;
  }

  public static int wrapText(String text, Graphics g, BitmapFont font, int x, int y, int xMax, int maxHeight, int startLine, int[] lineStarts, int anchor, boolean clearCorner) {
    return wrapText(text.toCharArray(), g, font, x, y, xMax, maxHeight, startLine, lineStarts, anchor, clearCorner);
  }

  protected BitmapFont baseFont;
  protected BitmapFont altFont;
  protected int originX;
  protected int originY;
  protected int columnWidth;
  protected int maxHeight;
  protected char[] text;
  protected char[] styleFlags;
  protected int[] lineStarts;
  protected boolean clearCorner;
  protected int lineCount;
  protected int visibleLines;
  protected int extraLines;
  protected int topLine;
  protected int formatVersion;
  protected int ascent;
  protected int descent;
  protected int gap;
  protected int spacing;
  protected int margin;
  protected int lineHeight;
  protected int glyphCount;
  protected int[] glyphWidths;
  protected byte[] charIndex;
  protected Image glyphImage;
  protected Image altImage;
  protected SymbolRenderer symbolRenderer;
  protected int fgColor;
  protected int bgColor;

  public BitmapFont() {
  }

  public BitmapFont(int formatVersion, byte[] defData, int defDataLen, byte[] altData, int altDataLen) {
    this.formatVersion = formatVersion;
    if (formatVersion <= 18) {
      int pos = 7;
      this.ascent = defData[0] & 255;
      this.descent = defData[1] & 255;
      this.gap = defData[2] & 255;
      this.spacing = defData[3] & 255;
      this.margin = defData[4] & 255;
      this.lineHeight = defData[5] & 255;
      this.glyphCount = defData[6] & 255;
      this.glyphWidths = new int[this.glyphCount];
      this.charIndex = new byte[256];
      for (int i = 0; i < this.glyphCount; i++) {
        int widthPos = pos + 1;
        this.charIndex[defData[pos] & 255] = (byte) (i + 1);
        pos = widthPos + 1;
        this.glyphWidths[i] = defData[widthPos] & 255;
      }
      if (defData.length == pos) {
        this.symbolRenderer = SymbolRenderer.getInstance();
        return;
      }
      this.glyphImage = AppUtil.loadImage(defData, pos, defDataLen - pos);
      if (altData != null) {
        this.altImage = AppUtil.loadImage(altData, pos, altDataLen - pos);
      }
    }
  }

  public void drawChar(Graphics g, char c, int x, int y, int anchor) {
    int glyphIndex = glyphIndex(c);
    if (glyphIndex >= 0) {
      drawGlyph(g, glyphIndex, x, y, anchor);
    }
  }

  public void drawChars(Graphics g, char[] text, int start, int count, int x, int y, int anchor) {
    int glyphIndex;
    if ((anchor & 8) != 0) {
      x -= measureRange(text, start, count);
    }
    if ((anchor & 32) != 0) {
      y -= getLineHeight();
    }
    if ((anchor & 1) != 0) {
      x -= (measureRange(text, start, count) / 2) - gap;
    }
    if ((anchor & 2) != 0) {
      y -= getLineHeight() / 2;
    }
    for (int i = 0; i < count; i++) {
      if ((glyphIndex = glyphIndex(text[start + i])) >= 0) {
        drawGlyph(g, glyphIndex, x, y, anchor);
        if ((16777216 & anchor) != 0) {
          y += glyphWidths[glyphIndex] + gap;
        } else {
          x += glyphWidths[glyphIndex] + gap;
        }
      }
    }
  }

  public final void drawRotated(Graphics g, int x, int y, int angle, String text) {
    while (angle > 18000) {
      angle -= 18000;
    }
    while (angle < 0) {
      angle += 18000;
    }
    if (angle < 4500 || angle > 13500) {
      drawCurvedUp(g, x, y, angle, text);
    } else {
      drawCurvedDown(g, x, y, angle, text);
    }
  }

  private void drawCurvedUp(Graphics g, int x, int y, int angle, String text) {
    char[] chars = text.toCharArray();
    int negAngle = -angle;
    int textH = getContentHeight();
    int textW = measure(text) + (chars.length * this.spacing);
    if (textH == 0 || textW == 0) {
      return;
    }
    int arcLen = Geodesy.longitudeDistance(negAngle, Geodesy.longitudeOffset(negAngle, textW, true), false);
    int startX = x - (textW / 2);
    int startY = y - (arcLen / 2);
    int prevEnd = 0;
    for (int i = 0; i < chars.length; i++) {
      int charW = charAdvance(chars[i]);
      int advance = charW + this.spacing;
      int mid = prevEnd + (advance / 2);
      int dy = (arcLen * mid) / textW;
      drawChar(g, chars[i], (startX - (advance / 2)) + 1 + mid, startY + (textH / 2) + dy, 68);
      prevEnd = mid + (advance - (advance / 2));
    }
  }

  private void drawCurvedDown(Graphics g, int x, int y, int angle, String text) {
    char[] chars = text.toCharArray();
    int negAngle = -angle;
    int textH = getContentHeight();
    int textW = measure(text) + (chars.length * this.spacing);
    if (textH == 0 || textW == 0) {
      return;
    }
    int arcLen = Geodesy.longitudeOffset(negAngle, Geodesy.longitudeDistance(negAngle, textW, true), false);
    int startX = x - (arcLen / 2);
    int startY = y - (textW / 2);
    int prevEnd = 0;
    for (int i = 0; i < chars.length; i++) {
      int charW = charAdvance(chars[i]);
      int advance = charW + this.spacing;
      int mid = prevEnd + (advance / 2);
      int dx = (arcLen * mid) / textW;
      drawChar(g, chars[i], startX + (-textH / 2) + dx, startY + (-advance / 2) + 1 + mid, 16777284);
      prevEnd = mid + (advance - (advance / 2));
    }
  }

  public void drawString(Graphics g, String text, int x, int y, int anchor) {
    int glyphIndex;
    if ((anchor & 8) != 0) {
      x -= measure(text);
    }
    if ((anchor & 32) != 0) {
      y -= getLineHeight();
    }
    if ((anchor & 1) != 0) {
      x -= (measure(text) / 2) - this.gap;
    }
    if ((anchor & 2) != 0) {
      y -= getLineHeight() / 2;
    }
    for (int i = 0; i < text.length(); i++) {
      if ((glyphIndex = glyphIndex(text.charAt(i))) >= 0) {
        drawGlyph(g, glyphIndex, x, y, anchor);
        if ((anchor & 16777216) != 0) {
          y += this.glyphWidths[glyphIndex] + this.gap;
        } else {
          x += this.glyphWidths[glyphIndex] + this.gap;
        }
      }
    }
  }

  public final void drawCentered(Graphics g, int charSpacing, String msg, int x, int y) {
    int startX = x - ((measure(msg) + (msg.length() * charSpacing)) / 2);
    for (int i = 0; i < msg.length(); i++) {
      drawChar(g, msg.charAt(i), startX, y, 20);
      startX += charAdvance(msg.charAt(i)) + charSpacing;
    }
  }

  private void drawGlyph(Graphics g, int glyphIndex, int x, int y, int anchor) {
    if ((anchor & 64) != 0) {
      if ((anchor & 16777216) != 0) {
        x -= ascent;
      } else {
        y -= (lineHeight - ascent) - 1;
      }
    }
    if (this.symbolRenderer != null) {
      if (glyphIndex + 1 == (this.charIndex[32] & 255)) {
        return;
      }
      int glyphSize = this.lineHeight - (this.margin * 2);
      int colorAfterDraw = g.getColor();
      this.symbolRenderer.drawSymbolData(g, -1, 150, glyphIndex, null, x, y + this.margin, glyphSize, glyphSize, 0, 0, this.fgColor, this.bgColor, 0, null);
      g.setColor(colorAfterDraw);
      return;
    }
    int xSrc = 0;
    int i;
    for (i = 0; i < glyphIndex; i++) {
      xSrc += this.glyphWidths[i];
    }
    Image image;
    int width;
    int height;
    int srcX;
    int srcY;
    if ((16777216 & anchor) != 0) {
      // vertical text uses the rotated sheet, glyphs stacked downwards
      image = this.altImage;
      width = this.lineHeight;
      height = this.glyphWidths[i];
      srcX = 0;
      srcY = xSrc;
    } else {
      image = this.glyphImage;
      width = this.glyphWidths[i];
      height = this.lineHeight;
      srcX = xSrc;
      srcY = 0;
    }
    AppUtil.drawImageAnchored(g, image, x, y, width, height, srcX, srcY, 20);
  }

  public final int getContentHeight() {
    return (this.lineHeight - this.descent) - this.ascent;
  }

  private int glyphIndex(char ch) {
    if (this.charIndex == null) {
      return -1;
    }
    if (ch >= '\u0000' && ch <= '\u00ff') {
      if (this.charIndex[ch] == 0) {
        return -1;
      }
      return (this.charIndex[ch] & 255) - 1;
    }
    return -1;
  }

  public final int getAscent() {
    return this.ascent;
  }

  public final int getLineHeight() {
    return this.lineHeight;
  }

  public BitmapFont getSubFont() {
    return null;
  }

  public final int getGap() {
    return this.gap;
  }

  public int measureRange(String text, int start, int count) {
    int total = 0;
    for (int i = 0; i < count; i++) {
      total += charAdvance(text.charAt(start + i));
    }
    return total;
  }

  public int measure(String text) {
    int total = 0;
    for (int i = 0; i < text.length(); i++) {
      total += charAdvance(text.charAt(i));
    }
    return total;
  }

  public int measureRange(char[] text, int start, int count) {
    int total = 0;
    for (int i = 0; i < count; i++) {
      total += charAdvance(text[start + i]);
    }
    return total;
  }

  public final int measure(char[] text) {
    return measureRange(text, 0, text.length);
  }

  public int charAdvance(char c) {
    int glyphIndex = glyphIndex(c);
    return glyphIndex >= 0 ? this.glyphWidths[glyphIndex] + this.gap : 0;
  }

  public final boolean hasExtraLines() {
    return this.extraLines != 0;
  }

  public final String truncate(String text, int lineWidth, boolean disableEllipsis) {
    int fit;
    char[] chars = text.toCharArray();
    for (fit = 0; fit <= chars.length && measureRange(chars, 0, fit) <= lineWidth; fit++) {
    }
    if (fit > chars.length) {
      return text;
    }
    if (--fit <= 0) {
      return "";
    }
    String result;
    if (disableEllipsis) {
      // cut back to the last space that fits
      int cut = fit - 1;
      while (cut >= 0) {
        if (chars[cut] != ' ') {
          cut--;
          continue;
        }
        if (cut < fit) {
          fit = cut + 1;
        }
        break;
      }
      result = new String(chars, 0, fit);
    } else {
      int elWidth = measure(".");
      int fitWithDot;
      for (fitWithDot = 0; fitWithDot <= chars.length && measureRange(chars, 0, fitWithDot) <= lineWidth - elWidth; fitWithDot++) {
      }
      if (--fitWithDot > 0 && chars[fitWithDot - 1] == ' ') {
        fitWithDot--;
      }
      result = fitWithDot < 1 ? new String(chars, 0, fit) : new StringBuffer().append(new String(chars, 0, fitWithDot)).append(".").toString();
    }
    return result;
  }

  public final int drawLines(Graphics g) {
    int prevStyle = 0;
    int prevColor = UiScreen.colorText;
    int normalLineHeight = this.baseFont.getLineHeight();
    int baseX = this.originX;
    int currentY = this.originY;
    BitmapFont font = this.baseFont;
    int lineH = normalLineHeight;
    g.setColor(prevColor);
    for (int line = this.topLine; line < this.lineCount && (this.maxHeight <= 0 || (currentY - this.originY) + normalLineHeight - 1 <= this.maxHeight); line++) {
      if (this.clearCorner && currentY < DeviceInfo.fontSize && baseX < DeviceInfo.titleSize) {
        baseX = DeviceInfo.titleSize;
      }
      int runStart = this.lineStarts[line];
      int runLen = this.lineStarts[line + 1] - runStart;
      boolean isRight = false;
      boolean isCentered = false;
      int segStart = runStart;
      int pos;
      for (pos = runStart; pos < runStart + runLen; pos++) {
        if ((this.styleFlags[pos] & 1) == 0) {
          int subWidth = font.measureRange(this.text, segStart, pos - segStart);
          int currentX;
          if (isCentered) {
            // centered segment framed by horizontal rules
            isCentered = false;
            currentX = baseX + (this.columnWidth - subWidth) / 2;
            g.drawLine(this.originX + 4, currentY + normalLineHeight / 2, currentX - 4, currentY + normalLineHeight / 2);
            g.drawLine(currentX + subWidth + 4, currentY + normalLineHeight / 2, this.originX + this.columnWidth - 4, currentY + normalLineHeight / 2);
            subWidth = this.columnWidth;
          } else {
            currentX = baseX;
          }
          font.drawChars(g, this.text, segStart, pos - segStart, currentX, currentY, 20);
          baseX += subWidth;
          segStart = pos + 1;
          if (isRight && baseX + 4 < (this.originX + this.columnWidth) - 4) {
            g.drawLine(baseX + 4, currentY + (normalLineHeight / 2), (this.originX + this.columnWidth) - 4, currentY + (normalLineHeight / 2));
          }
        }
        Image keyIcon;
        if ((this.styleFlags[pos] & 16) != 0 && (keyIcon = GuiResources.getImage12()) != null) {
          g.drawImage(keyIcon, baseX, currentY, 20);
          baseX += keyIcon.getWidth();
          if (lineH < keyIcon.getHeight()) {
            lineH = keyIcon.getHeight();
          }
        }
        int currentStyle = this.styleFlags[pos] & 14;
        if (prevStyle != currentStyle) {
          prevStyle = currentStyle;
          if ((currentStyle & 2) != 0) {
            font = this.altFont;
          } else {
            font = this.baseFont;
          }
          int currentColor;
          if ((currentStyle & 4) != 0) {
            currentColor = 16711680;
          } else if ((currentStyle & 8) != 0) {
            currentColor = 255;
          } else {
            currentColor = UiScreen.colorText;
          }
          if (currentColor != prevColor) {
            g.setColor(currentColor);
            prevColor = currentColor;
          }
        }
        if (this.text[pos] == 8) {
          isCentered = true;
        }
        if (this.text[pos] == 12) {
          isRight = true;
        }
      }
      font.drawChars(g, this.text, segStart, pos - segStart, baseX, currentY, 20);
      baseX = this.originX;
      currentY += lineH;
      lineH = normalLineHeight;
    }
    return currentY;
  }

  public final boolean setTopLine(int line) {
    if (line == this.topLine) {
      return false;
    }
    this.topLine = line;
    return true;
  }

  // Scrolls to the next or previous line that starts with a section marker (16), or by one line.
  public final boolean scrollLines(int direction) {
    int newTop;
    if (direction > 0) {
      newTop = this.topLine + 1;
      while (newTop < this.lineCount && this.text[this.lineStarts[newTop]] != 16) {
        newTop++;
      }
      if (newTop - this.topLine > this.visibleLines) {
        newTop = this.topLine + 1;
      }
      if (newTop > this.extraLines && (newTop >= this.lineCount || this.text[this.lineStarts[newTop]] != 16)) {
        if (newTop == this.lineCount && this.text[this.lineStarts[this.topLine]] == 16) {
          newTop = this.topLine;
        } else {
          newTop = this.extraLines;
        }
      }
    } else {
      newTop = this.topLine - 1;
      while (newTop >= 0 && this.text[this.lineStarts[newTop]] != 16) {
        newTop--;
      }
      if ((newTop < 0 && this.text[this.lineStarts[this.topLine]] != 16) || this.topLine - newTop > this.visibleLines) {
        newTop = this.topLine - 1;
      }
      if (newTop < 0) {
        newTop = 0;
      }
    }
    if (newTop == this.topLine) {
      return false;
    }
    this.topLine = newTop;
    return true;
  }

  public final void setColors(int fg, int bg) {
    this.fgColor = fg;
    this.bgColor = bg;
  }
}
