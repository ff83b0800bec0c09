package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StorageTest {
    @Test
    public void savedSettingIsReadBackAfterTheStoresReopen() {
        Phone.bootIdle();
        Storage.initStores();
        Storage.loadAll();
        Storage.volume = 77;
        Storage.searchRadius = 2000;
        Storage.saveSettings();
        Storage.closeAllStores();
        Storage.volume = 0;
        Storage.searchRadius = 0;
        Storage.loadAll();
        assertEquals(77, Storage.volume);
        assertEquals(2000, Storage.searchRadius);
    }

    @Test
    public void clearedChunkedRecordReadsBackEmpty() {
        Phone.bootIdle();
        Storage.initStores();
        DeviceInfo.isS40 = true; // store 1 is kept in chunk stores
        try {
            Storage.writeBytes(1, 3, new byte[] {1, 2, 3});
            Storage.clearRecord(1, 3);
            assertEquals(0, Storage.readBytes(1, 3).length);
        } finally {
            DeviceInfo.isS40 = false;
        }
    }
}
