package app.UI;

import app.AppUtil;
import app.DeviceInfo;
import app.GuiResources;
import app.IO.HttpTransfer;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;

import javax.microedition.lcdui.Graphics;

public class Dialog extends UiScreen {
    private static UiScreen previous;
    private static Dialog current;
    protected static SpriteSheet style;
    protected String link;
    protected DialogListener listener;
    protected char[] text;
    protected BitmapFont layout;
    protected int layoutWidth;
    protected String input;
    protected String expected;
    protected int progressValue;
    protected int progressMax;
    protected int speed = 2;
    protected int progress;
    protected boolean animating;
    protected int flags;
    protected int timerStart;
    protected int timerEnd;
    protected boolean timeoutFired;
    private UiScreen returnTo;

    public Dialog(char[] text, String caption, int flags, DialogListener listener) {
        // The caption is kept only when flag 0x2000000 or 0x800000 is set; 0x2000000 also makes it
        // red.
        this.caption = (flags & 41943040) != 0 ? caption : null;
        this.text = text;
        this.flags = flags;
        this.listener = listener;
        if ((flags & 33554432) != 0) {
            this.captionColor = 16711680;
        }
        assignSoftKeys();
        if ((this.flags & 16777216) != 0) {
            setAnimating(true);
        }
        this.acceptKeys = false;
    }

    public Dialog() {
    }

    /**
     * False while a progress or timer box is shown; this is the same test used by paintContent and
     * hasProgressBox.
     */
    protected final boolean hasNoProgressBox() {
        return ((this.flags & 3840) == 1536 || (this.flags & 150994944) != 0) ? false : true;
    }

    protected final boolean shouldRepaint() {
        return hasNoProgressBox();
    }

    public final void setAnimating(boolean value) {
        this.animating = value;
    }

    protected final void onLayoutChanged() {
    }

    protected final void onKeyAction(int code, boolean repeated) {
        // Actions 1 and 6 page the text in every mode.
        switch (keyToAction(code)) {
            case 1:
                scrollText(-1);
                return;
            case 6:
                scrollText(1);
                return;
            default:
                // Mode 3 closes on any other key, whether first press or repeat.
                if ((this.flags & 255) == 3) {
                    complete(20);
                    return;
                }
                // All remaining input is handled on the first press only, not on repeats.
                if (repeated) {
                    return;
                }
                if (this.expected != null) {
                    // Tested before the digit check, so a key mapped to action 2 deletes even when
                    // its code is a digit.
                    if (keyToAction(code) == 2 && this.input.length() > 0) {
                        this.input = this.input.substring(0, this.input.length() - 1);
                        requestRepaintNow();
                        return;
                    } else if (code >= 48 && code <= 57 && this.input.length() < 8) {
                        this.input = new StringBuffer().append(this.input).append((char) code).toString();
                        requestRepaintNow();
                        if (this.input.equals(this.expected)) {
                            complete(20);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                }
                return;
        }
    }

    protected void onCommand(int command) {
        // 27 opens the link. Other commands pass on only when they match one of this dialog's soft
        // keys.
        if (command == 27) {
            HttpTransfer.openPlatform(this.link, 1);
        } else if (command == this.backAction || command == this.centerActionId || command == this.leftActionId) {
            complete(command);
        }
    }

    protected void paintContent(Graphics graphics) {
        paintAll(graphics);
        int baseX = this.contentX + GuiResources.padding;
        int baseY = this.contentY + GuiResources.padding;
        int width = this.contentW - 1;
        int height = this.contentH - 1;
        boolean hasBg = Storage.muteVoice && (this.flags & 3840) != 1792 && (this.flags & 67108864) == 0;
        BitmapFont headerFont;
        BitmapFont bodyFont;
        if ((this.flags & 2097152) != 0) {
            headerFont = GuiResources.getElementByType(hasBg ? 19 : 20);
            bodyFont = GuiResources.getElementByType(19);
        } else if ((this.flags & 4194304) == 0 && (this.flags & 3840) != 1792) {
            headerFont = GuiResources.getElementByType(hasBg ? 21 : 22);
            bodyFont = GuiResources.getElementByType(21);
        } else {
            headerFont = GuiResources.getElementByType(hasBg ? 25 : 26);
            bodyFont = GuiResources.getElementByType(25);
        }
        int lineHeight = headerFont.getLineHeight();
        // The style frame goes at the top right. The text moves below it if it fits there, if flag
        // 0x200000 is set, or if the screen is portrait. Otherwise the text is narrowed beside the
        // frame.
        if (drawStyled(graphics, this.flags, (((baseX + width) - GuiResources.maxCount) - GuiResources.padding) - DeviceInfo.iconSize, baseY, 24)) {
            int textHeight = BitmapFont.countLines(this.text, headerFont, width) * lineHeight;
            if (textHeight < height - (style.frameHeight + GuiResources.padding) || (this.flags & 2097152) != 0 || getScreenWidth() + 10 < getScreenHeight()) {
                baseY += style.frameHeight + GuiResources.padding;
                height -= style.frameHeight + GuiResources.padding;
            } else {
                width -= (style.frameWidth + GuiResources.padding) - DeviceInfo.iconSize;
            }
        }
        if ((this.flags & 3840) == 1536 || (this.flags & 150994944) != 0) {
            // Twenty equal cells, with the remainder split into side margins. Example: width 176
            // gives boxWidth 8, totalWidth 160 and offsetX 8.
            int boxWidth = (width - 4) / 20;
            int totalWidth = boxWidth * 20;
            int boxHeight = GuiResources.lineSpacing;
            if (this.timerEnd != 0 && boxHeight < lineHeight + 4) {
                boxHeight = lineHeight + 4;
            }
            int offsetX = (width - totalWidth) / 2;
            int boxX = baseX + offsetX;
            int boxY = (baseY + height) - boxHeight;
            // Lifted by offsetX so the gap below the box matches the side margins.
            int barY = boxY - offsetX;
            if (DeviceInfo.hasTouchScreen) {
                barY -= getLabelHeight();
            }
            graphics.setColor(this.colorHeaderText);
            graphics.fillRect(boxX, barY, totalWidth, boxHeight);
            graphics.setColor(this.colorPanelText);
            if (this.timerEnd != 0) {
                int now = AppUtil.currentTimeMillisInt();
                // elapsed holds the milliseconds left, not the time passed.
                int elapsed = this.timerEnd - now;
                int duration = this.timerEnd - this.timerStart;
                // The fill grows with passed time. Example: a 5000 ms timer with 2000 left and
                // totalWidth 160 gives 160*3000/5000 = 96 px. After expiry the time left is
                // negative, so the result is clamped.
                int progressWidth = (totalWidth * (duration - elapsed)) / duration;
                if (progressWidth > totalWidth) {
                    progressWidth = totalWidth;
                }
                graphics.fillRect(boxX + 1, barY + 1, progressWidth, boxHeight - 2);
                // Shows at least 1 sec until the timeout action fires.
                int sec = elapsed / 1000;
                if (sec < 1) {
                    sec = 1;
                }
                String text = new StringBuffer().append(sec).append(" sec.").toString();
                graphics.setColor(16711680);
                headerFont.drawString(graphics, text, boxX + (totalWidth / 2), barY + (boxHeight / 2), 3);
            } else if (!this.animating) {
                int cells = 0;
                if (this.progressMax > 0) {
                    // Example: 7 of 10 fills 14 cells. A zero total draws no cells and skips the
                    // division.
                    cells = (this.progressValue * 20) / this.progressMax;
                }
                for (int i = 0; i < cells; i++) {
                    graphics.fillRect(boxX + 1 + (i * boxWidth), barY + 1, boxWidth - 2, boxHeight - 2);
                }
            } else {
                int pulse = totalWidth / 4;
                // The quarter-width pulse slides from 0 to totalWidth - pulse as progress runs
                // from 0 to 100.
                int pulseX = ((totalWidth - pulse) * this.progress) / 100;
                graphics.fillRect(boxX + 1 + pulseX, barY + 1, pulse - 2, boxHeight - 2);
            }
            // Body text stops 2 px above the box.
            height = (barY - baseY) - 2;
        }
        if ((this.flags & 3840) == 2048) {
            int inputCenterX = getScreenWidth() / 2;
            int inputY = baseY + ((this.layout != null ? this.layout.lineCount : BitmapFont.countLines(this.text, headerFont, width)) * lineHeight) + lineHeight;
            int inputW = getScreenWidth() / 2;
            graphics.setColor(this.colorBackground);
            graphics.fillRect(inputCenterX - (inputW / 2), inputY, inputW, lineHeight);
            graphics.setColor(this.colorHeaderText);
            graphics.drawRect(inputCenterX - (inputW / 2), inputY, inputW, lineHeight);
            if (this.input != null) {
                String stars = "";
                for (int i = 0; i < this.input.length(); i++) {
                    stars = new StringBuffer().append(stars).append("*").toString();
                }
                graphics.setColor(this.colorPanelText);
                headerFont.drawString(graphics, stars, inputCenterX, inputY, 17);
            }
        }
        // Lays out first leaving GuiResources.maxCount for the scroll bar. If everything then
        // fits, it lays out again at full width. The result is kept until the width changes or
        // replaceText clears it.
        if (this.layout == null || this.layoutWidth != width) {
            this.layout = new BitmapFont(headerFont, bodyFont, baseX, baseY, width - GuiResources.maxCount, height, this.text, this.caption == null);
            if (!this.layout.hasExtraLines()) {
                this.layout = new BitmapFont(headerFont, bodyFont, baseX, baseY, width, height, this.text, this.caption == null);
            }
            this.layoutWidth = width;
        }
        graphics.setColor(this.textColor);
        this.layout.drawLines(graphics);
        if (this.layout.extraLines > 0) {
            // Keeps the shown position within the scroll range.
            int displayed = this.layout.topLine < this.layout.extraLines ? this.layout.topLine : this.layout.extraLines;
            int total = this.layout.extraLines;
            paintScrollBar(graphics, displayed, total);
            setScrollRange(displayed, total);
        }
    }

    protected final void onSelect(int x, int y) {
        if ((this.flags & 255) == 3) {
            complete(20);
        }
    }

    protected final void onScrollTick(int pos) {
        if (this.layout.setTopLine(pos)) {
            this.dirty = true;
            requestRepaintNow();
        }
    }

    private void scrollText(int direction) {
        if (this.layout.scrollLines(direction)) {
            this.dirty = true;
            requestRepaintNow();
        }
    }

    /**
     * Only the current dialog may close, and current is cleared first. If another screen has
     * already replaced this one, nothing is shown. A dialog remembered underneath becomes current
     * again so its keys work.
     */
    public final void close() {
        if (current != this) {
            return;
        }
        current = null;
        if (ScreenRouter.getCurrentScreen() != this) {
            return;
        }
        if (this.returnTo instanceof Dialog) {
            current = (Dialog) this.returnTo;
        }
        ScreenRouter.showScreen(this.returnTo != null ? this.returnTo : previous);
    }

    /**
     * Runs only for the current dialog, so events after it closes do nothing. It stops the pulse
     * and notifies the listener. It then closes, unless flag bit 0x100000 is set, in which case
     * the listener has to close it.
     */
    protected final void complete(int action) {
        if (current != this) {
            return;
        }
        setBusy(true);
        setAnimating(false);
        if (this.listener != null) {
            this.listener.onDialogResult(this, action);
        }
        if ((this.flags & 1048576) == 0) {
            close();
        }
    }

    /**
     * Shows this dialog. With flag 0x10000000 it returns to the exact screen it covers, even
     * another dialog. Otherwise the shared previous screen is recorded only from a non-dialog
     * screen, so stacked dialogs all return below the whole stack.
     */
    public final void show() {
        if ((this.flags & 268435456) != 0) {
            this.returnTo = ScreenRouter.getCurrentScreen();
        } else if (!(ScreenRouter.getCurrentScreen() instanceof Dialog)) {
            previous = ScreenRouter.getCurrentScreen();
        }
        ScreenRouter.showScreen(this, 2);
    }

    public static Dialog showWithFlags(String text, int flags, DialogListener listener) {
        // Always adds style 256, which drawStyled draws as frame 0, and caption string 202.
        return createFromString(text, StringResources.getString(202), 256 | flags, listener);
    }

    public final void setExpected(String expectedInput) {
        this.expected = expectedInput;
        this.input = "";
        requestRepaintNow();
    }

    /**
     * Clamps value into 0..total and swaps the pulse for the cell bar.
     */
    public final void setProgress(int value, int total) {
        if (value < 0) {
            value = 0;
        }
        if (value > total) {
            value = total;
        }
        this.progressValue = value;
        this.progressMax = total;
        setAnimating(false);
        requestRepaintNow();
    }

    public static Dialog showText(String text, DialogListener listener) {
        return showWithFlags(text, 0, listener);
    }

    public static Dialog showSimple(String text) {
        return showWithFlags(text, 0, null);
    }

    public static Dialog showChars(char[] text) {
        // 4196099 = 0x400000 | 0x700 | 3. That means body font type 25, style 0x700, which
        // drawStyled leaves unframed, and mode 3, so any key closes.
        return create(text, StringResources.getString(14), 4196099, null);
    }

    public static Dialog showResource(int resourceId, boolean useNumbers) {
        char[] text = StringResources.getHelpText(resourceId, useNumbers);
        if (text == null) {
            return null;
        }
        return showChars(text);
    }

    public static Dialog showNullable(String text, DialogListener listener) {
        // No text, or the text "@", shows message 878 instead.
        if (text == null || text.equals("@")) {
            return showId(878, listener);
        }
        return showText(text, listener);
    }

    public static Dialog showPlain(String text) {
        return createFromString(text, null, 0, null);
    }

    public static Dialog showId(int messageId, DialogListener listener) {
        return showWithFlags(HttpTransfer.describeError(messageId), 18, listener);
    }

    public final void replaceText(String nextText) {
        this.text = nextText.toCharArray();
        this.layout = null;
        requestRepaintNow();
    }

    /**
     * Delays under one second are ignored, so duration is never below 1000 and the progress
     * division never divides by zero.
     */
    public final void setTimeout(int delayMs) {
        if (delayMs < 1000) {
            return;
        }
        this.timerStart = AppUtil.currentTimeMillisInt();
        // Compared by difference, so the wrap of the int millisecond clock does not break the
        // timeout.
        this.timerEnd = this.timerStart + delayMs;
    }

    protected final void onCreate() {
    }

    public final void onTick() {
        // Bounces progress between 0 and 100 in steps of 2.
        if (this.animating) {
            this.progress += this.speed;
            if (this.progress >= 100) {
                this.speed = -2;
                this.progress = 100;
            }
            if (this.progress <= 0) {
                this.speed = 2;
                this.progress = 0;
            }
            requestRepaintNow();
        }
        if (this.timerEnd != 0) {
            int now = AppUtil.currentTimeMillisInt();
            // Action 20102 fires once, because timeoutFired is never reset.
            if (this.timerEnd - now <= 0 && !this.timeoutFired) {
                this.timeoutFired = true;
                complete(20102);
            } else {
                requestRepaintNow();
            }
        }
    }

    /**
     * Loads the style sprite on first use. Returns false, and the caller leaves its layout
     * unchanged, when there is no sprite or the bits 0xF00 name no framed style.
     */
    public static boolean drawStyled(Graphics graphics, int flags, int x, int y, int anchor) {
        if (style == null) {
            style = GuiResources.getSprite4();
        }
        if (style == null) {
            return false;
        }
        int frame = 0;
        switch (flags & 3840) {
            case 256:
                frame = 0;
                break;
            case 2048:
                frame = 2;
                break;
            case 512:
                frame = 3;
                break;
            case 768:
                frame = 1;
                break;
            case 1024:
                frame = 2;
                break;
            case 1280:
            case 1536:
                frame = 4;
                break;
            default:
                return false;
        }
        style.drawFrame(graphics, x, y, frame, false, anchor);
        return true;
    }

    public String toString() {
        if (this.caption == null) {
            return new String(this.text);
        }
        return this.caption;
    }

    private void assignSoftKeys() {
        // The low byte of the flags picks the soft-key pair, and unknown modes act like mode 0.
        // centerActionId is set only by modes 4 and 12 and is never cleared.
        switch (this.flags & 255) {
            case 0:
                this.backAction = 0;
                this.leftActionId = 20;
                break;
            case 1:
                this.backAction = 23;
                this.leftActionId = 22;
                break;
            case 2:
                this.backAction = 21;
                this.leftActionId = 0;
                break;
            case 3:
                this.backAction = 0;
                this.leftActionId = 0;
                break;
            case 4:
                this.backAction = 23;
                this.centerActionId = 13;
                this.leftActionId = 22;
                break;
            case 5:
                this.backAction = 0;
                this.leftActionId = 4;
                break;
            case 6:
                this.backAction = 3;
                this.leftActionId = 4;
                break;
            case 7:
                this.backAction = 0;
                this.leftActionId = 3;
                break;
            case 8:
                this.backAction = 3;
                this.leftActionId = 22;
                break;
            case 9:
                this.backAction = 16;
                this.leftActionId = 20;
                break;
            case 10:
                this.backAction = 21;
                this.leftActionId = 4;
                break;
            case 11:
                this.backAction = 3;
                this.leftActionId = 19;
                break;
            case 12:
                this.backAction = 23;
                this.centerActionId = 21;
                this.leftActionId = 22;
                break;
            case 13:
                this.backAction = 21;
                this.leftActionId = 8;
                break;
            case 14:
                this.backAction = 21;
                this.leftActionId = 24;
                break;
            case 15:
                this.backAction = 653;
                this.leftActionId = 652;
                break;
            case 16:
                this.backAction = 3;
                this.leftActionId = 16;
                break;
            case 17:
                this.backAction = 21;
                this.leftActionId = 16;
                break;
            case 18:
                this.backAction = 2;
                this.leftActionId = 4;
                break;
            default:
                this.backAction = 0;
                this.leftActionId = 20;
                break;
        }
        // enterAction takes leftActionId only when it was not set before.
        if (this.enterAction == 0) {
            this.enterAction = this.leftActionId;
        }
        updateSoftKeys();
    }

    /**
     * Sets current before showing because complete and close ignore any dialog that is not
     * current. A newer dialog therefore takes over key handling from an older one.
     */
    public static synchronized Dialog create(char[] text, String caption, int flags, DialogListener listener) {
        current = new Dialog(text, caption, flags, listener);
        current.show();
        return current;
    }

    public static synchronized Dialog createFromString(String text, String caption, int flags, DialogListener listener) {
        return create(text.toCharArray(), caption, flags, listener);
    }

    /**
     * Height of the style frame, or 0 when no sprite is available.
     */
    public static int getStyleHeight() {
        if (style == null) {
            style = GuiResources.getSprite4();
        }
        if (style == null) {
            return 0;
        }
        return style.frameHeight;
    }

    public final int getLightDuration() {
        if ((this.flags & 3840) == 1536) {
            return 60000;
        }
        return 0;
    }

    private static boolean hasProgressBox(int flags) {
        return (flags & 3840) == 1536 || (flags & 150994944) != 0;
    }

    /**
     * Estimates how many lines fit: the raw height, less one line, the style frame and two box
     * rows. Example: height 320, 16 px lines, a 20 px frame and lineSpacing 10 give (320-16-20-20)/16
     * = 16.
     */
    public static int maxTextLines(int flags) {
        BitmapFont font = GuiResources.getElementByType((flags & 2097152) != 0 ? 19 : (flags & 4194304) != 0 ? 25 : 21);
        int lineHeight = font.getLineHeight();
        int height = DeviceInfo.screenHeightRaw - lineHeight;
        if ((flags & 3840) != 0) {
            height -= getStyleHeight();
        }
        if (hasProgressBox(flags)) {
            height -= GuiResources.lineSpacing * 2;
        }
        // A zero line height returns 0 rather than dividing.
        if (lineHeight == 0) {
            return 0;
        }
        return height / lineHeight;
    }
}
