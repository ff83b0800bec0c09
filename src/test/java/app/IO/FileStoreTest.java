package app.IO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.DeviceInfo;
import app.Phone;
import app.Storage;
import java.io.File;
import org.junit.Test;

public class FileStoreTest {
    /** JSR-75: a file in a folder of RouteGuide/ under a root of file.root is written, replaced and read back; the folder found is kept in RMS. */
    @Test
    public void fileIsWrittenReplacedAndReadBack() throws Exception {
        Phone.bootIdle();
        DeviceInfo.initDeviceInfo();
        Storage.initStores();
        String path = FileStore.resolvePath("export", "test.txt");
        assertTrue(path, path.endsWith("/RouteGuide/export/test.txt"));
        byte[] text = "Ede, Markt 1\n".getBytes("UTF-8");
        assertTrue(FileStore.writeBytes(path, text, 0, text.length));
        assertTrue(FileStore.writeBytes(path, text, 0, 3));
        assertArrayEquals("Ede".getBytes("UTF-8"), FileStore.readAll(path));
        assertEquals(3, new File(System.getProperty("file.root"), path).length());
        assertEquals(FileStore.baseDir, Storage.readString(0, 16));
    }
}
