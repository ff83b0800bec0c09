package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StorageTest {
    @Test
    public void savedSettingIsReadBackAfterTheStoresReopen() {
        Phone.bootIdle();
        Storage.initStores();
        Storage.loadAll();
        Storage.speedLimit = 77;
        Storage.searchRadius = 2000;
        Storage.saveSettings();
        Storage.closeAllStores();
        Storage.speedLimit = 0;
        Storage.searchRadius = 0;
        Storage.loadAll();
        assertEquals(77, Storage.speedLimit);
        assertEquals(2000, Storage.searchRadius);
    }
}
