/*
 * Renders and measures text with a platform MIDP Font through the BitmapFont interface. The public
 * constructor chooses a face, style and size from the device model and the format number, then
 * initMetrics derives line height, ascent and the per-character gap from that font. While gap is
 * zero, drawing and measuring go straight to the native Graphics and Font calls. With a nonzero
 * gap, text is drawn one character at a time and widths come from the inherited measuring methods.
 * getSubFont lazily builds and caches an italic copy, and static needsFallback uses a probe font
 * and a '\0' reference glyph that all instances share and that are built on first use.
 */
package app.UI;

import app.AppUtil;
import app.DeviceInfo;
import app.GuiResources;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFont extends BitmapFont {
    /**
     * The platform font used for drawing and for native measuring. It is null until a selector or
     * the copying constructor sets it.
     */
    protected Font font;
    /**
     * Cached result of getSubFont, null until the first call.
     */
    private BitmapFont italicVariant;

    /**
     * The device model selects a font table, and unlisted models use selectFont. initMetrics reads
     * this.font, so a font has to be chosen first.
     */
    public TextFont(int formatVersion) {
        // Set before the switch because every selector reads it.
        this.formatVersion = formatVersion;
        switch (DeviceInfo.deviceModel) {
            case 123:
            case 126:
            case 159:
            case 160:
            case 180:
            case 182:
            case 184:
            case 185:
            case 187:
                selectFontSet4();
                break;
            case 183:
                selectFontSet6();
                break;
            case 186:
            case 190:
                selectFontSet2();
                break;
            case 188:
                selectFontSet5();
                break;
            case 192:
                selectFontSet3();
                break;
            case 205:
                selectFontSet7();
                break;
            default:
                selectFont();
                break;
        }
        initMetrics();
    }

    /**
     * Chooses no font and skips initMetrics, so font stays null and no metrics are set.
     */
    public TextFont() {
    }

    /**
     * Keeps the source's format, face and size but takes the given style, then recomputes metrics,
     * so the copy also gets the format 27 gap.
     */
    private TextFont(TextFont source, int style) {
        this.formatVersion = source.formatVersion;
        this.font = Font.getFont(source.font.getFace(), style, source.font.getSize());
        initMetrics();
    }

    /**
     * Maps formats 19 to 27 to a proportional font, and formats 23 to 26 get the small size here.
     * Any other format returns before assigning, so this.font keeps its previous value.
     */
    private void selectFont() {
        Font newFont;
        switch (this.formatVersion) {
            case 19:
            case 27:
                newFont = makeBoldLarge();
                break;
            case 20:
                newFont = makeLarge();
                break;
            case 21:
                newFont = makeBoldMedium();
                break;
            case 22:
                newFont = makeMedium();
                break;
            case 23:
            case 25:
                newFont = makeBoldSmall();
                break;
            case 24:
            case 26:
                newFont = makeSmall();
                break;
            default:
                return;
        }
        this.font = newFont;
    }

    /**
     * Formats 23 to 26 move up to medium, bold for 23 and 25; every other format falls back to the
     * default table.
     */
    private void selectFontSet2() {
        switch (this.formatVersion) {
            case 23:
            case 25:
                this.font = makeBoldMedium();
                break;
            case 24:
            case 26:
                this.font = makeMedium();
                break;
            default:
                selectFont();
                break;
        }
    }

    /**
     * Formats 23 and 24 both get plain large, so format 23 loses its bold here.
     */
    private void selectFontSet3() {
        switch (this.formatVersion) {
            case 23:
            case 24:
                this.font = makeLarge();
                break;
            default:
                selectFont();
                break;
        }
    }

    /**
     * Only 23 and 24 move up to medium; 25 and 26 keep the default small size.
     */
    private void selectFontSet4() {
        switch (this.formatVersion) {
            case 23:
                this.font = makeBoldMedium();
                break;
            case 24:
                this.font = makeMedium();
                break;
            default:
                selectFont();
                break;
        }
    }

    /**
     * Formats 23 and 24 both get plain medium, so 23 is not bold here.
     */
    private void selectFontSet5() {
        switch (this.formatVersion) {
            case 23:
            case 24:
                this.font = makeMedium();
                break;
            default:
                selectFont();
                break;
        }
    }

    /**
     * A complete table that never calls selectFont. Formats 21 to 24 get large and 25 and 26 get
     * medium, each with the default's bold or plain style. Any format outside 19 to 27 leaves
     * this.font as it was.
     */
    private void selectFontSet6() {
        Font newFont;
        switch (this.formatVersion) {
            case 19:
            case 21:
            case 27:
                newFont = makeBoldLarge();
                break;
            case 20:
            case 22:
                newFont = makeLarge();
                break;
            case 23:
                newFont = makeBoldLarge();
                break;
            case 24:
                newFont = makeLarge();
                break;
            case 25:
                newFont = makeBoldMedium();
                break;
            case 26:
                newFont = makeMedium();
                break;
            default:
                return;
        }
        this.font = newFont;
    }

    /**
     * Ignores the format, so every format, including 19 and 27, gets plain small.
     */
    private void selectFontSet7() {
        this.font = makeSmall();
    }

    /**
     * The six factories differ only in style and size, and all use the proportional face.
     */
    private static Font makeBoldLarge() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    private static Font makeBoldSmall() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    private static Font makeBoldMedium() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    private static Font makeLarge() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    private static Font makeSmall() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private static Font makeMedium() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * The copy ORs italic into the current style, so a bold font yields bold italic.
     */
    public BitmapFont getSubFont() {
        if (this.italicVariant == null) {
            // Built once. A font that is already italic serves as its own variant.
            this.italicVariant = this.font.isItalic() ? this : new TextFont(this, this.font.getStyle() | Font.STYLE_ITALIC);
        }
        return this.italicVariant;
    }

    /**
     * The probe is always plain medium, whatever any instance's font is, so the answer is the same
     * for every TextFont.
     */
    public static boolean needsFallback(char c) {
        // The glyph of '\0' serves as the reference for a character the font cannot show.
        if (probeFont == null) {
            // probeFont is the only value checked, so this block runs once per class.
            probeFont = makeMedium();
            nullGlyphWidth = probeFont.charWidth('\0');
            nullGlyphPixels = AppUtil.getPixels(renderGlyph(probeFont, '\0', 0));
        }
        // Returns true whenever the width differs from the '\0' glyph. When widths match and
        // measureGlyphs is on, it also returns true if the rendered pixels match.
        if (nullGlyphWidth != probeFont.charWidth(c)) {
            return true;
        }
        int[] pixels;
        // The pixel test runs only when measureGlyphs is set and the widths already match. If
        // getPixels yields null, the character counts as showable.
        if (measureGlyphs && (pixels = AppUtil.getPixels(renderGlyph(probeFont, c, 0))) != null && AppUtil.arraysEqual(pixels, nullGlyphPixels)) {
            return true;
        }
        return false;
    }

    /**
     * Pixels of the '\0' glyph as renderGlyph draws it, black on white, compared whole with each
     * probed character.
     */
    private static int[] nullGlyphPixels = null;

    /**
     * Advance width of '\0' in probeFont, used by the first test in needsFallback.
     */
    private static int nullGlyphWidth = 0;

    /**
     * Public switch for the pixel comparison in needsFallback. It is off by default, so only
     * widths are compared.
     */
    public static boolean measureGlyphs = false;

    /**
     * Plain medium font used only for probing; null means the probe state is not built yet.
     */
    private static Font probeFont = null;

    /**
     * Draws one glyph at TOP|LEFT (anchor 20) on an image as wide as its advance width.
     */
    private static Image renderGlyph(Font glyph, char c, int color) {
        Image glyphImg;
        Graphics graphics;
        try {
            int width = glyph.charWidth(c);
            int height = glyph.getHeight();
            // Adds one spare row below the glyph. A zero-width character makes createImage throw,
            // and any failure returns null, which the pixel test skips.
            glyphImg = Image.createImage(width, height + 1);
            graphics = glyphImg.getGraphics();
            // The background is the 24-bit complement of the ink, so color 0 gives black on white
            // (0xFFFFFF).
            graphics.setColor(~color & 0xFFFFFF);
            graphics.fillRect(0, 0, width, height + 1);
            graphics.setColor(color);
            graphics.setFont(glyph);
            graphics.drawChar(c, 0, 0, 20);
        } catch (Throwable e) {
            return null;
        }
        return glyphImg;
    }

    public void drawChar(Graphics graphics, char c, int x, int y, int flags) {
        // Clears bit 0x1000000, which is no MIDP anchor. Text drawing rejects VCENTER (2), so
        // adding 14 turns it into TOP (16) and y rises half a line. Example: 3 becomes 17,
        // HCENTER|TOP.
        int drawFlags = flags & (-16777217);
        if ((drawFlags & 2) != 0) {
            drawFlags += 14;
            y -= this.lineHeight / 2;
        }
        graphics.setFont(this.font);
        graphics.drawChar(c, x, y, drawFlags);
    }

    public void drawChars(Graphics graphics, char[] data, int offset, int length, int x, int y, int flags) {
        // A nonzero gap needs drawing character by character, which only drawString does.
        if (this.gap != 0) {
            drawString(graphics, new String(data, offset, length), x, y, flags);
            return;
        }
        // Same anchor handling as drawChar, applied only on the native path.
        int drawFlags = flags & (-16777217);
        if ((drawFlags & 2) != 0) {
            drawFlags += 14;
            y -= this.lineHeight / 2;
        }
        graphics.setFont(this.font);
        graphics.drawChars(data, offset, length, x, y, drawFlags);
    }

    public void drawString(Graphics graphics, String text, int x, int y, int flags) {
        graphics.setFont(this.font);
        int drawFlags = flags & (-16777217);
        if ((drawFlags & 2) != 0) {
            drawFlags += 14;
            y -= this.lineHeight / 2;
        }
        // The platform adds no letter spacing. So RIGHT (8), BOTTOM (32) and HCENTER (1) are
        // applied by hand, and each character is drawn at TOP|LEFT.
        if (this.gap != 0) {
            // Example: text measuring 40 drawn RIGHT at x 100 starts at x 60.
            if ((drawFlags & 8) != 0) {
                x -= measure(text);
            }
            if ((drawFlags & 32) != 0) {
                // The given y becomes the bottom of the line, so the top sits one lineHeight above
                // it.
                y -= this.lineHeight;
            }
            if ((drawFlags & 1) != 0) {
                // Example: a measure of 40 and a gap of 2 move x left by 18, not 20.
                x -= (measure(text) / 2) - this.gap;
            }
            // Each character advances by its width plus gap through charAdvance.
            for (int index = 0; index < text.length(); index++) {
                char c = text.charAt(index);
                graphics.drawChar(c, x, y, 20);
                x += charAdvance(c);
            }
            return;
        }
        // With no gap, the adjusted anchor goes straight to the platform, which applies the
        // remaining anchor bits itself.
        graphics.drawString(text, x, y, drawFlags);
    }

    public int measureRange(String text, int offset, int length) {
        // Native widths leave out gap, so the inherited measurement is used while gap is nonzero.
        if (this.gap != 0) {
            return super.measureRange(text, offset, length);
        }
        return this.font.substringWidth(text, offset, length);
    }

    /**
     * Same rule as measureRange: native stringWidth is used only while gap is zero.
     */
    public int measure(String text) {
        if (this.gap != 0) {
            return super.measure(text);
        }
        return this.font.stringWidth(text);
    }

    /**
     * Char-array form of the same rule, using charsWidth.
     */
    public int measureRange(char[] data, int offset, int length) {
        if (this.gap != 0) {
            return super.measureRange(data, offset, length);
        }
        return this.font.charsWidth(data, offset, length);
    }

    /**
     * Example: with format 27 and tier 3 the gap is 2, so a 6-pixel glyph advances 8.
     */
    public int charAdvance(char c) {
        return this.font.charWidth(c) + this.gap;
    }

    /**
     * Recomputes every metric from this.font, so it must run after a font is chosen. descent and
     * spacing are always zero here.
     */
    private void initMetrics() {
        // This is the distance from the baseline to the bottom of a line.
        this.ascent = this.font.getHeight() - this.font.getBaselinePosition();
        this.descent = 0;
        this.gap = 0;
        this.spacing = 0;
        this.lineHeight = this.font.getHeight();
        // Formats 23 to 26 on device models 127, 124 and 181 get one extra pixel of line height,
        // so a 16-pixel font gives 17.
        if ((this.formatVersion == 25 || this.formatVersion == 26 || this.formatVersion == 23 || this.formatVersion == 24) && (DeviceInfo.deviceModel == 127 || DeviceInfo.deviceModel == 124 || DeviceInfo.deviceModel == 181)) {
            this.lineHeight++;
        }
        // Format 27 adds GuiResources.tier - 1 pixels after every character. That switches
        // drawing and measuring to the per-character paths.
        if (this.formatVersion == 27) {
            // Example: tier 1 leaves gap at 0, so the native paths stay in use, while tier 3 gives
            // a gap of 2.
            this.gap += GuiResources.tier - 1;
        }
    }

    /**
     * Gives the same answer as needsFallback for every character, since it only forwards the call.
     */
    public static boolean hasNoGlyph(char c) {
        if (needsFallback(c)) {
            return true;
        }
        return false;
    }
}
