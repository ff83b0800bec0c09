/*
 * Builds the main menu as a list of numbered items and, when one is chosen, runs the screen,
 * navigation, tracking or map action that matches the item's type. buildMenu fills the list once,
 * at construction. It adds the route-log submenu only when file connections exist, and adds some
 * entries only when the service is unlocked. onHideTransient then sets which items are enabled,
 * hidden, checked or highlighted, reading Storage, Navigator and TrackingController; it runs on
 * creation and after the route reload and save actions. The busy and nextScreen fields link
 * resetCursor, which saves the current screen and opens a timed dialog, to onDialogResult, which
 * acts on the answer and clears both.
 */
package app.SCR;

import app.CMidlet;
import app.DeviceInfo;
import app.GPS.TrackingController;
import app.MEDIA.CaptureScreen;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.TimerCallback;
import app.UI.BacklightController;
import app.UI.DialogListener;
import app.UI.Dialog;
import app.UI.ItemList;
import app.UI.MenuItem;
import app.UI.ItemListener;
import app.UI.UiScreen;
import app.NAV.Navigator;

import java.util.Timer;

public final class MainMenuScreen extends ItemList
        implements ItemListener, DialogListener, TimerCallback {
    /**
     * Set while the resetCursor dialog is open, so a repeat call returns early instead of opening
     * a second dialog; onDialogResult clears it.
     */
    private boolean busy;
    /**
     * Holds the screen that was current when resetCursor ran; onDialogResult shows it again only
     * for command 20102, then sets it back to null.
     */
    private UiScreen nextScreen;
    /**
     * While this is false, each attachTimer call also asks the midlet to collect garbage.
     */
    public static boolean initialized = false;

    /**
     * The title comes from string resource 1, and the items are added only after the flags and
     * listener are set.
     */
    public MainMenuScreen() {
        super(StringResources.getString(1));
        setFlag(4194304, true);
        setFlag(3, true);
        setFlag(4, false);
        // Registers this screen as its own item listener; handleEvent below is where selections
        // are dispatched.
        setListener((ItemListener) this);
        buildMenu();
    }

    // Leaves right away when the midlet allows it, otherwise asks for confirmation first
    public final void cancelTimer() {
        // If the midlet is not ready, a confirmation dialog opens instead; its answer comes back
        // through onDialogResult, where command 22 leaves the menu.
        if (CMidlet.isReady()) {
            computeLastVisible();
            return;
        }

        Dialog.createFromString(StringResources.getString(481), StringResources.getString(480), 1025, this);
    }

    /**
     * Does nothing while an earlier dialog is still pending, so nextScreen is not overwritten.
     */
    public final void resetCursor() {
        if (this.busy)
            return;

        this.busy = true;
        // The screen is saved before the dialog is created, so onDialogResult can return to it.
        this.nextScreen = ScreenRouter.getCurrentScreen();
        BacklightController.dispatchEvent(0);
        Dialog dialog = Dialog.createFromString(StringResources.getString(854), StringResources.getString(480), 402653699, this);
        // The dialog closes on its own after 60000 ms, which is one minute.
        dialog.setTimeout(60000);
    }

    @Override
    public final void handleEvent(MenuItem item) {
        // Each case matches an id passed to a MenuItem in buildMenu; type 4345, and any type not
        // listed, does nothing.
        switch (item.type) {
            case 10:
                ScreenRouter.showMainMenu();
                break;
            case 124:
                ScreenRouter.routeEvent(0, 6);
                break;
            case 131:
                ScreenRouter.routeEvent(12, 8);
                break;
            case 2:
                cancelTimer();
                break;
            case 60:
                ScreenRouter.startGuidance();
                break;
            case 224:
                ScreenRouter.showAbout();
                break;
            case 101:
                ScreenRouter.routeEvent(0, 25);
                break;
            case 211:
                ScreenRouter.triggerRouteEvent();
                break;
            case 236:
                ScreenRouter.routeEvent(0, 5);
                break;
            case 239:
                ScreenRouter.routeEvent(7, 25);
                break;
            case 705:
                TrackingController.getInstance().reloadRoute();
                // Reloading changes tracking state, so the states of items 705 and 706, which
                // depend on TrackingController.logging, are refreshed.
                onHideTransient();
                break;
            case 706:
                TrackingController.getInstance().saveRouteToFile();
                onHideTransient();
                break;
            case 300:
                ScreenRouter.showMenu();
                break;
            case 308:
                ScreenRouter.showRouteScreen();
                break;
            case 1920:
                ScreenRouter.getMapScreen().tellFriend();
                break;
            case 379:
                ScreenRouter.getMapScreen().showHistory();
                break;
            case 359:
                ScreenRouter.routeEvent(12, 26);
                break;
            case 1723:
                ScreenRouter.getMapScreen().sendFlagQueue();
                break;
            case 704:
                // Item 704 is a check item; its new checked state is copied into Storage.logRoutes
                // and saved at once.
                Storage.logRoutes = item.checked;
                Storage.saveSettings();
                break;
            case 702:
                ScreenRouter.routeEvent(12, 27);
                break;
            case 245:
                ScreenRouter.routeEvent(16, 1);
                break;
            case 1909:
                CMidlet.exit();
                break;
            case 216:
                Navigator.getInstance().startRouteOrInfo();
                break;
            case 4345:
                break;
            case 421:
                ScreenRouter.getMapScreen().showFollowedPositions(true);
                break;
            case 420:
                ScreenRouter.getMapScreen().showFollowedPositions(false);
                break;
            case 225:
                ScreenRouter.routeEvent(12, 9);
                break;
            case 422:
                Navigator.getInstance().startPrefetch();
                break;
            case 426:
                ScreenRouter.getMapScreen().showRouteProfiles();
                break;
            case 418:
                ScreenRouter.getMapScreen().showRouteLogInfo();
                break;
            case 688:
                // The instance is fetched before the static openMainMenu call, and its return
                // value is not used.
                CaptureScreen.getInstance();
                CaptureScreen.openMainMenu();
                break;
            case 722:
                StringResources.isNewsAvailable();
                break;
            case 419:
                ScreenRouter.getMapScreen().loadRouteLog(null, null, null, false, false);
                break;
        }
    }

    /**
     * The order of the addItem calls is the order of the items in the menu.
     */
    private void buildMenu() {
        this.addItem(new MenuItem(216));
        this.addItem(new MenuItem(236, 64));
        this.addItem(new MenuItem(211, 64));
        this.addItem(new MenuItem(101, 64));
        this.addItem(new MenuItem(60, 64));
        this.addItem(new MenuItem(359));
        this.addItem(new MenuItem(702, 64));
        this.addItem(new MenuItem(239));
        this.addItem(new MenuItem(300, 64));
        this.addItem(new MenuItem(379, 64));
        this.addItem(new MenuItem(124, 64));
        this.addItem(new MenuItem(308));
        this.addItem(new MenuItem(131));
        this.addItem(new MenuItem(225));

        // The route-log submenu, id 417, exists only with file connections; onHideTransient may
        // also hide it when audio is disabled.
        if (DeviceInfo.hasFileConnection) {
            ItemList submenu = new ItemList(417);
            submenu.addItem(new MenuItem(704, 268435457));
            submenu.addItem(new MenuItem(705));
            submenu.addItem(new MenuItem(706));
            submenu.addItem(new MenuItem(419));
            submenu.addItem(new MenuItem(418));
            if (Storage.serviceUnlocked) {
                submenu.addItem(new MenuItem(420));
                submenu.addItem(new MenuItem(421));
                submenu.addItem(new MenuItem(422));
            }
            this.addItem(new MenuItem(submenu));
        }

        this.addItem(new MenuItem(426));
        this.addItem(new MenuItem(245));
        this.addItem(new MenuItem(224, 0));
        // The capture entry appears if the device reports any media flag, file access or extra
        // media support.
        if (DeviceInfo.mediaFlags != 0 || DeviceInfo.hasFileAccess || DeviceInfo.hasExtraMediaSupport)
            this.addItem(new MenuItem(688, 64));

        this.addItem(new MenuItem(1723, 0, "Send flag-it queue", 0));
        this.addItem(new MenuItem(722));
        this.addItem(new MenuItem(1920, "Tell a friend"));
        // Item 1920 is drawn in red, as 0xFF0000 in RGB.
        setItemColor(1920, 0xFF0000);

        // Item 2 leads to cancelTimer, which may ask for confirmation before leaving.
        this.addItem(new MenuItem(2));
        if (Storage.serviceUnlocked)
            this.addItem(new MenuItem(1909, 0, "Exit Now", 0));
    }

    /**
     * Focus goes back to the first item before the screen manager is shown, so the menu reopens at
     * the top.
     */
    private void computeLastVisible() {
        setFocus(0);
        CMidlet.showScreen(ScreenRouter.screenManager);
    }

    @Override
    public final void onDialogResult(Dialog source, int command) {
        // Command 20102 returns to the saved screen and command 22 leaves the menu; any result
        // then clears busy, so resetCursor can run again.
        if (command == 20102)
            CMidlet.showScreen(this.nextScreen);

        if (command == 22)
            computeLastVisible();

        this.busy = false;
        this.nextScreen = null;
    }

    @Override
    protected final void onCreate() {
        // Sets the idle close delay to zero, then fills in the item states at once, so the first
        // display is current.
        setIdleCloseDelay(0);
        onHideTransient();
    }

    @Override
    public final void attachTimer(Timer t) {
        // The superclass attaches the timer first.
        super.attachTimer(t);
        if (!initialized)
            CMidlet.collectGarbage();
    }

    public final void onHideTransient() {
        // Navigation counts as active only when it runs on a route that is not offline; for
        // example, offline navigation with no home address leaves items 216 and 60 disabled.
        boolean active = Navigator.getInstance().isNavigating() && !Navigator.getInstance().offlineRoute;
        setEnabled(216, active || Storage.homeAddress != null);
        setEnabled(60, active || Storage.homeAddress != null);
        setHighlight(224, Storage.reportingEnabled);
        setHidden(417, !Storage.audioEnabled);
        updateChecked(704, Storage.logRoutes);
        // Items 705 and 706 are never both enabled: 705 while logging is off, 706 while it is on.
        setEnabled(705, !TrackingController.logging);
        setEnabled(706, TrackingController.logging);
        // Sending the flag queue is enabled only when favorites exist.
        setEnabled(1723, Storage.hasFavorites());
    }
}
