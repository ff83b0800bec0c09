package app.SCR;

import app.AppUtil;
import app.CMidlet;
import app.DateTime;
import app.DeviceInfo;
import app.GuiResources;
import app.InputMethodManager;
import app.KeyBuilder;
import app.NavBridge;
import app.ScreenRouter;
import app.Storage;
import app.StringResources;
import app.ADR.AddressSearch;
import app.ADR.ContactSortKey;
import app.ADR.PlaceRecord;
import app.GPS.GpsFix2;
import app.GPS.GpsPoller;
import app.GPS.TrackingController;
import app.IO.FileStore;
import app.IO.HttpTransfer;
import app.IO.SmsListener;
import app.MEDIA.CaptureScreen;
import app.NAV.Navigator;
import app.UI.Dialog;
import app.UI.Form2;
import app.UI.ItemList;
import app.UI.ItemListener;
import app.UI.MenuItem;
import app.UI.UiScreen;
import math.IntPoint;

import java.util.Vector;

/**
 * The address chooser and the tool pages behind ScreenRouter.getMapScreen.
 *
 * handleRouteEvent(source, purpose) lets the user pick a place and then applies the purpose to
 * it. Sources: 0 an address typed as place, street and number (J2MEAdres.asp through
 * AddressSearch), 7 points of interest of a category (J2MEPoi.asp), 12 the stored places (home,
 * work, favourites and history, plus the own position when there is a fix), 16 the phone's
 * contacts and 20 the contacts handed over by the phone's add-on. Purposes: 1 shows the place on
 * the map, 5 routes to it, 31 gives it to the capture screen as the place of the capture, and
 * every other purpose opens the action menu of the place (showAddressAction). Source 12 with
 * purpose 3 or 4 shows the current route on the map instead of a list.
 *
 * Captures whose upload fails wait in store 18 (the flag-it queue, shown as flags on the map)
 * until sendFlagQueue or submit sends them again.
 */
public final class MainScreen implements ItemListener, SmsListener {
    /** The route log loaded by startNavigation; Navigator.startPrefetch simulates a drive along it. */
    public static byte[] routeBytes;

    private static final int SOURCE_ADDRESS = 0;
    private static final int SOURCE_POI = 7;
    private static final int SOURCE_STORED = 12;
    private static final int SOURCE_CONTACTS = 16;
    private static final int SOURCE_ADDON = 20;
    /** Internal sources: the history only (main menu 379) and a preset slot (openPreset). */
    private static final int SOURCE_HISTORY = -1;
    private static final int SOURCE_PRESET = -2;
    private static final int SOURCE_QUEUE = -3;

    private static final int USE_SHOW = 1;
    private static final int USE_ROUTE = 5;
    private static final int USE_CAPTURE = 31;

    /** Steps of the address input. */
    private static final int STEP_PLACE = 1;
    private static final int STEP_STREET = 2;
    private static final int STEP_NUMBER = 3;

    private static final int CMD_SEARCH = 2500;
    private static final int CMD_HERE = 2501;
    private static final int CMD_SEND_ALL = 2502;
    private static final int CMD_ROUTE = 2510;
    private static final int CMD_SHOW = 2511;
    private static final int CMD_FAVORITE = 2512;
    private static final int CMD_HOME = 2513;
    private static final int CMD_WORK = 2514;
    private static final int CMD_INFO = 2515;
    /** Route profiles F1 to F9 of page 2; indexOfCommand maps them back. */
    private static final int CMD_PROFILE = 2600;
    private static final int PROFILE_COUNT = 9;
    /** List rows: CMD_ENTRY plus the row index. */
    private static final int CMD_ENTRY = 3000;
    private static final int CMD_BACK = 16001;
    private static final int CMD_FILE = 16006;
    /** The route-log browser was left with Cancel. */
    private static final int CMD_FILE_CANCEL = 16007;
    private static final int CMD_SAVE = 15;
    private static final int CMD_CANCEL = 21;

    /** Fields of the owner form: name, street, house number, postcode, city, phone, e-mail. */
    private static final int[] OWNER_FIELDS = {3101, 3102, 3103, 3104, 3105, 3106, 3107};
    private static final String[] OWNER_LABELS = {"Name:", "Street:", "Number:", "Postcode:", "City:", "Phone:", "E-mail:"};

    private static final String UPLOAD_URL = "/j2me/J2MEUpload.asp";

    private int source;
    private int purpose;
    private int step;
    private int preset;
    /** Position offered as the own place; updated by onLocationChanged. */
    private GpsFix2 fix;
    private ItemList list;
    /** Places behind the rows of list, or null while the rows come from AddressSearch. */
    private Vector entries;
    private PlaceRecord actionPlace;
    private int actionMode;
    private ItemList actionMenu;
    private Form2 ownerForm;
    private boolean ownerFromStartup;
    /** Pending startNavigation arguments while the route log is chosen. */
    private String routeTitle;
    private PlaceRecord routeDestination;
    private boolean routeSimulate;
    private boolean routeOffline;
    private HttpTransfer upload;
    private PlaceRecord uploadRecord;
    private boolean uploadFromCapture;
    private Vector uploadQueue;
    /** Set while an AddressSearch request of this chooser is out; refresh acts only then. */
    private boolean waiting;

    public MainScreen() {
    }

    /** Index of a route-profile command of page 2, or -1 when the code is not one. */
    public static int indexOfCommand(int code) {
        if (code >= CMD_PROFILE && code < CMD_PROFILE + PROFILE_COUNT) {
            return code - CMD_PROFILE;
        }
        return -1;
    }

    /**
     * Builds page 1 (the capture menu) or page 2 (the route profiles F1 to F9, whose commands go
     * to owner, or to the guidance screen when owner is null).
     */
    public static ItemList open(int page, UiScreen owner) {
        if (page == 1) {
            CaptureScreen.getInstance().buildMenu();
            return null;
        }
        ItemList profiles = new ItemList(373, owner != null ? (ItemListener) owner : (ItemListener) ScreenRouter.getMapScreen());
        for (int i = 0; i < PROFILE_COUNT; i++) {
            profiles.addItem(new MenuItem(CMD_PROFILE + i, "F" + (i + 1)));
        }
        return profiles;
    }

    /** Page 1 is the capture menu, page 2 the route profiles. */
    public void showPage(int page) {
        ItemList pageList = open(page, null);
        if (pageList != null) {
            pageList.show();
        }
    }

    /** The flag-it queue (store 18): choosing an entry shows it on the map. */
    public void showList() {
        start(SOURCE_QUEUE, USE_SHOW);
    }

    /**
     * Uploads a capture (upload set: the file at path, or data when there is no file API) with its
     * description, and reports the result to the capture screen. A failed upload of a file waits
     * in the flag-it queue. With sendQueue set, the queued captures are sent as well.
     */
    public void submit(String description, String path, byte[] data, boolean upload, boolean sendQueue) {
        if (sendQueue && !upload) {
            sendFlagQueue();
        }
        if (!upload) {
            return;
        }
        PlaceRecord record = new PlaceRecord();
        record.name = description != null ? description : path != null ? FileStore.getFileName(path) : "";
        record.extra = path;
        GpsFix2 here = TrackingController.getInstance().copyCurrentFix();
        if (here != null) {
            here.position.copyTo(record.location);
        }
        record.group = AddressSearch.getInstance().currentStamp;
        if (data == null) {
            data = FileStore.readAll(path);
        }
        if (sendQueue && this.upload == null) {
            // The queued captures follow once this one is done.
            uploadQueue = readStore(Storage.openPlaces());
        }
        uploadFromCapture = true;
        startUpload(record, data);
    }

    /** AddressSearch has an answer: the rows of the current step are rebuilt from it. */
    public void refresh() {
        if (!waiting || list == null) {
            return;
        }
        waiting = false;
        AddressSearch search = AddressSearch.getInstance();
        String error = null;
        String[] rows = null;
        switch (search.pendingState) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 50:
            case 51:
                if (search.contactStatus != 0) {
                    error = search.poiText;
                } else if (search.streetNames != null) {
                    rows = new String[search.streetNames.length];
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = search.streetNames[i] + " (" + search.districtNames[i] + ", " + search.cityNames[i] + ")";
                    }
                }
                break;
            case 20:
            case 22:
                if (search.favoriteStatus != 0) {
                    error = search.relayText;
                } else {
                    rows = search.optionLabels;
                }
                break;
            case 23:
                if (search.poiStatus != 0) {
                    error = search.addressText;
                } else {
                    rows = search.contactNames;
                }
                break;
            case 25:
                if (search.mediaStatus != 0) {
                    error = search.errorMessage;
                } else {
                    rows = search.optionNames;
                }
                break;
            case 30:
            case 31:
            case 32:
            case 33:
                if (search.resultStatus == 99) {
                    error = StringResources.getString(664);
                } else if (search.resultStatus != 0) {
                    error = search.responseBody;
                } else if (search.subAddresses == null) {
                    use(new PlaceRecord(search));
                    return;
                } else {
                    entries = new Vector();
                    for (int i = 0; i < search.subAddresses.length; i++) {
                        entries.addElement(search.subAddresses[i]);
                    }
                    showEntries(null);
                    return;
                }
                break;
            case 90:
            case 91:
                if (search.routeStatus != 0) {
                    error = search.infoText;
                } else {
                    use(new PlaceRecord(search.detailRecord));
                    return;
                }
                break;
            case 92:
                if (search.addressStatus != 0) {
                    error = search.homeText;
                } else {
                    entries = readStore(Storage.openSorted(5));
                    showEntries(null);
                    return;
                }
                break;
            case 100:
                if (search.searchStatus != 0) {
                    error = search.resultMessage;
                } else {
                    entries = readStore(Storage.openHistory());
                    showEntries(null);
                    return;
                }
                break;
            default:
                return;
        }
        if (error != null) {
            Dialog.showSimple(error);
            return;
        }
        list.removeAllItems();
        list.addItem(new MenuItem(CMD_SEARCH, StringResources.getString(53)));
        for (int i = 0; rows != null && i < rows.length; i++) {
            list.addItem(new MenuItem(CMD_ENTRY + i, rows[i]));
        }
    }

    /**
     * Loads the route log at path (null: lets the user choose one in the routes folder under
     * title) into routeBytes. With simulate set the drive along it starts at once; otherwise a
     * destination, when given, is routed to.
     */
    public void loadRouteLog(String path, String title, PlaceRecord destination, boolean simulate, boolean offline) {
        if (path == null) {
            routeTitle = title;
            routeDestination = destination;
            routeSimulate = simulate;
            routeOffline = offline;
            FileStore.openBrowser(FileStore.resolvePath("routes", ""), title, 1, this);
            return;
        }
        byte[] log = FileStore.readAll(path);
        if (log == null || log.length < 24 || HttpTransfer.readUnsignedShort(log, 0) != 258) {
            Dialog.showSimple(StringResources.getString(664));
            return;
        }
        routeBytes = log;
        if (simulate) {
            Navigator.getInstance().startPrefetch();
        } else if (destination != null) {
            Navigator.getInstance().startNavigation(null, destination, false, false, offline);
        } else {
            showRouteLogInfo();
        }
    }

    /** Shows the map at the test position (GpsPoller's simulated fix). */
    public void showTestMap() {
        ScreenRouter.showPoint(new IntPoint(GpsPoller.targetLat, GpsPoller.targetLon), -1, false, 0);
    }

    /** Plans a route to the test position. */
    public void showTestRoute() {
        PlaceRecord target = new PlaceRecord();
        target.name = "Test";
        target.location.set(GpsPoller.targetLat, GpsPoller.targetLon);
        Navigator.getInstance().startNavigation(null, target, false, false, false);
    }

    /** The owner form, opened from the settings: tab 0 starts at the name, 2 at the address. */
    public void showOwnerInfo(int tab) {
        ownerFromStartup = false;
        showOwnerForm(tab);
    }

    /** The route profiles (settings item 426). */
    public void openLayers() {
        showPage(2);
    }

    /** Lets the user choose the favourite that preset slot (1 to 4) calls up. */
    public void openPreset(int slot) {
        preset = slot;
        start(SOURCE_PRESET, 0);
    }

    /** The format menu of the captures: 0 photo, 1 video, 2 audio. */
    public void openGeneral(int kind) {
        CaptureScreen.getInstance().showFormatMenu(kind);
    }

    /** Writes the favourites, one per line, to export/favorites.txt. */
    public void exportData() {
        StringBuffer out = new StringBuffer();
        Storage favorites = Storage.openContacts(0);
        PlaceRecord p;
        int count = 0;
        while ((p = favorites.nextRecord()) != null) {
            out.append(p.serialize(true)).append('\n');
            count++;
        }
        byte[] bytes = AppUtil.stringToUtf8Bytes(out.toString());
        String path = FileStore.resolvePath("export", "favorites.txt");
        if (FileStore.writeBytes(path, bytes, 0, bytes.length)) {
            Dialog.showSimple(count + " -> " + path);
        } else {
            Dialog.showSimple(StringResources.getString(664));
        }
    }

    /** Adds the favourites of export/favorites.txt, as exportData writes them. */
    public void importData() {
        byte[] bytes = FileStore.readAll(FileStore.resolvePath("export", "favorites.txt"));
        if (bytes == null) {
            Dialog.showSimple(StringResources.getString(664));
            return;
        }
        String text = AppUtil.utf8ToString(bytes);
        int count = 0;
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            if (end > pos) {
                PlaceRecord p = new PlaceRecord();
                if (p.readFrom(new KeyBuilder(text.substring(pos, end)), true) && p.hasLocation()) {
                    Storage.saveRecent(p);
                    count++;
                }
            }
            pos = end + 1;
        }
        Dialog.showSimple(Integer.toString(count));
    }

    /** Shows the versions of the program, the phone helper and the downloaded packs. */
    public void checkVersion() {
        StringBuffer text = new StringBuffer();
        text.append(DeviceInfo.appName).append(' ').append(DeviceInfo.appVersion);
        text.append("\nHelper: ").append(NavBridge.getVersionLabel());
        text.append("\nGUI: ").append(GuiResources.getInstance().needsUpdate() ? "update" : "ok");
        text.append("\nIME: ").append(InputMethodManager.getInstance().needsDownload() ? "update" : "ok");
        text.append("\nStrings: ").append(StringResources.usesDefault() ? "default" : "ok");
        Dialog.showText(text.toString(), null);
    }

    /** Keeps the latest usable fix for the own-position row. */
    public void onLocationChanged(boolean changed) {
        if (changed) {
            GpsFix2 latest = TrackingController.getInstance().copyCurrentFix();
            if (latest != null) {
                fix = latest;
            }
        }
    }

    public void handleRouteEvent(int source, int purpose) {
        onLocationChanged(true);
        start(source, purpose);
    }

    /** As handleRouteEvent, with the given fix (null: the latest one) as the own position. */
    public void handleRouteUpdate(int source, GpsFix2 fix, int purpose) {
        onLocationChanged(true);
        if (fix != null) {
            this.fix = fix;
        }
        start(source, purpose);
    }

    /** The actions for one place: route, map, favourite, home, work and information. */
    public void showAddressAction(PlaceRecord place, int mode) {
        actionPlace = place;
        actionMode = mode;
        if (actionMenu == null) {
            actionMenu = new ItemList(place.formatSingleLine(), this);
            actionMenu.addItem(new MenuItem(CMD_ROUTE, "Route"));
            actionMenu.addItem(new MenuItem(CMD_SHOW, "Map"));
            actionMenu.addItem(new MenuItem(CMD_FAVORITE, "Favourite"));
            actionMenu.addItem(new MenuItem(CMD_HOME, "Home"));
            actionMenu.addItem(new MenuItem(CMD_WORK, "Work"));
            actionMenu.addItem(new MenuItem(CMD_INFO, "Info"));
        }
        actionMenu.setCaptionKeep(place.formatSingleLine());
        actionMenu.show();
    }

    /** The owner form opened because the stored owner address is incomplete; startup goes on after it. */
    public void showTab(int tab) {
        ownerFromStartup = true;
        showOwnerForm(tab);
    }

    /** Tell a friend: the phone's message editor with a recommendation. */
    public void tellFriend() {
        HttpTransfer.openPlatform("sms:?body=" + HttpTransfer.urlEncodeAll(DeviceInfo.appName + " " + DeviceInfo.shortVersion), 0);
    }

    /** The history, for routing (main menu 379). */
    public void showHistory() {
        start(SOURCE_HISTORY, USE_ROUTE);
    }

    /** Sends the flag-it queue (store 18) one capture after another. */
    public void sendFlagQueue() {
        if (upload != null) {
            return;
        }
        uploadQueue = readStore(Storage.openPlaces());
        uploadFromCapture = false;
        sendNextQueued();
    }

    /** The positions of the followed people (follow-me), on the map (true) or as a list. */
    public void showFollowedPositions(boolean onMap) {
        AddressSearch search = AddressSearch.getInstance();
        source = SOURCE_POI;
        purpose = USE_SHOW;
        list = null;
        search.loadTrackedPositions();
        if (search.addressStatus != 0) {
            Dialog.showSimple(search.homeText);
        } else if (onMap) {
            ScreenRouter.showFavorite(0);
        } else {
            entries = readStore(Storage.openSorted(0));
            showEntries(null);
        }
    }

    /** The route profiles with their travel times (main menu 426). */
    public void showRouteProfiles() {
        showPage(2);
    }

    /** End, number of positions, length and duration of the loaded route log. */
    public void showRouteLogInfo() {
        byte[] log = routeBytes;
        if (log == null) {
            loadRouteLog(null, null, null, false, false);
            return;
        }
        int a = HttpTransfer.readUnsignedByte(log, 22);
        int b = HttpTransfer.readUnsignedByte(log, 23);
        int offset = 24 + a + b;
        int x = 0;
        int y = 0;
        int time = 0;
        int firstTime = 0;
        int points = 0;
        double meters = 0;
        while (offset < log.length) {
            int flag = HttpTransfer.readUnsignedByte(log, offset);
            int nx;
            int ny;
            if (flag > 250) {
                offset++;
                continue;
            }
            if (flag == 250) {
                if (offset + 17 > log.length) {
                    break;
                }
                nx = HttpTransfer.readIntLE(log, offset + 1);
                ny = HttpTransfer.readIntLE(log, offset + 5);
                time = HttpTransfer.readIntLE(log, offset + 13);
                offset += 17;
            } else {
                if (offset + 11 > log.length) {
                    break;
                }
                nx = x + HttpTransfer.readShortSigned(log, offset + 5);
                ny = y + HttpTransfer.readShortSigned(log, offset + 7);
                time += HttpTransfer.readShortSigned(log, offset + 9);
                offset += 11;
            }
            if (points == 0) {
                firstTime = time;
            } else {
                // Coordinates are in 1e-5 degrees, x east and y north: about 1.11 m per unit.
                double dx = (nx - x) * Math.cos(Math.toRadians(ny / 100000.0));
                double dy = ny - y;
                meters += Math.sqrt(dx * dx + dy * dy) * 1.11195;
            }
            x = nx;
            y = ny;
            points++;
        }
        StringBuffer text = new StringBuffer();
        text.append(HttpTransfer.readString(log, 24, a)).append('\n').append(HttpTransfer.readString(log, 24 + a, b));
        text.append("\n\n").append(points).append(" pos.\n");
        text.append(AppUtil.formatDistanceKm((int) meters)).append('\n');
        text.append(DateTime.formatClock((time - firstTime) / 1000, false));
        Dialog.showText(text.toString(), null);
    }

    // Lists

    private void start(int source, int purpose) {
        this.source = source;
        this.purpose = purpose;
        entries = null;
        list = null;
        waiting = false;
        AddressSearch search = AddressSearch.getInstance();
        switch (source) {
            case SOURCE_STORED:
                if (purpose == 3 || purpose == 4) {
                    ScreenRouter.showNavigationTo(purpose);
                    return;
                }
                showStored();
                return;
            case SOURCE_ADDRESS:
                search.clearAddress();
                step = STEP_PLACE;
                showInput(StringResources.getString(236));
                return;
            case SOURCE_POI:
                step = 0;
                showCategories();
                return;
            case SOURCE_CONTACTS:
                showInput(StringResources.getString(245));
                return;
            case SOURCE_ADDON:
                showInput(StringResources.getString(245));
                waiting = true;
                search.startSearch("", true);
                return;
            case SOURCE_HISTORY:
                entries = readStore(Storage.openRecents(0));
                showEntries(null);
                return;
            case SOURCE_PRESET:
                entries = readStore(Storage.openContacts(0));
                showEntries(Storage.findByCategory(preset));
                return;
            case SOURCE_QUEUE:
                entries = readStore(Storage.openPlaces());
                showEntries(null);
                list.addItem(new MenuItem(CMD_SEND_ALL, "Send flag-it queue"));
                return;
            default:
                showStored();
                return;
        }
    }

    /** Home, work, the favourites and the history, with the own position first when known. */
    private void showStored() {
        entries = new Vector();
        if (Storage.homeAddress != null) {
            entries.addElement(Storage.homeAddress);
        }
        if (Storage.workAddress != null) {
            entries.addElement(Storage.workAddress);
        }
        Vector stored = Storage.getAddressList();
        for (int i = 0; i < stored.size(); i++) {
            PlaceRecord p = new PlaceRecord();
            ((ContactSortKey) stored.elementAt(i)).saveTo(p);
            entries.addElement(p);
        }
        showEntries(null);
    }

    /** The POI categories; choosing one asks J2MEPoi.asp for the nearest of them. */
    private void showCategories() {
        app.ADR.MenuItem[] nodes = StringResources.getNodes();
        list = new ItemList(StringResources.getString(239), this);
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            list.addItem(new MenuItem(CMD_ENTRY + i, nodes[i].name));
        }
        list.show();
    }

    /** A list with a text field: CMD_SEARCH sends the typed text for the current step. */
    private void showInput(String caption) {
        list = new ItemList(caption, this);
        list.showFilterBar();
        // Text changes go to the listener instead of filtering the rows.
        list.setFlag(0x20000000, true);
        // Search keeps the list open for the rows of the answer.
        list.setFlag(1, true);
        list.addItem(new MenuItem(CMD_SEARCH, StringResources.getString(53)));
        list.show();
    }

    private void showEntries(PlaceRecord marked) {
        list = new ItemList(StringResources.getString(source == SOURCE_HISTORY ? 379 : 359), this);
        if (fix != null && source == SOURCE_STORED) {
            list.addItem(new MenuItem(CMD_HERE, "My position"));
        }
        for (int i = 0; i < entries.size(); i++) {
            PlaceRecord p = (PlaceRecord) entries.elementAt(i);
            MenuItem row = list.addItem(new MenuItem(CMD_ENTRY + i, p.formatSingleLine()));
            row.checked = marked != null && p.index == marked.index;
        }
        list.show();
    }

    private static Vector readStore(Storage store) {
        Vector v = new Vector();
        PlaceRecord p;
        while ((p = store.nextRecord()) != null) {
            v.addElement(p);
        }
        return v;
    }

    public final void handleEvent(MenuItem item) {
        int code = item.type;
        if (code == CMD_FILE) {
            loadRouteLog(item.label, routeTitle, routeDestination, routeSimulate, routeOffline);
        } else if (code == CMD_FILE_CANCEL) {
            ScreenRouter.restoreScreen();
        } else if (code == CMD_SAVE || code == CMD_CANCEL) {
            closeOwnerForm(code == CMD_SAVE);
        } else if (indexOfCommand(code) >= 0) {
            // Page 2 opened without an owner: the guidance screen picks the profile.
            ScreenRouter.setGuidanceMode(false);
            ScreenRouter.getCurrentScreen().handleEvent(item);
        } else if (code >= CMD_ROUTE && code <= CMD_INFO) {
            applyAction(code);
        } else if (code == CMD_SEARCH) {
            search(list.getFieldText());
        } else if (code == CMD_HERE) {
            PlaceRecord here = new PlaceRecord();
            here.name = item.label;
            fix.position.copyTo(here.location);
            use(here);
        } else if (code == CMD_SEND_ALL) {
            sendFlagQueue();
        } else if (code == CMD_BACK) {
            back();
        } else if (code >= CMD_ENTRY && code < CMD_BACK) {
            // 16001 and up are the list's own notices, not rows.
            choose(code - CMD_ENTRY);
        }
    }

    /** Sends the typed text for the current step of the address input, or as contact or POI name. */
    private void search(String text) {
        AddressSearch search = AddressSearch.getInstance();
        waiting = true;
        if (source == SOURCE_CONTACTS || source == SOURCE_ADDON) {
            search.startSearch(text, source == SOURCE_ADDON);
        } else if (step == STEP_PLACE) {
            search.requestByText(text);
        } else if (step == STEP_STREET) {
            search.requestByStreet(text);
        } else {
            search.countryName = text;
            search.requestAddress();
        }
    }

    private void choose(int index) {
        AddressSearch search = AddressSearch.getInstance();
        if (entries != null) {
            PlaceRecord p = (PlaceRecord) entries.elementAt(index);
            if (source == SOURCE_PRESET) {
                Storage.setRecordFlag(p.index, preset);
                ScreenRouter.restoreScreen();
            } else if ((source == SOURCE_CONTACTS || source == SOURCE_ADDON) && !p.hasLocation()) {
                // A contact's address ("Street 12", town, country) is looked up first.
                p.splitCityType();
                waiting = true;
                search.requestFor(p, 30);
            } else {
                use(p);
            }
            return;
        }
        if (source == SOURCE_POI && step == 0) {
            search.selectedAddress = StringResources.getNodes()[index];
            search.mainCategory = search.selectedAddress.wire_id;
            search.selectedNumber = 0;
            search.poiMode = 0;
            if (fix != null) {
                search.anchorAddress = new PlaceRecord();
                fix.position.copyTo(search.anchorAddress.location);
            } else {
                search.anchorAddress = null;
            }
            waiting = true;
            search.requestPois();
            return;
        }
        switch (search.pendingState) {
            case 20:
            case 22:
                search.setCity(search.optionLabels[index], search.optionIds[index]);
                search.setDistrictName(search.optionValues[index]);
                step = STEP_NUMBER;
                showInput(search.optionLabels[index]);
                return;
            case 23:
                search.countryName = search.contactNames[index];
                waiting = true;
                search.requestAddress();
                return;
            case 25:
                search.selectRoute(index);
                use(new PlaceRecord(search));
                return;
            default:
                search.setAddressParts(search.streetNames[index], search.streetCodes[index], 0, index);
                search.selectContact(index);
                search.setCountry("");
                step = STEP_STREET;
                showInput(search.streetNames[index]);
                return;
        }
    }

    /** One step back in the address input, or out of the chooser. */
    private void back() {
        if (source == SOURCE_ADDRESS && step > STEP_PLACE) {
            step--;
            showInput(StringResources.getString(236));
            return;
        }
        if (purpose == USE_CAPTURE) {
            CaptureScreen.getInstance().saveWithInfo(true, null, null);
            return;
        }
        list = null;
        ScreenRouter.restoreScreen();
    }

    /** Applies the purpose of the chooser to the chosen place. */
    private void use(PlaceRecord place) {
        list = null;
        switch (purpose) {
            case USE_SHOW:
                if (source == SOURCE_QUEUE) {
                    ScreenRouter.showPoint(place.location, -1, false, 0);
                } else {
                    ScreenRouter.showAddressOnMap(place, 0);
                }
                return;
            case USE_ROUTE:
                ScreenRouter.startRoute(null, place, false);
                return;
            case USE_CAPTURE:
                CaptureScreen.getInstance().saveWithInfo(false, place, fix);
                return;
            default:
                showAddressAction(place, purpose);
                return;
        }
    }

    private void applyAction(int code) {
        PlaceRecord place = PlaceRecord.copyOf(actionPlace);
        switch (code) {
            case CMD_ROUTE:
                ScreenRouter.startRoute(null, place, false);
                break;
            case CMD_SHOW:
                ScreenRouter.showAddressOnMap(place, actionMode);
                break;
            case CMD_FAVORITE:
                place.index = -1;
                Storage.saveRecent(place);
                ScreenRouter.restoreScreen();
                break;
            case CMD_HOME:
                Storage.homeAddress = place;
                Storage.saveHomeWork();
                ScreenRouter.restoreScreen();
                break;
            case CMD_WORK:
                Storage.workAddress = place;
                Storage.saveHomeWork();
                ScreenRouter.restoreScreen();
                break;
            default:
                Dialog.showText(place.formatLong(), null);
                break;
        }
    }

    // Owner form

    private void showOwnerForm(int tab) {
        PlaceRecord owner = Storage.ownerProfile;
        if (ownerForm == null) {
            ownerForm = new Form2(309, 1, this);
            for (int i = 0; i < OWNER_FIELDS.length; i++) {
                ownerForm.addTextField(OWNER_FIELDS[i], OWNER_LABELS[i]);
            }
        }
        String[] values = {owner.name, owner.displayName, owner.key, owner.company, owner.firstName, owner.phone, owner.email2};
        for (int i = 0; i < OWNER_FIELDS.length; i++) {
            ownerForm.setItemText(OWNER_FIELDS[i], values[i], 0, 64);
        }
        ownerForm.focusItem(OWNER_FIELDS[tab == 2 ? 1 : 0]);
        ownerForm.show();
    }

    private void closeOwnerForm(boolean save) {
        if (save) {
            PlaceRecord owner = Storage.ownerProfile;
            owner.name = ownerForm.getItemText(OWNER_FIELDS[0]);
            owner.displayName = ownerForm.getItemText(OWNER_FIELDS[1]);
            owner.key = ownerForm.getItemText(OWNER_FIELDS[2]);
            owner.company = ownerForm.getItemText(OWNER_FIELDS[3]);
            owner.firstName = ownerForm.getItemText(OWNER_FIELDS[4]);
            owner.phone = ownerForm.getItemText(OWNER_FIELDS[5]);
            owner.email2 = ownerForm.getItemText(OWNER_FIELDS[6]);
            Storage.saveOwnerProfile();
        }
        if (ownerFromStartup) {
            ownerFromStartup = false;
            CMidlet.runStartupStep();
        } else {
            ScreenRouter.restoreScreen();
        }
    }

    // Uploads

    private void sendNextQueued() {
        while (uploadQueue != null && uploadQueue.size() > 0) {
            PlaceRecord record = (PlaceRecord) uploadQueue.elementAt(0);
            uploadQueue.removeElementAt(0);
            byte[] data = FileStore.readAll(record.extra);
            if (data != null) {
                startUpload(record, data);
                return;
            }
        }
        uploadQueue = null;
    }

    private void startUpload(PlaceRecord record, byte[] data) {
        if (data == null) {
            finishUpload(StringResources.getString(664));
            return;
        }
        StringBuffer query = new StringBuffer();
        query.append("n=").append(HttpTransfer.urlEncodeAll(record.name));
        query.append("&f=").append(HttpTransfer.urlEncodeAll(record.extra != null ? FileStore.getFileName(record.extra) : ""));
        query.append("&x=").append(record.location.getX());
        query.append("&y=").append(record.location.getY());
        uploadRecord = record;
        upload = new HttpTransfer(UPLOAD_URL, query.toString(), true, this);
        upload.setPostData(data, 0, data.length);
        upload.startRequest();
    }

    public final int processResponse(HttpTransfer request) {
        return request == upload ? 0 : -1;
    }

    public final void onDone(HttpTransfer request, int result) {
        if (request != upload) {
            return;
        }
        upload = null;
        PlaceRecord record = uploadRecord;
        uploadRecord = null;
        if (result == 0) {
            // A sent capture that waited in the queue leaves it.
            if (record.index >= 0) {
                Storage.removeFavorite(record.index);
            }
            finishUpload(null);
        } else {
            // A capture file that could not be sent waits in the queue.
            if (record.index < 0 && record.extra != null) {
                Storage.saveFavorite(record);
            }
            finishUpload(request.getFullErrorText());
        }
    }

    public final boolean onProgress(HttpTransfer request, int result, int attempt) {
        return true;
    }

    private void finishUpload(String error) {
        if (uploadFromCapture) {
            uploadFromCapture = false;
            CaptureScreen.getInstance().onSaveResult(error);
        }
        sendNextQueued();
    }

    /** A place picked on the map while the chooser waits for one: the purpose is applied to it. */
    public void pickAddress(PlaceRecord place) {
        use(place);
    }

    /** Back from the map to the chooser's list, built again from its source. */
    public void returnToList() {
        start(source, purpose);
    }

    /** Calls the phone number of a place found on the map. */
    public void showContact(PlaceRecord place) {
        HttpTransfer.openPlatform("tel:" + place.phone, 0);
    }
}
