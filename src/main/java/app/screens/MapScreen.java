/*
 * Shows an interactive map with a movable cursor, and draws layers over the map tiles from
 * MapController: the route, search places, the selected and candidate markers, the GPS arrow, the
 * traffic fix, status or place text, a busy image, a scale bar and the cursor. Keys, pointer and
 * wheel input move the cursor, pan at the screen edges, change the level or map kind, or start an
 * address lookup whose answer comes back through onSearchResult. A separate level panel
 * (crosshairMode) lets the user pick a level from -7 to 14; its geometry is saved while painting
 * and reused for pointer hit-tests. A repeating one-second task drives schedule(), which advances
 * the blink, follows GPS or traffic fixes, expires place messages and performs deferred repaints.
 * Before a level or tile request, the cursor position is saved, so resetCursor can re-center the
 * cursor once loading ends if the user has not moved it meanwhile.
 */
package app.screens;

import game.ADR.AddressSearch;
import game.ADR.Waypoint;
import game.AppController;
import game.DrawUtil;
import game.GameUtils;
import game.GPS.GpsManager;
import game.GPS.GpsState;
import game.GuiResources;
import game.IO.SmsThread;
import game.KRT.MapController;
import game.NAV.RouteNavigator;
import game.PlatformInfo;
import game.RecordStorage;
import game.ScheduledTask;
import game.StringResources;
import game.TimerCallback;
import game.UI.BacklightController;
import game.UI.BitmapText;
import game.UI.Dialog;
import game.UI.DialogListener;
import game.UI.InputScreen;
import game.UI.ItemList;
import game.UI.MenuItem;
import math.GeoPoint;
import math.PlanetPosition;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the listener for its own menus and dialogs, is registered with the map controller, and
 * is the callback of the repeating task started in the constructor.
 */
public final class MapScreen extends InputScreen implements DialogListener, TimerCallback {

    // ── Map display state ──
    public MapController mapView;
    /**
     * Chooses what keys 7 and 9 do: while true they call showPrev/showNext, otherwise
     * moveBack/moveForward.
     */
    private boolean zoomInverted = true;

    // ── Selected place ──
    private Waypoint selectedPlace;
    /**
     * Copy of selectedPlace's position, drawn as a white marker and tested first on taps; null
     * when no place is selected.
     */
    private PlanetPosition selectedPoint;

    // ── Status overlay ──
    private String statusText;

    // ── Zoom level selection panel ──
    private boolean crosshairMode;
    /**
     * Cursor position in screen pixels; taps inside the tabCount-wide edge band leave the matching
     * axis unchanged.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Written by onPointerPressed and read by onPointerReleased, so a release only acts on the
     * panel when its press hit a row or landed right of the panel.
     */
    private int dragDirection; // 0=none, 1=row picked, -1=tap outside the panel
    /**
     * These six fields hold the panel geometry from the last drawListPanel call; onPointerPressed
     * hit-tests against them, so they are only meaningful after the panel has been painted once.
     */
    private int listVisibleRows;
    private int listRowHeight;
    private int listItemWidth;
    private int listLeft;
    private int listRight;
    private int listTop;
    /**
     * First level shown in the panel; drawListPanel clamps it so that the visible rows stay within
     * -7..14.
     */
    private int listScroll;
    /**
     * Level highlighted in the panel, kept within -7..14 by selectionUp/selectionDown and by
     * drawListPanel.
     */
    private int listSelection;
    /**
     * Cursor position at the time of the last level or tile request; recenterIfPending compares it
     * with the current cursor to see whether the user moved since then.
     */
    private int savedCursorX;
    private int savedCursorY;
    private boolean pendingCenter; // reset cursor to center when the map is loaded
    /**
     * Set when a load starts and cleared in resetCursor; while true the busy image is drawn and
     * checkAutoSearch does nothing.
     */
    private boolean errorShown;

    // ── Navigation / routing ──
    private RouteNavigator navigator;
    /**
     * Place copied from messagePlace when the place dialog opens, so a later change of the message
     * cannot change what showPlaceMenu receives.
     */
    private Waypoint pendingPlace;

    // ── Dialogs ──
    private Dialog confirmDialog;
    /**
     * Created by maybeShowAlert while the map is busy; dismissAlert stops its scroll timer and
     * drops it.
     */
    private Dialog alertDialog;

    // ── Position tracking ──
    private int blinkPhase; // blink animation counter (0,1,2)
    /**
     * Set by scheduleCenter and updateSearchState, cleared in checkAutoSearch once a GPS fix has
     * been used.
     */
    private boolean gpsPositionChanged;
    /**
     * Makes checkAutoSearch run even with no new position, and is passed as the zoom flag to
     * dragCursor; cleared after a successful drag.
     */
    private boolean forceSearch;
    /**
     * True while GPS or traffic following is enabled; updateSearchState keeps it in step with
     * showGps and showTraffic.
     */
    private boolean searchActive;
    private boolean showGps;
    private boolean showTraffic;
    /**
     * Recomputed in refreshFlags; while false, advanceBlink does not change blinkPhase, so the
     * markers stay visible.
     */
    private boolean tickEnabled;
    private boolean cursorVisible;
    /**
     * Time of the last follow move; 0 marks "no move yet", which lets the first check pass the
     * 5000 ms throttle at once.
     */
    private int lastSearchTime;
    private int lastTrafficCount;
    /**
     * Earliest pending repaint time; compared by subtraction against the clock so that the int
     * millisecond counter may wrap.
     */
    private int repaintDeadline;
    private boolean repaintDeferred;
    /**
     * Clock value from the start or end of the last paint; scheduleRedraw measures its delays from
     * here and not from the current time.
     */
    private int currentTime;

    // ── Address search integration ──
    private boolean placeMessagePending; // message display active
    /**
     * Result of the last address lookup, drawn as a magenta marker; both fields are null after a
     * failed lookup or while a new one runs.
     */
    private Waypoint candidatePlace;
    private PlanetPosition candidatePoint;
    /**
     * Set on suspend so that the next onResume reloads the map once.
     */
    private boolean exitRequested;
    /**
     * Blocks checkAutoSearch from a load start, or from a failed load, until resetSearchTimer
     * clears it.
     */
    private boolean pendingRefresh;
    private boolean navLayerVisible;

    // ── Zoom levels for the number keys ──
    private int[] rotatedIndexes;
    private int[] plainIndexes;

    // ── Sub-menus and place message ──
    private ItemList scaleMenu; // map type submenu
    /**
     * Created lazily by showMessage. cancelPlaceMessage and checkMessageTimeout lock it only while
     * placeMessagePending is true, and that flag is only set after the lock exists.
     */
    private Object messageLock;
    /**
     * Message shown at the top of the map: messageText has priority over messagePlace, and
     * messageDeadline is the clock time at which checkMessageTimeout hides it.
     */
    private Waypoint messagePlace;
    private int messageDeadline;
    private String messageText;

    // ── Lifecycle control ──
    public boolean placesVisible;
    /**
     * While true, the fire key opens the point menu for the cursor position instead of running an
     * address lookup; onSuspend clears it.
     */
    public boolean cursorActionPending;

    // ── Constructors ──

    public MapScreen() {
        errorShown = false;
        placesVisible = true;
        navLayerVisible = true;
        cursorVisible = true;
        // Both arrays need six entries, because selectDirection indexes them with 0 to 5 from keys
        // 1 to 6.
        rotatedIndexes = new int[]{0, 1, 3, 5, 7, 9};
        plainIndexes = new int[]{-2, -1, 0, 1, 8, 9};
        // Build menu
        menu = new ItemList(50, this);
        menu.dispatchCommand(new MenuItem(53));
        menu.dispatchCommand(new MenuItem(51, 64));
        menu.dispatchCommand(new MenuItem(268, 64));
        menu.dispatchCommand(new MenuItem(269, 64));
        menu.dispatchCommand(new MenuItem(570));
        // Options submenu: selecting one of its items 621 to 624 copies the item's dirty state
        // into a RecordStorage setting and saves it.
        ItemList optionsMenu = new ItemList(571);
        optionsMenu.setFlags(1, true);
        optionsMenu.dispatchCommand(new MenuItem(621, 32769));
        optionsMenu.dispatchCommand(new MenuItem(622, 32769));
        optionsMenu.dispatchCommand(new MenuItem(623, 32769));
        optionsMenu.dispatchCommand(new MenuItem(624, 32769));
        menu.dispatchCommand(new MenuItem(optionsMenu));

        // Map type menu
        scaleMenu = new ItemList(55, this);
        scaleMenu.dispatchCommand(new MenuItem(280, 2));
        scaleMenu.dispatchCommand(new MenuItem(281, 34));
        scaleMenu.dispatchCommand(new MenuItem(282, 2));
        scaleMenu.dispatchCommand(new MenuItem(283, 2));
        scaleMenu.dispatchCommand(new MenuItem(284, 2));
        scaleMenu.dispatchCommand(new MenuItem(285, 2));

        menu.dispatchCommand(new MenuItem(55, 64));
        menu.dispatchCommand(new MenuItem(572));
        menu.dispatchCommand(new MenuItem(1));

        // Navigator
        navigator = RouteNavigator.getInstance();
        // Map widget
        mapView = MapController.getInstance();
        // Registers this screen as the map controller's listener before the cursor is placed.
        mapView.setListener(this);
        // selectedPoint is still null here, so avoidOverlap does nothing and the cursor stays at
        // the exact screen center.
        centerCursor();
        updateMenus();
        // Gives scheduleRedraw a base time before the first paint.
        currentTime = GameUtils.currentTimeMillisInt();
        // Starts a repeating task on this callback with a 1000 ms delay and a 1000 ms period.
        ScheduledTask.startRepeating(this, 1000, 1000);
        loaded = true;
    }

    // ── Methods ──

    private boolean cancelCrosshair() {
        if (!crosshairMode)
            return false;
        setCrosshairMode(false);
        return true;
    }

    /**
     * Moves the cursor out of the way of the selected marker. If the two are closer than
     * scaledSize on both axes, the cursor moves down by twice that size; with scaledSize 16, a
     * cursor at (100,100) and a marker at (105,90), the cursor goes to (100,132).
     */
    private void avoidOverlap() {
        if (selectedPoint != null && mapView.isLoaded()) {
            boolean special = mapView.isSpecial();
            int x = mapView.toMapX(selectedPoint.getX(special));
            int y = mapView.toMapY(selectedPoint.getY(special));
            if (Math.abs(x - cursorX) < GuiResources.scaledSize
                    && Math.abs(y - cursorY) < GuiResources.scaledSize) {
                cursorY += 2 * GuiResources.scaledSize;
            }
        }
    }

    /**
     * Brings a world point into view for following. It returns false if the point is already
     * inside the inner area. Otherwise it pans one step toward the point, or calls zoomAt when
     * zooming is wanted and possible, or when the point is more than a screen away.
     */
    private boolean dragCursor(int x, int y, boolean zoom) {
        int screenX = mapView.toMapX(x);
        int screenY = mapView.toMapY(y);
        int edgeX = edgeDirectionX(screenX);
        int edgeY = edgeDirectionY(screenY);
        if (edgeX == 0 && edgeY == 0) {
            return false;
        }
        boolean outOfView = isOutOfView(screenX, screenY);
        // Zooming is only chosen when asked for and the controller is not at its limit; at the
        // limit a nearby point is panned to instead.
        boolean zoomTo = zoom && !mapView.atLimit();
        if (!zoomTo && !outOfView) {
            // The vertical edge direction is negated before panning, as in tapAt's panBy call.
            mapView.panTiles(x, y, edgeX, -edgeY);
        } else {
            mapView.zoomAt(x, y, zoomTo);
        }
        return true;
    }

    /**
     * Puts the cursor on a world point. If the point is inside the edge band, or the level or kind
     * differs, it requests a tile centered there and lets the load callback re-center the cursor.
     * If not, it moves the cursor directly.
     */
    private void moveCursorTo(int x, int y, int level, int kind) {
        int screenX = mapView.toMapX(x);
        int screenY = mapView.toMapY(y);
        if (isAtEdge(screenX, screenY) || mapView.getKind() != kind
                || mapView.getLevel() != level) {
            // Saved first, so that recenterIfPending can tell later whether the user moved the
            // cursor during the load.
            saveCursorPosition();
            mapView.requestTileSimple(x, y, level, kind, 2);
            return;
        }
        cursorX = screenX;
        cursorY = screenY;
        avoidOverlap();
        repaint();
    }

    private void markRefresh() {
        pendingRefresh = true;
    }

    /**
     * Codes 3, 6 and 11 are the soft key codes set in updateMenus; case 6 falls into default,
     * which only returns.
     */
    protected final void onKeyPressed(int key) {
        switch (key) {
            case 3:
                cancelCrosshair();
                return;
            case 6:
                confirmSelection();
            default:
                return;
            case 11:
                goBack();
        }
    }

    /**
     * Opens the place dialog only while a message is showing and its place has a non-empty footer;
     * otherwise the key does nothing.
     */
    private void openPlaceDialog() {
        if (!placeMessagePending)
            return;
        pendingPlace = messagePlace;
        if (pendingPlace == null || pendingPlace.footer == null
                || pendingPlace.footer.length() == 0)
            return;
        confirmDialog = Dialog.create(pendingPlace.getFooterText(),
                StringResources.getLabel(510), 2059, this);
    }

    private void centerCursor() {
        cursorX = getScreenWidth() / 2;
        cursorY = getScreenHeight() / 2;
        avoidOverlap();
    }

    /**
     * Item ids match those added in the constructor; toggles such as 54 and 61 invert the current
     * state instead of reading the item.
     */
    public final void onSelect(MenuItem menuItem) {
        switch (menuItem.itemId) {
            case 1:
                AppController.exitScreen();
                return;
            case 51:
                AppController.openScreen(0, 1);
                return;
            case 53:
                AppController.showRoute();
                return;
            case 54:
                setShowGps(!showGps);
                return;
            case 55:
                scaleMenu.showOrBack();
                return;
            case 61:
                setShowTraffic(!showTraffic);
                return;
            case 268:
                AppController.stopSimulation();
                return;
            case 269:
                AppController.getInstance().resumeTask();
                return;
            case 280:
                // Each map kind item maps to a fixed kind; updateCommands does the reverse mapping
                // to select the item.
                mapView.setKind(8);
                return;
            case 281:
                mapView.setKind(5);
                return;
            case 282:
                mapView.setKind(0);
                return;
            case 283:
                mapView.setKind(4);
                return;
            case 284:
                mapView.setKind(2);
                return;
            case 285:
                mapView.setKind(6);
                return;
            case 570:
                toggleCrosshair();
                return;
            case 572:
                AppController.showScreen(211);
                return;
            case 621:
                // The item's dirty flag is used as its new checked state and is stored at once.
                RecordStorage.showTimer = menuItem.dirty;
                RecordStorage.save();
                return;
            case 622:
                RecordStorage.hintsOn = menuItem.dirty;
                RecordStorage.save();
                return;
            case 623:
                RecordStorage.flipAxis = menuItem.dirty;
                RecordStorage.save();
                return;
            case 624:
                RecordStorage.autoPlay = menuItem.dirty;
                RecordStorage.save();
            default:
                return;
        }
    }

    /**
     * Clears the previous candidate and shows label 625 as status, then asks for address info at
     * the cursor; onSearchResult clears the status and shows the result.
     */
    private void showMenu() {
        candidatePoint = null;
        candidatePlace = null;
        statusText = StringResources.getLabel(625);
        repaint();
        GeoPoint point = cursorPoint();
        AddressSearch.getInstance().requestInfo(point.getLatitude(), point.getLongitude(), 91);
    }

    /**
     * Returns false unless cursorActionPending is set, so the fire key falls back to the lookup.
     */
    private boolean openHelper() {
        if (!cursorActionPending)
            return false;
        AppController.getInstance().showPointMenu(cursorPoint());
        return true;
    }

    /**
     * Leaves the panel and requests the chosen level around the cursor's world point only if it
     * differs from the current level. Returns true whenever the panel was open, even if nothing
     * was requested.
     */
    private boolean confirmSelection() {
        if (!crosshairMode)
            return false;
        setCrosshairMode(false);
        if (listSelection != mapView.getLevel()) {
            saveCursorPosition();
            mapView.requestAt(listSelection, cursorWorldX(),
                    cursorWorldY());
        }
        return true;
    }

    /**
     * Restarts the 5000 ms follow throttle and lets checkAutoSearch run again after a load.
     */
    private void resetSearchTimer() {
        lastSearchTime = GameUtils.currentTimeMillisInt();
        pendingRefresh = false;
    }

    private void drawMarker(Graphics g, PlanetPosition pos, int color) {
        if (mapView.isLoaded() && pos != null) {
            boolean special = mapView.isSpecial();
            drawDot(g, mapView.toMapX(pos.getX(special)), mapView.toMapY(pos.getY(special)), color);
        }
    }

    /**
     * Anchor 3 is HCENTER|VCENTER, so the image is centered on the cursor point.
     */
    private void drawCursorImage(Graphics g) {
        if (!cursorVisible) {
            return;
        }
        Image image;
        if ((image = GuiResources.getCursorImage()) == null) {
            return;
        }
        g.drawImage(image, cursorX, cursorY, 3);
    }

    /**
     * Draws a filled circle of 9 px with a black outline. It is drawn in blink phases 0 and 1 and
     * hidden in phase 2, so a blinking dot shows for two of every three ticks.
     */
    private void drawDot(Graphics g, int x, int y, int color) {
        // the dot blinks: hidden in the last blink phase
        if (blinkPhase < 2) {
            g.setColor(color);
            g.fillArc(x - 5, y - 5, 9, 9, 0, 360);
            g.setColor(0);
            g.drawArc(x - 5, y - 5, 9, 9, 0, 360);
        }
    }

    private void drawGpsPosition(Graphics g) {
        if (!RecordStorage.loginReady) {
            return;
        }
        GpsState state;
        if ((state = GpsManager.getInstance().state).hasPosition()) {
            // The arrow angle is 9000 minus the heading; a heading of 0 gives 9000.
            int angle = -state.heading + 9000;
            boolean special = mapView.isSpecial();
            DrawUtil.drawArrow(g, mapView.toMapX(state.positionA.getX(special)),
                    mapView.toMapY(state.positionA.getY(special)), angle, 255);
        }
    }

    private void drawTrafficMarker(Graphics g) {
        if (!showTraffic) {
            return;
        }
        SmsThread sms;
        // A fix count above zero means the tracker holds a position worth drawing.
        if ((sms = SmsThread.getInstance()).fixCount > 0) {
            boolean special = mapView.isSpecial();
            drawDot(g, mapView.toMapX(sms.tracker.getX(special)),
                    mapView.toMapY(sms.tracker.getY(special)), 0xFF0000);
        }
    }

    /**
     * Draws the controller's label text in a white box at the top-left corner, 1 px of padding on
     * each side; nothing is drawn when there is no label.
     */
    private void drawLabel(Graphics g) {
        String text;
        if ((text = mapView.getLabelText()) == null) {
            return;
        }
        BitmapText font;
        int height = (font = GuiResources.getFont(15)).getHeight() + 2;
        int width = font.stringWidth(text) + 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        font.drawString(g, text, 1, 1, 20);
    }

    /**
     * Only places whose screen position falls within the screen bounds (edges included) are drawn.
     */
    private void drawPlaces(Graphics g) {
        if (mapView.isLoaded() && placesVisible) {
            PlanetPosition[] points;
            if ((points = AddressSearch.getInstance().getCoordinates()) == null) {
                return;
            }
            int width = getScreenWidth();
            int height = getScreenHeight();
            boolean special = mapView.isSpecial();
            for (int i = 0; i < points.length; i++) {
                int x = mapView.toMapX(points[i].getX(special));
                int y = mapView.toMapY(points[i].getY(special));
                if (x >= 0 && x <= width && y >= 0 && y <= height) {
                    drawDot(g, x, y, 255);
                }
            }
        }
    }

    private void drawNavigation(Graphics g) {
        if (navigator.hasRoute() && navLayerVisible) {
            navigator.routeLayer.draw(g, mapView);
        }
    }

    // Scale bar: picks the largest 1/2/3/5 * 10^n distance that fits into the bar.
    private void drawScale(Graphics g) {
        // The steps and divisions arrays are paired by index: a bar of 1 is split into 5 parts, 2
        // into 4, 3 into 3 and 5 into 5.
        int[] steps = {1, 2, 3, 5};
        int[] divisions = {5, 4, 3, 5};
        if (mapView.isSpecial()) {
            return;
        }
        // updateMenus sets rightSoftKey to 6 in panel mode, so the scale bar is only drawn outside
        // the panel.
        if (rightSoftKey != 0) {
            return;
        }
        int range;
        // range is the distance covered by 40 px divided by 10; below 1 there is no usable step,
        // so nothing is drawn.
        if ((range = mapView.distanceForPixels(40) / 10) < 1) {
            return;
        }
        int index = 0;
        int factor = 1;
        // Walks the sequence 1, 2, 3, 5, 10, 20, 30, 50 and so on, stopping before the first value
        // above range. With range 37 it stops at 30: barLength = 30*40/37 = 32, 3 parts, barWidth
        // 30 and partWidth 10.
        while (true) {
            int currentFactor = factor;
            int nextIndex;
            int nextFactor;
            if (index + 1 >= steps.length) {
                nextIndex = 0;
                nextFactor = 10 * currentFactor;
            } else {
                nextIndex = index + 1;
                nextFactor = currentFactor;
            }
            if (steps[nextIndex] * nextFactor > range) {
                int distance;
                int barLength = (distance = steps[index] * currentFactor) * 40 / range;
                int parts = divisions[index];
                int barWidth = barLength - barLength % parts;
                // An even number of parts adds 1 px of width. With 4 parts and barLength 38, the
                // width becomes 36 and then 37, and partWidth is 9.
                if ((parts & 1) == 0) {
                    barWidth++;
                }
                int partWidth = barWidth / parts;
                String label = GameUtils.formatDistance(distance);
                BitmapText font;
                int fontHeight = (font = GuiResources.getFont(3)).getHeight();
                int labelWidth = font.stringWidth(label);
                int textHeight = fontHeight - font.getDescent();
                int boxWidth = barWidth + 2;
                int boxHeight = textHeight + 7;
                if (labelWidth + 2 > boxWidth) {
                    boxWidth = labelWidth + 2;
                }
                int left = getScreenWidth() - boxWidth;
                int top = getScreenHeight() - boxHeight;
                // With alignLeft the box moves from the bottom-right corner to the bottom-left
                // corner.
                if (PlatformInfo.alignLeft) {
                    left = 0;
                }
                g.setColor(0xFFFFFF);
                g.fillRect(left, top, boxWidth, boxHeight);
                g.setColor(0);
                g.fillRect(left + (boxWidth - barWidth) / 2, top + boxHeight - 5, barWidth, 4);
                g.setColor(0xFFFFFF);
                // Insets every second part, starting with the second, in white to give the bar its
                // striped look.
                for (int part = 1; part < parts; part += 2) {
                    g.fillRect(left + (boxWidth - barWidth) / 2 + part * partWidth, top + boxHeight - 4, partWidth, 2);
                }
                font.drawString(g, label, left + (boxWidth - labelWidth) / 2, top + 1, 20);
                return;
            }
            index = nextIndex;
            factor = nextFactor;
        }
    }

    /**
     * Returns whether a message is pending; text is preferred over the place, and a message with
     * neither draws nothing but still counts.
     */
    private boolean drawPlaceMessage(Graphics g) {
        if (!placeMessagePending) {
            return false;
        }
        if (messageText != null) {
            drawMessageBox(g, messageText, 0xFFFF80, 0);
        } else if (messagePlace != null) {
            drawPlaceInfo(g, messagePlace);
        }
        return true;
    }

    /**
     * Sizes the yellow box to the number of wrapped lines times the line height, then draws a
     * separator line under it.
     */
    private void drawPlaceInfo(Graphics g, Waypoint place) {
        String text = place.getDescription(RecordStorage.showTimer);
        int color = 0xFFFF80;
        BitmapText font;
        int lineHeight = (font = GuiResources.getFont(15)).getHeight();
        int totalWidth = contentWidth;
        int margin = PlatformInfo.leftMargin;
        int width = totalWidth - margin;
        int lines;
        int height = (lines = BitmapText.countLines(text, font, width - 1)) * lineHeight;
        g.setColor(color);
        g.fillRect(0, 0, width + margin, height);
        g.setColor(0);
        BitmapText.drawWrapped(text, g, font, margin + 1, 1, width - 1, height, 0, null, 20, false);
        g.drawLine(0, height, width + margin, height);
    }

    /**
     * Anchor 24 is TOP|RIGHT, so the busy image is drawn flush with the top-right corner.
     */
    private void drawWarning(Graphics g) {
        if (errorShown) {
            g.drawImage(GuiResources.getBusyImage(), getScreenWidth(), 0, 24);
        }
    }

    /**
     * Draws the level panel and, as a side effect, clamps listSelection and listScroll and stores
     * the geometry that onPointerPressed hit-tests.
     */
    private void drawListPanel(Graphics g) {
        if (!crosshairMode) {
            return;
        }
        BitmapText font;
        int lineHeight = (font = GuiResources.getFont(14)).getHeight();
        int rows = 10;
        int panelHeight;
        int listHeight;
        int rowHeight;
        // Splits the space between the two labels into 10 rows. If a row would be under 3 px, rows
        // are fixed at 3 px and fewer are shown. With panelHeight 200 and lineHeight 12,
        // listHeight is 168, rowHeight 16 and the leftover offset 4.
        if ((rowHeight = (listHeight = (panelHeight = contentHeight - bottomHeight) - 2 * lineHeight - 8) / 10) < 3) {
            rowHeight = 3;
            rows = listHeight / 3;
        }
        int itemWidth = 2 * rowHeight;
        int offset = (listHeight - rowHeight * rows) / 2;
        String upLabel = new StringBuffer().append(StringResources.getLabel(614)).append(" (*)").toString();
        String downLabel = new StringBuffer().append(StringResources.getLabel(615)).append(" (#)").toString();
        // The panel is at least wide enough for two button widths plus a "+99" label, and widened
        // if either key label needs more.
        int panelWidth = 2 * itemWidth + font.stringWidth("+99") + 2;
        int upWidth = font.stringWidth(upLabel) + lineHeight;
        if (panelWidth < upWidth) {
            panelWidth = upWidth;
        }
        int downWidth = font.stringWidth(downLabel) + lineHeight;
        if (panelWidth < downWidth) {
            panelWidth = downWidth;
        }
        // Width to the right of the buttons in which the selected level number is centered.
        int labelArea = panelWidth - itemWidth - itemWidth / 2 - 1;
        g.setColor(InputScreen.panelColor);
        g.fillRect(0, 0, panelWidth, contentHeight);
        g.setColor(0x333399);
        font.drawString(g, upLabel, panelWidth / 2, contentTop + 1, 17);
        font.drawString(g, downLabel, panelWidth / 2, contentTop + panelHeight - 1, 33);
        g.drawLine(panelWidth, 0, panelWidth, contentHeight);
        g.setColor(0x111166);
        g.drawLine(panelWidth + 1, 0, panelWidth + 1, contentHeight);
        int left = 1 + itemWidth / 2;
        int top = contentTop + lineHeight + 4 + offset;
        // Selectable levels run from -7 to 14, which is 22 entries.
        if (listSelection < -7) {
            listSelection = -7;
        }
        if (listSelection > 14) {
            listSelection = 14;
        }
        // Scrolls just enough to keep the selection visible and then clamps the scroll. With 10
        // rows, scroll -2 and selection 12, scroll becomes 3; it never exceeds 14-10+1 = 5.
        int scroll = listScroll;
        if (listSelection > scroll + rows - 1) {
            scroll = listSelection - rows + 1;
        }
        if (listSelection < scroll) {
            scroll = listSelection;
        }
        if (scroll > 14 - rows + 1) {
            scroll = 14 - rows + 1;
        }
        if (scroll < -7) {
            scroll = -7;
        }
        listScroll = scroll;
        listLeft = left;
        listRight = panelWidth;
        listTop = top;
        listItemWidth = itemWidth;
        listRowHeight = rowHeight;
        listVisibleRows = rows;
        // Each button gets a light top-left edge and a dark bottom-right edge; the selected level
        // is dark blue, the current map level light, and the others medium blue.
        for (int level = scroll; level < scroll + rows; level++) {
            int color;
            if (level == listSelection) {
                color = 0x333399;
            } else if (level == mapView.getLevel()) {
                color = 0xEFEFFF;
            } else {
                color = 0xCCCCFF;
            }
            g.setColor(color);
            g.fillRect(left + 1, top + 2, itemWidth - 2 + 1, rowHeight - 4 + 1);
            g.setColor(0xFFFFFF);
            g.drawLine(left, top + rowHeight - 1, left, top + 1);
            g.drawLine(left + itemWidth, top + 1, left, top + 1);
            g.setColor(0);
            g.drawLine(left + itemWidth, top + 2, left + itemWidth, top + rowHeight - 1);
            g.drawLine(left + 1, top + rowHeight - 1, left + itemWidth, top + rowHeight - 1);
            if (level == listSelection) {
                g.setColor(0x333399);
                // Only the selected row shows its level number.
                font.drawString(g, new StringBuffer().append("").append(level).toString(),
                        panelWidth - labelArea / 2, top + rowHeight / 2 - lineHeight / 2, 17);
            }
            top += rowHeight;
        }
    }

    /**
     * A null result shows message 377 and clears the candidate marker; a place becomes the magenta
     * candidate and is shown as the place message.
     */
    public final void onSearchResult() {
        statusText = null;
        candidatePlace = AddressSearch.getInstance().getResultPlace();
        if (candidatePlace == null) {
            candidatePoint = null;
            Dialog.showMessage(StringResources.getLabel(377));
        } else {
            candidatePoint = candidatePlace == null ? null
                    : new PlanetPosition(candidatePlace.position);
            showPlace(candidatePlace);
        }

        refreshFlags();
    }

    /**
     * Converts the cursor to a world point, using set on the special map and setDegreesRaw
     * otherwise.
     */
    private GeoPoint cursorPoint() {
        int x = cursorWorldX();
        int y = cursorWorldY();
        PlanetPosition point = new PlanetPosition();
        if (mapView.isSpecial()) {
            point.set(x, y);
        } else {
            point.setDegreesRaw(x, y);
        }
        return point;
    }

    private int cursorWorldX() {
        return mapView.hitTestX(cursorX);
    }

    private int cursorWorldY() {
        return mapView.hitTestY(cursorY);
    }

    /**
     * Re-centers the cursor after a requested load only if it is still where saveCursorPosition
     * left it; the flag is cleared either way.
     */
    private void recenterIfPending() {
        if (pendingCenter) {
            pendingCenter = false;
            if (savedCursorX == cursorX && savedCursorY == cursorY)
                centerCursor();
        }
    }

    private void dismissAlert() {
        if (alertDialog != null) {
            alertDialog.cancelScrollTimer();
            alertDialog = null;
        }
    }

    /**
     * When login is ready, gets the GPS manager and starts tracking.
     */
    protected final void onRepaintRequested() {
        if (RecordStorage.loginReady) {
            GpsManager.getInstance();
            GpsManager.startTracking();
        }
    }

    /**
     * Hides the message and also stops map loading; the message lock is only taken while a message
     * is pending.
     */
    private void cancelPlaceMessage() {
        if (!placeMessagePending)
            return;
        synchronized (messageLock) {
            placeMessagePending = false;
            mapView.stopLoading();
            repaint();
        }
    }

    /**
     * Uses a square of plus or minus scaledSize around the point's screen position; false when the
     * map is not loaded or the point is null.
     */
    private boolean isNearPoint(int x, int y, PlanetPosition pos) {
        if (!mapView.isLoaded() || pos == null)
            return false;
        boolean special = mapView.isSpecial();
        int pointX = mapView.toMapX(pos.getX(special));
        int pointY = mapView.toMapY(pos.getY(special));
        if (x < pointX - GuiResources.scaledSize || x > pointX + GuiResources.scaledSize
                || y < pointY - GuiResources.scaledSize || y > pointY + GuiResources.scaledSize)
            return false;
        return true;
    }

    /**
     * Finds the place nearest to the tap. A 100 px box filters the candidates, and the squared
     * distance then picks the nearest, which must lie within scaledSize. With scaledSize 16 the
     * limit is 256, so an offset of (10,12), squared 244, matches.
     */
    private Waypoint findPlaceAt(int x, int y) {
        if (!placesVisible)
            return null;
        PlanetPosition[] points;
        if ((points = AddressSearch.getInstance()
                .getCoordinates()) == null)
            return null;
        boolean special = mapView.isSpecial();
        int nearest = -1;
        int nearestDistance = -1;
        for (int i = 0; i < points.length; ++i) {
            int pointX = mapView.toMapX(points[i].getX(special));
            int pointY = mapView.toMapY(points[i].getY(special));
            int dx = pointX - x;
            int dy = pointY - y;
            if (Math.abs(dx) < 100 && Math.abs(dy) < 100) {
                // Both offsets are below 100 here, so the squared sum cannot overflow.
                int distance = dx * dx + dy * dy;
                if (nearestDistance < 0 || distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = i;
                }
            }
        }
        if (nearestDistance < 0 || nearestDistance > GuiResources.scaledSize * GuiResources.scaledSize)
            return null;
        // places is indexed with the same index as the coordinate array returned by
        // getCoordinates.
        return AddressSearch.getInstance()
                .places[nearest];
    }

    /**
     * True when the point lies more than one full screen beyond any side of the view; dragCursor
     * zooms instead of panning then.
     */
    private boolean isOutOfView(int x, int y) {
        if (x < -getScreenWidth()
                || x > 2 * getScreenWidth()
                || y < -getScreenHeight()
                || y > 2 * getScreenHeight())
            return true;
        return false;
    }

    private boolean isAtEdge(int xr, int yr) {
        if (edgeDirectionX(xr) == 0 && edgeDirectionY(yr) == 0)
            return false;
        return true;
    }

    /**
     * Returns -1, 0 or 1 for the left band, the inner area and the right band. With width 240 and
     * tabCount 20, x below 20 gives -1 and x above 220 gives 1.
     */
    private int edgeDirectionX(int x) {
        if (x < GuiResources.tabCount)
            return -1;
        if (x > getScreenWidth() - GuiResources.tabCount)
            return 1;
        return 0;
    }

    private int edgeDirectionY(int y) {
        if (y < GuiResources.tabCount)
            return -1;
        if (y > getScreenHeight() - GuiResources.tabCount)
            return 1;
        return 0;
    }

    /**
     * Ends a load: clears the busy flag and the status, hides a text message (not a place
     * message), drops the alert and re-centers if pending. If the map did not load, it blocks
     * following, exits when markReady fails and shows label 203 with the controller's message. On
     * success it restarts the follow throttle.
     */
    public final void resetCursor() {
        errorShown = false;
        statusText = null;
        if (messageText != null)
            cancelPlaceMessage();
        dismissAlert();
        recenterIfPending();
        repaint();
        if (!mapView.isLoaded()) {
            markRefresh();
            if (!mapView.markReady())
                AppController.exitScreen();
            Dialog.showMessage(
                    (new StringBuffer()).append(StringResources.getLabel(203))
                            .append(mapView.getMessage()).toString());
        } else
            resetSearchTimer();
    }

    /**
     * Type 3 shows label 58 with no percentage; other types show label 59 with a percentage, for
     * example 30 of 120 gives 25%. A size of 0 shows 0% instead of dividing by zero.
     */
    public final void onProgress(int type, int loaded, int size) {
        String text;
        if (type == 3) {
            text = StringResources.getLabel(58);
        } else {
            int percent = size > 0 ? 100 * loaded / size : 0;
            text = (new StringBuffer()).append(StringResources.getLabel(59))
                    .append(" (").append(percent).append("%)").toString();
        }
        statusText = text;
        repaint();
    }

    /**
     * Marks the map busy, closes the panel, shows a loading status and blocks following until
     * resetCursor.
     */
    public final void onLoadStarted(int tileType) {
        errorShown = true;
        cancelCrosshair();
        int labelId;
        if (tileType == 3) {
            labelId = 58;
        } else {
            labelId = 59;
        }
        statusText = StringResources.getLabel(labelId);
        repaint();
        markRefresh();
    }

    /**
     * Key codes of 0 or less are game actions. Up and right move the panel selection up, left and
     * down move it down; with the panel closed, they step the cursor. Positive codes are
     * characters: '#' and '*' step the level relative to the cursor, '0' re-sends '5', '1' to '6'
     * pick a level, and '7' and '9' go back or forward.
     */
    protected final void handleKeyPress(int key, boolean canScroll) {
        int level = 0;
        if (key <= 0) {
            switch (getGameAction(key)) {
                case 1:
                    if (!selectionUp()) {
                        moveCursorByStep(0, -1);
                    }
                    break;
                case 2:
                    if (!selectionDown()) {
                        moveCursorByStep(-1, 0);
                    }
                    break;
                case 5:
                    if (!selectionUp()) {
                        moveCursorByStep(1, 0);
                    }
                    break;
                case 6:
                    if (!selectionDown()) {
                        moveCursorByStep(0, 1);
                    }
                    break;
                default:
                    break;
            }
        }

        // Cursor moves above still happen when canScroll is set; only the later handling is
        // skipped.
        if (canScroll)
            return;
        // While the map is busy, every further key just raises the alert.
        if (maybeShowAlert())
            return;

        if (key > 0) {
            switch (key) {
                case 35:
                    panMap(1);
                    return;
                case 42:
                    panMap(-1);
                    return;
                case 48:
                    handleKey(53);
                    return;
                case 54:
                    // Fall-through counts the key down to an index: '1' gives 0 and '6' gives 5,
                    // which selectDirection uses.
                    ++level;
                case 53:
                    ++level;
                case 52:
                    ++level;
                case 51:
                    ++level;
                case 50:
                    ++level;
                case 49:
                    selectDirection(level);
                    return;
                case 55:
                    if (zoomInverted)
                        mapView.showPrev();
                    else
                        mapView.moveBack();
                    return;
                case 57:
                    if (zoomInverted)
                        mapView.showNext();
                    else
                        mapView.moveForward();
                    return;
                default:
                    return;
            }
        }

        // Only reached for codes of 0 or less. Fire first tries the panel, then the point menu,
        // and otherwise starts an address lookup.
        switch (getGameAction(key)) {
            case 8:
                if (confirmSelection() || openHelper())
                    return;

                showMenu();
                return;
            default:
                if (key == PlatformInfo.lightOffset)
                    openPlaceDialog();
                break;
        }
    }

    /**
     * Only result 19 of the place dialog opens the place menu; result 22 from any other dialog,
     * such as the busy alert, cancels the map load.
     */
    public final void onResult(Dialog dialog, int resultValue) {
        if (dialog == confirmDialog) {
            if (resultValue == 19) {
                AppController.getInstance().showPlaceMenu(pendingPlace);
            }
        } else if (resultValue == 22) {
            mapView.cancel();
        }
    }

    /**
     * Steps one scaledSize with commit set, so stepping into the edge band pans the map.
     */
    private void moveCursorByStep(int dx, int dy) {
        tapAt(cursorX + dx * GuiResources.scaledSize, cursorY
                + dy * GuiResources.scaledSize, true);
    }

    private boolean selectionDown() {
        if (!crosshairMode)
            return false;
        if (listSelection < 14) {
            ++listSelection;
            repaint();
        }
        return true;
    }

    /**
     * The flag is ORed in, so a pending change is not lost to a later false; a redraw is requested
     * within 1000 ms of the last paint.
     */
    public final void scheduleCenter(boolean flag) {
        gpsPositionChanged |= flag;
        scheduleRedraw(1000);
    }

    /**
     * With the panel open and no redraw needed, the map layers are skipped and only the panel and
     * soft keys are painted. Otherwise layers go in order, with the cursor last.
     */
    protected final void paintContent(Graphics g) {
        currentTime = GameUtils.currentTimeMillisInt();
        prepareLayout();
        prepareSoftKeys();
        if (!crosshairMode || needsRedraw) {
            mapView.draw(g);
            drawNavigation(g);
            drawPlaces(g);
            drawMarker(g, selectedPoint, 0xFFFFFF);
            drawMarker(g, candidatePoint, 0xFF00FF);
            drawLabel(g);
            drawGpsPosition(g);
            drawTrafficMarker(g);
            // The status text takes the place of the place message while it is set.
            if (statusText != null) {
                drawPlaceCard(g, statusText);
            } else {
                drawPlaceMessage(g);
            }
            drawWarning(g);
            drawScale(g);
            drawCursorImage(g);
        }

        drawListPanel(g);
        drawSoftKeys(g);
        currentTime = GameUtils.currentTimeMillisInt();
        // A paint has just happened, so any deferred repaint is dropped.
        repaintDeferred = false;
    }

    private void saveCursorPosition() {
        savedCursorX = cursorX;
        savedCursorY = cursorY;
        pendingCenter = true;
    }

    private boolean selectionUp() {
        if (!crosshairMode)
            return false;
        if (listSelection > -7) {
            --listSelection;
            repaint();
        }
        return true;
    }

    /**
     * Wheel turns only act in panel mode; a positive direction moves the selection down.
     */
    protected final void onWheel(int direction) {
        if (crosshairMode) {
            if (direction > 0)
                selectionDown();
            else if (direction < 0)
                selectionUp();
        }
    }

    /**
     * In panel mode, only presses within the button column are handled: above the list scrolls up,
     * below scrolls down, and on a row selects it. A press right of the panel marks a tap outside.
     * Outside panel mode, the tap moves the cursor without panning.
     */
    protected final void onPointerPressed(int x, int y) {
        if (crosshairMode) {
            dragDirection = 0;
            if (x >= listLeft && x <= listLeft + listItemWidth) {
                int offset;
                if (y < listTop) {
                    scrollBy(-1);
                    return;
                }
                if (y > listTop + listVisibleRows * listRowHeight) {
                    scrollBy(1);
                } else {
                    scrollBy(0);
                    offset = y - listTop;
                    int row = 0;
                    while (true) {
                        if (row >= listVisibleRows)
                            return;
                        // A press exactly on a row boundary matches the upper row, because rows
                        // are tested from the top.
                        if (offset >= listRowHeight * row
                                && offset <= listRowHeight * (row + 1))
                            break;
                        row++;
                    }
                    listSelection = listScroll + row;
                    dragDirection = 1;
                    repaint();
                }
                return;
            }

            if (x > listRight) {
                dragDirection = -1;
            }
            return;
        }
        tapAt(x, y, false);
    }

    /**
     * In panel mode, the release confirms a picked row or closes the panel after a tap outside.
     * Otherwise the tap is handled again with commit, so a release in the edge band pans.
     */
    protected final void onPointerReleased(int x, int y) {
        if (crosshairMode) {
            if (dragDirection > 0) {
                confirmSelection();
            }
            if (dragDirection < 0) {
                setCrosshairMode(false);
                return;
            }
            return;
        }
        tapAt(x, y, true);
    }

    public final void onSuspend() {
        exitRequested = true;
        cursorActionPending = false;
    }

    /**
     * Repaints at once if currentTime + delay is already past; otherwise it keeps the earlier of
     * the new and any pending deadline. With currentTime 10000, now 10200 and delay 1000, the
     * deadline is 11000 and checkRepaint repaints on the first tick at or after it.
     */
    private void scheduleRedraw(int delayMs) {
        int now = GameUtils.currentTimeMillisInt();
        int deadline;
        if ((deadline = currentTime + delayMs) - now > 0) {
            if (!repaintDeferred || deadline - repaintDeadline < 0) {
                repaintDeadline = deadline;
                repaintDeferred = true;
            }
        } else {
            repaintDeferred = false;
        }
        if (!repaintDeferred)
            repaint();
    }

    /**
     * Stores the place and its marker position, shows it as the place message and optionally moves
     * the map to it at the given zoom.
     */
    public final void setPlace(Waypoint place, boolean center, int zoom) {
        selectedPlace = place;
        selectedPoint = place == null ? null
                : new PlanetPosition(selectedPlace.position);
        showPlace(selectedPlace);
        refreshFlags();
        if (center)
            moveTo(selectedPoint, zoom);
    }

    /**
     * An invalid point forces kind 8. The level is resolved by the controller, and nothing moves
     * if the point is already displayed at that level and kind.
     */
    public final void moveToPoint(GeoPoint point, int level, int kind) {
        kind = point.isValid() ? kind : 8;
        PlanetPosition position = new PlanetPosition(point);
        boolean special = MapController.isKindEight(kind);
        int x = position.getX(special);
        int y = position.getY(special);
        level = mapView.resolveCommand(level,
                kind);
        if (!mapView.isDisplayed(x, y, level, kind)) {
            moveCursorTo(x, y, level, kind);
        }
    }

    private void moveTo(GeoPoint point, int level) {
        moveToPoint(point, level, mapView.getKind());
    }

    /**
     * With no target, moves to src with level 1001. Otherwise it asks for a kind 8 zoom covering
     * both points and requests a tile when that fails.
     */
    public final void setRoute(GeoPoint src, GeoPoint target) {
        if (target == null)
            moveTo(src, 1001);
        else {
            PlanetPosition from = new PlanetPosition(src);
            PlanetPosition to = new PlanetPosition(target);
            int fromX = from.getX(true);
            int fromY = from.getY(true);
            int toX = to.getX(true);
            int toY = to.getY(true);
            if (!mapView.requestAreaZoom(fromX, fromY, toX, toY, 8))
                mapView.requestTile(fromX, fromY, toX, toY, 0, 8, 1);
        }
    }

    /**
     * Updates each axis only when the tap lies outside that axis's edge band. A committed tap in
     * the band stops following and pans. Otherwise the hit order is the selected marker, the
     * candidate, the nearest place, then the map's own data.
     */
    private void tapAt(int x, int y, boolean commit) {
        if (!cursorVisible)
            return;

        int edgeX = edgeDirectionX(x);
        int edgeY = edgeDirectionY(y);
        if (edgeX == 0) {
            cursorX = x;
        }
        if (edgeY == 0) {
            cursorY = y;
        }
        if ((edgeX != 0 || edgeY != 0) && commit) {
            setShowGps(false);
            setShowTraffic(false);
            mapView.panBy(edgeX, -edgeY, RecordStorage.hintsOn);
            return;
        }

        if (isNearPoint(x, y, selectedPoint)) {
            showPlace(selectedPlace);
        } else if (isNearPoint(x, y, candidatePoint)) {
            showPlace(candidatePlace);
        } else {
            Waypoint place;
            if ((place = findPlaceAt(x, y)) != null) {
                showPlace(place);
            } else if (mapView.hitTest(x, y)) {
                showPlace(mapView.getMapData());
            }
        }

        repaint();
    }

    public final void setShowGps(boolean show) {
        // The bitwise AND keeps GPS following off until login is ready.
        showGps = show & RecordStorage.loginReady;
        updateSearchState();
    }

    private void setShowTraffic(boolean show) {
        showTraffic = show;
        updateSearchState();
        refreshFlags();
    }

    public final void setPlacesVisible(boolean visible) {
        placesVisible = visible;
        refreshFlags();
    }

    /**
     * Returns true and raises the alert while the map is busy, so the calling key handler stops
     * there.
     */
    private boolean maybeShowAlert() {
        if (mapView.isBusy()) {
            alertDialog = Dialog.create(StringResources.getLabel(57),
                    StringResources.getLabel(56), 33, this);
            return true;
        }
        return false;
    }

    /**
     * When login is ready, pauses GPS tracking, reloads the map once after a suspend, and
     * re-checks follow state.
     */
    protected final void onResume() {
        if (RecordStorage.loginReady)
            GpsManager.getInstance()
                    .pauseTracking();

        BacklightController.onInput(-1);
        if (this.exitRequested) {
            this.exitRequested = false;
            this.mapView.reload();
        }
        updateSearchState();
    }

    /**
     * Ignores calls where both are null. A place message lasts 20000 ms and a text message 5000
     * ms, counted from now; the lock exists before the pending flag is set.
     */
    private void showMessage(String msg, Waypoint place) {
        if (msg == null && place == null) {
            return;
        }
        if (messageLock == null) {
            messageLock = new Object();
        }
        synchronized (messageLock) {
            messageText = msg;
            messagePlace = place;
            int duration = place != null ? 20000 : 5000;
            messageDeadline = GameUtils.currentTimeMillisInt() + duration;
            placeMessagePending = true;
            repaint();
        }
    }

    private void showPlace(Waypoint place) {
        showMessage((String) null, place);
    }

    /**
     * Entering panel mode starts the selection at the current level with scroll -2, and shows a
     * hint dialog when flipAxis is set; soft keys switch in updateMenus.
     */
    private void setCrosshairMode(boolean enter) {
        if (crosshairMode == enter) {
            return;
        }
        crosshairMode = enter;
        updateMenus();
        if (crosshairMode) {
            listSelection = mapView.getLevel();
            listScroll = -2;
            if (RecordStorage.flipAxis) {
                Dialog.create(StringResources.getLabel(598),
                        StringResources.getLabel(570), 2101, this);
            }
        }
        repaint();
    }

    /**
     * Runs only while this screen is current. Deferred repaints are checked last, so deadlines set
     * by the steps before it in the same tick are seen.
     */
    public final void schedule(Timer timer) {
        if (!isCurrent()) {
            return;
        }
        advanceBlink();
        checkAutoSearch();
        checkMessageTimeout();
        checkRepaint();
        super.schedule(timer);
    }

    private void advanceBlink() {
        if (!tickEnabled)
            return;

        // Cycles 0, 1, 2, 0 and asks for a redraw 500 ms after the last paint.
        if (++blinkPhase > 2)
            blinkPhase = 0;
        scheduleRedraw(500);
    }

    private void checkAutoSearch() {
        int x = 0;
        int y = 0;
        if (!searchActive) {
            return;
        }
        // Runs only when the screen is current, no load is pending and there is a new GPS
        // position, a changed traffic count or a forced move.
        if (isCurrent() && !pendingRefresh && !errorShown) {
            int gpsChanged = showGps && gpsPositionChanged ? 1 : 0;
            int trafficChanged = showTraffic
                    && lastTrafficCount != SmsThread.getInstance().fixCount ? 1 : 0;
            if (gpsChanged != 0 || trafficChanged != 0 || forceSearch) {
                boolean special = mapView.isSpecial();
                int found = 0;
                int now = GameUtils.currentTimeMillisInt();
                // Moves at most once every 5000 ms; the first check after enabling passes because
                // lastSearchTime is 0.
                if (lastSearchTime == 0 || lastSearchTime + 5000 < now) {
                    GpsState state;
                    if (showGps
                            && (state = GpsManager.getInstance().state).hasFix()) {
                        x = state.positionA.getX(special);
                        y = state.positionA.getY(special);
                        found = 1;
                        gpsPositionChanged = false;
                    }
                    SmsThread sms;
                    // When both sources have a fix, the traffic position is checked later and
                    // overrides the GPS one.
                    if (showTraffic
                            && (sms = SmsThread.getInstance()).fixCount > 0) {
                        x = sms.tracker.getX(special);
                        y = sms.tracker.getY(special);
                        found = 1;
                        lastTrafficCount = sms.fixCount;
                    }
                }
                if (found != 0) {
                    // A false return means the point is already well inside the view, so the
                    // throttle is not restarted and a traffic change only triggers a redraw.
                    if (dragCursor(x, y, forceSearch)) {
                        forceSearch = false;
                        lastSearchTime = now;
                        return;
                    }
                    if (trafficChanged != 0) {
                        scheduleRedraw(1000);
                    }
                }
            }
        }
    }

    /**
     * Repaints once the deadline has passed; the subtraction keeps this correct when the int clock
     * wraps.
     */
    private void checkRepaint() {
        if (!repaintDeferred) {
            return;
        }
        if (GameUtils.currentTimeMillisInt()
                - repaintDeadline >= 0) {
            repaintDeferred = false;
            repaint();
        }
    }

    private void checkMessageTimeout() {
        if (!placeMessagePending) {
            return;
        }
        // cancelPlaceMessage takes the same lock again; Java monitors are reentrant, so this does
        // not block.
        synchronized (messageLock) {
            if (GameUtils.currentTimeMillisInt()
                    - messageDeadline >= 0) {
                cancelPlaceMessage();
            }
        }
    }

    private void toggleCrosshair() {
        setCrosshairMode(!crosshairMode);
    }

    /**
     * Panel mode maps the left soft key to 3 (cancel) and the right one to 6 (confirm); otherwise
     * left is 11 (back) and right is 0. These are the codes onKeyPressed handles.
     */
    private void updateMenus() {
        if (crosshairMode) {
            rightSoftKey = 6;
            leftSoftKey = 3;
            return;
        }
        rightSoftKey = 0;
        leftSoftKey = 11;
    }

    private void refreshFlags() {
        // Blinking is on while a selected place, a candidate or traffic is shown. When places are
        // visible and loaded, the autoPlay setting decides instead. The phase resets to a visible
        // one.
        tickEnabled = selectedPlace != null || candidatePlace != null || showTraffic;
        if (placesVisible && AddressSearch.getInstance().poisLoaded) {
            tickEnabled = RecordStorage.autoPlay;
        }

        blinkPhase = 0;
    }

    private void updateSearchState() {
        if (!showGps && !showTraffic) {
            searchActive = false;
        } else {
            // Turning on a second source while one is already active keeps the current throttle
            // and flags.
            if (searchActive)
                return;

            forceSearch = true;
            lastSearchTime = 0;
            pendingRefresh = false;
            gpsPositionChanged = true;
            lastTrafficCount = 0;
            searchActive = true;
        }
    }

    protected final void updateCommands() {
        menu.setItemVisible(53,
                navigator.isActive() && !navigator.isSimulated);
        menu.setItemVisible(268,
                navigator.isSimulated);
        menu.setItemVisible(269, AppController
                .getInstance().hasPendingTask());
        int kindItem;
        // Inverse of the kind mapping in onSelect; an unknown kind selects item 0.
        switch (mapView.getKind()) {
            case 0:
                kindItem = 282;
                break;
            case 2:
                kindItem = 284;
                break;
            case 4:
                kindItem = 283;
                break;
            case 5:
                kindItem = 281;
                break;
            case 6:
                kindItem = 285;
                break;
            case 8:
                kindItem = 280;
                break;
            default:
                kindItem = 0;
        }
        int selectedKey = kindItem;

        scaleMenu.selectGroup(selectedKey, true);
        menu.setItemFlagged(54, showGps);
        menu.setItemFlagged(61, showTraffic);
        menu.setItemFlagged(621, RecordStorage.showTimer);
        menu.setItemFlagged(622, RecordStorage.hintsOn);
        menu.setItemFlagged(623, RecordStorage.flipAxis);
        menu.setItemFlagged(624, RecordStorage.autoPlay);
    }

    /**
     * '#' passes +1 and '*' passes -1, applied around the cursor's world point after saving the
     * cursor for re-centering.
     */
    private void panMap(int direction) {
        int x = cursorWorldX();
        int y = cursorWorldY();
        saveCursorPosition();
        mapView.requestRelative(direction, x, y);
    }

    /**
     * Key '3' gives index 2, which is level 0 on a plain map and level 3 on a special one; nothing
     * is requested when that level is already shown.
     */
    private void selectDirection(int index) {
        int levelIdx;
        if ((levelIdx = (mapView.isSpecial() ? rotatedIndexes : plainIndexes)[index]) != mapView.getLevel()) {
            saveCursorPosition();
            mapView.requestAt(levelIdx, cursorWorldX(), cursorWorldY());
        }
    }

}
