package app.SCR;

import static app.SCR.SettingsScreen2Test.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.CMidlet;
import app.Phone;
import app.Storage;

import org.junit.Test;

/** Settings > Reset all settings, in a JVM of its own: the reset ends the program. */
public class ResetAllSettingsTest {
    @Test
    public void resetBringsBackTheDefaultsOfTheAddedSettingsToo() {
        open(8102); // radius 2000 m
        open(18100); // distances +100 meter
        CMidlet app = CMidlet.instance;
        Object prompt = open(434);
        for (int i = 0; i < 3 && Phone.screen() == prompt; i++) {
            Phone.key(-7); // Yes; a first key after 10 s idle only wakes the light
            Phone.waitFor(2, () -> Phone.screen() != prompt);
        }
        assertNull("the reset ends the program", CMidlet.instance);
        // the next start: the settings hold their defaults until the stores are read
        CMidlet.instance = app; // loadAll reads the descriptor through it
        Storage.closeAllStores();
        Storage.searchRadius = 100;
        Storage.extraDistance = 0;
        Storage.loadAll();
        assertEquals(100, Storage.searchRadius);
        assertEquals(0, Storage.extraDistance);
    }
}
