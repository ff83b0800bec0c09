package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputMethodManagerTest {
    /** The dictionary the start downloads is kept in store 9 and loads again from it, unless its header names another AppImeVersion. */
    @Test
    public void downloadedDictionaryLoadsAgainUnlessOfAnotherVersion() {
        Phone.bootApp();
        assertTrue(Phone.waitFor(60, () -> Phone.screen() instanceof app.UI.Dialog));
        assertTrue(InputMethodManager.needsDownloadFlag());
        String[] found = new String[4];
        assertEquals(1, InputMethodManager.suggestWords("426", true, found, new int[4]));
        assertEquals("hao", found[0]);
        assertNull(InputMethodManager.getKeyText(4, 2)); // the fourth language (pinyin) has no key table
        Storage.clearRecord(9, 3); // the word index is lost: the dictionary is to be downloaded again
        assertFalse(InputMethodManager.needsDownloadFlag());
        byte[] header = Storage.readBytes(9, 1);
        header[6] = '9';
        Storage.writeBytes(9, 1, header);
        assertFalse(InputMethodManager.needsDownloadFlag());
        assertEquals(0, InputMethodManager.suggestWords("426", true, found, new int[4]));
    }
}
