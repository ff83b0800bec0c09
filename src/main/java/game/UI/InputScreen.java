/*
 * Base screen that draws a framed body, soft-key labels, a scroll bar, an on-screen keypad and an
 * editable text field, and turns key and pointer events into text editing or commands. Pointer
 * input goes through hitTest to a region code: handlePointer fixes the region on the first call of
 * a press and tracks it while dragging, and handlePointerRelease acts only if the pointer is still
 * in that region. Keys enter at processKey, which maps control and soft keys to command codes for
 * onKeyPressed and passes the rest to onKeyCommitted; text keys go through handleKey to multi-tap,
 * direct or predictive entry on the editor's textBuffer and cursor. schedule compares the firing
 * timer with tapTimer, blinkTimer and scrollTimer to end a multi-tap run, blink the caret or
 * repeat scrolling. The input mode, keypad visibility, symbol menu and the predictive lookup
 * buffers are static, so every screen shares them.
 */
package game.UI;

import game.AppController;
import game.GameUtils;
import game.GuiResources;
import game.PlatformInfo;
import game.RecordStorage;
import game.SCR.MainMenuScreen;
import game.ScheduledTask;
import game.StringResources;
import game.T9Table;
import game.TimerCallback;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InputScreen implements ItemListener, TimerCallback {

    /**
     * Region codes returned by hitTest and kept in hitRegion and pressedRegion; 0 means no region.
     */
    private static final int REGION_MENU = 1;
    private static final int REGION_CONTENT = 2;
    private static final int REGION_THUMB = 3;
    private static final int REGION_ARROW_UP = 4;
    private static final int REGION_ARROW_DOWN = 5;
    private static final int REGION_PAGE_UP = 6;
    private static final int REGION_PAGE_DOWN = 7;
    private static final int REGION_LEFT_LABEL = 8;
    private static final int REGION_CENTER_LABEL = 9;
    private static final int REGION_RIGHT_LABEL = 10;
    private static final int REGION_TEXT_BOX = 11;
    private static final int REGION_TEXT_BUTTON = 12;
    private static final int REGION_HELP = 13;
    private static final int REGION_ICON = 14;
    private static final int REGION_KEY_GRID = 15;

    /**
     * Delays in milliseconds: the pause that ends a multi-tap run, the caret blink period, and the
     * two values passed to startRepeating for scroll and key repeat.
     */
    private static final int TAP_TIMEOUT_MS = 1250;
    private static final int CURSOR_BLINK_MS = 500;
    private static final int PRESS_REPEAT_MS = 50;
    private static final int REPEAT_DELAY_MS = 250;

    /**
     * Values of inputMode; mode menu commands are 9800 plus one of these. T9Table.letters is
     * indexed by inputMode - 1, and setEditor replaces a stored MODE_DEFAULT with MODE_MULTITAP.
     */
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_123 = 1;
    private static final int MODE_MULTITAP = 2;
    private static final int MODE_PREDICTIVE = 8;

    /**
     * Sizes of the shared predictive arrays: words per lookup, buffered candidate characters, and
     * the most candidate cells in one row.
     */
    private static final int MATCH_MAX = 16;
    private static final int BUFFER_SIZE = 1024;
    private static final int MAX_CELLS = 9;

    /**
     * Colors shared by all screens; updateColors switches them between two sets.
     */
    public static int selectedBgColor = 0x00f8f8ff;
    public static int bgColor = 0x00F0F0F0;
    public static int dimBgColor = 0x00808080;

    // On-screen keypad cells: the first char is the key, the rest are its letters.
    // '\b' is the clear key; the last cell opens the input mode menu.
    private static final String[] KEY_LABELS = {"1", "2abc", "3def", "\b", "4ghi", "5jkl", "6mno", null, "7pqrs", "8tuv",
            "9wxyz", null, "*", "0", "#", "\uffff"};

    /**
     * Text field being edited; null means the screen takes no text, and most editing methods then
     * return early.
     */
    public EditableItem editor;
    /**
     * What each scrollTimer tick does: a nonzero repeatDirection steps scrollIndex by that amount,
     * a nonzero repeatKey is sent to onMenuKey.
     */
    private int repeatDirection;
    private int repeatKey;
    /**
     * One repeating timer serves both scroll repeat and key repeat; it is created only when null
     * and cancelled on pointer release and on every processKey call.
     */
    private Timer scrollTimer;

    /**
     * Height of the soft-key bar, set by layoutLabels; 0 when no soft key is set, which also
     * disables hitSoftKey.
     */
    protected int titleHeight;
    /**
     * Soft-key label texts and their pixel widths, resolved by layoutLabels from leftKey,
     * centerKey and rightKey; null and 0 when the key is unset.
     */
    protected String leftLabel;
    protected String centerLabel;
    protected String rightLabel;
    protected int leftLabelWidth;
    protected int centerLabelWidth;
    protected int rightLabelWidth;

    /**
     * Asks paintContent for a full body redraw; paintContent clears it after painting, and in
     * predictive mode the body is skipped unless this is set.
     */
    public boolean needsRedraw = true;

    /**
     * Colors chosen by setColors on each full paint, depending on disabled.
     */
    protected int textColor;
    protected int borderColor;
    protected int lineColor;

    /**
     * Current input mode, shared by all screens.
     */
    private static int inputMode;
    /**
     * Counts blink ticks 0, 1, 2 and back to 0; the caret is drawn only while it is below 2, and
     * each edit resets it to 0 so the caret shows at once.
     */
    private int blinkCount;
    private Timer blinkTimer;
    public boolean blinkTick;

    /**
     * Command code sent to onKeyPressed for the fire key and for Enter (10 or 13); 0 means none.
     */
    protected int enterKey;
    public boolean active;
    /**
     * When true, soft-key labels are drawn grey and setColors picks the dimmed colors.
     */
    protected boolean disabled;

    /**
     * Input mode menu, built on first use and reused by every screen.
     */
    private static ItemList symbolMenu;

    /**
     * Keypad grid geometry recorded by drawKeypad; hitGrid uses it, so the grid cannot be tapped
     * until it has been drawn once (cell size 0).
     */
    protected int cellHeight;
    protected int cellWidth;
    protected int gridLeft;
    protected int gridTop;
    /**
     * Icon badge rectangle recorded by drawIconBadge for hitIcon; iconWidth 0 means no badge has
     * been drawn.
     */
    protected int iconWidth;
    protected int iconLeft;
    protected int iconTop;
    /**
     * Index 0..15 into KEY_LABELS of the keypad cell under the pointer, -1 for none; the cell
     * index is column + 4 * row.
     */
    protected int keyCell;

    /**
     * Digit whose letters are being cycled by repeated presses, -1 when no multi-tap run is open;
     * tapIndex is the position in that digit's letter string.
     */
    private int tapDigit;
    private int tapIndex;
    /**
     * Timer of the latest key tap; only a tick from this exact timer ends the run, so older timers
     * and one cleared to null are ignored.
     */
    private Timer tapTimer;

    /**
     * Command codes of the soft keys, passed to onKeyPressed; 0 means the key is absent.
     */
    protected int leftKey;
    /**
     * List to show when going back; when set, cancel and back go to it instead of popping the
     * screen.
     */
    public ItemList returnList;
    protected int centerKey;

    /**
     * Candidate row layout: pageSize characters on the current page, pageStart empty cells before
     * them so the row is centered, and pageCursor as the selected character within the page.
     */
    private int pageSize;
    private int pageStart;
    private int pageCursor;
    /**
     * Width of one candidate cell, recomputed by predictiveChar on every key.
     */
    private int cellWidthPredictive;
    /**
     * Set once the shared predictive arrays have been allocated.
     */
    private static boolean initialized;
    private int matchCount;
    /**
     * Parallel arrays filled by T9Table.findWords; matchCount entries are valid and a nonzero
     * starred flag draws a red star after the word.
     */
    private static int[] matchStarred;
    private static String[] matchWords;
    private int wordIndex;
    /**
     * True while the word popup and candidate row are shown; many key and pointer paths change
     * behavior on it.
     */
    private boolean predictive;
    /**
     * pageCount pages of cellCount characters each; pageIndex is the one shown.
     */
    private int pageCount;
    private int pageIndex;
    /**
     * Cells in the candidate row, always 1..MAX_CELLS after predictiveChar.
     */
    private int cellCount;
    /**
     * Keys typed for the current predictive lookup; shared by all screens.
     */
    private static StringBuffer keyBuffer;
    /**
     * Number of valid characters in charBuffer for the selected word.
     */
    private int charCount;
    private static char[] charBuffer;

    /**
     * hitRegion is the region where the current press began, 0 when no press; pressedRegion is the
     * highlighted region, set to 0 when the pointer leaves hitRegion.
     */
    protected int hitRegion;
    protected int pressedRegion;
    /**
     * Distance from the thumb top to the grab point, so the thumb does not jump when dragged.
     */
    protected int dragOffset;
    /**
     * Thumb top while dragging; drawScrollBar uses it instead of computing the top from
     * scrollIndex.
     */
    protected int scrollThumbPos;
    protected int rightKey;
    /**
     * Scroll bar geometry from the last drawScrollBar call; hitScrollBar tests against these
     * values.
     */
    protected int thumbHeight;
    protected int thumbTop;
    protected int trackHeight;
    /**
     * Scroll bar origin, set by the layout methods.
     */
    protected int scrollX;
    protected int scrollY;
    /**
     * Values passed to the last drawScrollBar call; a count of 0 or less hides the bar and turns
     * off its hit test.
     */
    protected int scrollCount;
    protected int scrollIndex;
    /**
     * Whether the on-screen keypad is shown, shared by all screens and flipped by toggleKeypad.
     */
    protected static boolean keypadVisible;
    /**
     * Set by the constructor; when false the keypad, icon badge and their hit tests are off.
     */
    protected boolean enabled;
    /**
     * Body rectangle computed by the layout methods and used by drawing and hit testing.
     */
    protected int bodyHeight;
    /**
     * Body height before the soft-key bar and header are subtracted.
     */
    protected int initialHeight;
    protected int bodyWidth;
    protected int bodyX;
    protected int bodyY;
    /**
     * Set once commitPending has replaced the tapped letter, so further key-repeat calls for the
     * same press do nothing; cleared by the next tap or predictive key.
     */
    private boolean confirmPending;
    /**
     * Text lines drawn by the default paintBody; null draws nothing.
     */
    protected Vector lines;
    /**
     * Space kept above the body for the title.
     */
    protected int headerPad;
    protected String title;
    protected int titleColor = 0;

    /**
     * tapDigit -1 means no multi-tap run is open.
     */
    public InputScreen() {
        enabled = true;
        tapDigit = -1;
        tapIndex = 0;
    }

    /**
     * Creates the list on first use and asks for a repaint after each line.
     */
    public final void addLine(String line) {
        if (lines == null) {
            lines = new Vector();
        }
        lines.addElement(line);
        repaint();
    }

    public boolean isScrollable() {
        return false;
    }

    /**
     * Counts as cancel the lightA and lightC keys and any non-positive code whose game action is
     * LEFT or RIGHT; other positive codes never cancel. On a match it pops the screen before
     * returning true.
     */
    protected final boolean isCancelKey(int code) {

        if (code != PlatformInfo.lightA && code != PlatformInfo.lightC && (code > 0 || getGameAction(code) != Canvas.LEFT && getGameAction(code) != Canvas.RIGHT)) {
            return false;
        }
        AppController.popScreen();
        return true;
    }

    /**
     * Default command handler: code 27 pops the screen and every other code is ignored.
     */
    protected void onKeyPressed(int code) {
        if (code == 27) {
            AppController.popScreen();
        }
    }

    /**
     * A one-line soft-key bar appears when any soft key is set; a header line appears when there
     * is a title, and on low-resolution touch devices even without one.
     */
    public final void layoutLabels() {
        BitmapText font = GuiResources.getFont(12);
        int newTitleHeight = 0;
        if (leftKey != 0 || rightKey != 0 || centerKey != 0) {
            newTitleHeight = font.getLineHeight() + 1;
        }
        int newHeaderPad = title != null ? font.getLineHeight() : 0;
        if (PlatformInfo.isTouch) {
            if (!PlatformInfo.isHighRes) {
                if (newHeaderPad == 0) {
                    newHeaderPad = font.getLineHeight();
                }
            }
        }
        titleHeight = newTitleHeight;
        headerPad = newHeaderPad;
        leftLabel = leftKey == 0 ? null : MenuItem.labelOf(leftKey);
        rightLabel = rightKey == 0 ? null : MenuItem.labelOf(rightKey);
        centerLabel = centerKey == 0 ? null : MenuItem.labelOf(centerKey);
        leftLabelWidth = (leftLabel == null) ? 0 : font.measureString(leftLabel);
        rightLabelWidth = (rightLabel == null) ? 0 : font.measureString(rightLabel);
        centerLabelWidth = (centerLabel == null) ? 0 : font.measureString(centerLabel);
    }

    /**
     * Body fills the whole screen, and the scroll bar runs its full height 1 pixel inside the
     * right edge.
     */
    public final void layoutLeftLabel() {

        bodyWidth = getScreenWidth();
        bodyHeight = getScreenHeight();
        bodyX = 0;
        bodyY = 0;

        initialHeight = bodyHeight;

        scrollX = bodyX + bodyWidth - GuiResources.scrollBarWidth - 1;
        scrollY = bodyY;
        trackHeight = bodyHeight;
    }

    /**
     * On high-resolution devices the body is the left half at full height; elsewhere it is full
     * width, shortened by titleHeight and headerPad and shifted down by headerPad. Example:
     * 240x320 with titleHeight 15 and headerPad 14 gives a body at y 14, 240x291. Needs
     * layoutLabels first.
     */
    public final void layoutCenterLabel() {
        int width = getScreenWidth();
        int height = getScreenHeight();
        bodyWidth = width;
        bodyHeight = height;
        bodyX = 0;
        bodyY = 0;
        initialHeight = bodyHeight;
        if (PlatformInfo.isHighRes) {
            bodyWidth = width / 2;
        } else {
            bodyHeight = bodyHeight - titleHeight - headerPad;
            bodyY += headerPad;
        }
        scrollX = bodyX + bodyWidth - GuiResources.scrollBarWidth - 1;
        scrollY = bodyY;
        trackHeight = bodyHeight;
    }

    /**
     * Body inset by margin on every side; the scroll bar sits padding outside the body's right
     * edge and its track extends padding past both ends, matching the frame drawFrame draws
     * padding outside the body.
     */
    public final void layoutFullLabel() {
        int width = getScreenWidth();
        int height = getScreenHeight();
        bodyWidth = width - GuiResources.margin - GuiResources.margin;
        bodyHeight = height - GuiResources.margin - GuiResources.margin;
        bodyX = GuiResources.margin;
        bodyY = GuiResources.margin;
        initialHeight = bodyHeight;
        if (PlatformInfo.isHighRes) {
            bodyWidth = width / 2;
        } else {
            bodyHeight = bodyHeight - titleHeight - headerPad;
            bodyY += headerPad;
        }
        scrollX = bodyX + bodyWidth + GuiResources.padding - GuiResources.scrollBarWidth;
        scrollY = bodyY - GuiResources.padding;
        trackHeight = bodyHeight + GuiResources.padding + GuiResources.padding;
    }

    private void cancelScrollTimer() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    /**
     * Hook called after every text edit through resetCursor.
     */
    public void onTextChanged() {
    }

    /**
     * Restarts the blink cycle so the caret is visible right after an edit, then notifies
     * subclasses.
     */
    private void resetCursor() {
        blinkCount = 0;
        onTextChanged();
    }

    public final void refreshEditor() {
        if (editor != null) {
            editor.clearText();
        }
    }

    /**
     * Menu selections arrive here and are routed to dispatchCommand.
     */
    public void onSelect(MenuItem item) {
        dispatchCommand(item);
    }

    /**
     * Wraps a raw command code as a MenuItem so it takes the same path as a menu selection.
     */
    public final void handleKey(int code) {
        onSelect(new MenuItem(code));
    }

    // Input mode menu commands are 9800 + mode.
    private boolean dispatchCommand(MenuItem command) {
        // The range 9800..9820 covers the mode commands; without an editor it returns false.
        // Example: 9808 sets inputMode to MODE_PREDICTIVE.
        if (command.commandId >= 9800 && command.commandId <= 9820) {
            if (editor == null) {
                return false;
            }
            inputMode = command.commandId - 9800;
            // A selectStart of 0 means the editor forces no mode, so only then is the choice
            // stored as the saved default.
            if (editor.selectStart == 0) {
                RecordStorage.mode = inputMode;
                RecordStorage.saveSettings();
            }
            resetInput();
            repaint();
            return true;
        }
        return false;
    }

    /**
     * Inserts charBuffer[index] at the caret, advances it and leaves predictive mode; indexes
     * outside 0..charCount-1 are ignored.
     */
    private void insertChar(int index) {
        if (index < 0 || index >= charCount) {
            return;
        }
        char c = charBuffer[index];
        editor.textBuffer.insert(editor.cursor, c);
        editor.cursor++;
        resetState();
        resetCursor();
    }

    /**
     * The page-relative cursor becomes an absolute buffer index. Example: cellCount 5, pageIndex
     * 1, pageCursor 2 gives index 7.
     */
    private boolean commitCandidate() {
        insertChar(pageIndex * cellCount + pageCursor);
        return true;
    }

    /**
     * Drops the last typed key and repeats the lookup; with no keys left, or when the shorter
     * sequence matches nothing, predictive mode ends, the latter with a beep.
     */
    private void predictiveBackspace() {
        int len = keyBuffer.length();
        if (len > 0) {
            keyBuffer.setLength(--len);
        }
        if (len <= 0) {
            resetState();
            return;
        }
        if (!startPredictive()) {
            resetState();
            GameUtils.playBeep();
        }
    }

    /**
     * In predictive mode this removes a key, not text. Otherwise it deletes the character before
     * the caret, or the first character when the caret is at 0; it also ends any multi-tap run,
     * and clearing tapTimer makes its pending tick ignored.
     */
    public final void deleteChar() {
        if (editor == null) {
            return;
        }
        if (predictive) {
            predictiveBackspace();
            return;
        }
        if (editor.textBuffer.length() > 0) {
            if (editor.cursor > 0) {
                editor.textBuffer.deleteCharAt(--editor.cursor);
            } else {
                editor.textBuffer.deleteCharAt(0);
            }
            tapDigit = -1;
            tapTimer = null;
            resetCursor();
        }
    }

    /**
     * The item's scrollPos, lastPos, mark and anchor serve as x, y, width and height of the box,
     * the same rectangle hitEditor tests. On keyboard phones a square of side anchor at the right
     * end is the helper button, highlighted while pressed; the multi-tap popup is drawn above the
     * box's right end.
     */
    public final void drawTextField(Graphics g, BitmapText font, EditableItem item) {
        GameUtils.fillBorderedRect(g, 0x00ffffff, 0, item.scrollPos, item.lastPos, item.mark, item.anchor);
        font.drawString(g, editor.textBuffer.toString(), item.scrollPos + 3, item.lastPos + 2, 20);
        if (PlatformInfo.isKeyboardPhone) {
            int gap = item.anchor;
            int gx = item.scrollPos + item.mark - gap;
            int gy = item.lastPos;
            GameUtils.fillBorderedRect(g, pressedRegion == REGION_TEXT_BUTTON ? 0x00ff : textColor, 0, gx, gy, gap, gap);
            Image cursor = GuiResources.getCursorImage();
            if (cursor != null) {
                g.drawImage(cursor, gx + gap / 2, gy + gap / 2, 3);
            }
        }
        drawCursor(g, font, item.scrollPos, item.lastPos, item.anchor);
        drawCandidates(g, item.scrollPos + item.mark - 2, item.lastPos - GuiResources.padding - 4);
    }

    /**
     * Draws, only on Sony-like devices, the top-right corner triangle of side scrollBarWidth that
     * hitHelp tests, highlighted while pressed.
     */
    public final void drawCorner(Graphics g) {
        if (!PlatformInfo.isSonyLike) {
            return;
        }
        int pen = GuiResources.scrollBarWidth;
        int w = getScreenWidth();
        g.setColor(pressedRegion == REGION_HELP ? 0x00ff : textColor);
        g.fillTriangle(w - pen, 0, w, 0, w, pen);
        g.setColor(0);
        g.drawLine(w - pen, 0, w, pen);
    }

    /**
     * Draws the matching words as a popup centered above a band at the bottom of the body; the
     * band holds cellCount numbered cells showing the current page of candidates, plus arrows when
     * other pages exist.
     */
    private void drawPredictive(Graphics g) {
        if (!predictive) {
            return;
        }
        BitmapText font = GuiResources.getFont(15);
        BitmapText fontA = GuiResources.getFont(3);
        BitmapText fontB = GuiResources.getFont(4);
        int lineH = font.getLineHeight();
        int smallH = fontA.getLineHeight();
        int bandW = bodyWidth + GuiResources.padding * 2;
        int bandX = bodyX - GuiResources.padding;
        int bandH = lineH + smallH + 8;
        int bandY = bodyY + bodyHeight - bandH;
        // The widest word sets the popup width, with room added for " * " and padding on both
        // sides.
        int w = 0;
        for (int i = 0; i < matchCount; i++) {
            int ww = font.measureString(matchWords[i]);
            if (w < ww) {
                w = ww;
            }
        }
        int popW = w + (font.measureString(" * ") + GuiResources.padding * 2);
        int popX = bodyX + (bodyWidth - popW) / 2;
        int ph = matchCount * lineH;
        // Centers the popup vertically between the body top and the band.
        int popY = bodyY + (bandY - bodyY - ph) / 2;
        GameUtils.fillBorderedRect(g, 0x00e0e0ff, 0, popX, popY, popW, ph);
        for (int i = 0; i < matchCount; i++) {
            if (i == wordIndex) {
                GameUtils.fillBorderedRect(g, 0, -1, popX, popY, popW, lineH);
                g.setColor(0x00ffffff);
            } else {
                g.setColor(0);
            }
            font.drawString(g, matchWords[i], popX + GuiResources.padding, popY, 20);
            if (matchStarred[i] != 0) {
                g.setColor(0x00ff0000);
                font.drawString(g, "*", popX + popW - GuiResources.padding, popY, 24);
            }
            popY += lineH;
        }
        GameUtils.fillBorderedRect(g, 0x00e0e0ff, 0, bandX, bandY, bandW, bandH);
        int arrowH = 2 * smallH / 3;
        int arrowW = arrowH;
        // Centers the row of cells plus the arrow column within the band.
        int startX = bandX + (bandW - cellCount * cellWidthPredictive - arrowW - 2) / 2;
        for (int i = 0; i < cellCount; i++) {
            BitmapText labelFont;
            if (i == pageStart + pageCursor && charCount > 0) {
                GameUtils.fillBorderedRect(g, 0, -1, startX, bandY, cellWidthPredictive, bandH);
                g.setColor(0x00ffffff);
                labelFont = fontB;
            } else {
                g.setColor(0);
                labelFont = fontA;
            }
            // Cell i is labelled with the digit '1' + i, the key that selectCandidate maps back to
            // this cell.
            labelFont.drawChar(g, (char) (i + '1'), startX + cellWidthPredictive / 2 - 2, bandY + 4, 17);
            // Only cells pageStart..pageStart+pageSize-1 hold a character, so a short last page
            // appears centered.
            if (i >= pageStart && i < pageStart + pageSize) {
                font.drawChar(g, charBuffer[pageIndex * cellCount + i - pageStart], startX + cellWidthPredictive / 2, bandY + bandH - 4, 33);
            }
            startX += cellWidthPredictive;
        }
        g.setColor(0);
        int arrowX = bandX + bandW - 4;
        // The up arrow shows when an earlier page exists and the down arrow when a later one does.
        if (pageIndex > 0) {
            int top = bandY + 4;
            g.fillTriangle(arrowX, top, arrowX - arrowW / 2, top + arrowH, arrowX + arrowW / 2, top + arrowH);
        }
        if (pageIndex + 1 < pageCount) {
            int bottom = bandY + bandH - 4;
            g.fillTriangle(arrowX, bottom, arrowX - arrowW / 2, bottom - arrowH, arrowX + arrowW / 2, bottom - arrowH);
        }
    }

    /**
     * Records pos and count for hit testing and dragging, and draws nothing when count is 0 or
     * less. On keyboard phones it draws arrow buttons at both ends and a thumb at least barWidth
     * tall in the track between them, following the drag position while held. Example: trackLen
     * 200, count 9 gives a 20-pixel thumb, and index 3 puts its top at base + 3 * 180 / 9 = base +
     * 60.
     */
    public final void drawScrollBar(Graphics g, int pos, int count) {
        scrollIndex = pos;
        scrollCount = count;
        if (scrollCount <= 0) {
            return;
        }
        int barWidth = GuiResources.scrollBarWidth;
        int radius = GuiResources.cornerRadius;
        fillRoundBox(g, textColor, lineColor, scrollX, scrollY, barWidth, trackHeight, radius);

        int fill;

        if (PlatformInfo.isKeyboardPhone) {

            int middleX = barWidth / 2;
            int middleY = barWidth / 4;
            int base = scrollY + barWidth;
            int total = scrollY + trackHeight;
            int trackLen = total - base - barWidth;

            thumbHeight = trackLen / (scrollCount + 1);
            if (thumbHeight < barWidth) {
                thumbHeight = barWidth;
            }

            if (hitRegion == REGION_THUMB) {
                thumbTop = scrollThumbPos;
            } else {
                thumbTop = base + scrollIndex * (trackLen - thumbHeight) / scrollCount;
            }
            // Vertical middle of the thumb; the page-up highlight runs from the track top to here
            // and page-down from here to the bottom.
            int center = scrollY + thumbTop - scrollY + thumbHeight / 2;
            if (hitRegion == REGION_PAGE_UP) {
                GameUtils.fillBorderedRect(g, 0x00ff, -1, scrollX, scrollY, barWidth, center - scrollY);
            }
            if (hitRegion == REGION_PAGE_DOWN) {
                GameUtils.fillBorderedRect(g, 0x00ff, -1, scrollX, center, barWidth, total - center);
            }
            fillRoundBox(g, hitRegion == REGION_ARROW_UP ? 0x00ff : textColor, lineColor, scrollX, scrollY, barWidth, barWidth, radius);
            g.setColor(hitRegion == REGION_ARROW_UP ? 0x00ffffff : lineColor);
            fillTriangle(g, scrollX + middleX, scrollY + middleY, middleY, middleX);
            fillRoundBox(g, hitRegion == REGION_ARROW_DOWN ? 0x00ff : textColor, lineColor, scrollX, scrollY + trackHeight - barWidth, barWidth, barWidth, radius);
            g.setColor(hitRegion == REGION_ARROW_DOWN ? 0x00ffffff : lineColor);
            fillTriangle(g, scrollX + middleX, scrollY + trackHeight - middleY, middleY, -middleX);
            fill = hitRegion == REGION_THUMB ? 0x00ff : textColor;
        } else {
            // Without arrows the thumb takes 1/(count+1) of the track. Example: trackHeight 100,
            // count 4 gives a 20-pixel thumb whose top at index 4 is 80 pixels down.
            thumbTop = scrollY + scrollIndex * trackHeight / (scrollCount + 1);
            thumbHeight = trackHeight / (scrollCount + 1);
            fill = dimBgColor;
        }
        fillRoundBox(g, fill, lineColor, scrollX, thumbTop, barWidth, thumbHeight, radius);
    }

    /**
     * Draws two triangles in the middle of the soft-key bar, skipped on high-resolution devices,
     * when a center label is set, and on enabled Sony keyboard screens. The upper, upward-pointing
     * triangle is dark when pos > 0 and the lower one when pos < count; otherwise, and always when
     * count is 0 or less, both are grey.
     */
    public final void drawScrollArrows(Graphics g, int pos, int count) {

        if (PlatformInfo.isHighRes) {
            return;
        }

        if (centerKey != 0) {
            return;
        }

        if (PlatformInfo.isSonyKbd && enabled) {
            return;
        }
        int centerX = getScreenWidth() / 2;
        int centerY = getScreenHeight() - titleHeight + 1;
        int halfBase = titleHeight / 3;
        int height = titleHeight / 2 - 2;
        int downColor = 0x00c0c0c0;
        int upColor = 0x00c0c0c0;
        if (count > 0) {
            if (pos > 0) {
                downColor = 0;
            }
            if (pos < count) {
                upColor = 0;
            }
        }
        g.setColor(downColor);
        g.fillTriangle(centerX, centerY, centerX + halfBase, centerY + height, centerX - halfBase, centerY + height);
        centerY += titleHeight - 2;
        g.setColor(upColor);
        g.fillTriangle(centerX, centerY, centerX + halfBase, centerY - height, centerX - halfBase, centerY - height);

        // On this device a badge to the right of the arrows shows the letter mode from
        // GameCanvas.softKeyShift: 0 gives "abc", 1 gives "ABC", any other value "123".
        if (PlatformInfo.isE61) {
            String modeIndicator;
            switch (GameCanvas.softKeyShift) {
                case 0:
                    modeIndicator = "abc";
                    break;
                case 1:
                    modeIndicator = "ABC";
                    break;
                default:
                    modeIndicator = "123";
                    break;
            }
            BitmapText modeFont = GuiResources.getFont(14);
            int badgex = centerX + 2 * halfBase;
            int badgeWidth = modeFont.measureString(modeIndicator) + 4;
            int badgeHeight = modeFont.getBodyHeight() + 4;
            int badgeY = getScreenHeight() - (titleHeight + badgeHeight) / 2;
            GameUtils.fillBorderedRect(g, textColor, lineColor, badgex, badgeY, badgeWidth, badgeHeight);
            modeFont.drawString(g, modeIndicator, badgex + 2, badgeY + 2, 20);
        }
    }

    public final void drawKeypad(Graphics g) {
        if (!keypadVisible || !enabled) {
            return;
        }
        BitmapText mainFont = GuiResources.getFont(14);
        BitmapText subFont = GuiResources.getFont(3);
        final int size = 24;
        final int w = 4 * size;
        int x = bodyX + GuiResources.padding;
        int y = bodyY + bodyHeight - GuiResources.padding - w;
        if (bodyHeight == 0) {
            y = getScreenHeight() - GuiResources.padding - w;
        }
        GameUtils.fillBorderedRect(g, textColor, -1, x, y, w, w);
        // Highlights the pressed cell at column keyCell % 4 and row keyCell / 4; example: keyCell
        // 6 is column 2, row 1, the "6mno" cell.
        if (keyCell >= 0 && pressedRegion == REGION_KEY_GRID) {
            GameUtils.fillBorderedRect(g, 0x00ff, -1, x + keyCell % 4 * size, y + keyCell / 4 * size, size, size);
        }
        g.setColor(0);
        for (int i = 0; i <= 4; i++) {
            g.drawLine(x + i * size, y, x + i * size, y + w);
        }
        for (int i = 0; i <= 4; i++) {
            g.drawLine(x, y + i * size, x + w, y + i * size);
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                int left = x + i * size;
                int top = y + j * size;
                String label = KEY_LABELS[i + j * 4];
                if (label == null) {
                    continue;
                }
                char key = label.charAt(0);
                String sub = label.substring(1);
                switch (key) {
                    case '\b':
                        mainFont.drawChar(g, 'C', left + size / 2, top + size / 2, 3);
                        break;
                    case '\uFFFF':
                        if (editor != null) {
                            mainFont.drawChar(g, 'I', left + size / 2, top + size / 2, 3);
                        }
                        break;
                    default:
                        mainFont.drawChar(g, key, left + 4, top + size - 2, 36);
                        subFont.drawString(g, sub, left + size - 2, top + 2, 24);
                        break;
                }
            }
        }
        gridLeft = x;
        gridTop = y;
        cellWidth = size;
        cellHeight = size;
    }

    /**
     * Only for enabled Sony keyboard screens: draws the splash image centered at the bottom, on
     * blue while pressed or grey while the keypad is open, and records its rectangle for hitIcon.
     */
    public final void drawIconBadge(Graphics g) {
        if (!PlatformInfo.isSonyKbd || !enabled) {
            return;
        }
        Image icon = GuiResources.getSplashImage();
        if (icon == null) {
            return;
        }
        int badgeWidth = icon.getWidth() + 4;
        int badgeHeight = icon.getHeight() + 2;
        int iconX = getScreenWidth() / 2 - badgeWidth / 2;
        int iconY = getScreenHeight() - badgeHeight;
        int color = -1;
        if (pressedRegion == REGION_ICON) {
            color = 0x00ff;
        } else if (keypadVisible) {
            color = 0x00c0c0c0;
        }
        if (color >= 0) {
            GameUtils.fillBorderedRect(g, color, -1, iconX, iconY, badgeWidth, badgeHeight);
        }
        g.drawImage(icon, iconX + 2, iconY + 1, 20);
        iconLeft = iconX;
        iconTop = iconY;
        iconWidth = badgeWidth;
    }

    /**
     * Draws one filled row, or two for twoLines, at the body top, or at its bottom when
     * bottomAlign. fontSize 1 picks font 12, 2 picks font 10, any other font 14. A single line is
     * centered, or left-aligned with subtitle right-aligned when a subtitle is given; two lines
     * are each centered and then share the smaller x so their left edges line up.
     */
    public final void drawItem(Graphics g, String title, String subtitle, int fill, int textCol, int fontSize, boolean twoLines, boolean bottomAlign) {
        int fontId;
        switch (fontSize) {
            case 1:
                fontId = 12;
                break;
            case 2:
                fontId = 10;
                break;
            default:
                fontId = 14;
                break;
        }
        BitmapText font = GuiResources.getFont(fontId);
        int rowH = font.getLineHeight() + 1;
        int drawWidth = bodyWidth;
        int drawHeight = twoLines ? rowH + rowH : rowH;
        int drawX = bodyX;
        int drawY = bodyY;
        if (bottomAlign) {
            drawY += bodyHeight - drawHeight;
        }
        GameUtils.fillBorderedRect(g, fill, -1, drawX, drawY, drawWidth, drawHeight);
        int labelX = PlatformInfo.bitsA;
        int secondX = PlatformInfo.bitsA;
        int labelWidth = drawWidth - (PlatformInfo.bitsA + PlatformInfo.bitsB);
        int maxWidth = labelWidth - 2;
        g.setColor(textCol);
        if (twoLines) {
            String value;
            String secondValue;
            // The two lines come from splitting title at its first newline; without one the second
            // line is empty.
            int split = title.indexOf('\n');
            if (split >= 0) {
                value = title.substring(0, split);
                secondValue = title.substring(split + 1);
            } else {
                value = title;
                secondValue = "";
            }
            int w1 = font.measureString(value);
            int w2 = font.measureString(secondValue);
            // If either line is too wide, both are joined with a space and split again with
            // ellipsize, the second line starting where the first one ends.
            if (w1 > maxWidth || w2 > maxWidth) {
                String combined = new StringBuffer().append(value).append(" ").append(secondValue).toString();
                value = font.ellipsize(combined, maxWidth, true);
                secondValue = font.ellipsize(combined.substring(value.length()), maxWidth, false);
                w1 = font.measureString(value);
                w2 = font.measureString(secondValue);
            }
            // Centers within labelX..labelWidth. Example: labelWidth 200, labelX 4 and a 100-pixel
            // line give (200 + 4 - 100) / 2 = 52.
            if (w1 + labelX < labelWidth) {
                labelX = (labelWidth + labelX - w1) / 2;
            }
            if (w2 + secondX < labelWidth) {
                secondX = (labelWidth + secondX - w2) / 2;
            }
            if (labelX > secondX) {
                labelX = secondX;
            } else {
                secondX = labelX;
            }
            font.drawString(g, value, labelX, drawY + 1, 20);
            font.drawString(g, secondValue, secondX, drawY + 1 + rowH, 20);
        } else {
            String value = font.ellipsize(title, maxWidth, false);
            if (subtitle != null) {
                font.drawString(g, value, labelX, drawY + 1, 20);
                font.drawString(g, subtitle, labelWidth - 1, drawY + 1, 24);
            } else {
                int w = font.measureString(value);
                if (w + labelX < labelWidth) {
                    labelX = (labelWidth + labelX - w) / 2;
                }
                font.drawString(g, value, labelX, drawY + 1, 20);
            }
        }
    }

    /**
     * Single line, default font, no subtitle, with the given fill and text color.
     */
    public final void drawText(Graphics g, String text, int fillColor, int textColorOverride) {
        drawItem(g, text, null, fillColor, textColorOverride, 0, false, false);
    }

    /**
     * Blue row with white text, with value right-aligned, or split over two lines when wrap is
     * set.
     */
    public final void drawRow(Graphics g, String title, String value, int fontId, boolean wrap) {
        drawItem(g, title, value, 0x0000a0, 0x00ffffff, fontId, wrap, false);
    }

    public final void drawCentered(Graphics g, String text, int fontId) {
        drawItem(g, text, null, 0x0000a0, 0x00ffffff, fontId, false, false);
    }

    public final void drawHeader(Graphics g, String text) {
        drawCentered(g, text, 0);
    }

    /**
     * The caret is hidden on the third blink tick (blinkCount 2), when RecordStorage.testFlag is
     * set, and in predictive mode. The 3-pixel offset matches the text position in drawTextField,
     * and the x comes from measuring the text up to the caret.
     */
    public final void drawCursor(Graphics g, BitmapText font, int x, int y, int h) {
        if (editor == null) {
            return;
        }
        if (blinkCount >= 2 || RecordStorage.testFlag || predictive) {
            return;
        }
        x += 3 + font.measureFrom(editor.textBuffer.toString(), 0, editor.cursor);
        g.drawLine(x, y + 1, x, y + h - 1);
    }

    /**
     * During a multi-tap run, draws the letters of tapDigit for the current mode in a popup whose
     * right edge is at x, with the letter at tapIndex highlighted.
     */
    public final void drawCandidates(Graphics g, int x, int y) {
        if (editor == null || tapDigit < 0) {
            return;
        }
        BitmapText font = GuiResources.getFont(14);
        String letters = T9Table.letters[inputMode - 1][tapDigit];
        int width = font.measureString(letters) + 8;
        int height = font.getLineHeight() + 3;
        x -= width;
        GameUtils.fillBorderedRect(g, 0x00e0e0ff, 0, x, y, width - 1, height - 1);
        x += 4;
        y += 2;
        for (int i = 0; i < letters.length(); i++) {
            char c = letters.charAt(i);
            if (i == tapIndex) {
                GameUtils.fillBorderedRect(g, 0, -1, x, y - 2, font.charAdvance(c) + 1, height - 1);
                g.setColor(0x00ffffff);
            } else {
                g.setColor(0);
            }
            font.drawChar(g, c, x, y, 20);
            x += font.charAdvance(c);
        }
    }

    /**
     * Clears the screen to white and wraps each line with font 15; offset adds up the wrapped line
     * counts and drawing stops once it passes the screen bottom.
     */
    public final void drawLines(Graphics g) {
        if (lines == null) {
            return;
        }
        int width = getScreenWidth();
        int height = getScreenHeight();
        GameUtils.fillBorderedRect(g, 0x00ffffff, -1, 0, 0, width, height);
        BitmapText font = GuiResources.getFont(15);
        int lineHeight = font.getLineHeight();
        g.setColor(0);
        int offset = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            offset += lineHeight * BitmapText.wrapText(line, g, font, 0, offset, width, 0, 0, null, 20, false);
            if (offset > height) {
                return;
            }
        }
    }

    /**
     * Chooses the soft-key layout: a side column on high-resolution devices, a top bar on touch
     * devices, bottom corners otherwise.
     */
    public final void drawSoftKeys(Graphics g) {
        if (PlatformInfo.isHighRes) {
            drawSoftKeysTouch(g);
        } else if (PlatformInfo.isTouch) {
            drawSoftKeysCompact(g);
        } else {
            drawSoftKeysPlain(g);
        }
    }

    /**
     * The title goes to the right of the body, which is the left half on these devices; labels are
     * right-aligned and stacked at quarter-height steps in the order right, left, center, starting
     * one quarter lower unless PlatformInfo.modelCode is 171. With no center label and
     * GameCanvas.confirmExit set outside MainMenuScreen, the label of command 1 fills that slot.
     */
    private void drawSoftKeysTouch(Graphics g) {
        BitmapText font = GuiResources.getFont(12);
        int width = getScreenWidth();
        int height = getScreenHeight();
        if (title != null) {
            g.setColor(titleColor);
            int maxWidth = width - GuiResources.sideMargin - PlatformInfo.bitsA;
            String s = font.ellipsize(title, maxWidth, false);
            font.drawString(g, s, bodyX + bodyWidth + GuiResources.margin + GuiResources.padding, GuiResources.sideMargin + 1, 20);
        }
        final int textYBase = height / 4;
        int textY = (textYBase - font.getLineHeight()) / 2;
        if (PlatformInfo.modelCode != 171) {
            textY += textYBase;
        }
        if (rightLabel != null) {
            g.setColor(disabled ? 0x00c0c0c0 : pressedRegion == REGION_RIGHT_LABEL ? 0x00ff : 0);
            font.drawString(g, rightLabel, width - 4, textY, 24);
        }
        if (leftLabel != null) {
            g.setColor(disabled ? 0x00c0c0c0 : pressedRegion == REGION_LEFT_LABEL ? 0x00ff : 0);
            font.drawString(g, leftLabel, width - 4, textY + textYBase, 24);
        }
        if (centerLabel != null) {
            g.setColor(disabled ? 0x00c0c0c0 : pressedRegion == REGION_CENTER_LABEL ? 0x00ff : 0);
            font.drawString(g, centerLabel, width - 4, textY + 2 * textYBase, 24);
        } else if (GameCanvas.confirmExit && !(this instanceof MainMenuScreen)) {
            g.setColor(disabled ? 0x00c0c0c0 : 0);
            font.drawString(g, MenuItem.labelOf(1), width - 4, textY + 2 * textYBase, 24);
        }
    }

    /**
     * The title is drawn at the top, right-aligned when PlatformInfo.bitsA is positive and
     * left-aligned otherwise; left and right labels sit in the bottom corners and the center
     * label, in font 13, at the bottom middle.
     */
    private void drawSoftKeysPlain(Graphics g) {
        BitmapText font = GuiResources.getFont(12);
        int width = getScreenWidth();
        int height = getScreenHeight();
        if (title != null) {
            g.setColor(titleColor);
            int maxWidth = width - GuiResources.sideMargin - PlatformInfo.bitsA;
            String text = font.ellipsize(title, maxWidth, false);
            if (PlatformInfo.bitsA > 0) {
                font.drawString(g, text, width - GuiResources.sideMargin, 1, 24);
            } else {
                font.drawString(g, text, GuiResources.sideMargin, 1, 20);
            }
        }
        if (rightLabel != null) {
            g.setColor(disabled ? 0x00c0c0c0 : pressedRegion == REGION_RIGHT_LABEL ? 0x00ff : 0);
            font.drawString(g, rightLabel, width - GuiResources.sideMargin, height - 1, 40);
        }
        if (leftLabel != null) {
            g.setColor(disabled ? 0x00c0c0c0 : pressedRegion == REGION_LEFT_LABEL ? 0x00ff : 0);
            font.drawString(g, leftLabel, GuiResources.sideMargin, height - 1, 36);
        }
        if (centerLabel != null) {
            BitmapText centerFont = GuiResources.getFont(13);
            g.setColor(disabled ? 0x00c0c0c0 : pressedRegion == REGION_CENTER_LABEL ? 0x00ff : 0);
            centerFont.drawString(g, centerLabel, width / 2, height - 1, 33);
        }
    }

    /**
     * The title starts after bitsA and is shortened to leave room for the right label at the top
     * right; the left label is drawn at the bottom right and a center label is never drawn.
     */
    private void drawSoftKeysCompact(Graphics g) {
        BitmapText font = GuiResources.getFont(12);
        int width = getScreenWidth();
        int height = getScreenHeight();
        if (title != null) {
            g.setColor(titleColor);
            int maxWidth = width - GuiResources.sideMargin - PlatformInfo.bitsA;
            maxWidth -= rightLabelWidth + GuiResources.sideMargin;
            String text = font.ellipsize(title, maxWidth, false);
            font.drawString(g, text, GuiResources.sideMargin + PlatformInfo.bitsA, 1, 20);
        }
        if (rightLabel != null) {
            g.setColor(disabled ? 0x00c0c0c0 : pressedRegion == REGION_RIGHT_LABEL ? 0x00ff : 0);
            font.drawString(g, rightLabel, width - 1, 1, 24);
        }
        if (leftLabel != null) {
            g.setColor(disabled ? 0x00c0c0c0 : pressedRegion == REGION_LEFT_LABEL ? 0x00ff : 0);
            font.drawString(g, leftLabel, width - 1, height - 1, 40);
        }
    }

    /**
     * layoutLabels must run first because layoutFullLabel uses the titleHeight and headerPad it
     * sets.
     */
    public final void paintFramed(Graphics g) {
        layoutLabels();
        layoutFullLabel();
        drawFrame(g, needsRedraw, bodyX, bodyY, bodyWidth, bodyHeight, -1);
        drawSoftKeys(g);
    }

    /**
     * The frame is the body expanded by padding on all sides. When evenIfNotChanged is set it
     * first clears the screen with textColor and fills the frame with bgColor, or with borderColor
     * when bgColor is negative; the outline in lineColor is always drawn.
     */
    public final void drawFrame(Graphics g, boolean evenIfNotChanged, int x, int y, int w, int h, int bgColor) {
        int r = GuiResources.padding;
        int x2 = x - r;
        int y2 = y - r;
        int w2 = w + r + r;
        int h2 = h + r + r;
        if (evenIfNotChanged) {
            if (bgColor < 0) {
                bgColor = borderColor;
            }
            GameUtils.fillBorderedRect(g, textColor, -1, 0, 0, getScreenWidth(), getScreenHeight());
            g.setColor(bgColor);
            g.fillRoundRect(x2, y2, w2, h2, GuiResources.cornerRadius, GuiResources.cornerRadius);
        }
        g.setColor(lineColor);
        g.drawRoundRect(x2, y2, w2, h2, GuiResources.cornerRadius, GuiResources.cornerRadius);
    }

    /**
     * Frames a rectangle inset by margin on every side of the screen.
     */
    public final void drawBorder(Graphics g, boolean evenIfNotChanged, int bgColor) {
        drawFrame(g, evenIfNotChanged, GuiResources.margin, GuiResources.margin, getScreenWidth() - 2 * GuiResources.margin, getScreenHeight() - 2 * GuiResources.margin, bgColor);
    }

    /**
     * Forces a full redraw so the body under the closed popup is repainted.
     */
    private void resetState() {
        predictive = false;
        needsRedraw = true;
        repaint();
    }

    /**
     * The fill is one pixel larger than the outline because drawRoundRect covers w+1 by h+1 pixels
     * while fillRoundRect covers w by h.
     */
    public static void fillRoundBox(Graphics g, int fill, int border, int x, int y, int w, int h, int r) {
        g.setColor(fill);
        g.fillRoundRect(x, y, w + 1, h + 1, r, r);
        g.setColor(border);
        g.drawRoundRect(x, y, w, h, r, r);
    }

    /**
     * Apex at (x, y) with the base at y + h spanning x - w to x + w; a negative h points it down.
     */
    public static void fillTriangle(Graphics g, int x, int y, int w, int h) {
        g.fillTriangle(x, y, x + w, y + h, x - w, y + h);
    }

    public final void setText(String text) {
        editor.setText(text, true);
        resetCursor();
    }

    /**
     * On a long press of a digit during a multi-tap run, replaces the letter just inserted before
     * the caret with the first character of T9Table.labels[tapDigit] and ends the run;
     * confirmPending makes later repeats of the same press do nothing.
     */
    private void commitPending() {
        if (tapDigit >= 0 && !confirmPending) {
            confirmPending = true;
            editor.textBuffer.setCharAt(editor.cursor - 1, T9Table.labels[tapDigit].charAt(0));
            tapDigit = -1;
            resetCursor();
        }
    }

    /**
     * Key '1' + k picks cell k; subtracting pageStart gives the position within the page, and keys
     * on empty cells do nothing but are still consumed. Example: pageStart 1, pageSize 3, key '3'
     * gives idx 1.
     */
    private boolean selectCandidate(int c) {
        int idx = c - '1' - pageStart;
        if (idx >= 0 && idx < pageSize) {
            insertChar(pageIndex * cellCount + idx);
        }
        return true;
    }

    public static int getGameAction(int key) {
        return AppController.display.getGameAction(key);
    }

    public static int getScreenHeight() {
        return AppController.display.getHeight();
    }

    /**
     * Default soft-key flags for subclasses to override.
     */
    public int getSoftFlags() {
        return 0;
    }

    /**
     * Checks, in order, the help corner, icon badge and keypad grid; in predictive mode nothing
     * else can be hit. Then soft keys, scroll bar and editor come before the body: with no
     * laid-out body every other point counts as content, otherwise points strictly inside the body
     * are content and the rest are REGION_MENU.
     */
    protected final int hitTest(int x, int y) {
        int r;
        r = hitHelp(x, y);
        if (r != 0) {
            return r;
        }
        r = hitIcon(x, y);
        if (r != 0) {
            return r;
        }
        r = hitGrid(x, y);
        if (r != 0) {
            return r;
        }
        if (predictive) {
            return 0;
        }
        r = hitSoftKey(x, y);
        if (r != 0) {
            return r;
        }
        r = hitScrollBar(x, y);
        if (r != 0) {
            return r;
        }
        r = hitEditor(x, y);
        if (r != 0) {
            return r;
        }
        if (bodyWidth == 0 || bodyHeight == 0) {
            return REGION_CONTENT;
        }
        if (x > bodyX && x < bodyX + bodyWidth && y > bodyY && y < bodyY + bodyHeight) {
            return REGION_CONTENT;
        }
        return REGION_MENU;
    }

    protected final int hitSoftKey(int x, int y) {
        // Only the bottom titleHeight pixels hold soft keys; the left and right labels extend from
        // the body's left and right edges by their widths, and the center label is centered on the
        // body.
        if (titleHeight == 0 || y <= getScreenHeight() - titleHeight) {
            return 0;
        }
        if (leftKey != 0 && x <= bodyX + leftLabelWidth) {
            return REGION_LEFT_LABEL;
        }
        if (rightKey != 0 && x >= bodyX + bodyWidth - rightLabelWidth) {
            return REGION_RIGHT_LABEL;
        }
        if (centerKey != 0) {
            int cx = bodyX + (bodyWidth - centerLabelWidth) / 2;
            if (x >= cx && x < cx + centerLabelWidth) {
                return REGION_CENTER_LABEL;
            }
        }
        return 0;
    }

    /**
     * Inside the text box, the rightmost square of side anchor is the helper button drawn on
     * keyboard phones.
     */
    protected final int hitEditor(int x, int y) {
        if (editor == null) {
            return 0;
        }
        if (x < editor.scrollPos || x > editor.scrollPos + editor.mark || y < editor.lastPos || y > editor.lastPos + editor.anchor) {
            return 0;
        }
        if (x > editor.scrollPos + editor.mark - editor.anchor) {
            return REGION_TEXT_BUTTON;
        }
        return REGION_TEXT_BOX;
    }

    /**
     * Follows the corner triangle's diagonal: the left bound moves from screenWidth - size at y 0
     * to screenWidth at y size, with 4 pixels of slack. Example: size 10, width 240, y 3 gives
     * left 233, so x from 229 hits.
     */
    protected final int hitHelp(int x, int y) {
        if (!PlatformInfo.isSonyLike) {
            return 0;
        }
        int size = GuiResources.scrollBarWidth;
        int left = getScreenWidth() - (size - y);
        size += 4;
        if (y > size || x < left - 4) {
            return 0;
        }
        return REGION_HELP;
    }

    /**
     * Besides testing, this moves keyCell to the cell under the pointer and repaints when it
     * changes. Example: gridLeft 4, cell size 24, x 60 and y 30 below gridTop give column 2, row
     * 1, cell 6.
     */
    protected final int hitGrid(int x, int y) {
        if (!keypadVisible || !enabled || cellWidth == 0 || cellHeight == 0) {
            return 0;
        }
        if (x < gridLeft || x >= gridLeft + 4 * cellWidth || y < gridTop || y >= gridTop + 4 * cellHeight) {
            return 0;
        }
        int idx = (x - gridLeft) / cellWidth + 4 * ((y - gridTop) / cellHeight);
        if (keyCell != idx) {
            keyCell = idx;
            repaint();
        }
        return REGION_KEY_GRID;
    }

    /**
     * Once drawn, the badge accepts any point at or below its top within its horizontal span.
     */
    protected final int hitIcon(int x, int y) {
        if (iconWidth == 0 || !enabled) {
            return 0;
        }
        if (y >= iconTop && x >= iconLeft && x <= iconLeft + iconWidth) {
            return REGION_ICON;
        }
        return 0;
    }

    /**
     * The thumb is tested first, so it wins over the end arrow zones; the arrow zones are tested
     * on every platform, then the track above and below the thumb pages.
     */
    protected final int hitScrollBar(int x, int y) {
        if (scrollCount <= 0) {
            return 0;
        }
        int barWidth = GuiResources.scrollBarWidth;
        if (x < scrollX || x > scrollX + barWidth || y < scrollY || y > scrollY + trackHeight) {
            return 0;
        }
        if (y >= thumbTop && y <= thumbTop + thumbHeight) {
            return REGION_THUMB;
        }
        if (y < scrollY + barWidth) {
            return REGION_ARROW_UP;
        }
        if (y > scrollY + trackHeight - barWidth) {
            return REGION_ARROW_DOWN;
        }
        if (y < thumbTop) {
            return REGION_PAGE_UP;
        }
        if (y > thumbTop + thumbHeight) {
            return REGION_PAGE_DOWN;
        }
        return 0;
    }

    /**
     * Row height for a font size, using the same size-to-font mapping as drawItem plus the 1-pixel
     * gap.
     */
    public static int textLineHeight(int fontId) {
        switch (fontId) {
            case 1: {
                return 1 + GuiResources.getFont(12).getLineHeight();
            }
            case 2: {
                return 1 + GuiResources.getFont(10).getLineHeight();
            }
            default: {
                return 1 + GuiResources.getFont(14).getLineHeight();
            }
        }
    }

    /**
     * Without an editor it returns an empty string, not null.
     */
    public final String getText() {
        if (editor != null) {
            return editor.textBuffer.toString();
        }
        return "";
    }

    public static int getScreenWidth() {
        return AppController.display.getWidth();
    }

    protected void onRepaintRequested() {
    }

    /**
     * Marks a full redraw and calls the hook; it does not itself request a repaint.
     */
    protected final void requestRepaint() {
        needsRedraw = true;
        onRepaintRequested();
    }

    public final boolean isShowing() {
        return AppController.display.isShownScreen(this);
    }

    public static boolean isDigit(int c) {
        if (c >= '0' && c <= '9') {
            return true;
        }
        return false;
    }

    public final boolean isCurrent() {
        return AppController.display.isCurrentScreen(this);
    }

    protected void onHide() {
    }

    /**
     * processKey passes its repeat flag here as consumed, so by default a first press that reaches
     * here goes back through handleLeftKey when returnList is set, which acts only on lightA, and
     * otherwise pops the screen.
     */
    protected void onKeyCommitted(int code, boolean consumed) {
        if (!consumed) {
            if (returnList != null) {
                handleLeftKey(code);
                return;
            }
            AppController.popScreen();
        }
    }

    /**
     * Returns whether the key was consumed; with no editor nothing is. Predictive mode is checked
     * before the hardware keyboard, so it takes priority.
     */
    public final boolean handleKey(int code, boolean repeat) {
        if (editor == null) {
            return false;
        }
        if (predictive) {
            return handlePredictiveKey(code, repeat);
        }
        if (PlatformInfo.hasKeyboard) {
            return handleSimpleKey(code);
        }
        return handlePress(code, repeat);
    }

    /**
     * Non-positive codes are game actions: LEFT and RIGHT move the caret and the rest are not
     * consumed. A held digit in multi-tap mode confirms the digit, '#' opens the mode menu when
     * held or when predictive input is not allowed, and '*' is left unconsumed.
     */
    public final boolean handlePress(int c, boolean repeat) {

        if (c <= 0) {

            switch (getGameAction(c)) {

                case Canvas.LEFT:
                    return moveCaret(-1);

                case Canvas.RIGHT:
                    return moveCaret(1);
            }

            return false;
        }

        if (repeat && c >= '0' && c <= '9' && inputMode != MODE_123 && inputMode != MODE_PREDICTIVE) {
            commitPending();
            return true;
        }

        switch (c) {

            case '#':
                if (repeat || !isPredictiveAllowed()) {
                    openSymbolMenu();
                }
                return true;

            case '*':
                return false;

            default:
                typeChar(c);
                return true;
        }
    }

    /**
     * On hardware keyboards every positive code is typed as is.
     */
    public final boolean handleSimpleKey(int c) {

        if (c <= 0) {

            switch (getGameAction(c)) {

                case Canvas.LEFT:
                    return moveCaret(-1);

                case Canvas.RIGHT:
                    return moveCaret(1);
            }

            return false;
        }

        typeChar(c);
        return true;
    }

    /**
     * UP and DOWN change pages, LEFT and RIGHT move among candidates, and FIRE inserts the
     * selected one. A held '1'..'9' picks a cell directly; '*', '0', '1' and a short '#' show the
     * next word, a held '#' opens the mode menu, and other keys extend the key sequence.
     */
    public final boolean handlePredictiveKey(int c, boolean repeat) {

        if (c <= 0) {

            switch (getGameAction(c)) {
                case Canvas.UP: {
                    return movePage(-1);
                }
                case Canvas.LEFT: {
                    return moveCandidate(-1);
                }
                case Canvas.RIGHT: {
                    return moveCandidate(1);
                }
                case Canvas.DOWN: {
                    return movePage(1);
                }
                case Canvas.FIRE: {
                    return commitCandidate();
                }
            }

            return false;
        }

        if (repeat && c >= '1' && c <= '9') {
            return selectCandidate(c);
        }

        switch (c) {
            case '#': {
                if (repeat) {
                    openSymbolMenu();
                } else {
                    nextWord();
                }
                return true;
            }
            case '*':
            case '0':
            case '1': {
                nextWord();
                return true;
            }
        }

        typeChar(c);
        return true;
    }

    public final boolean isTypingKey(int c) {

        // On keypad phones '*' and '#' count as typing keys, and in predictive mode so do
        // '1'..'9'.
        if ((c == '*' || c == '#') && !PlatformInfo.hasKeyboard) {
            return true;
        }

        if (predictive && c >= '1' && c <= '9') {
            return true;
        }
        return false;
    }

    private boolean moveCaret(int delta) {
        // Flag 0x2000 on the editor blocks caret movement; when StringResources.isEncrypted() is
        // true the direction is reversed.
        if (editor == null || (editor.flags & 0x2000) != 0) {
            return false;
        }
        if (StringResources.isEncrypted()) {
            delta = -delta;
        }
        int pos = editor.cursor + delta;
        int len = editor.textBuffer.length();
        if (pos > len) {
            pos = len;
        }
        if (pos < 0) {
            pos = 0;
        }
        // Even when the caret cannot move, an open multi-tap run is ended.
        if (pos != editor.cursor || tapDigit >= 0) {
            editor.cursor = pos;
            resetInput();
            needsRedraw = true;
            repaint();
        }
        return true;
    }

    /**
     * Moving past either end of the page turns the page if one exists, otherwise it clamps. After
     * a page turn updatePage puts the cursor on the middle cell, not at the page edge.
     */
    private boolean moveCandidate(int delta) {
        pageCursor += delta;
        if (pageCursor >= pageSize) {
            if (pageIndex + 1 < pageCount) {
                movePage(1);
            } else {
                pageCursor = pageSize - 1;
            }
        }
        if (pageCursor < 0) {
            if (pageIndex > 0) {
                movePage(-1);
            } else {
                pageCursor = 0;
            }
        }
        repaint();
        return true;
    }

    /**
     * Before showing a page that reaches past the loaded characters, it loads up to 2 * cellCount
     * more from charCount and recomputes pageCount by ceiling division. Example: charCount 10,
     * cellCount 5, moving to page 1 gives 5 + 5 >= 10, so more are loaded.
     */
    private boolean movePage(int delta) {
        pageIndex += delta;
        if (pageIndex * cellCount + cellCount >= charCount) {
            charCount += T9Table.loadMoreChars(matchWords[wordIndex], false, charCount, 2 * cellCount, charBuffer);
            pageCount = (charCount + cellCount - 1) / cellCount;
        }
        if (pageIndex >= pageCount) {
            pageIndex = pageCount - 1;
        }
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        updatePage();
        repaint();
        return true;
    }

    /**
     * selectWord wraps past the last word back to 0.
     */
    private void nextWord() {
        selectWord(wordIndex + 1);
    }

    /**
     * In predictive mode the body is redrawn only when needsRedraw is set, while the popup is
     * drawn on every paint; low-end devices always redraw the whole body.
     */
    protected final void paintContent(Graphics g) {
        if (PlatformInfo.isLowEnd) {
            needsRedraw = true;
        }
        if (!predictive || needsRedraw) {
            setColors();
            paintBody(g);
            drawCorner(g);
            drawIconBadge(g);
            drawKeypad(g);
        }
        drawPredictive(g);
        needsRedraw = false;
    }

    protected void paintBody(Graphics g) {
        drawLines(g);
    }

    /**
     * Called for the press and for each drag; a press is detected by hitRegion being 0. If the
     * pointer leaves the pressed region, pressedRegion becomes 0, so release does nothing, while
     * hitRegion still drives dragging and repeat.
     */
    protected final void handlePointer(int x, int y) {
        int region = hitTest(x, y);
        boolean isPress;
        if (hitRegion == 0) {
            hitRegion = region;
            isPress = true;
        } else {
            isPress = false;
            if (region != hitRegion) {
                region = 0;
            }
        }
        if (pressedRegion != region) {
            pressedRegion = region;
            repaint();
        }
        switch (hitRegion) {
            case REGION_CONTENT:
                onPointerPressed(x, y);
                return;
            case REGION_THUMB: {
                if (isPress) {
                    dragOffset = y - thumbTop;
                }
                // Converts the thumb offset within its travel to an index. Example: travel 100,
                // scrollCount 20, offset 35 gives index 7.
                int track = scrollY + GuiResources.scrollBarWidth;
                int travel = trackHeight - GuiResources.scrollBarWidth * 2 - thumbHeight;
                int offset = y - dragOffset - track;
                if (offset < 0) {
                    offset = 0;
                }
                if (offset > travel) {
                    offset = travel;
                }
                // Skips drag events that leave the thumb where it is.
                if (!isPress && scrollThumbPos == track + offset) {
                    return;
                }
                scrollThumbPos = track + offset;
                setScrollIndex(scrollCount * offset / travel);
                repaint();
                break;
            }
            // Arrows scroll by 1 and the track above or below the thumb by 5, repeating until
            // release.
            case REGION_ARROW_UP:
                startScroll(-1);
                return;
            case REGION_ARROW_DOWN:
                startScroll(1);
                return;
            case REGION_PAGE_UP:
                startScroll(-5);
                return;
            case REGION_PAGE_DOWN:
                startScroll(5);
                return;
        }
    }

    /**
     * Acts only when released in the region where the press began; repeat scrolling is always
     * stopped and the press state cleared.
     */
    protected final void handlePointerRelease(int x, int y) {
        if (hitRegion == pressedRegion) {
            switch (hitRegion) {
                case REGION_CONTENT:
                    onPointerCancel(x, y);
                    break;
                case REGION_LEFT_LABEL:
                    onKeyPressed(leftKey);
                    break;
                case REGION_CENTER_LABEL:
                    onKeyPressed(centerKey);
                    break;
                case REGION_RIGHT_LABEL:
                    onKeyPressed(rightKey);
                    break;
                case REGION_TEXT_BUTTON:
                    openHelper();
                    break;
                case REGION_HELP:
                    AppController.openMenu();
                    break;
                case REGION_ICON:
                    toggleKeypad();
                    break;
                case REGION_KEY_GRID:
                    commitHighlight();
                    break;
            }
        }
        repaint();
        cancelScrollTimer();
        pressedRegion = 0;
        hitRegion = 0;
    }

    /**
     * A tapped keypad cell is fed to processKey as a first press of its key character; the last
     * cell opens the mode menu instead when an editor exists.
     */
    public final void commitHighlight() {
        if (keyCell >= 0 && KEY_LABELS[keyCell] != null) {
            char key = KEY_LABELS[keyCell].charAt(0);
            switch (key) {
                case '\uFFFF':
                    if (editor != null) {
                        openSymbolMenu();
                    }
                    break;
                default:
                    processKey(key, false);
                    break;
            }
        }
        keyCell = -1;
    }

    /**
     * Entry point for keys. For a first press, the clear key becomes command 5, control codes go
     * to handleSpecialKey, and outside predictive mode the soft keys and fire go to their
     * commands. Everything else, including every repeat, goes to onKeyCommitted.
     */
    protected final void processKey(int code, boolean repeat) {
        cancelScrollTimer();
        if (!repeat) {
            if (code == PlatformInfo.clearKey) {
                onKeyPressed(5);
                return;
            }
            if (handleSpecialKey(code)) {
                return;
            }
            if (!predictive) {
                if (code == PlatformInfo.lightA && leftKey != 0) {
                    onKeyPressed(leftKey);
                    return;
                }
                if (code == PlatformInfo.lightC && rightKey != 0) {
                    onKeyPressed(rightKey);
                    return;
                }
                if (code == PlatformInfo.lightB && centerKey != 0) {
                    onKeyPressed(centerKey);
                    return;
                }
                if (code == PlatformInfo.fireKey && enterKey != 0) {
                    onKeyPressed(enterKey);
                    return;
                }
            }
        }
        onKeyCommitted(code, repeat);
    }

    /**
     * Only lightA leads back to returnList.
     */
    public final boolean handleLeftKey(int code) {
        if (code == PlatformInfo.lightA) {
            return goBack();
        }
        return false;
    }

    /**
     * Maps control characters to commands: 8 and 127 give command 5, 9 gives 26, 10 and 13 give
     * enterKey, and 27 gives leftKey, or goes back to returnList, or falls to onKeyPressed(27).
     * Codes 59432 and 59440 and any other code below 32 are consumed without action; negative
     * codes are left for the caller.
     */
    protected final boolean handleSpecialKey(int code) {
        if (code < 0) {
            return false;
        }
        switch (code) {
            case 8:
                onKeyPressed(5);
                return true;
            case 9:
                onKeyPressed(26);
                return true;
            case 10:
            case 13:
                if (enterKey != 0) {
                    onKeyPressed(enterKey);
                }
                return true;
            case 27:
                if (leftKey != 0) {
                    onKeyPressed(leftKey);
                } else {
                    if (returnList != null) {
                        goBack();
                        return true;
                    }
                    onKeyPressed(27);
                }
                return true;
            case 127:
                onKeyPressed(5);
                return true;
            case 59432:
            case 59440:
                return true;
        }
        if (code < 32) {
            return true;
        }
        return false;
    }

    /**
     * Predictive mode takes priority over a hardware keyboard.
     */
    private void typeChar(int c) {
        if (inputMode == MODE_PREDICTIVE) {
            predictiveChar(c);
        } else if (PlatformInfo.hasKeyboard) {
            typeDirectChar(c);
        } else {
            tapChar(c);
        }
    }

    /**
     * A repeated press of the same digit cycles through its letters, replacing the one before the
     * caret and wrapping to the first after the last; another digit inserts its first letter. In
     * MODE_123 no run is opened, so every press inserts. Each press starts a new delayed timer,
     * and only the latest ends the run. Nothing is typed once the text exceeds 16 characters.
     */
    private void tapChar(int c) {
        confirmPending = false;
        if (editor.textBuffer.length() > 16) {
            return;
        }
        int digit = c - '0';
        String letters = T9Table.letters[inputMode - 1][digit];
        if (tapDigit == digit && inputMode != MODE_123) {
            tapIndex++;
            if (tapIndex >= letters.length()) {
                tapIndex = 0;
            }
            editor.textBuffer.setCharAt(editor.cursor - 1, letters.charAt(tapIndex));
        } else {
            tapIndex = 0;
            editor.textBuffer.insert(editor.cursor, letters.charAt(0));
            editor.cursor++;
        }
        if (inputMode != MODE_123) {
            tapDigit = digit;
            tapTimer = ScheduledTask.startDelayed(this, TAP_TIMEOUT_MS);
        }
        resetCursor();
    }

    /**
     * Inserts the raw character at the caret, with the same 16-character limit as tapChar.
     */
    private void typeDirectChar(int c) {
        if (editor.textBuffer.length() > 16) {
            return;
        }
        editor.textBuffer.insert(editor.cursor, (char) c);
        editor.cursor++;
        resetInput();
        resetCursor();
    }

    /**
     * Appends a key and looks words up again. The shared buffers are allocated on first use, and a
     * new sequence starts whenever predictive mode is off. Cell width comes from the advance of a
     * fixed glyph in font 15 plus 2, and the cell count is clamped to 1..MAX_CELLS. Example:
     * available 200, width 18 gives 11 cells, clamped to 9, and 200 / 9 = 22 < 36, so the width
     * becomes 22.
     */
    private void predictiveChar(int c) {
        confirmPending = false;
        if (!initialized) {
            matchWords = new String[MATCH_MAX];
            matchStarred = new int[MATCH_MAX];
            charBuffer = new char[BUFFER_SIZE];
            keyBuffer = new StringBuffer();
            initialized = true;
        }
        if (!predictive) {
            keyBuffer.setLength(0);
        }
        int keyLen = keyBuffer.length();
        if (keyLen > MATCH_MAX) {
            return;
        }
        keyBuffer.append((char) c);
        cellWidthPredictive = GuiResources.getFont(15).charAdvance('\u59ae') + 2;
        int available = bodyWidth - GuiResources.getFont(3).getLineHeight() + 2 * GuiResources.padding;
        cellCount = available / cellWidthPredictive;
        if (cellCount < 1) {
            cellCount = 1;
        }
        if (cellCount > MAX_CELLS) {
            cellCount = MAX_CELLS;
        }
        int exp = available / cellCount;
        if (exp < 2 * cellWidthPredictive) {
            cellWidthPredictive = exp;
        } else {
            cellWidthPredictive += cellWidthPredictive;
        }
        if (startPredictive()) {
            return;
        }
        // When the longer sequence matches nothing, the key is removed and the lookup repeated so
        // the match arrays fit the kept sequence again; a beep marks the rejected key.
        keyBuffer.setLength(keyLen);
        matchCount = T9Table.findWords(keyBuffer.toString(), !PlatformInfo.hasKeyboard, matchWords, matchStarred);
        if (matchCount <= 0) {
            resetState();
        }
        GameUtils.playBeep();
    }

    /**
     * Receives repeatKey on every scrollTimer tick started by startKeyRepeat.
     */
    protected void onMenuKey(int code) {
    }

    protected void onPointerPressed(int x, int y) {
    }

    /**
     * By default a release inside the content goes back to returnList or pops the screen.
     */
    protected void onPointerCancel(int x, int y) {
        if (returnList != null) {
            goBack();
            return;
        }
        AppController.popScreen();
    }

    /**
     * Receives the clamped new index; setScrollIndex does not store it, and the next drawScrollBar
     * call records whatever position the subclass passes.
     */
    protected void onScroll(int index) {
    }

    /**
     * Requests a redraw only while this screen is current; repaintNow passes true to requestRedraw
     * instead of false.
     */
    public final void repaint() {
        if (isCurrent()) {
            AppController.display.requestRedraw(false);
        }
    }

    public final void repaintNow() {
        if (isCurrent()) {
            AppController.display.requestRedraw(true);
        }
    }

    /**
     * Ends the multi-tap run and predictive mode and shows the caret, without repainting.
     */
    public final void resetInput() {
        tapDigit = -1;
        predictive = false;
        blinkCount = 0;
    }

    /**
     * pageSize is the number of characters left for this page, at most cellCount; pageStart
     * centers them and the cursor starts on the middle cell. Example: charCount 12, cellCount 5,
     * pageIndex 2 gives pageSize 2, pageStart 2, pageCursor 0.
     */
    private void updatePage() {
        int count = charCount - pageIndex * cellCount;
        if (count > cellCount) {
            count = cellCount;
        }
        pageSize = count;
        pageStart = (cellCount - pageSize + 1) / 2;
        pageCursor = cellCount / 2 - pageStart;
    }

    /**
     * An out-of-range index wraps to word 0; the first 2 * cellCount characters of the word are
     * loaded and the row restarts at page 0.
     */
    private void selectWord(int idx) {
        if (idx < 0 || idx >= matchCount) {
            idx = 0;
        }
        wordIndex = idx;
        charCount = T9Table.loadChars(matchWords[wordIndex], false, 0, 2 * cellCount, charBuffer);
        pageCount = (charCount + cellCount - 1) / cellCount;
        pageIndex = 0;
        updatePage();
        repaint();
    }

    /**
     * A nonzero editor.selectStart forces that mode, otherwise the saved mode applies. The blink
     * timer is started once while an editor is attached and cancelled when it is removed.
     */
    public final void setEditor(EditableItem item) {
        editor = item;
        if (editor != null) {
            if (RecordStorage.mode == MODE_DEFAULT) {
                RecordStorage.mode = MODE_MULTITAP;
            }
            inputMode = editor.selectStart == 0 ? RecordStorage.mode : editor.selectStart;
            if (blinkTimer == null) {
                blinkTimer = ScheduledTask.startRepeating(this, CURSOR_BLINK_MS, CURSOR_BLINK_MS);
            }
        } else if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
        resetInput();
    }

    /**
     * Key repeat and scroll repeat share scrollTimer; setting one clears the other, and an already
     * running timer keeps running with the new target.
     */
    public final void startKeyRepeat(int keyCode) {
        this.repeatKey = keyCode;
        this.repeatDirection = 0;
        if (scrollTimer == null) {
            scrollTimer = ScheduledTask.startRepeating(this, PRESS_REPEAT_MS, REPEAT_DELAY_MS);
        }
    }

    private void startScroll(int delta) {
        repeatKey = 0;
        repeatDirection = delta;
        if (scrollTimer == null) {
            scrollTimer = ScheduledTask.startRepeating(this, PRESS_REPEAT_MS, REPEAT_DELAY_MS);
        }
    }

    /**
     * Redraws immediately, and only when the state actually changes.
     */
    public final void setDisabled(boolean disabledState) {
        if (disabled != disabledState) {
            disabled = disabledState;
            needsRedraw = true;
            repaintNow();
        }
    }

    /**
     * Clamps to 0..scrollCount inclusive, the same range drawScrollBar positions the thumb for,
     * and skips unchanged values.
     */
    private void setScrollIndex(int index) {
        if (index < 0) {
            index = 0;
        }
        if (index >= scrollCount) {
            index = scrollCount;
        }
        if (index == scrollIndex) {
            return;
        }
        onScroll(index);
    }

    public final void setTextIfReady(String text) {
        if (editor != null) {
            editor.setText(text, true);
        }
    }

    protected void onReset() {
    }

    /**
     * When false, a short '#' on a keypad phone opens the mode menu.
     */
    public boolean isPredictiveAllowed() {
        return true;
    }

    /**
     * Builds the menu once with one item per T9Table.ids entry, command 9800 + id. Each time it
     * opens, it shows only the modes allowed by editor.selectStart, selects the current mode and
     * sets the mark on item 9808 from the media and fast-mode flags.
     */
    private void openSymbolMenu() {
        if (symbolMenu == null) {
            symbolMenu = new ItemList(626, this);
            for (int i = 0; i < T9Table.ids.length; i++) {
                symbolMenu.dispatchCommand(new MenuItem(9800 + T9Table.ids[i], -1, StringResources.getLabel(T9Table.labelKeys[i]), 2));
            }
        }
        for (int i = 0; i < T9Table.ids.length; i++) {
            boolean visible = editor.selectStart == 0 || editor.selectStart == T9Table.ids[i];
            symbolMenu.setItemVisible(9800 + T9Table.ids[i], visible);
        }
        symbolMenu.selectGroup(9800 + inputMode, true);
        symbolMenu.setItemMarked(9808, !PlatformInfo.hasMediaApi && !RecordStorage.fastMode);
        symbolMenu.showNext();
    }

    /**
     * Drops any pointer press and input state, then calls the subclass hook.
     */
    protected final void resetAll() {
        pressedRegion = 0;
        hitRegion = 0;
        resetInput();
        onReset();
    }

    /**
     * onDisappear runs before returnList is shown; without a returnList nothing happens and false
     * is returned.
     */
    public final boolean goBack() {
        if (returnList == null) {
            return false;
        }
        onDisappear();
        returnList.showNext();
        return true;
    }

    private void openHelper() {
        NativeTextBox.open(editor, this);
    }

    /**
     * A tap-timer tick ends the multi-tap run and forces a full redraw so its popup disappears.
     * Blink ticks cycle blinkCount 0..2 but are ignored in predictive mode. Scroll-timer ticks
     * repeat the key or step the scroll position.
     */
    public void schedule(Timer timer) {
        if (timer == tapTimer) {
            tapDigit = -1;
            needsRedraw = true;
            repaint();
        }
        if (timer == blinkTimer && !predictive) {
            blinkCount++;
            if (blinkCount > 2) {
                blinkCount = 0;
            }
            blinkTick = true;
            repaint();
        }
        if (timer == scrollTimer) {
            if (repeatKey != 0) {
                onMenuKey(repeatKey);
            }
            if (repeatDirection != 0) {
                setScrollIndex(scrollIndex + repeatDirection);
            }
        }
    }

    /**
     * Flips the keypad for all screens and clears the highlighted cell.
     */
    public final void toggleKeypad() {
        keypadVisible = !keypadVisible;
        keyCell = -1;
        repaint();
    }

    /**
     * Chooses the colors from disabled; lineColor is always black.
     */
    public final void setColors() {
        if (disabled) {
            textColor = 0x00f0f0f0;
            borderColor = bgColor;
        } else {
            textColor = 0x00ffffff;
            borderColor = selectedBgColor;
        }
        lineColor = 0x00000000;
    }

    protected void onAppear() {
    }

    protected void onDisappear() {
    }

    /**
     * Looks up the current key sequence; on a match it enters predictive mode with the first word
     * selected, otherwise it returns false and changes no other state.
     */
    private boolean startPredictive() {
        matchCount = T9Table.findWords(keyBuffer.toString(), !PlatformInfo.hasKeyboard, matchWords, matchStarred);
        if (matchCount <= 0) {
            return false;
        }
        needsRedraw = true;
        predictive = true;
        selectWord(0);
        repaint();
        return true;
    }

    /**
     * RecordStorage.debugOverlay selects the alternate set of the shared colors.
     */
    public static void updateColors() {
        if (RecordStorage.debugOverlay) {
            selectedBgColor = 0x00ffffa0;
            bgColor = 0x00f0f090;
            dimBgColor = 0x00808000;
        } else {
            selectedBgColor = 0x00f8f8ff;
            bgColor = 0x00F0F0F0;
            dimBgColor = 0x00808080;
        }
    }

}
