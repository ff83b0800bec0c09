/*
 * Shows a scrollable list of device and runtime facts below the app name and icon. The first paint
 * draws a "..." placeholder and starts a background thread. After a short pause, that thread fills
 * the lines array with label and value entries taken from system properties, shared static state
 * and library queries. It then sets lineCount and asks for a repaint. Later paints draw the
 * entries from scrollPos down, indenting values, and size the scroll range to the space left; up
 * and down keys move scrollPos with wrap-around at both ends.
 */
package app.screens;

import game.DateStamp;
import game.DeviceBridge;
import game.GPS.BluetoothManager;
import game.GameUtils;
import game.GuiResources;
import game.IO.SmsThread;
import game.PlatformInfo;
import game.RecordStorage;
import game.SoundManager;
import game.ThreadStarter;
import game.UI.BacklightController;
import game.UI.BitmapText;
import game.UI.FontRenderer;
import game.UI.InputScreen;

import java.util.Enumeration;
import java.util.TimeZone;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class DeviceInfoScreen extends InputScreen {
    /**
     * Highest first row that still fills the view. It is recomputed on every paint that has
     * entries and stays 0 before that.
     */
    private int maxScroll;
    /**
     * Index of the first entry drawn; scrollBy and setScroll change it.
     */
    private int scrollPos;
    /**
     * Set on the first paint so the collecting thread is started only once for this screen.
     */
    private boolean loaderStarted;
    /**
     * Each entry is a label (no leading space) or a value (leading space); the painter picks font
     * and indent from that first character. Capacity is fixed at 256 entries.
     */
    private String[] lines = new String[256];
    /**
     * Count of filled entries; it stays 0 until collection finishes, which keeps the placeholder
     * on screen.
     */
    private int lineCount;

    /**
     * Called by the loader thread started in paintContent, so the collection runs on that thread
     * and not in the paint.
     */
    static void startCollect(DeviceInfoScreen screen) {
        screen.cancelScrollTimer();
    }

    /**
     * Fills lines from index 0 in a fixed order, mostly as a label entry followed by a value
     * entry, skipping sections whose feature flag is off so idx always points at the next free
     * slot. Any Throwable stops collection, its text becomes the last entry, and lineCount is
     * still set and a repaint requested.
     */
    private void cancelScrollTimer() {
        int idx = 0;
        String[] lines = this.lines;
        try {
            // The first four entries use fixed indices, and idx is counted alongside them so later
            // sections continue at the right slot.
            idx++;
            lines[0] = "Model:";
            idx++;
            lines[1] = new StringBuffer().append(" ").append(System.getProperty("microedition.platform")).toString();
            idx++;
            lines[2] = "TypeCode:";
            idx++;
            lines[3] = new StringBuffer().append(" ").append(PlatformInfo.modelCode).toString();
            String osName;
            // Without a platform name both OS entries are left out, and the next section starts at
            // index 4.
            if ((osName = PlatformInfo.getPlatformName()) != null) {
                idx++;
                lines[4] = "OS:";
                idx++;
                lines[5] = new StringBuffer().append(" ").append(osName).toString();
            }
            if (PlatformInfo.hasGpsSupport || PlatformInfo.isWinCE) {
                lines[idx++] = "Nav4AllSys:";
                String[] arr;
                int slot;
                String text;
                // Link states -2, -1, 0 and 1 each give a value entry; any other state leaves the
                // label with no value entry under it.
                switch (DeviceBridge.linkState) {
                    case -2:
                        arr = lines;
                        slot = idx;
                        idx++;
                        text = " wrong version";
                        arr[slot] = text;
                        break;
                    case -1:
                        arr = lines;
                        slot = idx;
                        idx++;
                        text = " not installed";
                        arr[slot] = text;
                        break;
                    case 0:
                        arr = lines;
                        slot = idx;
                        idx++;
                        text = " unknown";
                        arr[slot] = text;
                        break;
                    case 1:
                        arr = lines;
                        slot = idx;
                        idx++;
                        text = new StringBuffer().append(" version ").append(DeviceBridge.getVersion()).toString();
                        arr[slot] = text;
                        break;
                    default:
                        break;
                }
            }
            lines[idx++] = "Display:";
            // For example, width 240, height 320 and baseWidth 96 give " 240x320 (96 DPI)".
            lines[idx++] = new StringBuffer().append(" ").append(PlatformInfo.screenWidth).append("x").append(PlatformInfo.screenHeight).append(" (").append(GuiResources.baseWidth)
                    .append(" DPI)").toString();
            // The second size entry appears only when screenSideA or screenSideB differs from the
            // width or height shown above.
            if (PlatformInfo.screenWidth != PlatformInfo.screenSideA || PlatformInfo.screenHeight != PlatformInfo.screenSideB) {
                lines[idx++] = "DisplayDownload:";
                lines[idx++] = new StringBuffer().append(" ").append(PlatformInfo.screenSideA).append("x").append(PlatformInfo.screenSideB).toString();
            }
            lines[idx++] = "DoubleBuffered:";
            lines[idx++] = new StringBuffer().append(" ").append(PlatformInfo.isLowEnd ? "yes" : "no").toString();
            lines[idx++] = "AlhaBlending:";
            lines[idx++] = new StringBuffer().append(" ").append(PlatformInfo.hasAlphaLevels ? "yes" : "no").toString();
            // Requests a collection before reading memory, so the free figure, printed after the
            // total, is read after that request.
            Runtime.getRuntime().gc();
            lines[idx++] = "Memory:";
            lines[idx++] = new StringBuffer().append(" ").append(Runtime.getRuntime().totalMemory()).append(" ")
                    .append(Runtime.getRuntime().freeMemory()).toString();
            lines[idx++] = "Locale:";
            lines[idx++] = new StringBuffer().append(" ").append(System.getProperty("microedition.locale")).toString();
            lines[idx++] = "CharEncoding:";
            lines[idx++] = new StringBuffer().append(" ").append(System.getProperty("microedition.encoding")).toString();
            // Label and flag share this entry, and since it has no leading space it is drawn as a
            // label; the next entry lists the extra charsets.
            lines[idx++] = new StringBuffer().append("OtherCharsets: ").append(FontRenderer.fallbackEnabled ? "*" : "").toString();
            lines[idx] = " ";
            if (PlatformInfo.hasMediaApi) {
                lines[idx] = new StringBuffer().append(lines[idx]).append("Chineese ").toString();
            }
            // Length 1 means only the leading space is there and nothing was appended, so the
            // entry becomes " None ".
            if (lines[idx].length() == 1) {
                lines[idx] = new StringBuffer().append(lines[idx]).append("None ").toString();
            }
            idx++;
            // Time zone facts have their own catch: a failure drops the remaining time entries,
            // but collection goes on with the backlight section.
            try {
                TimeZone zone = TimeZone.getDefault();
                lines[idx++] = "TimeZone:";
                lines[idx++] = new StringBuffer().append(" ").append(zone.getID()).toString();
                lines[idx++] = "TzDaylightSav:";
                lines[idx++] = new StringBuffer().append(" ").append(zone.useDaylightTime()).toString();
                lines[idx++] = "TzRawOffset:";
                lines[idx++] = new StringBuffer().append(" ").append(zone.getRawOffset()).toString();
                DateStamp stamp = DateStamp.currentStamp(true);
                // Offset for era 1 (AD) at millisecond 0 of the current UTC date, so it includes
                // daylight saving when that date falls within it.
                int offset = zone.getOffset(1, stamp.year, stamp.month, stamp.day, stamp.weekday, 0);
                lines[idx++] = "TzOffset:";
                lines[idx++] = new StringBuffer().append(" ").append(offset).toString();
                lines[idx++] = "Local Time:";
                lines[idx++] = new StringBuffer().append(" ").append(DateStamp.currentStamp(false).formatDateTime()).toString();
                lines[idx++] = "UTC Time:";
                lines[idx++] = new StringBuffer().append(" ").append(DateStamp.currentStamp(true).formatDateTime()).toString();
            } catch (Throwable ex) {
            }
            lines[idx++] = "LightAPI:";
            lines[idx++] = new StringBuffer().append(" ").append(BacklightController.apiType).toString();
            lines[idx++] = "Server:";
            lines[idx++] = new StringBuffer().append(" ").append(RecordStorage.phase).toString();
            if (PlatformInfo.imei != null) {
                lines[idx++] = "IMEI or IDENT:";
                lines[idx++] = new StringBuffer().append(" ").append(PlatformInfo.imei).toString();
            }
            lines[idx++] = "API:";
            // All API tokens are appended to this one value entry; idx moves on only after the
            // last token.
            lines[idx] = " ";
            String[] arr;
            int slot;
            StringBuffer builder;
            String text;
            // Starts with the MIDP generation, then each supported API adds a token with a
            // trailing space, e.g. " MIDP-2 MMAPI FILE ".
            if (PlatformInfo.isMidp2) {
                StringBuffer builder1 = new StringBuffer();
                arr = lines;
                slot = idx;
                builder = builder1.append(lines[idx]);
                text = "MIDP-2 ";
            } else {
                StringBuffer builder1 = new StringBuffer();
                arr = lines;
                slot = idx;
                builder = builder1.append(lines[idx]);
                text = "MIDP-1 ";
            }
            arr[slot] = builder.append(text).toString();
            if (PlatformInfo.hasGps) {
                lines[idx] = new StringBuffer().append(lines[idx]).append("BTAPI ").toString();
            }
            if (PlatformInfo.mediaSupported) {
                lines[idx] = new StringBuffer().append(lines[idx]).append("MMAPI ").toString();
            }
            if (PlatformInfo.hasLocApi2) {
                lines[idx] = new StringBuffer().append(lines[idx]).append("LAPI ").toString();
            }
            if (PlatformInfo.isSxg) {
                lines[idx] = new StringBuffer().append(lines[idx]).append("(intern) ").toString();
            }
            if (PlatformInfo.pimSupported) {
                lines[idx] = new StringBuffer().append(lines[idx]).append("PIM ").toString();
            }
            if (PlatformInfo.hasFileConn) {
                lines[idx] = new StringBuffer().append(lines[idx]).append("FILE ").toString();
            }
            if (PlatformInfo.smsSupported) {
                lines[idx] = new StringBuffer().append(lines[idx]).append("WMA ").toString();
                // SMSRX is checked only when SMS support is flagged.
                if (SmsThread.checkConnection()) {
                    lines[idx] = new StringBuffer().append(lines[idx]).append("SMSRX ").toString();
                }
            }
            idx++;
            lines[idx++] = "GPS Type: ";
            String[] arr2;
            int slot2;
            String text2;
            // loginMode 2, 3 and 4 each pick a connection name and any other value shows None; the
            // star after Bluetooth marks isS60v3.
            switch (RecordStorage.loginMode) {
                case 2:
                    arr2 = lines;
                    slot2 = idx;
                    idx++;
                    text2 = new StringBuffer().append(" Bluetooth").append(PlatformInfo.isS60v3 ? "*" : "").toString();
                    break;
                case 3:
                    arr2 = lines;
                    slot2 = idx;
                    idx++;
                    text2 = " Serial";
                    break;
                case 4:
                    arr2 = lines;
                    slot2 = idx;
                    idx++;
                    text2 = " LAPI/Internal";
                    break;
                default:
                    arr2 = lines;
                    slot2 = idx;
                    idx++;
                    text2 = " None";
                    break;
            }
            arr2[slot2] = text2;
            // Name, hardware address and class of the configured device are shown only in mode 2,
            // and the class is printed as 6 hex digits.
            if (RecordStorage.loginMode == 2) {
                lines[idx++] = "GPS Name: ";
                lines[idx++] = new StringBuffer().append(" ").append(RecordStorage.authToken).toString();
                lines[idx++] = "GPS HW-Addr.: ";
                lines[idx++] = new StringBuffer().append(" ").append(GameUtils.formatMac(RecordStorage.accessKey)).toString();
                lines[idx++] = "GPS DevClass: ";
                lines[idx++] = new StringBuffer().append(" ").append(GameUtils.toHex(RecordStorage.loginCount, 6)).toString();
            }
            if (PlatformInfo.hasGps) {
                lines[idx++] = "Local BT HW-Addr.: ";
                lines[idx++] = new StringBuffer().append(" ").append(GameUtils.formatMac(BluetoothManager.getLocalAddress())).toString();
            }
            if (PlatformInfo.hasGps) {
                lines[idx++] = "BT-Radio status: ";
                String[] arr3;
                int slot3;
                String text3;
                // Status 0 prints off and 1 prints on; any other value prints unknown.
                switch (DeviceBridge.getBluetoothStatus()) {
                    case 0:
                        arr3 = lines;
                        slot3 = idx;
                        idx++;
                        text3 = " off";
                        break;
                    case 1:
                        arr3 = lines;
                        slot3 = idx;
                        idx++;
                        text3 = " on";
                        break;
                    default:
                        arr3 = lines;
                        slot3 = idx;
                        idx++;
                        text3 = " unknown";
                        break;
                }
                arr3[slot3] = text3;
            }
            String property = System.getProperty("microedition.commports");
            lines[idx++] = "CommPorts: ";
            // A null commports property prints "no".
            lines[idx++] = new StringBuffer().append(" ").append(property != null ? property : "no").toString();
            if (PlatformInfo.hasFileConn) {
                lines[idx++] = "FILE roots:";
                try {
                    // Each root gets an entry numbered from 0. If listing fails, the exception
                    // text is shown in place of the remaining roots and collection goes on.
                    Enumeration enumeration = FileSystemRegistry.listRoots();
                    int index = 0;
                    while (enumeration.hasMoreElements()) {
                        String rootName = (String) enumeration.nextElement();
                        lines[idx++] = new StringBuffer().append(" [").append(index++).append("] ").append(rootName).append(" (")
                                .append(-1L).append(")").toString();
                    }
                } catch (Throwable ex) {
                    lines[idx++] = new StringBuffer().append(" ").append(ex).toString();
                }
            }
            lines[idx++] = "AudioAvail: ";
            lines[idx] = " ";
            String[] arr3;
            int slot3;
            StringBuffer builder1;
            String text3;
            // screenPoints is read as a bit set of audio formats. For example, 0x102 gives " MIDI
            // TONE " and 0 gives " no".
            if (PlatformInfo.screenPoints != 0) {
                if ((PlatformInfo.screenPoints & 0x100) != 0) {
                    lines[idx] = new StringBuffer().append(lines[idx]).append("MIDI ").toString();
                }
                if ((PlatformInfo.screenPoints & 2) != 0) {
                    lines[idx] = new StringBuffer().append(lines[idx]).append("TONE ").toString();
                }
                if ((PlatformInfo.screenPoints & 0x40) != 0) {
                    lines[idx] = new StringBuffer().append(lines[idx]).append("AMR ").toString();
                }
                if ((PlatformInfo.screenPoints & 0x200) != 0) {
                    lines[idx] = new StringBuffer().append(lines[idx]).append("AMR-WB ").toString();
                }
                if ((PlatformInfo.screenPoints & 1) != 0) {
                    lines[idx] = new StringBuffer().append(lines[idx]).append("WAVE-PCM ").toString();
                }
                if ((PlatformInfo.screenPoints & 4) != 0) {
                    lines[idx] = new StringBuffer().append(lines[idx]).append("WAVE-GSM ").toString();
                }
                if ((PlatformInfo.screenPoints & 8) != 0) {
                    StringBuffer builder2 = new StringBuffer();
                    arr3 = lines;
                    slot3 = idx;
                    builder1 = builder2.append(lines[idx]);
                    text3 = "MP3 ";
                    arr3[slot3] = builder1.append(text3).toString();
                }
            } else {
                StringBuffer builder2 = new StringBuffer();
                arr3 = lines;
                slot3 = idx;
                builder1 = builder2.append(lines[idx]);
                text3 = "no";
                arr3[slot3] = builder1.append(text3).toString();
            }
            idx++;
            // Format and mode entries follow only when at least one audio bit is set.
            if (PlatformInfo.screenPoints != 0) {
                lines[idx++] = "AudioFormat: ";
                lines[idx++] = new StringBuffer().append(" ").append(SoundManager.getInstance().getFormatName(false)).append("/").append(SoundManager.getInstance().getFormatName(true))
                        .toString();
                lines[idx++] = "AudioMode: ";
                lines[idx++] = new StringBuffer().append(" ").append(SoundManager.getInstance().getStreamMode()).toString();
            }
            if (PlatformInfo.mediaSupported) {
                lines[idx++] = "MMAPI version:";
                lines[idx++] = new StringBuffer().append(" ").append(System.getProperty("microedition.media.version"))
                        .toString();
                // Passing null asks MMAPI for the content types of all protocols; a count entry
                // comes first, then one indexed entry per type.
                String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
                lines[idx++] = new StringBuffer().append("ContentTypes (").append(supportedContentTypes.length).append("):")
                        .toString();
                for (int index = 0; index < supportedContentTypes.length; index++) {
                    lines[idx++] = new StringBuffer().append(" [").append(index).append("] ").append(supportedContentTypes[index])
                            .toString();
                }
            }
        } catch (Throwable ex) {
            lines[idx++] = new StringBuffer().append("").append(ex).toString();
        }
        // The count is set last, so paints stay on the placeholder until every entry is in place.
        lineCount = idx;
        repaint();
    }

    /**
     * Only non-positive key codes are handled. Game actions 1 (UP) and 6 (DOWN) scroll by one
     * entry, and other keys go to isCancelKey when not auto-repeated.
     */
    protected final void onKey(int key, boolean repeat) {
        if (key <= 0) {
            switch (getGameAction(key)) {
                case 1:
                    scrollBy(-1);
                    return;
                case 6:
                    scrollBy(1);
                    return;
                default:
                    if (!repeat) {
                        isCancelKey(key);
                    }
                    break;
            }
        }
    }

    /**
     * visibleCount counts entries, not wrapped rows. For example, scrollBarHeight 200 and
     * lineHeight 13 give 196 / 13 = 15 entries, so 40 entries give maxScroll 25.
     */
    protected final void paintContent(Graphics graphics) {
        paintBackground(graphics);
        int top = this.contentTop;
        BitmapText valueFont = GuiResources.getUiItem(15);
        BitmapText labelFont = GuiResources.getUiItem(14);
        int lineHeight = valueFont.getLineHeight() + 1;
        graphics.setColor(0);
        // Anchor 17 is HCENTER|TOP, centring the title across the content width.
        valueFont.drawString(graphics, new StringBuffer().append(PlatformInfo.appName).append(" ").append(PlatformInfo.version).toString(), contentLeft + contentWidth / 2, top, 17);
        int iconY = top + (lineHeight + 4);
        Image icon = GuiResources.getIconImage();
        graphics.drawImage(icon, contentLeft + contentWidth / 2, iconY, 17);
        int y = iconY + (icon.getHeight() + 4);
        graphics.setColor(0);
        graphics.drawLine(contentLeft, y, contentLeft + contentWidth, y);
        if (lineCount != 0) {
            // The scroll bar runs from the rule down to the content bottom plus gridGap.
            scrollBarX = contentLeft + contentWidth + GuiResources.gridGap - GuiResources.itemRows;
            scrollBarY = y;
            scrollBarHeight = contentHeight - (y - this.contentTop) + GuiResources.gridGap;
            y += 4;
            int visibleCount = (scrollBarHeight - 4) / lineHeight;
            maxScroll = Math.max(0, lineCount - visibleCount);
            for (int row = scrollPos; row < lineCount && row - scrollPos < visibleCount; row++) {
                BitmapText font;
                int x;
                if (lines[row] == null) {
                    continue;
                }
                // Value lines start with a space and are indented below their label
                if (lines[row].charAt(0) == ' ') {
                    font = valueFont;
                    x = contentLeft + lineHeight;
                } else {
                    font = labelFont;
                    x = contentLeft;
                }
                int textX = x;
                // An entry may wrap: y advances by lineHeight times the count wrapText returns,
                // within the width right of x less itemRows. Anchor 20 is TOP|LEFT.
                y += lineHeight * BitmapText.wrapText(lines[row], graphics, font, textX, y, contentWidth - textX - GuiResources.itemRows, contentHeight - y, 0, null, 20, false);
            }
            drawScrollBar(graphics, scrollPos, maxScroll);
        } else {
            // Placeholder centred in the space below the rule, shown while lineCount is 0.
            valueFont.drawString(graphics, "...", contentLeft + contentWidth / 2, (top + contentHeight + y - lineHeight) / 2, 17);
        }
        // Device info is collected once, on a background thread after the first paint
        if (!loaderStarted) {
            loaderStarted = true;
            Runnable task;
            // The thread sleeps 50 ms and then runs the collection through startCollect.
            ThreadStarter.createThread(task = new Runnable() {
                private final DeviceInfoScreen screen;

                {
                    screen = DeviceInfoScreen.this;
                }

                public final void run() {
                    GameUtils.sleep(50);
                    DeviceInfoScreen.startCollect(screen);
                }
            }).start();
        }
    }

    /**
     * Stores the given first row as is and forces a full redraw.
     */
    protected final void setScroll(int position) {
        this.scrollPos = position;
        needsRedraw = true;
        repaint();
    }

    /**
     * Moves with wrap-around. With maxScroll 25, moving down from 25 goes to 0 and moving up from
     * 0 goes to 25; with maxScroll 0 the position stays 0.
     */
    private void scrollBy(int delta) {
        scrollPos += delta;
        if (scrollPos > maxScroll) {
            scrollPos = 0;
        }
        if (scrollPos < 0) {
            scrollPos = maxScroll;
        }
        needsRedraw = true;
        repaint();
    }
}
