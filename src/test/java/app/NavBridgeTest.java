package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import math.GeoPoint;

import org.junit.Test;

public class NavBridgeTest {
    /** Asks the native helper stand-in for a value (after setting it, when given "name=value"). */
    private static String helper(String line) {
        try (Socket s = new Socket("127.0.0.1", 8100)) {
            String name = line.split("=")[0];
            s.getOutputStream().write((line.contains("=") ? line + "\n" + name + "?\n" : line + "?\n").getBytes());
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }

    /** The helper's value reaches the expected one (the bridge's own socket is read by another thread). */
    private static void helperHas(String expected) {
        assertTrue(expected, Phone.waitFor(3, () -> expected.equals(helper(expected.split("=")[0]))));
    }

    @Test
    public void helperVersionIsCheckedAndBluetoothLightsAndCoordinatesGoThroughIt() throws Exception {
        Phone.bootIdle();
        assertEquals("bluetooth=0", helper("bluetooth=0"));
        assertEquals("intens=7", helper("intens=7"));
        DeviceInfo.useSmallFont = true; // a phone the helper is made for
        NavBridge.init();
        NavBridge.enabled = true; // as start2 leaves it
        assertEquals(0, NavBridge.getBluetoothState());
        assertEquals(1, NavBridge.connectState);
        helperHas("intens=100"); // the connection pushes the light settings
        assertTrue(NavBridge.setBluetooth(true));
        assertEquals(1, NavBridge.getBluetoothState());
        NavBridge.resume(); // it was off before the bridge switched it on
        helperHas("bluetooth=0");
        assertTrue(NavBridge.setIntensity(40));
        helperHas("intens=40");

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
