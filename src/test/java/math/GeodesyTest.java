package math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeodesyTest {
    private static GeoPoint2 p(long x, long y) {
        GeoPoint2 g = new GeoPoint2();
        g.x = x;
        g.y = y;
        return g;
    }

    @Test
    public void distancesBearingsAndProjectionsFollowTheScaleOfTheRoute() {
        // the route's scale near 52.37 N: thousandths of a decimetre per unit of longitude and latitude
        GeoPoint2 scale = p(6800, 11132), a = p(598663, 5236771);
        assertEquals(4258, Geodesy.distance(a, p(599194, 5236568), scale));       // 426 m
        assertEquals(11132, Geodesy.distance(a, p(598663, 5237771), scale));      // 1000 units north
        assertEquals(0, Geodesy.bearing(a, p(599663, 5236771), scale));           // east
        assertEquals(9000, Geodesy.bearing(a, p(598663, 5237771), scale), 1);     // north
        assertEquals(-9000, Geodesy.bearing(a, p(598663, 5235771), scale), 1);    // south
        assertEquals(18000, Math.abs(Geodesy.bearing(a, p(597663, 5236771), scale)), 1);
        assertEquals(0, Geodesy.relativeBearing(a, p(598663, 5237771), scale, 18000), 1);
        GeoPoint2 foot = new GeoPoint2();
        assertTrue(Geodesy.projectOntoSegment(p(500, 300), p(0, 0), p(1000, 0), foot));
        assertEquals(500, foot.x);
        assertEquals(0, foot.y);
        assertFalse(Geodesy.projectOntoSegment(p(1500, 300), p(0, 0), p(1000, 0), foot));
        assertEquals(1000, foot.x);                                             // the nearer end
        assertTrue(Geodesy.projectOntoSegment(p(0, 100), p(0, 0), p(100, 100), foot));
        assertEquals(50, foot.x, 1);
        assertEquals(50, foot.y, 1);
        assertEquals(500, Geodesy.longitudeDistance(3000, 1000, false));          // 1000 sin 30
        assertEquals(-500, Geodesy.longitudeDistance(21000, 1000, false));        // 1000 sin 210
        assertEquals(500, Geodesy.longitudeOffset(6000, 1000, false));            // 1000 cos 60
    }

    @Test
    public void longitudeDistanceOfALongStretchKeepsItsSize() {
        assertEquals(3000, Geodesy.longitudeDistance(9000, 3000, false));         // 3000 sin 90
    }

    @Test(timeout = 2000)
    public void subtractingNaNGivesNaN() {
        Decimal a = Decimal.ofLong(5);
        a.subtract(Decimal.nan());
        assertTrue(a.isNaN());
    }

    @Test
    public void negativeCoordinateKeepsItsMinusInDecimalDegrees() {
        int format = app.Storage.coordinateFormat;
        app.Storage.coordinateFormat = 3; // GGG.ggggg
        try {
            assertEquals("-000.50000", new CoordinateFormat(-50000, true).toString());
            assertEquals("-005.50000", new CoordinateFormat(-550000, true).toString());
        } finally {
            app.Storage.coordinateFormat = format;
        }
    }
}
