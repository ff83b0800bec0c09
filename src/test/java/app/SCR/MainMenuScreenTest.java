package app.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Phone;
import app.ScreenRouter;
import app.StringResources;
import app.GPS.TrackingController;
import app.UI.ItemList;
import app.UI.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuScreenTest {
    @Test
    public void a_startReachesTheMainMenu() {
        Phone.bootToMenu();
        assertTrue(ScreenRouter.getCurrentScreen() instanceof MainMenuScreen);
    }

    /** Hands the entry (from the menu or its file submenu, if there) to the menu's handleEvent; returns the screen shown then. */
    private static Object choose(int code) {
        Phone.bootToMenu();
        ScreenRouter.cancelCallback();
        MainMenuScreen menu = ScreenRouter.screenManager;
        ItemList list = menu.findListWithItem(code);
        menu.handleEvent(list == null ? new MenuItem(code) : list.getItemByCode(code));
        return Phone.screen();
    }

    /** What the entry hands to the phone's platformRequest. */
    private static String requested(int code) {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            choose(code);
        } finally {
            System.setOut(out);
        }
        return seen.toString();
    }

    @Test
    public void b_eachEntryOpensTheScreenOrRunsTheActionItsCodeNames() {
        // entry, caption of the list it opens: address input, points of interest, contacts, the
        // stored places, the history, the route profiles, the capture menu
        int[][] lists = {{236, 236}, {101, 236}, {124, 236}, {239, 239}, {245, 245}, {359, 359}, {131, 359},
                {225, 359}, {702, 359}, {211, 359}, {379, 379}, {426, 373}, {688, 688}};
        for (int[] e : lists) {
            assertEquals("entry " + e[0], StringResources.getString(e[1]), String.valueOf(choose(e[0])));
        }
        assertTrue(choose(300) instanceof SettingsScreen2);
        assertTrue(choose(10) instanceof SysInfoScreen);
        assertTrue(choose(216) instanceof MapScreen2);
        assertEquals("Error loading route.", String.valueOf(choose(60)));
        assertEquals(StringResources.getString(654), String.valueOf(choose(224)));
        assertTrue(requested(722).contains("/news/index.php?"));
        assertTrue(requested(1920).contains("sms:?body="));
        choose(705);
        assertTrue(TrackingController.logging);
        assertTrue(String.valueOf(choose(706)).contains("/RouteGuide/routes/"));
        assertFalse(TrackingController.logging);
        assertEquals("routes", String.valueOf(choose(419)));
        // exit asks first; No keeps the program on the menu
        assertEquals(StringResources.getString(481), String.valueOf(choose(2)));
        Phone.decline();
        assertTrue(Phone.screen() instanceof MainMenuScreen);
    }

    @Test
    public void c_gpsEntryIsRefusedAndServiceEntriesAbsentOnAFreshStore() {
        assertEquals(StringResources.getString(104), String.valueOf(choose(308)));
        for (int code : new int[] {1909, 420, 421, 422}) {
            assertNull("entry " + code, ScreenRouter.screenManager.findListWithItem(code));
        }
    }

    @Test
    public void d_cancelInTheRouteLogBrowserBringsBackTheFilesMenuAndNoListNoticeIsTakenForARow() {
        // the capture menu left with Back: it and the main menu now return to each other
        choose(688);
        MainMenuScreen menu = ScreenRouter.screenManager;
        assertSame(menu, Phone.press(-6));
        ItemList files = menu.findListWithItem(419);
        files.openFrom(menu, true, 0);
        menu.handleEvent(files.getItemByCode(419));
        Object browser = Phone.screen();
        assertEquals("routes", String.valueOf(browser));
        assertTrue(String.valueOf(Phone.press(-5)).contains(" pos.")); // the route log written in b_, summed up
        assertSame(browser, Phone.press(-7));
        assertSame(files, Phone.press(-6));
        // the stored places: a list notice (16003, text changed) leaves the rows alone
        Object places = choose(359);
        ScreenRouter.getMapScreen().handleEvent(new MenuItem(16003));
        assertSame(places, Phone.screen());
    }
}
