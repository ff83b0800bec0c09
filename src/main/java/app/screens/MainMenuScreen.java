/*
 * Builds the main menu as a list of numbered items and sends each selection to the controller, the
 * planner or the route navigator. The constructor registers this screen as item listener and fills
 * the list once. Each time the screen is shown, updateItemStates hides or shows items according to
 * route, record, login and resume state. Item 2 opens a dialog, and its result comes back through
 * onResult, which may quit the MIDlet.
 */
package app.screens;

import game.ADR.AddressSearch;
import game.ADR.Waypoint;
import game.AppController;
import game.CMidlet;
import game.NAV.RouteNavigator;
import game.RecordStorage;
import game.StringResources;
import game.UI.Dialog;
import game.UI.DialogListener;
import game.UI.ItemList;
import game.UI.ItemListener;
import game.UI.MenuItem;

public final class MainMenuScreen extends ItemList implements ItemListener, DialogListener {
    public MainMenuScreen() {
        super(StringResources.getLabel(1));
        setFlags(4194304, true);
        setFlags(3, true);
        setFlags(4, false);
        setListener((ItemListener) this);
        // Menu contents are built once here; later, only item visibility changes.
        notifyChanged();
    }

    /**
     * Opens a dialog with labels 481 and 480 and flags 65, with this screen as the listener that
     * receives the result in onResult.
     */
    private void ensureSelection() {
        Dialog.create(StringResources.getLabel(481), StringResources.getLabel(480), 65, this);
    }

    /**
     * Item ids map directly to actions, and ids 61, 990 and any id not listed do nothing. Ids 228
     * and 416 both call planTo with no waypoint and differ only in the second argument, 0 or 1.
     */
    public final void onSelect(MenuItem item) {
        switch (item.itemId) {
            case 1:
                AppController.showAbout();
                return;
            case 2:
                ensureSelection();
                return;
            case 10:
                AppController.showStatus();
                return;
            case 51:
                AppController.openScreen(0, 1);
                return;
            case 60:
                RouteNavigator.getInstance().reloadRoute();
                return;
            case 61:
                return;
            case 124:
                AppController.openScreen(0, 4);
                return;
            case 131:
                AppController.openScreen(13, 5);
                return;
            case 216:
                RouteNavigator.getInstance().startRouteDownload();
                return;
            case 224:
                {
                    AppController.showRoutePlanner();
                    return;
                }
            case 225:
                AppController.openScreen(13, 8);
                return;
            case 227:
                AppController.getPlanner().planFromAddress();
                return;
            case 228:
                AppController.getPlanner().planTo((Waypoint) null, 0);
                return;
            case 229:
                AppController.getPlanner().planFromContacts();
                return;
            case 230:
                AppController.getPlanner().planFromCoordinates();
                return;
            case 231:
                AppController.openScreen(14, 1);
                return;
            case 236:
                AppController.openScreen(0, 3);
                return;
            case 239:
                AppController.openScreen(9, 21);
                return;
            case 245:
                AppController.openScreen(18, 1);
                return;
            case 300:
                AppController.showSettings();
                return;
            case 308:
                AppController.showGpsStatus();
                return;
            case 359:
                AppController.getPlanner().showFavorites();
                return;
            case 379:
                AppController.getPlanner().showRecent();
                return;
            case 410:
                AppController.showRouteDetails();
                return;
            case 411:
                // Opens the profile record; updateItemStates shows item 411 only while that record
                // exists.
                AppController.openRecord(RecordStorage.profileRecord, true, 1001);
                return;
            case 416:
                AppController.getPlanner().planTo((Waypoint) null, 1);
                return;
            case 426:
                AppController.getPlanner().showTraffic();
                break;
            case 591:
                AppController.showPoiList();
                return;
            case 620:
                AppController.resumeLast();
                return;
            case 990:
                return;
            default:
                break;
        }
    }

    /**
     * Adds top-level items in a fixed sequence. ItemList 211 collects items 410, 591, 231, 411,
     * 620, 51, 61 and 1 and is added as a single item after item 60, and item 2 comes last.
     */
    private void notifyChanged() {
        dispatchCommand(new MenuItem(216));
        dispatchCommand(new MenuItem(236));
        dispatchCommand(new MenuItem(60, 64));
        ItemList extraMenu;
        (extraMenu = new ItemList(211)).dispatchCommand(new MenuItem(410));
        extraMenu.dispatchCommand(new MenuItem(591));
        extraMenu.dispatchCommand(new MenuItem(231));
        extraMenu.dispatchCommand(new MenuItem(411));
        extraMenu.dispatchCommand(new MenuItem(620));
        extraMenu.dispatchCommand(new MenuItem(51));
        extraMenu.dispatchCommand(new MenuItem(61));
        extraMenu.dispatchCommand(new MenuItem(1));
        dispatchCommand(new MenuItem(extraMenu));
        dispatchCommand(new MenuItem(359));
        dispatchCommand(new MenuItem(239));
        dispatchCommand(new MenuItem(300, 64));
        dispatchCommand(new MenuItem(379));
        dispatchCommand(new MenuItem(124));
        dispatchCommand(new MenuItem(308));
        dispatchCommand(new MenuItem(131));
        dispatchCommand(new MenuItem(225));
        // In full screen mode item 224 opens directly, otherwise it becomes a submenu
        if (RecordStorage.fullScreen) {
            dispatchCommand(new MenuItem(224, 64));
        } else {
            ItemList toolMenu;
            (toolMenu = new ItemList(224)).dispatchCommand(new MenuItem(227));
            toolMenu.dispatchCommand(new MenuItem(228));
            toolMenu.dispatchCommand(new MenuItem(416));
            toolMenu.dispatchCommand(new MenuItem(229));
            toolMenu.dispatchCommand(new MenuItem(230));
            dispatchCommand(new MenuItem(toolMenu));
        }
        dispatchCommand(new MenuItem(426, 64));
        dispatchCommand(new MenuItem(245));
        dispatchCommand(new MenuItem(2));
    }

    /**
     * Only result code 22 quits the MIDlet; any other code leaves the menu open.
     */
    public final void onResult(Dialog dialog, int code) {
        if (code == 22) {
            CMidlet.quit();
        }
    }

    /**
     * Visibility is refreshed every time the menu is shown, so it matches the route and record
     * state at that moment.
     */
    protected final void onShow() {
        updateItemStates();
    }

    public final void updateItemStates() {
        // routeFlag is 1 only for an active route that is not simulated.
        int routeFlag = RouteNavigator.getInstance().isActive() && !RouteNavigator.getInstance().isSimulated ? 1 : 0;
        // Route download (216) and reload (60) appear when there is a real active route or a
        // current record.
        setItemVisible(216, routeFlag != 0 || RecordStorage.currentRecord != null);
        setItemVisible(60, routeFlag != 0 || RecordStorage.currentRecord != null);
        setItemVisible(410, RouteNavigator.getInstance().isActive());
        // The POI list, item 231, the profile item and the resume item each follow their own flag
        // or check.
        setItemVisible(591, AddressSearch.getInstance().poisLoaded);
        setItemVisible(231, RecordStorage.loginReady);
        setItemVisible(411, RecordStorage.profileRecord != null);
        setItemVisible(620, AppController.canResumeLast());
    }
}
