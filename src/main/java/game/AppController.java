/*
 * Keeps one static instance of each screen, mostly created on first use, and sends every display
 * change through showScreen. showScreen remembers map, navigation and helper-open list screens,
 * installs the screen on the shared canvas, makes that canvas current, applies full-screen mode,
 * repaints and requests a backlight level. The map show methods first reset the map screen through
 * prepareGameScreen and then set a place, point or route. initCanvas must run before any show call
 * and initEngine before handleKey, because those paths use canvas and engine without a null check.
 * reset drops every reference so later calls rebuild the screens from scratch.
 */
package game;

import game.ADR.AddressSearch;
import game.ADR.Waypoint;
import game.SCR.DeviceInfoScreen;
import game.SCR.MainMenuScreen;
import game.SCR.MainScreen;
import game.SCR.MainScreen2;
import game.SCR.MapScreen;
import game.SCR.NavigationScreen;
import game.SCR.SatelliteScreen;
import game.UI.BacklightController;
import game.UI.Dialog;
import game.UI.GameCanvas;
import game.UI.InputScreen;
import game.UI.ItemList;
import game.NAV.RouteNavigator;
import math.GeoPoint;

/**
 * Central UI controller that shows screens and routes key events.
 */
public final class AppController {

    /**
     * Created only by initEngine and cleared by reset; tick and updateEngine skip it while it is
     * null, but handleKey does not.
     */
    private static MainMenuScreen engine;

    private static MainScreen listScreen;

    private static MapScreen gameScreen;
    private static MainScreen2 overlay;
    private static NavigationScreen textScreen;

    /** Root canvas that hosts the screens. */
    public static GameCanvas canvas;
    public static ItemList gameCanvas;
    public static ItemList overlayCanvas;

    private static SatelliteScreen optionsScreen;
    /**
     * Starts true; toggleFullScreen flips it on every device, so the choice is kept even where it
     * cannot be applied.
     */
    private static boolean fullScreen = true;
    /** Last remembered screen, restored by restoreLastScreen. */
    private static InputScreen lastScreen;

    /** Resets the options screen cursor. */
    public static void refreshOptions() {
        if (optionsScreen != null) {
            optionsScreen.resetCursor();
        }
    }

    /**
     * Shows a "coming soon" message when the storage flag is set.
     * @return true if the message was shown
     */
    public static boolean showComingSoon() {
        // Returns false without showing anything when the storage flag is clear, so the caller can
        // go on with the real action.
        if (!RecordStorage.fullScreen) {
            return false;
        } else {
            Dialog.showMessage("Comming soon");
            return true;
        }
    }

    /** Returns the active full-screen view. */
    public static InputScreen getCanvasDisplay() {
        return canvas.getScreen();
    }

    /** Lazily creates the game map screen. */
    public static MapScreen getGameScreen() {
        if (gameScreen == null) {
            gameScreen = new MapScreen();
        }
        return gameScreen;
    }

    /** Lazily creates the root list screen. */
    public static MainScreen getListScreen() {
        if (listScreen == null) {
            listScreen = new MainScreen();
        }
        return listScreen;
    }

    /** True if the game screen was created. */
    public static boolean isGameScreenActive() {
        // Reports only whether the map screen has been created since the last reset, not whether
        // it is currently shown.
        if (gameScreen != null) {
            return true;
        } else { return false; }
    }

    /** True if a special screen is active. */
    public static boolean isCanvasReady() {
        return canvas.isSpecialScreen();
    }

    /** Creates the root canvas. */
    public static void initCanvas() {
        canvas = new GameCanvas();
    }

    /** Prepares the map screen before it is shown. */
    private static void prepareGameScreen() {
        // Called for its side effect of creating the screen, so the field used below is never null
        // here.
        getGameScreen();
        // Suspends the map and hides GPS and places so every map show method starts from the same
        // baseline; showDetail and showItem turn places back on afterwards.
        gameScreen.onSuspend();
        gameScreen.setShowGps(false);
        gameScreen.setPlacesVisible(false);
    }

    /** Boots the main menu engine. */
    public static void initEngine() {
        engine = new MainMenuScreen();
    }

    /** Lazily creates the navigation input screen. */
    private static void ensureTextScreen() {
        if (textScreen == null) {
            textScreen = new NavigationScreen();
        }
    }

    /** True if the screen should be remembered for returning to it later. */
    private static boolean isRememberable(InputScreen screen) {
        // An ItemList is remembered only when openHelper returns true. Among other screens only
        // MapScreen and NavigationScreen are remembered, so any other screen never becomes the
        // restore target.
        if (screen instanceof ItemList&&(
            ((ItemList) screen).openHelper())) {
            return true;
        } else if (!(screen instanceof MapScreen) && !(screen instanceof
            NavigationScreen)) {
            return false;
        } else { return true; }
    }

    /** Periodic engine tick. */
    public static void tick() {
        updateEngine();
    }

    /** Notifies the screens and the route navigator that the app is suspended. */
    public static void suspendGame(boolean surfaceChanged, boolean pause) {
        // Each notification sits in its own try block so a failure in one screen cannot stop the
        // later ones from hearing about the suspend.
        try {
            if (gameScreen != null && (surfaceChanged || pause)) {
                gameScreen.scheduleCenter(pause);
            }
        } catch (Throwable e) {
            // Ignore UI suspend errors
        }
        try {
            if (optionsScreen != null) {
                optionsScreen.cancelScrollTimer();
            }
        } catch (Throwable e) {
            // Ignore options screen cleanup errors
        }
        try {
            // The route refresh gets true when either the surface changed or the app is pausing.
            RouteNavigator.getInstance().refreshRoute(surfaceChanged || pause);
        } catch (Throwable e) {
            // Ignore route suspend errors
        }
        try {
            if (textScreen != null) {
                // The text screen is told only about the surface change, not about the pause.
                textScreen.onAlarm(surfaceChanged);
            }
        } catch (Throwable e) {
            // Ignore text screen alarm errors
        }
        try {
            if (listScreen != null) {
                listScreen.setSuspended(surfaceChanged || pause);
            }
        } catch (Throwable e) {
            // Ignore list screen suspend errors
        }
    }

    public static void applyTextMode(int mode) {
        try {
            if (textScreen != null) {
                textScreen.setTextMode(mode);
            }
        } catch (Throwable e) {
            return;
        }
    }

    public static void refreshList() {
        getListScreen().refresh();
    }

    /** Drops all screens, then reinitializes the midlet or reloads settings and UI state. */
    public static void reset(boolean reloadStorage) {
        // Every cached screen and canvas reference is dropped first, so whichever branch runs
        // below starts clean and the lazy getters build new instances on next use.
        overlay = null;
        engine = null;
        optionsScreen = null;
        gameScreen = null;
        textScreen = null;
        listScreen = null;
        gameCanvas = null;
        overlayCanvas = null;
        canvas = null;
        lastScreen = null;
        if (reloadStorage) {
            // With reloadStorage set, the midlet's own initialize takes over the whole setup.
            CMidlet.instance.initialize();
        } else {
            // Otherwise settings are reloaded before the canvas and engine are recreated; the
            // other screens come back lazily.
            RecordStorage.loadAll();
            initCanvas();
            initEngine();
        }
    }

    /** Restores the last remembered screen if present. */
    public static void restoreLastScreen() {
        if (lastScreen != null) {
            showScreen(lastScreen);
        }
    }

    /** Toggles GPS display on the map screen. */
    public static void setGameScreenMode(boolean show) {
        if (gameScreen != null) {
            gameScreen.setShowGps(show);
        }
    }

    /** Displays a screen in the root canvas. */
    public static void showScreen(InputScreen screen) {
        // A null screen is ignored, leaving the current screen and lastScreen unchanged.
        if (screen == null) {
            return;
        }
        // The screen is remembered before the switch so restoreLastScreen can come back to it
        // later.
        if (isRememberable(screen)) {
            lastScreen = screen;
        }
        canvas.setScreen(screen);
        // The canvas is made current only when it is not already visible.
        if (!canvas.isShown()) {
            CMidlet.display
                .setCurrent(canvas);
        }
        // Full-screen mode is reapplied on every switch; the repaint is skipped while the canvas
        // is not shown.
        applyFullScreen();
        if (canvas.isShown()) {
            canvas.repaint();
        }
        BacklightController.requestLevel(0, 0);
    }

    /** Shows a new device info screen. */
    public static void showMainMenu() {
        showScreen(new DeviceInfoScreen());
    }

    /** Shows the options screen. */
    public static void showOptions() {
        // Nothing is shown when requireLogin fails; the options screen is created once and then
        // reused.
        if (!RecordStorage.requireLogin(null)) {
            return;
        }
        if (optionsScreen == null) {
            optionsScreen = new SatelliteScreen();
        }
        showScreen(optionsScreen);
    }

    /** Shows the map screen centered on an address. */
    public static void showAdrScreen(Waypoint rec, boolean center, int msg) {
        prepareGameScreen();
        gameScreen.setPlace(rec, center, msg);
        showScreen(gameScreen);
    }

    /** Shows the map screen centered on a point. */
    public static void showPointScreen(GeoPoint pt, int zoom) {
        prepareGameScreen();
        gameScreen.moveToPoint(pt, zoom, 0x08);
        showScreen(gameScreen);
    }

    /** Shows a route between two points. */
    private static void showRoute(GeoPoint from, GeoPoint to) {
        prepareGameScreen();
        gameScreen.setRoute(from, to);
        showScreen(gameScreen);
    }

    /** Shows the map screen without route parameters. */
    public static void showGame() {
        prepareGameScreen();
        showScreen(gameScreen);
    }

    /** Shows map detail for the current search bounds. */
    public static void showDetail() {
        AddressSearch search = AddressSearch.getInstance();
        // Only minPoint is checked; the search bounds are handed to the map as a route from
        // minPoint to maxPoint, with places visible.
        if (search.minPoint != null) {
            prepareGameScreen();
            gameScreen.setRoute(search.minPoint, search.maxPoint);
            gameScreen.setPlacesVisible(true);
            showScreen(gameScreen);
        }
    }

    /** Shows the map with the selected item. */
    public static void showItem(Waypoint rec) {
        prepareGameScreen();
        // Makes the same setPlace call as showItemOnMap, but this path shows places instead of
        // flagging a pending cursor action.
        gameScreen.setPlace(rec, true, 1001);
        gameScreen.setPlacesVisible(true);
        showScreen(gameScreen);
    }

    /** Shows the route of the route navigator. */
    public static void showNavigation() {
        RouteNavigator helper = RouteNavigator.getInstance();
        GeoPoint to = helper.getEndPoint();
        GeoPoint from = helper.getStartPoint();
        // Nothing is shown when the navigator has no end point; a null start point is not checked
        // here.
        if (to != null) {
            showRoute(to, from);
        }
    }

    /** Shows the map and flags a pending cursor action. */
    public static void showItemOnMap(Waypoint rec) {
        prepareGameScreen();
        gameScreen.setPlace(rec, true, 1001);
        gameScreen.cursorActionPending = true;
        showScreen(gameScreen);
    }

    /** Advances the main menu engine. */
    public static void updateEngine() {
        if (engine != null) {
            engine.update();
        }
    }

    /** Routes a key event to the main menu engine. */
    public static void handleKey(int key) {
        // Unlike updateEngine this does no null check, so initEngine must have run before any key
        // arrives.
        engine.onKeyPressed(key);
    }

    /** Resets the navigation input screen cursor. */
    public static void showTextInput() {
        // Only creates the screen if needed and resets its cursor; it does not display it.
        ensureTextScreen();
        textScreen.resetCursor();
    }

    /** Opens the route menu on the navigation screen. */
    public static void clearTextInput() {
        ensureTextScreen();
        textScreen.openRouteMenu();
    }

    /** Starts navigation to the selected address. */
    public static void navigateTo(Waypoint from, Waypoint to, boolean center) {
        // The last flag passed to startRoute is true exactly when a start waypoint was given.
        RouteNavigator.getInstance().startRoute(from,
                                                to, false,
                                                center,
                                                (from != null));
    }

    /** Opens the navigation input screen and cancels scrolling. */
    public static void showTextEntry() {
        ensureTextScreen();
        textScreen.cancelScrollTimer();
        showScreen(textScreen);
    }

    /** Stops navigation and resets the default route. */
    public static void stopNavigation() {
        RouteNavigator.getInstance().startDefaultRoute();
    }

    /** Shows the overlay screen, creating it if needed. */
    public static void showOverlay() {
        if (overlay == null) {
            overlay = new MainScreen2();
        }
        overlay.show();
    }

    /** Scrolls the list screen. */
    public static void scrollList(int offset, int callbackId) {
        getListScreen().scrollTo(offset, callbackId);
    }

    /** Toggles full-screen mode. */
    public static void toggleFullScreen() {
        fullScreen = !fullScreen;
        applyFullScreen();
    }

    /** Applies the current full-screen setting when supported. */
    private static void applyFullScreen() {
        // On devices without MIDP 2 the stored flag has no visual effect.
        if (AppConfig.isMidp2) {
            canvas.setFullScreenMode(fullScreen);
        }
    }

    /** Refreshes the GPS item of the overlay if it exists. */
    public static void hideOverlay() {
        // Only refreshes the overlay's GPS item, and does nothing when the overlay was never
        // created.
        if (overlay != null) {
            overlay.refreshGpsItem();
        }
    }
}
