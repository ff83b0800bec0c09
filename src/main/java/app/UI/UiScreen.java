package app.UI;

import app.AppUtil;
import app.DeviceInfo;
import app.GuiResources;
import app.InputMethodManager;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.TimerCallback;
import app.TimerJob;
import app.SCR.MainMenuScreen;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.DisplayExt;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UiScreen - Base class for all UI screens in the application.
 *
 * Provides layout of the content box and soft keys, painting of frames,
 * scroll bars, text fields and the on-screen keypad, pointer hit testing,
 * and text input (multi-tap, direct and candidate-list input).
 */
public class UiScreen implements ItemListener, TimerCallback {
    public static int colorBackground;
    public static int colorBackgroundAlt;
    public static int colorBorderDim;
    public static int colorFieldFillAlt;
    public static int colorFocusFrame;
    public static int colorFieldFrame;
    public static int colorErrorText;
    public static int colorFillLight;
    public static int colorInputFill;
    public static int colorInputFillAlt;
    public static int colorSelectFillAlt;
    public static int colorTextTitle;
    public static int colorSelectFill;
    public static int colorSelectionFill;
    public static int colorTextHighlight;
    public static int colorSelectText;
    public static int colorTextLabel;
    public static int colorLinkText;
    public static int colorAccentDim;
    public static int colorScrollArrow;
    public static int colorScrollThumb;
    public static int colorAccent;
    public static int colorHeaderText;
    public static int colorCaret;
    public static int colorHeaderFill;
    public static int colorMenuFill;
    public static int colorMenuText;
    public static int colorText;
    public static int colorTextInverse;
    public static int colorDisabledText;
    public static int colorHighlightFill;
    public static int colorPanelText;
    public static int themeAlpha;

    /** Active theme mode: 1 = light, 2 = dark. */
    public static int themeMode;

    /** On-screen keypad labels, row by row; '\b' is clear, '\uffff' opens the input menu. */
    private static final String[] keyLabels;

    public TextItem field;

    // Cached pattern image used by drawBoxShaded
    private static Image shadeImage;
    private static int shadeAlpha;
    private static int shadeColor;

    // Repeat timer
    private int repeatStep;
    private int repeatKey;
    private Timer repeatTimer;

    protected int backSoftKey;
    protected int backAction;
    protected boolean backActionDimmed;
    protected boolean centerActionDimmed;
    protected boolean leftActionDimmed;
    protected int softBarHeight;
    protected boolean compactFont;
    protected int centerActionId;
    protected int leftActionId;
    protected int bottomMargin;
    protected boolean leftDimmed;
    protected boolean centerDimmed;
    protected boolean rightDimmed;
    protected int leftAction;
    protected int centerAction;
    protected int rightAction;
    protected String leftLabel;
    protected String centerLabel;
    protected String rightLabel;
    protected int leftLabelWidth;
    protected int centerLabelWidth;
    protected int rightLabelWidth;
    public boolean dirty = true;
    public boolean layoutPending;

    // Colors
    protected int normalFill;
    protected int normalBorder;
    protected int textColor;

    // Current input mode and its label
    private static int currentMode;
    private static String imeLabel;
    private static int imeModeValue;

    private int idleTicks;
    public boolean needsRepaint;
    protected int enterAction;
    private int hideDeadline;
    public boolean numericOnly;
    protected boolean busyState;
    private static Image[] shadeTiles = new Image[2];
    public int stackDepth;
    protected boolean scrollVisible;
    protected int scrollRange;
    protected int scrollPos;
    public static ItemList sharedMenu;

    // On-screen keypad geometry
    protected int keyCellHeight;
    protected int keyCellWidth;
    protected int keypadX;
    protected int keypadY;

    protected int keypadIconW;
    protected int keypadIconX;
    protected int keypadIconY;
    protected int lastIconColor;
    protected Image iconImage;
    protected int selectedKey;
    private String hintText;
    private int lastKey;
    private int repeatIndex;
    private Timer hintTimer;
    public ItemList submenu;
    public boolean hidden;
    public boolean secondaryFlag;
    protected int actionSoftKey;
    protected int backlightButtonW;
    protected int backlightButtonX;
    protected int backlightButtonY;
    public boolean themeDark;
    protected int lastSpriteColor;
    protected SpriteSheet cachedSprite;
    public boolean fullRedraw;
    protected String captionText;

    public int alignMode;

    // Candidate character row
    private int candidateCount;
    private int candidateOffset;
    private int candidateSel;
    private int candidateW;
    private static boolean spellReady;

    // Candidate word list
    private int candidateLen;
    private static int[] candidateFlags;
    private static String[] candidates;
    private int candidateIndex;
    private boolean spellMode;

    private int pageCount;
    private int pageIndex;
    private int cols;
    private static StringBuffer spellBuffer;
    private int spellTotal;
    private static char[] spellChars;
    protected boolean pressing;
    protected int pressArea;
    protected int hoverArea;
    protected int pressOffset;
    protected int scrollThumbPos;
    protected int thumbLength;
    protected int thumbPos;
    protected int trackLength;
    protected int scrollX;
    protected int scrollY;
    protected int innerH;
    protected int innerW;
    protected int innerX;
    protected int innerY;
    protected int scrollItems;
    protected int scrollIndex;
    protected static boolean keypadShown;
    protected boolean keypadEnabled;
    protected int contentH;
    protected int scrollBoxH;
    protected int contentW;
    protected int contentX;
    protected int contentY;
    private boolean keyPending;
    protected Vector textLines;
    protected int lineScroll;
    private int tickCount;
    protected int labelH;
    protected String caption;
    protected int captionColor;
    protected boolean acceptKeys;
    public boolean interactive;
    protected int layoutMode = 0; // 0 = standard, 1 = square frame, 2 = no inset, 3 = plain

    static {
        keyLabels = new String[]{"1", "2abc", "3def", "\b", "4ghi", "5jkl", "6mno", null, "7pqrs", "8tuv", "9wxyz", null, "*",
                "0", "#", "\uffff"};
    }

    /**
     * Initializes the UI screen with default values.
     */
    public UiScreen() {
        captionColor = -1;
        acceptKeys = true;
        keypadEnabled = true;
        lastSpriteColor = -1;
        lastIconColor = -1;
        lastKey = -1;
        repeatIndex = 0;
    }

    /**
     * Adds a line to the message list, or appends the text to the last line.
     */
    public final void appendText(String text, boolean append) {
        if (textLines == null) {
            textLines = new Vector();
        }
        if (append && textLines.size() > 0) {
            textLines.setElementAt(new StringBuffer().append(textLines.elementAt(textLines.size() - 1)).append(text).toString(), textLines.size() - 1);
        } else {
            textLines.addElement(text);
        }
        requestRepaintNow();
    }

    /**
     * Adds a new line to the message list.
     */
    public final void setText(String text) {
        appendText(text, false);
    }

    /**
     * Determines if input is allowed.
     *
     * @return true if input is allowed, false otherwise.
     */
    public boolean allowsInput() {
        return false;
    }

    /**
     * Determines whether UI repaint is needed.
     *
     * @return true if repaint is needed, false otherwise.
     */
    protected boolean shouldRepaint() {
        return true;
    }

    /**
     * Leaves the screen on a soft key or left/right key.
     *
     * @param key The key code to handle.
     * @return true if the key was handled, false otherwise.
     */
    protected final boolean handleGameKey(int key) {
        if (key != DeviceInfo.leftSoftKey && key != DeviceInfo.rightSoftKey && keyToAction(key) != 2 && keyToAction(key) != 5) {
            return false;
        }
        ScreenRouter.restoreScreen();
        return true;
    }

    /**
     * Appends text to the last line of the message list.
     */
    public final void appendToLastLine(String text) {
        appendText(text, true);
    }

    /**
     * Handles commands for the UiScreen.
     *
     * @param command The command ID.
     */
    protected void onCommand(int command) {
        if (command == 20101) {
            ScreenRouter.restoreScreen();
        }
    }

    /**
     * Computes label texts and widths for the three soft keys.
     */
    public final void layoutLabels() {
        BitmapFont menuFont = currentFont();
        BitmapFont labelFont = GuiResources.getElementByType(21);
        int barH = this.leftAction == 0 && this.rightAction == 0 && this.centerAction == 0 ? 0 : menuFont.getLineHeight() + 1;
        int captionH = this.caption == null ? 0 : labelFont.getLineHeight();
        if (DeviceInfo.isLandscape && !DeviceInfo.isRotated && captionH == 0 && this.stackDepth <= 0) {
            captionH = labelFont.getLineHeight();
        }
        softBarHeight = barH;
        labelH = captionH;
        leftLabel = this.leftAction == 0 ? null : MenuItem.textOf(this.leftAction);
        rightLabel = this.rightAction == 0 ? null : MenuItem.textOf(this.rightAction);
        centerLabel = this.centerAction == 0 ? null : MenuItem.textOf(this.centerAction);
        if (DeviceInfo.needsSpecialKeys || DeviceInfo.hasSoftInput || DeviceInfo.hasTouchScreen) {
            centerLabel = null;
        }
        leftLabelWidth = leftLabel == null ? 0 : menuFont.measure(leftLabel);
        rightLabelWidth = rightLabel == null ? 0 : menuFont.measure(rightLabel);
        centerLabelWidth = centerLabel == null ? 0 : menuFont.measure(centerLabel);
    }

    /**
     * Computes the centered content box bounds.
     */
    public final void layoutContent() {
        innerX = 0;
        innerY = 0;
        innerW = getScreenWidth();
        innerH = getScreenHeight();
        if (stackDepth >= 1) {
            if (layoutMode != 3) {
                innerH -= softBarHeight;
            }
            int margin = innerW / 10;
            if (stackDepth >= 2) {
                margin /= 2;
            }
            int maxW = innerW - margin * 2;
            int maxH = innerH - margin * 2;
            int boxW = getPreferredWidth();
            int boxH = getPreferredHeight();
            if (layoutMode == 0) {
                if (boxW > 0) {
                    boxW += GuiResources.mid * 2;
                }
                if (boxH > 0) {
                    boxH += GuiResources.mid * 2 + labelH;
                }
            }
            if (boxW <= 0 || boxW > maxW) {
                boxW = maxW;
            }
            if (boxH <= 0 || boxH > maxH) {
                boxH = maxH;
            }
            innerX += (innerW - boxW) / 2;
            innerY += alignMode != 32 ? (innerH - boxH) / 2 : innerH - boxH - softBarHeight / 2;
            innerW = boxW;
            innerH = boxH;
        }
        if (layoutMode == 3) {
            layoutPlain();
            return;
        }
        layoutInner();
    }

    /**
     * Computes the inset content box bounds and the scroll bar position.
     */
    public final void layoutInner() {
        contentW = innerW;
        contentH = innerH;
        contentX = innerX;
        contentY = innerY;
        if (layoutMode != 2) {
            contentW -= GuiResources.mid * 2;
            contentH -= GuiResources.mid * 2;
            contentX += GuiResources.mid;
            contentY += GuiResources.mid;
        }
        if (layoutMode == 1) {
            contentX -= GuiResources.padding;
            contentY -= GuiResources.padding;
            contentW += GuiResources.padding * 2;
            contentH += GuiResources.padding * 2;
        }
        scrollBoxH = contentH;
        if (DeviceInfo.isRotated && stackDepth <= 0) {
            contentW = innerW / 2;
            contentX += DeviceInfo.titleSize;
        } else {
            contentH -= softBarHeight + labelH;
            contentY += labelH;
            if (DeviceInfo.isPocketPc) {
                contentH += softBarHeight;
            } else if (stackDepth >= 1) {
                contentH += softBarHeight;
                if (contentY + contentH > getScreenHeight() - softBarHeight - 2) {
                    contentH = getScreenHeight() - softBarHeight - contentY - 2;
                }
            }
        }
        scrollX = contentX + contentW - GuiResources.maxCount - 1;
        scrollY = contentY;
        trackLength = contentH;
        if (layoutMode != 2) {
            scrollX += GuiResources.padding + 1;
            scrollY -= GuiResources.padding;
            trackLength += GuiResources.padding * 2;
        }
    }

    /**
     * Computes the bare content box bounds used by plain layouts.
     */
    public final void layoutPlain() {
        contentW = innerW;
        contentH = innerH;
        contentX = innerX;
        contentY = innerY;
        scrollBoxH = contentH;
        scrollX = contentX + contentW - GuiResources.maxCount - 1;
        scrollY = contentY;
        trackLength = contentH;
    }

    /**
     * Checks whether translucent pattern drawing is used.
     *
     * @return true if fancy drawing is enabled, false otherwise.
     */
    public static boolean isFancyDraw() {
        if (DeviceInfo.hasAlphaBlend && !DeviceInfo.isWindowsOrLegacy) {
            return true;
        }
        return false;
    }

    /**
     * Cancels any active repeat timer.
     */
    private void cancelTimer() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    /**
     * Resets the hold timer.
     */
    public final void resetHold() {
        hideDeadline = 0;
    }

    /**
     * Allows subclasses to react to field changes.
     */
    public void onUpdate() {
    }

    /**
     * Restarts the caret blink and notifies the subclass.
     */
    private void notifyFieldChanged() {
        idleTicks = 0;
        onUpdate();
    }

    /**
     * Clears the active field.
     */
    public final void clearField() {
        if (field != null) {
            field.clear();
        }
    }

    public void handleEvent(MenuItem item) {
        handleInputModeItem(item);
    }

    /**
     * Routes a command id through the shared event entry point.
     */
    public final void postCommand(int code) {
        handleEvent(new MenuItem(code));
    }

    /**
     * Handles the input mode items of the input menu.
     */
    private boolean handleInputModeItem(MenuItem item) {
        if (item.type >= 9800 && item.type <= 9820) {
            if (field == null) {
                return false;
            }
            setInputMode(item.type - 9800);
            return true;
        }
        return false;
    }

    /**
     * Inserts one candidate character into the field.
     */
    private void insertCandidateChar(int index) {
        if (index >= 0 && index < spellTotal) {
            char ch = spellChars[index];
            field.text.insert(field.caret, ch);
            field.caret++;
            leaveSpellMode();
            notifyFieldChanged();
            return;
        }
    }

    /**
     * Inserts the currently selected candidate character.
     */
    private boolean insertSelectedCandidate() {
        insertCandidateChar(pageIndex * cols + candidateSel);
        return true;
    }

    /**
     * Creates a pattern image: a uniform translucent fill when alpha is supported,
     * otherwise a checkerboard of opaque and transparent pixels.
     *
     * @param color base color (RGB)
     * @param alpha alpha value used on devices with alpha support
     * @param w     width (clamped to 32 on small-image devices)
     * @param h     height (clamped to 32 on small-image devices)
     * @return the created image
     */
    public static Image createPatternImage(int color, int alpha, int w, int h) {
        if (DeviceInfo.isLowResDevice) {
            if (w > 32) {
                w = 32;
            }
            if (h > 32) {
                h = 32;
            }
        }
        int count;
        int[] pixels = new int[count = w * h];
        if (DeviceInfo.hasAlphaBlend) {
            alpha <<= 24;
            for (int k = count - 1; k >= 0; k--) {
                pixels[k] = alpha | color;
            }
        } else {
            for (int k = count - 1; k >= 0; k--) {
                pixels[k] = color | ((k + k / w) % 2 == 0 ? 0xFF000000 : 0);
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * Removes one key from the candidate sequence and recomputes the word list.
     */
    private void deleteSpellKey() {
        int length;
        if ((length = spellBuffer.length()) > 0) {
            spellBuffer.setLength(--length);
        }
        if (length <= 0) {
            leaveSpellMode();
            return;
        }
        if (!tryStartSpell()) {
            leaveSpellMode();
            AppUtil.beep();
        }
    }

    /**
     * Handles backspace across normal input and candidate-list state.
     */
    public final boolean handleBackspace() {
        if (field == null) {
            return false;
        }
        if (spellMode) {
            deleteSpellKey();
        } else if (field.clearTextFlag()) {
            notifyFieldChanged();
        } else {
            if (field.text.length() <= 0) {
                return false;
            }
            boolean composing;
            if ((composing = DeviceInfo.hasImeSupport && field.pendingLength > 0)) {
                resetNativeIme();
                setHint(null);
            }
            if (!composing) {
                if (field.caret > 0) {
                    field.text.deleteCharAt(--field.caret);
                } else {
                    field.text.deleteCharAt(0);
                }
            }
            clearInputState();
            notifyFieldChanged();
        }
        return true;
    }

    /**
     * Paints the dimmed background of the screen, either as stripes or as a shade pattern.
     *
     * @param g The graphics object.
     */
    public final void paintBackground(Graphics g) {
        if (DeviceInfo.isWindowsOrLegacy) {
            paintStripes(g);
            return;
        }
        paintShade(g);
    }

    /**
     * Fills the entire screen with a cached pattern tile in light or dark mode.
     *
     * @param g The graphics object.
     */
    public final void paintShade(Graphics g) {
        int idx;
        int color;
        if (themeDark) {
            idx = 1;
            color = 0;
        } else {
            idx = 0;
            color = 0xFFFFFF;
        }
        if (shadeTiles[idx] == null) {
            shadeTiles[idx] = createPatternImage(color, 128, 128, 128);
        }
        tileImage(g, 0, 0, getScreenWidth(), getScreenHeight(), shadeTiles[idx]);
    }

    /**
     * Paints a diagonal stripe pattern over the screen.
     *
     * @param g The graphics object.
     */
    public final void paintStripes(Graphics g) {
        int w = getScreenWidth();
        int span = w + getScreenHeight();
        g.setColor(themeDark ? 0x000000 : 0xC0C0C0);
        for (int i = 0; i < span; i += 3) {
            g.drawLine(0, i, i, 0);
            g.drawLine(w - i, 0, w, i);
        }
    }

    /**
     * Draws a box filled with a cached translucent pattern (or a plain fill where
     * not supported) and an optional border.
     *
     * @param g The graphics object used for rendering.
     * @param x The x-coordinate of the box's top-left corner.
     * @param y The y-coordinate of the box's top-left corner.
     * @param w The width of the box.
     * @param h The height of the box.
     * @param bgColor The fill color.
     * @param borderColor The border color (negative = no border).
     * @param alpha The alpha of the pattern.
     */
    public final void drawBoxShaded(Graphics g, int x, int y, int w, int h, int bgColor, int borderColor, int alpha) {
        if (isFancyDraw()) {
            if (shadeImage != null && (shadeColor != bgColor || shadeAlpha != alpha)) {
                shadeImage = null;
            }
            if (shadeImage == null) {
                shadeImage = createPatternImage(bgColor, alpha, 64, 64);
                shadeColor = bgColor;
                shadeAlpha = alpha;
            }
            tileImage(g, x, y, w, h, shadeImage);
        } else {
            g.setColor(bgColor);
            g.fillRect(x, y, w, h);
        }
        if (borderColor >= 0) {
            g.setColor(borderColor);
            g.drawRect(x, y, w, h);
        }
    }

    /**
     * Draws a solid box with an optional outline.
     *
     * @param g The graphics object used for rendering.
     * @param fillcolor The fill colour.
     * @param border The outline colour (negative = no outline).
     * @param x The x-coordinate of the box's top-left corner.
     * @param y The y-coordinate of the box's top-left corner.
     * @param w The width of the box.
     * @param h The height of the box.
     */
    public static void fillBox(Graphics g, int fillcolor, int border, int x, int y, int w, int h) {
        g.setColor(fillcolor);
        g.fillRect(x, y, w, h);
        if (border >= 0) {
            g.setColor(border);
            g.drawRect(x, y, w, h);
        }
    }

    /**
     * Draws a box with optional fill, outline and a drop shadow on the right and bottom edges.
     *
     * @param g The graphics object used for rendering.
     * @param fillColor The fill colour (negative = no fill).
     * @param outlineColor The outline colour (negative = no outline).
     * @param shadowColor The drop shadow colour (negative = no shadow).
     * @param alpha When positive, the fill is drawn as a pattern with this alpha.
     * @param x The x-coordinate of the box's top-left corner.
     * @param y The y-coordinate of the box's top-left corner.
     * @param w The width of the box.
     * @param h The height of the box.
     */
    public final void drawFramedBox(Graphics g, int fillColor, int outlineColor, int shadowColor,
                                    int alpha, int x, int y, int w, int h) {
        if (fillColor >= 0) {
            g.setColor(fillColor);
            if (alpha > 0) {
                drawBoxShaded(g, x, y, w, h, fillColor, -1, alpha);
            } else {
                g.fillRect(x, y, w, h);
            }
        }
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawRect(x, y, w, h);
        }
        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            g.drawLine((x + w) + 1, y + 1, (x + w) + 1, (y + h) + 1);
            g.drawLine((x + w) + 1, (y + h) + 1, x + 1, (y + h) + 1);
        }
    }

    /**
     * Draws a "..." busy box centered on the screen.
     *
     * @param g The graphics object used for rendering.
     */
    public final void paintEllipsis(Graphics g) {
        String s = "...";
        BitmapFont font = GuiResources.getElementByType(21);
        int screenW = getScreenWidth();
        int screenH = getScreenHeight();
        int nTextWidth = font.measure(s);
        int h = font.getLineHeight();
        int boxWidth = nTextWidth + 12 + h;
        int boxHeight = h + 12;
        int boxX = (screenW - boxWidth) / 2;
        int boxY = (screenH - boxHeight) / 2;
        g.setColor(colorBackground);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(colorText);
        g.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
        g.drawRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
        font.drawString(g, s, (boxX + (boxWidth / 2)), (boxY + (boxHeight / 2)), 3);
    }

    /**
     * Draws the backlight button sprite at the bottom of the screen.
     *
     * The sprite is recoloured to colorText whenever that colour changes. After drawing,
     * backlightButtonW/backlightButtonX/backlightButtonY hold the button bounds.
     *
     * @param g The graphics object used for rendering.
     */
    public final void paintBacklightButton(Graphics g) {
        if (!DeviceInfo.hasTouchScreen) {
            return;
        }
        SpriteSheet sprite = cachedSprite;
        if (lastSpriteColor != colorText) {
            if ((sprite = GuiResources.getSprite7()) != null) {
                sprite = new SpriteSheet(sprite, 0, colorText);
            }
            cachedSprite = sprite;
            lastSpriteColor = colorText;
        }
        if (sprite == null) {
            return;
        }
        int w = sprite.frameWidth + 4;
        int h = sprite.frameHeight + 2;
        int x = getScreenWidth() / 2 - w / 2;
        int y = getScreenHeight() - h;
        if (keypadIconW > 0) {
            x = keypadIconX + keypadIconW;
        }
        if (keypadEnabled || pressing) {
            int c;
            if ((c = hoverArea == 15 ? colorHighlightFill : -1) >= 0) {
                fillBox(g, c, -1, x, y, w, h);
            }
            sprite.drawFrame(g, x + 2, y + 1, themeMode == 2 ? 1 : 0, false, 20);
        }
        backlightButtonX = x;
        backlightButtonY = y;
        backlightButtonW = w;
    }

    /**
     * Draws a text field: background, frame, the visible part of the text, the
     * selection, the input mode button, the "# = mode" hint, the caret and the
     * multi-tap hint.
     *
     * @param g The graphics object used for rendering.
     * @param font The font to use for text.
     * @param item The TextItem to draw.
     * @param useLabel Whether to show the item's label instead of its text.
     */
    public final void paintField(Graphics g, BitmapFont font, TextItem item, boolean useLabel) {
        String value = useLabel ? item.displayText : item.text.toString();
        boolean editable = item.focused || !useLabel;
        boolean numeric = (item.flags & 0x1000000f) == 3;
        int x = item.boxX;
        int y = item.boxY;
        int w = item.boxW;
        int h = item.boxH;
        g.setColor(colorFieldFillAlt);
        g.fillRect(x, y, w, h);
        if (item.focused) {
            g.setColor(colorFocusFrame);
            g.drawRect(x - 1, y - 1, w + 2, h + 2);
        } else {
            g.setColor(colorFieldFrame);
        }
        g.drawRect(x, y, w, h);
        if (value != null) {
            int end = value.length();
            int stop;
            int start;
            if (!editable || (item.flags & 0x2000) != 0 || !numeric) {
                start = 0;
                int textW = 0;
                for (stop = 0; stop < end && (textW += font.charAdvance(value.charAt(stop))) < w; stop++) {
                }
                item.caretX = 0;
            } else {
                // Scroll the visible window so that the caret stays inside the field
                stop = item.caret;
                int textW;
                if (item.caret > 0) {
                    textW = 0;
                    for (start = item.caret - 1; start >= 0 && (textW += font.charAdvance(value.charAt(start))) < w; start--) {
                    }
                    start++;
                } else {
                    start = 0;
                    stop = 0;
                    textW = 0;
                }
                if (textW < w) {
                    for (; stop < end && (textW += font.charAdvance(value.charAt(stop))) < w; stop++) {
                    }
                }
                int caretX = font.measureRange(value, start, item.caret - start);
                item.caretX = item.boxX + caretX + 2;
                if (item.pendingLength > 0) {
                    int selected;
                    if ((selected = item.caret - start) > item.pendingLength) {
                        selected = item.pendingLength;
                    }
                    if (item.caret - selected >= 0) {
                        int selectedW = font.measureRange(value, item.caret - selected, selected);
                        fillBox(g, colorSelectionFill, -1, item.caretX - selectedW, y + 1, selectedW + 1, h - 1);
                    }
                }
            }
            g.setColor(colorFieldFrame);
            font.drawString(g, value.substring(start, stop), x + 2, y + 2, 20);
        }
        if (editable && stackDepth < 0) {
            int buttonSize;
            if (hasModeButton() && numeric) {
                buttonSize = item.boxH;
                int buttonX = item.boxX + item.boxW - buttonSize;
                int buttonY = item.boxY;
                fillBox(g, hoverArea == 13 ? colorHighlightFill : normalFill, colorText, buttonX, buttonY, buttonSize, buttonSize);
                Image icon;
                if ((icon = GuiResources.getImage15()) != null) {
                    g.drawImage(icon, buttonX + buttonSize / 2, buttonY + buttonSize / 2, 3);
                }
            } else {
                buttonSize = 0;
            }
            if (value.length() == 0 && DeviceInfo.deviceModel != 901 && (!DeviceInfo.hasFullTextInput || DeviceInfo.hasImeSupport)) {
                if (Storage.pollInterval < 2) {
                    int hintW = item.boxW - buttonSize - 3;
                    int hintX = 3 + item.boxX + hintW / 2;
                    int hintY = 2 + item.boxY;
                    g.setColor(16711680);
                    String hint = new StringBuffer().append(InputMethodManager.fallbackMode ? "# (2 sec.) = " : "# = ")
                            .append(InputMethodManager.getModeName(currentMode)).toString();
                    if (font.measure(hint) + 6 < hintW) {
                        Storage.pollInterval = 1;
                        font.getSubFont().drawString(g, hint, hintX, hintY, 17);
                    }
                }
            } else if (Storage.pollInterval == 1) {
                Storage.pollInterval = 2;
            }
            paintCursor(g, item);
            paintInputHint(g, item);
        }
    }

    /**
     * Draws a single red message line and returns the height consumed.
     */
    public final int drawAlertLine(Graphics g, String text) {
        return drawWrappedText(g, text, null, 16711680, colorMenuText, -1, 25, 0, false);
    }

    /**
     * Draws the corner triangle button in the top-right corner of the screen.
     *
     * @param g The graphics object used for rendering.
     */
    public final void paintCornerButton(Graphics g) {
        if (!DeviceInfo.isTouchUiq) {
            return;
        }
        int w = getScreenWidth();
        g.setColor(hoverArea == 14 ? colorHighlightFill : normalFill);
        g.fillTriangle(w - GuiResources.gridRows, 0, w, 0, w, GuiResources.gridRows);
        g.setColor(colorText);
        g.drawLine(w - GuiResources.gridRows, 0, w, GuiResources.gridRows);
    }

    /**
     * Draws the current input mode label in a small box in the middle of the soft key bar.
     *
     * @param g the graphics context
     */
    public final void paintImeLabel(Graphics g) {
        if (!DeviceInfo.isRotated && !DeviceInfo.isPocketPc) {
            if (!keypadEnabled) {
                return;
            }
            if (DeviceInfo.hasTouchScreen) {
                return;
            }
            if (DeviceInfo.hasFullTextInput && !DeviceInfo.hasImeSupport) {
                return;
            }
            if (centerAction != 0) {
                return;
            }
            int cx = getScreenWidth() / 2;
            BitmapFont font = GuiResources.getElementByType(25);
            String label;
            if ((label = imeLabel) != null) {
                int w = font.measure(label) + 4;
                int h;
                if ((h = font.getContentHeight() + 4) > softBarHeight - 4) {
                    h = softBarHeight - 4;
                }
                int x = cx - w / 2;
                int y = getScreenHeight() - (softBarHeight + h) / 2;
                fillBox(g, normalFill, textColor, x, y, w, h);
                g.setColor(textColor);
                font.drawString(g, label, x + 2, y + h / 2 + 1, 6);
            }
            return;
        }
    }

    /**
     * Draws the candidate input popup: the list of matching words and, below it,
     * the row of candidate characters numbered 1-9 with page arrows.
     *
     * @param g the graphics context
     */
    private void paintSpellList(Graphics g) {
        if (!spellMode) {
            return;
        }
        if (dirty) {
            paintBackground(g);
        }
        BitmapFont wordFont = GuiResources.getElementByType(26);
        BitmapFont charFont = GuiResources.getElementByType(3);
        int wordRowHeight = wordFont.getLineHeight();
        int charH = charFont.getLineHeight();
        int rowW = contentW + GuiResources.padding * 2;
        int rowX = contentX - GuiResources.padding;
        int rowH = wordRowHeight + charH + 8;
        int rowY = contentY + contentH - rowH;
        // Measure the widest word candidate to size the list box
        int maxW = 0;
        for (int i = 0; i < candidateLen; i++) {
            int tw = wordFont.measure(candidates[i]);
            if (maxW < tw) {
                maxW = tw;
            }
        }
        int listW = maxW + (wordFont.measure(" * ") + GuiResources.padding * 2);
        int listX = contentX + (contentW - listW) / 2;
        int listH = candidateLen * wordRowHeight;
        int itemY = contentY + (rowY - contentY - listH) / 2;
        fillBox(g, colorSelectFill, colorSelectText, listX, itemY, listW, listH);
        for (int i = 0; i < candidateLen; i++) {
            int c;
            if (i == candidateIndex) {
                fillBox(g, colorSelectText, -1, listX, itemY, listW, wordRowHeight);
                c = colorTextHighlight;
            } else {
                c = colorSelectText;
            }
            g.setColor(c);
            wordFont.drawString(g, candidates[i], listX + GuiResources.padding, itemY, 20);
            if (candidateFlags[i] != 0) {
                g.setColor(16711680);
                wordFont.drawString(g, "*", listX + listW - GuiResources.padding, itemY, 24);
            }
            itemY += wordRowHeight;
        }
        fillBox(g, colorSelectFill, colorText, rowX, rowY, rowW, rowH);
        int arrowH;
        int arrowW = arrowH = 2 * charH / 3;
        int cellX = rowX + (rowW - cols * candidateW - arrowW - 2) / 2;
        for (int i = 0; i < cols; i++) {
            int c;
            if (i == candidateOffset + candidateSel && spellTotal > 0) {
                fillBox(g, colorSelectText, -1, cellX, rowY, candidateW, rowH);
                c = colorTextHighlight;
            } else {
                c = colorSelectText;
            }
            g.setColor(c);
            BitmapFont keyFont;
            (keyFont = GuiResources.getElement(3, c)).drawChar(g, (char) (i + 49), cellX + candidateW / 2 - 2, rowY + 4, 17);
            if (i >= candidateOffset && i < candidateOffset + candidateCount) {
                wordFont.drawChar(g, spellChars[pageIndex * cols + i - candidateOffset], cellX + candidateW / 2, rowY + rowH - 4, 33);
            }
            cellX += candidateW;
        }
        g.setColor(colorText);
        int arrowX = rowX + rowW - 4;
        if (pageIndex > 0) {
            drawArrow(g, arrowX, rowY + 4, arrowW / 2, arrowH, false);
        }
        if (pageIndex + 1 < pageCount) {
            drawArrow(g, arrowX, rowY + rowH - 4, arrowW / 2, -arrowH, false);
        }
    }

    /**
     * Draws the scroll bar on the right edge of the content box; on touch devices
     * with up/down buttons and a draggable thumb.
     *
     * @param g The graphics object used for rendering.
     * @param index The current scroll position.
     * @param count The maximum scroll position.
     */
    public final void paintScrollBar(Graphics g, int index, int count) {
        this.scrollIndex = index;
        this.scrollItems = count;
        if (this.scrollItems <= 0) {
            return;
        }
        fillRoundBox(g, normalFill, textColor, scrollX, scrollY, GuiResources.maxCount, trackLength, GuiResources.middleBack);
        if (DeviceInfo.hasTouchScreen) {
            int half = GuiResources.maxCount / 2;
            int quarter = GuiResources.maxCount / 4;
            int trackTop = scrollY + GuiResources.maxCount;
            int trackSpan = trackLength - GuiResources.maxCount * 2;
            thumbLength = trackSpan / (this.scrollItems + 1);
            if (thumbLength < GuiResources.maxCount) {
                thumbLength = GuiResources.maxCount;
            }
            if (pressArea == 4) {
                thumbPos = scrollThumbPos;
            } else {
                thumbPos = trackTop + this.scrollIndex * (trackSpan - thumbLength) / this.scrollItems;
            }
            int thumbMid = scrollY + thumbPos - scrollY + thumbLength / 2;
            if (pressArea == 7) {
                fillBox(g, colorHighlightFill, -1, scrollX, scrollY, GuiResources.maxCount, thumbMid - scrollY);
            }
            if (pressArea == 8) {
                fillBox(g, colorHighlightFill, -1, scrollX, thumbMid, GuiResources.maxCount, scrollY + trackLength - thumbMid);
            }
            fillRoundBox(g, pressArea == 5 ? colorHighlightFill : normalFill, textColor, scrollX, scrollY, GuiResources.maxCount, GuiResources.maxCount, GuiResources.middleBack);
            g.setColor(pressArea == 5 ? colorHeaderFill : textColor);
            drawArrow(g, scrollX + half, scrollY + quarter, quarter, half, false);
            fillRoundBox(g, pressArea == 6 ? colorHighlightFill : normalFill, textColor, scrollX, scrollY + trackLength - GuiResources.maxCount, GuiResources.maxCount, GuiResources.maxCount, GuiResources.middleBack);
            g.setColor(pressArea == 6 ? colorHeaderFill : textColor);
            drawArrow(g, scrollX + half, scrollY + trackLength - quarter, quarter, -half, false);
            fillRoundBox(g, pressArea == 4 ? colorHighlightFill : normalFill, textColor, scrollX, thumbPos, GuiResources.maxCount, thumbLength, GuiResources.middleBack);
        } else {
            thumbPos = scrollY + this.scrollIndex * trackLength / (this.scrollItems + 1);
            thumbLength = trackLength / (this.scrollItems + 1);
            fillRoundBox(g, colorScrollThumb, textColor, scrollX, thumbPos, GuiResources.maxCount, thumbLength, GuiResources.middleBack);
        }
    }

    /**
     * Draws the up/down scroll indicators in the soft key bar.
     *
     * @param g The graphics object used for rendering.
     */
    public final void paintScrollTrack(Graphics g) {
        if (!scrollVisible) {
            return;
        }
        if (!DeviceInfo.isRotated && !DeviceInfo.isPocketPc) {
            if (centerAction != 0) {
                return;
            }
            if (imeLabel != null) {
                return;
            }
            int pos = scrollPos;
            int max = scrollRange;
            int x = getScreenWidth() / 2;
            int y = getScreenHeight() - softBarHeight + 1;
            int w = softBarHeight / 3;
            int h = softBarHeight / 2 - 2;
            if (keypadIconW > 0) {
                x = keypadIconX - w - 4;
            } else if (backlightButtonW > 0) {
                x = backlightButtonX - w - 4;
            }
            int downColor;
            int upColor = downColor = colorScrollArrow;
            if (max > 0) {
                if (pos > 0) {
                    upColor = colorAccentDim;
                }
                if (pos < max) {
                    downColor = colorAccentDim;
                }
            }
            g.setColor(upColor);
            drawArrow(g, x, y, w, h, false);
            int downY = y + (softBarHeight - 2);
            g.setColor(downColor);
            drawArrow(g, x, downY, w, -h, false);
            return;
        }
    }

    /**
     * Draws the 4x4 on-screen keypad in the bottom-left corner of the content box.
     *
     * @param g The graphics object used for rendering.
     */
    public final void paintKeypad(Graphics g) {
        if (keypadShown && keypadEnabled && DeviceInfo.needsSpecialKeys && acceptKeys) {
            BitmapFont sbFont = GuiResources.getElementByType(25);
            BitmapFont mainFont = GuiResources.getElement(3, colorText);
            int cellPx = contentX + GuiResources.padding;
            int y = contentY + contentH - GuiResources.padding - 96;
            if (contentH == 0) {
                y = getScreenHeight() - GuiResources.padding - 96;
            }
            fillBox(g, normalFill, -1, cellPx, y, 96, 96);
            if (selectedKey >= 0 && hoverArea == 17) {
                int col = selectedKey % 4;
                int row = selectedKey / 4;
                fillBox(g, colorHighlightFill, -1, cellPx + col * 24, y + row * 24, 24, 24);
            }
            g.setColor(colorText);
            for (int i = 0; i <= 4; i++) {
                g.drawLine(cellPx + i * 24, y, cellPx + i * 24, y + 96);
            }
            for (int i = 0; i <= 4; i++) {
                g.drawLine(cellPx, y + i * 24, cellPx + 96, y + i * 24);
            }
            for (int col = 0; col < 4; col++) {
                for (int row = 0; row < 4; row++) {
                    int cx = cellPx + col * 24;
                    int cy = y + row * 24;
                    String label;
                    if ((label = keyLabels[col + row * 4]) != null) {
                        char first = label.charAt(0);
                        String rest = label.substring(1);
                        switch (first) {
                            case '\b':
                                sbFont.drawChar(g, 'C', cx + 12, cy + 12, 3);
                                break;
                            case '\uffff':
                                if (field != null) {
                                    sbFont.drawChar(g, 'I', cx + 12, cy + 12, 3);
                                }
                                break;
                            default:
                                sbFont.drawChar(g, first, cx + 4, cy + 24 - 2, 32 | 4);
                                mainFont.drawString(g, rest, cx + 24 - 2, cy + 2, 8 | 16);
                                break;
                        }
                    }
                }
            }
            keypadX = cellPx;
            keypadY = y;
            keyCellWidth = 24;
            keyCellHeight = 24;
            return;
        }
    }

    /**
     * Draws the keypad toggle icon at the bottom of the screen.
     *
     * The icon is recoloured to colorText whenever that colour changes. After drawing,
     * keypadIconW/keypadIconX/keypadIconY hold the icon bounds.
     *
     * @param g The graphics object used for rendering.
     */
    public final void paintKeypadIcon(Graphics g) {
        if (!DeviceInfo.needsSpecialKeys && !DeviceInfo.hasSoftInput) {
            return;
        }
        Image icon = iconImage;
        if (lastIconColor != colorText) {
            icon = GuiResources.getImage14();
            try {
                icon = AppUtil.replaceColor(icon, 0, colorText, false, null);
            } catch (Throwable ex) {
            }
            iconImage = icon;
            lastIconColor = colorText;
        }
        if (icon == null) {
            return;
        }
        int iW = icon.getWidth() + 4;
        int iH = icon.getHeight() + 2;
        int iX = getScreenWidth() / 2 - iW / 2;
        int y = getScreenHeight() - iH;
        SpriteSheet sprite;
        if ((sprite = GuiResources.getSprite7()) != null) {
            iX -= (sprite.frameWidth + 4) / 2;
        }
        if (keypadEnabled || pressing) {
            int c;
            if ((c = hoverArea == 16 ? colorHighlightFill : keypadShown && acceptKeys ? 0xC0C0C0 : -1) >= 0) {
                fillBox(g, c, -1, iX, y, iW, iH);
            }
            g.drawImage(icon, iX + 2, y + 1, 20);
        }
        keypadIconX = iX;
        keypadIconY = y;
        keypadIconW = iW;
    }

    /**
     * Draws a text row across the content box and returns the height consumed
     * (row height plus one divider row).
     *
     * @param g The graphics object used for rendering.
     * @param text The text; a leading '\u0003' adds an icon, a newline splits off a right-aligned part.
     * @param rightText Right-hand text, or null.
     * @param fillColor The row background color.
     * @param textColor The text color.
     * @param lineColor The divider color (negative = no divider).
     * @param fontType The font type.
     * @param style 0 = single line, 1 = two centered lines, 2 = wrapped, 3 = tab with description.
     * @param atBottom Whether the row is placed at the bottom of the content box.
     */
    public final int drawWrappedText(Graphics g, String text, String rightText, int fillColor, int textColor, int lineColor, int fontType, int style, boolean atBottom) {
        int lowerY = 0;
        Image img = null;
        BitmapFont font = GuiResources.getElement(fontType, textColor);
        int leftInset = DeviceInfo.titleSize + 1;
        int rightInset = DeviceInfo.iconSize + 1 + GuiResources.bufferCount;
        if (fontType <= 18) {
            leftInset += 2;
            if (GuiResources.screenWidth >= 180) {
                leftInset += GuiResources.milsToPixels(5);
                rightInset += GuiResources.milsToPixels(5);
            }
        }
        if (DeviceInfo.isRotated && contentW == getScreenWidth() && DeviceInfo.titleSize == 0) {
            leftInset = rightInset;
        }
        if (text.startsWith("\u0003")) {
            text = text.substring(1);
            if ((img = GuiResources.getImage12()) != null) {
                leftInset += img.getWidth() + 2;
            }
        }
        int secondX;
        int firstX = secondX = this.contentX + leftInset;
        int w = contentW - leftInset - rightInset;
        if (fontType <= 18) {
            w += 2;
        }
        // Try smaller fonts until both parts fit
        if (rightText != null && font.measure(text) + font.measure(rightText) > w && fontType == 13) {
            for (fontType = 19; fontType < 26 && (font = GuiResources.getElement(fontType, textColor)).measure(text) + font.measure(rightText) > w; fontType++) {
            }
        }
        int newline;
        String first;
        String rest;
        if ((newline = text.indexOf(10)) >= 0) {
            first = text.substring(0, newline);
            rest = text.substring(newline + 1);
        } else {
            first = text;
            rest = "";
        }
        String second = rest;
        if (rightText != null) {
            second = rightText;
        }
        int firstW = font.measure(first);
        int secondW = font.measure(second);
        int lineH = font.getLineHeight() + 1;
        int textH;
        switch (style) {
            case 1:
                textH = lineH * 2;
                break;
            case 2:
                textH = lineH * BitmapFont.countLines(text, font, w - 1);
                break;
            case 3:
                if (firstW + secondW < w - 1) {
                    first = new StringBuffer().append(first).append(second).toString();
                    second = "";
                    style = 0;
                }
                textH = lineH;
                first = first.trim();
                firstW = font.measure(first) + 4;
                break;
            default:
                textH = lineH;
                break;
        }
        if (fontType <= 18) {
            textH += 2;
        }
        int imgH;
        if (img != null && textH < (imgH = img.getHeight() + 2)) {
            textH = imgH;
        }
        g.setColor(fillColor);
        int y;
        if (atBottom) {
            y = contentY + (contentH - textH);
        } else {
            y = contentY;
            if (hasTopBar()) {
                int barH = GuiResources.milsToPixels(20);
                y += barH;
                g.fillRect(this.contentX, contentY, contentW + 1, barH + 1);
            }
        }
        g.fillRect(this.contentX, y, contentW + 1, textH + 1);
        if (img != null) {
            g.drawImage(img, firstX - 2, y + 1, 24);
        }
        if (style != 3) {
            if (lineColor >= 0) {
                g.setColor(lineColor);
                g.drawLine(this.contentX, y + textH, this.contentX + contentW, y + textH);
            }
        } else {
            lowerY = y + textH + 1;
            g.fillRect(this.contentX, lowerY, firstW, textH + 1);
            if (lineColor >= 0) {
                g.setColor(lineColor);
                g.drawLine(this.contentX, lowerY + textH, this.contentX + firstW, lowerY + textH);
                g.drawLine(this.contentX + firstW, lowerY + textH, this.contentX + firstW, y + textH);
                g.drawLine(this.contentX + firstW, y + textH, this.contentX + contentW, y + textH);
            }
        }
        g.setColor(textColor);
        switch (style) {
            case 1:
                if (firstW > w || secondW > w) {
                    String joined = new StringBuffer().append(first).append(" ").append(second).toString();
                    first = font.truncate(joined, w, true);
                    second = font.truncate(joined.substring(first.length()), w, false);
                    firstW = font.measure(first);
                    secondW = font.measure(second);
                }
                if (firstW < w) {
                    firstX += (w - firstW) / 2;
                }
                if (secondW < w) {
                    secondX += (w - secondW) / 2;
                }
                if (firstX > secondX) {
                    firstX = secondX;
                } else {
                    secondX = firstX;
                }
                font.drawString(g, first, firstX, y + 1, 20);
                font.drawString(g, second, secondX, y + 1 + lineH, 20);
                break;
            case 2:
                BitmapFont.wrapText(text, g, font, firstX + 1, y + 1, w - 1, textH, 0, null, 20, false);
                break;
            case 3:
                font.drawString(g, font.truncate(second, w, false), firstX, y + 1, 20);
                font.drawString(g, first, this.contentX, lowerY + 1, 20);
                break;
            default: {
                String shown = font.truncate(first, w, false);
                if (second.length() > 0) {
                    font.drawString(g, shown, firstX, y + 1, 20);
                    font.drawString(g, second, firstX + w - 1, y + 1, 24);
                    break;
                }
                int shownW;
                if ((shownW = font.measure(shown)) < w) {
                    firstX += (w - shownW) / 2;
                }
                font.drawString(g, shown, firstX, y + 1, 20);
                break;
            }
        }
        return textH + 1;
    }

    /**
     * Draws a single message line in the menu colors.
     *
     * @param g The graphics object used for rendering.
     * @param text The string to draw.
     */
    public final int drawMenuLine(Graphics g, String text) {
        return drawWrappedText(g, text, null, colorMenuFill, colorMenuText, -1, 25, 0, false);
    }

    /**
     * Draws the blinking caret inside the active text field.
     *
     * @param g The graphics object used for rendering.
     * @param item The TextItem whose caret is drawn.
     */
    public final void paintCursor(Graphics g, TextItem item) {
        if (field == null) {
            return;
        }
        if (!Storage.hasOverlay && !spellMode) {
            if ((item.flags & 0x2000) != 0) {
                return;
            }
            if (idleTicks < 2) {
                g.setColor(colorFieldFrame);
                g.drawLine(item.caretX, item.boxY + 1, item.caretX, item.boxY + item.boxH - 1);
            }
            return;
        }
    }

    /**
     * Draws the multi-tap character hint above the active text field, highlighting
     * the character currently chosen.
     *
     * @param g The graphics object used for rendering.
     * @param item The TextItem to draw the hint for.
     */
    public final void paintInputHint(Graphics g, TextItem item) {
        if (field != null && this.hintText != null) {
            BitmapFont font = GuiResources.getElementByType(25);
            String hint = this.hintText;
            int hintWidth = font.measure(hint) + 8;
            int hintHeight = font.getLineHeight() + 3;
            int hintX = item.boxX + item.boxW - 2 - hintWidth;
            int hintY = item.boxY - item.boxH + 3;
            fillBox(g, colorSelectFill, colorSelectText, hintX, hintY, hintWidth - 1, hintHeight - 1);
            hintX += 4;
            hintY += 2;
            for (int i = 0; i < hint.length(); i++) {
                char ch = hint.charAt(i);
                int color;
                if (i == repeatIndex && lastKey >= 0) {
                    fillBox(g, colorSelectText, -1, hintX, hintY - 2, font.charAdvance(ch) + 1, hintHeight - 1);
                    color = colorTextHighlight;
                } else {
                    color = colorSelectText;
                }
                g.setColor(color);
                font.drawChar(g, ch, hintX, hintY, 20);
                hintX += font.charAdvance(ch);
            }
            return;
        }
    }

    /**
     * Draws the message list over the whole screen, newest lines at the bottom,
     * shifted by lineScroll.
     *
     * @param canvas the graphics context
     */
    public final void paintMessages(Graphics canvas) {
        if (textLines == null) {
            return;
        }
        int w = getScreenWidth();
        int h = getScreenHeight();
        fillBox(canvas, colorBackground, -1, 0, 0, w, h);
        BitmapFont font;
        int lineH = (font = GuiResources.getElementByType(26)).getLineHeight();
        canvas.setColor(colorText);
        int startY = h;
        int idx;
        for (idx = textLines.size() - 1; idx >= 0 && (startY -= lineH * BitmapFont.countLines((String) textLines.elementAt(idx), font, w)) > 0; idx--) {
        }
        int first;
        if ((first = idx + 1 - lineScroll) < 0) {
            first = 0;
        }
        int endY = 0;
        for (int i = first; i < textLines.size(); i++) {
            if ((endY += lineH * BitmapFont.wrapText((String) textLines.elementAt(i), canvas, font, 0, endY, w, 0, 0, null, 20, false)) > h) {
                return;
            }
        }
    }

    /**
     * Fills a rectangular region by repeating an image tile; partial tiles at
     * the right and bottom edges are drawn with drawRegion.
     *
     * @param g The graphics object used for rendering.
     * @param x The destination x position.
     * @param y The destination y position.
     * @param w The destination width.
     * @param h The destination height.
     * @param image The image tile to repeat.
     */
    public static void tileImage(Graphics g, int x, int y, int w, int h, Image image) {
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        for (int tx = 0; tx < w; tx += imgW) {
            for (int ty = 0; ty < h; ty += imgH) {
                int dw = w - tx;
                if (dw > imgW) {
                    dw = imgW;
                }
                int dh = h - ty;
                if (dh > imgH) {
                    dh = imgH;
                }
                if (dw == imgW && dh == imgH) {
                    g.drawImage(image, x + tx, y + ty, 20);
                } else {
                    g.drawRegion(image, 0, 0, dw, dh, 0, x + tx, y + ty, 20);
                }
            }
        }
    }

    /**
     * Draws the soft key labels in the layout of the current device.
     *
     * @param g The graphics object used for rendering.
     * @param colorOverride Label color to use, or negative for the default colors.
     */
    public final void paintChrome(Graphics g, int colorOverride) {
        if (stackDepth == 0) {
            return;
        }
        if (DeviceInfo.isRotated) {
            paintSoftKeysRotated(g);
            return;
        }
        if (DeviceInfo.isLandscape) {
            paintSoftKeysCompact(g);
            return;
        }
        paintSoftKeys(g, colorOverride);
    }

    /**
     * Draws the soft key labels stacked at the right edge when the display is rotated.
     *
     * @param g The graphics object used for rendering.
     */
    private void paintSoftKeysRotated(Graphics g) {
        BitmapFont font = currentFont();
        int w = getScreenWidth();
        int rowH = getScreenHeight() / 4;
        int y = (rowH - font.getLineHeight()) / 2;
        if (DeviceInfo.deviceModel != 171) {
            y += rowH;
        }
        if (rightLabel != null) {
            g.setColor(!rightDimmed && !busyState ? hoverArea == 11 ? colorHighlightFill : colorText : colorDisabledText);
            font.drawString(g, rightLabel, w - 4, y, 24);
        }
        if (leftLabel != null) {
            g.setColor(!leftDimmed && !busyState ? hoverArea == 9 ? colorHighlightFill : colorText : colorDisabledText);
            font.drawString(g, leftLabel, w - 4, y + rowH, 24);
        }
        if (DeviceInfo.defaultVisible) {
            String label;
            if (this.centerLabel != null) {
                g.setColor(!centerDimmed && !busyState ? hoverArea == 10 ? colorHighlightFill : colorText : colorDisabledText);
                label = this.centerLabel;
            } else {
                if (!GameCanvas.exitRequested || this instanceof MainMenuScreen) {
                    return;
                }
                g.setColor(!centerDimmed && !busyState ? colorText : colorDisabledText);
                label = MenuItem.textOf(1);
            }
            font.drawString(g, label, w - 4, y + 2 * rowH, 24);
        }
    }

    /**
     * Draws the soft key labels along the bottom of the screen.
     */
    private void paintSoftKeys(Graphics g, int highlight) {
        BitmapFont font = currentFont();
        int w = getScreenWidth();
        int y = getScreenHeight() - bottomMargin;
        if (!DeviceInfo.isPocketPc) {
            if (rightLabel != null) {
                g.setColor(!rightDimmed && !busyState ? highlight >= 0 ? highlight : hoverArea == 11 ? colorHighlightFill : colorText : colorDisabledText);
                font.drawString(g, rightLabel, w - GuiResources.topSpace, y - 1, 40);
            }
            if (leftLabel != null) {
                g.setColor(!leftDimmed && !busyState ? highlight >= 0 ? highlight : hoverArea == 9 ? colorHighlightFill : colorText : colorDisabledText);
                font.drawString(g, leftLabel, GuiResources.topSpace, y - 1, 36);
            }
            if (centerLabel != null) {
                BitmapFont liteFont = GuiResources.getElementByType(22);
                g.setColor(!centerDimmed && !busyState ? highlight >= 0 ? highlight : hoverArea == 10 ? colorHighlightFill : colorText : colorDisabledText);
                liteFont.drawString(g, centerLabel, w / 2, y - 1, 33);
            }
        }
    }

    /**
     * Draws the soft key labels in the top-right and bottom-right corners (landscape).
     */
    private void paintSoftKeysCompact(Graphics g) {
        BitmapFont font = currentFont();
        int x = getScreenWidth();
        int sh = getScreenHeight();
        if (DeviceInfo.isTouchUiq) {
            x -= GuiResources.gridRows;
        }
        if (rightLabel != null) {
            g.setColor(!rightDimmed && !busyState ? hoverArea == 11 ? colorHighlightFill : colorText : colorDisabledText);
            font.drawString(g, rightLabel, x - 1, 1, 24);
        }
        if (leftLabel != null) {
            g.setColor(!leftDimmed && !busyState ? hoverArea == 9 ? colorHighlightFill : colorText : colorDisabledText);
            font.drawString(g, leftLabel, x - 1, sh - 1, 40);
        }
    }

    /**
     * Paints the frame, the caption and the soft key labels.
     */
    public final void paintAll(Graphics g) {
        paintFrame(g, dirty, contentX, contentY, contentW, contentH, -1, stackDepth);
        paintCaption(g);
        paintChrome(g, -1);
    }

    /**
     * Draws a frame inset from the outer box by GuiResources.mid.
     */
    public final void paintFrameSimple(Graphics g, boolean filled, int fillClr) {
        paintFrame(g, filled, GuiResources.mid, GuiResources.mid, innerW - 2 * GuiResources.mid,
                innerH - 2 * GuiResources.mid, fillClr, 0);
    }

    /**
     * Draws the frame around the given box, optionally filling it and the outer box.
     *
     * @param g The graphics object used for rendering.
     * @param filled Whether the backgrounds are filled.
     * @param x The x-coordinate of the box.
     * @param y The y-coordinate of the box.
     * @param w The width of the box.
     * @param h The height of the box.
     * @param fillClr The fill color (negative = default color).
     * @param borderMode When 1 or more, the soft key bar is filled; when 0 or more, the outer box is outlined.
     */
    public final void paintFrame(Graphics g, boolean filled, int x, int y, int w, int h, int fillClr, int borderMode) {
        boolean rectMode;
        if (!(rectMode = layoutMode == 1)) {
            x -= GuiResources.padding;
            y -= GuiResources.padding;
            w += GuiResources.padding * 2;
            h += GuiResources.padding * 2;
        }
        if (filled) {
            if (fillClr < 0) {
                fillClr = normalBorder;
                if (borderMode >= 1 && !DeviceInfo.isRotated) {
                    fillBox(g, normalFill, -1, 0, getScreenHeight() - softBarHeight, getScreenWidth(), softBarHeight);
                }
            }
            fillBox(g, normalFill, -1, innerX, innerY, innerW, innerH);
            g.setColor(fillClr);
            if (rectMode) {
                g.fillRect(x, y, w, h);
            } else {
                g.fillRoundRect(x, y, w, h, GuiResources.middleBack, GuiResources.middleBack);
            }
        }
        g.setColor(textColor);
        if (rectMode) {
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        } else {
            g.drawRoundRect(x, y, w, h, GuiResources.middleBack, GuiResources.middleBack);
        }
        if (borderMode >= 0) {
            g.drawRect(innerX - 1, innerY - 1, innerW + 1, innerH + 1);
            g.drawRect(innerX - 1, innerY - 1, innerW + 2, innerH + 2);
        }
    }

    /**
     * Draws the caption text at the top of the outer box.
     */
    public final void paintCaption(Graphics g) {
        if (caption == null) {
            return;
        }
        BitmapFont font = GuiResources.getElementByType(21);
        g.setColor(captionColor >= 0 ? captionColor : colorText);
        String str;
        int x;
        int y;
        if (DeviceInfo.isRotated && stackDepth <= 0) {
            str = font.truncate(caption, innerW - GuiResources.topSpace - DeviceInfo.titleSize, false);
            x = contentX + contentW + GuiResources.mid + GuiResources.padding;
            y = GuiResources.topSpace;
        } else if (DeviceInfo.isLandscape && stackDepth <= 0) {
            int available = innerW - GuiResources.topSpace - DeviceInfo.titleSize;
            str = font.truncate(caption, available - (rightLabelWidth + GuiResources.topSpace), false);
            x = innerX + GuiResources.topSpace + DeviceInfo.titleSize;
            y = innerY;
        } else {
            str = font.truncate(caption, innerW - GuiResources.topSpace - DeviceInfo.titleSize, false);
            if (DeviceInfo.titleSize > 0 && innerX == 0 && stackDepth <= 0) {
                font.drawString(g, str, innerX + innerW - GuiResources.topSpace, innerY + 1, 24);
                return;
            }
            x = innerX + GuiResources.topSpace;
            y = innerY;
        }
        font.drawString(g, str, x, y + 1, 20);
    }

    /**
     * Leaves the candidate input mode.
     */
    private void leaveSpellMode() {
        spellMode = false;
        dirty = true;
        requestRepaintNow();
    }

    /**
     * Fills a rounded rectangle and draws its outline.
     *
     * @param g The graphics object used for rendering.
     */
    public static void fillRoundBox(Graphics g, int fillClr, int borderClr,
                                    int x, int y, int w, int h, int r) {
        g.setColor(fillClr);
        if (DeviceInfo.exactRoundRects) {
            g.fillRoundRect(x, y, w, h, r, r);
        } else {
            g.fillRoundRect(x, y, w + 1, h + 1, r, r);
        }
        g.setColor(borderClr);
        g.drawRoundRect(x, y, w, h, r, r);
    }

    /**
     * Draws a filled arrow triangle with its tip at (x, y) out of single lines,
     * pointing horizontally when {@code vertical} is set and vertically otherwise.
     */
    public static void drawArrow(Graphics g, int x, int y, int w, int h, boolean vertical) {
        int dir = 1;
        if (vertical) {
            if (w < 0) {
                dir = -1;
            }
            for (int v = 0; v * dir <= w * dir; v += dir) {
                int d = v * h / w;
                g.drawLine(x + v, y - d, x + v, y + d);
            }
            return;
        }
        if (h < 0) {
            dir = -1;
        }
        for (int v = 0; v * dir <= h * dir; v += dir) {
            int d = v * w / h;
            g.drawLine(x + d, y + v, x - d, y + v);
        }
    }

    /**
     * Inserts text into the active field, keeping only the first maxLength characters
     * when the text is too long.
     */
    public final void insertFieldText(String s) {
        if (field.maxLength > 0 && s.length() > field.maxLength) {
            s = s.substring(0, field.maxLength);
        }
        field.setText(s, true);
        notifyFieldChanged();
    }

    /**
     * Replaces the pending multi-tap character with the key's digit.
     */
    private void commitDigit() {
        field.clearTextFlag();
        if (lastKey >= 0 && !keyPending) {
            keyPending = true;
            field.text.setCharAt(field.caret - 1, InputMethodManager.digitKeys[lastKey].charAt(0));
            clearInputState();
            notifyFieldChanged();
        }
    }

    /**
     * Inserts the candidate character numbered by the pressed digit key.
     */
    private boolean pickCandidateByKey(int key) {
        int i;
        if ((i = key - 49 - candidateOffset) >= 0 && i < candidateCount) {
            insertCandidateChar(pageIndex * cols + i);
            return true;
        }
        return true;
    }

    public static int getLabelHeight() {
        return GuiResources.getElementByType(21).getLineHeight() + 1;
    }

    private BitmapFont currentFont() {
        return GuiResources.getElementByType(compactFont ? 19 : 21);
    }

    public static int getScreenHeight() {
        return ScreenRouter.canvas.getHeight();
    }

    public static int mapKey(int key) {
        return InputMethodManager.mapKey(key);
    }

    public int getLightDuration() {
        return 0;
    }

    /**
     * Determines which screen area lies under a pointer position.
     *
     * @return the area id (0 = none, 1 = frame, 2 = content, 3 = outside the box, 4-8 = scroll bar,
     * 9-11 = soft keys, 12-13 = text field, 14 = corner, 15 = backlight button, 16 = keypad icon, 17 = keypad)
     */
    protected final int hitTest(int x, int y) {
        int area;
        if ((area = hitCorner(x, y)) != 0) {
            return area;
        }
        if ((area = hitBacklightButton(x, y)) != 0) {
            return area;
        }
        if ((area = hitKeypadIcon(x, y)) != 0) {
            return area;
        }
        if ((area = hitKeypad(x, y)) != 0) {
            return area;
        }
        if (spellMode) {
            return 0;
        }
        if ((area = hitSoftKeys(x, y)) != 0) {
            return area;
        }
        if ((area = hitScrollBar(x, y)) != 0) {
            return area;
        }
        if ((area = hitField(x, y)) != 0) {
            return area;
        }
        if (contentW != 0 && contentH != 0) {
            if (x > contentX && x < contentX + contentW && y > contentY && y < contentY + contentH) {
                return 2;
            }
            if (stackDepth > 0 && (x < innerX || x > innerX + innerW || y < innerY || y > innerY + innerH)) {
                return 3;
            }
            return 1;
        }
        return 2;
    }

    protected final int hitSoftKeys(int x, int y) {
        if (!DeviceInfo.isPocketPc && softBarHeight != 0) {
            int minW = contentW / 4;
            int leftW = leftLabelWidth != 0 && leftLabelWidth < minW ? minW : leftLabelWidth;
            int rightW = rightLabelWidth != 0 && rightLabelWidth < minW ? minW : rightLabelWidth;
            int centerW = centerLabelWidth != 0 && centerLabelWidth < minW ? minW : centerLabelWidth;
            if (DeviceInfo.isLandscape) {
                int right = contentX + contentW - (DeviceInfo.isTouchUiq ? GuiResources.gridRows : 0);
                if (y <= softBarHeight && rightAction != 0 && x >= right - rightW) {
                    return 11;
                }
                if (y >= getScreenHeight() - softBarHeight && leftAction != 0 && x >= right - leftW) {
                    return 9;
                }
            } else {
                if (y <= getScreenHeight() - softBarHeight - bottomMargin) {
                    return 0;
                }
                if (leftAction != 0 && x <= contentX + leftW) {
                    return 9;
                }
                if (rightAction != 0 && x >= contentX + contentW - rightW) {
                    return 11;
                }
                if (centerAction != 0) {
                    int centerX = contentX + (contentW - centerW) / 2;
                    if (x >= centerX && x < centerX + centerW) {
                        return 10;
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    protected final int hitField(int x, int y) {
        if (field == null) {
            return 0;
        }
        if (x >= field.boxX && x <= field.boxX + field.boxW && y >= field.boxY && y <= field.boxY + field.boxH) {
            if (x > field.boxX + field.boxW - field.boxH && DeviceInfo.deviceModel != 901) {
                return 13;
            }
            return 12;
        }
        return 0;
    }

    protected final int hitCorner(int x, int y) {
        if (!DeviceInfo.isTouchUiq) {
            return 0;
        }
        int edge = getScreenWidth() - (GuiResources.gridRows - y);
        if (y <= GuiResources.gridRows + 4 && x >= edge - 4) {
            return 14;
        }
        return 0;
    }

    protected final int hitKeypad(int x, int y) {
        if (keypadShown && keypadEnabled && keyCellWidth != 0 && keyCellHeight != 0 && DeviceInfo.needsSpecialKeys) {
            if (x >= keypadX && x < keypadX + 4 * keyCellWidth && y >= keypadY && y < keypadY + 4 * keyCellHeight) {
                int key = (x - keypadX) / keyCellWidth + 4 * ((y - keypadY) / keyCellHeight);
                if (selectedKey != key) {
                    selectedKey = key;
                    requestRepaintNow();
                }
                return 17;
            }
            return 0;
        }
        return 0;
    }

    protected final int hitKeypadIcon(int x, int y) {
        if (keypadIconW == 0) {
            return 0;
        }
        if (y >= keypadIconY && x >= keypadIconX && x <= keypadIconX + keypadIconW) {
            return 16;
        }
        return 0;
    }

    protected final int hitBacklightButton(int x, int y) {
        if (backlightButtonW == 0) {
            return 0;
        }
        if (y >= backlightButtonY && x >= backlightButtonX && x <= backlightButtonX + backlightButtonW) {
            return 15;
        }
        return 0;
    }

    protected final int hitScrollBar(int x, int y) {
        if (scrollItems <= 0) {
            return 0;
        }
        if (x >= scrollX && x <= scrollX + GuiResources.maxCount && y >= scrollY && y <= scrollY + trackLength) {
            if (y >= thumbPos && y <= thumbPos + thumbLength) {
                return 4;
            }
            if (y < scrollY + GuiResources.maxCount) {
                return 5;
            }
            if (y > scrollY + trackLength - GuiResources.maxCount) {
                return 6;
            }
            if (y < thumbPos) {
                return 7;
            }
            if (y > thumbPos + thumbLength) {
                return 8;
            }
            return 0;
        }
        return 0;
    }

    protected int getPreferredHeight() {
        return 0;
    }

    protected int getPreferredWidth() {
        return 0;
    }

    /**
     * Maps a key code to a game action; Enter keys map to FIRE, soft keys and other
     * character keys to 0.
     */
    public static int keyToAction(int key) {
        if (key != DeviceInfo.leftSoftKey && key != DeviceInfo.rightSoftKey) {
            if (key > 0) {
                if (key != 10 && key != 13) {
                    return 0;
                }
                return 8;
            }
            int gameAction;
            try {
                gameAction = ScreenRouter.canvas.getGameAction(key);
            } catch (Throwable e) {
                gameAction = 0;
            }
            return gameAction;
        }
        return 0;
    }

    public final int getRowHeight(int fontType) {
        int h = GuiResources.getElementByType(fontType).getLineHeight() + 1;
        if (fontType <= 18) {
            h += 3;
        }
        if (hasTopBar()) {
            h += GuiResources.milsToPixels(20);
        }
        return h;
    }

    public static int lineCountFor(int style) {
        if (style != 1 && style != 2) {
            return 1;
        }
        return 2;
    }

    public final String getFieldText() {
        if (field != null) {
            return field.text.toString();
        }
        return "";
    }

    public static int getScreenWidth() {
        return ScreenRouter.canvas.getWidth();
    }

    public static boolean hasModeButton() {
        if (DeviceInfo.hasTouchScreen && DeviceInfo.deviceModel != 901) {
            return true;
        }
        return false;
    }

    protected void onLayoutChanged() {
    }

    protected final void invalidate() {
        dirty = true;
        onLayoutChanged();
    }

    /**
     * Replaces the pending hint text in the field with the given string.
     */
    protected final void setHint(String str) {
        this.hintText = str;
        if (field != null) {
            if (field.pendingLength > 0) {
                field.text.delete(field.caret - field.pendingLength, field.caret);
                field.caret -= field.pendingLength;
                field.pendingLength = 0;
            }
            if (str != null) {
                field.text.insert(field.caret, str);
                field.pendingLength = str.length();
                field.caret += field.pendingLength;
            }
            notifyFieldChanged();
        }
        requestRepaintNow();
    }

    /**
     * Refreshes the input mode label when the native input mode has changed.
     */
    protected final void syncImeMode() {
        int imeMode;
        if ((imeMode = DisplayExt.getImeMode()) == imeModeValue) {
            return;
        }
        imeModeValue = imeMode;
        updateImeLabel();
        requestRepaintNow();
    }

    public final boolean isCurrentAndShown() {
        return ScreenRouter.canvas.isShownCurrent(this);
    }

    public final boolean isCharKey(int key) {
        if (key > 0 && keyToAction(key) == 0) {
            return true;
        }
        return false;
    }

    public static boolean useRightSoftKeys() {
        boolean z = DeviceInfo.hasTouchScreen || DeviceInfo.isRotated;
        return StringResources.usesDefault() ^ Storage.swapSoftKeys ^ z;
    }

    public static boolean isDigitKey(int key) {
        if (key >= 48 && key <= 57) {
            return true;
        }
        return false;
    }

    public final boolean isShown() {
        return ScreenRouter.canvas.isCurrent(this);
    }

    protected void onKeyAction(int key, boolean repeated) {
        if (!repeated) {
            if (submenu != null) {
                handleBackKey(key);
                return;
            }
            ScreenRouter.restoreScreen();
        }
    }

    public final boolean handleFieldKey(int key, boolean repeated) {
        if (field == null) {
            return false;
        }
        if (key == DeviceInfo.functionKey) {
            openInputMenu();
        }
        if (spellMode) {
            return handleSpellKey(key, repeated);
        }
        if (DeviceInfo.hasFullTextInput) {
            return handleDirectKey(key);
        }
        return handleMultiTapKey(key, repeated);
    }

    public final boolean handleMultiTapKey(int key, boolean repeated) {
        switch (keyToAction(key)) {
            case 2:
                return moveCaret(-1);
            case 5:
                return moveCaret(1);
            default:
                if (isCharKey(key)) {
                    if (repeated && key >= 48 && key <= 57 && currentMode != 1 && currentMode != 4) {
                        commitDigit();
                        return true;
                    }
                    if (!repeated && (currentMode == 4 ? spellKey(key) : multiTap(key))) {
                        return true;
                    }
                    switch (key) {
                        case 35:
                            if (!repeated && openHelp()) {
                                return true;
                            }
                            openInputMenu();
                            return true;
                        case 42:
                            return false;
                        default:
                            break;
                    }
                }
                return false;
        }
    }

    public final boolean handleDirectKey(int key) {
        switch (keyToAction(key)) {
            case 2:
                return moveCaret(-1);
            case 5:
                return moveCaret(1);
            default:
                if (isCharKey(key)) {
                    insertDirect(key);
                    return true;
                }
                return false;
        }
    }

    public final boolean handleSpellKey(int key, boolean repeated) {
        switch (keyToAction(key)) {
            case 1:
                return movePage(-1);
            case 2:
                return moveCandidate(-1);
            case 5:
                return moveCandidate(1);
            case 6:
                return movePage(1);
            case 8:
                return insertSelectedCandidate();
            default:
                if (isCharKey(key)) {
                    if (repeated && key >= 49 && key <= 57) {
                        return pickCandidateByKey(key);
                    }
                    switch (key) {
                        case 35:
                            if (repeated) {
                                openInputMenu();
                            } else {
                                nextCandidateWord();
                            }
                            return true;
                        case 42:
                        case 48:
                        case 49:
                            nextCandidateWord();
                            return true;
                        default:
                            spellKey(key);
                            return true;
                    }
                }
                return false;
        }
    }

    protected void onHoldKey() {
    }

    /**
     * Checks whether a key has an action of its own when held.
     */
    public final boolean isHoldKey(int key) {
        if (!DeviceInfo.hasFullTextInput) {
            key = mapKey(key);
        }
        if (key != 42 && key != 35) {
            if (key == DeviceInfo.functionKey) {
                return true;
            }
            if (spellMode && key >= 49 && key <= 57) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static boolean hasTopBar() {
        if (!DeviceInfo.showsTopBar) {
            return false;
        }
        if (!BacklightController.isFree()) {
            return true;
        }
        return false;
    }

    private boolean moveCaret(int step) {
        if (field != null && (field.flags & 0x2000) == 0) {
            if (StringResources.usesDefault()) {
                step = -step;
            }
            int pos = field.caret + step;
            int length = field.text.length();
            if (pos > length) {
                pos = length;
            }
            if (pos < 0) {
                pos = 0;
            }
            if (pos != field.caret || lastKey >= 0) {
                field.caret = pos;
                resetInput();
                dirty = true;
                requestRepaintNow();
            }
            return true;
        }
        return false;
    }

    private boolean moveCandidate(int step) {
        candidateSel += step;
        if (candidateSel >= candidateCount) {
            if (pageIndex + 1 < pageCount) {
                movePage(1);
            } else {
                candidateSel = candidateCount - 1;
            }
        }
        if (candidateSel < 0) {
            if (pageIndex > 0) {
                movePage(-1);
            } else {
                candidateSel = 0;
            }
        }
        requestRepaintNow();
        return true;
    }

    private boolean movePage(int step) {
        pageIndex += step;
        // Load more candidate characters when the next page is not filled yet
        if (pageIndex * cols + cols >= spellTotal) {
            spellTotal += InputMethodManager.decodeMore(candidates[candidateIndex], false, spellTotal, 2 * cols, spellChars);
            pageCount = (spellTotal + cols - 1) / cols;
        }
        if (pageIndex >= pageCount) {
            pageIndex = pageCount - 1;
        }
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        updateCandidates();
        requestRepaintNow();
        return true;
    }

    private void nextCandidateWord() {
        selectCandidate(candidateIndex + 1);
    }

    protected void onHideTransient() {
    }

    protected void onHide() {
    }

    /**
     * Paints the whole screen.
     */
    protected final void paint(Graphics g) {
        if (!fullRedraw) {
            dirty = true;
        }
        scrollVisible = false;
        updateTheme();
        updateColors();
        layoutLabels();
        layoutContent();
        if (!spellMode || dirty) {
            paintContent(g);
        }
        if (stackDepth != 0) {
            paintCornerButton(g);
            paintKeypadIcon(g);
            paintBacklightButton(g);
            paintKeypad(g);
            paintScrollTrack(g);
            paintImeLabel(g);
            paintSpellList(g);
            if (busyState) {
                paintEllipsis(g);
            }
        } else if (!hidden) {
            paintBackground(g);
        }
        layoutPending = false;
        dirty = false;
    }

    protected void paintContent(Graphics g) {
        paintMessages(g);
    }

    protected final void pointerPressed(int x, int y) {
        pressing = true;
        int area = hitTest(x, y);
        boolean first;
        if (first = pressArea == 0) {
            pressArea = area;
        } else if (area != pressArea) {
            area = 0;
        }
        if (hoverArea != area) {
            hoverArea = area;
            requestRepaintNow();
        }
        switch (pressArea) {
            case 2:
                if (first) {
                    onPress(x, y);
                }
                onPointerDrag(x, y);
                return;
            case 4: {
                // Dragging the scroll thumb
                if (first) {
                    pressOffset = y - thumbPos;
                }
                int top = scrollY + GuiResources.maxCount;
                int range = trackLength - GuiResources.maxCount * 2 - thumbLength;
                int offset;
                if ((offset = y - pressOffset - top) < 0) {
                    offset = 0;
                }
                if (offset > range) {
                    offset = range;
                }
                if (!first && scrollThumbPos == top + offset) {
                    return;
                }
                scrollThumbPos = top + offset;
                setScroll(scrollItems * offset / range);
                requestRepaintNow();
                break;
            }
            case 5:
                startRepeat(-1);
                return;
            case 6:
                startRepeat(1);
                return;
            case 7:
                startRepeat(-5);
                return;
            case 8:
                startRepeat(5);
                return;
            default:
                break;
        }
    }

    protected final void pointerReleased(int x, int y) {
        pressing = false;
        if (pressArea == hoverArea) {
            switch (pressArea) {
                case 2:
                    onSelect(x, y);
                    break;
                case 3:
                    onOutsideTap();
                    break;
                case 9:
                    onCommand(leftAction);
                    break;
                case 10:
                    onCommand(centerAction);
                    break;
                case 11:
                    onCommand(rightAction);
                    break;
                case 13:
                    startTextEdit();
                    break;
                case 14:
                    ScreenRouter.toggleFullScreen();
                    break;
                case 15:
                    BacklightController.toggleSchedule();
                    break;
                case 16:
                    toggleKeypad();
                    break;
                case 17:
                    pressKeypadKey();
                    break;
                default:
                    break;
            }
        }
        requestRepaintNow();
        cancelTimer();
        hoverArea = 0;
        pressArea = 0;
    }

    /**
     * Performs the on-screen keypad key under the pointer.
     */
    public final void pressKeypadKey() {
        if (selectedKey >= 0 && keyLabels[selectedKey] != null) {
            char ch;
            switch (ch = keyLabels[selectedKey].charAt(0)) {
                case '\uffff':
                    openInputMenu();
                    break;
                default:
                    if (ch >= '0' && ch <= '9' && field != null) {
                        handleMultiTapKey(ch, false);
                        break;
                    }
                    keyPressed(ch, false);
                    break;
            }
        }
        selectedKey = -1;
    }

    protected final void keyPressed(int key, boolean repeated) {
        cancelTimer();
        if (scrollMessages(key)) {
            return;
        }
        if (!handleSpecialKey(key)) {
            if (key == DeviceInfo.clearKey) {
                onCommand(5);
                return;
            }
            if (key == DeviceInfo.secondaryKey) {
                onCommand(19);
                return;
            }
            if (repeated) {
                onKeyAction(key, true);
            } else {
                if (!spellMode) {
                    if (key == DeviceInfo.leftSoftKey && leftAction != 0) {
                        onCommand(leftAction);
                        return;
                    }
                    if (key == DeviceInfo.rightSoftKey && rightAction != 0) {
                        onCommand(rightAction);
                        return;
                    }
                    if (key == DeviceInfo.selectKey && centerAction != 0) {
                        onCommand(centerAction);
                        return;
                    }
                    if (key == DeviceInfo.okKey && enterAction != 0) {
                        onCommand(enterAction);
                        return;
                    }
                }
                onKeyAction(key, false);
            }
        }
    }

    protected final void handleKeyRelease(int key) {
        onHoldKey();
    }

    public final boolean handleBackKey(int key) {
        if (key != backSoftKey) {
            return false;
        }
        return dismissSubmenu();
    }

    /**
     * Handles control characters such as backspace, tab, Enter and Escape.
     */
    protected final boolean handleSpecialKey(int key) {
        if (!isCharKey(key)) {
            return false;
        }
        switch (key) {
            case 8:
                onCommand(5);
                return true;
            case 9:
                onCommand(20100);
                return true;
            case 10:
            case 13:
                if (enterAction != 0) {
                    onCommand(enterAction);
                    return true;
                }
                return false;
            case 27: {
                if (backAction != 0) {
                    onCommand(backAction);
                } else {
                    if (submenu != null) {
                        dismissSubmenu();
                        return true;
                    }
                    onCommand(20101);
                }
                return true;
            }
            case 127:
                onCommand(5);
                return true;
            case 59432:
            case 59440:
                return true;
            default:
                if (key < 32) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Multi-tap input: repeated presses of the same key cycle through its characters.
     */
    private boolean multiTap(int key) {
        keyPending = false;
        field.clearTextFlag();
        int index = InputMethodManager.keyToDigit(key);
        String chars;
        if ((chars = InputMethodManager.getKeyText(currentMode, index)) == null) {
            return false;
        }
        if (lastKey == index && currentMode != 1) {
            if (++repeatIndex >= chars.length()) {
                repeatIndex = 0;
            }
            field.text.setCharAt(field.caret - 1, chars.charAt(repeatIndex));
        } else {
            if (field.maxLength > 0 && field.text.length() >= field.maxLength) {
                AppUtil.beep();
                return true;
            }
            repeatIndex = 0;
            field.text.insert(field.caret, chars.charAt(0));
            field.caret++;
        }
        if (currentMode != 1) {
            hintText = chars;
            lastKey = index;
            field.pendingLength = 1;
            hintTimer = TimerJob.scheduleOnce(this, 1250);
        }
        notifyFieldChanged();
        return true;
    }

    /**
     * Inserts the key's character directly into the field.
     */
    private void insertDirect(int key) {
        field.clearTextFlag();
        if (field.maxLength > 0 && field.text.length() >= field.maxLength) {
            AppUtil.beep();
            return;
        }
        if ((field.flags & 0x1000) != 0 && ((key = mapKey(key)) < 48 || key > 57)) {
            AppUtil.beep();
            return;
        }
        field.text.insert(field.caret, (char) key);
        field.caret++;
        resetInput();
        notifyFieldChanged();
    }

    /**
     * Adds a key to the candidate sequence and opens the candidate list.
     */
    private boolean spellKey(int key) {
        keyPending = false;
        if (!spellReady) {
            candidates = new String[16];
            candidateFlags = new int[16];
            spellChars = new char[1024];
            spellBuffer = new StringBuffer();
            spellReady = true;
        }
        if (!spellMode) {
            spellBuffer.setLength(0);
        }
        int length;
        if ((length = spellBuffer.length()) > 16) {
            return true;
        }
        spellBuffer.append((char) key);
        candidateW = GuiResources.getElementByType(26).charAdvance('\u59ae') + 2;
        int rowW = contentW - GuiResources.getElementByType(3).getLineHeight() + 2 * GuiResources.padding;
        cols = rowW / candidateW;
        if (cols < 1) {
            cols = 1;
        }
        if (cols > 9) {
            cols = 9;
        }
        int cellW;
        if ((cellW = rowW / cols) < 2 * candidateW) {
            candidateW = cellW;
        } else {
            candidateW = candidateW * 2;
        }
        if (!tryStartSpell()) {
            spellBuffer.setLength(length);
            candidateLen = InputMethodManager.suggestWords(spellBuffer.toString(), !DeviceInfo.hasFullTextInput, candidates, candidateFlags);
            if (candidateLen <= 0) {
                leaveSpellMode();
            }
            AppUtil.beep();
        }
        return true;
    }

    /**
     * Scrolls the message list with the up/down keys.
     */
    private boolean scrollMessages(int key) {
        if (textLines != null) {
            switch (keyToAction(key)) {
                case 1:
                    lineScroll++;
                    requestRepaintNow();
                    return true;
                case 6:
                    if (lineScroll > 0) {
                        lineScroll--;
                    }
                    requestRepaintNow();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Periodic tick: checks the hold deadline and blinks the caret every fifth tick.
     */
    public final void tick() {
        checkHold();
        if (tickCount++ < 4) {
            return;
        }
        tickCount = 0;
        if (field != null && !spellMode && (field.flags & 0x2000) == 0) {
            if (++idleTicks > 2) {
                idleTicks = 0;
            }
            needsRepaint = true;
            requestRepaintNow();
        }
        onTick();
    }

    protected void onRepeatKey(int step) {
    }

    protected void onOutsideTap() {
    }

    protected void onPointerDrag(int x, int y) {
    }

    protected void onPress(int x, int y) {
    }

    protected void onSelect(int x, int y) {
        if (submenu != null) {
            dismissSubmenu();
            return;
        }
        ScreenRouter.restoreScreen();
    }

    protected void onScrollTick(int pos) {
    }

    /**
     * Requests a repaint if the screen is shown.
     */
    public final void requestRepaint(boolean full) {
        if (isShown()) {
            ScreenRouter.canvas.repaintIfShown(full);
        }
    }

    public final void requestRepaintNow() {
        requestRepaint(false);
    }

    public final void forceRepaint() {
        dirty = true;
        requestRepaintNow();
    }

    public final void requestFullRepaint() {
        requestRepaint(true);
    }

    /**
     * Clears the pending multi-tap state.
     */
    final void clearInputState() {
        lastKey = -1;
        hintText = null;
        hintTimer = null;
        if (field != null && field.pendingLength > 0) {
            field.pendingLength = 0;
            resetNativeIme();
        }
    }

    public final void resetInput() {
        clearInputState();
        spellMode = false;
        idleTicks = 0;
    }

    private static void resetNativeIme() {
        if (!DeviceInfo.hasImeSupport) {
            return;
        }
        DisplayExt.resetIME();
    }

    /**
     * Computes the visible candidate characters of the current page.
     */
    private void updateCandidates() {
        int value;
        if ((value = spellTotal - pageIndex * cols) > cols) {
            value = cols;
        }
        candidateCount = value;
        candidateOffset = (cols - candidateCount + 1) / 2;
        candidateSel = cols / 2 - candidateOffset;
    }

    /**
     * Selects a candidate word and loads its characters.
     */
    private void selectCandidate(int index) {
        if (index < 0 || index >= candidateLen) {
            index = 0;
        }
        candidateIndex = index;
        spellTotal = InputMethodManager.decodeChars(candidates[candidateIndex], false, 0, 2 * cols, spellChars);
        pageCount = (spellTotal + cols - 1) / cols;
        pageIndex = 0;
        updateCandidates();
        requestRepaintNow();
    }

    /**
     * Sets the active text input field.
     *
     * @param item The TextItem to set as active.
     */
    public final void setField(TextItem item) {
        if (field != item) {
            resetInput();
        }
        field = item;
        updateInputMode();
    }

    /**
     * Starts the repeat timer for a held key.
     *
     * @param key The key to repeat.
     */
    public final void startHold(int key) {
        this.repeatKey = key;
        repeatStep = 0;
        if (repeatTimer == null) {
            repeatTimer = TimerJob.scheduleRepeating(this, 50, 250);
        }
    }

    /**
     * Starts the repeat timer scrolling by the given step.
     */
    private void startRepeat(int step) {
        repeatKey = 0;
        this.repeatStep = step;
        if (repeatTimer == null) {
            repeatTimer = TimerJob.scheduleRepeating(this, 50, 250);
        }
    }

    /**
     * Sets the busy state; the busy screen shows disabled labels and an ellipsis box.
     */
    public final void setBusy(boolean busy) {
        if (this.busyState != busy) {
            this.busyState = busy;
            dirty = true;
            requestRepaint(busy);
        }
    }

    /**
     * Sets the current input mode, storing it in the field or in the settings.
     *
     * @param mode the input mode
     */
    private void setInputMode(int mode) {
        if (mode == currentMode) {
            return;
        }
        currentMode = mode;
        if ((field.inputModeSetting & 0x80000000) == 0) {
            if (field.inputModeSetting == 0) {
                Storage.inputMode = currentMode;
                Storage.saveSettings();
            } else {
                field.inputModeSetting = currentMode;
            }
        }
        applyImeMode();
        updateImeLabel();
        resetInput();
        requestRepaintNow();
    }

    public final void applyKey(int key) {
        ScreenRouter.canvas.scheduleIdleTimeout(key, this);
    }

    /**
     * Scrolls to the given position, clamped to the scroll range.
     */
    private void setScroll(int pos) {
        if (pos < 0) {
            pos = 0;
        }
        if (pos >= scrollItems) {
            pos = scrollItems;
        }
        if (pos == scrollIndex) {
            return;
        }
        onScrollTick(pos);
    }

    /**
     * Shows the scroll indicators in the soft key bar.
     *
     * @param pos current scroll position
     * @param size maximum scroll position
     */
    public final void setScrollRange(int pos, int size) {
        scrollVisible = true;
        this.scrollPos = pos;
        this.scrollRange = size;
    }

    public final void appendTextToField(String s) {
        if (field != null) {
            field.setText(s, true);
        }
    }

    /**
     * Sets the caption text and its color.
     */
    public final void setCaption(String text, int color) {
        this.caption = text;
        this.captionColor = color;
        captionText = this.caption;
        requestRepaintNow();
    }

    public final void setCaptionKeep(String s) {
        setCaption(s, captionColor);
    }

    public final void setCaptionFromId(int id) {
        setCaption(StringResources.getString(id), captionColor);
    }

    protected void onCreate() {
    }

    public boolean openHelp() {
        return false;
    }

    /**
     * Opens the input mode menu for the active field.
     */
    private void openInputMenu() {
        if (DeviceInfo.hasImeSupport && Storage.useNativeIme) {
            return;
        }
        if (DeviceInfo.hasFullTextInput && !DeviceInfo.hasImeSupport) {
            return;
        }
        if (field == null) {
            return;
        }
        Storage.pollInterval = 2;
        if (sharedMenu == null) {
            sharedMenu = new ItemList(626, this);
            for (int i = 0; i < InputMethodManager.languageIds.length; i++) {
                MenuItem item = new MenuItem(9800 + InputMethodManager.languageIds[i], -1, StringResources.getString(InputMethodManager.languageNameCodes[i]), 2);
                sharedMenu.addItem(item);
            }
        }
        int mode = (field.inputModeSetting & 0x80000000) == 0 ? 0 : field.inputModeSetting & 0xff;
        for (int i = 0; i < InputMethodManager.languageIds.length; i++) {
            boolean show = mode == 0 || mode == InputMethodManager.languageIds[i];
            sharedMenu.setEnabled(9800 + InputMethodManager.languageIds[i], show);
        }
        sharedMenu.selectExclusive(9800 + currentMode, true);
        sharedMenu.setHidden(9804, !DeviceInfo.hasCjkInput && !Storage.adminMode);
        sharedMenu.show(3);
    }

    /**
     * Initializes the screen when it becomes active.
     */
    protected final void init() {
        hoverArea = 0;
        pressArea = 0;
        layoutPending = true;
        dirty = true;
        ScreenRouter.canvas.setCycleDisabled(interactive);
        updateInputMode();
        resetInput();
        onCreate();
        updateSoftKeys();
        keypadShown &= acceptKeys;
        syncPanel();
    }

    /**
     * Dismisses the submenu.
     *
     * @return true if a submenu was dismissed, false otherwise.
     */
    public boolean dismissSubmenu() {
        if (submenu == null) {
            return false;
        }
        onSubmenuClose();
        submenu.show(1);
        return true;
    }

    /**
     * Synchronizes the keypad state with the device's soft input panel.
     */
    protected final void syncSoftKeyboard() {
        boolean panelShown = false;
        if (DeviceInfo.hasSoftInput) {
            panelShown = DisplayExt.getSoftInputPanel();
        }
        if (keypadShown != panelShown) {
            keypadShown = panelShown;
            requestRepaintNow();
        }
    }

    /**
     * Opens the full-screen editor for the active field.
     */
    final void startTextEdit() {
        field.clearTextFlag();
        TextEditForm.show(field, this);
    }

    /**
     * Handles the multi-tap timeout and the repeat timer.
     *
     * @param timer The timer that fired.
     */
    public void attachTimer(Timer timer) {
        if (timer == hintTimer) {
            clearInputState();
            dirty = true;
            requestRepaintNow();
        }
        if (timer == repeatTimer) {
            if (repeatKey != 0) {
                onRepeatKey(repeatKey);
            }
            if (repeatStep != 0) {
                setScroll(scrollIndex + repeatStep);
            }
        }
    }

    public void onTick() {
    }

    /**
     * Checks the hold deadline and notifies the subclass when it has expired.
     */
    private void checkHold() {
        if (hideDeadline != 0 && hideDeadline - AppUtil.currentTimeMillisInt() <= 0) {
            hideDeadline = 0;
            onHideTransient();
            requestRepaint(false);
        }
    }

    public String toString() {
        return caption;
    }

    /**
     * Shows or hides the on-screen keypad.
     */
    public final void toggleKeypad() {
        acceptKeys = true;
        if (DeviceInfo.needsSpecialKeys) {
            keypadShown = !keypadShown;
            selectedKey = -1;
        } else if (DeviceInfo.hasSoftInput) {
            keypadShown = !DisplayExt.getSoftInputPanel();
        }
        syncPanel();
        requestRepaintNow();
    }

    /**
     * Assigns the soft key actions, swapping sides where required.
     */
    public final void updateSoftKeys() {
        if (useRightSoftKeys()) {
            leftAction = backAction;
            rightAction = leftActionId;
            backSoftKey = DeviceInfo.leftSoftKey;
            actionSoftKey = DeviceInfo.rightSoftKey;
            leftDimmed = backActionDimmed;
            rightDimmed = leftActionDimmed;
        } else {
            leftAction = leftActionId;
            rightAction = backAction;
            actionSoftKey = DeviceInfo.leftSoftKey;
            backSoftKey = DeviceInfo.rightSoftKey;
            leftDimmed = leftActionDimmed;
            rightDimmed = backActionDimmed;
        }
        centerAction = centerActionId;
        centerDimmed = centerActionDimmed;
        if (isCurrentAndShown()) {
            ScreenRouter.canvas.updateSoftKeyLabels(leftAction, rightAction);
        }
    }

    /**
     * Determines the input mode of the active field.
     */
    private void updateInputMode() {
        int mode;
        if (field != null) {
            if (Storage.inputMode == 0) {
                Storage.inputMode = 2;
            }
            mode = field.inputModeSetting == 0 ? Storage.inputMode : field.inputModeSetting & 0xff;
        } else {
            mode = 0;
        }
        currentMode = mode;
        applyImeMode();
        updateImeLabel();
    }

    /**
     * Selects the frame colors for the normal or busy state.
     */
    public final void updateColors() {
        if (busyState) {
            normalFill = colorBackgroundAlt;
            normalBorder = colorInputFillAlt;
            textColor = colorTextInverse;
        } else {
            normalFill = colorBackground;
            normalBorder = colorInputFill;
            textColor = colorText;
        }
    }

    private static void updateImeLabel() {
        String label = null;
        if (currentMode != 0) {
            if (DeviceInfo.hasImeSupport && Storage.useNativeIme) {
                label = DisplayExt.getImeModeText(imeModeValue);
            } else if (DeviceInfo.isOldOs) {
                switch (GameCanvas.cycleIndex) {
                    case 0:
                        label = "abc";
                        break;
                    case 1:
                        label = "ABC";
                        break;
                    default:
                        label = "123";
                        break;
                }
            } else if (currentMode != 0) {
                label = InputMethodManager.getModeName(currentMode);
            }
        }
        imeLabel = label;
    }

    protected void onResume() {
    }

    protected void onSubmenuClose() {
    }

    private static void applyImeMode() {
        if (!DeviceInfo.hasImeSupport) {
            return;
        }
        int mode;
        switch (currentMode) {
            case 0:
                mode = -1;
                break;
            case 1:
                mode = 2;
                break;
            default:
                mode = 0;
                break;
        }
        int value = mode;
        if (!Storage.useNativeIme) {
            value = -1;
        }
        imeModeValue = value;
        DisplayExt.setImeMode(value);
    }

    /**
     * Looks up the candidate words for the key sequence and opens the candidate list.
     *
     * @return true if candidates were found, false otherwise.
     */
    private boolean tryStartSpell() {
        candidateLen = InputMethodManager.suggestWords(spellBuffer.toString(), !DeviceInfo.hasFullTextInput, candidates, candidateFlags);
        if (candidateLen <= 0) {
            return false;
        }
        dirty = true;
        spellMode = true;
        selectCandidate(0);
        requestRepaintNow();
        return true;
    }

    /**
     * Switches the color palette between light and dark themes.
     */
    public final void updateTheme() {
        themeDark = BacklightController.isOn();
        int mode;
        if ((mode = themeDark && !secondaryFlag ? 2 : 1) != themeMode) {
            themeMode = mode;
            dirty = true;
            int a;
            if (mode == 2) {
                colorBackground = 0x000000;
                colorBackgroundAlt = 0x000000;
                colorInputFill = 0x000000;
                colorInputFillAlt = 0x000000;
                colorText = 0x00C000;
                colorTextInverse = 0x008000;
                colorDisabledText = 0x405040;
                colorHighlightFill = 0x0000FF;
                colorAccent = 0x6060FF;
                colorHeaderFill = 0xFFFFFF;
                colorErrorText = 0xFF0000;
                colorHeaderText = 0x00FF00;
                colorBorderDim = 0x304030;
                colorCaret = 0x304030;
                colorTextLabel = 0x203020;
                colorLinkText = 0x00FF00;
                colorTextTitle = 0x003000;
                colorSelectFillAlt = 0x008000;
                colorSelectFill = 0x304020;
                colorSelectionFill = 0x304020;
                colorSelectText = 0x00FF00;
                colorTextHighlight = 0x000000;
                colorScrollThumb = 0x00FF00;
                colorAccentDim = 0x008000;
                colorScrollArrow = 0x304030;
                colorFillLight = 0x008000;
                colorFieldFillAlt = 0x000000;
                colorFieldFrame = 0x00FF00;
                colorFocusFrame = 0x00FF00;
                colorMenuFill = 0x203020;
                colorMenuText = 0x008000;
                colorPanelText = 0x203020;
                a = 0x008000;
            } else {
                colorBackground = 0xFFFFFF;
                colorBackgroundAlt = 0xF0F0F0;
                colorInputFill = 0xF8F8FF;
                colorInputFillAlt = 0xF0F0F0;
                colorText = 0x000000;
                colorTextInverse = 0x000000;
                colorDisabledText = 0xC0C0C0;
                colorHighlightFill = 0x0000FF;
                colorAccent = 0x6060FF;
                colorHeaderFill = 0xFFFFFF;
                colorErrorText = 0xFF0000;
                colorHeaderText = 0x000000;
                colorBorderDim = 0xC0C0C0;
                colorCaret = 0x808080;
                colorTextLabel = 0xC0C0C0;
                colorLinkText = 0x0000FF;
                colorTextTitle = 0xC0C080;
                colorSelectFillAlt = 0xC0C080;
                colorSelectFill = 0xE0E0FF;
                colorSelectionFill = 0xC0C0F0;
                colorSelectText = 0x000000;
                colorTextHighlight = 0xFFFFFF;
                colorScrollThumb = 0x808080;
                colorAccentDim = 0x000000;
                colorScrollArrow = 0xC0C0C0;
                colorFillLight = 0xC0C0C0;
                colorFieldFillAlt = 0xFFFFFF;
                colorFieldFrame = 0x000000;
                colorFocusFrame = 0x0000FF;
                colorMenuFill = 0x0000A0;
                colorMenuText = 0xFFFFFF;
                colorPanelText = 0xFFFF80;
                a = 0x000000;
            }
            themeAlpha = a;
        }
    }

    /**
     * Shows or hides the device's soft input panel to match the keypad state.
     */
    public final void syncPanel() {
        if (DeviceInfo.hasSoftInput) {
            DisplayExt.setSoftInputPanel(keypadShown && acceptKeys);
        }
    }

    /**
     * Sets the interactive state of the UI screen and notifies the canvas if shown.
     *
     * @param interactive The new interactive state.
     */
    public final void setInteractive(boolean interactive) {
        this.interactive = interactive;
        if (isShown()) {
            ScreenRouter.canvas.setCycleDisabled(interactive);
        }
    }

    /**
     * Has the canvas call onResume after delay ms without input while this screen shows; 0 turns
     * the timeout off.
     */
    public final void setIdleTimeout(int delay) {
        ScreenRouter.canvas.scheduleIdleTimeout(delay, this);
    }
}
