/*
 * Routes the application between its screens with static methods. Each screen is created lazily,
 * kept in a static field and shown on the single GameCanvas through showScreen. The map entry
 * points follow one order: prepareNav creates and resets the MapScreen, the caller sets return
 * flag, mode and target, and showNav displays it. Location and guidance events go to whichever
 * screens exist, each in its own try. resetAll drops the cached screens and either reinitialises
 * the application or rebuilds storage, canvas and main menu. createCanvas and createScreens must
 * run before methods that use canvas or screenManager.
 */
package app;

import app.ADR.AddressSearch;
import app.ADR.PlaceRecord;
import app.GPS.GpsFix2;
import app.NAV.Navigator;
import app.SCR.MainMenuScreen;
import app.UI.BacklightController;
import app.UI.DialogListener;
import app.UI.GameCanvas;
import app.UI.ItemList;
import app.UI.UiScreen;
import math.IntPoint;

public final class ScreenRouter
{
    /**
     * Null until first needed and again after resetAll.
     */
    private static app.SCR.MapScreen2 guidanceScreen;
    /**
     * Last overlay screen shown; restoreScreen shows it again.
     */
    private static UiScreen lastScreen;
    private static app.SCR.SatelliteScreen satelliteScreen;
    /**
     * On at start; toggleFullScreen flips it and showScreen reapplies it after every switch.
     */
    private static boolean fullScreen = true;
    public static MainMenuScreen screenManager;
    public static GameCanvas canvas;
    /**
     * Counts nested lockUi calls; unlockUi decreases it with no lower bound.
     */
    private static int lockDepth;
    /**
     * Used by the show* map methods; prepareNav creates it, and getMapScreen does not return it.
     */
    private static app.SCR.MapScreen mapScreen;
    private static app.SCR.SettingsScreen settingsScreen;
    private static app.SCR.SettingsScreen2 settingsScreen2;
    /**
     * Target of routeEvent, routeUpdate and showDestination through getMapScreen.
     */
    private static app.SCR.MainScreen mainScreen;

    /**
     * screenManager is null until createScreens runs.
     */
    public static void tickScreen() {
        screenManager.cancelTimer();
    }

    public static void renderScreen() {
        screenManager.resetCursor();
    }

    public static void updateRoute() {
        if (satelliteScreen != null) {
            satelliteScreen.refresh();
        }
    }

    /**
     * Sets the step first, then shows the guidance screen, creating it if needed.
     */
    public static void showGuidanceStep(int i) {
        ensureGuidance();
        guidanceScreen.onNavigationUpdate(i);
        showScreen((UiScreen)guidanceScreen);
    }

    private static void showNav() {
        mapScreen.showMap();
    }

    public static void lockUi() {
        if (lockDepth <= 0) AppUtil.currentTimeMillisInt();
        lockDepth++;
    }

    public static void unlockUi() {
        lockDepth--;
    }

    public static void showSplash() {
        CMidlet.display.setCurrent(new GameCanvas());
        // Needs createCanvas to have run; the fresh GameCanvas set just before is replaced at
        // once.
        CMidlet.display.setCurrent(canvas);
    }

    public static String getAboutText() {
        return StringResources.getString(654);
    }

    public static void createCanvas() {
        canvas = new GameCanvas();
    }

    /**
     * Creates mapScreen if needed. Callers use the mapScreen field directly afterwards, so this
     * must come first.
     */
    private static void prepareNav() {
        // Clears modes, follow, point display and route-done on every call, so options from an
        // earlier entry point do not carry over; each caller sets its own afterwards.
        getNavScreen().resetModes();
        getNavScreen().setFollow(false);
        getNavScreen().setShowPoints(false, false);
        getNavScreen().setRouteDone(false);
    }

    public static void createScreens() {
        screenManager = new MainMenuScreen();
    }

    private static void ensureGuidance() {
        getGuidanceScreen();
    }

    /**
     * True for an ItemList whose refreshLabel returns true, and for any MapScreen or MapScreen2.
     * refreshLabel is called only on ItemList instances, so a list whose refreshLabel is false
     * gives false.
     */
    private static boolean isOverlayScreen(UiScreen t) {
        boolean y;
        if ((!(t instanceof ItemList)) || (!((ItemList)t).refreshLabel())) if (!(t instanceof app.SCR.MapScreen)) if (!(t instanceof app.SCR.MapScreen2)) y = false; else y = true;
                                                                                                                                                                                                            else y = true;
                                                                                                                                                                                                          else y = true;
        return y;
    }

    public static boolean isGuidanceActive() {
        // True only when the guidance screen exists, is on the canvas and reports its main view.
        return ((guidanceScreen == null) || (guidanceScreen != getCurrentScreen()) || !guidanceScreen.isMainView()) ? false : true;
    }

    public static void dismissCurrent() {
        cancelCallback();
    }

    /**
     * Each listener has its own try, so one failure does not stop the rest. mapScreen is called
     * only when something changed; guidance gets p alone.
     */
    public static void notifyLocationChanged(boolean p, boolean sp) {
        try {
            if ((mapScreen != null) && (p || sp)) mapScreen.requestGpsRefresh(sp);
        } catch (Throwable th) {}
        try {
            if (satelliteScreen != null) satelliteScreen.onFixUpdate();
        } catch (Throwable th) {}
        try {
            // Runs even when nothing changed, passing false, and is the only listener whose
            // failure is printed.
            Navigator.getInstance().requestRouteUpdate(p || sp);
        } catch (Throwable th) { System.out.println("notifyUpdateGps exc A "+th);
        }
        try {
            if (guidanceScreen != null) guidanceScreen.onDataChanged(p);
        } catch (Throwable th) {}
        try {
            if (mainScreen != null) mainScreen.onLocationChanged(p || sp);
        } catch (Throwable th) {}
    }

    public static void notifyGuidance(int i) {
        try {
            if (guidanceScreen != null) guidanceScreen.onNavigationUpdate(i);
        } catch (Throwable th) {}
    }

    public static void notifyAlert() {
        try {
            if (settingsScreen != null) settingsScreen.update();
        } catch (Throwable th) {}
    }

    public static void refreshNav() {
        try {
            // Only this device model creates the three screens up front; elsewhere they are made
            // on first use.
            if (DeviceInfo.deviceModel == 0x385) {
                getMainScreen();
                getGuidanceScreen();
                getNavScreen();
            }
        } catch (Throwable th) {}
    }

    public static void showFullCanvas() {
        canvas.setSuppressTimers(true);
    }

    /**
     * Clears every cached screen plus shared UI state such as the shared menu, help menu and
     * options form, so each is rebuilt on next use.
     */
    public static void resetAll(boolean reInit) {
        screenManager = null;
        settingsScreen2 = null;
        settingsScreen = null;
        satelliteScreen = null;
        mapScreen = null;
        guidanceScreen = null;
        mainScreen = null;
        app.MEDIA.AudioPlayer.optionsForm = null;
        StringResources.helpMenu = null;
        canvas = null;
        lastScreen = null;
        UiScreen.sharedMenu = null;
        // reInit hands the rebuild to CMidlet.init; otherwise storage is reloaded and only canvas
        // and main menu are recreated, the other screens on next use.
        if (reInit) CMidlet.instance.init(); else {
            Storage.loadAll();
            createCanvas();
            createScreens();
        }
    }
    
    public static boolean isScreenShown() {
        return   (canvas.isModalScreen());
    }

    public static void restoreScreen()
    {
        if (lastScreen != null) showScreen(lastScreen);
    }

    public static void showScreen(UiScreen newScreen, int t) {
        // Null is ignored here, unlike the one-argument form.
        if (newScreen == null) return;
        // Other screens leave lastScreen unchanged.
        if (isOverlayScreen(newScreen)) lastScreen = newScreen;
        canvas.switchScreen(newScreen, t);
        // The canvas becomes current only if not already shown, and full-screen mode is applied
        // after that. A repaint happens only when the canvas is visible, and the backlight request
        // follows every switch.
        if (!canvas.isShown()) CMidlet.display.setCurrent(canvas);
        applyFullScreen();
        if (canvas.isShown()) canvas.repaint();
        BacklightController.requestLight(0,0);
    }

    public static void showScreen(UiScreen newScreen) {
        // A null screen falls back to the main menu; otherwise the screen's own stackDepth becomes
        // t.
        if (newScreen == null) {
          cancelCallback();
        } else {
            showScreen(newScreen, newScreen.stackDepth);
        }
    }

    public static void showMainMenu()
    {
        // A new SysInfoScreen is created on every call.
        showScreen(new app.SCR.SysInfoScreen());
    }

    public static void showMedia(int mode) {

        app.MEDIA.CaptureScreen screen = app.MEDIA.CaptureScreen.getInstance();
        // The mode is set on the shared capture screen before showScreen.
        screen.setCaptureMode(mode);

        showScreen(app.MEDIA.CaptureScreen.getInstance());
    }

    public static void showAbout() {
        app.UI.Dialog.showSimple(StringResources.getString(654));
    }

    public static void showRouteScreen() {
        // Nothing is shown when GPS is not configured; no dialog listener is passed.
        if (!Storage.checkGpsConfigured((DialogListener)null)) {
            return;
        }
        if (satelliteScreen == null) {
            satelliteScreen = new app.SCR.SatelliteScreen();
        }
        showScreen(satelliteScreen);
    }

    public static void showAddress(PlaceRecord place, int mode, boolean follow, int mode2) {
        prepareNav();
        mapScreen.setReturnPending();
        // mode2 is the map mode, while mode goes to setAddress.
        mapScreen.setMapMode(mode2);
        mapScreen.setAddress(place, follow, false, mode);
        // showNav uses mapScreen without a null check; the prepareNav call above guarantees it
        // exists.
        showNav();
    }

    public static void showPoint(IntPoint point, int w, boolean follow, int code) {
        prepareNav();
        mapScreen.setReturnPending();
        // follow is set after prepareNav cleared it.
        mapScreen.setFollow(follow);
        mapScreen.setMapMode(code);
        mapScreen.routeToPoint(point, w, 0x08, false);
        showNav();
    }

    public static void closeNavigation() {
        prepareNav();
        showNav();
    }

    public static void showHomeAddress(int code) {
        AddressSearch search = AddressSearch.getInstance();
        // Does nothing without routes. setShowPoints(false, true) comes after routeBetween and
        // replaces the (false, false) prepareNav set.
        if (search.getRoutes() != null) {
            prepareNav();
            mapScreen.setReturnPending();
            mapScreen.setMapMode(code);
            mapScreen.routeBetween(search.routeMinPoint, search.routeMaxPoint);
            mapScreen.setShowPoints(false, true);
            showNav();
        }
    }

    public static void showFavorite(int code) {
        AddressSearch search = AddressSearch.getInstance();
        // Only poiMin is checked; poiMax is passed as it is.
        if (search.poiMin != null) {
            prepareNav();
            mapScreen.setReturnPending();
            mapScreen.setMapMode(code);
            mapScreen.routeBetween(search.poiMin, search.poiMax);
            mapScreen.setShowPoints(true, false);
            showNav();
        }
    }

    public static void routeEvent(int a, int b) {
        getMapScreen().handleRouteEvent(a, b);
    }

    public static void stopNavigation() {
        Navigator.getInstance().startDemoRoute();
    }

    /**
     * populate runs once, on creation; the settings list is shown on every call.
     */
    public static void showMenu() {
        if (settingsScreen2 == null) {
            app.SCR.SettingsScreen2 screen = new app.SCR.SettingsScreen2 ();
            screen.populate();
            settingsScreen2 = screen;
        }
        settingsScreen2.show();
    }

    public static void showNavigationTo(int mode) {
        Navigator nav = Navigator.getInstance();
        IntPoint end = nav.getEndPoint();
        IntPoint start = nav.getStartPoint();
        // Needs an end point; start may be null and is passed through, and routeBetween receives
        // end first.
        if (end != null) {
            prepareNav();
            mapScreen.setReturnPending();
            // Overrides the false prepareNav just set.
            mapScreen.setRouteDone(true);
            mapScreen.setMapMode(mode);

            mapScreen.routeBetween(end, start);

            showNav();
        }
    }

    public static void showSearchResults(int mode) {
        prepareNav();
        // Unlike the other map entries, no return flag is set.
        mapScreen.setRouteSearch(true, mode);
        showNav();
    }

    public static void triggerRouteEvent() {
        routeEvent(12, 1);
    }

    public static void refreshNavScreen() {
        prepareNav();
        mapScreen.showMap();
    }

    public static void showAddressOnMap(PlaceRecord p, int c) {
        prepareNav();
        mapScreen.setReturnPending();
        // follow is fixed to true with 1001 as the mode; altMode is set after setAddress.
        mapScreen.setAddress(p, true, false, 1001);
        mapScreen.altMode = c;
        showNav();
    }

    public static void cancelCallback() {
        // Does nothing while screenManager is null, as before createScreens.
        if (screenManager != null) {
            screenManager.show();
        }
    }

    public static void startGuidance() {
        // Without a route nothing is shown; showGuidanceScreen does the same steps without this
        // check.
        if (!Navigator.getInstance().ensureRoute()) return;
        ensureGuidance();
        guidanceScreen.showOfflineMenu();
    }

    public static void showGuidanceScreen() {
        ensureGuidance();
        guidanceScreen.showOfflineMenu();
    }

    public static void startRoute(PlaceRecord a, PlaceRecord b, boolean route) {
        // The last argument is true only when a start place is given.
        Navigator.getInstance().startNavigation(a, b, false, route, a != null);
    }

    public static void setGuidanceMode(boolean guidanceMode) {
        ensureGuidance();
        // resetView runs only for true; the screen is shown either way.
        if (guidanceMode) guidanceScreen.resetView();
        showScreen((UiScreen)guidanceScreen);
    }

    public static void showDestination(PlaceRecord place, int w) {
        getMapScreen().showAddressAction(place, w);
    }

    public static app.SCR.MapScreen getNavScreen() {
        if (mapScreen == null) {
            mapScreen = new app.SCR.MapScreen();
        }
        return mapScreen;
    }

    private static app.SCR.MapScreen2 getGuidanceScreen() {
        if (guidanceScreen == null) {
            guidanceScreen = new app.SCR.MapScreen2();
        }
        return guidanceScreen;
    }

       /**
        * Returns the MainScreen, not the MapScreen in mapScreen; getNavScreen gives that one.
        */
       public static app.SCR.MainScreen getMapScreen() {
        return getMainScreen();
    }
    /**
     * Creates the mainScreen field; getMapScreen and getMainScreen return the
     * same object.
     */
    private static app.SCR.MainScreen getMainScreen() {
        if (mainScreen == null) {
            mainScreen = new app.SCR.MainScreen();
        }
        return mainScreen;
    }

    public static app.SCR.SettingsScreen getAlertScreen() {
        if (settingsScreen == null) {
            settingsScreen = new app.SCR.SettingsScreen();
        }
        return settingsScreen;
    }

    public static void routeUpdate(int s, GpsFix2 p, int a) {
        getMapScreen().handleRouteUpdate(s, p, a);
    }

    public static void toggleFullScreen() {
        fullScreen = !fullScreen;
        applyFullScreen();
    }

    private static void applyFullScreen() {
        // setFullScreenMode is a MIDP 2.0 Canvas method, so it is skipped without MIDP 2; the flag
        // still changes.
        if (DeviceInfo.hasMidp2) canvas.setFullScreenMode(fullScreen);
    }

    public static UiScreen getCurrentScreen() {
        // canvas is null until createCanvas runs.
        return canvas.currentScreen;
    }

    public static void refreshScreen() {
        // Only a settings list already created is notified; none is created here.
        if (settingsScreen2 != null) settingsScreen2.onHideTransient();
    }
}
