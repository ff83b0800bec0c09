/*
 * Shows live GPS readings and a sky plot of satellites on one screen that repaints on request.
 * Opening the screen starts the GPS manager and going back stops it, each with a backlight
 * request. drawGpsInfo reads the shared GpsState while holding its monitor and lays out text lines
 * from the top, tracking the widest line. It then hands the remaining bottom-right area to
 * drawSkyPlot. Number keys change settings or toggle extra lines, and the star key opens a lazily
 * built menu whose selection is stored through onSelect into RecordStorage.
 */
package app.screens;

import game.GPS.GpsManager;
import game.GPS.GpsState;

import game.GameUtils;
import game.GuiResources;
import game.RecordStorage;
import game.StringResources;
import game.UI.BacklightController;
import game.UI.BitmapText;
import game.UI.InputScreen;
import game.UI.ItemList;
import game.UI.MenuItem;

import math.GeoCoordinate;
import math.GeoMath;

import javax.microedition.lcdui.Graphics;

public final class SatelliteScreen extends InputScreen {
    private int updateCount;
    /**
     * Flipped by key 8; when true, drawGpsInfo adds the positionA lines below the positionB lines.
     */
    private boolean showExtraInfo;
    /**
     * Built on the first star-key press and reused afterwards, so its items are created only once.
     */
    private ItemList coordMenu;

    public final void onSelect(MenuItem item) {
        // Only ids 1000 to 1998 come from the coordinate menu, where id minus 1000 is the entry's
        // index into GeoCoordinate.FORMATS, e.g. id 1002 stores lastLevel 2 and saves settings
        // before the repaint.
        if (item.itemId >= 1000 && item.itemId < 1999) {
            RecordStorage.lastLevel = item.itemId - 1000;
            RecordStorage.saveSettings();
            requestRepaint();
        }
    }

    /**
     * Draws a circular plot in the bottom-right corner, sized to fit right of offset and below
     * top; when empty is true only the grid is drawn and no satellite dots.
     */
    private static void drawSkyPlot(Graphics g, GpsState gps, int offset, int top, int width, int height, int padding, boolean empty) {
        // Trace: height 320, top 200, padding 12 gives available 112 and min 64; width 240, offset
        // 150 clamps available to 82, so radius is 41.
        int available = height - top - 8;
        int min = available - padding * 4;
        int maxQuarter = width - offset - 8;
        if (available > maxQuarter) {
            available = maxQuarter;
        }
        // min comes from the unclamped height, so a narrow clamp never shrinks the plot below it:
        // with offset 200, maxQuarter is 32 but min 64 wins, giving radius 32.
        int radius = (available <= min ? min : available) / 2;
        int inner = radius / 2;
        // 707/1000 approximates half of the square root of two, so the diagonal lines end on the
        // outer circle.
        int diag = 707 * radius / 1000;
        // The centre sits one radius plus 4 px in from the right and bottom edges.
        int cx = width - radius - 4;
        int cy = height - radius - 4;

        g.setColor(12632192);
        int x0 = cx - radius - 4;
        int y0 = cy - radius - 4;
        // Two lines form a corner frame that starts 4 px outside the circle's top-left and runs to
        // the bottom and right edges.
        g.drawLine(x0, y0, x0, height);
        g.drawLine(x0, y0, width, y0);
        g.drawArc(cx - radius, cy - radius, radius * 2, radius * 2, 0, 360);
        g.drawArc(cx - inner, cy - inner, inner * 2, inner * 2, 0, 360);
        g.drawLine(cx - radius, cy, cx + radius, cy);
        g.drawLine(cx, cy - radius, cx, cy + radius);
        g.drawLine(cx - diag, cy - diag, cx + diag, cy + diag);
        g.drawLine(cx - diag, cy + diag, cx + diag, cy - diag);

        if (!empty) {
            int dot = radius / 8;
            for (int i = 0; i < gps.satelliteTotal; i++) {
                int angle = gps.satelliteInfos[i].azimuth + 9000;
                // distance from the center shrinks with elevation
                int azScaled = radius * (9000 - gps.satelliteInfos[i].elevation) / 9000;
                // For radius 40, elevation 4500 places the dot 20 px from the centre; elevation
                // 9000 puts it on the centre, and 0 on the rim.
                int dx = GeoMath.cosineScaled(angle, azScaled, false);
                int dy = GeoMath.sineScaled(angle, azScaled, false);
                g.setColor(8421631);
                // The dot switches to the second colour when this satellite's prn appears among
                // the first visibleCount entries of snrArray.
                for (int k = 0; k < gps.visibleCount; k++) {
                    if (gps.snrArray[k] == gps.satelliteInfos[i].prn) {
                        g.setColor(0xff0000);
                    }
                }
                g.fillArc(cx + dx - dot / 2, cy + dy - dot / 2, dot, dot, 0, 360);
            }
        }
    }

    /**
     * Starts GPS each time a repaint is requested here and asks for backlight level 4;
     * onBackPressed stops GPS and asks for level 3.
     */
    protected final void onRepaintRequested() {
        GpsManager.getInstance();
        GpsManager.start();
        BacklightController.requestLevel(4, 0);
    }

    protected final void handleKey(int keyCode, boolean accepted) {
        // Codes follow the MIDP Canvas key constants: star opens the menu, 1 to 3 set gridWidth
        // without a repaint, 7 sets the GPS interval to 1000, 8 toggles the extra lines.
        if (!isCancelKey(keyCode)) {
            switch (keyCode) {
                case 42:
                    showCoordMenu();
                    break;
                case 49:
                    RecordStorage.gridWidth = 1;
                    break;
                case 50:
                    RecordStorage.gridWidth = 2;
                    break;
                case 51:
                    RecordStorage.gridWidth = 3;
                    break;
                case 55:
                    GpsManager.getInstance().setInterval(1000);
                    break;
                case 56:
                    showExtraInfo = !showExtraInfo;
                    requestRepaint();
            }
        }
    }

    public final void cancelScrollTimer() {
        // Each call counts one more update and asks for a repaint, so the screen redraws with the
        // latest state.
        updateCount++;
        requestRepaint();
    }

    /**
     * Clears the screen, then draws lines top-down, each advancing y by lineHeight + 1 and each
     * separated by a 1 px rule drawn just above it.
     */
    protected final void drawGpsInfo(Graphics g) {
        GpsManager.getInstance();
        String text = GpsManager.getStatusMessage();
        GpsState state = GpsManager.getInstance().state;
        int width = getScreenWidth();
        int height = getScreenHeight();
        int mid = width / 2;
        int y;
        g.setColor(0xffffa0);
        g.fillRect(0, 0, width, height);
        BitmapText font = GuiResources.getUiItem(15);
        int lineHeight = font.getLineHeight();
        // With no status message, only one label is drawn and the rest of the layout is skipped.
        if (text == null) {
            g.setColor(0xff0000);
            font.drawString(g, StringResources.getLabel(32), mid, 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            // empty hides track values such as position and speed, while inactive hides receiver
            // values and the satellite dots.
            boolean empty = !state.hasActiveTrack();
            boolean inactive = !state.isActive();
            g.setColor(255);
            font.drawString(g, text, mid, 2, Graphics.TOP | Graphics.HCENTER);
            y = 2 + (lineHeight + 1);
            int color;
            String status;
            // All later reads of state happen inside this block, so a writer that synchronizes on
            // the same object cannot change values partway through one frame.
            synchronized (state) {
                switch (state.status) {
                    case 1:
                        status = new StringBuffer().append(StringResources.getLabel(36)).append("...").toString();
                        color = 8421376;
                        break;
                    case 2:
                    // Statuses 2 and 8 share one mapping based on active and fix; 8 only appends "
                    // *" to the chosen label.
                    case 8:
                        if (state.active) {
                            if (!state.hasFix()) {
                                status = StringResources.getLabel(33);
                                color = 8421376;
                            } else {
                                status = StringResources.getLabel(34);
                                color = 32768;
                            }
                        } else {
                            status = StringResources.getLabel(35);
                            color = 0xff0000;
                        }
                        if (state.status == 8) {
                            status = new StringBuffer().append(status).append(" *").toString();
                        }
                        break;
                    case 3:
                        status = StringResources.getLabel(38);
                        color = 0xff0000;
                        break;
                    case 4:
                        status = StringResources.getLabel(606);
                        color = 0xff0000;
                        break;
                    case 5:
                        status = StringResources.getLabel(39);
                        color = 0xff0000;
                        break;
                    case 6:
                        status = StringResources.getLabel(36);
                        color = 8421376;
                        break;
                    case 7:
                        status = StringResources.getLabel(40);
                        color = 0xff0000;
                        break;
                    default:
                        status = StringResources.getLabel(41);
                        color = 0xff0000;
                }
                // Every status text is prefixed with label 42, e.g. label 42, a space, then label
                // 34 when active with a fix.
                status = new StringBuffer().append(StringResources.getLabel(42)).append(" ").append(status).toString();
                g.setColor(color);
                font.drawString(g, status, mid, y, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight + 1;
                String time = null;
                // An error message under status 5 replaces the time and is drawn in the status
                // colour still set on g; otherwise inactive state shows "---" in the rule colour.
                if (state.status == 5 && state.errorMessage != null) {
                    time = state.errorMessage;
                } else {
                    g.setColor(12632192);
                    g.drawLine(0, y - 2, width, y - 2);
                    if (state.isActive()) {
                        time = state.timeText();
                        g.setColor(0);
                    } else {
                        time = "---";
                    }
                }
                font.drawString(g, time, mid, y, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight + 1;
                g.setColor(12632192);
                g.drawLine(0, y - 2, width, y - 2);
                g.setColor(0);
                String normalText = empty ? "---" : state.positionB.normalized();
                String microText = empty ? "---" : state.positionB.microdegrees();
                // both values on one line if each fits into half the width
                boolean fits = font.measureString(normalText) < mid
                        && font.measureString(microText) < mid;
                // With width 240, mid is 120, so texts measuring 100 and 110 px share one line; if
                // either reaches 120 they are stacked, using an extra line.
                if (fits) {
                    font.drawString(g, normalText, 4, y, Graphics.TOP | Graphics.LEFT);
                    font.drawString(g, microText, mid, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    font.drawString(g, normalText, 4, y, Graphics.TOP | Graphics.LEFT);
                    y += lineHeight;
                    font.drawString(g, microText, 4, y, Graphics.TOP | Graphics.LEFT);
                }
                y += lineHeight + 1;
                if (showExtraInfo) {
                    g.setColor(0);
                    String extraNormalText = empty ? "---" : state.positionA.normalized();
                    String extraMicroText = empty ? "---" : state.positionA.microdegrees();
                    boolean wide = font.measureString(extraNormalText) < mid
                            && font.measureString(extraMicroText) < mid;
                    if (wide) {
                        font.drawString(g, extraNormalText, 4, y, Graphics.TOP | Graphics.LEFT);
                        font.drawString(g, extraMicroText, mid, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        font.drawString(g, extraNormalText, 4, y, Graphics.TOP | Graphics.LEFT);
                        y += lineHeight;
                        font.drawString(g, extraMicroText, 4, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += lineHeight + 1;
                }
                g.setColor(12632192);
                g.drawLine(0, y - 2, width, y - 2);
                g.setColor(0);
                // index counts the info lines drawn from y, and maxWidth keeps the widest one so
                // the sky plot starts to its right.
                int index = 0;
                int maxWidth = 0;
                String infoLine = new StringBuffer().append(StringResources.getLabel(43)).append(" ").append(empty ? "---" : state.speedText()).toString();
                font.drawString(g, infoLine, 4, y + index * lineHeight, Graphics.TOP | Graphics.LEFT);
                index++;
                maxWidth = font.measureString(infoLine);
                // The value is divided by 1000 before " m" is appended, e.g. 12345 shows "12 m".
                infoLine = new StringBuffer().append(StringResources.getLabel(44)).append(" ").append(empty ? "---" : new StringBuffer().append(state.satelliteCount / 1000).append(" m").toString()).toString();
                font.drawString(g, infoLine, 4, y + index * lineHeight, Graphics.TOP | Graphics.LEFT);
                index++;
                int w = font.measureString(infoLine);
                if (w > maxWidth) {
                    maxWidth = w;
                }
                infoLine = new StringBuffer()
                        .append(StringResources.getLabel(45)).append(" ").append(empty ? "---" : new StringBuffer().append(GameUtils.formatFixed(state.altitudeBase, 100, 1))
                                .append(" (").append(GameUtils.formatFixed(state.altitude, 100, 1)).append(")").toString()).toString();
                font.drawString(g, infoLine, 4, y + index * lineHeight, Graphics.TOP | Graphics.LEFT);
                index++;
                w = font.measureString(infoLine);
                if (w > maxWidth) {
                    maxWidth = w;
                }
                infoLine = new StringBuffer().append(StringResources.getLabel(48)).append(" ").append(inactive ? "---" : GameUtils.formatFixed(state.rawA, 1000, 1)).toString();
                font.drawString(g, infoLine, 4, y + index * lineHeight, Graphics.TOP | Graphics.LEFT);
                index++;
                w = font.measureString(infoLine);
                if (w > maxWidth) {
                    maxWidth = w;
                }
                // When noFix is set, the two satellite lines and the sky plot are all left out.
                if (!state.noFix) {
                    infoLine = new StringBuffer().append(StringResources.getLabel(46)).append(" ").append(inactive ? "---" : new StringBuffer().append(state.visibleCount).append(" / ").append(state.satelliteTotal).toString()).toString();
                    font.drawString(g, infoLine, 4, y + index * lineHeight, Graphics.TOP | Graphics.LEFT);
                    index++;
                    w = font.measureString(infoLine);
                    if (w > maxWidth) {
                        maxWidth = w;
                    }
                    infoLine = new StringBuffer().append(StringResources.getLabel(47)).append(" ").append(inactive ? "---" : new StringBuffer().append("").append(state.rawB).toString()).toString();
                    font.drawString(g, infoLine, 4, y + index * lineHeight, Graphics.TOP | Graphics.LEFT);
                    index++;
                    w = font.measureString(infoLine);
                    if (w > maxWidth) {
                        maxWidth = w;
                    }
                }
                // Shows "---" only when inactive with lastFixTime 0; otherwise the milliseconds
                // since lastFixTime. This line does not advance index.
                String ageValue = inactive && state.lastFixTime == 0 ? "---" : new StringBuffer().append(GameUtils.currentTimeMillisInt() - state.lastFixTime).append(" ms").toString();
                infoLine = new StringBuffer().append("age: ").append(ageValue).toString();
                font.drawString(g, infoLine, 4, y + index * lineHeight, Graphics.TOP | Graphics.LEFT);
                w = font.measureString(infoLine);
                if (w > maxWidth) {
                    maxWidth = w;
                }
                if (!state.noFix) {
                    // Uses the widest text as the left limit, the text start y as the top limit,
                    // and lineHeight as the padding; inactive suppresses the dots.
                    drawSkyPlot(g, state, maxWidth, y, width, height, lineHeight, inactive);
                }
            }
        }
    }

    protected final void onBackPressed() {
        GpsManager.getInstance().stop();
        BacklightController.requestLevel(3, 0);
    }

    /**
     * Adds one item per entry of GeoCoordinate.FORMATS with ids from 1000, then preselects the
     * stored lastLevel before showing the list.
     */
    private void showCoordMenu() {
        if (coordMenu == null) {
            coordMenu = new ItemList("Coordinate Options", this);
            int i = 0;
            while (i < GeoCoordinate.FORMATS.length - 1) {
                coordMenu.dispatchCommand(new MenuItem(1000 + i, -1, GeoCoordinate.FORMATS[i], 0x8002));
                i++;
            }
            // The last entry is added after the loop with a different flag value; i equals
            // FORMATS.length - 1 here.
            coordMenu.dispatchCommand(new MenuItem(1000 + i, -1, GeoCoordinate.FORMATS[i], 0x8012));
        }
        coordMenu.findFormContaining(1000).selectGroup(1000 + RecordStorage.lastLevel, false);
        coordMenu.showNext();
    }

    /**
     * Resetting the cursor only triggers a repaint; there is no cursor state here to reset.
     */
    public final void resetCursor() {
        requestRepaint();
    }
}
