/*
 * Shows the live GPS state on one screen: a mode line, a colored status line, the fix time or a
 * source name, smoothed coordinates, a block of values such as speed and satellite counts on the
 * first of two pages, and a polar sky plot of the satellites in view. TrackingController supplies
 * the shared fix. onFixUpdate repaints on every update and rebuilds the soft keys only when fix
 * validity flips. paintContent reads all fix fields inside one synchronized block and moves down
 * the screen row by row. Keys turn the page, open a coordinate format menu whose choice
 * handleEvent stores in Storage, or record reset and reconnect requests. The width and height the
 * value text takes up, passed to drawSkyplot, decide whether the plot sits beside or below the
 * values.
 */
package app.SCR;

import app.AppUtil;
import app.DeviceInfo;
import app.GPS.GpsFix2;
import app.GPS.GpsTracker;
import app.GPS.TrackingController;
import app.GuiResources;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.UI.BacklightController;
import app.UI.BitmapFont;
import app.UI.ItemList;
import app.UI.MenuItem;
import app.UI.UiScreen;
import math.CoordinateFormat;
import math.Geodesy;

import javax.microedition.lcdui.Graphics;

public final class SatelliteScreen extends UiScreen {

    /**
     * Built on the first showFormatMenu call and reused after that; its item types are 1000 plus
     * the format index.
     */
    private ItemList menu;
    /**
     * Controller singleton taken in the constructor; its currentFix is read both for painting and
     * for the soft key state.
     */
    private TrackingController gps;
    /**
     * Once true it stays true until onHide, so later repaints keep the right value column at half
     * width instead of switching layouts between frames.
     */
    private boolean textOverflow; // set once the value columns did not fit beside the sky plot
    /**
     * Last seen validity of the fix; onFixUpdate compares against it so that updateActions runs
     * only on a change.
     */
    private boolean hasFix;
    /**
     * When true, paintContent adds a row with the unsmoothed position under the smoothed one.
     */
    private boolean showExtra;

    private int tickCount2;
    /**
     * Always 0 or 1 after turnPage. Page 0 shows the value block; page 1 leaves the whole area
     * below the coordinates to the sky plot, or to a notice when the fix is estimated.
     */
    private int page;

    public SatelliteScreen() {
        acceptKeys = false;
        layoutMode = 3;
        gps = TrackingController.getInstance();
        // hasFix must be set before updateActions so that the first soft keys match the current fix.
        hasFix = gps.currentFix.isValid();
        updateActions();
    }

    /**
     * Command 3 is the back action set in updateActions and onCreate. Command 16 is the left soft
     * key, which updateActions offers only while the fix is valid.
     */
    protected final void onCommand(int command) {
        switch (command) {
        case 3:
            ScreenRouter.restoreScreen();
            return;

        case 16:
            ScreenRouter.dismissCurrent();
            break;
        }
    }

    /**
     * Item types from 1000 up come from showFormatMenu, so subtracting 1000 gives the index into
     * CoordinateFormat.FORMATS; for example, type 1002 stores format 2. The setting is saved at
     * once and the screen is repainted in the new format. All other types are ignored.
     */
    public final void handleEvent(MenuItem item) {
        // A coordinate format was picked: store it and repaint
        if (item.type >= 1000 && item.type < 1999) {
            Storage.coordinateFormat = (item.type - 1000);
            Storage.saveSettings();
            requestRepaintNow();
        }
    }

    /**
     * Draws the sky plot with the satellite blips into the given region.
     */
    private static final void drawSkyplot(Graphics g, GpsFix2 fix,
            int regBeginX, int regBeginY, int regEndX, int regEndY, 
			int excludeSrc, int excludeDest, boolean isOffline) {

        // excludeSrc and excludeDest are the width and height used by the value text; the plot
        // takes whichever is larger, the space below that text or the space beside it. Example: a
        // region of x 4..240 and y 100..320, with excludeSrc 120 and excludeDest 60, gives
        // regWidth 228, regHeight 212, remBottom 148 and remSides 104, so the plot goes below the
        // text in a box 228 wide and 148 high.
        int sz;
        int sz1;
        int sz2;
        int sz3;

        // Get available region space for the plot
        int regHeight = regEndY - regBeginY - 8;
        int regWidth = regEndX - regBeginX - 8;

        // Space left beside the value columns
        int remBottom = regHeight - excludeDest - 4;
        int remSides = regWidth - excludeSrc - 4;

        if (remBottom > remSides) {
            sz1 = regWidth;
            sz2 = remBottom;
        } else {
            sz1 = remSides;
            sz2 = regHeight;
        }
        sz3 = sz2;

        // get smallest of the sides
        sz = sz1;
        // The radius is half of the box's smaller side; in the example, min(228, 148) = 148 gives
        // a radius of 74 and an inner circle of radius 37.
        if (sz2 * 1 < sz) {
            sz = sz2;
        }
        if (sz3 * 1 < sz) {
            sz = sz3;
        }
        sz = sz / 2; // one-half of smallest one is now radius
        sz3 = sz / 2; // radius of the inner circle

        // Calculate (x,y) base offset  to center map in box
        int centerX = regEndX - sz - 4 - (sz1 - sz * 2) / 2;
        // Centers the square plot in the chosen box, measured back from the region's bottom-right
        // corner; in the example, centerX = 240-74-4-(228-148)/2 = 122 and centerY = 320-74-4-0 =
        // 242.
        int centerY = regEndY - sz - 4 - (sz2 - sz * 2) / 2;

        // Paint an outline of the box.
        g.setColor(UiScreen.colorSelectFillAlt);
        // The frame lies 4 pixels outside the outer circle on every side.
        g.drawRect(centerX - sz - 4, centerY - sz - 4, sz * 2 + 8, sz * 2 + 8);

        // draw the circles...
        g.drawArc(centerX - sz, centerY - sz, sz * 2, sz * 2, 0, 360);
        g.drawArc(centerX - sz3, centerY - sz3, 2 * sz3, 2 * sz3, 0, 360);
        // draw the cross-hairs...
        g.drawLine(centerX - sz, centerY, centerX + sz, centerY);
        g.drawLine(centerX, centerY - sz, centerX, centerY + sz);
        // 707/1000 approximates cos 45 degrees, so both diagonals end on the outer circle; a
        // radius of 74 gives offsets of 51.
        sz2 = (sz * 707) / 1000;
        g.drawLine(centerX - sz2, centerY - sz2, centerX + sz2, centerY + sz2);
        g.drawLine(centerX - sz2, centerY + sz2, centerX + sz2, centerY - sz2);

        // For an offline fix (noFix in paintContent), only the empty grid is drawn.
        if (!isOffline) {
            // --------- Draw the dots -----------------
            sz1 = sz / 8;
            // From here sz1 is the dot diameter, one eighth of the radius, for example 9 pixels
            // for a radius of 74.
            int angle;
            // an elevation of 9000 (straight up) lies in the center
            for (int ii = 0; ii < fix.satellitesInView; ii++) {
                // blip x,y
                angle = (fix.signals[ii].azimuth + 9000);
                // The distance from the center falls linearly with elevation: 9000 maps to 0 and 0
                // maps to the full radius, so with a radius of 74, an elevation of 4500 lands 37
                // pixels out. Geodesy turns the azimuth, shifted by 9000, and this distance into x
                // and y offsets.
                sz2 = (sz * (9000 - fix.signals[ii].elevation)) / 9000;
                sz3 = Geodesy.longitudeOffset(angle, sz2, false);
                int dotY = Geodesy.longitudeDistance(angle, sz2, false);
                g.setColor(0x8080FF); // blue dot
                // Each dot starts blue and turns red if its prn matches any of the first
                // satellitesUsed ids. The loop is also bounded by the array length, so a larger
                // count cannot index past the array.
                for (int kk = 0; kk < fix.satellitesUsed && kk < fix.satelliteIds.length; kk++) {
                    if (fix.satelliteIds[kk] == fix.signals[ii].prn) {
                        g.setColor(0xFF0000);
                    } // listed satellites are red
                }
                // The dot is centered on the center point plus the two offsets.
                g.fillArc((centerX + sz3) - sz1 / 2, (centerY + dotY) - sz1 / 2, sz1, sz1, 0, 360);
            }
        }
    }

    /**
     * On every layout change, the GPS is refreshed and the backlight is requested again.
     */
    protected final void onLayoutChanged() {
        TrackingController.refreshGps();
        BacklightController.requestLight(3, 0);
    }

    protected final void onKeyAction(int keyCode, boolean controlKey) {
        // Actions 1 and 2 turn back a page, and 5 and 6 turn forward. Any other action falls
        // through to the raw key code, using the MIDP key values: 42 is star, 49 to 51 are keys 1
        // to 3, 55 is key 7 and 56 is key 8. All remaining keys go to handleGameKey.
        switch (keyToAction(keyCode)) {
        case 1:
        case 2:
            turnPage(-1);
            break;

        case 5:
        case 6:
            turnPage(1);
            break;

        default:
            switch (keyCode) {
            case 42:
                showFormatMenu();
                break;

            case 49:
                // Keys 1 to 3 record a reset request level of 1, 2 or 3 in Storage; this class
                // does not read it back.
                Storage.pendingGpsReset = 1;
                break;

            case 50:
                Storage.pendingGpsReset = 2;
                break;

            case 51:
                Storage.pendingGpsReset = 3;
                break;

            case 55:
                // Key 7 asks the controller to reconnect, passing 1000.
                gps.requestReconnect(1000);
                break;

            case 56:
                // The raw position row can be toggled only when Storage.hasPlaces is set.
                if (Storage.adminMode) {
                    // The toggle works only while Storage.adminMode is set; otherwise the key does
                    // nothing.
                    showExtra = !showExtra;
                    requestRepaintNow();
                }
                break;

            default:
                handleGameKey(keyCode);
            }
        }
    }

    /**
     * Wraps within 0 and 1: going back from 0 gives 1, and going forward from 1 gives 2, which
     * resets to 0, so either direction simply alternates the two pages.
     */
    private void turnPage(int direction) {
        page = page + direction;
        if (page < 0) {
            page = 1;
        }
        if (page > 1) {
            page = 0;
        }
        requestRepaintNow();
    }

    // Shows the coordinate format picker
    private void showFormatMenu() {
        // The list is built only once; later calls just update the selection.
        if (menu == null) {
            int ii;

            menu = new ItemList(713, this);
            // The loop adds every format except the last, which is added after it with a different
            // flag value; the loop leaves ii at FORMATS.length - 1 for that call.
            for (ii = 0; ii < CoordinateFormat.FORMATS.length - 1; ii++) {
                menu.addItem(new MenuItem(
						1000 + ii, -1, CoordinateFormat.FORMATS[ii], 268435458));
            }
            menu.addItem(new MenuItem(
					1000 + ii, -1, CoordinateFormat.FORMATS[ii], 268435474));
        }
        // Looks up the list holding type 1000 and marks the stored format as its only selected
        // item, so the picker opens on the current setting.
        menu.findListWithItem(1000).selectExclusive(
				1000 + Storage.coordinateFormat, false);
        menu.show();
    }

    public final void onFixUpdate() {
        // The soft keys are rebuilt only when validity has changed, but the repaint happens on
        // every update.
        tickCount2++;
        boolean currentHasFix = gps.currentFix.isValid();
        if (hasFix != currentHasFix) {
            hasFix = currentHasFix;
            updateActions();
        }
        requestRepaintNow();
    }

    private void updateActions() {
        // Back is command 3; the left key gets command 16 only with a valid fix, and 0 otherwise.
        backAction = 3;
        leftActionId = (hasFix ? 16 : 0);
        updateSoftKeys();
    }

    public final void refresh() {
        requestRepaintNow();
    }

    protected final void onCreate() {
        // Starts the GPS connection and polling when the screen is created.
        gps.connectAndPoll();
        BacklightController.requestLight(2, 0);

        if (DeviceInfo.hasTouchScreen) {
            backAction = 3;
        }
    }

    protected final void onHide() {
        // Clearing the latch lets the next showing try the side-by-side layout again.
        textOverflow = false;
    }

    /**
     * next is the running y position; each row adds the line height used, plus 1 for the divider
     * gap. drawHeight carries the height of the value block, which drawSkyplot and the soft bar
     * check at the end treat as taken. xOffset starts at half the width and serves both as the
     * center for centered text and as the left edge of right-hand columns.
     */
    protected final void paintContent(Graphics g) {
        int drawHeight = 0;
        int rightMargin, xOffset;
        int used;
        int next;
        int width, height;

        String status, timestr;
        String[] valuestrings;
        BitmapFont font;

        valuestrings = new String[10];

        // A null mode means only a red notice is painted, and everything that depends on the fix
        // is skipped.
        String method_str = TrackingController.describeMode();

        GpsFix2 fix = gps.currentFix;

        width = getScreenWidth();
        height = getScreenHeight();
        xOffset = width / 2;

        next = 2;
        rightMargin = width - 8;

        g.setColor(UiScreen.colorInputFill);
        g.fillRect(0, 0, width, height);

        font = GuiResources.getElementByType(26);
        used = font.getLineHeight();
        if (method_str == null) {
            // No GPS mode to describe
            g.setColor(0xFF0000);
            font.drawString(g, StringResources.getString(32), xOffset, next,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            // isStale (fix not valid) blanks speed, course, altitude and coordinates with "---".
            // noFix (fix not online) blanks PDOP, satellite counts and signal strength, and leaves
            // the sky plot empty.
            boolean isStale = !fix.isValid();
            boolean noFix = !fix.isOnline();

            g.setColor(0x0000FF);
            // Text wider than width - 8 is left-aligned at x 4 instead of centered, so its start
            // stays visible.
            if (font.measure(method_str) > rightMargin) {
                // text overflow
                font.drawString(g, method_str, 4, next, Graphics.LEFT | Graphics.TOP);
            } else {
                font.drawString(g, method_str, xOffset, next, Graphics.HCENTER | Graphics.TOP);
            }
            next += used + 1;

            // GPS status, first line...
            synchronized (fix) {
                // Olive marks states 1 and 10, and states 2 and 12 when there is a position but no
                // usable fix. Green is used only for state 2 or 12 with a usable fix; everything
                // else is red. Only state 12 can show the timeout text, and state 12 always gets a
                // trailing " *".
                switch (fix.state) {
                case 1:
                    status = StringResources.getString(36) + "...";
                    g.setColor(0x808000);
                    break;

                case 2:
                case 12:
                    if ((fix.state == 12) && fix.isTimedOut()) {
                        status = StringResources.getString(848);
                        g.setColor(0xFF0000);
                    } else {
						if (fix.hasPosition) {
                        if (!fix.hasUsableFix()) {
                            status = StringResources.getString(33);
                            g.setColor(0x808000);
                        } else {
                            status = StringResources.getString(34);
                            g.setColor(0x008000);
                        }
                    } else {
							status = StringResources.getString(35);
							g.setColor(0xFF0000);
                    }
                    }
                    if (fix.state == 12) {
                        status = status + " *";
                    }
                    break;

                case 3:
                    status = StringResources.getString(38);
                    g.setColor(0xFF0000);
                    break;

                case 4:
                    status = StringResources.getString(606);
                    g.setColor(0xFF0000);
                    break;

                case 5:
                    status = StringResources.getString(39);
                    g.setColor(0xFF0000);
                    break;

                case 6:
                    status = StringResources.getString(850);
                    g.setColor(0xFF0000);
                    break;
                    
                case 7:
                    status = StringResources.getString(849);
                    g.setColor(0xFF0000);
                    break;

                case 8:
                    status = StringResources.getString(888) + ": " + 
                                StringResources.getString(879);
                    g.setColor(0xFF0000);
                    break; 

                case 9:
                    status = StringResources.getString(39);
                    g.setColor(0xFF0000);
                    break;

                case 10:
                    status = StringResources.getString(36);
                    g.setColor(0x808000);
                    break;

                case 11:
                    status = StringResources.getString(40);
                    g.setColor(0xFF0000);
                    break;

                default:
                    status = StringResources.getString(41);
                    g.setColor(0xFF0000);
                }

                // Every status gets resource string 42 as a prefix before its width is checked.
                status = StringResources.getString(42) + " " + status;

                if (font.measure(status) > rightMargin) {
                    font.drawString(g, status, 4, next, Graphics.LEFT | Graphics.TOP);
                } else {
                    font.drawString(g, status, xOffset, next, Graphics.HCENTER | Graphics.TOP);
                }
                next += used + 1;

                // GPS status, second line (data)
                if (!fix.isAcquiring() || fix.name == null) {
                    // When the fix is not acquiring, or has no name, a divider and the fix time
                    // are shown; an offline fix shows "---" in the time row.
                    g.setColor(UiScreen.colorSelectFillAlt);
                    g.drawLine(0, next - 2, width, next - 2);
                    if (fix.isOnline()) {
                        g.setColor(UiScreen.colorText);
                        timestr = fix.getTimeString();
							int spaceIndex;

							// The time is split only when it is at least the full width and
							// contains a space; the second half goes on the next line, and next
							// gains one extra line height.
							if ((font.measure(timestr) >= width) && ((spaceIndex = timestr.indexOf(' ')) >= 0)) {
                            // too wide: split at the first space
                            font.drawString(g, timestr.substring(0, spaceIndex), 4, next, Graphics.LEFT
                                    | Graphics.TOP);
                            font.drawString(g, timestr.substring(spaceIndex + 1), 4, next + used, Graphics.LEFT
                                    | Graphics.TOP);
                            next += used;
                        } else {
                            font.drawString(g, timestr, xOffset, next, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
						font.drawString(g, "---", xOffset, next, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // While acquiring with a name, the name is shown instead, wrapped from x 4
                    // when it is too wide. wrapText returns a line count: next first gains (lines
                    // - 1) * used here, then used + 1 below, so two wrapped lines move next down
                    // by 2 * used + 1.
                    if (font.measure(fix.name) > rightMargin) {
                        // long text; wrapped over several lines
                        next += -used + used * BitmapFont.wrapText(fix.name, g, font, 4, next, width, 
                                3*used, 0, null, Graphics.LEFT | Graphics.TOP, false);
                    } else {
						font.drawString(g, fix.name, xOffset, next, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                next += used + 1;

                // divider line
                g.setColor(UiScreen.colorSelectFillAlt);
                g.drawLine(0, next - 2, width, next - 2);
                g.setColor(UiScreen.colorText);

                // 3. lane: coordinates
                String latText = isStale ? "---" : fix.smoothedPosition.latitudeText();
                // Latitude and longitude share one row, at x 4 and at half width, only if each is
                // narrower than half the width; otherwise they stack on two rows.
                String lonText = isStale ? "---" : fix.smoothedPosition.longitudeText();
                if (font.measure(latText) < xOffset && font.measure(lonText) < xOffset) {
                    font.drawString(g, latText, 4, next, Graphics.LEFT | Graphics.TOP);
                    font.drawString(g, lonText, xOffset, next, Graphics.LEFT | Graphics.TOP);
                    next += used + 1;
                } else {
                    font.drawString(g, latText, 4, next, 
							Graphics.LEFT | Graphics.TOP);
                    font.drawString(g, lonText, 4, 
							next + used, Graphics.LEFT | Graphics.TOP);
                    next += 2 * used + 1;
                }

                if (showExtra) {
                    g.setColor(UiScreen.colorText);
                    // The raw position follows the same one-row-or-two rule as the smoothed row
                    // above.
                    String rawLatText = isStale ? "---" : fix.position.latitudeText();
                    String rawLonText = isStale ? "---" : fix.position.longitudeText();
                    if (font.measure(rawLatText) < xOffset && font.measure(rawLonText) < xOffset) {
                        font.drawString(g, rawLatText, 4, next, 
								Graphics.LEFT | Graphics.TOP);
                        font.drawString(g, rawLonText, xOffset, next, Graphics.LEFT | Graphics.TOP);
                        next += used + 1;
                    } else {
                        font.drawString(g, rawLatText, 4, next, 
								Graphics.LEFT | Graphics.TOP);
		                font.drawString(g, rawLonText, 4, next + used, Graphics.LEFT | Graphics.TOP);
                        next += 2 * used + 1;
                    }
                }

                // divider lines
                g.setColor(UiScreen.colorSelectFillAlt);
                g.drawLine(0, next - 2, width, next - 2);
                g.setColor(UiScreen.colorText);

                // 4. lane (Accuracy)
				int asList = 0, colwidth = 0;
                // On page 1, asList, colwidth and drawHeight stay 0, so drawSkyplot gets the whole
                // area below the coordinates.
                if (page == 0) {
                    // A differential type line wider than half the width is wrapped straight away,
                    // moving next down; otherwise it is queued. The provider state line is always
                    // queued.
                    if (fix.differential) {
                        String entry = StringResources.getString(875);
                        entry +=  " " + GpsTracker.describeMethod(fix.fixType);
                        if (font.measure(entry) > xOffset) {
							next += used * BitmapFont.wrapText(entry, g, font, 
									4, next, width, 0, 0, null, Graphics.LEFT | Graphics.TOP, false);
                        } else {
							valuestrings[asList++] = entry;
                        }
                        entry = StringResources.getString(876);
                        entry += " " + GpsTracker.describeState(fix.providerState);
                        valuestrings[asList++] = entry;
                    }
                    // At most 9 entries are queued: up to 2 differential, 4 always, 2 for
                    // non-estimated fixes and 1 in admin modes, which fits the 10 slots of
                    // valuestrings.
                    valuestrings[asList++] = StringResources.getString(43) 
							+ " " + (isStale ? "---" : fix.formatSpeed(!Storage.adminUnlocked));
                    valuestrings[asList++] = StringResources.getString(45) 
							+ " " + (isStale ? "---" : fix.formatCourse(!Storage.adminUnlocked));
                    valuestrings[asList++] = StringResources.getString(44) 
							+ " " + (isStale ? "---" : fix.formatAltitude(!Storage.adminUnlocked));
                    valuestrings[asList++] = StringResources.getString(48) 
							+ " " + (noFix ? "---" : AppUtil.formatScaled(fix.pdop, 1000, 1));
                    if (!fix.estimated) {
                        valuestrings[asList++] = StringResources.getString(46)
								+ " " + (noFix ? "---" : fix.satellitesUsed + " / " + fix.satellitesInView);
                        valuestrings[asList++] =  StringResources.getString(47) + " " + (noFix ? "---" : ("" + fix.signalStrength));
                    }

					if (Storage.adminMode || Storage.adminUnlocked) {
                        // Age is the milliseconds since lastUpdateTime; a value of 0 shows "---".
                        valuestrings[asList++] = "age: " + (fix.lastUpdateTime == 0 ? "---" 
								: "" + (AppUtil.currentTimeMillisInt() - fix.lastUpdateTime) + " ms");
                    }

					int maxWidth = 0;
					int drawHeightLast = 0;
					// fixWidth is the row count of the left column, the rounded-up half, so 7
					// entries give 4 on the left and 3 on the right. Only the left entries are
					// measured: maxWidth ends as the widest, and drawHeightLast as the largest
					// width that did not exceed the running maximum when it was met.
					int fixWidth = asList - asList / 2;
                    for (int ii = 0; ii < asList; ii++) {
                        int drawH1 = font.measure(valuestrings[ii]);
                        if (ii < fixWidth) {
                            if (drawH1 > maxWidth) {
                                maxWidth = drawH1;
                            } else if (drawH1 > drawHeightLast) {
                                drawHeightLast = drawH1;
                            }
                        }
                    }
                    colwidth = maxWidth;
                    if (maxWidth < drawHeightLast) colwidth = drawHeightLast;

                    // Two columns are used when the widest left entry is narrower than half the
                    // screen; otherwise each entry is wrapped over the full width, one below the
                    // other.
                    if (colwidth < xOffset) {
                        // Use 2 col format..
                        colwidth = drawHeightLast + maxWidth + 2*used;
						// The right column sits just beside the left one, at 4 + maxWidth + 2 *
						// used, only when textOverflow is clear and the width left beside the text
						// exceeds the height left below it. Example: width 240, height 320, used
						// 12, four rows and widths 80 and 70 give colwidth 174. The space beside
						// is 240-174-24 = 42 against 320-48 = 272 below, so the else branch
						// latches textOverflow, moves the right column to 120 and sets colwidth to
						// 240.
						drawHeight = fixWidth * used;

						if (width - colwidth - 2*used > height - drawHeight 
								&& !textOverflow) {
                            xOffset = 4 + maxWidth + 2*used;
                            if (colwidth < (width - height - used)) {
                                // Raising colwidth to at least width - height - used narrows the
                                // space that drawSkyplot sees beside the text.
                                colwidth = (width - height - used);
                            }
                        } else {
                            textOverflow = true;
                            xOffset = width/2;
                            // With colwidth equal to the full width, drawSkyplot's space beside
                            // the text is negative, so the plot normally goes below it.
                            colwidth = width;
                        }
                        // Put first half on left
                        int drawH1;
						for (drawH1=0; drawH1< fixWidth; drawH1++) {
                            font.drawString(g, valuestrings[drawH1], 4, next + drawH1 * used, 
									Graphics.LEFT | Graphics.TOP);
                        }
                        // Put next half on right
                        for (int drawRow=0; (drawH1 + drawRow) < asList; drawRow++) {
                            // drawH1 ends at fixWidth after the first loop, so the right column
                            // holds the remaining entries, starting on the same top row. Neither
                            // loop moves next; the block's height reaches drawSkyplot through
                            // drawHeight.
                            font.drawString(g, valuestrings[drawH1 + drawRow], xOffset, next + drawRow * used, 
										Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        // Nothing more left, print it down the list..
						for (int drawH1 = 0; drawH1< asList; drawH1++) {
                            // drawHeight adds each entry's wrapped line count times the line
                            // height, so each entry starts below the previous one.
                            drawHeight += used * BitmapFont.wrapText(valuestrings[drawH1], g, font, 
									4, next + drawHeight , width, 0, 0, null, Graphics.LEFT | Graphics.TOP, false);
                        }
                    }
                }

                // For fixes that are not estimated, the sky plot is drawn on both pages; an
                // estimated fix gets only a text notice, and only on page 1.
                if (!fix.estimated) {
                    if (DeviceInfo.hasTouchScreen) {
                        // On touch screens, the soft bar height is taken off the plot's region so
                        // the plot stays above the bar.
                        height -= softBarHeight;
                    }
                    drawSkyplot(g, fix, 4, next, width, height, colwidth, drawHeight, noFix);
                } else if (page == 1) {
                    font.drawString(g, "No satellite information.", 4, next + 1*used, Graphics.LEFT | Graphics.TOP);
                }
            } // synchronized
        }

        // Paint the soft-key bar if there is room for it
        if (DeviceInfo.hasTouchScreen || (height - (next + drawHeight)) >= softBarHeight) {
            // Touch screens always get the chrome; other devices get it only if the space below
            // the text, measured from next plus drawHeight and not from the plot's extent, is at
            // least the soft bar height.
            paintChrome(g, -1);
        }
    }

}
