package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputMethodManagerTest {
    /** The start's dictionary download is kept in store 9, loads again from it, and a stored one of another version is refused. */
    @Test(timeout = 60000)
    public void downloadedDictionaryReloadsAndAnotherVersionIsRefused() {
        Phone.bootIdle();
        Storage.initStores();
        Storage.loadAll();
        InputMethodManager.getInstance().setListener(Phone.LISTENER);
        assertTrue(InputMethodManager.needsDownloadFlag());
        String[] found = new String[4];
        assertEquals(1, InputMethodManager.suggestWords("426", true, found, new int[4]));
        assertEquals("hao", found[0]);
        byte[] header = Storage.readBytes(9, 1);
        header[6] = '9';
        Storage.writeBytes(9, 1, header);
        assertFalse(InputMethodManager.needsDownloadFlag());
        assertEquals(0, InputMethodManager.suggestWords("426", true, found, new int[4]));
    }
}
