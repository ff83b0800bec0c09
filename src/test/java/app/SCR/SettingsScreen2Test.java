package app.SCR;

import static org.junit.Assert.assertEquals;

import app.Phone;
import app.Storage;
import app.StringResources;
import app.UI.ItemList;
import app.UI.MenuItem;

import org.junit.Test;

public class SettingsScreen2Test {
    /** Moves the focus down to the entry of the shown list and fires it, as the user does. */
    private static void choose(int code) {
        ItemList list = (ItemList) Phone.screen();
        for (int i = 0; i < 60 && (list.updateCandidates() == null || list.updateCandidates().type != code); i++) {
            MenuItem before = list.updateCandidates();
            Phone.key(-2);
            Phone.waitFor(2, () -> list.updateCandidates() != before);
        }
        Phone.key(-5);
    }

    @Test
    public void settingChangedInTheSettingsIsReadBackAfterStorageReloads() {
        Phone.bootToMenu();
        choose(300);
        Phone.waitFor(5, () -> Phone.screen() instanceof SettingsScreen2);
        choose(857);
        Phone.waitFor(5, () -> StringResources.getString(857).equals(String.valueOf(Phone.screen())));
        choose(8515);
        Phone.waitFor(5, () -> Storage.screenTimeout == 15);
        Storage.closeAllStores();
        Storage.screenTimeout = 0;
        Storage.loadAll();
        assertEquals(15, Storage.screenTimeout);
    }
}
