package app.GPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.AppUtil;
import app.DeviceInfo;
import app.Phone;
import app.Storage;
import app.StringResources;

import gps.TrackingServer;

import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.StubServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackingControllerTest {
    /** The program at its main menu on a phone with Bluetooth (the start builds the controller and its helper). */
    private static TrackingController tc() {
        Phone.bootToMenu();
        return TrackingController.getInstance();
    }

    /** Waits for a fix that came to the controller after this call. */
    private static boolean freshFix() {
        TrackingController tc = tc();
        int since = AppUtil.currentTimeMillisInt();
        return Phone.waitFor(20, () -> tc.currentFix.isValid() && tc.currentFix.lastUpdateTime - since > 0);
    }

    /** Searches as the settings do and takes the receiver found (the dialog naming it, then OK). */
    private static void search() {
        tc().startScan(false);
        assertTrue(Phone.waitFor(30, () -> String.valueOf(Phone.screen()).startsWith(StringResources.getString(135))));
        Phone.decline();
        assertEquals(2, Storage.gpsMode);
    }

    @Test
    public void a_eachSourceDeliversFixes() {
        TrackingController tc = tc();
        DeviceInfo.gpsSocketPort = gps.GpsDevice.socketPort();
        // JSR-179, the fixed-position simulation, the serial port, the local socket
        for (int mode : new int[] {8, 5, 3, 7}) {
            tc.startMode(mode, false);
            assertTrue("mode " + mode, freshFix());
        }
        // Bluetooth: inquiry and service search, then btspp; JSR-179 is not searched for
        Storage.searchLocationApi = false;
        search();
        assertTrue(Storage.gpsUrl.startsWith("btspp://") && freshFix());
        // a limited device reaches the receiver through the helper's bridge (8101)
        DeviceInfo.isMidRangeOrWindows = true;
        tc.startMode(2, false);
        assertTrue(freshFix());
        // Windows: the search too goes through the helper (8102)
        DeviceInfo.isWindowsDevice = true;
        assertTrue(BluetoothHelper.isBluetoothPresent());
        search();
        assertTrue(freshFix());
        DeviceInfo.isWindowsDevice = DeviceInfo.isMidRangeOrWindows = false;
    }

    /** A tracking message: the type byte, then the body zero-padded to the given length, then the strings. */
    private static byte[] message(int type, int length, int[] at, String... texts) {
        byte[] m = new byte[length + String.join("", texts).length()];
        m[0] = (byte) type;
        for (int i = 0; i + 1 < at.length; i += 2) {
            m[at[i]] = (byte) at[i + 1];
        }
        System.arraycopy(String.join("", texts).getBytes(), 0, m, length, m.length - length);
        return m;
    }

    @Test
    public void b_followMeLogsInSendsThePositionAndShowsTheGroup() throws Exception {
        TrackingController tc = tc();
        Storage.reportingEnabled = true;
        Storage.reportMode = 0;
        Storage.ownName = "alice";
        Storage.mailPassword = "secret";
        Storage.followedName = "family";
        Storage.trackingServer = "127.0.0.1";
        tc.start();
        assertTrue(Phone.waitFor(10, () -> !TrackingServer.positions().isEmpty()));
        TrackingServer.Login login = TrackingServer.logins().get(0);
        assertEquals("alice secret true", login.user() + " " + login.password() + " " + login.accepted());
        assertEquals(tc.currentFix.position.getY(), TrackingServer.positions().get(0).y(), 2000);
        assertEquals("connected", tc.getConnectionStatus());
        // another member of the group: its name and then its position come to the program
        try (Socket bob = new Socket("127.0.0.1", 8500)) {
            DataOutputStream out = new DataOutputStream(bob.getOutputStream());
            out.write(message(16, 16, new int[] {1, 5, 2, 1, 3, 3}, "bob"));
            out.write(message(17, 16, new int[] {1, 6}, "family"));
            out.write(message(18, 38, new int[] {1, 0x40, 2, 0x42, 3, 9}));
            out.flush();
            assertTrue(Phone.waitFor(10, () -> tc.trackerCount == 1 && tc.trackers[0].hasPosition));
        }
        GpsFix2 member = tc.trackers[0];
        assertEquals("bob " + 0x94240, member.place.name + " " + member.position.getX());
    }

    @Test
    public void c_positionPostsGoToTrackingPhpAndBySms() throws Exception {
        TrackingController tc = tc();
        Storage.reportingEnabled = true;
        Storage.reportSeconds = 1;
        Storage.reportMode = 3;
        int before = StubServer.reports.size();
        assertTrue(Phone.waitFor(10, () -> StubServer.reports.size() > before));
        Map<String, String> post = StubServer.reports.get(StubServer.reports.size() - 1);
        assertEquals(tc.currentFix.position.getY(), Integer.parseInt(post.get("y")), 2000);
        Storage.reportMode = 2;
        Storage.reportSmsNumber = "+1" + System.currentTimeMillis() % 1000000000L;
        File outbox = new File("target/sms/outbox");
        assertTrue(Phone.waitFor(10, () -> sms(outbox).contains("To: sms://" + Storage.reportSmsNumber)));
        assertTrue(sms(outbox).matches("(?s).*N4AFM,59\\d{4},523\\d{4},.*"));
    }

    @Test
    public void d_searchWhoseInquiryCannotStartSaysSo() throws Exception {
        javax.bluetooth.DiscoveryAgent agent = javax.bluetooth.LocalDevice.getLocalDevice().getDiscoveryAgent();
        javax.bluetooth.DiscoveryListener other = new BluetoothScanner((TrackingController) null);
        // another inquiry of this phone is running, so the search's own one cannot start
        agent.startInquiry(javax.bluetooth.DiscoveryAgent.GIAC, other);
        try {
            tc().startScan(false);
            // the search's dialog gives way to message 128
            assertTrue(Phone.waitFor(30, () -> String.valueOf(Phone.screen()).equals(StringResources.getString(128))));
            Phone.decline();
        } finally {
            agent.cancelInquiry(other);
        }
    }

    /** Everything in the phone's SMS outbox. */
    private static String sms(File outbox) {
        StringBuilder all = new StringBuilder();
        for (File f : outbox.listFiles() == null ? new File[0] : outbox.listFiles()) {
            try {
                all.append(new String(Files.readAllBytes(f.toPath())));
            } catch (java.io.IOException e) {
                // being written
            }
        }
        return all.toString();
    }
}
