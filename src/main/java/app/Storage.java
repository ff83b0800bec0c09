/*
 * Holds the application's settings as static fields and stores them in MIDP record stores (RMS),
 * one store per entry of STORE_NAMES. Store 0 keeps fixed settings records addressed by a 0-based
 * number, while the address stores keep serialized PlaceRecords under their RMS record ids. The
 * static helpers share a cache of open stores with per-store reference counts, guarded by
 * storeLock; initStores must create that lock before any other call. loadAll reads every record at
 * start, and the save methods write each one back in the same field order. An instance is either a
 * buffer for one record (restore, then read or write calls, then flushWrites) or an enumerator
 * over an address store or an in-memory vector, walked with nextRecord.
 */
package app;

import app.ADR.ContactSortKey;
import app.ADR.MenuItem;
import app.ADR.PlaceRecord;
import app.GPS.GpsPoller;
import app.IO.FileStore;
import app.UI.DialogListener;
import app.UI.Dialog;
import app.UI.UiScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Manages persistent storage of application state.
 * Provides reading/writing of settings, addresses, phone lists, and profile data.
 */
public final class Storage {

    // Record store names, indexed by store number
    private static final String[] STORE_NAMES = {
        "storage", "stringstore4", "stringstr", "stringhlp", "audiostore4",
        "favorites2", "history2", "splash", "gui2", "ime", "navdata3",
        "navguide", "navcoord", "navkaart", "kaart", "contacts", "poi", "logging", "flagit2"
    };
    public static boolean showTraffic;
    public static boolean keyClick;
    /**
     * Sorted ContactSortKey entries built by getAddressList from stores 5 and 6. getAddress reads
     * from it only while addressListLoaded is true.
     */
    public static Vector addressList;
    /**
     * saveRecent, addFavorite, removeHistory, removeContact and clearContacts set this to false,
     * so the next getAddressList rebuilds the list from the stores.
     */
    public static boolean addressListLoaded;
    public static boolean legacyFlag;
    public static boolean logEnabled;
    public static boolean showHints;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    public static int viewX;
    public static int viewY;
    public static boolean useImperial;
    public static int volume;
    public static boolean legacyOption;
    public static int speedTolerancePercent;
    public static boolean mode4Unlocked;
    public static boolean showCompass;
    public static boolean showSpeed;
    public static boolean autoZoom;
    /**
     * Buffers of the record opened by restore: inBytes and reader for reading, outBytes and writer
     * for writing. flushWrites checks outBytes first.
     */
    ByteArrayInputStream inBytes;
    ByteArrayOutputStream outBytes;
    public static String[] captureTypes;
    public static String[] captureSizes;
    /**
     * Store and record number passed to restore. flushWrites writes the buffered output back to
     * exactly this slot.
     */
    int recordIndex;
    int recordType;
    public static boolean showPoiLabels;
    public static boolean startupFlag;
    public static boolean backlightOn;
    public static int routeType;
    public static PlaceRecord homeAddress;
    public static PlaceRecord workAddress;
    DataInputStream reader;
    DataOutputStream writer;
    public static int contactStoreId;
    /**
     * Read from record 0/7. It is 0 when no settings were ever stored, which makes migrateSettings
     * run every version step.
     */
    public static int settingsVersion;
    public static int mapDetail;
    public static boolean autoNight;
    static UiScreen debugScreen;
    public static int viewZoom;
    public static int viewMode;
    public static boolean adminUnlocked;
    public static boolean adminMode;
    public static boolean serviceUnlocked;
    /**
     * Enumeration state. recordEnum walks currentStore (slot storeIndex), recordFilter selects
     * records and recordRange orders them. lastRecord holds the previous result so sorted
     * duplicates can be dropped, and typeFiltered skips records without a location.
     */
    private RecordEnumeration recordEnum;
    private PlaceRecord recordFilter;
    private PlaceRecord lastRecord;
    private PlaceRecord recordRange;
    private RecordStore currentStore;
    private int storeIndex;
    private boolean typeFiltered;
    /**
     * In-memory alternative to recordEnum: nextFromList walks memoryList starting at memoryPos.
     */
    private Vector memoryList;
    private int memoryPos;
    public static boolean showGrid;
    public static boolean screenUpdate;
    public static boolean legacySwitch;
    public static boolean showSplash;
    public static boolean hasOverlay;
    public static int gpsPort;
    public static int gpsSpeed;
    public static int contactMode;
    public static int tipsLevel;
    public static int contactSort;
    public static int routeBytesLoaded;
    public static int mapStyle;
    public static int fontSize;
    public static boolean proxyEnabled;
    public static String gpsCommPort;
    public static boolean useOffset;
    public static int offsetX;
    public static int offsetY;
    public static int gpsDeviceClass;
    public static String gpsUrl;
    public static String gpsAddress;
    public static boolean showRouteLine;
    public static boolean allowUpdates;
    public static boolean allowDownloads;
    public static boolean pendingUpdate;
    public static String gpsName;
    public static int gpsMode;
    public static int accountState;
    public static boolean gpsConfigured;
    public static boolean autoCenter;
    public static int legacyValue;
    public static boolean useFakeData;
    /**
     * Per store, the number of openStore calls not yet matched by releaseStore. closeStore resets
     * it to 0.
     */
    private static int[] storeRefCounts;
    /** Map view saved by MapView.saveState: scale, type plus one (0 for none saved), base x and y. */
    public static int mapScale;
    public static int mapType;
    public static int mapBaseX;
    public static int mapBaseY;
    public static int lightApi;
    public static boolean fullScreen;
    public static int gpsType;
    public static int lastFixY;
    public static int lastFixX;
    public static boolean hasLastFix;
    public static int clockOffset;
    public static PlaceRecord pinnedAddress;
    public static PlaceRecord recentAddress;
    public static int legacyIndex;
    public static PlaceRecord lastAddress;
    public static String profileEmail;
    public static String profilePhone;
    public static int alertMode;
    public static int alertDistance;
    public static int alertTime;
    public static int nightEndMinute;
    public static int nightStartMinute;
    public static boolean alertSound;
    public static int nightLightLevel;
    public static int dayLightLevel;
    public static int serverFoundTime;
    public static int preferredServer;
    public static int serverIndex;
    public static int retryCount;
    public static boolean showBattery;
    public static byte[] passBytes;
    public static byte[] userBytes;
    /**
     * Stored plus one, so a missing settings record reads back as 0 - 1 = -1, the same as the
     * static default.
     */
    public static int selectedLanguage;
    public static String lastSearch;
    public static String captureDescription;
    public static String lastStreet;
    public static int lineWidth;
    public static boolean spareToggle;
    public static boolean spareSwitch;
    public static boolean showWelcome;
    public static boolean useNativeIme;
    public static boolean showNews;
    public static int cameraHeight;
    public static int cameraWidth;
    public static boolean showStreetNames;
    public static boolean autoReroute;
    /**
     * Stored plus one. A missing value therefore reads back as -1, which the fixups at the end of
     * migrateSettings turn into 2.
     */
    public static int mapSource;
    public static int pendingGpsReset;
    public static int gpsLogInterval;
    public static int minUpdateInterval;
    public static int updateInterval;
    public static int maxUpdateInterval;
    public static int announceNear;
    public static int announceNearAlt;
    public static int announceFar;
    public static int announceMid;
    public static int announceAngle;
    public static int announceMax;
    public static int announceMin;
    public static int announceMinAlt;
    public static int coordinateFormat;
    public static int recalcDelay;
    public static boolean showOverview;
    /**
     * Six entries, read and written in index order in record 0/7. The first migration step sets
     * each entry to 5.
     */
    public static int[] speedVolumeSteps;
    public static int unitType;
    public static int lastNewsCheckTime;
    public static byte[] newsMessage;
    public static String newsId;
    public static boolean showTooltips;
    public static boolean legacyState;
    public static boolean autoSave;
    public static int startScreen;
    public static boolean settingsLoaded;
    public static PlaceRecord ownerProfile;
    public static String[] otherPhoneNumbers;
    /**
     * Has six slots, but savePhones and loadPhones store only the first five. otherPhoneNumbers is
     * handled the same way.
     */
    public static String[] phoneNumbers;
    public static int screenTimeout;
    public static boolean keepScreenOn;
    public static boolean useProxy;
    public static String proxyUser;
    public static String proxyHost;
    public static String proxyPort;
    public static int logLevel;
    /**
     * One cached RecordStore per STORE_NAMES entry, null while closed. openStore fills a slot and
     * closeStore clears it.
     */
    private static RecordStore[] openStores = new RecordStore[STORE_NAMES.length];
    public static boolean showPhotos;
    public static boolean trackingEnabled;
    public static boolean hasPassword;
    public static boolean[] optA;
    public static boolean[] optB;
    public static boolean[] optC;
    public static boolean[] optD;
    public static boolean[] optE;
    public static boolean[] optF;
    public static boolean[] optG;
    public static boolean[] optH;
    public static boolean optionNight;
    public static boolean edgePanning;
    public static boolean showExits;
    public static boolean showSigns;
    public static boolean showLanes;
    public static boolean showTolls;
    public static boolean showCursorCoordinates;
    public static boolean avoidFerries;
    public static boolean avoidHighways;
    public static boolean showTrail;
    public static boolean showSatellites;
    public static int colorScheme;
    public static int skin;
    public static int skinVariant;
    public static boolean showPois;
    public static boolean showSpeedCams;
    public static boolean legacyHint;
    public static boolean autoBacklight;
    public static boolean legacyAlert;
    public static boolean quietMode;
    public static boolean largeFont;
    public static boolean showClock;
    public static boolean legacyClock;
    /**
     * Guards openStores and storeRefCounts. It is null until initStores runs, and synchronizing on
     * null throws NullPointerException, so initStores must come first.
     */
    private static Object storeLock;
    public static String profileCompany;
    public static String profileName;
    public static int profileType;
    public static boolean showAltitude;
    public static boolean autoConnect;
    public static boolean showHeading;
    public static boolean showCoordinates;
    public static String adminCode;
    public static String serviceCode;
    /**
     * Set by loadAll for device model 0x385. History and places then live in addressListTemp and
     * placeList instead of stores 15 and 16.
     */
    private static boolean useSecondStore;
    public static PlaceRecord spareRecord;
    public static int nightSchedule;
    public static int syncTimeout;
    public static boolean pendingReset;
    public static String registrationEmail;
    public static int registrationState;
    public static String registrationName;
    public static String deviceName;
    public static String deviceKey;
    public static boolean legacyCheck;
    public static boolean checkUpdates;
    public static String homepage;
    public static String registrationCode;
    public static int pollInterval;
    public static String serverUrl;
    public static boolean registrationDone;
    public static boolean autoStart;
    public static boolean rememberSearch;
    public static boolean useTestUrl;
    public static boolean soundOnStart;
    public static boolean nightColors;
    public static boolean keepHistory;
    public static boolean commercialMode;
    public static boolean showStatusBar;
    public static boolean showTitle;
    public static boolean showLegend;
    /**
     * History records while useSecondStore is set. placeList plays the same role for places.
     */
    private static Vector addressListTemp;
    /**
     * Last id handed out by upsertRecord. It starts at 0, so the first in-memory record gets id 1.
     */
    private static int memoryIdCounter;
    private static Vector placeList;
    public static boolean initGpsWithLastFix;
    public static int nmeaMode;
    public static int maxSearchResults;

    static {
        // Values in force before loadAll. loadSettings assigns most of these fields again even
        // when record 0/7 is missing, and migrateSettings then supplies the defaults for each
        // version.
        storeRefCounts = new int[STORE_NAMES.length];
        legacyState = false;
        userBytes = new byte[0];
        passBytes = new byte[0];
        pendingUpdate = false;
        allowUpdates = true;
        allowDownloads = true;
        mapBaseX = 0;
        mapBaseY = 0;
        mapScale = 0;
        mapType = 0;
        homeAddress = null;
        workAddress = null;
        retryCount = 0;
        settingsLoaded = false;
        settingsVersion = 0;
        autoReroute = true;
        showTrail = true;
        routeBytesLoaded = 0;
        showLanes = true;
        trackingEnabled = false;
        logEnabled = false;
        autoZoom = true;
        nightColors = false;
        largeFont = false;
        legacyClock = false;
        autoBacklight = false;
        showSigns = true;
        soundEnabled = true;
        keyClick = false;
        vibrateEnabled = true;
        quietMode = false;
        showSplash = true;
        startupFlag = true;
        selectedLanguage = -1;
        lastSearch = "";
        lastStreet = "";
        legacyHint = false;
        screenUpdate = true;
        hasOverlay = true;
        legacyCheck = false;
        edgePanning = false;
        optionNight = false;
        // Each option array has five entries, matching the count of 5 that readBools and
        // writeBools use.
        optD = new boolean[5];
        optF = new boolean[5];
        optH = new boolean[5];
        optA = new boolean[5];
        optE = new boolean[5];
        optG = new boolean[5];
        optC = new boolean[5];
        optB = new boolean[5];
        skinVariant = 0;
        skin = 0;
        proxyHost = "";
        proxyPort = "";
        proxyUser = "";
        useProxy = false;
        viewX = 0;
        viewY = 0;
        mapStyle = 0;
        autoSave = false;
        autoConnect = false;
        unitType = 1;
        coordinateFormat = 0;
        gpsLogInterval = 0;
        showStreetNames = false;
        autoStart = false;
        autoNight = false;
        routeType = 0;
        announceMin = 0;
        announceAngle = 0;
        announceMinAlt = 0;
        announceMax = 0;
        announceNear = 0;
        announceNearAlt = 0;
        announceFar = 0;
        announceMid = 0;
        recalcDelay = 0;
        maxSearchResults = 0;
        mapSource = 0;
        speedVolumeSteps = new int[6];
        volume = 0;
        mapDetail = 2;
        spareSwitch = false;
        showWelcome = true;
        useNativeIme = true;
        showNews = true;
        spareToggle = false;
        captureTypes = new String[3];
        captureSizes = new String[3];
        addressListLoaded = false;
        addressList = new Vector();
        phoneNumbers = new String[6];
        otherPhoneNumbers = new String[6];
    }

    /**
     * Bare instance used as a record buffer: call restore, then the read or write methods, then
     * flushWrites.
     */
    public Storage() {
    }

    // Enumerates a record store, optionally sorted and filtered
    private Storage(int storeIndex, int sortType, PlaceRecord filter) {
        // If the store cannot be opened, every field stays null and nextRecord returns null at
        // once.
        if (openStore(storeIndex)) {
            this.storeIndex = storeIndex;
            currentStore = openStores[storeIndex];
            // A sortType of 0 means unsorted. Any other value builds a PlaceRecord that acts as
            // the RecordComparator and also turns on duplicate removal in nextRecord.
            recordRange = sortType != 0 ? new PlaceRecord(sortType) : null;
            recordFilter = filter;
            // Only stores 5 and 6 hide records that have no location.
            typeFiltered = storeIndex == 5 || storeIndex == 6;
            try {
                // keepUpdated is false, so the enumeration is a snapshot taken now and does not
                // follow later changes to the store. If this throws, recordEnum stays null.
                recordEnum = currentStore.enumerateRecords(filter, recordRange, false);
            } catch (Throwable t) {
            }
        }
    }

    // Enumerates an in-memory record list
    private Storage(Vector dataList, int typeId, PlaceRecord filter) {
        // Sorts the caller's own vector in place; typeId 0 keeps its order. The filter is applied
        // later, by nextFromList.
        if (typeId != 0) {
            sortAddresses(dataList, new PlaceRecord(typeId));
        }
        recordFilter = filter;
        memoryList = dataList;
    }

    /**
     * In memory, the record replaces the entry with the same id or is appended with a new id.
     * Otherwise it goes to store 15 through saveRecord.
     */
    public static boolean saveHistory(PlaceRecord record) {
        if (useSecondStore) {
            return upsertRecord(addressListTemp, record);
        }
        return saveRecord(15, record);
    }

    /**
     * Sets hasOverlay before writing to store 18, as removeFavorite does before deleting from it.
     */
    public static boolean saveFavorite(PlaceRecord record) {
        hasOverlay = true;
        return saveRecord(18, record);
    }

    /**
     * Same split as saveHistory, using placeList or store 16.
     */
    public static boolean savePlace(PlaceRecord record) {
        if (useSecondStore) {
            return upsertRecord(placeList, record);
        }
        return saveRecord(16, record);
    }

    /**
     * Only lowers the count. The store stays open in openStores until closeStore runs.
     */
    private static void releaseStore(int idx) {
        synchronized (storeLock) {
            storeRefCounts[idx]--;
        }
    }

    // Some device models need the store reopened after each write
    private static boolean ensureStoreOk(int idx) {
        // Device models 121 to 123 have the store closed and reopened after every write. All other
        // models return true at once.
        if (DeviceInfo.deviceModel != 121 && DeviceInfo.deviceModel != 122 && DeviceInfo.deviceModel != 123) {
            return true;
        }
        return reopenStore(idx);
    }

    /**
     * Remaining space of store 5 in bytes. Returns -1 when the store cannot be opened or the query
     * throws.
     */
    public static int freeSpace() {
        int sizeAvailable = -1;
        if (!openStore(5)) {
            return -1;
        }
        try {
            sizeAvailable = openStores[5].getSizeAvailable();
        } catch (Throwable ignore) {
        }
        releaseStore(5);
        return sizeAvailable;
    }

    /**
     * Deletes every record store whose name starts with none of STORE_NAMES. For example,
     * "kaart_3_0" is kept because it starts with "kaart", while a name matching no entry is
     * deleted and, when verbose, listed.
     */
    public static void purgeOrphanStores(boolean verbose) {
        String[] names = RecordStore.listRecordStores();
        int cnt = 0;
        StringBuffer sb = new StringBuffer();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                int idx;
                for (idx = 0; idx < STORE_NAMES.length; idx++) {
                    if (names[i].startsWith(STORE_NAMES[idx])) {
                        // For chunked stores the bare name is skipped so the search goes on. If no
                        // other entry matches, the bare store is deleted and only its "_" children
                        // survive.
                        if (isSpecialStore(idx) && names[i].equals(STORE_NAMES[idx])) {
                            // Chunked stores only keep their "_"-suffixed children
                            continue;
                        }
                        break;
                    }
                }
                // idx only reaches the table length when the inner loop found no entry to stop at.
                if (idx >= STORE_NAMES.length) { // no match
                    ++cnt;
                    sb.append(names[i]).append("\n");
                    try {
                        RecordStore.deleteRecordStore(names[i]);
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
        if (verbose) {
            // The count line goes in front of the list of deleted names.
            sb.insert(0, "Aantal: " + cnt + "\n");
            Dialog.showPlain(sb.toString());
        }
    }

    /**
     * Overwrites the record with zero bytes. The record slot stays allocated, so later records of
     * store 0 keep their positions.
     */
    public static boolean clearRecord(int storeIndex, int id) {
        return writeBytesRange(storeIndex, id, (byte[]) null, 0, 0);
    }

    /**
     * In memory this empties the vector; otherwise the whole of store 15 is deleted.
     */
    public static void clearHistory() {
        if (useSecondStore) {
            addressListTemp.setSize(0);
        } else {
            deleteStore(15);
        }
    }

    /**
     * Deletes store 6 as a whole and marks the address list for rebuilding.
     */
    public static void clearContacts() {
        addressListLoaded = false;
        deleteStore(6);
    }

    /**
     * Same split as clearHistory, using placeList or store 16.
     */
    public static void clearPlaces() {
        if (useSecondStore) {
            placeList.setSize(0);
        } else {
            deleteStore(16);
        }
    }

    // Writes buffered output to its record, or closes the input
    public final boolean flushWrites() {
        // Output takes precedence when both buffers are set. The bytes go to the slot given to
        // restore. Returns false when neither buffer is open, as after a read restore that found
        // no data.
        if (outBytes != null) {
            return writeBytes(recordType, recordIndex, closeWriter());
        } else if (inBytes != null) {
            return closeReader();
        }
        return false;
    }

    /**
     * Holds storeLock across the whole loop. closeAll runs the same loop and locks only inside
     * each closeStore.
     */
    public static void closeAllStores() {
        synchronized (storeLock) {
            for (int i = 0; i < openStores.length; i++) {
                closeStore(i);
            }
        }
    }

    /**
     * Returns whether a reader was open.
     */
    private boolean closeReader() {
        if (inBytes == null) {
            return false;
        }
        try {
            inBytes.close();
            reader.close();
        } catch (IOException e) {
            // Ignore
        }
        return true;
    }

    /**
     * Returns false when closing throws. The slot is cleared in that case too, but its reference
     * count is left as it was.
     */
    private static boolean closeStore(int storeIndex) {
        synchronized (storeLock) {
            if (openStores[storeIndex] != null) {
                try {
                    openStores[storeIndex].closeRecordStore();
                } catch (Throwable t) {
                    openStores[storeIndex] = null;
                    return false;
                }
            }
            openStores[storeIndex] = null;
            // A closed store starts from a count of zero on its next openStore.
            storeRefCounts[storeIndex] = 0;
        }
        return true;
    }

    /**
     * Returns null when no writer is open.
     */
    private byte[] closeWriter() {
        if (outBytes == null) {
            return null;
        }
        // The bytes are taken before the streams are closed.
        byte[] bytes = outBytes.toByteArray();
        try {
            outBytes.close();
            writer.close();
        } catch (IOException e) {
            // Ignore exception
        }
        return bytes;
    }

    /**
     * Counts the records of store 18.
     */
    public static int countRecords() {
        return countStoreRecords(18);
    }

    /**
     * The caller must have the store open. Empty records are added until the count reaches
     * atLeast: with 2 records and atLeast 5, three empty records are added.
     */
    private static void padRecords(int storeIndex, int atLeast) {
        synchronized (storeLock) {
            try {
                int recordCount = openStores[storeIndex].getNumRecords();
                if (recordCount < atLeast) {
                    // Add empty records if current count is less than desired id
                    byte[] empty = new byte[0];
                    for (int i = recordCount; i < atLeast; i++) {
                        openStores[storeIndex].addRecord(empty, 0, 0);
                    }
                }
            } catch (Throwable t) {
                // Ignore exception
            }
        }
    }

    /**
     * Brings settings from older records up to date. Each block applies when the stored version is
     * below its number; it sets the defaults that step introduced and raises settingsVersion, so
     * blocks run in ascending order and each runs at most once per load. For example, a stored
     * version of 23 runs the 25, 27, 28 and 30 blocks and ends at 30, while a missing record
     * starts at 0 and runs them all. The next saveSettings stores the raised version.
     */
    private static void migrateSettings() {
        if (settingsVersion < 1) {
            settingsVersion = 1;

            speedVolumeSteps[0] = 5;
            speedVolumeSteps[1] = 5;
            speedVolumeSteps[2] = 5;
            speedVolumeSteps[3] = 5;
            speedVolumeSteps[4] = 5;
            speedVolumeSteps[5] = 5;

            volume = 90;
            unitType = 1;
            // The option arrays get their defaults only on the very first step.
            initDefaults();

            recalcDelay = 2000;
        }
        if (settingsVersion < 7) {
            settingsVersion = 7;

            announceMin = 300;
            announceAngle = 90;

            announceMinAlt = 300;
            announceMax = 1500;

            announceNear = 200;
            announceNearAlt = 200;
            announceFar = 700;
            announceMid = 500;

            updateInterval = 2000;
            minUpdateInterval = 1000;
            maxUpdateInterval = 4500;
        }
        if (settingsVersion < 8) {
            settingsVersion = 8;

            offsetX = 468;
            offsetY = -268;
        }
        if (settingsVersion < 9) {
            settingsVersion = 9;

            nightLightLevel = 9;
            dayLightLevel = 9;
        }
        if (settingsVersion < 11) {
            settingsVersion = 11;

            nightEndMinute = 420;
            nightStartMinute = 1200;
        }
        if (settingsVersion < 15) {
            settingsVersion = 15;
            serverIndex = 2;
            preferredServer = 2;
            registrationState = 0;
            registrationCode = "";
        }
        if (settingsVersion < 23) {
            settingsVersion = 23;
            lineWidth = 4;
            // Receiver initialisation defaults to on, except for the listed device models.
            initGpsWithLastFix = (DeviceInfo.deviceModel != 0x97) && (DeviceInfo.deviceModel != 0x9c) && (DeviceInfo.deviceModel != 0x99)
                    && (DeviceInfo.deviceModel != 0x9a) && (DeviceInfo.deviceModel != 0x9b)
                    && (DeviceInfo.deviceModel != 0x9d);
            nmeaMode = 1;
            nightSchedule = 0;
            pollInterval = 30 * 60; // 1800s polling
            syncTimeout = 30000;
            retryCount = 3;
        }
        if (settingsVersion < 25) {
            settingsVersion = 25;
            speedTolerancePercent = 15;
        }
        if (settingsVersion < 27) {
            settingsVersion = 27;
            contactStoreId = 0;
        }
        if (settingsVersion < 28) {
            settingsVersion = 28;
            showCursorCoordinates = false;
            avoidHighways = false;
            avoidFerries = false;
            showTolls = false;
        }
        if (settingsVersion < 30) {
            settingsVersion = 30;
            // In commercial mode tipsLevel keeps its loaded value.
            if (!commercialMode) {
                tipsLevel = 1;
            }
        }

        // Zero-default fixups for fields added later than their parent version.
        if (maxSearchResults <= 0) {
            // These fixups run on every load, whatever the version. A missing record gives
            // maxSearchResults 0, mapSource -1 and screenTimeout 0, which become 20, 2 and 30.
            maxSearchResults = 20;
        }
        if (mapSource < 0) {
            mapSource = 2;
        }
        if (screenTimeout <= 0) {
            screenTimeout = 30;
        }
    }

    /**
     * optH, optF, optD and optB get all five entries. optA, optE, optC and optG get only entries 0
     * to 3, so their entry 4 keeps whatever value it had.
     */
    public static void initDefaults() {

        edgePanning = false;
        optionNight = false;

        optH[0] = true;
        optH[1] = true;
        optH[2] = false;
        optH[3] = true;
        optH[4] = false;

        optF[0] = true;
        optF[1] = false;
        optF[2] = true;
        optF[3] = false;
        optF[4] = false;

        optD[0] = true;
        optD[1] = true;
        optD[2] = true;
        optD[3] = false;
        optD[4] = false;

        optA[0] = true;
        optA[1] = true;
        optA[2] = false;
        optA[3] = true;

        optE[0] = true;
        optE[1] = false;
        optE[2] = true;
        optE[3] = false;

        optC[0] = false;
        optC[1] = true;
        optC[2] = true;
        optC[3] = false;

        optG[0] = true;
        optG[1] = true;
        optG[2] = false;
        optG[3] = true;

        optB[0] = true;
        optB[1] = true;
        optB[2] = false;
        optB[3] = true;
        optB[4] = false;
    }

    /**
     * index is an RMS record id of store 5, not a 0-based position.
     */
    public static boolean removeHistory(int index) {
        addressListLoaded = false;
        return deleteRecordAt(5, index);
    }

    /**
     * Deletes from store 18 by RMS record id.
     */
    public static boolean removeFavorite(int index) {
        hasOverlay = true;
        return deleteRecordAt(18, index);
    }

    /**
     * Deletes from store 6 by RMS record id.
     */
    public static boolean removeContact(int index) {
        addressListLoaded = false;
        return deleteRecordAt(6, index);
    }

    // Delete a store by index
    public static boolean deleteStore(int storeIndex) {
        // Chunked and file-backed stores are never deleted here, and the method still returns true
        // for them. The close comes first because RMS refuses to delete a store that is open.
        synchronized (storeLock) {
            // Chunked and file-backed stores are not deleted here
            if (isSpecialStore(storeIndex)) {
                return true;
            }
            if (isAltStore(storeIndex)) {
                return true;
            }
            try {
                closeStore(storeIndex);
                RecordStore.deleteRecordStore(STORE_NAMES[storeIndex]);
            } catch (Throwable t) {
                return false;
            }
            return true;
        }
    }

    /**
     * idx is an RMS record id. The reference is released whether or not the delete succeeded.
     */
    private static boolean deleteRecordAt(int storeIndex, int idx) {
        boolean ok = true;
        synchronized (storeLock) {
            if (!openStore(storeIndex)) {
                return false;
            }
            try {
                openStores[storeIndex].deleteRecord(idx);
            } catch (Throwable e) {
                ok = false;
            }
            releaseStore(storeIndex);
            return ok;
        }
    }

    /**
     * Returns true whatever the individual closes report.
     */
    public static boolean closeAll() {
        for (int i = 0; i < openStores.length; i++) {
            closeStore(i);
        }
        return true;
    }

    /**
     * Releases the reference the enumeration constructor took when it opened the store.
     */
    private void detachStore() {
        currentStore = null;
        releaseStore(storeIndex);
    }

    // Diagnostic: dump the store with index 1
    public static void dumpStore() {
        // The reference taken here is cleared by the closeAllStores call at the end of
        // dumpDiagnostics.
        if (!openStore(1)) {
            return;
        }
        dumpDiagnostics(openStores[1]);
    }

    /**
     * Writes each line to the console and, once dumpDiagnostics has created a debug screen, onto
     * that screen as well.
     */
    private static void log(String s) {
        System.out.println(s);
        if (debugScreen != null) {
            debugScreen.setText(s);
        }
    }

    /**
     * Shows a debug screen and checks that the record ids run from 1 to the record count. Each
     * missing id is logged as "miss" and each id outside that range as "oor", followed by the
     * record sizes. It then measures garbage collection time and memory, both before and after
     * closing all stores.
     */
    private static void dumpDiagnostics(RecordStore store) {
        debugScreen = new UiScreen();
        ScreenRouter.showScreen(debugScreen);
        log("store: " + store);
        try {
            int cnt = store.getNumRecords();
            log("cnt: " + cnt);
            int[] ids = new int[cnt];
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            int found;
            // found stops at cnt, so ids can never overflow even if the enumeration yields more
            // ids than the count.
            for (found = 0; re.hasNextElement() && found < cnt; found++) {
                ids[found] = re.nextRecordId();
            }
            if (found == cnt) {
                // A linear search per id. The work grows with the square of the record count,
                // which is acceptable for a diagnostic.
                for (int id = 1; id <= cnt; id++) {
                    int idx;
                    for (idx = 0; (idx < cnt) && (ids[idx] != id); idx++) {
                    }
                    if (idx >= cnt) {
                        log("miss: " + id);
                    }
                }
                for (int idx = 0; idx < cnt; idx++) {
                    if ((ids[idx] < 0) || (ids[idx] > cnt)) {
                        log("oor: " + ids[idx]);
                    }
                }
                int total = 0;
                for (int idx = 0; idx < cnt; idx++) {
                    total += store.getRecordSize(ids[idx]);
                }
                // A missing id makes getRecordSize throw here, which ends the listing with an
                // "exc:" line.
                for (int id = 1; id <= cnt; id++) {
                    log("S[" + id + "] " + store.getRecordSize(id));
                }
                log("sze: " + total + " " + store.getSize() + " " + store.getSizeAvailable());
            } else {
                log("count mismatch: " + found + " versus " + cnt);
                for (int idx = 0; idx < found; idx++) {
                    log("id[" + idx + "] " + ids[idx]);
                }
            }
        } catch (Throwable t) {
            log("exc: " + t);
        }
        // The garbage collection is timed before closing the stores, and again after, so the two
        // memory lines can be compared.
        int start = AppUtil.currentTimeMillisInt();
        Runtime.getRuntime().gc();
        int elapsed = AppUtil.currentTimeMillisInt() - start;
        log("Memory:");
        log(" " + Runtime.getRuntime().totalMemory() + " " + Runtime.getRuntime().freeMemory() + " (" + elapsed + " ms) ");
        closeAllStores();
        int start2 = AppUtil.currentTimeMillisInt();
        Runtime.getRuntime().gc();
        int elapsed2 = AppUtil.currentTimeMillisInt() - start2;
        log("Memory2:");
        log(" " + Runtime.getRuntime().totalMemory() + " " + Runtime.getRuntime().freeMemory() + " (" + elapsed2 + " ms) ");
        log("DONE");
    }

    // Diagnostic: list all record stores and their record counts
    public static void listStoresDebug() {
        // Opens each store by name and closes it again, without touching the openStores cache or
        // the reference counts.
        String[] names = RecordStore.listRecordStores();
        log("stores: cnt=" + names.length);
        for (int idx = 0; idx < names.length; idx++) {
            log("[" + idx + "] " + names[idx]);
            try {
                RecordStore rs = RecordStore.openRecordStore(names[idx], false);
                log("  reccnt=" + rs.getNumRecords());
                rs.closeRecordStore();
            } catch (Throwable t) {
                log(" exc: " + t);
            }
        }
    }

    // Interleaves both byte arrays into time-seeded noise, then scrambles the result
    private static String encodeBlob(byte[] s1, byte[] s2, boolean unpad) {
        // The output depends on the clock, so two calls with the same input give different
        // strings.
        StringBuffer sb = new StringBuffer();
        int factor;
        byte[] longer;
        if (s1.length > s2.length) {
            factor = 2;
            longer = s1;
        } else {
            factor = 2;
            longer = s2;
        }
        // Leaves 2 bytes per byte of the longer array plus 10. With s1 of 3 bytes and s2 empty:
        // size = 2 * 3 + 10 = 16.
        int size = factor * longer.length + 10;
        byte[] buf = new byte[size];
        int rndInt = AppUtil.currentTimeMillisInt();
        // (r << 7) + r equals 129 * r. Each byte takes the low 8 bits of this value shifted right
        // by 0 to 15 bits.
        int pattern = (rndInt << 7) + rndInt;
        for (int i = 0; i < size; i++) {
            buf[i] = (byte) (pattern >> (i & 15));
        }
        // Each length is stored in a single byte, so only its low 8 bits are kept.
        buf[4] = (byte) s1.length;
        buf[size - 2] = (byte) s2.length;
        // s1 fills even offsets from 6 upward, while s2 fills odd offsets from size - 3 downward,
        // because size is always even. The two arrays therefore never overwrite each other or the
        // length bytes at 4 and size - 2. In the 16-byte example, s1 goes to 6, 8 and 10, and a
        // 2-byte s2 would go to 13 and 11.
        for (int i = 0; i < s1.length; i++) {
            buf[6 + 2 * i] = s1[i];
        }
        for (int i = 0; i < s2.length; i++) {
            buf[size - 3 - 2 * i] = s2[i];
        }
        // buf[0] itself is never masked, so the mask depends only on that noise byte. The compound
        // ^= keeps the low 8 bits of mask + i.
        int mask = buf[0] ^ 0x5a;
        for (int i = 1; i < size; i++) {
            buf[i] ^= mask + i;
        }
        for (int i = 2; i < size; i++) {
            // Each byte keeps its low 5 bits moved to the top and takes the top 3 bits of the next
            // byte, which this loop has not changed yet. buf[0] and the last byte are not
            // rewritten.
            buf[i - 1] = (byte) ((((buf[i - 1] & 0xff) << 3) | ((buf[i] & 0xff) >> 5)));
        }
        // Base64 when unpad is set. Otherwise two hex digits per byte, so the 16-byte example
        // gives 32 characters.
        if (unpad) {
            return AppUtil.base64Encode(buf, 0, size);
        }
        for (int i = 0; i < size; i++) {
            sb.append(AppUtil.toHex(buf[i], 2));
        }
        return sb.toString();
    }

    /**
     * Unsorted and unfiltered, from the history vector or from store 15.
     */
    public static Storage openHistory() {
        if (useSecondStore) {
            return new Storage(addressListTemp, 0, null);
        } else {
            return new Storage(15, 0, null);
        }
    }

    /**
     * Enumerates store 5, sorted when sortType is nonzero.
     */
    public static Storage openContacts(int sortType) {
        return new Storage(5, sortType, null);
    }

    /**
     * Enumerates store 18, optionally sorted and filtered.
     */
    public static Storage openFavorites(int sortType, PlaceRecord filter) {
        return new Storage(18, sortType, filter);
    }

    /**
     * Unsorted walk of store 18, the same store openFavorites reads.
     */
    public static Storage openPlaces() {
        return new Storage(18, 0, null);
    }

    /**
     * Enumerates store 6. Like store 5, it skips records without a location.
     */
    public static Storage openRecents(int sortType) {
        return new Storage(6, sortType, null);
    }

    /**
     * Sorted walk of places. In memory, the vector is sorted in place.
     */
    public static Storage openSorted(int sortType) {
        if (useSecondStore) {
            return new Storage(placeList, sortType, null);
        } else {
            return new Storage(16, sortType, null);
        }
    }

    /**
     * Returns the RMS id of the first record that the filter accepts; uid picks filter mode 2,
     * otherwise mode 3 is used. A null probe or no match gives -1. The enumeration is left as soon
     * as it yields a match.
     */
    private static int findId(int storeIndex, PlaceRecord probe, boolean uid) {
        if (probe == null) {
            return -1;
        }
        PlaceRecord f = new PlaceRecord(uid ? 2 : 3, probe);
        PlaceRecord r;
        if ((r = new Storage(storeIndex, 0, f).nextRecord()) == null) {
            return -1;
        }
        return r.index;
    }

    /**
     * Same as findId, but with a filter of mode 1 built from the name.
     */
    private static int findIdByName(int storeIndex, String name) {
        if (name == null) {
            return -1;
        }
        PlaceRecord f = new PlaceRecord(1, name);
        PlaceRecord r;
        if ((r = new Storage(storeIndex, 0, f).nextRecord()) == null) {
            return -1;
        }
        return r.index;
    }

    /**
     * Searches store 5 by name.
     */
    public static int findHistoryId(String name) {
        return findIdByName(5, name);
    }

    /**
     * Searches store 6 with the uid filter. addFavorite relies on the -1 for "not stored yet".
     */
    public static int findFavoriteId(PlaceRecord record) {
        return findId(6, record, true);
    }

    // Chunked records live in child stores "<name>_<record>_<chunk>"; the first chunk starts with the total size
    private static byte[] readChunks(int storeIndex, int recordIndex) {
        // Example: a total size of 45000 gives three chunks, holding 20000, 20000 and 5000 bytes;
        // the 4-byte header in chunk 0 makes that record 20004 bytes. A missing or unreadable
        // chunk makes the whole result null.
        byte[] result = null;
        int totalSize = 0, read = 0, pos = 0;
        int recordCount = 1;
        final int CHUNK_SIZE = 20000;
        // recordCount starts at 1 and is raised once chunk 0 has given the total size. With a
        // total of 0 it drops to 0 and the result is an empty array.
        for (int i = 0; i < recordCount; i++) {
            byte[] bytes;
            String s = STORE_NAMES[storeIndex] + "_" + recordIndex + "_" + i;
            // Open child store
            RecordStore rs;
            try {
                rs = RecordStore.openRecordStore(s, false);
            } catch (Throwable t) {
                // No record
                return null;
            }
            try {
                bytes = rs.getRecord(1);
            } catch (Throwable t) {
                bytes = null;
            }
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
            if (bytes == null) {
                return null;
            }
            if (i == 0) {
                // Read total size
                int offset = 0;
                // The size is little-endian: the low byte comes first.
                totalSize = bytes[offset++] & 0xff;
                totalSize += (bytes[offset++] & 0xff) << 8;
                totalSize += (bytes[offset++] & 0xff) << 16;
                totalSize += (bytes[offset++] & 0xff) << 24;
                result = new byte[totalSize];
                // Rounds up: (45000 + 19999) / 20000 = 3.
                recordCount = (totalSize + CHUNK_SIZE - 1) / CHUNK_SIZE;
                read = totalSize > CHUNK_SIZE ? CHUNK_SIZE : totalSize;
                System.arraycopy(bytes, 4, result, 0, read);
                pos += read;
            } else {
                read = totalSize - pos;
                if (read > CHUNK_SIZE) {
                    read = CHUNK_SIZE;
                }
                // Every later chunk must hold exactly the expected number of bytes. Only chunk 0
                // is copied without a length check.
                if (bytes.length != read) {
                    // Inconsistent record
                    return null;
                }
                System.arraycopy(bytes, 0, result, pos, read);
                pos += read;
            }
        }
        return result;
    }

    /**
     * Reads the whole file for this store and record, under the key "<store name>_<record>".
     */
    private static byte[] readOptionsBlob(int storeIndex, int recordIndex) {
        String key = STORE_NAMES[storeIndex] + "_" + recordIndex;
        String path = FileStore.resolvePath("options", key);
        return FileStore.readAll(path);
    }

    /**
     * end is used as a byte count taken from start. The layout matches readChunks: 45000 bytes
     * become three child stores, and chunk 0 carries the 4-byte size before its data.
     */
    private static boolean writeChunks(int storeIndex, int recordIndex, byte[] bytes, int start, int end) {
        boolean ok = true;
        int read = 0, pos = 0, total = end;
        final int CHUNK_SIZE = 20000;
        // A length of 0 still writes chunk 0, holding only the size header, so the record reads
        // back as empty.
        int numRecords = end == 0 ? 1 : (end + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for (int i = 0; i < numRecords; i++) {
            String s = STORE_NAMES[storeIndex] + "_" + recordIndex + "_" + i;
            // Open child store
            RecordStore rs;
            try {
                rs = RecordStore.openRecordStore(s, true);
            } catch (Throwable t) {
                // No store
                return false;
            }
            // Create root record if needed
            try {
                // A new child store has no record 1 yet. Adding an empty record first lets
                // setRecord(1, ...) work on both new and existing stores.
                if (rs.getNumRecords() < 1) {
                    rs.addRecord(new byte[0], 0, 0);
                }
            } catch (Throwable t) {
            }
            // Write child chunk
            if (i == 0) {
                // Write total size
                read = total > CHUNK_SIZE ? CHUNK_SIZE : total;
                byte[] chunk = new byte[4 + read];
                chunk[0] = (byte) (total & 0xff);
                chunk[1] = (byte) ((total >> 8) & 0xff);
                chunk[2] = (byte) ((total >> 16) & 0xff);
                chunk[3] = (byte) ((total >> 24) & 0xff);
                System.arraycopy(bytes, start, chunk, 4, read);
                try {
                    rs.setRecord(1, chunk, 0, chunk.length);
                } catch (Throwable t) {
                    ok = false;
                }
            } else {
                read = total - pos;
                if (read > CHUNK_SIZE) {
                    read = CHUNK_SIZE;
                }
                try {
                    rs.setRecord(1, bytes, pos, read);
                } catch (Throwable t) {
                    ok = false;
                }
            }
            // Close
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
            // Only the current child store is deleted. Chunks written earlier in this call stay in
            // place.
            if (!ok) {
                try {
                    RecordStore.deleteRecordStore(s);
                } catch (Throwable t) {
                }
                return false;
            }
            pos += read;
        }
        return true;
    }

    /**
     * end is passed on to FileStore.writeBytes as given.
     */
    private static boolean writeOptionsBlob(int storeIndex, int recordIndex, byte[] bytes, int start, int end) {
        String key = STORE_NAMES[storeIndex] + "_" + recordIndex;
        String path = FileStore.resolvePath("options", key);
        return FileStore.writeBytes(path, bytes, start, end);
    }

    /**
     * Closing resets the count to 0 and openStore then raises it to 1. That reference belongs to
     * the caller, and writeBytesInternal releases it.
     */
    public static boolean reopenStore(int storeIndex) {
        synchronized (storeLock) {
            if (!closeStore(storeIndex)) {
                return false;
            }
            return openStore(storeIndex);
        }
    }

    // Get address at index
    public static ContactSortKey getAddress(int index) {
        // Returns null until getAddressList has built the list, and also for an index out of
        // range.
        if (!addressListLoaded) {
            return null;
        }
        if (index >= 0 && index < addressList.size()) {
            return (ContactSortKey) addressList.elementAt(index);
        }
        return null;
    }

    // Get address list
    public static Vector getAddressList() {
        // Merges stores 5 and 6 into one list and sorts it. Both enumerations run to the end, so
        // their store references are released. The list is reused until a change marks it
        // unloaded.
        if (!addressListLoaded) {
            // Load full list
            addressList.removeAllElements();
            Storage e = openContacts(0);
            PlaceRecord addr;
            while ((addr = e.nextRecord()) != null) {
                addressList.addElement(new ContactSortKey(addr));
            }
            Storage e2 = openRecents(0);
            PlaceRecord addr2;
            while ((addr2 = e2.nextRecord()) != null) {
                addressList.addElement(new ContactSortKey(addr2));
            }
            ContactSortKey.sortVector(addressList);
            addressListLoaded = true;
        }
        return addressList;
    }

    /**
     * idx is an RMS record id. Setting index lets a later saveRecord update this record in place.
     */
    private static PlaceRecord loadRecordAt(int store, int idx) {
        PlaceRecord r;
        if ((r = parseAddress(readRecordRaw(store, idx), false)) != null) {
            r.index = idx;
        }
        return r;
    }

    /**
     * Returns null when no entry has that id.
     */
    private static PlaceRecord findInList(Vector v, int id) {
        int pos = indexOfId(v, id);
        if (pos < 0) {
            return null;
        }
        return (PlaceRecord) v.elementAt(pos);
    }

    /**
     * Searches from the end. Ids of 0 or below never match, and in-memory ids start at 1.
     */
    private static int indexOfId(Vector v, int id) {
        if (id > 0) {
            for (int i = v.size() - 1; i >= 0; --i) {
                PlaceRecord r = (PlaceRecord) v.elementAt(i);
                if (r.index == id) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Uses the 0-based numbering of readBytes, which suits the fixed slots of store 0.
     */
    private static PlaceRecord loadRecord(int storeIndex, int idx, boolean locName) {
        return parseAddress(readBytes(storeIndex, idx), locName);
    }

    /**
     * idx is 0-based and maps to RMS record id idx + 1. An index at or past the record count gives
     * an empty array rather than null, so restore treats it as missing. With retry set, a failure
     * is retried once after a 100 ms pause and a garbage collection. Without retry, a failure
     * returns null.
     */
    private static byte[] readRecord(int storeIndex, int idx, boolean retry) {
        byte[] bytes = null;
        // Chunked and file-backed stores bypass the cache and the reference counts.
        if (isSpecialStore(storeIndex)) {
            return readChunks(storeIndex, idx);
        }
        if (isAltStore(storeIndex)) {
            return readOptionsBlob(storeIndex, idx);
        }
        if (!openStore(storeIndex)) {
            return null;
        }
        int attempt = 0;
        while (attempt < 2) {
            try {
                if (idx < openStores[storeIndex].getNumRecords()) {
                    bytes = openStores[storeIndex].getRecord(idx + 1); // record ids are 1-based
                    break;
                }
                // Pre-allocated record not yet available
                return new byte[0];
            } catch (Throwable t) {
                if (retry) {
                    // Retry once after freeing memory
                    AppUtil.sleep(100);
                    Runtime.getRuntime().gc();
                    attempt++;
                    continue;
                }
            }
            break;
        }
        // The reference is released after success and after failure alike.
        releaseStore(storeIndex);
        return bytes;
    }

    // Read bytes
    public static byte[] readBytes(int storeIndex, int recordIndex) {
        // No retry: returns null when the read fails.
        return readRecord(storeIndex, recordIndex, false);
    }

    // Read bytes, retrying once on failure
    public static byte[] readBytesSafe(int storeIndex, int recordIndex) {
        // Same read as readBytes, but retried once after a failure.
        return readRecord(storeIndex, recordIndex, true);
    }

    // Read string
    public static String readString(int storeIndex, int recordIndex) {
        // Returns null when the record cannot be read; the bytes are decoded as UTF-8.
        byte[] bytes;
        if ((bytes = readBytes(storeIndex, recordIndex)) == null) {
            return null;
        }
        return AppUtil.utf8ToString(bytes, 0, bytes.length);
    }

    /**
     * In memory the lookup is by id. Otherwise index is an RMS record id of store 15.
     */
    public static PlaceRecord getHistory(int index) {
        if (useSecondStore) {
            return findInList(addressListTemp, index);
        } else {
            return loadRecordAt(15, index);
        }
    }

    /**
     * Joins five device values with ";" and encodes them with an empty second array. The third
     * argument evaluates to true, so the result is base64.
     */
    public static String buildSettingsKey() {
        KeyBuilder builder = new KeyBuilder();
        builder.setSeparator(";");
        builder.append(DeviceInfo.gpsDeviceId);
        builder.append(DeviceInfo.imei);
        builder.append(DeviceInfo.imsi);
        builder.append(DeviceInfo.deviceId);
        builder.append(DeviceInfo.osId);
        return encodeBlob(builder.toString().getBytes(), "".getBytes(), false ? false : true);
    }

    /**
     * Hex-encoded credentials, or "" unless both the user and the password bytes are set.
     */
    public static String loadKey() {
        if (userBytes.length != 0 && passBytes.length != 0) {
            return encodeBlob(userBytes, passBytes, false);
        }
        return "";
    }

    /**
     * Loads from store 5 by RMS record id.
     */
    public static PlaceRecord getContact(int index) {
        return loadRecordAt(5, index);
    }

    /**
     * Returns the first record of store 5 whose group matches, or null. The enumeration stops at
     * the first match.
     */
    public static PlaceRecord findByCategory(int group) {
        Storage e = openContacts(0);
        PlaceRecord r;
        while ((r = e.nextRecord()) != null) {
            if (r.group == group) {
                return r;
            }
        }
        return null;
    }

    /**
     * Loads from store 18 by RMS record id.
     */
    public static PlaceRecord getFavoriteById(int id) {
        return loadRecordAt(18, id);
    }

    /**
     * Loads from store 6 by RMS record id.
     */
    public static PlaceRecord getRecentById(int id) {
        return loadRecordAt(6, id);
    }

    // Get next record
    public final PlaceRecord nextRecord() {
        // Returns records in enumeration order and deletes from the store, while it walks, every
        // record that is empty, unreadable or a sorted duplicate. Running this to the end is what
        // releases the store reference.
        if (memoryList != null) {
            return nextFromList();
        }
        if (recordEnum == null) {
            return null;
        }
        while (recordEnum.hasNextElement()) {
            int id;
            try {
                id = recordEnum.nextRecordId();
            } catch (Throwable ignore) {
                break;
            }
            try {
                PlaceRecord r;
                if ((r = parseAddress(currentStore.getRecord(id), false)) != null) {
                    // Records without a location are skipped but kept in the store.
                    if (typeFiltered && !r.hasLocation()) {
                        continue;
                    }
                    // Duplicates are only checked when sorted. For records A, A2, B where A and A2
                    // compare equal, A is returned, A2 is deleted and B is returned next.
                    if (lastRecord == null || recordRange == null || lastRecord.compareByFields(r) != 0) {
                        lastRecord = r;
                        r.index = id;
                        return r;
                    }
                }
            } catch (Throwable e) {
            }
            // Unreadable or duplicate records are removed
            try {
                // This is reached after a parse failure, for an empty record (RMS getRecord
                // returns null for it) and for a duplicate.
                currentStore.deleteRecord(id);
            } catch (Throwable t) {
            }
        }
        detachStore();
        return null;
    }

    /**
     * Applies only the filter. It neither sorts, removes duplicates, deletes entries nor checks
     * locations.
     */
    private PlaceRecord nextFromList() {
        PlaceRecord r;
        while (memoryPos < memoryList.size()) {
            r = (PlaceRecord) memoryList.elementAt(memoryPos++);
            if (recordFilter == null || recordFilter.matchesRecord(r)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Same split as getHistory, using placeList or store 16.
     */
    public static PlaceRecord getPlace(int index) {
        if (useSecondStore) {
            return findInList(placeList, index);
        } else {
            return loadRecordAt(16, index);
        }
    }

    /**
     * Size of the vector, or the record count of store 16.
     */
    public static int countPlaces() {
        if (useSecondStore) {
            return placeList.size();
        } else {
            return countStoreRecords(16);
        }
    }

    /**
     * idx is an RMS record id. There is no retry, and a failure returns null.
     */
    private static byte[] readRecordRaw(int storeIndex, int idx) {
        byte[] r = null;
        if (!openStore(storeIndex)) {
            return null;
        }
        try {
            r = openStores[storeIndex].getRecord(idx);
        } catch (Throwable t) {
        }
        releaseStore(storeIndex);
        return r;
    }

    /**
     * Returns 0 when the store cannot be opened or the count throws.
     */
    private static int countStoreRecords(int storeIndex) {
        int cnt = 0;
        if (!openStore(storeIndex)) {
            return 0;
        }
        try {
            cnt = openStores[storeIndex].getNumRecords();
        } catch (Throwable t) {
        }
        releaseStore(storeIndex);
        return cnt;
    }

    // Check that a GPS is configured
    public static boolean checkGpsConfigured(DialogListener cancelListener) {
        // gpsConfigured is computed by fixModes.
        if (!gpsConfigured) {
            // Shows string 104 and returns false, so the caller can stop its action.
            Dialog.showText(StringResources.getString(104), cancelListener);
            return false;
        }
        return true;
    }

    /**
     * True when store 5 has any record.
     */
    public static boolean hasHistory() {
        if (countStoreRecords(5) > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when store 18 has any record.
     */
    public static boolean hasFavorites() {
        if (countRecords() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when store 6 has any record.
     */
    public static boolean hasContacts() {
        if (countStoreRecords(6) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Chunked and file-backed stores report success without being counted or cached. For all other
     * stores the count rises even when opening fails.
     */
    private static boolean openStore(int storeIndex) {
        synchronized (storeLock) {
            if (isSpecialStore(storeIndex)) {
                return true;
            }
            if (isAltStore(storeIndex)) {
                return true;
            }
            ++storeRefCounts[storeIndex];
            if (openStores[storeIndex] != null) {
                // Already open
                return true;
            }
            try {
                openStores[storeIndex] = RecordStore.openRecordStore(STORE_NAMES[storeIndex], true);
                return true;
            } catch (Throwable t) {
                // Typically means corrupt store
                if (t instanceof RecordStoreException) {
                    // The recreated store is cached but false is still returned. The next
                    // openStore finds the slot filled and returns true.
                    openStores[storeIndex] = recreateStore(storeIndex);
                }
                return false;
            }
        }
    }

    // Initialize storage on first use
    public static boolean initStores() {
        // Must run before any other method here, because they synchronize on this lock.
        storeLock = new Object();
        purgeOrphanStores(false);
        return true;
    }

    /** Opens the settings screen when the default profile is incomplete. Returns whether it was shown. */
    public static boolean checkProfile() {
        // ownerProfile is set by readProfile during loadAll, which must have run.
        if (!ownerProfile.isEmpty()) {
            // A profile with data means nothing needs to be shown.
            return false;
        }
        ScreenRouter.getMapScreen().showTab(2);
        return true;
    }

    /**
     * The field order mirrors saveGpsSource, and the second-to-last boolean is read and discarded. A
     * nonzero gpsSocketPort forces GPS mode 7 before fixModes checks it.
     */
    private static boolean readGpsSource() {
        Storage open = new Storage();
        open.restore(0, 1, false);
        gpsName = open.readOptString();
        gpsAddress = open.readOptString();
        gpsUrl = open.readOptString();
        gpsCommPort = open.readOptString();
        gpsMode = open.readInt();
        gpsDeviceClass = open.readInt();
        open.readBoolean();
        mode4Unlocked = open.readBoolean();
        // Closes the reader. When the record was missing, all values above came back as null or 0.
        open.flushWrites();
        if (DeviceInfo.gpsSocketPort != 0) {
            gpsMode = 7;
        }
        fixModes();
        return true;
    }

    /**
     * Reads every stored record into the static fields. The order matters: keys and profile come
     * first, loadSettings and loadExtras supply the stored settingsVersion, migrateSettings raises
     * it, and readGpsSource then checks the GPS mode against the device.
     */
    public static boolean loadAll() {
        // Decided before anything is read, since getHistory, getPlace and the other in-memory
        // branches depend on it.
        useSecondStore = (DeviceInfo.deviceModel == 0x385);
        if (useSecondStore) {
            placeList = new Vector();
            addressListTemp = new Vector();
        }
        loadKeys();
        readProfile();
        loadSettings();
        loadExtras();
        migrateSettings();
        readGpsSource();
        readLastFix();
        readMapState();
        loadPhones();
        loadPinnedAddress();
        loadLastAddress();
        loadRecentAddress();
        loadHomeWork();
        loadCameraSize();
        loadNews();
        loadProfileDetails();
        // Test builds: AppTestMode 1 or 2, optional start position from AppTestX/AppTestY
        int testMode = AppUtil.parseIntOrZero(CMidlet.instance.getAppProperty("AppTestMode"));
        if (testMode == 1 || testMode == 2) {
            showSplash = true;
            nightLightLevel = 10;
            dayLightLevel = 10;
            serverIndex = 0;
            preferredServer = 0;
            gpsMode = 5;
            gpsConfigured = true;
            if (skin > 4) {
                skin = 0;
            }
            skinVariant = 0;
            int testX = AppUtil.parseIntOrZero(CMidlet.instance.getAppProperty("AppTestX"));
            int testY = AppUtil.parseIntOrZero(CMidlet.instance.getAppProperty("AppTestY"));
            if ((testX != 0) || (testY != 0)) {
                GpsPoller.targetLat = testX;
                GpsPoller.targetLon = testY;
            }
        }
        if (testMode == 1) {
            trackingEnabled = false;
            useFakeData = true;
        }
        // Lets DeviceInfo recompute its flags from the settings just loaded.
        DeviceInfo.updateFlags();
        return true;
    }

    /**
     * hasLastFix is true only for the stored value 0x7b, which is what saveLastFix writes.
     */
    private static boolean readLastFix() {
        // A missing record gives 0 for every value, so hasLastFix is false.
        Storage open = new Storage();
        open.restore(0, 2, false);
        lastFixX = open.readInt();
        lastFixY = open.readInt();
        clockOffset = open.readInt();
        hasLastFix = open.readInt() == 0x7b;
        open.flushWrites();
        return true;
    }

    /**
     * A missing record leaves the map state at its current values.
     */
    private static boolean readMapState() {
        // Layout: base x, base y, scale and type, matching saveMapState.
        Storage open = new Storage();
        if (open.restore(0, 3, false)) {
            mapBaseX = open.readInt();
            mapBaseY = open.readInt();
            mapScale = open.readInt();
            mapType = open.readInt();
            open.flushWrites();
        }
        return true;
    }

    /**
     * A stored address without a location is dropped from memory but stays in record 21.
     */
    private static void loadPinnedAddress() {
        pinnedAddress = loadRecord(0, 21, false);
        clearPinned();
    }

    /**
     * Reads record 11 and drops the address from memory when it has no location.
     */
    private static void loadRecentAddress() {
        recentAddress = loadRecord(0, 11, false);
        clearLastRecent();
    }

    /**
     * Uses the wipe layout, matching setLastAddress.
     */
    private static void loadLastAddress() {
        lastAddress = loadRecord(0, 22, true);
    }

    // Record 0 holds both credentials, zero-separated and XOR-masked
    private static boolean loadKeys() {
        // Layout after unmasking: user bytes, a zero, password bytes, a zero. For a 3-byte user
        // and a 2-byte password the record holds 7 bytes; len comes out as 3 and slen as 2.
        byte[] raw = readBytes(0, 0);
        if (raw != null && raw.length > 1) {
            for (int i = 0; i < raw.length; i++) {
                // + binds tighter than ^, so each byte is XORed with 0x5a + i. saveKeys applies
                // the same mask, 90 being 0x5a, so the XOR undoes it.
                raw[i] = (byte) (0x5a + i ^ raw[i]);
            }
            int len = 0;
            for (int i = 0; (i < raw.length) && (raw[i] != 0); i++) {
                ++len;
            }
            int slen = 0;
            for (int i = len + 1; (i < raw.length) && (raw[i] != 0); i++) {
                ++slen;
            }
            // The second terminator must fit: 3 + 2 + 1 = 6 < 7 passes. Otherwise both arrays keep
            // their previous values.
            if (len + slen + 1 < raw.length) {
                userBytes = AppUtil.copyOfRange(raw, 0, len);
                passBytes = AppUtil.copyOfRange(raw, len + 1, slen);
            }
        }
        // Derived from the stored bytes, so an empty password means no password.
        hasPassword = passBytes.length > 0;
        return true;
    }

    /**
     * A missing record leaves both camera dimensions at 0.
     */
    private static boolean loadCameraSize() {
        Storage open = new Storage();
        open.restore(0, 19, false);
        cameraWidth = open.readInt();
        cameraHeight = open.readInt();
        open.flushWrites();
        return true;
    }

    /**
     * Records 20 and 23. Addresses without a location are dropped from memory.
     */
    private static void loadHomeWork() {
        homeAddress = loadRecord(0, 20, false);
        workAddress = loadRecord(0, 23, false);

        clearHomeWorkAddresses();
    }

    /**
     * newsMessage is the raw record 18. It is null only when the record cannot be read, and
     * showNewsMessage then falls back to string 760.
     */
    private static boolean loadNews() {
        // A missing record 17 gives a check time of 0 and an empty id.
        Storage open = new Storage();
        open.restore(0, 17, false);
        lastNewsCheckTime = open.readInt();
        newsId = open.readUtf();
        open.flushWrites();
        newsMessage = readBytes(0, 18);
        return true;
    }

    /**
     * Reads record 0/7 field by field and must follow saveSettings slot for slot. Reads whose
     * results are dropped still move the stream past slots that are no longer used. When the
     * record is missing every read gives 0, false or "", so the fields stored inverted, such as
     * showTrail, come back true.
     */
    private static boolean loadSettings() {
        Storage open = new Storage();
        open.restore(0, 7, false);
        startScreen = open.readInt();
        open.readBoolean();
        autoConnect = open.readBoolean();
        open.readInt();
        open.readInt();
        open.readInt();
        open.readInt();
        open.readUtf();
        pendingReset = open.readBoolean();
        pollInterval = open.readInt();
        homepage = open.readUtf();
        open.readInt();
        unitType = open.readInt();
        coordinateFormat = open.readInt();
        autoStart = open.readBoolean();
        autoNight = open.readBoolean();
        announceMin = open.readInt();
        announceAngle = open.readInt();
        open.readBoolean();
        recalcDelay = open.readInt();
        // Undoes the plus one applied by saveSettings.
        mapSource = open.readInt() - 1;
        speedVolumeSteps[0] = open.readInt();
        speedVolumeSteps[1] = open.readInt();
        speedVolumeSteps[2] = open.readInt();
        speedVolumeSteps[3] = open.readInt();
        speedVolumeSteps[4] = open.readInt();
        speedVolumeSteps[5] = open.readInt();
        volume = open.readInt();
        open.readBoolean();
        updateInterval = open.readInt();
        minUpdateInterval = open.readInt();
        maxUpdateInterval = open.readInt();
        open.readInt();
        routeType = open.readInt();
        open.readInt();
        autoSave = open.readBoolean();
        open.readBoolean();
        open.readInt();
        // Stored inverted, so a missing value means true.
        showTrail = !open.readBoolean();
        trackingEnabled = !open.readBoolean();
        open.readUtf();
        serverUrl = open.readUtf();
        open.readBoolean();
        open.readBoolean();
        maxSearchResults = open.readInt();
        announceNear = open.readInt();
        logEnabled = open.readBoolean();
        announceFar = open.readInt();
        open.readBoolean();
        settingsVersion = open.readInt();
        announceMid = open.readInt();
        open.readBoolean();
        open.readBoolean();
        mapDetail = open.readInt();
        open.readBoolean();
        open.readBools(optD, 5);
        open.readBools(optF, 5);
        open.readBools(optH, 5);
        open.readBools(optA, 5);
        open.readBools(optE, 5);
        open.readBools(optG, 5);
        open.readBools(optB, 5);
        open.readBools(optC, 5);
        nightLightLevel = open.readInt();
        dayLightLevel = open.readInt();
        gpsLogInterval = open.readInt();
        open.readBoolean();
        autoZoom = !open.readBoolean();
        nightColors = open.readBoolean();
        open.readInt();
        nightEndMinute = open.readInt();
        nightStartMinute = open.readInt();
        open.readBoolean();
        open.readInt();
        open.readInt();
        showSigns = !open.readBoolean();
        autoBacklight = open.readBoolean();
        largeFont = open.readBoolean();
        soundEnabled = !open.readBoolean();
        keyClick = open.readBoolean();
        open.readBoolean();
        screenTimeout = open.readInt();
        keepScreenOn = open.readBoolean();
        vibrateEnabled = !open.readBoolean();
        open.readBoolean();
        open.readBoolean();
        open.readBoolean();
        open.readInt();
        backlightOn = open.readBoolean();
        open.readInt();
        skin = open.readInt();
        skinVariant = open.readInt();
        open.readInt();
        open.readInt();
        retryCount = open.readInt();
        open.readBoolean();
        mapStyle = open.readInt();
        showStreetNames = open.readBoolean();
        open.readBoolean();
        proxyHost = open.readUtf();
        proxyPort = open.readUtf();
        proxyUser = open.readUtf();
        useProxy = open.readBoolean();
        open.readInt();
        proxyEnabled = !open.readBoolean();
        showCompass = open.readBoolean();
        autoCenter = open.readBoolean();
        viewMode = open.readInt();
        viewZoom = open.readInt();
        viewX = open.readInt();
        viewY = open.readInt();
        open.readBoolean();
        lightApi = open.readInt();
        fullScreen = open.readBoolean();
        useOffset = open.readBoolean();
        offsetX = open.readInt();
        offsetY = open.readInt();
        contactStoreId = open.readInt();
        registrationState = open.readInt();
        registrationDone = open.readBoolean();
        registrationCode = open.readUtf();
        registrationName = open.readUtf();
        registrationEmail = open.readUtf();
        syncTimeout = open.readInt();
        soundOnStart = open.readBoolean();
        autoReroute = !open.readBoolean();
        preferredServer = open.readInt();
        alertDistance = open.readInt();
        alertTime = open.readInt();
        alertMode = open.readInt();
        alertSound = open.readBoolean();
        quietMode = open.readBoolean();
        open.readBoolean();
        open.readBoolean();
        showTraffic = open.readBoolean();
        open.readOptString();
        open.readOptString();
        open.readOptString();
        captureDescription = open.readUtf();
        keepHistory = !open.readBoolean();
        lastSearch = open.readUtf();
        captureTypes[2] = open.readUtf();
        captureTypes[1] = open.readUtf();
        captureTypes[0] = open.readUtf();
        captureSizes[2] = open.readUtf();
        captureSizes[1] = open.readUtf();
        captureSizes[0] = open.readUtf();
        // Undoes the plus one, so a missing value gives -1.
        selectedLanguage = open.readInt() - 1;
        rememberSearch = open.readBoolean();
        useImperial = open.readBoolean();
        open.readBoolean();
        open.readBoolean();
        showCursorCoordinates = open.readBoolean();
        showTolls = open.readBoolean();
        avoidHighways = !open.readBoolean();
        avoidFerries = !open.readBoolean();
        showCoordinates = open.readBoolean();
        colorScheme = open.readInt();
        deviceName = open.readUtf();
        serverFoundTime = open.readInt();
        serverIndex = open.readInt();
        deviceKey = open.readUtf();
        lineWidth = open.readInt();
        open.readBoolean();
        gpsType = open.readInt();
        gpsPort = open.readInt();
        gpsSpeed = open.readInt();
        showGrid = open.readBoolean();
        initGpsWithLastFix = !open.readBoolean();
        nmeaMode = open.readInt();
        nightSchedule = open.readInt();
        checkUpdates = !open.readBoolean();
        open.readInt();
        showSatellites = open.readBoolean();
        open.readBoolean();
        open.readInt();
        open.readInt();
        fontSize = open.readInt();
        showTooltips = open.readBoolean();
        showPoiLabels = open.readBoolean();
        showPois = open.readBoolean();
        showSpeedCams = open.readBoolean();
        showRouteLine = open.readBoolean();
        logLevel = open.readInt();
        open.readBoolean();
        showBattery = open.readBoolean();
        showClock = !open.readBoolean();
        showStatusBar = !open.readBoolean();
        speedTolerancePercent = open.readInt();
        showLegend = open.readBoolean();
        showTitle = !open.readBoolean();
        showExits = !open.readBoolean();
        open.readBoolean();
        showAltitude = open.readBoolean();
        open.readInt();
        showPhotos = open.readBoolean();
        useTestUrl = !open.readBoolean();
        showHeading = open.readBoolean();
        showHints = !open.readBoolean();
        showSpeed = open.readBoolean();
        showOverview = !open.readBoolean();
        commercialMode = !open.readBoolean();
        tipsLevel = open.readInt();
        contactSort = open.readInt();
        contactMode = open.readInt();
        // pendingReset is read and then cleared, so it never survives a load.
        pendingReset = false;
        open.flushWrites();
        // Set even when the record was missing. This lets saveSettings write afterwards.
        settingsLoaded = true;
        return true;
    }

    /**
     * Record 0/10 uses the wipe layout. An unreadable record gives an empty profile, so
     * ownerProfile is never null after loading.
     */
    private static boolean readProfile() {
        // Uses the wipe layout, the same one saveOwnerProfile writes.
        ownerProfile = loadRecord(0, 10, true);
        if (ownerProfile == null) {
            ownerProfile = new PlaceRecord();
        }
        return true;
    }

    /**
     * Applies the stored state of the menu items in record 0/14. The layout is marker 0x100, a
     * count, then id, timestamp and status for each item, where status bit 0 means disabled. Items
     * are matched by wire_id, and ids not present in menu are skipped.
     */
    public static boolean applyStatuses(MenuItem[] menu) {
        int len = 0, set = 0, enabled = 0;
        Storage open = new Storage();
        if (open.restore(0, 14, false)) {
            // A record with any other marker is ignored as if it were missing.
            if (open.readInt() == 0x100) {
                len = open.readInt();
                for (int i = 0; i < len; i++) {
                    int id = open.readInt();
                    int ts = open.readInt();
                    int st = open.readInt();
                    for (int j = 0; j < menu.length; j++) {
                        if (menu[j].wire_id == id) {
                            // Bit 0 set means disabled. saveStatuses writes 1 for a disabled item.
                            menu[j].enabled = (st & 1) == 0;
                            menu[j].timestamp = ts;
                            if (ts != 0) {
                                ++set;
                            }
                            if (ts != 0 && menu[j].enabled) {
                                ++enabled;
                            }
                            break;
                        }
                    }
                }
            }
            open.flushWrites();
        }
        // Give these items a timestamp when too few are known or none is enabled
        int[] item = new int[]{255, 102, 106, 120, 105, 111, 101};
        // These seven ids get the current time as a timestamp, unless they already have one, when
        // fewer than seven items were stamped or none of them is enabled. A missing record gives
        // set = 0, so they are stamped.
        if (set < item.length || enabled == 0) {
            int now = AppUtil.currentTimeMillisInt();
            for (int i = 0; i < item.length; i++) {
                for (int j = 0; j < menu.length; j++) {
                    if (menu[j].wire_id == item[i] && menu[j].timestamp == 0) {
                        menu[j].timestamp = now;
                    }
                }
            }
        }

        // Whatever was stored, item 255 is always enabled and stamped now, item 9999 when
        // adminUnlocked is set, and item 254 is selected.
        for (int j = 0; j < menu.length; j++) {
            if (menu[j].wire_id == 255) {
                menu[j].enabled = true;
                menu[j].timestamp = AppUtil.currentTimeMillisInt();
            }
            if (menu[j].wire_id == 9999 && adminUnlocked) {
                menu[j].enabled = true;
                menu[j].timestamp = AppUtil.currentTimeMillisInt() + 1;
            }
            if (menu[j].wire_id == 254) {
                menu[j].selected = true;
            }
        }
        return true;
    }

    /**
     * Reads five numbers, then five other numbers, then the two codes, in the order savePhones writes
     * them. Empty strings come back as null. updateFlags must follow so the unlock flags match the
     * loaded codes.
     */
    private static boolean loadPhones() {
        // A missing record leaves every number and both codes null.
        Storage open = new Storage();
        open.restore(0, 9, false);
        for (int i = 0; i < 5; i++) {
            phoneNumbers[i] = open.readOptString();
        }
        for (int i = 0; i < 5; i++) {
            otherPhoneNumbers[i] = open.readOptString();
        }
        // Both codes are read before updateFlags runs, so the unlock flags reflect what was just
        // loaded.
        serviceCode = open.readOptString();
        adminCode = open.readOptString();
        updateFlags();
        open.flushWrites();
        return true;
    }

    /**
     * A missing record gives type 0 and empty strings.
     */
    private static boolean loadProfileDetails() {
        Storage open = new Storage();
        open.restore(0, 8, false);
        profileType = open.readInt();
        profileName = open.readUtf();
        profileCompany = open.readUtf();
        profilePhone = open.readUtf();
        profileEmail = open.readUtf();
        open.flushWrites();
        return true;
    }

    // On some platforms these stores are split into chunked child stores
    private static boolean isSpecialStore(int storeIndex) {
        // Store indices 0, 1, 4, 7, 8, 9 and 10, and any negative index, are chunked on S40 or
        // BlackBerry devices. On other platforms nothing is chunked.
        if ((DeviceInfo.isS40 || DeviceInfo.isBlackBerry)
                && (storeIndex < 0 || storeIndex == 1 || storeIndex == 4 || storeIndex == 10
                || storeIndex == 7 || storeIndex == 8
                || storeIndex == 9 || storeIndex == 0)) {
            return true;
        }
        return false;
    }

    // On one device model all but the address stores are kept in files
    private static boolean isAltStore(int storeIndex) {
        // Only device model 0xcd uses files; stores 5, 6, 15 and 16 stay in RMS even there.
        if (DeviceInfo.deviceModel != 0xcd) {
            return false;
        }
        switch (storeIndex) {
            case 5:
            case 6:
            case 15:
            case 16:
                return false;
            default:
                return true;
        }
    }

    // Opens a record for reading, or for writing when wr is set
    public final boolean restore(int store, int index, boolean wr) {
        // A read restore returns false for a missing or empty record. The reader then stays null
        // and every read method returns its default (0, false, "" or null), which is how missing
        // records load default values.
        this.recordType = store;
        this.recordIndex = index;
        if (wr) {
            return openOutput();
        } else {
            return openInput(readBytes(store, index));
        }
    }

    /**
     * An empty record counts as missing.
     */
    private boolean openInput(byte[] data) {
        if (data == null) {
            return false;
        }
        if (data.length == 0) {
            return false;
        }
        inBytes = new ByteArrayInputStream(data);
        reader = new DataInputStream(inBytes);
        return true;
    }

    /**
     * Always succeeds, so the result of a write restore can be ignored.
     */
    private boolean openOutput() {
        outBytes = new ByteArrayOutputStream();
        writer = new DataOutputStream(outBytes);
        return true;
    }

    // Write address
    private static byte[] serializeAddress(PlaceRecord addr, boolean wipe) {
        // Returns null for a null address, which writeBytes stores as an empty record. The layout
        // must match parseAddress with the same wipe value.
        if (addr == null) {
            return null;
        }
        // touch runs before writing, so the serialized record includes its effect.
        addr.touch();
        Storage e = new Storage();
        e.openOutput();
        e.writeInt(addr.priority);
        e.writeNullableUtf(addr.displayName);
        e.writeNullableUtf(addr.key);
        e.writeNullableUtf(addr.firstName);
        e.writeNullableUtf(addr.nickname);
        // An empty slot kept for parseAddress, which reads and drops it.
        e.writeNullableUtf("");
        e.writeNullableUtf(addr.company);
        e.writeInt(addr.location.getX());
        e.writeInt(addr.location.getY());
        e.writeNullableUtf(addr.name);
        e.writeInt(addr.group);
        // Only the wipe layout carries these four strings and the closing note.
        if (wipe) {
            e.writeNullableUtf(addr.website);
            e.writeNullableUtf(addr.email2);
            e.writeNullableUtf(addr.fax);
            e.writeNullableUtf(addr.address);
        }
        e.writeNullableUtf(addr.extra);
        e.writeInt(addr.rank);
        e.writeInt(addr.kind2);
        e.writeNullableUtf(addr.lastName);
        e.writeInt(addr.kind);
        e.writeNullableUtf(addr.phone);
        e.writeInt(addr.flags);
        e.writeLong(addr.modifiedAt);
        e.writeNullableUtf(addr.alias);
        e.writeNullableUtf(addr.email);
        e.writeInt(addr.level);
        e.writeInt(addr.zoom);
        e.writeInt(addr.removed);
        e.writeNullableUtf(addr.comment);
        e.writeLong(addr.createdAt);
        // A null array is written as a count of 0.
        int count = addr.detailLines == null ? 0 : addr.detailLines.length;
        e.writeInt(count);
        for (int i = 0; i < count; i++) {
            e.writeNullableUtf(addr.detailLines[i]);
        }
        e.writeInt(addr.sortKey);
        e.writeInt(addr.secondarySort);
        e.writeInt(addr.category);
        e.writeInt(addr.subCategory);
        if (wipe) {
            e.writeNullableUtf(addr.note);
        }
        return e.closeWriter();
    }

    /**
     * Returns "" when no reader is open or the read fails.
     */
    private String readUtf() {
        try {
            return reader.readUTF();
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * Only the value 1 reads as true.
     */
    public final boolean readBoolean() {
        if (readInt() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Fills exactly cnt entries; on a failed read each remaining entry becomes false.
     */
    private void readBools(boolean[] arr, int cnt) {
        for (int i = 0; i < cnt; i++) {
            arr[i] = readInt() == 1;
        }
    }

    /**
     * Returns 0 when no reader is open or the read fails.
     */
    public final int readInt() {
        try {
            return reader.readInt();
        } catch (Throwable t) {
        }
        return 0;
    }

    /**
     * Returns 0 when no reader is open or the read fails.
     */
    private long readLong() {
        try {
            return reader.readLong();
        } catch (Throwable t) {
        }
        return 0;
    }

    // Empty strings are read as null
    private String readOptString() {
        // A failed read also returns null.
        String text;
        try {
            if ((text = reader.readUTF()).length() != 0) {
                return text;
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Enables and stamps one menu item, then saves the state of all items. Unknown ids are
     * ignored.
     */
    public static void markRead(int id) {
        MenuItem item;
        if ((item = StringResources.getNodeById(id)) == null) {
            return;
        }
        item.enabled = true;
        item.timestamp = AppUtil.currentTimeMillisInt();
        saveStatuses();
    }

    /**
     * Deletes and recreates the store. If the name cannot be created, key#0 to key#15 are tried in
     * turn. The result is cached under the original index, so later calls use it whatever its
     * name; null means all 17 attempts failed.
     */
    private static RecordStore recreateStore(int storeIndex) {
        String key = STORE_NAMES[storeIndex];
        try {
            RecordStore.deleteRecordStore(key);
        } catch (Throwable ignore2) {
            // ignore exception
        }
        try {
            return RecordStore.openRecordStore(key, true);
        } catch (Throwable e) {
            // Fall back to an alternative store name
            int num = 0;
            while (num < 16) {
                String name = key + "#" + num;
                try {
                    return RecordStore.openRecordStore(name, true);
                } catch (Throwable ignore) {
                    ++num;
                }
            }
            return null;
        }
    }

    // After a failed write, drops the store if its record ids look inconsistent
    private static void repairStore(int storeIndex) {
        // Counts id 0 and ids above the record count. The loop ends when nextRecordId throws at
        // the end of the enumeration (RMS throws InvalidRecordIDException there), which lands in
        // the catch block.
        int recordCount = 0, zeroIds = 0, outOfRange = 0;
        purgeOrphanStores(false);
        RecordStore rs;
        if ((rs = openStores[storeIndex]) == null) {
            return;
        }
        try {
            recordCount = rs.getNumRecords();
        } catch (Throwable t) {
        }
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (true) {
                int id;
                if ((id = re.nextRecordId()) == 0) {
                    ++zeroIds;
                    continue;
                }
                if (id > recordCount) {
                    ++outOfRange;
                }
            }
        } catch (Throwable t) {
            // End of enumeration
            if ((zeroIds > 0 || outOfRange > 0)
                    && (storeIndex != 5)
                    && (storeIndex != 6)) {
                deleteStore(storeIndex);
                openStore(storeIndex);
            }
            return;
        }
    }

    /**
     * Clears records 1 to 15 of store 0 except record 10, so the credentials in record 0 and the
     * owner profile in record 10 stay. Every store except "storage" is then deleted and the
     * application exits.
     */
    public static void clearAll() {
        for (int i = 0; i < 16; i++) {
            if (i != 0 && i != 10) {
                clearRecord(0, i);
            }
        }
        for (int i = 0; i < openStores.length; i++) {
            closeStore(i);
        }
        // Delete every other record store
        String[] s = RecordStore.listRecordStores();
        if (s != null) {
            for (int i = 0; i < s.length; i++) {
                if (!s[i].equals(STORE_NAMES[0])) {
                    try {
                        RecordStore.deleteRecordStore(s[i]);
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
        CMidlet.exit();
    }

    // Restores the preferred server after six hours
    public static void restorePreferredServer() {
        // Example: a server found 7 hours earlier gives a difference of 25,200,000 ms, which
        // exceeds the limit, so the preferred server is restored.
        if (serverIndex != preferredServer) {
            // 6 * 60 * 60 * 1000 is 21,600,000 ms. A serverFoundTime of 0 counts as expired.
            if ((serverFoundTime == 0) || (AppUtil.currentTimeMillisInt() - serverFoundTime > 6 * 60 * 60 * 1000)) {
                serverIndex = preferredServer;
            }
        }
    }

    /**
     * Empties record 1 of store 8.
     */
    public static void deleteGuiImages() {
        clearRecord(8, 1);
    }

    /**
     * Empties record 1 of store 9.
     */
    public static void deleteGuiData() {
        clearRecord(9, 1);
    }

    /**
     * Empties record 0 of store 7.
     */
    public static void deleteSplash() {
        clearRecord(7, 0);
    }

    /**
     * The layout mirrors readGpsSource, with false filling the discarded boolean slot. fixModes runs
     * even when the record could not be opened.
     */
    public static boolean saveGpsSource() {
        Storage open = new Storage();
        if (open.restore(0, 1, true)) {
            open.writeNullableUtf(gpsName);
            open.writeNullableUtf(gpsAddress);
            open.writeNullableUtf(gpsUrl);
            open.writeNullableUtf(gpsCommPort);
            open.writeInt(gpsMode);
            open.writeInt(gpsDeviceClass);
            open.writeBool(false);
            open.writeBool(mode4Unlocked);
            open.flushWrites();
        }
        fixModes();
        return true;
    }

    /**
     * The value 0x7b marks a stored fix; readLastFix checks for it.
     */
    public static boolean saveLastFix() {
        Storage open = new Storage();
        if (open.restore(0, 2, true)) {
            open.writeInt(lastFixX);
            open.writeInt(lastFixY);
            open.writeInt(clockOffset);
            open.writeInt(hasLastFix ? 0x7b : 0x00);
            open.flushWrites();
        }
        return true;
    }

    /**
     * Same field order as readMapState.
     */
    public static boolean saveMapState() {
        Storage open = new Storage();
        if (open.restore(0, 3, true)) {
            open.writeInt(mapBaseX);
            open.writeInt(mapBaseY);
            open.writeInt(mapScale);
            open.writeInt(mapType);
            open.flushWrites();
        }
        return true;
    }

    /**
     * The address is written to record 11 even when it has no location; only the in-memory copy is
     * dropped.
     */
    public static void saveRecentAddress() {
        writeAddress(0, 11, recentAddress, false);
        clearLastRecent();
    }

    /**
     * Builds user bytes, a zero, password bytes and a zero, then masks the result. The two zeros
     * come from the new array's default values. Without a password the layout is user bytes
     * followed by two zeros.
     */
    public static boolean saveKeys() {
        int slen = hasPassword ? passBytes.length : 0;
        byte[] b = new byte[userBytes.length + slen + 2];
        System.arraycopy(userBytes, 0, b, 0, userBytes.length);
        System.arraycopy(passBytes, 0, b, userBytes.length + 1, slen);
        // Mask before storing
        for (int i = 0; i < b.length; i++) {
            b[i] ^= 90 + i;
        }
        return writeBytes(0, 0, b);
    }

    /**
     * Writes width and then height to record 19. The result of restore is not checked, since a
     * write restore always succeeds.
     */
    public static boolean saveCameraSize() {
        Storage open = new Storage();
        open.restore(0, 19, true);
        open.writeInt(cameraWidth);
        open.writeInt(cameraHeight);
        open.flushWrites();
        return true;
    }

    /**
     * Clearing first makes an address without a location serialize as null. It is then stored as
     * an empty record, and the next load treats it as absent.
     */
    public static void saveHomeWork() {
        clearHomeWorkAddresses();
        writeAddress(0, 20, homeAddress, false);
        writeAddress(0, 23, workAddress, false);
    }

    /**
     * A null newsMessage is written as an empty record 18, which loadNews reads back as null.
     */
    public static boolean saveNews() {
        Storage open = new Storage();
        open.restore(0, 17, true);
        open.writeInt(lastNewsCheckTime);
        open.writeUtf(newsId);
        open.flushWrites();
        writeBytes(0, 18, newsMessage);
        return true;
    }

    /**
     * Does nothing until loadSettings has run, so the defaults in memory cannot overwrite stored
     * settings before they are loaded. The slots must match loadSettings one for one: unused slots
     * are written as 0, false or null, and the inverted and plus-one fields are stored the same
     * way loadSettings reads them.
     */
    public static boolean saveSettings() {
        if (!settingsLoaded) {
            return false;
        }
        Storage open = new Storage();
        if (open.restore(0, 7, true)) {
            open.writeInt(startScreen);
            open.writeBool(false);
            open.writeBool(autoConnect);
            open.writeInt(0);
            open.writeInt(0);
            open.writeInt(0);
            open.writeInt(0);
            open.writeNullableUtf((String) null);
            open.writeBool(pendingReset);
            open.writeInt(pollInterval);
            open.writeNullableUtf(homepage);
            open.writeInt(0);
            open.writeInt(unitType);
            open.writeInt(coordinateFormat);
            open.writeBool(autoStart);
            open.writeBool(autoNight);
            open.writeInt(announceMin);
            open.writeInt(announceAngle);
            open.writeBool(false);
            open.writeInt(recalcDelay);
            // Plus one, so the -1 of "none" is stored as 0.
            open.writeInt(mapSource + 1);
            open.writeInt(speedVolumeSteps[0]);
            open.writeInt(speedVolumeSteps[1]);
            open.writeInt(speedVolumeSteps[2]);
            open.writeInt(speedVolumeSteps[3]);
            open.writeInt(speedVolumeSteps[4]);
            open.writeInt(speedVolumeSteps[5]);
            open.writeInt(volume);
            open.writeBool(false);
            open.writeInt(updateInterval);
            open.writeInt(minUpdateInterval);
            open.writeInt(maxUpdateInterval);
            open.writeInt(0);
            open.writeInt(routeType);
            open.writeInt(0);
            open.writeBool(autoSave);
            open.writeBool(false);
            open.writeInt(0);
            open.writeBool(!showTrail);
            open.writeBool(!trackingEnabled);
            open.writeNullableUtf((String) null);
            open.writeNullableUtf(serverUrl);
            open.writeBool(false);
            open.writeBool(false);
            open.writeInt(maxSearchResults);
            open.writeInt(announceNear);
            open.writeBool(logEnabled);
            open.writeInt(announceFar);
            open.writeBool(false);
            open.writeInt(settingsVersion);
            open.writeInt(announceMid);
            open.writeBool(false);
            open.writeBool(false);
            open.writeInt(mapDetail);
            open.writeBool(false);
            open.writeBools(optD, 5);
            open.writeBools(optF, 5);
            open.writeBools(optH, 5);
            open.writeBools(optA, 5);
            open.writeBools(optE, 5);
            open.writeBools(optG, 5);
            open.writeBools(optB, 5);
            open.writeBools(optC, 5);
            open.writeInt(nightLightLevel);
            open.writeInt(dayLightLevel);
            open.writeInt(gpsLogInterval);
            open.writeBool(false);
            open.writeBool(!autoZoom);
            open.writeBool(nightColors);
            open.writeInt(0);
            open.writeInt(nightEndMinute);
            open.writeInt(nightStartMinute);
            open.writeBool(false);
            open.writeInt(0);
            open.writeInt(0);
            open.writeBool(!showSigns);
            open.writeBool(autoBacklight);
            open.writeBool(largeFont);
            open.writeBool(!soundEnabled);
            open.writeBool(keyClick);
            open.writeBool(false);
            open.writeInt(screenTimeout);
            open.writeBool(keepScreenOn);
            open.writeBool(!vibrateEnabled);
            open.writeBool(false);
            open.writeBool(false);
            open.writeBool(false);
            open.writeInt(0);
            open.writeBool(backlightOn);
            open.writeInt(0);
            open.writeInt(skin);
            open.writeInt(skinVariant);
            open.writeInt(0);
            open.writeInt(0);
            open.writeInt(retryCount);
            open.writeBool(false);
            open.writeInt(mapStyle);
            open.writeBool(showStreetNames);
            open.writeBool(false);
            open.writeNullableUtf(proxyHost);
            open.writeNullableUtf(proxyPort);
            open.writeNullableUtf(proxyUser);
            open.writeBool(useProxy);
            open.writeInt(0);
            open.writeBool(!proxyEnabled);
            open.writeBool(showCompass);
            open.writeBool(autoCenter);
            open.writeInt(viewMode);
            open.writeInt(viewZoom);
            open.writeInt(viewX);
            open.writeInt(viewY);
            open.writeBool(false);
            open.writeInt(lightApi);
            open.writeBool(fullScreen);
            open.writeBool(useOffset);
            open.writeInt(offsetX);
            open.writeInt(offsetY);
            open.writeInt(contactStoreId);
            open.writeInt(registrationState);
            open.writeBool(registrationDone);
            open.writeNullableUtf(registrationCode);
            open.writeNullableUtf(registrationName);
            open.writeNullableUtf(registrationEmail);
            open.writeInt(syncTimeout);
            open.writeBool(soundOnStart);
            open.writeBool(!autoReroute);
            open.writeInt(preferredServer);
            open.writeInt(alertDistance);
            open.writeInt(alertTime);
            open.writeInt(alertMode);
            open.writeBool(alertSound);
            open.writeBool(quietMode);
            open.writeBool(false);
            open.writeBool(false);
            open.writeBool(showTraffic);
            open.writeNullableUtf("");
            open.writeNullableUtf("");
            open.writeNullableUtf("");
            open.writeNullableUtf(captureDescription);
            open.writeBool(!keepHistory);
            open.writeNullableUtf(lastSearch);
            open.writeNullableUtf(captureTypes[2]);
            open.writeNullableUtf(captureTypes[1]);
            open.writeNullableUtf(captureTypes[0]);
            open.writeNullableUtf(captureSizes[2]);
            open.writeNullableUtf(captureSizes[1]);
            open.writeNullableUtf(captureSizes[0]);
            // Plus one, so the -1 of "none" is stored as 0.
            open.writeInt(selectedLanguage + 1);
            open.writeBool(rememberSearch);
            open.writeBool(useImperial);
            open.writeBool(false);
            open.writeBool(false);
            open.writeBool(showCursorCoordinates);
            open.writeBool(showTolls);
            open.writeBool(!avoidHighways);
            open.writeBool(!avoidFerries);
            open.writeBool(showCoordinates);
            open.writeInt(colorScheme);
            open.writeNullableUtf(deviceName);
            open.writeInt(serverFoundTime);
            open.writeInt(serverIndex);
            open.writeNullableUtf(deviceKey);
            open.writeInt(lineWidth);
            open.writeBool(false);
            open.writeInt(gpsType);
            open.writeInt(gpsPort);
            open.writeInt(gpsSpeed);
            open.writeBool(showGrid);
            open.writeBool(!initGpsWithLastFix);
            open.writeInt(nmeaMode);
            open.writeInt(nightSchedule);
            open.writeBool(!checkUpdates);
            open.writeInt(0);
            open.writeBool(showSatellites);
            open.writeBool(false);
            open.writeInt(0);
            open.writeInt(0);
            open.writeInt(fontSize);
            open.writeBool(showTooltips);
            open.writeBool(showPoiLabels);
            open.writeBool(showPois);
            open.writeBool(showSpeedCams);
            open.writeBool(showRouteLine);
            open.writeInt(logLevel);
            open.writeBool(false);
            open.writeBool(showBattery);
            open.writeBool(!showClock);
            open.writeBool(!showStatusBar);
            open.writeInt(speedTolerancePercent);
            open.writeBool(showLegend);
            open.writeBool(!showTitle);
            open.writeBool(!showExits);
            open.writeBool(false);
            open.writeBool(showAltitude);
            open.writeInt(0);
            open.writeBool(showPhotos);
            open.writeBool(!useTestUrl);
            open.writeBool(showHeading);
            open.writeBool(!showHints);
            open.writeBool(showSpeed);
            open.writeBool(!showOverview);
            open.writeBool(!commercialMode);
            open.writeInt(tipsLevel);
            open.writeInt(contactSort);
            open.writeInt(contactMode);
            open.flushWrites();
            // Record 0/13 is written only together with record 0/7.
            saveExtras();
        }
        // Runs even when the record could not be opened.
        DeviceInfo.updateFlags();
        return true;
    }

    /**
     * Uses the wipe layout in record 10.
     */
    public static boolean saveOwnerProfile() {
        return writeAddress(0, 10, ownerProfile, true);
    }

    /**
     * Same layout that applyStatuses reads: a 0x100 marker, the item count, then id, timestamp and
     * status (1 means disabled) for every item.
     */
    public static boolean saveStatuses() {
        MenuItem[] column = StringResources.getNodes();
        Storage open = new Storage();
        if (open.restore(0, 14, true)) {
            open.writeInt(0x100);
            open.writeInt(column.length);
            for (int i = 0; i < column.length; i++) {
                open.writeInt(column[i].wire_id);
                open.writeInt(column[i].timestamp);
                open.writeInt(column[i].enabled ? 0 : 1);
            }
            open.flushWrites();
            return true;
        }
        return true;
    }

    /**
     * Same order as loadPhones. Null entries are written as empty strings, which load back as
     * null.
     */
    public static boolean savePhones() {
        Storage open = new Storage();
        if (open.restore(0, 9, true)) {
            for (int i = 0; i < 5; i++) {
                open.writeNullableUtf(phoneNumbers[i]);
            }
            for (int i = 0; i < 5; i++) {
                open.writeNullableUtf(otherPhoneNumbers[i]);
            }
            open.writeNullableUtf(serviceCode);
            open.writeNullableUtf(adminCode);
            open.flushWrites();
        }
        updateFlags();
        return true;
    }

    /**
     * Writes record 8 in the order loadProfileDetails reads it.
     */
    public static boolean saveProfileDetails() {
        Storage open = new Storage();
        open.restore(0, 8, true);
        open.writeInt(profileType);
        open.writeUtf(profileName);
        open.writeUtf(profileCompany);
        open.writeUtf(profilePhone);
        open.writeUtf(profileEmail);
        open.flushWrites();
        return true;
    }

    /**
     * A null address gives a null buffer, which is stored as an empty record.
     */
    private static boolean writeAddress(int store, int id, PlaceRecord addr, boolean wipe) {
        return writeBytes(store, id, serializeAddress(addr, wipe));
    }

    /**
     * A null buffer is written as a zero-length record. Chunked and file-backed stores bypass the
     * RMS path entirely. With retry set, a failed write is retried once after 100 ms and a garbage
     * collection. Without retry, a failure calls repairStore and returns false.
     */
    private static boolean writeBytesInternal(int storeIndex, int id, byte[] data, int start, int end, boolean retry) {
        // The whole write runs under storeLock, so writes and cache changes do not interleave.
        boolean r = true;
        synchronized (storeLock) {
            if (data == null) {
                data = new byte[0];
            }
            if (isSpecialStore(storeIndex)) {
                return writeChunks(storeIndex, id, data, start, end);
            }
            if (isAltStore(storeIndex)) {
                return writeOptionsBlob(storeIndex, id, data, start, end);
            }
            if (!openStore(storeIndex)) {
                return false;
            }
            int attempt = 0;
            while (attempt < 2) {
                try {
                    // Store 0 records are addressed as position + 1. For id 7 in a store with 4
                    // records, ids 5 to 7 are added empty and the data becomes record 8. This
                    // holds as long as no record of the store was ever deleted.
                    if (id >= openStores[storeIndex].getNumRecords()) {
                        // Ensure pre-allocated records
                        padRecords(storeIndex, id);
                        openStores[storeIndex].addRecord(data, start, end);
                    } else {
                        openStores[storeIndex].setRecord(id + 1, data, start, end);
                    }
                    // Its result is ignored; the write itself already succeeded.
                    ensureStoreOk(storeIndex);
                    r = true;
                } catch (Throwable t) {
                    if (retry) {
                        r = false;
                        // Retry once after freeing memory
                        AppUtil.sleep(100);
                        Runtime.getRuntime().gc();
                        attempt++;
                        continue;
                    }
                    // Runs only without retry; with retry the second failure simply leaves the
                    // loop.
                    repairStore(storeIndex);
                    r = false;
                }
                break;
            }
            releaseStore(storeIndex);
            return r;
        }
    }

    // Write bytes
    public static boolean writeBytesRange(int storeIndex, int id, byte[] data, int start, int end) {
        // No retry: a failure triggers repairStore.
        return writeBytesInternal(storeIndex, id, data, start, end, false);
    }

    // Write bytes
    public static boolean writeBytes(int storeIndex, int id, byte[] data) {
        // Writes the whole array; a null array becomes a zero-length record.
        return writeBytesInternal(storeIndex, id, data, 0, data != null ? data.length : 0, false);
    }

    // Write bytes, retrying once on failure
    public static boolean writeBytesForced(int storeIndex, int id, byte[] data, int start, int end) {
        // Retries once instead of calling repairStore.
        return writeBytesInternal(storeIndex, id, data, start, end, true);
    }

    // Write string
    public static boolean writeString(int storeIndex, int id, String text) {
        // Returns false without writing when text is null; the text is stored as UTF-8.
        if (text == null) {
            return false;
        }
        return writeBytes(storeIndex, id, AppUtil.stringToUtf8Bytes(text));
    }

    // Assigns the group to one record and clears it from all others
    public static void setRecordFlag(int index, int group) {
        // Afterwards only the record with this RMS id has the group, and every other record of
        // store 5 that had it is reset to 0. Each changed record is saved through saveRecent,
        // which also marks the address list for rebuilding.
        PlaceRecord r;
        Storage e = openContacts(0);
        while ((r = e.nextRecord()) != null) {
            if (r.index == index) {
                r.group = group;
                saveRecent(r);
                continue;
            }
            if (r.group == group) {
                r.group = 0;
                saveRecent(r);
            }
        }
    }

    /**
     * Shows the stored message decoded as UTF-8, or string 760 when there is none.
     */
    public static void showNewsMessage(DialogListener ok) {
        String text = newsMessage == null ? StringResources.getString(760) : AppUtil.utf8ToString(newsMessage, 0, newsMessage.length);
        Dialog.createFromString(text, null, 0, ok);
    }

    /**
     * Exchange sort in ascending order of compareBy, swapping whenever the pair is out of order.
     * For keys 3, 1, 2: pass 0 gives 1, 3, 2, and pass 1 gives 1, 2, 3. The work grows with the
     * square of the size.
     */
    private static void sortAddresses(Vector entries, PlaceRecord type) {
        int len = entries.size();
        for (int i = 0; i < len; i++) {
            for (int j = i + 1; j < len; j++) {
                PlaceRecord a = (PlaceRecord) entries.elementAt(i);
                PlaceRecord b = (PlaceRecord) entries.elementAt(j);
                if (type.compareBy(a, b) > 0) {
                    entries.setElementAt(b, i);
                    entries.setElementAt(a, j);
                }
            }
        }
    }

    /**
     * Mirrors serializeAddress with the same wipe value. Because every read falls back to a
     * default, a short or truncated record still produces a record whose later fields are empty.
     * Only a null buffer returns null.
     */
    public static PlaceRecord parseAddress(byte[] bytes, boolean wipe) {
        if (bytes == null) {
            return null;
        }
        Storage e = new Storage();
        e.openInput(bytes);
        PlaceRecord r;
        (r = new PlaceRecord()).priority = e.readInt();
        r.displayName = e.readUtf();
        r.key = e.readUtf();
        r.firstName = e.readUtf();
        r.nickname = e.readUtf();
        e.readUtf();
        r.company = e.readUtf();
        r.location.setX(e.readInt());
        r.location.setY(e.readInt());
        r.name = e.readUtf();
        r.group = e.readInt();
        if (wipe) {
            r.website = e.readUtf();
            r.email2 = e.readUtf();
            r.fax = e.readUtf();
            r.address = e.readUtf();
        }
        r.extra = e.readUtf();
        r.rank = e.readInt();
        r.kind2 = e.readInt();
        r.lastName = e.readUtf();
        r.kind = e.readInt();
        r.phone = e.readUtf();
        r.flags = e.readInt();
        r.modifiedAt = e.readLong();
        r.alias = e.readUtf();
        r.email = e.readUtf();
        r.level = e.readInt();
        r.zoom = e.readInt();
        r.removed = e.readInt();
        r.comment = e.readUtf();
        r.createdAt = e.readLong();
        // Records that carry no creation time take the modification time instead.
        if (r.createdAt == 0L) {
            r.createdAt = r.modifiedAt;
        }
        int count;
        // A count of 0 or below leaves detailLines as the new record has it.
        if ((count = e.readInt()) > 0) {
            r.detailLines = new String[count];
            for (int i = 0; i < count; i++) {
                r.detailLines[i] = e.readUtf();
            }
        }
        r.sortKey = e.readInt();
        r.secondarySort = e.readInt();
        r.category = e.readInt();
        r.subCategory = e.readInt();
        // The note exists only in the wipe layout.
        if (wipe) {
            r.note = e.readUtf();
        }
        e.closeReader();
        return r;
    }

    /**
     * Each flag is true only when its code equals a fixed string; adminMode follows adminUnlocked.
     */
    private static void updateFlags() {
        serviceUnlocked = (serviceCode != null) && (serviceCode.equals("<SERVICE_CODE>"));
        adminUnlocked = (adminCode != null) && (adminCode.equals("<ADMIN_CODE>"));
        adminMode = adminUnlocked;
    }

    // Updates the record in place, or adds it when it has no valid id
    private static boolean saveRecord(int store, PlaceRecord rec) {
        // An index of 0 or more is used as an RMS record id. Ids start at 1, so an index of 0
        // fails the update, is reset to -1 and leads to an add. Only a newly added record ends up
        // selected.
        boolean ok = true;
        synchronized (storeLock) {
            rec.selected = false;
            byte[] b;
            if ((b = serializeAddress(rec, false)) == null) {
                return false;
            }
            if (!openStore(store)) {
                return false;
            }
            RecordStore rs = openStores[store];
            if (rec.index >= 0) {
                try {
                    rs.setRecord(rec.index, b, 0, b.length);
                } catch (Throwable t) {
                    // The update failed, so the record is added again under a new id.
                    rec.index = -1;
                }
            }
            if (rec.index < 0) {
                try {
                    rec.index = rs.addRecord(b, 0, b.length);
                } catch (Throwable t) {
                    ok = false;
                }
                // Set even when the add failed.
                rec.selected = true;
            }
            releaseStore(store);
            return ok;
        }
    }

    /**
     * Entries are matched by id. An id of 0 or below always leads to an append with the next
     * counter value. Always returns true.
     */
    private static boolean upsertRecord(Vector addrs, PlaceRecord rec) {
        int idx;
        if ((idx = indexOfId(addrs, rec.index)) >= 0) {
            addrs.setElementAt(rec, idx);
        } else {
            rec.index = ++memoryIdCounter;
            addrs.addElement(rec);
        }
        return true;
    }

    // Falls back to mode 0 for GPS modes the device does not support
    private static void fixModes() {
        // Each check falls back to mode 0 when the device lacks what the mode needs; mode 4 is
        // also allowed once mode4Unlocked is set. Example: gpsMode 3 on a device without comm
        // ports becomes 0, so gpsConfigured ends up false.
        if (!DeviceInfo.hasGps && gpsMode == 2) {
            gpsMode = 0;
        }
        if (!DeviceInfo.hasCommPorts && gpsMode == 3) {
            gpsMode = 0;
        }
        if (!DeviceInfo.hasLocationVersion && gpsMode == 8) {
            gpsMode = 0;
        }
        if (!DeviceInfo.isSxg75Like && !mode4Unlocked && gpsMode == 4) {
            gpsMode = 0;
        }
        if (!DeviceInfo.hasGpsPort && gpsMode == 6) {
            gpsMode = 0;
        }
        if (DeviceInfo.gpsSocketPort == 0 && gpsMode == 7) {
            gpsMode = 0;
        }
        // A GPS counts as configured for modes 3 to 8, and for mode 2 only with a non-empty GPS
        // name. It is never configured for modes 0 and 1.
        gpsConfigured = ((gpsMode == 2) && (gpsName != null) && (gpsName.length() > 0)
                || (gpsMode == 3)
                || (gpsMode == 7)
                || (gpsMode == 8)
                || (gpsMode == 4)
                || (gpsMode == 6)
                || (gpsMode == 5));
        // accountState is 2 with a non-empty GPS name and 0 otherwise.
        accountState = (gpsName != null) && (gpsName.length() > 0) ? 2 : 0;
    }

    /**
     * Writes to store 5 and marks the address list for rebuilding.
     */
    public static boolean saveRecent(PlaceRecord rec) {
        addressListLoaded = false;
        return saveRecord(5, rec);
    }

    /**
     * Looks the record up in store 6 first, so an existing entry is updated rather than added
     * again. The record is also pinned and written to record 21 before it is stored.
     */
    public static boolean addFavorite(PlaceRecord rec) {
        rec.index = findFavoriteId(rec);
        addressListLoaded = false;
        setPinnedAddress(rec);
        if (!saveRecord(6, rec)) {
            return false;
        }
        return true;
    }

    /**
     * The address is written to record 21 before the location check, so one without a location is
     * stored but not kept in memory.
     */
    public static void setPinnedAddress(PlaceRecord record) {
        pinnedAddress = record;
        writeAddress(0, 21, pinnedAddress, false);
        clearPinned();
    }

    /**
     * Uses the wipe layout in record 22, matching loadLastAddress.
     */
    public static void setLastAddress(PlaceRecord record) {
        lastAddress = record;
        writeAddress(0, 22, lastAddress, true);
    }

    // Drop the pinned address when it has no location
    private static void clearPinned() {
        // An address without a location is dropped from memory.
        if (pinnedAddress != null && !pinnedAddress.hasLocation()) {
            pinnedAddress = null;
        }
    }

    // Drop the recent address when it has no location
    private static void clearLastRecent() {
        if (recentAddress != null && !recentAddress.hasLocation()) {
            recentAddress = null;
        }
    }

    // Clear home/work addresses that don't have a valid location
    private static void clearHomeWorkAddresses() {
        if (homeAddress != null && !homeAddress.hasLocation()) {
            homeAddress = null;
        }
        if (workAddress != null && !workAddress.hasLocation()) {
            workAddress = null;
        }
    }

    /**
     * true is written as 1, which is the only value readBoolean accepts as true.
     */
    public final boolean writeBool(boolean b) {
        return writeInt(b ? 1 : 0);
    }

    /**
     * Stops at the first failed write and returns false.
     */
    private boolean writeBools(boolean[] arr, int cnt) {
        for (int i = 0; i < cnt; i++) {
            if (!writeInt(arr[i] ? 1 : 0)) {
                return false;
            }
        }
        return true;
    }

    // Write int
    public final boolean writeInt(int value) {
        // Returns false when no writer is open or the write fails.
        try {
            writer.writeInt(value);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when no writer is open or the write fails.
     */
    private boolean writeLong(long value) {
        try {
            writer.writeLong(value);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * A null string is written as "", which readOptString reads back as null.
     */
    private boolean writeNullableUtf(String txt) {
        try {
            writer.writeUTF(txt == null ? "" : txt);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * Unlike writeNullableUtf, a null string throws inside writeUTF, nothing is written and false
     * is returned.
     */
    private boolean writeUtf(String txt) {
        try {
            writer.writeUTF(txt);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    // Position reports and follow-me tracking (TrackingController, GpsClient, the settings
    // forms). They are kept in record 0/13 (loadExtras, saveExtras).
    /** Reporting on; reportMode picks how: 0 follow-me server, 1 own URL, 2 SMS, 3 tracking.php. */
    public static boolean reportingEnabled;
    public static int reportMode;
    /** Seconds between reports. */
    public static int reportSeconds;
    /** What makes GpsClient report: 0 forced only, 1 on request, 2 on request or interval, 3 interval. */
    public static int reportTrigger;
    /** Report only while a route is followed / only while moving. */
    public static boolean reportOnlyOnRoute;
    public static boolean reportOnlyMoving;
    /** Show an error when a report could not be sent. */
    public static boolean showReportErrors;
    /** Follow-me server (host[:port]), own name, name followed, login e-mail and password. */
    public static String trackingServer = "";
    public static String ownName = "";
    public static String followedName = "";
    public static String mailEmail = "";
    public static String mailPassword = "";
    /** Own report URL, SMS number for reports, map name sent with tracking.php reports. */
    public static String reportUrl = "";
    public static String reportSmsNumber = "";
    public static String reportMapName = "";
    /** GPS search: try JSR-179, Bluetooth inquiry, serial ports. */
    public static boolean searchLocationApi = true;
    public static boolean searchBluetooth = true;
    public static boolean searchSerialPorts = true;
    /** Bluetooth may be switched on through the phone helper. */
    public static boolean switchOnBluetooth;
    /** Route log started with each route (main menu item 704). */
    public static boolean logRoutes;
    /** Needed for route logs and the file menu (MainMenuScreen); shown as item 148 in the settings. */
    public static boolean audioEnabled = true;

    /** Junction look-ahead limits for segments flagged current; 0 turns the look-ahead off (RouteTracker.nextSegmentGated). */
    public static int gatedDistanceCurrent;
    public static int gatedLengthCurrent;

    /** Extra point sent in the route header (flag 0x10): its id and position, set by RouteTracker.readExtras. */
    public static int extraId;
    public static int extraX;
    public static int extraY;
    public static boolean hasExtra;

    /** GPRS protocol of the settings (7110 to 7112): 0 automatic, 1 HTTP only, 2 socket. */
    public static int gprsProtocol;
    /** Set once the socket connection failed for lack of permission: HttpTransfer then uses the platform's HTTP only. */
    public static boolean hidePrompts;

    /** Listener for the dialog that clearNews opens; null for none. */
    private static DialogListener pendingListener;

    /** Sets the listener that the dialog opened by clearNews reports to (null for none). */
    public static void setListener(DialogListener listener) {
        pendingListener = listener;
    }

    /**
     * Forgets the stored news message (settings item 724): its check time, id and text are cleared and
     * saved, so the next check fetches and shows the current message again. The dialog that follows
     * is showNewsMessage's, which without a message shows string 760.
     */
    public static void clearNews() {
        lastNewsCheckTime = 0;
        newsId = "";
        newsMessage = null;
        saveNews();
        showNewsMessage(pendingListener);
    }

    /** Pipeline ("leiding") mode of the map: fixed tiles, the pipeline menus and zoom limits. */
    public static boolean pipelineMode;
    /** MapView keeps the saved map type at start; otherwise it starts on type 5. */
    public static boolean keepMapType;

    /** Audio format forced in the test menu (800 to 808): 0 automatic, then mpa, mpb, amr, pcm8, gsm, amrs, gsms, gsm8. */
    public static int audioFormat;
    /** Audio playing mode of the test menu (840 on): 0 automatic, 1 prefetch, 2 streaming. */
    public static int audioMode;

    /** Font type of the menu lists (settings items 10000 to 10099); 0 keeps the list's own font. */
    public static int menuFont;
    /** List search also accepts a match at the start of a later word of the label. */
    public static boolean substringSearch;
    /** Swaps the sides of the two soft keys (UiScreen.useRightSoftKeys). */
    public static boolean swapSoftKeys;
    /** Input mode of text fields that bring none of their own (1 to 4; 0 is read as 2). */
    public static int inputMode;
    /** Dialogs draw their text in the second font of each font pair. */
    public static boolean muteVoice;
    /** Keeps the day colours while the night schedule is active (BacklightController.isOn). */
    public static boolean keepDayColors;
    /**
     * Sun times at the current position, used by the automatic night schedule: sunTimesKnown tells
     * that they are known, sunriseMinute and sunsetMinute are in minutes of the day, and sunFlags
     * bit 1 means the sun stays up all day, bit 2 that it stays down. Nothing computes them yet.
     */
    public static boolean sunTimesKnown;
    public static int sunFlags;
    public static int sunriseMinute;
    public static int sunsetMinute;

    /**
     * Record 0/13 keeps the settings that have no slot in record 0/7 (inside the records 1 to 15
     * that clearAll clears, so Reset all settings reaches them): a count of the values that
     * follow, then the values in the order below. New values go at the end, and a record written
     * with fewer values leaves the later ones at their defaults; without the record all keep their
     * defaults. loadAll reads it after loadSettings, and saveSettings writes it.
     */
    private static void loadExtras() {
        // A missing record returns at once and keeps every default, without flushWrites.
        Storage open = new Storage();
        if (!open.restore(0, 13, false)) {
            return;
        }
        // Each value below is read only while i is below n. With n = 67, for example, the last
        // three values keep their current values.
        int n = open.readInt();
        int i = 0;
        if (i++ < n) reportingEnabled = open.readBoolean();
        if (i++ < n) reportMode = open.readInt();
        if (i++ < n) reportSeconds = open.readInt();
        if (i++ < n) reportTrigger = open.readInt();
        if (i++ < n) reportOnlyOnRoute = open.readBoolean();
        if (i++ < n) reportOnlyMoving = open.readBoolean();
        if (i++ < n) showReportErrors = open.readBoolean();
        if (i++ < n) trackingServer = open.readUtf();
        if (i++ < n) ownName = open.readUtf();
        if (i++ < n) followedName = open.readUtf();
        if (i++ < n) mailEmail = open.readUtf();
        if (i++ < n) mailPassword = open.readUtf();
        if (i++ < n) reportUrl = open.readUtf();
        if (i++ < n) reportSmsNumber = open.readUtf();
        if (i++ < n) reportMapName = open.readUtf();
        if (i++ < n) searchLocationApi = open.readBoolean();
        if (i++ < n) searchBluetooth = open.readBoolean();
        if (i++ < n) searchSerialPorts = open.readBoolean();
        if (i++ < n) switchOnBluetooth = open.readBoolean();
        if (i++ < n) logRoutes = open.readBoolean();
        if (i++ < n) audioEnabled = open.readBoolean();
        if (i++ < n) gprsProtocol = open.readInt();
        if (i++ < n) pipelineMode = open.readBoolean();
        if (i++ < n) keepMapType = open.readBoolean();
        if (i++ < n) audioFormat = open.readInt();
        if (i++ < n) audioMode = open.readInt();
        if (i++ < n) menuFont = open.readInt();
        if (i++ < n) substringSearch = open.readBoolean();
        if (i++ < n) swapSoftKeys = open.readBoolean();
        if (i++ < n) inputMode = open.readInt();
        if (i++ < n) muteVoice = open.readBoolean();
        if (i++ < n) keepDayColors = open.readBoolean();
        if (i++ < n) option220 = open.readBoolean();
        if (i++ < n) gpsTypesUnlocked = open.readBoolean();
        if (i++ < n) option470Off = open.readBoolean();
        if (i++ < n) option472 = open.readBoolean();
        if (i++ < n) option473 = open.readBoolean();
        if (i++ < n) option474 = open.readBoolean();
        if (i++ < n) option622 = open.readBoolean();
        if (i++ < n) option623 = open.readBoolean();
        if (i++ < n) option798 = open.readBoolean();
        if (i++ < n) dumpRoute = open.readBoolean();
        if (i++ < n) dumpTopo = open.readBoolean();
        if (i++ < n) showAllGpsInfo = open.readBoolean();
        if (i++ < n) testMaxSpeed = open.readBoolean();
        if (i++ < n) testNavWarnings = open.readBoolean();
        if (i++ < n) testNavSymbols = open.readBoolean();
        if (i++ < n) showFavHistoryOptions = open.readBoolean();
        if (i++ < n) alwaysChooseState = open.readBoolean();
        if (i++ < n) uploadPartwise = open.readBoolean();
        if (i++ < n) supportRouteReg = open.readBoolean();
        if (i++ < n) showErrorCodes = open.readBoolean();
        if (i++ < n) sendRecalcFlags = open.readBoolean();
        if (i++ < n) limitScroll20 = open.readBoolean();
        if (i++ < n) useSubscreens = open.readBoolean();
        if (i++ < n) screenTimeouts = open.readBoolean();
        if (i++ < n) lockMenusWhileDriving = open.readBoolean();
        if (i++ < n) addressConfirmation = open.readBoolean();
        if (i++ < n) gprsTransport = open.readInt();
        if (i++ < n) gprsMethod = open.readInt();
        if (i++ < n) searchRadius = open.readInt();
        if (i++ < n) extraDistance = open.readInt();
        if (i++ < n) listFont = open.readInt();
        if (i++ < n) retrySeconds = open.readInt();
        if (i++ < n) smsNumber = open.readUtf();
        if (i++ < n) smsText = open.readUtf();
        if (i++ < n) useNativeIme = open.readBoolean();
        if (i++ < n) announceMinAlt = open.readInt();
        if (i++ < n) announceMax = open.readInt();
        if (i++ < n) announceNearAlt = open.readInt();
        open.flushWrites();
    }

    /**
     * Written only from saveSettings, after record 0/7.
     */
    private static void saveExtras() {
        Storage open = new Storage();
        if (open.restore(0, 13, true)) {
            // 70 is the number of values that follow, and it must match the reads in loadExtras; a
            // value appended to both lists raises it by one.
            open.writeInt(70);
            open.writeBool(reportingEnabled);
            open.writeInt(reportMode);
            open.writeInt(reportSeconds);
            open.writeInt(reportTrigger);
            open.writeBool(reportOnlyOnRoute);
            open.writeBool(reportOnlyMoving);
            open.writeBool(showReportErrors);
            open.writeNullableUtf(trackingServer);
            open.writeNullableUtf(ownName);
            open.writeNullableUtf(followedName);
            open.writeNullableUtf(mailEmail);
            open.writeNullableUtf(mailPassword);
            open.writeNullableUtf(reportUrl);
            open.writeNullableUtf(reportSmsNumber);
            open.writeNullableUtf(reportMapName);
            open.writeBool(searchLocationApi);
            open.writeBool(searchBluetooth);
            open.writeBool(searchSerialPorts);
            open.writeBool(switchOnBluetooth);
            open.writeBool(logRoutes);
            open.writeBool(audioEnabled);
            open.writeInt(gprsProtocol);
            open.writeBool(pipelineMode);
            open.writeBool(keepMapType);
            open.writeInt(audioFormat);
            open.writeInt(audioMode);
            open.writeInt(menuFont);
            open.writeBool(substringSearch);
            open.writeBool(swapSoftKeys);
            open.writeInt(inputMode);
            open.writeBool(muteVoice);
            open.writeBool(keepDayColors);
            open.writeBool(option220);
            open.writeBool(gpsTypesUnlocked);
            open.writeBool(option470Off);
            open.writeBool(option472);
            open.writeBool(option473);
            open.writeBool(option474);
            open.writeBool(option622);
            open.writeBool(option623);
            open.writeBool(option798);
            open.writeBool(dumpRoute);
            open.writeBool(dumpTopo);
            open.writeBool(showAllGpsInfo);
            open.writeBool(testMaxSpeed);
            open.writeBool(testNavWarnings);
            open.writeBool(testNavSymbols);
            open.writeBool(showFavHistoryOptions);
            open.writeBool(alwaysChooseState);
            open.writeBool(uploadPartwise);
            open.writeBool(supportRouteReg);
            open.writeBool(showErrorCodes);
            open.writeBool(sendRecalcFlags);
            open.writeBool(limitScroll20);
            open.writeBool(useSubscreens);
            open.writeBool(screenTimeouts);
            open.writeBool(lockMenusWhileDriving);
            open.writeBool(addressConfirmation);
            open.writeInt(gprsTransport);
            open.writeInt(gprsMethod);
            open.writeInt(searchRadius);
            open.writeInt(extraDistance);
            open.writeInt(listFont);
            open.writeInt(retrySeconds);
            open.writeNullableUtf(smsNumber);
            open.writeNullableUtf(smsText);
            open.writeBool(useNativeIme);
            open.writeInt(announceMinAlt);
            open.writeInt(announceMax);
            open.writeInt(announceNearAlt);
            open.flushWrites();
        }
    }

    /*
     * Settings of SettingsScreen2 and SettingsScreen whose slot in record 0/7 could not be told
     * apart (see the settings screens for the item codes). They are kept in record 0/13.
     */
    /** Test menu item 220. */
    public static boolean option220;
    /** Test menu item 304: shows every single GPS type in the GPS menu. */
    public static boolean gpsTypesUnlocked;
    /** Debug menu items 470, 472 to 474; item 470 is stored inverted. */
    public static boolean option470Off;
    public static boolean option472;
    public static boolean option473;
    public static boolean option474;
    /** Extra options items 622, 623 and 798. */
    public static boolean option622;
    public static boolean option623;
    public static boolean option798;
    /** Test menu: dump route, dump topo, show all GPS info, test max speed, nav warnings and symbols. */
    public static boolean dumpRoute;
    public static boolean dumpTopo;
    public static boolean showAllGpsInfo;
    public static boolean testMaxSpeed;
    public static boolean testNavWarnings;
    public static boolean testNavSymbols;
    /** Test menu: address and history input options, upload partwise. */
    public static boolean showFavHistoryOptions;
    public static boolean alwaysChooseState;
    public static boolean uploadPartwise;
    /** Debug menu: support routereg, error codes, send recalc flags, limit scroll 20, subscreens. */
    public static boolean supportRouteReg;
    public static boolean showErrorCodes;
    public static boolean sendRecalcFlags;
    public static boolean limitScroll20;
    public static boolean useSubscreens;
    /** Screen menu item 1168, "Screen timeouts". */
    public static boolean screenTimeouts;
    /** "Safety first" (settings item 1877): menus locked while driving (MapScreen2). */
    public static boolean lockMenusWhileDriving;
    /** "Address confirmation" (settings item 1887). */
    public static boolean addressConfirmation;
    /** GPRS transport (7120 to 7123) and method (7130 to 7132: 0 automatic, 1 POST, 2 GET). */
    public static int gprsTransport;
    public static int gprsMethod;
    /** Search radius in meters (settings items 8100 to 8103). */
    public static int searchRadius = 100;
    /** Extra distance in meters (settings items 18000 on). */
    public static int extraDistance;
    /** Font type of the route info lists (settings items 10100 to 10199); 0 keeps the list's own font. */
    public static int listFont;
    /** GPS type found by the automatic search; 0 when none (settings item 5102). */
    public static int autoGpsType;
    /** Retry timeout of the follow-me server form (0 to 1000). */
    public static int retrySeconds;
    /** SMS number and text of the follow-me status form. */
    public static String smsNumber = "";
    public static String smsText = "";

    /** Captures (CaptureScreen): decode small photos to check them, ask for a description, save to a file, upload to the server. Not yet in a stored settings record. */
    public static boolean checkPhoto = true;
    public static boolean askDescription = true;
    public static boolean saveLocally = true;
    public static boolean uploadMedia = true;

    /** Time (AppUtil.currentTimeMillisInt) of the last manual day/night switch, set by BacklightController.toggleSchedule. */
    public static int lastNightToggleTime;

    /*
     * Guidance view options (MapScreen2) that no settings screen or stored record holds yet; they
     * keep these values for the session.
     */
    /** Speed limit sign: 0 only while speeding, 1 never, 2 whenever a limit is known. */
    public static int speedDisplayMode;
    /** Route list rows cannot be marked (MapScreen2.toggleSelectedFlag). */
    public static boolean lockRouteEdits;
    /** Red mark in the top left of the guidance view. */
    public static boolean showDebugMarker;
    /** Key 9 pauses the route replay instead of the guidance, as in demo mode. */
    public static boolean replayMode;
}
