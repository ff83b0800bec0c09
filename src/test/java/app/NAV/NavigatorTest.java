package app.NAV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Phone;
import app.ADR.PlaceRecord;
import app.GPS.GpsFix2;
import app.GPS.TrackingController;

import org.junit.Test;

public class NavigatorTest {
    private static final Navigator nav = start();

    private static Navigator start() {
        Phone.bootToMenu();
        return Navigator.getInstance();
    }

    /** The GPS reports a position (degrees times 100000) at 40 km/h going the given course. */
    private static void fix(int x, int y, int course) {
        GpsFix2 f = TrackingController.getInstance().currentFix;
        f.position.setPoint(x, y);
        f.reset(true);
        f.speed = 40000;
        f.course = course;
        nav.requestRouteUpdate(true);
        System.out.println("FIX " + x + "," + y + " status=" + nav.navStatus + " idx=" + nav.routeData.currentIndex + " icon=" + nav.getPosition(true) + " say=" + nav.getWaypointIndex() + " dist=" + nav.getCurrentSpeed() + " rem=" + nav.getRemainingDistance() + " arrived=" + nav.isArrived() + " off=" + nav.routeData.isOffRoute());
    }

    @Test
    public void routeIsRequestedParsedAndFollowedToItsEnd() {
        nav.startNavigation(new PlaceRecord(598663, 5236771), new PlaceRecord(599194, 5236568), false, false, false);
        assertTrue(Phone.waitFor(20, nav::isReady));
        System.out.println("READY items=" + nav.routeData.itemCount + " status=" + nav.navStatus);
        for (int x = 598700; x < 599190; x += 60) {
            fix(x, 5236771, 9000);
        }
        for (int y = 5236760; y > 5236560; y -= 30) {
            fix(599194, y, 18000);
        }
        fix(599194, 5236568, 18000);
    }
}
