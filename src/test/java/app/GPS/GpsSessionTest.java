package app.GPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Phone;
import app.Storage;

import java.io.ByteArrayInputStream;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.Test;

public class GpsSessionTest {
    /** The first fix of the receiver's log (stubs/gps/data/track.nmea). */
    static final String FIX = "$GPGGA,101500.00,5222.0626,N,00559.1978,E,1,07,0.9,11.0,M,46.9,M,,*57\r\n"
            + "$GPGSA,A,3,03,06,09,12,17,19,22,,,,,,1.6,0.9,1.3*3F\r\n"
            + "$GPGSV,2,1,08,03,62,105,44,06,48,211,41,09,33,287,38,12,71,032,46*75\r\n"
            + "$GPGSV,2,2,08,17,25,145,35,19,14,320,30,22,40,066,40,28,08,190,*73\r\n"
            + "$GPRMC,101500.00,A,5222.0626,N,00559.1978,E,5.8,80.0,140524,,,A*63\r\n";

    /** Reads the lines as they come from a receiver: one mark a line, + taken, - refused. */
    private static String read(GpsSession s, String lines) {
        s.input = new ByteArrayInputStream(lines.getBytes());
        StringBuilder marks = new StringBuilder();
        while (s.readSentence()) {
            marks.append(s.parseSentence() ? '+' : '-');
        }
        return marks.toString();
    }

    @Test
    public void sentencesGiveTheFixAndTheSatellites() {
        GpsFix2 fix = new GpsFix2();
        assertEquals("+++++", read(new GpsSession(null, fix), FIX));
        assertTrue(fix.hasPosition && fix.timeValid);
        assertEquals(598663, fix.position.getX(), 3); // 5°59.1978' E in 1e-5 degrees
        assertEquals(5236771, fix.position.getY(), 3); // 52°22.0626' N
        assertEquals(10741, fix.speed); // 5.8 knots
        assertEquals("10.741 km/h", fix.formatSpeed(false));
        assertEquals(8000, fix.rawCourse);
        assertEquals("7 3 1600 3", fix.satellitesUsed + " " + fix.fixType + " " + fix.pdop + " " + fix.satelliteIds[0]);
        assertEquals(8, fix.satellitesInView);
        SatelliteInfo first = fix.signals[0];
        assertEquals("3 6200 10500 44", first.prn + " " + first.elevation + " " + first.azimuth + " " + first.snr);
        assertEquals(28, fix.signals[7].prn);
    }

    /** A provider without speed: 0.001° north every 4 s (about 111 m) is estimated as about 100 km/h. */
    @Test
    public void speedEstimatedFromProviderPositions() {
        GpsFix2 fix = new GpsFix2();
        GpsTracker tracker = new GpsTracker(false, fix);
        LocationProvider available = new LocationProvider() {
            public int getState() {
                return LocationProvider.AVAILABLE;
            }
        };
        for (int i = 0; i < 3; i++) {
            tracker.locationUpdated(available, new Location(new QualifiedCoordinates(52.0 + 0.001 * i, 5.0, 10f, 5f, 5f),
                    Float.NaN, 0f, 4000L * (i + 1), 1, true, null));
        }
        assertEquals(100000, fix.speed, 3000); // m/h
    }

    @Test
    public void badChecksumMissingChecksumShortLineAndLoneGsvPartChangeNothing() {
        GpsFix2 fix = new GpsFix2();
        assertEquals("---+", read(new GpsSession(null, fix),
                "$GPRMC,101500.00,A,5222.0626,N,00559.1978,E,5.8,80.0,140524,,,A*64\r\n"
                        + "$GPRMC,101500.00,A,5222.0626,N,00559.1978,E,5.8,80.0,140524,,,A\r\n$GP*\r\n"
                        + "$GPGSV,2,2,08,17,25,145,35,19,14,320,30,22,40,066,40,28,08,190,*73\r\n"));
        assertFalse(fix.hasPosition);
        assertEquals(0, fix.satellitesInView);
    }

    @Test
    public void serialReaderFindsAReceiverAtItsSecondRateWithinOneWindowEach() {
        System.setProperty("gps.baud", "57600"); // the receiver stand-in starts at the boot below
        Phone.bootIdle();
        Storage.gpsCommPort = "COM1";
        GpsFix2 fix = new GpsFix2();
        SerialGpsReader reader = new SerialGpsReader(null, false, fix);
        reader.start();
        try {
            // 4800 reads garbage for 3 s, then 57600 gets its own 3 s
            assertTrue(Phone.waitFor(12, () -> fix.hasPosition && fix.state == 2));
        } finally {
            reader.setStopSignal(new Object());
        }
    }
}
