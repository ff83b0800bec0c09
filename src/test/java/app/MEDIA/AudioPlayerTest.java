package app.MEDIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Phone;
import app.Storage;
import app.StringResources;
import app.NAV.NavItem;
import app.NAV.Navigator;
import app.UI.Dialog;
import app.UI.ItemList;

import java.util.List;

import org.junit.Test;

public class AudioPlayerTest {
    /**
     * The start's voice question: the chosen voice's GAUD pack comes from the server into store 4
     * and its test sound (clip id 0, 400 ms) plays. A left turn in the first distance band (phrase
     * 16 | 1 << 15: clips high and mid, 120 ms each) is then announced at the volume setting, and
     * not at all with the sound off.
     */
    static String dbg(String n) { try { java.lang.reflect.Field f = AudioPlayer.class.getDeclaredField(n); f.setAccessible(true); return " " + n + "=" + f.get(AudioPlayer.getInstance()); } catch (Exception e) { return e.toString(); } }
    @Test
    public void chosenVoiceAnnouncesATurnAtTheVolumeSetUnlessSoundIsOff() {
        System.setProperty("speaker.silent", "true");
        List<String> played = host.Speaker.played;
        Phone.bootApp();
        assertTrue(Phone.waitFor(60, () -> Phone.screen() instanceof Dialog));
        Phone.decline();
        assertTrue(Phone.waitFor(5, () -> String.valueOf(Phone.screen()).equals(StringResources.getString(146))));
        Phone.key(-7);
        assertTrue(Phone.waitFor(5, () -> Phone.screen() instanceof ItemList));
        Phone.key(-2);
        Phone.key(-5);
        assertTrue(Phone.waitFor(30, () -> played.size() == 1));
        assertEquals("en", Storage.readString(4, 0));
        Navigator nav = Navigator.getInstance();
        nav.navStatus = 20101;
        nav.routeData.valid = true;
        nav.routeData.currentSeg = new NavItem();
        nav.routeData.navStatus = 16 | 1 << 15;
        Storage.speedLimit = 50;
        AudioPlayer.getInstance().onRefreshTick();
        Phone.waitFor(10, () -> played.size() == 3);
        System.out.println("DBG " + played + " ready=" + nav.isReady() + " paused=" + nav.isPaused() + " wp=" + nav.getWaypointIndex() + " " + dbg("playingIndex") + dbg("lastStartTime") + dbg("enabled") + dbg("capabilities") + dbg("playing") + dbg("downloader") + " now=" + app.AppUtil.currentTimeMillisInt());
        assertTrue(Phone.waitFor(10, () -> played.size() == 3));
        assertEquals("[audio/x-wav 3244 90, audio/x-wav 1004 50, audio/x-wav 1004 50]", played.toString());
        AudioPlayer.getInstance().setMuted(true);
        AudioPlayer.getInstance().onRefreshTick();
        Phone.waitFor(2, () -> played.size() > 3);
        assertEquals(3, played.size());
    }
}
