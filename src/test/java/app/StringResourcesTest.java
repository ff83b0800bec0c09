package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.IO.HttpTransfer;
import org.junit.Test;

public class StringResourcesTest {
    /** The start's blocking string download: the server's pack is checked, kept in store 1 and answers. */
    @Test(timeout = 60000)
    public void downloadedPackIsStoredAndAnswers() {
        Phone.bootIdle();
        Storage.initStores();
        Storage.loadAll();
        StringResources.getInstance().loadSynchronously(Phone.LISTENER);
        assertEquals("Choose a language?", StringResources.getString(161));
        assertNotNull(Storage.readBytes(1, 3));
    }

    /** A stored pack is taken only when its header names AppStringsVersion; else the bundled one is. */
    @Test
    public void storedPackOfAnotherVersionIsRefused() {
        Phone.bootIdle();
        Storage.initStores();
        byte[] pack = HttpTransfer.readResource("/res/strings.dat");
        pack[22] = 'x';
        Storage.writeString(1, 0, "xn");
        Storage.writeBytes(1, 1, pack);
        StringResources.refreshStrings();
        assertEquals("xn", StringResources.getAppId());
        pack[6] = '9';
        Storage.writeBytes(1, 1, pack);
        StringResources.refreshStrings();
        assertEquals("en", StringResources.getAppId());
    }
}
