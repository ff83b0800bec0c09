package app.NAV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Phone;
import app.ScreenRouter;
import app.Storage;
import app.StringResources;
import app.ADR.PlaceRecord;
import app.GPS.GpsFix2;
import app.GPS.TrackingController;
import app.KRT.MapEntity;
import app.KRT.MapView;
import app.SCR.MapScreen2;
import app.UI.MenuItem;

import java.util.ArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import math.GeoPoint;
import math.IntPoint;

import org.junit.Test;

public class NavigatorTest {
    /** The route stand-in's L: east from START along its latitude to CORNER, then south to END. */
    private static final int[] START = {598663, 5236771}, CORNER = {599194, 5236771}, END = {599194, 5236568};

    private final Navigator nav = Navigator.getInstance();

    /** From the program's start (no GPS receiver chosen), a route from START to END, ready. */
    private void route() {
        route(new PlaceRecord(END[0], END[1]));
    }

    private void route(PlaceRecord to) {
        Phone.bootToMenu();
        fix(START[0], START[1], 9000);
        nav.startNavigation(new PlaceRecord(START[0], START[1]), to, false, false, false);
        assertTrue(Phone.waitFor(20, () -> nav.isReady() && nav.navStatus == 20101));
        for (int i = 0; i < 3 && !(Phone.screen() instanceof MapScreen2); i++) {
            Phone.key(-7);                                        // the route's summary: go on
            Phone.waitFor(2, () -> Phone.screen() instanceof MapScreen2);
        }
    }

    /** The GPS reports a position (degrees times 100000) at 40 km/h on the course (hundredths of a degree). */
    private void fix(int x, int y, int course) {
        GpsFix2 f = TrackingController.getInstance().currentFix;
        f.position.setPoint(x, y);
        f.setManual(true);
        f.speed = 40000;
        f.course = course;
        nav.requestRouteUpdate(true);
    }

    private static int requests(String page) {
        return (int) new ArrayList<>(server.StubServer.requests).stream().filter(r -> r.contains(page)).count();
    }

    @Test
    public void routeIsPlannedThroughTheServerAndFollowedToArrival() {
        route();
        assertEquals(2, nav.routeData.itemCount);
        fix(598800, START[1], 9000);
        assertEquals(24, nav.getPosition(true) & 0xff);           // next: turn right
        int far = nav.getCurrentSpeed();                          // metres to the turn
        assertTrue(far > 200 && far < 300);
        fix(599180, START[1], 9000);
        assertEquals(24, nav.getWaypointIndex());                 // announced: turn right now
        assertTrue(nav.getCurrentSpeed() < far);
        fix(END[0], 5236700, 18000);
        assertEquals(1, nav.routeData.currentIndex);
        assertEquals(208, nav.getPosition(true));                 // destination ahead
        assertFalse(nav.isArrived());
        fix(END[0], END[1] + 2, 18000);
        assertTrue(nav.isArrived());
    }

    @Test
    public void routeOptionChosenInTheSettingsGoesWithTheRouteRequest() {
        Phone.bootToMenu();
        ScreenRouter.showMenu();
        ((app.SCR.SettingsScreen2) Phone.screen()).handleEvent(new MenuItem(316));
        route();
        StringBuffer request = new StringBuffer();
        nav.appendRouteParams(request);
        assertTrue(request.toString().contains("&vt=16&"));
    }

    @Test
    public void fixFarFromTheRouteAsksOrRecalculatesAsTheSettingSays() {
        route();
        int before = requests("J2MERoute.asp");
        Storage.autoReroute = false;
        assertTrue(Phone.waitFor(15, () -> {
            fix(598850, START[1] + 500, 9000);
            return nav.isRerouteFlagSet();                        // the question
        }));
        assertEquals(before, requests("J2MERoute.asp"));          // and no new route yet
        Storage.autoReroute = true;
        assertTrue(Phone.waitFor(15, () -> {
            fix(598850, START[1] + 500, 9000);
            return requests("J2MERoute.asp") > before;
        }));
    }

    @Test
    public void mapAroundTheRouteIsRequestedParsedDrawnAndCached() {
        route();
        ScreenRouter.showNavigationTo(0);
        MapView map = MapView.getInstance();
        MapEntity tile = new MapEntity();
        assertTrue(Phone.waitFor(20, () -> {
            map.copyCurrentTo(tile);
            return map.state == 0 && tile.isReady();
        }));
        assertTrue(map.isSpecial() && tile.handler.isReady());    // a vector map in degrees
        assertTrue(Math.abs((tile.left + tile.right) / 2 - (START[0] + END[0]) / 2) < 20);
        assertTrue(Math.abs((tile.bottom + tile.top) / 2 - (START[1] + END[1]) / 2) < 20);
        Image image = Image.createImage(tile.sourceWidth, tile.sourceHeight);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, tile.sourceWidth, tile.sourceHeight);
        nav.draw(g, map, true);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, map.toScreenX(CORNER[0]), map.toScreenY(CORNER[1]), 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);                     // the route line at its corner
        int asked = requests("J2MEKaart.asp");
        ScreenRouter.showNavigationTo(0);
        assertTrue(Phone.waitFor(5, () -> map.state == 0));
        assertEquals(asked, requests("J2MEKaart.asp"));           // the same map again: from the cache
        GeoPoint end = new GeoPoint(new IntPoint(END[0], END[1]));
        map.requestWithMode(end.getXOrStored(false), end.getYOrStored(false), 0, 1, 2);
        assertTrue(Phone.waitFor(20, () -> map.state == 0 && !map.isSpecial() && map.isTileValid()));
        nav.draw(g, map, true);                                   // a picture map on the Dutch grid
        image.getRGB(pixel, 0, 1, map.toScreenX(end.getXOrStored(false)), map.toScreenY(end.getYOrStored(false)), 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);              // the destination marked there too
    }

    @Test
    public void failedMapRequestEndsTheLoad() {
        route();
        ScreenRouter.showNavigationTo(0);
        MapView map = MapView.getInstance();
        assertTrue(Phone.waitFor(20, () -> map.state == 0));
        boolean viaProxy = Storage.proxyEnabled;
        String proxy = Storage.proxyHost;
        try {
            Storage.proxyEnabled = true;                          // through a proxy nobody listens on
            Storage.proxyHost = "127.0.0.1:9";
            map.requestWithMode(600000, 5240000, 0, 1, 2);
            assertTrue(Phone.waitFor(20, () -> map.state == 0));  // not loading for good
        } finally {
            Storage.proxyEnabled = viaProxy;
            Storage.proxyHost = proxy;
        }
    }

    @Test
    public void guidanceEntryOfTheMainMenuOpensTheGuidanceMenuOnceARouteExists() {
        route();
        ScreenRouter.screenManager.handleEvent(new MenuItem(60));
        assertEquals(StringResources.getString(60), String.valueOf(Phone.screen()));
    }

    @Test
    public void routeIsLoggedToAFileThatTheFileMenuReadsBack() {
        Storage.logRoutes = true;                                 // file menu 704: log each route
        PlaceRecord to = new PlaceRecord(END[0], END[1]);
        to.displayName = "Stationsplein";
        to.firstName = "Amersfoort";
        route(to);
        ScreenRouter.screenManager.handleEvent(new MenuItem(706)); // stop the log and save it
        String saved = String.valueOf(Phone.screen());
        ScreenRouter.getMapScreen().loadRouteLog(saved.substring(saved.lastIndexOf('\n') + 1), null, null, false, false);
        assertTrue(String.valueOf(Phone.screen()).startsWith("Stationsplein\nAmersfoort\n"));
    }

    /** The symbol for a manoeuvre type, drawn black on white in a cell of 40 by 40: its pixels, 1 where drawn. */
    private static int[] symbol(int type) {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 40, 40);
        assertTrue(SymbolRenderer.getInstance().drawSymbolData(g, -1, type, 0, null, 0, 0, 40, 40, 0, 0, 0, 0xffffff, 0, null));
        int[] rgb = new int[1600];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (rgb[i] & 0xffffff) == 0 ? 1 : 0;
        }
        return rgb;
    }

    @Test
    public void turnSymbolsAreDrawnFromTheSymbolTableRightTurnsMirrored() {
        Phone.bootToMenu();
        int[] left = symbol(16), right = symbol(24), flag = symbol(4);
        int drawn = 0, differ = 0, unlike = 0;
        for (int i = 0; i < left.length; i++) {
            drawn += left[i];
            differ += left[i] ^ (i % 40 == 0 ? 0 : right[i / 40 * 40 + 40 - i % 40]);
            unlike += left[i] ^ flag[i];
        }
        assertTrue(drawn > 200 && differ < drawn / 10 && unlike > drawn / 2);
    }
}
