package game.UI;

import game.GameUtils;
import game.GuiResources;
import game.PlatformInfo;
import math.GeoMath;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapText {
    protected int bottomPad;
    protected int topPad;
    protected int charSpacing;
    protected int lineHeight;
    protected Image glyphImage;
    protected Image shadowImage;
    protected int formatVersion;
    protected int[] glyphWidths;
    protected byte[] charIndex;
    protected int glyphCount;
    protected int scrollMax;
    protected int topLine;
    protected int glyphSpacing;
    protected char[] charFlags;
    protected char[] textChars;
    protected boolean wrapEnabled;
    protected BitmapText altStyle;
    protected BitmapText parent;
    protected int lineCount;
    protected int[] lineStarts;
    protected int wrapWidth;
    protected int columnWidth;
    protected int visibleLines;
    protected int originX;
    protected int originY;

    /**
     * Lays out a markup string. Control characters: 2/4 switch the alternate font
     * on/off, 5/7 select red/blue and 6 resets the colour, 3 marks an inline image.
     */
    public BitmapText(BitmapText parent, BitmapText altStyle, int originX, int originY, int columnWidth, int wrapWidth, String markup, boolean wrapEnabled) {
        this.parent = parent;
        this.altStyle = altStyle;
        this.originX = originX;
        this.originY = originY;
        this.columnWidth = columnWidth;
        this.wrapWidth = wrapWidth;
        this.wrapEnabled = wrapEnabled;
        int length = markup.length();
        textChars = markup.toCharArray();
        charFlags = new char[length];
        int styleColour = 0;
        int styleBody = 0;
        for (int i = 0; i < length; i++) {
            switch (textChars[i]) {
                case 2: styleBody = 2; break;
                case 3: charFlags[i] = (char)(charFlags[i] | 0x10); break;
                case 4: styleBody = 0; break;
                case 5: styleColour = 4; break;
                case 6: styleColour = 0; break;
                case 7: styleColour = 8; break;
                default:
                    if (textChars[i] >= 32) {
                        charFlags[i] = '\u0001';
                        break;
                    }
                    break;
            }
            charFlags[i] |= styleBody | styleColour;
        }
        lineStarts = new int[markup.length() > 1000 ? 200 : 100];
        lineCount = wrapText(markup, null, parent, originX, originY, columnWidth, 0, 0, lineStarts, 0, wrapEnabled);
        visibleLines = wrapWidth / parent.getLineHeight();
        scrollMax = lineCount - visibleLines;
        if (scrollMax < 0) {
            scrollMax = 0;
        }
    }

    public BitmapText(int version, byte[] primary, int primaryLen, byte[] secondary, int secondaryLen) {
        formatVersion = version;
        if (formatVersion > 8) {
            return;
        }
        topPad      = primary[0] & 0xFF;
        bottomPad   = primary[1] & 0xFF;
        glyphSpacing = primary[2] & 0xFF;
        charSpacing  = primary[3] & 0xFF;
        lineHeight   = primary[4] & 0xFF;
        glyphCount   = primary[5] & 0xFF;
        int offset = 6;
        glyphWidths = new int[glyphCount];
        charIndex = new byte[256];
        for (int i = 0; i < glyphCount; i++) {
            charIndex[primary[offset++] & 0xFF] = (byte)(i + 1);
            glyphWidths[i] = primary[offset++] & 0xFF;
        }
        glyphImage = GameUtils.loadImageRange(primary, offset, primaryLen - offset);
        if (secondary != null) {
            shadowImage = GameUtils.loadImageRange(secondary, offset, secondaryLen - offset);
        }
    }

    public BitmapText() {}

    public static int countLines(String markup, BitmapText font, int maxWidth) {
        return wrapText(markup, null, font, 0, 0, maxWidth, 0, 0, null, 0, false);
    }

    public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        int idx = glyphIndex(ch);
        if (idx >= 0) {
            drawGlyph(g, idx, x, y, anchor);
        }
    }

    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        int startX = x;
        if ((anchor & 0x8) != 0) {
            startX = x - measureChars(chars, offset, length);
        }
        int startY = y;
        if ((anchor & 0x20) != 0) {
            startY = y - getLineHeight();
        }
        for (int i = 0; i < length; i++) {
            int idx = glyphIndex(chars[offset + i]);
            if (idx >= 0) {
                drawGlyph(g, idx, startX, startY, anchor);
                if ((anchor & 0x1000000) != 0) {
                    startY += glyphWidths[idx] + glyphSpacing;
                } else {
                    startX += glyphWidths[idx] + glyphSpacing;
                }
            }
        }
    }

    /**
     * Draws {@code text} centred on ({@code cx}, {@code cy}) along a line tilted by
     * {@code angle}, which wraps at 18000. Steep angles draw the glyphs stacked vertically.
     */
    public final void drawArcText(Graphics g, int cx, int cy, int angle, String text) {
        while (angle > 18000) angle -= 18000;
        while (angle < 0) angle += 18000;
        if (angle < 4500 || angle > 13500) {
            drawArcBottom(g, cx, cy, angle, text);
        } else {
            drawArcTop(g, cx, cy, angle, text);
        }
    }

    /** Shallow angles: glyphs advance horizontally and shift vertically. */
    private void drawArcBottom(Graphics g, int cx, int cy, int angle, String text) {
        char[] chars = text.toCharArray();
        int negAngle = -angle;
        int bodyHeight = getBodyHeight();
        int measured = measureString(text) + charSpacing * chars.length;
        int cosTerm = GeoMath.cosineScaled(negAngle, measured, true);
        int rotH = GeoMath.sineScaled(negAngle, cosTerm, false);
        int cx2 = cx - measured / 2;
        int cy2 = cy - rotH / 2;
        int cpos = 0;
        for (int j = 0; j < chars.length; j++) {
            int cw = charAdvance(chars[j]) + charSpacing;
            int newCpos = cpos + cw / 2;
            int vxp = rotH * newCpos / measured;
            int size = -cw / 2 + 1;
            int bspace = bodyHeight / 2;
            drawChar(g, chars[j], cx2 + size + newCpos, cy2 + bspace + vxp, Graphics.LEFT | Graphics.BASELINE);
            cpos = newCpos + (cw - cw / 2);
        }
    }

    /** Steep angles: glyphs advance vertically and shift horizontally. */
    private void drawArcTop(Graphics g, int cx, int cy, int angle, String text) {
        char[] chars = text.toCharArray();
        int negAngle = -angle;
        int bodyHeight = getBodyHeight();
        int measured = measureString(text) + charSpacing * chars.length;
        int sinTerm = GeoMath.sineScaled(negAngle, measured, true);
        int rotW = GeoMath.cosineScaled(negAngle, sinTerm, false);
        int cx2 = cx - rotW / 2;
        int cy2 = cy - measured / 2;
        int cpos = 0;
        for (int j = 0; j < chars.length; j++) {
            int cw = charAdvance(chars[j]) + charSpacing;
            int newCpos = cpos + cw / 2;
            int vxp = rotW * newCpos / measured;
            int size = -bodyHeight / 2;
            int bspace = -cw / 2 + 1;
            drawChar(g, chars[j], cx2 + size + vxp, cy2 + bspace + newCpos,
                    0x1000000 | Graphics.LEFT | Graphics.BASELINE);
            cpos = newCpos + (cw - cw / 2);
        }
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int startX = x;
        if ((anchor & 0x8) != 0) startX = x - measureString(text);
        int startY = y;
        if ((anchor & 0x20) != 0) startY = y - getLineHeight();
        for (int i = 0; i < text.length(); i++) {
            int idx = glyphIndex(text.charAt(i));
            if (idx >= 0) {
                drawGlyph(g, idx, startX, startY, anchor);
                if ((anchor & 0x1000000) != 0) {
                    startY += glyphWidths[idx] + glyphSpacing;
                } else {
                    startX += glyphWidths[idx] + glyphSpacing;
                }
            }
        }
    }

    public static void drawStringCentered(BitmapText font, Graphics g, int spacing, String text, int cx, int y) {
        int totalWidth = font.measureString(text) + spacing * text.length();
        int x = cx - totalWidth / 2;
        for (int i = 0; i < text.length(); i++) {
            font.drawChar(g, text.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charAdvance(text.charAt(i)) + spacing;
        }
    }

    /**
     * Word-wraps {@code text}, drawing it when {@code g} is not null, records the line
     * start offsets in {@code lineStarts} and returns the number of lines.
     */
    public static int wrapText(String text, Graphics g, BitmapText font, int x, int y, int lineWidth, int wrapHeight, int skipLines, int[] lineStarts, int anchor, boolean wrapEnabled) {
        int lastWidth = 0;
        int cursorX = x;
        int cursorY = y;
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        int lineHeight = font.getLineHeight();
        int startIdx = 0;
        int breakIdx = 0;
        int curLine = 0;
        while (startIdx < chars.length) {
            while (startIdx < chars.length && chars[startIdx] == ' ') {
                startIdx++;
            }
            int remaining = chars.length - startIdx;
            if (remaining <= 0) {
                break;
            }
            int availW = lineWidth;
            if (wrapEnabled && cursorY < PlatformInfo.limitY && cursorX < PlatformInfo.bitsA) {
                availW = lineWidth - (PlatformInfo.bitsA - cursorX);
            }
            boolean forceBreak = false;
            while (breakIdx < remaining) {
                if (breakIdx <= 0 || font.measureChars(chars, startIdx, breakIdx + 1) <= availW) {
                    if (chars[startIdx + breakIdx] == '\n') {
                        forceBreak = true;
                        break;
                    }
                    breakIdx++;
                } else {
                    break;
                }
            }
            if (!forceBreak && breakIdx < remaining) {
                int minBreak = breakIdx / 5;
                int softBreak = breakIdx;
                while (true) {
                    if (softBreak < minBreak) break;
                    char ch = chars[startIdx + softBreak];
                    if (ch == ' ' || ch == ',' || ch == ':' || ch == '-' || ch == '\n') {
                        softBreak++;
                        break;
                    }
                    softBreak--;
                }
                if (softBreak > minBreak && softBreak > 0) {
                    breakIdx = softBreak;
                }
            }
            if (!forceBreak && breakIdx == 0) break;
            if (curLine >= skipLines) {
                if (wrapHeight > 0 && cursorY - y + lineHeight - 1 > wrapHeight) {
                    if (g != null && cursorY > y) {
                        String partial = new String(chars, startIdx, breakIdx);
                        String trimmed = font.ellipsize(partial, lineWidth - lastWidth, false);
                        font.drawString(g, trimmed, x + lastWidth, cursorY - lineHeight, anchor);
                    }
                    break;
                }
                if (g != null) {
                    font.drawChars(g, chars, startIdx, breakIdx, x, cursorY, anchor);
                }
                if (wrapHeight > 0) {
                    lastWidth = font.measureChars(chars, startIdx, breakIdx);
                }
                cursorY += lineHeight;
                cursorX = x;
            }
            if (lineStarts != null && curLine < lineStarts.length) {
                lineStarts[curLine] = startIdx;
            }
            startIdx += breakIdx;
            if (forceBreak) {
                startIdx++;
            }
            breakIdx = 0;
            curLine++;
            if (lineStarts != null && curLine + 1 >= lineStarts.length) {
                break;
            }
        }
        if (lineStarts != null) {
            lineStarts[curLine] = startIdx;
        }
        return curLine;
    }

    /** Anchor bit 0x1000000 draws the glyph from the vertical image strip. */
    private void drawGlyph(Graphics g, int glyphIndex, int x, int y, int anchor) {
        int srcX = 0;
        for (int i = 0; i < glyphIndex; i++) {
            srcX += glyphWidths[i];
        }
        int adjX = x;
        int adjY = y;
        if ((anchor & 0x40) != 0) {
            if ((anchor & 0x1000000) != 0) {
                adjX = x - topPad;
            } else {
                adjY = y - (lineHeight - topPad - 1);
            }
        }
        if ((anchor & 0x1000000) != 0) {
            GameUtils.drawImageAnchored(g, shadowImage, adjX, adjY, lineHeight, glyphWidths[glyphIndex], 0, srcX, 20);
        } else {
            GameUtils.drawImageAnchored(g, glyphImage, adjX, adjY, glyphWidths[glyphIndex], lineHeight, srcX, 0, 20);
        }
    }

    public final int getBodyHeight() {
        return lineHeight - bottomPad - topPad;
    }

    private int glyphIndex(char ch) {
        if (charIndex == null || ch < 0 || ch > 255) {
            return -1;
        }
        int idx = charIndex[ch] & 0xFF;
        if (idx == 0) {
            return -1;
        }
        return idx - 1;
    }

    public final int getTopPad() {
        return topPad;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    public int measureFrom(String text, int startIdx, int endIdx) {
        return 0;
    }

    public int measureString(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charAdvance(text.charAt(i));
        }
        return width;
    }

    public int measureChars(char[] chars, int offset, int length) {
        return 0;
    }

    public int charAdvance(char ch) {
        int idx = glyphIndex(ch);
        if (idx >= 0) {
            return glyphWidths[idx] + glyphSpacing;
        }
        return 0;
    }

    public final boolean isScrollable() {
        return scrollMax != 0;
    }

    public final String ellipsize(String text, int maxWidth, boolean wordBreak) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (measureChars(chars, 0, i) > maxWidth) {
                if (--i <= 0) {
                    return "";
                }
                if (wordBreak) {
                    int j;
                    for (j = i; j >= 0 && chars[j] != ' '; j--) {}
                    if (j >= 0 && j < i) {
                        i = j + 1;
                    }
                    return new String(chars, 0, i);
                }
                int dotsWidth = measureString("...");
                int startIdx;
                for (startIdx = 0; startIdx < chars.length; startIdx++) {
                    if (measureChars(chars, 0, startIdx) > maxWidth - dotsWidth) {
                        startIdx--;
                        break;
                    }
                }
                if (startIdx < 1) {
                    return new String(chars, 0, i);
                }
                return new StringBuffer().append(new String(chars, 0, startIdx)).append("...").toString();
            }
        }
        return text;
    }

    public final int drawLines(Graphics g) {
        int curX = originX;
        int curY = originY;
        int drawY = curY;
        int prevColor = 0;
        int prevMode = 0;
        int lineHeight = parent.getLineHeight();
        BitmapText currentFont = parent;
        int maxLineHeight = lineHeight;
        for (int i = topLine; i < lineCount; i++) {
            if (wrapWidth > 0 && curY - originY + lineHeight - 1 > wrapWidth) break;
            if (wrapEnabled && curY < PlatformInfo.limitY && curX < PlatformInfo.bitsA) {
                curX = PlatformInfo.bitsA;
            }
            int lineStart = lineStarts[i];
            int lineLen = lineStarts[i + 1] - lineStart;
            boolean justifyLine = false;
            boolean centerLine = false;
            int startIdx = lineStart;
            int idx;
            for (idx = lineStart; idx < lineStart + lineLen; idx++) {
                if ((charFlags[idx] & 0x1) == 0) {
                    int segWidth = currentFont.measureChars(textChars, startIdx, idx - startIdx);
                    int drawX;
                    if (centerLine) {
                        centerLine = false;
                        drawX = curX + (columnWidth - segWidth) / 2;
                        g.drawLine(originX + 4, drawY + lineHeight / 2, drawX - 4, drawY + lineHeight / 2);
                        g.drawLine(drawX + segWidth + 4, drawY + lineHeight / 2, originX + columnWidth - 4, drawY + lineHeight / 2);
                        segWidth = columnWidth;
                    } else {
                        drawX = curX;
                    }
                    currentFont.drawChars(g, textChars, startIdx, idx - startIdx, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    curX += segWidth;
                    startIdx = idx + 1;
                    if (justifyLine && curX + 4 < originX + columnWidth - 4) {
                        g.drawLine(curX + 4, drawY + lineHeight / 2, originX + columnWidth - 4, drawY + lineHeight / 2);
                    }
                }
                if ((charFlags[idx] & 0x10) != 0) {
                    Image img = GuiResources.getBackImage();
                    if (img != null) {
                        g.drawImage(img, curX, drawY, Graphics.TOP | Graphics.LEFT);
                        curX += img.getWidth();
                        if (maxLineHeight < img.getHeight()) {
                            maxLineHeight = img.getHeight();
                        }
                    }
                }
                int modeBits = charFlags[idx] & 0xE;
                if (prevMode != modeBits) {
                    prevMode = modeBits;
                    currentFont = (modeBits & 2) != 0 ? altStyle : parent;
                    int color = 0;
                    if ((modeBits & 4) != 0) color = 0xFF0000;
                    else if ((modeBits & 8) != 0) color = 0x0000FF;
                    if (color != prevColor) {
                        g.setColor(color);
                        prevColor = color;
                    }
                }
                if (textChars[idx] == '\b') centerLine = true;
                if (textChars[idx] == '\f') justifyLine = true;
            }
            currentFont.drawChars(g, textChars, startIdx, idx - startIdx, curX, drawY, Graphics.TOP | Graphics.LEFT);
            curX = originX;
            curY += maxLineHeight;
            drawY = curY;
            maxLineHeight = lineHeight;
        }
        return drawY;
    }

    public final boolean setTopLine(int lineNum) {
        if (lineNum == topLine) {
            return false;
        }
        topLine = lineNum;
        return true;
    }

    public final boolean scrollBy(int delta) {
        int targetLine;
        if (delta > 0) {
            targetLine = topLine + 1;
            while (targetLine < lineCount && textChars[lineStarts[targetLine]] != 0x10) {
                targetLine++;
            }
            if (targetLine - topLine > visibleLines) {
                targetLine = topLine + 1;
            }
            if (targetLine > scrollMax && (targetLine >= lineCount || textChars[lineStarts[targetLine]] != 0x10)) {
                if (targetLine == lineCount && textChars[lineStarts[topLine]] == 0x10) {
                    targetLine = topLine;
                } else {
                    targetLine = scrollMax;
                }
            }
        } else {
            targetLine = topLine - 1;
            while (targetLine >= 0 && textChars[lineStarts[targetLine]] != 0x10) {
                targetLine--;
            }
            if ((targetLine < 0 && textChars[lineStarts[topLine]] != 0x10) || topLine - targetLine > visibleLines) {
                targetLine = topLine - 1;
            }
            if (targetLine < 0) {
                targetLine = 0;
            }
        }
        if (targetLine == topLine) {
            return false;
        }
        topLine = targetLine;
        return true;
    }
}
