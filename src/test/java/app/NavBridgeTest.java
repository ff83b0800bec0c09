package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import math.GeoPoint;

import org.junit.Test;

public class NavBridgeTest {
    /** Sends one line to the native helper stand-in and reads its answer to a query. */
    private static String helper(String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 8100)) {
            s.getOutputStream().write((line + "\n").getBytes());
            return line.endsWith("?") ? new BufferedReader(new InputStreamReader(s.getInputStream())).readLine() : null;
        }
    }

    @Test
    public void helperVersionIsCheckedAndBluetoothLightsAndCoordinatesGoThroughIt() throws Exception {
        Phone.bootIdle();
        helper("bluetooth=0");
        DeviceInfo.useSmallFont = true; // a phone the helper is made for
        NavBridge.init();
        NavBridge.enabled = true; // as start2 leaves it
        assertEquals(0, NavBridge.getBluetoothState());
        assertEquals(1, NavBridge.connectState);
        assertEquals("intens=100", helper("intens?")); // the connection pushes the light settings
        assertTrue(NavBridge.setBluetooth(true));
        assertEquals(1, NavBridge.getBluetoothState());
        NavBridge.resume(); // it was off before the bridge switched it on
        assertEquals("bluetooth=0", helper("bluetooth?"));
        assertTrue(NavBridge.setIntensity(40));
        assertTrue(Phone.waitFor(3, () -> {
            try {
                return helper("intens?").equals("intens=40");
            } catch (Exception e) {
                return false;
            }
        }));

        System.setProperty("helper.shift", "100,-50");
        GeoPoint point = new GeoPoint();
        point.set(500000, 5200000);
        assertTrue(NavBridge.computeCoordinate(point, 1150000000000L));
        assertEquals(500100, point.getX());
        assertEquals(5199950, point.getY());

        DeviceInfo.isS60Third = true; // the helper answers version 205, this phone needs 206
        NavBridge.init();
        assertEquals(-1, NavBridge.getBluetoothState());
        assertEquals(-2, NavBridge.connectState);
        assertEquals("(205) (206)", NavBridge.getVersionLabel());
        DeviceInfo.isS60Third = false;
        assertEquals("a failed connection waits a minute", -1, NavBridge.getBluetoothState());
    }
}
