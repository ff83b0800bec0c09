package app.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Phone;
import app.ScreenRouter;
import app.Storage;
import app.StringResources;
import app.UI.Form2;
import app.UI.ItemList;
import app.UI.MenuItem;

import org.junit.Test;

public class SettingsScreen2Test {
    /** Moves the focus down to the entry of the shown list and fires it, as the user does. */
    private static void choose(int code) {
        ItemList list = (ItemList) Phone.screen();
        for (int i = 0; i < 60 && (list.getFocusedItem() == null || list.getFocusedItem().type != code); i++) {
            MenuItem before = list.getFocusedItem();
            Phone.key(-2);
            Phone.waitFor(2, () -> list.getFocusedItem() != before);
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
    /** Hands the entry to the settings' handleEvent; returns the screen shown then. */
    static Object open(int code) {
        Phone.bootToMenu();
        ScreenRouter.showMenu();
        Object before = Phone.screen();
        ((SettingsScreen2) before).handleEvent(new MenuItem(code));
        Phone.waitFor(3, () -> Phone.screen() != before);
        return Phone.screen();
    }

    @Test
    public void entriesOpenTheirFormsAndTheProxyFormSavesOnItsSaveKey() {
        // entry, caption of the form or list it opens (the forms of SettingsScreen; owner, preset
        // and route profiles through MainScreen)
        int[][] entries = {{227, 255}, {248, 370}, {249, 558}, {337, 368}, {338, 363}, {455, 560}, {475, 360},
                {714, 714}, {790, 790}, {310, 310}, {311, 311}, {309, 309}, {435, 359}, {426, 373}, {7100, 123}};
        for (int[] e : entries) {
            assertEquals("entry " + e[0], StringResources.getString(e[1]), String.valueOf(open(e[0])));
        }
        assertTrue(open(10) instanceof SysInfoScreen);
        Form2 proxy = (Form2) open(7100);
        proxy.setItemText(264, "proxy.example", 10, 256);
        Phone.press(-7); // the right soft key, Save
        assertEquals("proxy.example:8080", Storage.proxyHost);
    }
}
