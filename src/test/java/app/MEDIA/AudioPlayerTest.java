package app.MEDIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Phone;
import app.Storage;
import app.StringResources;
import app.ADR.PlaceRecord;
import app.GPS.GpsFix2;
import app.GPS.TrackingController;
import app.NAV.Navigator;
import app.SCR.MapScreen2;
import app.UI.Dialog;
import app.UI.ItemList;

import java.util.List;

import org.junit.Test;

public class AudioPlayerTest {
    /** The route stand-in's L: east along the latitude, a right turn (kind 24), south to the end. */
    private static final int[] START = {598663, 5236771}, END = {599194, 5236568};

    private static void fix(int x, int y, int course) {
        GpsFix2 f = TrackingController.getInstance().currentFix;
        f.position.setPoint(x, y);
        f.setManual(true);
        f.speed = 40000;
        f.course = course;
        Navigator.getInstance().requestRouteUpdate(true);
    }

    /**
     * The start's voice question: the chosen voice's GAUD pack comes from the server into store 4
     * and its test sound (400 ms) plays. Guidance then announces from it, at the volume setting:
     * 200 m before the right turn "low" (the distance) and "high mid" (the turn), at the turn "high
     * mid", the destination ahead "high high high" (clips of 160 and 120 ms); with the sound off,
     * the arrival is silent.
     */
    @Test
    public void chosenVoiceAnnouncesTheRouteAtTheVolumeSetUnlessSoundIsOff() {
        System.setProperty("speaker.silent", "true");
        List<String> played = host.Speaker.played;
        Phone.bootApp();
        assertTrue(Phone.waitFor(60, () -> Phone.screen() instanceof Dialog));
        Phone.decline();
        assertTrue(Phone.waitFor(5, () -> StringResources.getString(146).equals(String.valueOf(Phone.screen()))));
        Phone.key(-7);
        assertTrue(Phone.waitFor(5, () -> Phone.screen() instanceof ItemList));
        Phone.key(-2);
        Phone.key(-5);
        assertTrue(Phone.waitFor(30, () -> played.size() == 1 && !AudioPlayer.getInstance().playing));
        assertEquals("en", Storage.readString(4, 0));
        Phone.bootToMenu();
        Storage.volume = 50;
        Navigator nav = Navigator.getInstance();
        fix(START[0], START[1], 9000);
        nav.startNavigation(new PlaceRecord(START[0], START[1]), new PlaceRecord(END[0], END[1]), false, false, false);
        assertTrue(Phone.waitFor(20, () -> nav.isReady() && nav.navStatus == 20101));
        for (int i = 0; i < 3 && !(Phone.screen() instanceof MapScreen2); i++) {
            Phone.key(-7); // the route's summary
            Phone.waitFor(2, () -> Phone.screen() instanceof MapScreen2);
        }
        Phone.waitFor(2, () -> false); // no announcement within 2 s of the last one
        fix(598850, START[1], 9000);
        assertTrue(Phone.waitFor(5, () -> played.size() == 4));
        fix(599090, START[1], 9000);
        assertTrue(Phone.waitFor(5, () -> played.size() == 6));
        fix(END[0], 5236751, 18000);
        fix(END[0], 5236651, 18000);
        assertTrue(Phone.waitFor(5, () -> played.size() == 9));
        assertEquals("[audio/x-wav 3244 90, audio/x-wav 1324 50, audio/x-wav 1004 50, audio/x-wav 1004 50, audio/x-wav 1004 50, "
                + "audio/x-wav 1004 50, audio/x-wav 1004 50, audio/x-wav 1004 50, audio/x-wav 1004 50]", played.toString());
        AudioPlayer.getInstance().setMuted(true);
        fix(END[0], END[1] + 2, 18000);
        assertTrue(Phone.waitFor(5, () -> nav.getWaypointIndex() == 308));
        Phone.waitFor(1, () -> false);
        assertEquals(9, played.size());
    }
}
