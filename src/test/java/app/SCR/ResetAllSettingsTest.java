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
        open(434);
        Phone.press(-7); // Yes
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
