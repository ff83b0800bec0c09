/*
 * Keeps the application's settings, profile, account data, trip statistics, favorites and history
 * in MIDP record stores, and mirrors them in the static fields below. openAll opens the stores and
 * creates the write lock, loadAll then fills the fields, and the save methods write them back.
 * Each fixed-layout record is parsed or built by a short-lived instance that wraps a byte array in
 * Data streams: open picks reading or writing, the typed read and write calls follow the record's
 * field order, and close writes the buffer back. Store 0 is addressed by slot index, while
 * favorites (store 3) and history (store 4) use RMS record ids and lazily loaded Vectors.
 * Depending on DeviceConfig, a store's records may go to per-record split stores or to files
 * instead of a single record store.
 */
package game;

import game.ADR.PoiCategory;
import game.ADR.Waypoint;
import game.IO.FileStore;
import game.UI.Dialog;
import game.UI.DialogListener;
import game.UI.InputScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
  /**
   * The position in this array is the store number used by every method. Each name is also the
   * prefix for split-store chunk names and file names, and deleteForeignStores keeps only stores
   * whose names start with one of these entries.
   */
  private static final String[] STORE_NAMES = {
      "storage",
      "stringstore4",
      "audiostore4",
      "favorites2",
      "history2",
      "navdata2",
      "splash",
      "gui",
      "ime"
  };

  // number of records created up front in each store
  private static final int[] STORE_MIN_RECORDS = {
      32, 20, 200, 0, 0, 5, 1, 32, 32
  };
  public static boolean gpsLogging;
  public static String postcode;
  public static String street;
  public static String houseNumber;
  public static String email;
  public static int profileVersion;
  public static int profileFlags;
  public static String licensePlate;
  public static String userName;
  public static String city;
  public static int gender;
  public static int vehicleType;
  public static int fuelType;
  public static String phone;
  public static int birthYear;
  public static String lastName;
  public static int newsletterOptIn;
  public static String firstName;
  public static boolean simulationMode;
  public static boolean showTraffic;
  public static boolean showHints;
  public static boolean showArrivalTime;
  public static int lastLatitude;
  public static int lastLongitude;
  public static int speedLimitWarning;
  public static boolean showDebugInfo;
  public static boolean showBuildings;
  /**
   * These are used only by reader and writer instances: openInput sets input and dataIn, and
   * openOutput sets output and dataOut. close checks output first, so an instance should use only
   * one of the two pairs.
   */
  ByteArrayInputStream input;
  ByteArrayOutputStream output;
  /**
   * open records the slot and store so that close knows where to write the finished buffer.
   */
  int recordIndex;
  int storeIndex;
  public static Vector eventQueue;
  /**
   * Set to false after every change to favorites or history made through this class. Nothing here
   * sets it back to true.
   */
  public static boolean listsSynced;
  public static boolean showWelcome;
  public static boolean checkUpdates;
  public static boolean useCompass;
  public static int routeType;
  public static Waypoint homeAddress;
  DataInputStream dataIn;
  DataOutputStream dataOut;
  public static int uiVersion;
  public static int settingsVersion;
  public static boolean legacySettings;
  public static int distanceUnit;
  public static int fontSize;
  public static boolean showPoiLabels;
  public static int trafficInterval;
  public static int trafficRadius;
  public static boolean useProxy;
  public static boolean betaUnlocked;
  public static boolean extrasUnlocked;
  /**
   * Filled once by loadFavorites and then kept as the in-memory copy. Each entry's recordId is its
   * RMS record id in store 3.
   */
  private static Vector favorites;
  private static boolean favoritesLoaded;
  public static boolean avoidFerries;
  public static String proxyUser;
  public static String voiceLanguage;
  public static boolean connectionPending;
  public static int selectedTab;
  public static int lastScreen;
  public static boolean showSatellites;
  public static boolean voiceGuidance;
  public static int mapOffsetX;
  public static int mapOffsetY;
  public static String accountServer;
  public static int accountStatus;
  public static String accountToken;
  public static String accountPassword;
  public static String accountUser;
  public static int accountMode;
  public static boolean accountActive;
  /**
   * Filled once by loadHistory. Entries carry their RMS record ids in store 4.
   */
  private static Vector history;
  private static boolean historyLoaded;
  public static boolean trafficEnabled;
  public static boolean testMode;
  public static int mapZoomLevel;
  public static int mapRotation;
  public static int mapCenterX;
  public static int mapCenterY;
  public static int tiltAngle;
  public static boolean showSpeedCameras;
  public static int vehicleProfile;
  public static int routeMethod;
  public static boolean avoidHighways;
  public static int avoidOptions;
  public static Waypoint lastDestination;
  public static Waypoint lastPosition;
  public static boolean autoNightMode;
  public static int detailLevel;
  public static int poiDetailLevel;
  public static int dayStartMinute;
  public static int nightStartMinute;
  public static int colorScheme;
  public static int skinIndex;
  public static int keyboardLayout;
  public static boolean mapLoaded;
  public static boolean showLaneInfo;
  public static boolean firstStart;
  public static int backlightMode;
  public static int pendingAction;
  public static int mapStyle;
  public static int announceNearCity;
  public static int announceFarCity;
  public static int announceNearHighway;
  public static int announceFarHighway;
  public static int announcePrepareDistance;
  public static int announceTurnDistance;
  public static int announceExitDistance;
  public static int announceMergeDistance;
  public static int offRouteAngle;
  public static int lookAheadDistance;
  public static int recalcDistance;
  public static int rerouteDelay;
  public static int voiceIndex;
  public static int gpsTimeout;
  public static int[] volumes;
  public static boolean soundEnabled;
  public static int totalTripCount;
  public static int totalTripDistance;
  public static int[] totalTripDistances;
  public static int[] totalTripTimes;
  public static int statisticsVersion;
  public static int dayTripCount;
  public static int dayTripDistance;
  public static int[] dayTripDistances;
  public static int[] dayTripTimes;
  public static int tripCount;
  public static int tripDistance;
  public static int[] tripDistances;
  public static int[] tripTimes;
  public static int speedUnit;
  public static int iconSet;
  public static boolean restarting;
  public static boolean avoidTolls;
  public static boolean settingsLoaded;
  public static Waypoint userAddress;
  public static String[] recentStreets;
  public static String[] recentCities;
  public static int autosaveInterval;
  public static boolean showRemainingDistance;
  public static boolean useBluetoothGps;
  public static boolean autoConnectGps;
  public static String gpsDeviceUrl;
  public static String gpsDeviceName;
  public static String gpsDeviceAddress;
  /**
   * Holds one handle per STORE_NAMES entry. The handle stays null for split-store and file-backed
   * stores, because openStore does not open those.
   */
  private static RecordStore[] stores = new RecordStore[9];
  public static String licenseKey;
  public static String licensePrefix;
  public static boolean showStatusBar;
  public static boolean showAltitude;
  public static boolean[] mapPanelFieldsLandscape;
  public static boolean[] overviewPanelFields;
  public static boolean[] compactPanelFields;
  public static boolean[] mapPanelFields;
  public static boolean[] routePanelFieldsLandscape;
  public static boolean[] routePanelFields;
  public static boolean[] guidancePanelFieldsLandscape;
  public static boolean[] guidancePanelFields;
  public static boolean landscapePanelsCustomized;
  public static boolean panelsCustomized;
  public static boolean confirmExit;
  public static boolean soundAvailable;
  public static boolean showSpeed;
  public static String proxyHost;
  public static String language;
  public static int debugOptions;
  public static int debugLevel;
  public static boolean fullScreen;
  public static boolean landscapeMode;
  public static boolean avoidUnpaved;
  public static boolean showCompassRose;
  public static int brightness;
  public static boolean exitRequested;
  public static boolean paused;
  public static boolean keepBacklightOn;
  public static long startTime;
  /**
   * Created by openAll. writeRecordRange synchronizes on it, so openAll must run before any write.
   */
  private static Object writeLock;
  public static boolean autoZoom;
  public static String betaCode;
  public static String extrasCode;
  public static boolean nightMode;
  public static boolean threeDView;
  public static boolean showScale;
  public static int zoomStep;
  public static boolean rotateMap;

  static {
    // These defaults hold only until loadAll runs. A missing record makes every reader return 0,
    // false, "" or null, so the stored values, not these, decide most settings after loading.
    restarting = false;
    licenseKey = "";
    licensePrefix = "";
    mapCenterX = 0;
    mapCenterY = 0;
    mapZoomLevel = 0;
    mapRotation = 0;
    profileVersion = 0;
    newsletterOptIn = 0;
    email = null;
    userName = null;
    vehicleType = 0;
    fuelType = 0;
    phone = null;
    birthYear = 0;
    city = null;
    gender = 0;
    firstName = null;
    lastName = null;
    licensePlate = null;
    street = null;
    houseNumber = null;
    postcode = null;
    profileFlags = 0;
    homeAddress = null;
    colorScheme = 0;
    settingsLoaded = false;
    settingsVersion = 0;
    legacySettings = false;
    firstStart = true;
    keepBacklightOn = false;
    simulationMode = false;
    showSpeed = true;
    selectedTab = 0;
    soundAvailable = true;
    showStatusBar = false;
    showWelcome = true;
    showTraffic = false;
    rotateMap = false;
    showBuildings = true;
    threeDView = false;
    landscapeMode = false;
    paused = false;
    fullScreen = false;
    skinIndex = 0;
    iconSet = 0;
    confirmExit = true;
    showHints = true;
    gpsLogging = false;
    showArrivalTime = true;
    mapLoaded = false;
    showDebugInfo = false;
    checkUpdates = true;
    extrasUnlocked = false;
    betaUnlocked = false;
    panelsCustomized = false;
    landscapePanelsCustomized = false;
    // Each panel array has five entries. resetPanelFields and migrateSettings give them their real
    // defaults, and saveSettings and loadSettings transfer all five.
    mapPanelFields = new boolean[5];
    routePanelFields = new boolean[5];
    guidancePanelFields = new boolean[5];
    mapPanelFieldsLandscape = new boolean[5];
    routePanelFieldsLandscape = new boolean[5];
    guidancePanelFieldsLandscape = new boolean[5];
    compactPanelFields = new boolean[5];
    overviewPanelFields = new boolean[5];
    debugLevel = 0;
    debugOptions = 0;
    gpsDeviceName = "";
    gpsDeviceAddress = "";
    gpsDeviceUrl = "";
    autoConnectGps = false;
    lastLatitude = 0;
    lastLongitude = 0;
    lastScreen = 0;
    avoidTolls = false;
    exitRequested = false;
    autoZoom = false;
    brightness = 0;
    proxyHost = null;
    language = null;
    useProxy = false;
    connectionPending = false;
    distanceUnit = 1;
    proxyUser = null;
    voiceLanguage = null;
    speedUnit = 1;
    voiceIndex = 0;
    mapStyle = 0;
    showLaneInfo = false;
    nightMode = false;
    showPoiLabels = false;
    routeType = 0;
    soundEnabled = true;
    recalcDistance = 0;
    offRouteAngle = 0;
    rerouteDelay = 0;
    lookAheadDistance = 0;
    announcePrepareDistance = 0;
    announceTurnDistance = 0;
    announceExitDistance = 0;
    announceMergeDistance = 0;
    gpsTimeout = 0;
    zoomStep = 0;
    backlightMode = 0;
    // Six volume levels, read and written in order by loadSettings and saveSettings;
    // migrateSettings sets each to 5 for settings older than version 1.
    volumes = new int[6];
    speedLimitWarning = 0;
    showAltitude = false;
    fontSize = 2;
    showScale = true;
    // Each array has five entries, filled by loadStatistics in the same order that the statistics
    // record stores them.
    dayTripTimes = new int[5];
    dayTripDistances = new int[5];
    tripTimes = new int[5];
    tripDistances = new int[5];
    totalTripTimes = new int[5];
    totalTripDistances = new int[5];
    favorites = new Vector<>();
    history = new Vector<>();
    eventQueue = new Vector<>();
    listsSynced = false;
    recentCities = new String[6];
    recentStreets = new String[6];
  }

  /**
   * If an entry with the same address is already in history, its record id is reused, so
   * saveToList overwrites that record instead of adding a duplicate. The waypoint becomes the last
   * destination only after a successful save.
   */
  public static boolean addToHistory(Waypoint waypoint) {
    loadHistory();
    waypoint.recordId = findHistoryRecordId(waypoint);
    if (!saveToList(4, history, waypoint)) {
      return false;
    }
    setLastDestination(waypoint);
    return true;
  }

  /**
   * Pads a store with empty records so that slot index count-1 exists. Slot i is record id i+1,
   * because ids in a fresh store are handed out from 1 upward. Example: with 3 records and count
   * 5, two empty records are added, which creates ids 4 and 5. Every error is swallowed, so
   * callers find out only when the later access fails.
   */
  private static void ensureRecordCount(int store, int count) {
    try {
      int numRecords = stores[store].getNumRecords();
      if (numRecords < count) {
        byte[] empty = new byte[0];
        for (int i = numRecords; i < count; i++) {
          stores[store].addRecord(empty, 0, 0);
        }
        // On the device models handled by reopenStore, the new records persist only after the
        // store is closed and opened again.
        reopenStore(store);
      }
    } catch (Throwable e) {
    }
  }

  // deletes every record store that does not belong to the known stores
  public static void deleteForeignStores(boolean report) {
    // MIDP returns null here when the suite owns no record stores.
    String[] names = RecordStore.listRecordStores();
    int count = 0;
    StringBuffer buffer = new StringBuffer();
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        int known;
        // The loop stops at the first known store whose name is a prefix of this name. The bare
        // name does not count when that store uses split stores, since only chunk stores such as
        // name_1_0 belong there. Example with split stores on: "gui" is deleted, while "gui_1_0"
        // and "favorites2" are kept.
        for (known = 0; known < STORE_NAMES.length
            && (!names[i].startsWith(STORE_NAMES[known])
                || usesSplitStores(known) && names[i].equals(STORE_NAMES[known])); known++) {
        }
        if (known >= STORE_NAMES.length) {
          count++;
          buffer.append(names[i] + "\n");
          try {
            RecordStore.deleteRecordStore(names[i]);
          } catch (Throwable e) {
          }
        }
      }
    }
    if (report) {
      // The count line is inserted in front of the names already collected, so the dialog shows
      // the total first.
      buffer.insert(0, "Aantal: " + count + "\n");
      Dialog.showInfo(buffer.toString());
    }
  }

  /**
   * Empties the cached list and deletes the whole RMS store, then opens it again. The new store
   * hands out record ids from 1 again, which matches the now-empty list.
   */
  private static boolean clearList(int store, Vector list) {
    list.removeAllElements();
    recreateStore(store, true);
    listsSynced = false;
    return true;
  }

  /**
   * Writes a zero-length record instead of deleting it, so the slot keeps existing. Readers treat
   * the empty record like a missing one, because openInput rejects zero-length data.
   */
  public static boolean clearRecord(int store, int index) {
    return writeRecordRange(store, index, null, 0, 0);
  }

  public static void clearHistory() {
    loadHistory();
    clearList(4, history);
  }

  /**
   * A writer commits its buffer to the slot chosen in open and returns the result of writeRecord.
   * A reader only closes its streams. The result is false when the instance never opened anything,
   * for example after open(…, false) found no record.
   */
  public final boolean close() {
    if (output != null) {
      return writeRecord(storeIndex, recordIndex, closeOutput());
    }
    if (input != null) {
      return closeInput();
    }
    return false;
  }

  private boolean closeInput() {
    if (input == null) {
      return false;
    }
    try {
      input.close();
      dataIn.close();
    } catch (IOException e) {
    }
    return true;
  }

  /**
   * Returns false when the handle is null or closing throws, since every Throwable is caught.
   */
  private static boolean closeStore(int store) {
    try {
      stores[store].closeRecordStore();
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * The bytes are taken before the streams are closed. Null is returned when this instance was
   * never opened for writing.
   */
  private byte[] closeOutput() {
    if (output == null) {
      return null;
    }
    byte[] data = output.toByteArray();
    try {
      output.close();
      dataOut.close();
    } catch (IOException e) {
    }
    return data;
  }

  // brings settings written by older versions up to date
  private static void migrateSettings() {
    // Settings flagged as legacy are treated as version 1, so they skip the version-1 defaults
    // below but still receive the later steps.
    if (legacySettings && settingsVersion == 0) {
      settingsVersion++;
    }
    // The steps run in ascending order, and each raises settingsVersion, so a single call brings
    // any older version up to 9. Example: with a fresh install the record is missing, loadSettings
    // leaves settingsVersion at 0, and all four blocks run.
    if (settingsVersion < 1) {
      settingsVersion = 1;
      volumes[0] = volumes[1] = volumes[2] = 5;
      volumes[3] = volumes[4] = volumes[5] = 5;
      speedLimitWarning = 90;
      distanceUnit = 1;
      speedUnit = 1;
      resetPanelFields();
      gpsTimeout = 2000;
    }
    if (settingsVersion < 7) {
      settingsVersion = 7;
      recalcDistance = 300;
      offRouteAngle = 90;
      rerouteDelay = 300;
      lookAheadDistance = 1500;
      announcePrepareDistance = 200;
      announceTurnDistance = 200;
      announceExitDistance = 700;
      announceMergeDistance = 500;
      announceFarCity = 2000;
      announceNearCity = 1000;
      announceFarHighway = 4500;
      announceNearHighway = 4000;
    }
    if (settingsVersion < 8) {
      settingsVersion = 8;
      mapOffsetX = 468;
      mapOffsetY = -268;
    }
    if (settingsVersion < 9) {
      settingsVersion = 9;
      detailLevel = 9;
      poiDetailLevel = 9;
    }
    // A missing record reads zoomStep as 0, which is replaced with 20 here.
    if (zoomStep <= 0) {
      zoomStep = 20;
    }
    if (skinIndex == 0) {
      skinIndex = 0;
    }
    if (iconSet == 0) {
      iconSet = 0;
    }
    // Both values 0 means no stored day and night times. 420 and 1200 minutes after midnight are
    // 07:00 and 20:00.
    if (dayStartMinute + nightStartMinute == 0) {
      dayStartMinute = 420;
      nightStartMinute = 1200;
    }
    // loadSettings subtracts 1 from the stored value, so a missing record gives -1 here, which
    // becomes 2.
    if (backlightMode < 0) {
      backlightMode = 2;
    }
    // A non-positive interval, including the 0 read from a missing record, falls back to 30.
    if (autosaveInterval <= 0) {
      autosaveInterval = 30;
    }
  }

  /**
   * Clears both customized flags and sets the factory layout. Only indices 0 to 3 of the three
   * landscape arrays and of the compact array are set, so their index 4 keeps its current value.
   */
  public static void resetPanelFields() {
    panelsCustomized = false;
    landscapePanelsCustomized = false;
    mapPanelFields[0] = true;
    mapPanelFields[1] = true;
    mapPanelFields[2] = true;
    mapPanelFields[3] = false;
    mapPanelFields[4] = false;
    routePanelFields[0] = true;
    routePanelFields[1] = false;
    routePanelFields[2] = true;
    routePanelFields[3] = false;
    routePanelFields[4] = false;
    guidancePanelFields[0] = true;
    guidancePanelFields[1] = true;
    guidancePanelFields[2] = false;
    guidancePanelFields[3] = true;
    guidancePanelFields[4] = false;
    mapPanelFieldsLandscape[0] = true;
    mapPanelFieldsLandscape[1] = true;
    mapPanelFieldsLandscape[2] = false;
    mapPanelFieldsLandscape[3] = true;
    routePanelFieldsLandscape[0] = true;
    routePanelFieldsLandscape[1] = false;
    routePanelFieldsLandscape[2] = true;
    routePanelFieldsLandscape[3] = false;
    guidancePanelFieldsLandscape[0] = true;
    guidancePanelFieldsLandscape[1] = true;
    guidancePanelFieldsLandscape[2] = false;
    guidancePanelFieldsLandscape[3] = true;
    compactPanelFields[0] = false;
    compactPanelFields[1] = true;
    compactPanelFields[2] = true;
    compactPanelFields[3] = false;
    overviewPanelFields[0] = true;
    overviewPanelFields[1] = true;
    overviewPanelFields[2] = false;
    overviewPanelFields[3] = true;
    overviewPanelFields[4] = false;
  }

  /**
   * The RMS record is deleted first, and the cached entry is removed only when that succeeds. A
   * null store or an unknown id makes deleteRecord throw, which yields false and leaves the list
   * unchanged.
   */
  private static boolean deleteFromList(int store, Vector list, int recordId) {
    RecordStore rs = stores[store];
    boolean deleted = true;
    try {
      rs.deleteRecord(recordId);
    } catch (Throwable e) {
      deleted = false;
    }
    int index;
    if (deleted && (index = indexOfRecord(list, recordId)) >= 0) {
      list.removeElementAt(index);
      listsSynced = false;
    }
    return deleted;
  }

  public static boolean deleteFavorite(int recordId) {
    loadFavorites();
    return deleteFromList(3, favorites, recordId);
  }

  public static boolean deleteHistoryEntry(int recordId) {
    loadHistory();
    return deleteFromList(4, history, recordId);
  }

  /**
   * Closes the handle, clears it, and deletes the store by name. If any of this throws, the method
   * returns false without reopening. With reopen set, openStore creates an empty store and, unless
   * records are lazy, pads it to its minimum record count.
   */
  private static boolean recreateStore(int store, boolean reopen) {
    try {
      if (stores[store] != null) {
        stores[store].closeRecordStore();
        stores[store] = null;
      }
      RecordStore.deleteRecordStore(STORE_NAMES[store]);
    } catch (Throwable e) {
      return false;
    }
    if (reopen) {
      return openStore(store);
    }
    return true;
  }

  /**
   * Always returns true, whatever the write's outcome.
   */
  public static boolean saveMapPosition() {
    writeMapPosition();
    return true;
  }

  /**
   * Returns the record id of the first entry whose compareAddress gives 0, or -1 when none
   * matches. saveToList treats -1 as a new record.
   */
  private static int findMatchingRecordId(Vector list, Waypoint waypoint) {
    for (int i = 0; i < list.size(); i++) {
      if (waypointAt(list, i).compareAddress(waypoint) == 0) {
        return waypointAt(list, i).recordId;
      }
    }
    return -1;
  }

  /**
   * Linear search by RMS record id that returns the Vector position, or -1 when no entry has that
   * id.
   */
  private static int indexOfRecord(Vector list, int recordId) {
    for (int i = 0; i < list.size(); i++) {
      if (waypointAt(list, i).recordId == recordId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Compares names without regard to case, and a null name finds nothing. Every entry needs a
   * non-null name; favorites loaded from storage meet this because loadList keeps only named
   * entries for store 3.
   */
  private static int findRecordIdByName(Vector list, String name) {
    if (name == null) {
      return -1;
    }
    String lowerName = name.toLowerCase();
    for (int i = 0; i < list.size(); i++) {
      if (lowerName.equals(waypointAt(list, i).name.toLowerCase())) {
        return waypointAt(list, i).recordId;
      }
    }
    return -1;
  }

  public static int findFavoriteByName(String name) {
    loadFavorites();
    return findRecordIdByName(favorites, name);
  }

  private static int findHistoryRecordId(Waypoint waypoint) {
    loadHistory();
    return findMatchingRecordId(history, waypoint);
  }

  // reads a record spread over several stores of at most 20000 bytes each
  private static byte[] readSplitRecord(int store, int index) {
    byte[] data = null;
    int total = 0;
    int read = 0;
    int chunks = 1;
    // chunks starts at 1 so that the first pass runs. That pass replaces it with the real count
    // from the header.
    for (int chunk = 0; chunk < chunks; chunk++) {
      String name = STORE_NAMES[store] + "_" + index + "_" + chunk;
      RecordStore rs;
      try {
        rs = RecordStore.openRecordStore(name, false);
      } catch (Throwable e) {
        return null;
      }
      byte[] record;
      try {
        record = rs.getRecord(1);
      } catch (Throwable e) {
        record = null;
      }
      try {
        rs.closeRecordStore();
      } catch (Throwable e) {
      }
      if (record == null) {
        return null;
      }
      int length;
      if (chunk == 0) {
        // the first chunk starts with the total length, little-endian
        total = (record[0] & 0xff) + ((record[1] & 0xff) << 8) + ((record[2] & 0xff) << 16)
            + ((record[3] & 0xff) << 24);
        data = new byte[total];
        // This is integer ceiling division. Example: (45000 + 19999) / 20000 = 3, and a total of 0
        // gives 0, so no further passes run and an empty array is returned.
        chunks = (total + 20000 - 1) / 20000;
        length = total > 20000 ? 20000 : total;
        System.arraycopy(record, 4, data, 0, length);
      } else {
        length = total - read;
        if (length > 20000) {
          length = 20000;
        }
        // Every later chunk must hold exactly the expected byte count. Any mismatch rejects the
        // record, so a partly written value is never returned.
        if (record.length != length) {
          return null;
        }
        System.arraycopy(record, 0, data, read, length);
      }
      read += length;
    }
    return data;
  }

  /**
   * Reads a file named after the store and slot, for example "gui_1", at the path
   * FileStore.getPath builds.
   */
  private static byte[] readFileRecord(int store, int index) {
    return FileStore.read(FileStore.getPath(STORE_NAMES[store] + "_" + index));
  }

  /**
   * Writes the inverse of readSplitRecord's layout: a 4-byte little-endian length followed by
   * data, in chunks of up to 20000 bytes. Zero length still writes one chunk whose header says 0,
   * so reading back gives an empty array. Chunk stores left from an earlier, longer value are not
   * deleted; the reader ignores them because it stops at the count in the new header.
   */
  private static boolean writeSplitRecord(int store, int index, byte[] data, int offset, int length) {
    int chunks = length == 0 ? 1 : (length + 20000 - 1) / 20000;
    int written = 0;
    boolean ok = true;
    for (int chunk = 0; chunk < chunks; chunk++) {
      String name = STORE_NAMES[store] + "_" + index + "_" + chunk;
      RecordStore rs;
      try {
        rs = RecordStore.openRecordStore(name, true);
      } catch (Throwable e) {
        return false;
      }
      try {
        // A new chunk store has no records, and setRecord(1, …) needs record 1 to exist, so an
        // empty one is added first.
        if (rs.getNumRecords() < 1) {
          rs.addRecord(new byte[0], 0, 0);
        }
      } catch (Throwable e) {
      }
      int size;
      if (chunk == 0) {
        size = length > 20000 ? 20000 : length;
        // the first chunk starts with the total length, little-endian
        byte[] first = new byte[size + 4];
        first[0] = (byte) (length & 0xff);
        first[1] = (byte) (length >> 8 & 0xff);
        first[2] = (byte) (length >> 16 & 0xff);
        first[3] = (byte) (length >> 24 & 0xff);
        System.arraycopy(data, offset, first, 4, size);
        try {
          rs.setRecord(1, first, 0, first.length);
        } catch (Throwable e) {
          ok = false;
        }
      } else {
        size = length - written;
        if (size > 20000) {
          size = 20000;
        }
        try {
          rs.setRecord(1, data, offset + written, size);
        } catch (Throwable e) {
          ok = false;
        }
      }
      try {
        rs.closeRecordStore();
      } catch (Throwable e) {
      }
      // A chunk that failed to write is deleted, so readSplitRecord finds it missing and returns
      // null instead of mixing old and new bytes.
      if (!ok) {
        try {
          RecordStore.deleteRecordStore(name);
        } catch (Throwable e) {
        }
        return false;
      }
      written += size;
    }
    return true;
  }

  private static boolean writeFileRecord(int store, int index, byte[] data, int offset, int length) {
    return FileStore.write(FileStore.getPath(STORE_NAMES[store] + "_" + index), data, offset, length);
  }

  // some devices only persist changes after the store has been reopened
  private static boolean reopenStore(int store) {
    // Every other model returns true at once, so the close and reopen happen only for models 121,
    // 122 and 123.
    if (DeviceConfig.model != 121 && DeviceConfig.model != 122 && DeviceConfig.model != 123) {
      return true;
    }
    if (stores[store] != null) {
      try {
        stores[store].closeRecordStore();
      } catch (Throwable e) {
      }
    }
    return openStore(store);
  }

  private static Waypoint waypointAt(Vector list, int index) {
    return (Waypoint) list.elementAt(index);
  }

  /**
   * Returns null when the slot is missing or unreadable, since deserialize returns null for null
   * data.
   */
  private static Waypoint readWaypoint(int store, int index, boolean extended) {
    return deserialize(readRecord(store, index), extended);
  }

  /**
   * Slot index maps to record id index+1. Split stores are checked first, then files, then the RMS
   * store. With lazyRecords the store is padded first, so reading a slot not yet created gives an
   * empty record instead of failing. Any error gives null.
   */
  public static byte[] readRecord(int store, int index) {
    if (usesSplitStores(store)) {
      return readSplitRecord(store, index);
    }
    if (usesFiles(store)) {
      return readFileRecord(store, index);
    }
    try {
      if (DeviceConfig.lazyRecords) {
        ensureRecordCount(store, index + 1);
      }
      if (stores[store] == null) {
        return null;
      }
      return stores[store].getRecord(index + 1);
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Null when the slot cannot be read. An empty record decodes to an empty string.
   */
  public static String readRecordString(int store, int index) {
    byte[] data = readRecord(store, index);
    if (data == null) {
      return null;
    }
    return Util.decodeUtf8(data, 0, data.length);
  }

  private static Waypoint favoriteAt(int index) {
    loadFavorites();
    return (Waypoint) favorites.elementAt(index);
  }

  public static int getFavoriteCount() {
    loadFavorites();
    return favorites.size();
  }

  /**
   * Returns the first favorite whose hotkey matches. assignHotkey uses 0 for favorites with no
   * hotkey.
   */
  public static Waypoint findFavoriteByHotkey(int hotkey) {
    loadFavorites();
    for (int i = 0; i < favorites.size(); i++) {
      Waypoint waypoint = favoriteAt(i);
      if (waypoint.hotkey == hotkey) {
        return waypoint;
      }
    }
    return null;
  }

  /**
   * Returns the cached Vector itself, so a caller that changes it changes the in-memory favorites
   * directly.
   */
  public static Vector getFavorites() {
    loadFavorites();
    return favorites;
  }

  public static Vector getHistory() {
    loadHistory();
    return history;
  }

  public static int getHistoryCount() {
    loadHistory();
    return history.size();
  }

  /**
   * Returns 0 when the handle is null or the call fails.
   */
  private static int recordCount(int store) {
    try {
      return stores[store].getNumRecords();
    } catch (Throwable e) {
      return 0;
    }
  }

  /**
   * When no account mode is active, shows catalog string 104 to the listener and returns false.
   */
  public static boolean checkAccount(DialogListener listener) {
    if (!accountActive) {
      Dialog.show(Catalog.getString(104), listener);
      return false;
    }
    return true;
  }

  /**
   * Before the list is loaded, this counts raw records instead of loading them, so unnamed records
   * that loadList would skip still count as favorites.
   */
  public static boolean hasFavorites() {
    if (favoritesLoaded) {
      if (favorites.size() > 0) {
        return true;
      }
      return false;
    }
    if (recordCount(3) > 0) {
      return true;
    }
    return false;
  }

  public static boolean hasHistory() {
    if (historyLoaded) {
      if (history.size() > 0) {
        return true;
      }
      return false;
    }
    if (recordCount(4) > 0) {
      return true;
    }
    return false;
  }

  /**
   * Only RMS-backed stores are opened, and split or file stores return true at once. After a
   * RecordStoreException the store is rebuilt with openFreshStore and padded, but false is still
   * returned. Any other Throwable leaves the handle as it was. Padding happens only when records
   * are not created lazily.
   */
  private static boolean openStore(int store) {
    if (!usesSplitStores(store) && !usesFiles(store)) {
      try {
        stores[store] = RecordStore.openRecordStore(STORE_NAMES[store], true);
      } catch (Throwable e) {
        if (e instanceof RecordStoreException) {
          stores[store] = openFreshStore(STORE_NAMES[store]);
          if (stores[store] != null && !DeviceConfig.lazyRecords) {
            ensureRecordCount(store, STORE_MIN_RECORDS[store]);
          }
        }
        return false;
      }
      if (!DeviceConfig.lazyRecords) {
        ensureRecordCount(store, STORE_MIN_RECORDS[store]);
      }
      return true;
    }
    return true;
  }

  /**
   * Must run before loadAll and before any write, because writeRecordRange locks on writeLock. A
   * failure to open one store is ignored, and the result is always true.
   */
  public static boolean openAll() {
    startTime = Util.now();
    writeLock = new Object();
    for (int i = 0; i < stores.length; i++) {
      openStore(i);
    }
    return true;
  }

  /**
   * Walks the store with an enumeration that has no filter or comparator, so entries arrive in no
   * defined order; loadHistory sorts afterwards. The loop is bounded by the record count, stops
   * when the enumeration fails, and skips records that cannot be read. With namedOnly, waypoints
   * without a name are dropped. Each kept waypoint gets its RMS record id.
   */
  private static boolean loadList(int store, Vector list, boolean namedOnly) {
    RecordStore rs = stores[store];
    int numRecords;
    try {
      numRecords = rs.getNumRecords();
    } catch (Throwable e) {
      numRecords = 0;
    }
    RecordEnumeration enumeration;
    try {
      enumeration = rs.enumerateRecords(null, null, false);
    } catch (Throwable e) {
      numRecords = 0;
      enumeration = null;
    }
    for (int i = 0; i < numRecords; i++) {
      int recordId;
      try {
        recordId = enumeration.nextRecordId();
      } catch (Throwable e) {
        break;
      }
      byte[] record;
      try {
        record = rs.getRecord(recordId);
      } catch (Throwable e) {
        continue;
      }
      Waypoint waypoint = deserialize(record, false);
      if (waypoint != null && (waypoint.name != null || !namedOnly)) {
        waypoint.recordId = recordId;
        list.addElement(waypoint);
      }
    }
    if (enumeration != null) {
      enumeration.destroy();
    }
    return true;
  }

  /**
   * Reads in exactly the order saveProfile writes, so both methods must change together. The
   * second string is an unused placeholder. When the slot is missing, strings become "" (or null
   * for the optional ones) and numbers become 0.
   */
  private static boolean loadProfile() {
    RecordStorage reader = new RecordStorage();
    reader.open(0, 4, false);
    profileVersion = reader.readInt();
    userName = reader.readString();
    reader.readString();
    firstName = reader.readString();
    lastName = reader.readString();
    street = reader.readString();
    houseNumber = reader.readString();
    postcode = reader.readString();
    vehicleType = reader.readInt();
    city = reader.readString();
    email = reader.readOptionalString();
    phone = reader.readString();
    gender = reader.readInt();
    birthYear = reader.readInt();
    licensePlate = reader.readOptionalString();
    newsletterOptIn = reader.readInt();
    fuelType = reader.readInt();
    profileFlags = reader.readInt();
    reader.close();
    return true;
  }

  private static boolean loadAccount() {
    RecordStorage reader = new RecordStorage();
    reader.open(0, 1, false);
    // A value saved as null was written as "", so it loads as "". Null appears only when the slot
    // is missing or too short.
    accountUser = reader.readStringOrNull();
    accountPassword = reader.readStringOrNull();
    accountToken = reader.readStringOrNull();
    accountServer = reader.readStringOrNull();
    accountMode = reader.readInt();
    accountStatus = reader.readInt();
    reader.close();
    updateAccountState();
    return true;
  }

  /**
   * Store 0 slots: 0 license, 1 account, 2 route options, 3 map position, 4 profile, 5 home
   * address, 6 statistics, 7 settings, 9 recent searches and unlock codes, 10 user address, 11
   * last position, 12 last destination, 14 POI categories. loadSettings must run before
   * migrateSettings, which works from the settingsVersion it reads. The result is always true.
   */
  public static boolean loadAll() {
    loadLicense();
    loadUserAddress();
    loadSettings();
    migrateSettings();
    loadPoiCategories();
    loadAccount();
    loadRouteOptions();
    loadStatistics();
    loadMapPosition();
    loadProfile();
    loadRecentSearches();
    loadLastDestination();
    loadLastPosition();
    loadHomeAddress();
    // A negative store number counts as split whenever split stores are enabled, so stray stores
    // are removed only on such devices.
    if (usesSplitStores(-1)) {
      deleteForeignStores(false);
    }
    // An AppTestMode application property that parses to 1 overrides the loaded debug, detail and
    // account values.
    if (Util.parseInt(CMidlet.instance.getAppProperty("AppTestMode")) == 1) {
      debugLevel = 7;
      showStatusBar = false;
      showWelcome = true;
      showDebugInfo = true;
      detailLevel = 10;
      poiDetailLevel = 10;
      accountMode = 5;
      testMode = true;
    }
    return true;
  }

  private static boolean loadRouteOptions() {
    RecordStorage reader = new RecordStorage();
    reader.open(0, 2, false);
    routeMethod = reader.readInt();
    vehicleProfile = reader.readInt();
    avoidOptions = reader.readInt();
    avoidHighways = reader.readInt() != 0;
    reader.close();
    return true;
  }

  private static boolean loadMapPosition() {
    RecordStorage reader = new RecordStorage();
    // Unlike the other loaders, this one changes nothing when the slot is missing, so the static
    // defaults of 0 remain.
    if (reader.open(0, 3, false)) {
      mapCenterX = reader.readInt();
      mapCenterY = reader.readInt();
      mapZoomLevel = reader.readInt();
      mapRotation = reader.readInt();
      reader.close();
    }
    return true;
  }

  private static void loadLastDestination() {
    lastDestination = readWaypoint(0, 12, false);
  }

  private static void loadLastPosition() {
    lastPosition = readWaypoint(0, 11, false);
  }

  /**
   * The record holds three groups, each made of a count, a distance, five times and five
   * distances, followed by a version. After resetStatistics clears the slot, this sets every value
   * to 0.
   */
  private static boolean loadStatistics() {
    RecordStorage reader = new RecordStorage();
    reader.open(0, 6, false);
    dayTripCount = reader.readInt();
    dayTripDistance = reader.readInt();
    reader.readInts(dayTripTimes, 5);
    reader.readInts(dayTripDistances, 5);
    tripCount = reader.readInt();
    tripDistance = reader.readInt();
    reader.readInts(tripTimes, 5);
    reader.readInts(tripDistances, 5);
    totalTripCount = reader.readInt();
    totalTripDistance = reader.readInt();
    reader.readInts(totalTripTimes, 5);
    reader.readInts(totalTripDistances, 5);
    statisticsVersion = reader.readInt();
    reader.close();
    return true;
  }

  private static boolean loadHomeAddress() {
    homeAddress = readWaypoint(0, 5, false);
    return true;
  }

  /**
   * Mirrors saveSettings one value at a time, and every read whose result is dropped skips a
   * placeholder that saveSettings writes. Many flags are stored inverted, so a missing record,
   * where every read gives 0, makes them true. Example: a missing record gives showSpeed true and
   * backlightMode -1, which migrateSettings then turns into 2. settingsLoaded is set only at the
   * end, and saveSettings needs it before it will write.
   */
  private static boolean loadSettings() {
    RecordStorage reader = new RecordStorage();
    reader.open(0, 7, false);
    reader.readInt();
    keepBacklightOn = reader.readBoolean();
    autoZoom = reader.readBoolean();
    brightness = reader.readInt();
    reader.readInt();
    reader.readInt();
    reader.readInt();
    proxyHost = reader.readString();
    useProxy = reader.readBoolean();
    distanceUnit = reader.readInt();
    proxyUser = reader.readString();
    reader.readInt();
    speedUnit = reader.readInt();
    voiceIndex = reader.readInt();
    nightMode = reader.readBoolean();
    showPoiLabels = reader.readBoolean();
    recalcDistance = reader.readInt();
    offRouteAngle = reader.readInt();
    reader.readBoolean();
    gpsTimeout = reader.readInt();
    // The stored value is one higher than the field, and saveSettings adds the 1 back.
    backlightMode = reader.readInt() - 1;
    volumes[0] = reader.readInt();
    volumes[1] = reader.readInt();
    volumes[2] = reader.readInt();
    volumes[3] = reader.readInt();
    volumes[4] = reader.readInt();
    volumes[5] = reader.readInt();
    speedLimitWarning = reader.readInt();
    // Stored as a "sound off" flag, so 0 means sound on.
    soundEnabled = !reader.readBoolean();
    announceFarCity = reader.readInt();
    announceNearCity = reader.readInt();
    announceFarHighway = reader.readInt();
    announceNearHighway = reader.readInt();
    routeType = reader.readInt();
    reader.readInt();
    avoidTolls = reader.readBoolean();
    reader.readBoolean();
    reader.readInt();
    showSpeed = !reader.readBoolean();
    showStatusBar = !reader.readBoolean();
    language = reader.readString();
    voiceLanguage = reader.readString();
    legacySettings = reader.readBoolean();
    reader.readBoolean();
    zoomStep = reader.readInt();
    announcePrepareDistance = reader.readInt();
    showTraffic = reader.readBoolean();
    announceExitDistance = reader.readInt();
    reader.readBoolean();
    settingsVersion = reader.readInt();
    announceMergeDistance = reader.readInt();
    reader.readBoolean();
    simulationMode = reader.readBoolean();
    fontSize = reader.readInt();
    showScale = !reader.readBoolean();
    // Each panel flag is stored as an int, and only the value 1 reads as true.
    reader.readBooleans(mapPanelFields, 5);
    reader.readBooleans(routePanelFields, 5);
    reader.readBooleans(guidancePanelFields, 5);
    reader.readBooleans(mapPanelFieldsLandscape, 5);
    reader.readBooleans(routePanelFieldsLandscape, 5);
    reader.readBooleans(guidancePanelFieldsLandscape, 5);
    reader.readBooleans(overviewPanelFields, 5);
    reader.readBooleans(compactPanelFields, 5);
    detailLevel = reader.readInt();
    poiDetailLevel = reader.readInt();
    mapStyle = reader.readInt();
    rotateMap = reader.readBoolean();
    showBuildings = !reader.readBoolean();
    threeDView = reader.readBoolean();
    reader.readInt();
    dayStartMinute = reader.readInt();
    nightStartMinute = reader.readInt();
    autoNightMode = reader.readBoolean();
    reader.readInt();
    keyboardLayout = reader.readInt();
    confirmExit = !reader.readBoolean();
    fullScreen = reader.readBoolean();
    landscapeMode = reader.readBoolean();
    showHints = !reader.readBoolean();
    gpsLogging = reader.readBoolean();
    showDebugInfo = reader.readBoolean();
    autosaveInterval = reader.readInt();
    useBluetoothGps = reader.readBoolean();
    showArrivalTime = !reader.readBoolean();
    showRemainingDistance = !reader.readBoolean();
    avoidFerries = reader.readBoolean();
    avoidUnpaved = reader.readBoolean();
    reader.readInt();
    useCompass = reader.readBoolean();
    reader.readInt();
    debugOptions = reader.readInt();
    debugLevel = reader.readInt();
    skinIndex = reader.readInt();
    iconSet = reader.readInt();
    colorScheme = reader.readInt();
    reader.readBoolean();
    lastScreen = reader.readInt();
    showLaneInfo = reader.readBoolean();
    reader.readBoolean();
    gpsDeviceName = reader.readString();
    gpsDeviceAddress = reader.readString();
    gpsDeviceUrl = reader.readString();
    autoConnectGps = reader.readBoolean();
    reader.readInt();
    showSatellites = !reader.readBoolean();
    showAltitude = reader.readBoolean();
    trafficEnabled = reader.readBoolean();
    trafficRadius = reader.readInt();
    trafficInterval = reader.readInt();
    lastLatitude = reader.readInt();
    lastLongitude = reader.readInt();
    showCompassRose = !reader.readBoolean();
    tiltAngle = reader.readInt();
    showSpeedCameras = reader.readBoolean();
    voiceGuidance = reader.readBoolean();
    mapOffsetX = reader.readInt();
    mapOffsetY = reader.readInt();
    uiVersion = reader.readInt();
    reader.close();
    // Runs on every load, so InputScreen always sees the freshly read values.
    InputScreen.applySettings();
    // Until this is set, saveSettings refuses to write, so defaults cannot overwrite stored
    // settings before they have been read.
    settingsLoaded = true;
    return true;
  }

  private static boolean loadUserAddress() {
    userAddress = readWaypoint(0, 10, true);
    return true;
  }

  private static boolean loadPoiCategories() {
    int enabledCount = 0;
    int visibleCount = 0;
    PoiCategory[] categories = Catalog.getPoiCategories();
    RecordStorage reader = new RecordStorage();
    reader.open(0, 14, false);
    // The record starts with the marker 256 and a count, followed by an id, date stamp and flags
    // for each category. A missing or differently marked record skips to the defaults. Ids that
    // are not in the catalog are ignored. Flag bit 0 means hidden, and a non-zero stamp counts as
    // enabled.
    if (reader.readInt() == 256) {
      int count = reader.readInt();
      for (int i = 0; i < count; i++) {
        int id = reader.readInt();
        int stamp = reader.readInt();
        int flags = reader.readInt();
        for (int j = 0; j < categories.length; j++) {
          if (categories[j].id != id) {
            continue;
          }
          categories[j].visible = (flags & 1) == 0;
          categories[j].stamp = stamp;
          if (stamp != 0) {
            enabledCount++;
          }
          if (stamp != 0 && categories[j].visible) {
            visibleCount++;
          }
          break;
        }
      }
    }
    // categories that are switched on by default
    int[] defaults = {102, 106, 120, 105, 111, 101, 114};
    // Defaults are applied when fewer categories are enabled than there are default ids (7), or
    // when none is visible. Only default categories with no stamp get today's date. Example: on a
    // fresh install enabledCount is 0, so all seven are stamped. The change is saved only by a
    // later savePoiCategories.
    if (enabledCount < defaults.length || visibleCount == 0) {
      int today = Util.today();
      for (int i = 0; i < defaults.length; i++) {
        for (int j = 0; j < categories.length; j++) {
          if (categories[j].id == defaults[i] && categories[j].stamp == 0) {
            categories[j].stamp = today;
          }
        }
      }
    }
    reader.close();
    return true;
  }

  private static boolean loadLicense() {
    // Each byte is XORed with 90 plus its index, the same step saveLicense applies, so applying it
    // twice gives the original bytes back. Example: byte 3 is XORed with 93. A missing record or
    // one of a single byte leaves licenseKey unchanged.
    byte[] data = readRecord(0, 0);
    if (data != null && data.length > 1) {
      for (int i = 0; i < data.length; i++) {
        data[i] ^= 90 + i;
      }
      byte[] prefix = DeviceConfig.registrationPrefix.getBytes();
      String key;
      // When the decoded bytes begin with the device's registration prefix, the key is the rest of
      // the bytes. Otherwise the last 8 bytes are taken, and a record of 8 bytes or fewer without
      // the prefix leaves licenseKey unchanged. licensePrefix itself is never restored from the
      // record.
      if (data.length > prefix.length && Util.regionMatches(prefix, data, 0, prefix.length)) {
        key = new String(data, prefix.length, data.length - prefix.length);
      } else {
        if (data.length <= 8) {
          return true;
        }
        key = new String(data, data.length - 8, 8);
      }
      licenseKey = key;
      return true;
    }
    return true;
  }

  /**
   * Reads five cities, five streets and two unlock codes, and empty strings become null. The
   * unlock flags are recomputed right away.
   */
  private static boolean loadRecentSearches() {
    RecordStorage reader = new RecordStorage();
    reader.open(0, 9, false);
    for (int i = 0; i < 5; i++) {
      recentCities[i] = reader.readOptionalString();
    }
    for (int i = 0; i < 5; i++) {
      recentStreets[i] = reader.readOptionalString();
    }
    extrasCode = reader.readOptionalString();
    betaCode = reader.readOptionalString();
    checkUnlockCodes();
    reader.close();
    return true;
  }

  // stores whose records are kept in separate record stores per record
  private static boolean usesSplitStores(int store) {
    // Applies only when DeviceConfig.splitStores is set. It covers stores 0, 1, 2, 5, 6, 7 and 8
    // and any negative argument, never 3 or 4, which the list code accesses through stores[]
    // directly.
    if (DeviceConfig.splitStores && (store < 0 || store == 1 || store == 2 || store == 5 || store == 6
        || store == 7 || store == 8 || store == 0)) {
      return true;
    }
    return false;
  }

  // stores whose records are kept in files
  private static boolean usesFiles(int store) {
    // Applies only to model 205 and never to stores 3 or 4. readRecord and writeRecordRange check
    // split stores first, so split storage wins when both apply.
    if (DeviceConfig.model == 205 && store != 3 && store != 4) {
      return true;
    }
    return false;
  }

  private static boolean loadFavorites() {
    if (favoritesLoaded) {
      return true;
    }
    // The flag is set before loading, so a failed or partial load is not retried on later calls.
    favoritesLoaded = true;
    return loadList(3, favorites, true);
  }

  private static boolean loadHistory() {
    if (historyLoaded) {
      return true;
    }
    historyLoaded = true;
    if (!loadList(4, history, false)) {
      return false;
    }
    // The RMS enumeration order is undefined, so the list is sorted by time before
    // Waypoint.removeDuplicates runs on it.
    Waypoint.sortByTime(history);
    Waypoint.removeDuplicates(history);
    return true;
  }

  /**
   * Writing starts an empty buffer and always succeeds, and nothing reaches storage until close.
   * Reading returns false for a missing or empty record; after that, the read methods still work
   * and return their defaults.
   */
  public final boolean open(int store, int index, boolean forWriting) {
    storeIndex = store;
    recordIndex = index;
    if (forWriting) {
      return openOutput();
    }
    return openInput(readRecord(store, index));
  }

  /**
   * A null or zero-length array leaves dataIn null, and every read then catches the resulting
   * exception and returns its default.
   */
  private boolean openInput(byte[] data) {
    if (data == null) {
      return false;
    }
    if (data.length == 0) {
      return false;
    }
    input = new ByteArrayInputStream(data);
    dataIn = new DataInputStream(input);
    return true;
  }

  private boolean openOutput() {
    output = new ByteArrayOutputStream();
    dataOut = new DataOutputStream(output);
    return true;
  }

  /**
   * Field order must match deserialize exactly. The extended form adds four strings after the
   * hotkey, and an empty placeholder string follows the postcode. A null waypoint gives null,
   * which writeRecord stores as an empty record, so setLastDestination(null) clears slot 12.
   */
  private static byte[] serialize(Waypoint waypoint, boolean extended) {
    if (waypoint == null) {
      return null;
    }
    RecordStorage writer = new RecordStorage();
    writer.openOutput();
    writer.writeInt(waypoint.type);
    writer.writeStringOrEmpty(waypoint.street);
    writer.writeStringOrEmpty(waypoint.houseNumber);
    writer.writeStringOrEmpty(waypoint.city);
    writer.writeStringOrEmpty(waypoint.postcode);
    writer.writeStringOrEmpty("");
    writer.writeStringOrEmpty(waypoint.country);
    writer.writeInt(waypoint.position.getLatitude());
    writer.writeInt(waypoint.position.getLongitude());
    writer.writeStringOrEmpty(waypoint.name);
    writer.writeInt(waypoint.hotkey);
    if (extended) {
      writer.writeStringOrEmpty(waypoint.province);
      writer.writeStringOrEmpty(waypoint.municipality);
      writer.writeStringOrEmpty(waypoint.district);
      writer.writeStringOrEmpty(waypoint.neighbourhood);
    }
    writer.writeStringOrEmpty(waypoint.description);
    writer.writeInt(waypoint.category);
    writer.writeInt(waypoint.flags);
    writer.writeStringOrEmpty(waypoint.linkName);
    writer.writeInt(waypoint.linkId);
    writer.writeStringOrEmpty(waypoint.sourceName);
    writer.writeInt(waypoint.sourceId);
    writer.writeLong(waypoint.timestamp);
    writer.writeStringOrEmpty(waypoint.comment);
    writer.writeStringOrEmpty(waypoint.phone);
    return writer.closeOutput();
  }

  /**
   * Returns "" instead of null on any failure, including a missing record.
   */
  public final String readString() {
    try {
      return dataIn.readUTF();
    } catch (Throwable e) {
      return "";
    }
  }

  /**
   * Booleans are stored as 4-byte ints, and only exactly 1 reads as true.
   */
  private boolean readBoolean() {
    if (readInt() == 1) {
      return true;
    }
    return false;
  }

  private void readBooleans(boolean[] values, int count) {
    for (int i = 0; i < count; i++) {
      values[i] = readInt() == 1;
    }
  }

  /**
   * Returns 0 on any failure, including end of data and a reader that was never opened.
   */
  public final int readInt() {
    try {
      return dataIn.readInt();
    } catch (Throwable e) {
      return 0;
    }
  }

  private void readInts(int[] values, int count) {
    for (int i = 0; i < count; i++) {
      values[i] = readInt();
    }
  }

  private long readLong() {
    try {
      return dataIn.readLong();
    } catch (Throwable e) {
      return 0L;
    }
  }

  // returns null for an empty or unreadable string
  private String readOptionalString() {
    try {
      String text = dataIn.readUTF();
      if (text.length() != 0) {
        return text;
      }
      return null;
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Unlike readOptionalString, an empty stored string stays "". Null is returned only when reading
   * fails.
   */
  private String readStringOrNull() {
    try {
      return dataIn.readUTF();
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * An id not in the catalog is ignored. Otherwise the category is made visible, stamped with
   * today's date, and the whole category list is saved.
   */
  public static void activatePoiCategory(int id) {
    PoiCategory category = Catalog.findPoiCategory(id);
    if (category == null) {
      return;
    }
    category.visible = true;
    category.stamp = Util.today();
    savePoiCategories();
  }

  // recreates a damaged store, falling back to numbered names
  private static RecordStore openFreshStore(String name) {
    // The old store is deleted first, and errors are ignored because it may not exist. If
    // recreating it under its own name fails, the names name#0 to name#15 are tried in turn and
    // the first that opens is returned, or null when all fail. openStore keeps the result under
    // the original store number.
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Throwable e) {
    }
    try {
      return RecordStore.openRecordStore(name, true);
    } catch (Throwable e) {
      for (int i = 0; i < 16; i++) {
        try {
          return RecordStore.openRecordStore(name + "#" + i, true);
        } catch (Throwable e2) {
        }
      }
      return null;
    }
  }

  /**
   * Looks for damage by enumerating record ids: id 0, or an id greater than the record count,
   * marks the store for recreation. Example: a store with 3 records whose ids are 1, 2 and 5 is
   * recreated because 5 > 3. Favorites and history delete records, so their ids can rightly exceed
   * the count, and they are never recreated here.
   */
  private static void repairStore(int store) {
    int numRecords = 0;
    int zeroIds = 0;
    int outOfRangeIds = 0;
    deleteForeignStores(false);
    RecordStore rs = stores[store];
    if (rs == null) {
      return;
    }
    try {
      numRecords = rs.getNumRecords();
    } catch (Throwable e) {
    }
    RecordEnumeration enumeration = null;
    try {
      enumeration = rs.enumerateRecords(null, null, false);
      // runs until the enumeration throws at its end
      while (true) {
        // Every way out of the loop is through the catch block, which destroys the enumeration and
        // decides whether to recreate the store.
        int recordId = enumeration.nextRecordId();
        if (recordId == 0) {
          zeroIds++;
          continue;
        }
        if (recordId > numRecords) {
          outOfRangeIds++;
        }
      }
    } catch (Throwable e) {
      if (enumeration != null) {
        enumeration.destroy();
      }
      if ((zeroIds > 0 || outOfRangeIds > 0) && store != 3 && store != 4) {
        recreateStore(store, false);
        openStore(store);
      }
      return;
    }
  }

  /**
   * Empties slots 1 to 15 of store 0 but keeps slot 0 (license) and slot 10 (user address). It
   * then closes every store, deletes every record store except the one named STORE_NAMES[0], and
   * exits the application.
   */
  public static void resetAll() {
    for (int i = 0; i < 16; i++) {
      if (i != 0 && i != 10) {
        clearRecord(0, i);
      }
    }
    for (int i = 0; i < stores.length; i++) {
      closeStore(i);
    }
    String[] names = RecordStore.listRecordStores();
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (!names[i].equals(STORE_NAMES[0])) {
          try {
            RecordStore.deleteRecordStore(names[i]);
          } catch (Throwable e) {
          }
        }
      }
    }
    CMidlet.exitApp();
  }

  public static void clearGuiStore() {
    // Empties slot 1 of the gui store. The store itself and its other slots stay.
    clearRecord(7, 1);
  }

  public static void clearImeStore() {
    clearRecord(8, 1);
  }

  /**
   * Empties the slot and reloads it, so every statistic reads back as 0.
   */
  public static void resetStatistics() {
    clearRecord(0, 6);
    loadStatistics();
  }

  public static void clearSplash() {
    clearRecord(6, 0);
  }

  /**
   * The write order must match loadProfile, including the empty placeholder as the second string.
   * The result is true even if the final write fails.
   */
  public static boolean saveProfile() {
    RecordStorage writer = new RecordStorage();
    if (writer.open(0, 4, true)) {
      writer.writeInt(profileVersion);
      writer.writeStringOrEmpty(userName);
      writer.writeStringOrEmpty("");
      writer.writeStringOrEmpty(firstName);
      writer.writeStringOrEmpty(lastName);
      writer.writeStringOrEmpty(street);
      writer.writeStringOrEmpty(houseNumber);
      writer.writeStringOrEmpty(postcode);
      writer.writeInt(vehicleType);
      writer.writeStringOrEmpty(city);
      writer.writeStringOrEmpty(email);
      writer.writeStringOrEmpty(phone);
      writer.writeInt(gender);
      writer.writeInt(birthYear);
      writer.writeStringOrEmpty(licensePlate);
      writer.writeInt(newsletterOptIn);
      writer.writeInt(fuelType);
      writer.writeInt(profileFlags);
      writer.close();
    }
    return true;
  }

  /**
   * Null fields are written as "". updateAccountState runs afterwards whether or not the write
   * succeeded.
   */
  public static boolean saveAccount() {
    RecordStorage writer = new RecordStorage();
    if (writer.open(0, 1, true)) {
      writer.writeStringOrEmpty(accountUser);
      writer.writeStringOrEmpty(accountPassword);
      writer.writeStringOrEmpty(accountToken);
      writer.writeStringOrEmpty(accountServer);
      writer.writeInt(accountMode);
      writer.writeInt(accountStatus);
      writer.close();
    }
    updateAccountState();
    return true;
  }

  public static boolean saveRouteOptions() {
    RecordStorage writer = new RecordStorage();
    if (writer.open(0, 2, true)) {
      writer.writeInt(routeMethod);
      writer.writeInt(vehicleProfile);
      writer.writeInt(avoidOptions);
      writer.writeInt(avoidHighways ? 1 : 0);
      writer.close();
    }
    return true;
  }

  private static boolean writeMapPosition() {
    RecordStorage writer = new RecordStorage();
    if (writer.open(0, 3, true)) {
      writer.writeInt(mapCenterX);
      writer.writeInt(mapCenterY);
      writer.writeInt(mapZoomLevel);
      writer.writeInt(mapRotation);
      writer.close();
    }
    return true;
  }

  public static void saveLastPosition() {
    writeWaypoint(0, 11, lastPosition, false);
  }

  public static boolean saveHomeAddress() {
    return writeWaypoint(0, 5, homeAddress, false);
  }

  /**
   * Refuses to write until loadSettings has run, so startup defaults cannot replace stored values.
   * Each literal 0 or false keeps a place that loadSettings reads and drops, and each negated flag
   * matches a negated read. Any change must be made in both methods in the same position.
   */
  public static boolean saveSettings() {
    if (!settingsLoaded) {
      return false;
    }
    RecordStorage writer = new RecordStorage();
    if (writer.open(0, 7, true)) {
      writer.writeInt(0);
      writer.writeBoolean(keepBacklightOn);
      writer.writeBoolean(autoZoom);
      writer.writeInt(brightness);
      writer.writeInt(0);
      writer.writeInt(0);
      writer.writeInt(0);
      writer.writeStringOrEmpty(proxyHost);
      writer.writeBoolean(useProxy);
      writer.writeInt(distanceUnit);
      writer.writeStringOrEmpty(proxyUser);
      writer.writeInt(0);
      writer.writeInt(speedUnit);
      writer.writeInt(voiceIndex);
      writer.writeBoolean(nightMode);
      writer.writeBoolean(showPoiLabels);
      writer.writeInt(recalcDistance);
      writer.writeInt(offRouteAngle);
      writer.writeBoolean(false);
      writer.writeInt(gpsTimeout);
      // The +1 is undone by loadSettings, which subtracts 1 when it reads the value.
      writer.writeInt(backlightMode + 1);
      writer.writeInt(volumes[0]);
      writer.writeInt(volumes[1]);
      writer.writeInt(volumes[2]);
      writer.writeInt(volumes[3]);
      writer.writeInt(volumes[4]);
      writer.writeInt(volumes[5]);
      writer.writeInt(speedLimitWarning);
      writer.writeBoolean(!soundEnabled);
      writer.writeInt(announceFarCity);
      writer.writeInt(announceNearCity);
      writer.writeInt(announceFarHighway);
      writer.writeInt(announceNearHighway);
      writer.writeInt(routeType);
      writer.writeInt(0);
      writer.writeBoolean(avoidTolls);
      writer.writeBoolean(false);
      writer.writeInt(0);
      writer.writeBoolean(!showSpeed);
      writer.writeBoolean(!showStatusBar);
      writer.writeStringOrEmpty(language);
      writer.writeStringOrEmpty(voiceLanguage);
      writer.writeBoolean(legacySettings);
      writer.writeBoolean(false);
      writer.writeInt(zoomStep);
      writer.writeInt(announcePrepareDistance);
      writer.writeBoolean(showTraffic);
      writer.writeInt(announceExitDistance);
      writer.writeBoolean(false);
      writer.writeInt(settingsVersion);
      writer.writeInt(announceMergeDistance);
      writer.writeBoolean(false);
      writer.writeBoolean(simulationMode);
      writer.writeInt(fontSize);
      writer.writeBoolean(!showScale);
      writer.writeBooleans(mapPanelFields, 5);
      writer.writeBooleans(routePanelFields, 5);
      writer.writeBooleans(guidancePanelFields, 5);
      writer.writeBooleans(mapPanelFieldsLandscape, 5);
      writer.writeBooleans(routePanelFieldsLandscape, 5);
      writer.writeBooleans(guidancePanelFieldsLandscape, 5);
      writer.writeBooleans(overviewPanelFields, 5);
      writer.writeBooleans(compactPanelFields, 5);
      writer.writeInt(detailLevel);
      writer.writeInt(poiDetailLevel);
      writer.writeInt(mapStyle);
      writer.writeBoolean(rotateMap);
      writer.writeBoolean(!showBuildings);
      writer.writeBoolean(threeDView);
      writer.writeInt(0);
      writer.writeInt(dayStartMinute);
      writer.writeInt(nightStartMinute);
      writer.writeBoolean(autoNightMode);
      writer.writeInt(0);
      writer.writeInt(keyboardLayout);
      writer.writeBoolean(!confirmExit);
      writer.writeBoolean(fullScreen);
      writer.writeBoolean(landscapeMode);
      writer.writeBoolean(!showHints);
      writer.writeBoolean(gpsLogging);
      writer.writeBoolean(showDebugInfo);
      writer.writeInt(autosaveInterval);
      writer.writeBoolean(useBluetoothGps);
      writer.writeBoolean(!showArrivalTime);
      writer.writeBoolean(!showRemainingDistance);
      writer.writeBoolean(avoidFerries);
      writer.writeBoolean(avoidUnpaved);
      writer.writeInt(0);
      writer.writeBoolean(useCompass);
      writer.writeInt(0);
      writer.writeInt(debugOptions);
      writer.writeInt(debugLevel);
      writer.writeInt(skinIndex);
      writer.writeInt(iconSet);
      writer.writeInt(colorScheme);
      writer.writeBoolean(false);
      writer.writeInt(lastScreen);
      writer.writeBoolean(showLaneInfo);
      writer.writeBoolean(false);
      writer.writeStringOrEmpty(gpsDeviceName);
      writer.writeStringOrEmpty(gpsDeviceAddress);
      writer.writeStringOrEmpty(gpsDeviceUrl);
      writer.writeBoolean(autoConnectGps);
      writer.writeInt(0);
      writer.writeBoolean(!showSatellites);
      writer.writeBoolean(showAltitude);
      writer.writeBoolean(trafficEnabled);
      writer.writeInt(trafficRadius);
      writer.writeInt(trafficInterval);
      writer.writeInt(lastLatitude);
      writer.writeInt(lastLongitude);
      writer.writeBoolean(!showCompassRose);
      writer.writeInt(tiltAngle);
      writer.writeBoolean(showSpeedCameras);
      writer.writeBoolean(voiceGuidance);
      writer.writeInt(mapOffsetX);
      writer.writeInt(mapOffsetY);
      writer.writeInt(uiVersion);
      writer.close();
    }
    InputScreen.applySettings();
    return true;
  }

  public static boolean saveUserAddress() {
    return writeWaypoint(0, 10, userAddress, true);
  }

  public static boolean savePoiCategories() {
    PoiCategory[] categories = Catalog.getPoiCategories();
    RecordStorage writer = new RecordStorage();
    // Writes the marker 256 that loadPoiCategories checks, then each category's id, stamp and a
    // flag of 1 for hidden or 0 for visible.
    if (writer.open(0, 14, true)) {
      writer.writeInt(256);
      writer.writeInt(categories.length);
      for (int i = 0; i < categories.length; i++) {
        writer.writeInt(categories[i].id);
        writer.writeInt(categories[i].stamp);
        writer.writeInt(categories[i].visible ? 0 : 1);
      }
      writer.close();
      return true;
    }
    return true;
  }

  /**
   * The prefix and key are concatenated and then XORed with 90 plus each byte's index, the step
   * that loadLicense reverses. getBytes uses the platform's default encoding.
   */
  public static boolean saveLicense() {
    byte[] bytes = (licensePrefix + licenseKey).getBytes();
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] ^= 90 + i;
    }
    return writeRecord(0, 0, bytes);
  }

  public static boolean saveRecentSearches() {
    RecordStorage writer = new RecordStorage();
    // Null entries are written as empty strings, which loadRecentSearches turns back into null.
    if (writer.open(0, 9, true)) {
      for (int i = 0; i < 5; i++) {
        writer.writeStringOrEmpty(recentCities[i]);
      }
      for (int i = 0; i < 5; i++) {
        writer.writeStringOrEmpty(recentStreets[i]);
      }
      writer.writeStringOrEmpty(extrasCode);
      writer.writeStringOrEmpty(betaCode);
      writer.close();
    }
    checkUnlockCodes();
    return true;
  }

  private static boolean writeWaypoint(int store, int index, Waypoint waypoint, boolean extended) {
    return writeRecord(store, index, serialize(waypoint, extended));
  }

  /**
   * Null data is stored as a zero-length record, which clears the slot.
   */
  public static boolean writeRecord(int store, int index, byte[] data) {
    return writeRecordRange(store, index, data, 0, data != null ? data.length : 0);
  }

  /**
   * Runs under writeLock. Split and file storage take precedence; for RMS the slot must already
   * exist, because writes never append. Slots come from padding in openStore (for example 32 for
   * store 0, giving slots 0 to 31) or, with lazyRecords, from ensureRecordCount. Example: index 40
   * in store 0 without lazy records returns false. A thrown error triggers repairStore, then
   * false.
   */
  public static boolean writeRecordRange(int store, int index, byte[] data, int offset, int length) {
    synchronized (writeLock) {
      if (data == null) {
        data = new byte[0];
      }
      if (usesSplitStores(store)) {
        return writeSplitRecord(store, index, data, offset, length);
      }
      if (usesFiles(store)) {
        return writeFileRecord(store, index, data, offset, length);
      }
      try {
        if (DeviceConfig.lazyRecords) {
          ensureRecordCount(store, index + 1);
        }
        if (stores[store] == null) {
          return false;
        }
        if (index >= stores[store].getNumRecords()) {
          return false;
        }
        stores[store].setRecord(index + 1, data, offset, length);
        // Reopens the store after a successful write on the device models that need it, so the
        // change persists.
        reopenStore(store);
        return true;
      } catch (Throwable e) {
        repairStore(store);
        return false;
      }
    }
  }

  /**
   * Null text is rejected. Other text is encoded as UTF-8 and written as raw bytes.
   */
  public static boolean writeString(int store, int index, String text) {
    if (text == null) {
      return false;
    }
    return writeRecord(store, index, Util.encodeUtf8(text));
  }

  // gives the hotkey to one favorite and takes it from all others
  public static void assignHotkey(int recordId, int hotkey) {
    // Each favorite that changes is saved on its own through saveToList, which also refreshes its
    // timestamp. A hotkey is never left on two favorites.
    loadFavorites();
    for (int i = 0; i < favorites.size(); i++) {
      Waypoint waypoint = favoriteAt(i);
      if (waypoint.recordId == recordId) {
        waypoint.hotkey = hotkey;
        saveFavorite(waypoint);
      } else if (waypoint.hotkey == hotkey) {
        waypoint.hotkey = 0;
        saveFavorite(waypoint);
      }
    }
  }

  /**
   * Sorts only the in-memory list. Record ids and stored data stay unchanged.
   */
  public static void sortFavorites() {
    loadFavorites();
    Waypoint.sortByName(favorites);
  }

  public static void sortHistory() {
    loadHistory();
    Waypoint.sortByTime(history);
  }

  /**
   * Reads in serialize's order and must use the same extended flag as the write. An empty array is
   * not treated as null: openInput fails, every read returns its default, and a Waypoint with
   * default fields is returned. Some fields use readString ("" when empty) and others
   * readOptionalString (null when empty), so city can be "" while street is null.
   */
  private static Waypoint deserialize(byte[] data, boolean extended) {
    if (data == null) {
      return null;
    }
    RecordStorage reader = new RecordStorage();
    reader.openInput(data);
    Waypoint waypoint = new Waypoint();
    waypoint.type = reader.readInt();
    waypoint.street = reader.readOptionalString();
    waypoint.houseNumber = reader.readOptionalString();
    waypoint.city = reader.readString();
    waypoint.postcode = reader.readOptionalString();
    reader.readOptionalString();
    waypoint.country = reader.readOptionalString();
    waypoint.position.setLatitude(reader.readInt());
    waypoint.position.setLongitude(reader.readInt());
    waypoint.name = reader.readOptionalString();
    waypoint.hotkey = reader.readInt();
    if (extended) {
      waypoint.province = reader.readString();
      waypoint.municipality = reader.readString();
      waypoint.district = reader.readString();
      waypoint.neighbourhood = reader.readString();
    }
    waypoint.description = reader.readOptionalString();
    waypoint.category = reader.readInt();
    waypoint.flags = reader.readInt();
    waypoint.linkName = reader.readString();
    waypoint.linkId = reader.readInt();
    waypoint.sourceName = reader.readString();
    waypoint.sourceId = reader.readInt();
    waypoint.timestamp = reader.readLong();
    waypoint.comment = reader.readString();
    waypoint.phone = reader.readOptionalString();
    reader.closeInput();
    return waypoint;
  }

  private static void checkUnlockCodes() {
    // Each flag is set only when its stored code equals the given literal exactly. A null code
    // leaves the flag false.
    extrasUnlocked = extrasCode != null && extrasCode.equals("8952346");
    betaUnlocked = betaCode != null && betaCode.equals("5683453");
  }

  /**
   * Stamps the waypoint with the current time and serializes it without the extended fields. An
   * existing record id is overwritten in place. If that fails, or the id is negative, a new record
   * is added and its id is taken. On success the cached entry with that id is replaced, or the
   * waypoint is appended. False means adding the record failed. The store is accessed through
   * stores[] directly, never through split or file storage.
   */
  private static boolean saveToList(int store, Vector list, Waypoint waypoint) {
    waypoint.timestamp = TimeSource.currentTime();
    byte[] data = serialize(waypoint, false);
    if (data == null) {
      return false;
    }
    RecordStore rs = stores[store];
    boolean saved = true;
    if (waypoint.recordId >= 0) {
      try {
        rs.setRecord(waypoint.recordId, data, 0, data.length);
      } catch (Throwable e) {
        waypoint.recordId = -1;
      }
    }
    if (waypoint.recordId < 0) {
      try {
        waypoint.recordId = rs.addRecord(data, 0, data.length);
      } catch (Throwable e) {
        saved = false;
      }
    }
    if (saved) {
      int index = indexOfRecord(list, waypoint.recordId);
      if (index >= 0) {
        list.setElementAt(waypoint, index);
      } else {
        list.addElement(waypoint);
      }
      listsSynced = false;
    }
    return saved;
  }

  private static void updateAccountState() {
    // Mode 0 with a stored user name becomes mode 2, and mode 0 with DeviceConfig.autoLogin
    // becomes 4. With login disabled, the credentials are cleared and mode 2 falls back to 0. The
    // account counts as active in mode 2 with a non-empty user, or in modes 3, 4 or 5. Example:
    // user "a" loaded with mode 0 and login enabled gives mode 2, so the account is active.
    if (accountMode == 0 && accountUser != null && accountUser.length() > 0) {
      accountMode = 2;
    }
    if (accountMode == 0 && DeviceConfig.autoLogin) {
      accountMode = 4;
    }
    if (!DeviceConfig.accountLoginEnabled) {
      accountUser = null;
      accountPassword = null;
      accountToken = null;
      if (accountMode == 2) {
        accountMode = 0;
      }
    }
    accountActive = accountMode == 2 && accountUser != null && accountUser.length() > 0
        || accountMode == 3 || accountMode == 4 || accountMode == 5;
  }

  /**
   * The favorites are loaded first, so the Vector that saveToList updates holds every stored
   * favorite.
   */
  public static boolean saveFavorite(Waypoint waypoint) {
    loadFavorites();
    return saveToList(3, favorites, waypoint);
  }

  /**
   * Sets the field and writes it to slot 12 at once. A null destination clears the slot.
   */
  public static void setLastDestination(Waypoint destination) {
    lastDestination = destination;
    writeWaypoint(0, 12, lastDestination, false);
  }

  /**
   * Writes 1 or 0 as a full 4-byte int, which readBoolean expects.
   */
  private boolean writeBoolean(boolean value) {
    return writeInt(value ? 1 : 0);
  }

  private boolean writeBooleans(boolean[] values, int count) {
    for (int i = 0; i < count; i++) {
      if (!writeInt(values[i] ? 1 : 0)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false on any failure, including an instance that was never opened for writing.
   */
  public final boolean writeInt(int value) {
    try {
      dataOut.writeInt(value);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  private boolean writeLong(long value) {
    try {
      dataOut.writeLong(value);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  // writes null as an empty string
  private boolean writeStringOrEmpty(String text) {
    try {
      dataOut.writeUTF(text == null ? "" : text);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Unlike writeStringOrEmpty, null is not replaced: writeUTF throws NullPointerException on null,
   * and that is caught and returns false.
   */
  public final boolean writeUtf(String text) {
    try {
      dataOut.writeUTF(text);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }
}
