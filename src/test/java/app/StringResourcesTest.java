package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringResourcesTest {
    /**
     * The start's language dialog: the chosen pack comes from the server and is kept in store 1;
     * the next load takes it from there, unless its header names another AppStringsVersion.
     */
    @Test
    public void chosenLanguageIsKeptAndLoadsAgainUnlessOfAnotherVersion() {
        Phone.bootApp();
        assertTrue(Phone.waitFor(60, () -> Phone.screen() instanceof app.UI.Dialog));
        Phone.key(-7);
        assertTrue(Phone.waitFor(5, () -> Phone.screen() instanceof app.UI.ItemList));
        Phone.key(-2);
        Phone.key(-5);
        assertTrue(Phone.waitFor(30, () -> String.valueOf(Phone.screen()).endsWith("Language installed.")));
        assertEquals("en", Storage.readString(1, 0));
        byte[] header = Storage.readBytes(1, 1);
        header[22] = 'x';
        Storage.writeBytes(1, 1, header);
        StringResources.refreshStrings();
        assertEquals("xn", StringResources.getAppId());
        assertEquals("Choose a language?", StringResources.getString(161));
        header[6] = '9';
        Storage.writeBytes(1, 1, header);
        StringResources.refreshStrings();
        assertEquals("en", StringResources.getAppId());
    }

    /** A category's name stays right after an item of another category was named (ids of the bundled pack). */
    @Test
    public void categoryNameAfterAnItemName() {
        Phone.bootApp();
        assertTrue(Phone.waitFor(60, () -> Phone.screen() instanceof app.UI.Dialog));
        StringResources.getNodeName(101);
        StringResources.getItemName(102, 1);
        assertEquals("Petrol station", StringResources.getNodeName(102));
    }
}
