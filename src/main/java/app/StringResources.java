/*
 * Serves localized strings, help texts, zones, menu nodes, list entries and addresses from one
 * packed data file, and runs the flow that downloads and installs another language pack. The file
 * is a 76-byte header followed by 16 sections. validateHeader records each section's size and
 * offset, initialize reads the string index and zone table, and most lookups decode their section
 * on first use and cache the result. loadStrings tries three sources in order: a configured
 * resource file, record stores filled by an earlier download, then the bundled resource. A
 * download is started from the language list or a dialog, and its body is streamed into record
 * stores on the HttpTransfer callback; onLoadFinished then reloads the data or reports the error
 * in a dialog whose result returns to onDialogResult.
 */
package app;

import app.ADR.MenuItem;
import app.ADR.PlaceRecord;
import app.ADR.Zone;
import app.IO.HttpTransfer;
import app.IO.SmsListener;
import app.UI.DialogListener;
import app.UI.ItemListener;
import app.UI.Dialog;
import app.UI.ItemList;

public final class StringResources implements SmsListener, DialogListener, ItemListener {
    /**
     * Paired by index with nodeNames: both tables supply the children of the debug node 9999 built
     * in loadChildren, whose child count is nodeNames.length.
     */
    private static final int[] nodeCodes = { 258, 257, 259, 513, 515 };
    private static final String[] nodeNames = { "elektra station", "gas station", "water station", "gas afsluiter", "water afsluiter" };
    /**
     * Filled from header bytes 14..21 each time validateHeader accepts a header.
     */
    public static String appName;
    /**
     * Created lazily by getInstance; the static accessors all delegate to this one object.
     */
    private static StringResources instance;
    private String language;
    private HttpTransfer loader;
    private HttpTransfer helpLoader;
    /**
     * Either a complete data file, with every section inline after the header, or only the 76-byte
     * header, in which case readSection fetches the sections from record stores.
     */
    private byte[] dataBytes;
    private boolean loaded;
    private boolean remoteEnabled;
    private boolean blocking;
    /**
     * Starts true so lookups give empty results until loadStrings or a download has loaded data.
     */
    private boolean disabled = true;
    private boolean useDefault;
    /**
     * Set only when loadStrings fell back to the bundled file after the record store gave nothing,
     * or when a blocking download finished; onHelpRequested uses it to decide whether to ask the
     * user.
     */
    private boolean ready;
    private int stringTotal;
    private int helpCount;
    private int entryCount;
    private int menuCount;
    private int zoneCount;
    private int nodeCount;
    private int addressCount;
    private Zone[] zones;
    private PlaceRecord[] addresses;
    private String appId;
    private boolean localCopy;
    /**
     * Section 0: three bytes per string, a 2-byte offset and a 1-byte length, followed directly by
     * the string text when the data is not paged.
     */
    private byte[] stringIndex;
    private byte[] helpBytes;
    private boolean paged;
    /**
     * Per-id cache of decoded strings, reallocated by initialize so that strings from an earlier
     * file are dropped.
     */
    private String[] strings;
    /**
     * Per-id cache of decoded help texts, allocated by initialize with helpCount slots.
     */
    private char[][] helpTexts;
    private boolean fromFile;
    public static ItemList helpMenu;
    public MenuItem[] nodes;
    public MenuItem topNode;
    /**
     * The cached* fields remember only the last lookup of each kind; the finders treat id 0 as
     * "none", so the 0 written by initialize can never produce a cache hit.
     */
    private int cachedId;
    private int cachedItemId;
    private int cachedItemParent;
    private int cachedNodeId;
    private int cachedNodeParent;
    private String cachedNodeName;
    private String cachedItemName;
    /**
     * Language code picked for download, and the key matchOrAddMenuItems looks up; null means the
     * confirm dialog was opened without a choice.
     */
    private String selected;
    private String selectedName;
    private boolean updating;
    /**
     * Besides its menu role, onLoadFinished reuses this as the success flag of the last download.
     */
    private boolean fromMenu;
    /**
     * True when the flow was entered during startup, so closing must continue startup (or exit)
     * instead of just dismissing the screen.
     */
    private boolean exitOnFinish;
    private Dialog dialog;
    private Dialog progressDialog;
    /**
     * Guards the lazy decoding in loadString and loadHelpText, which both read shared sections and
     * write to the caches.
     */
    private Object lock = new Object();
    /**
     * Sixteen entries each, filled by validateHeader from the header's size table; the offsets are
     * cumulative from byte 76.
     */
    private int[] sectionSizes;
    private int[] sectionOffsets;
    /**
     * Receives progress only in blocking mode; onLoadFinished clears it.
     */
    private SmsListener listener;

    public StringResources() {
        this.sectionSizes = new int[16];
        this.sectionOffsets = new int[16];
    }

    /**
     * Saves the answer to the section 8 dialog in Storage.showCompass. Only when the dialog was
     * opened during startup does it continue startup (accepted) or quit the app (declined).
     */
    private void applyHelpState(boolean enabled) {
        Storage.showCompass = enabled;
        Storage.saveSettings();
        if (this.exitOnFinish) {
            if (enabled) {
                CMidlet.runStartupStep();
            } else {
                CMidlet.exit();
            }
        }
    }

    public static boolean populateItems(ItemList itemList, int flags) {
        return getInstance().addFilteredItems(itemList, flags);
    }

    /**
     * Section 5 holds entryCount records: five bytes (three string lengths, the item flags, and
     * level + 1), then three UTF-8 strings. The first string becomes the item's detail, the second
     * its caption and the third its subtitle. An entry is added only if its flags share a bit with
     * the requested mask; for example, mask 2 takes an entry with flags 3 but skips one with flags
     * 4. Truncated data throws inside the loop, which returns false, but items already added stay
     * in the list.
     */
    private boolean addFilteredItems(ItemList itemList, int flags) {
        byte[] data = readSection(5);
        if (data == null) {
            return false;
        }

        int pos = 0;
        try {
            for (int i = 0; i < this.entryCount; i++) {
                int nameLen = data[pos++] & 0xFF;
                int detailLen = data[pos++] & 0xFF;
                int subtitleLen = data[pos++] & 0xFF;
                int itemFlags = data[pos++] & 0xFF;
                // A stored level byte of 0 gives -1.
                int level = (data[pos++] & 0xFF) - 1;
                String detail = AppUtil.utf8ToString(data, pos, nameLen);
                String name = AppUtil.utf8ToString(data, pos + nameLen, detailLen);
                String subtitle = AppUtil.utf8ToString(data, pos + nameLen + detailLen, subtitleLen);
                pos += nameLen + detailLen + subtitleLen;

                if ((itemFlags & flags) != 0) {
                    // Ids from 9000 upward land in the range that handleEvent treats as list
                    // entries.
                    app.UI.MenuItem item = new app.UI.MenuItem(9000 + i, -1, name, level, 2, detail, itemFlags);
                    // The list may hand back its own instance, so the subtitle is set on the
                    // returned item.
                    item = itemList.addItem(item);
                    item.subtitle = subtitle;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * Section 4 holds menuCount records: name length, detail length and level + 1, then the name
     * and detail strings. In match mode it finds the record whose name equals the selected code
     * and stores that record's detail as the display name. Otherwise it fills the help menu, where
     * the caption is the detail and the item detail is the code, which is what handleEvent later
     * reads back. Reaching the end without a match still returns true; only missing or truncated
     * data returns false.
     */
    private boolean matchOrAddMenuItems(boolean matchOnly) {
        byte[] data = readSection(4);
        if (data == null) {
            return false;
        }

        int pos = 0;
        try {
            for (int i = 0; i < this.menuCount; i++) {
                int nameLen = data[pos++] & 0xFF;
                int detailLen = data[pos++] & 0xFF;
                int level = (data[pos++] & 0xFF) - 1;
                String name = AppUtil.utf8ToString(data, pos, nameLen);
                String detail = AppUtil.utf8ToString(data, pos + nameLen, detailLen);
                pos += nameLen + detailLen;

                if (matchOnly) {
                    // Needs selected to be non-null; onLoadFinished calls this only after a
                    // download started for a chosen code.
                    if (this.selected.equals(name)) {
                        this.selectedName = detail;
                        return true;
                    }
                } else {
                    helpMenu.addItem(new app.UI.MenuItem(9000 + i, detail, level, 2, name));
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * Clearing selected makes result 22 open the language menu instead of downloading, and lets
     * result 23 close the flow.
     */
    private void showConfirmDialog() {
        this.exitOnFinish = true;
        this.selected = null;
        Dialog.createFromString(
            getString(161),
            getString(163),
            1025,
            this
        );
    }

    /**
     * If the data has section 8 text and the user has not accepted it yet, that text is shown
     * first, with exitAfter set so the answer continues startup or quits.
     */
    public final void onBackPressed() {
        if (hasSection8() && !Storage.showCompass) {
            openDialog(true);
        } else {
            CMidlet.runStartupStep();
        }
    }

    /**
     * The dialog appears only on older OS versions while Storage.showHints is unset; exitWithCode
     * sets that flag, so the dialog is shown until the user answers it once.
     */
    public final void onExitRequested() {
        if (!Storage.showHints && DeviceInfo.isOldOs) {
            Dialog.createFromString(getString(619), "", 1039, this);
        } else {
            CMidlet.runStartupStep();
        }
    }

    @Override
    public final void handleEvent(app.UI.MenuItem item) {
        // List entries carry ids 9000 + record index. Picking one downloads at once during
        // startup, when no language is stored, or when a different language is picked. Picking the
        // current language first asks for confirmation.
        if (item.type >= 9000 && item.type < 9999) {
            this.selectedName = item.getCaption(true);
            this.selected = item.detail;
            if (this.selected == null) {
                return;
            }
            if (this.exitOnFinish || this.language == null || !this.selected.equals(this.language)) {
                startDownload();
                return;
            }
            // The result of this dialog comes back through onDialogResult, where 22 starts the
            // download because selected is set.
            Dialog.createFromString(
                new StringBuffer().append((char) 5).append(this.selectedName).append((char) 6).append('\n').append(getString(147)).toString(),
                getString(163),
                1025,
                this
            );
            return;
        }

        switch (item.type) {
            // 21 and 16001 both leave the screen; 160 is the bundled-language entry that
            // showHelpMenu adds first.
            case 21:
            case 16001:
                handleBack();
                break;
            case 160:
                switchToBundled();
                break;
        }
    }

    /**
     * After a successful change (fromMenu) it optionally resets every screen so they rebuild with
     * the new strings, then leaves. Otherwise it only moves the menu selection back to the stored
     * language.
     */
    private void handleClose(boolean restart) {
        if (this.fromMenu) {
            if (restart) {
                ScreenRouter.resetAll(false);
            }
            handleBack();
        } else {
            updateHelpMenu();
        }
    }

    private void handleBack() {
        if (this.exitOnFinish) {
            CMidlet.runStartupStep();
        } else if (this.updating) {
            ScreenRouter.dismissCurrent();
        }
    }

    /**
     * Result 0 counts as success only if data is present. In blocking mode it just records the
     * outcome and wakes the thread waiting in loadSynchronously. On failure it discards the
     * partial data, clears the record written by loadDataFile if any, and reloads strings from
     * whatever source remains before showing an error, so later lookups still work. On success it
     * may start the GUI resource download, looks up the display name, and reports success.
     */
    private void onLoadFinished(HttpTransfer transfer, int result) {
        StringBuffer sb = new StringBuffer();
        this.fromMenu = result == 0;
        if (this.dataBytes == null) {
            this.fromMenu = false;
        }

        this.loader = null;
        this.listener = null;
        this.disabled = false;
        this.ready = false;
        this.fromFile = false;

        if (this.blocking) {
            this.disabled = !this.fromMenu;
            this.ready = true;
            // notifyAll needs this object's monitor, which loadSynchronously releases only while
            // it waits.
            synchronized (this) {
                notifyAll();
            }
            // Returns before the progress dialog is closed, because none is created in blocking
            // mode.
            return;
        }

        if (!this.fromMenu) {
            clearData();
            // localCopy is set only once loadDataFile has begun writing, so record 1 holds a
            // header whose sections may be incomplete.
            if (this.localCopy) {
                Storage.clearRecord(1, 1);
            }
            loadStrings();
            Storage.reopenStore(1);
            sb.append((char) 5).append(this.selectedName).append((char) 6).append('\n');
            // 10012 uses the transfer's default error text, 10002 and 10013 have their own
            // strings, and any other code shows the transfer's full error.
            if (result == 10012) {
                sb.append(HttpTransfer.getDefaultErrorText());
                Dialog.showWithFlags(sb.toString(), 18, this);
            } else {
                if (result == 10002) {
                    sb.append(getString(165));
                } else if (result == 10013) {
                    sb.append(getString(166));
                } else {
                    sb.append(getString(167)).append(":\n\n").append(transfer.getFullErrorText());
                }
                Dialog.showText(sb.toString(), this);
            }
        } else {
            Storage.reopenStore(1);
            if (this.remoteEnabled) {
                GuiResources.getInstance().download(this);
            }
            // Looks up the downloaded code in section 4 of the newly loaded data to get its
            // display name for the message.
            matchOrAddMenuItems(true);
            sb.append((char) 5).append(this.selectedName).append((char) 6).append('\n').append(getString(168));
            Dialog.createFromString(sb.toString(), getString(163), 768, this);
        }
        this.progressDialog.close();
        this.progressDialog = null;
    }

    /**
     * On success the whole body read by readHelpBytes is decoded as UTF-8; otherwise the
     * transfer's error text is shown instead.
     */
    private void onHelpLoaded(HttpTransfer transfer, int result) {
        String text = result != 0 ? transfer.getFullErrorText() :
            AppUtil.utf8ToString(this.helpBytes, 0, this.helpBytes.length);
        Dialog.createFromString(text, null, 0, null);
    }

    public static Zone[] getZones() {
        return getInstance().zones;
    }

    public static String getZoneName(int id, boolean wide) {
        return getInstance().findZoneName(id, wide);
    }

    public static int getZoneValue(int id) {
        return getInstance().findZoneValue(id);
    }

    /**
     * A zone record stores its id in the height field and its value in width; 0 is returned both
     * for an unknown id and when no data is loaded.
     */
    private int findZoneValue(int id) {
        if (this.disabled || !this.loaded) {
            return 0;
        }
        int index = indexOfZone(id);
        return index < 0 ? 0 : this.zones[index].width;
    }

    public static int findZoneId(String name, boolean wide) {
        return getInstance().searchZoneId(name, wide);
    }

    /**
     * Case-insensitive exact match on the long name (wide) or the short name, returning the
     * matching zone's id from its height field, or -1. If two zones share a name, the first in
     * section order wins.
     */
    private int searchZoneId(String name, boolean wide) {
        if (this.disabled || !this.loaded || name == null) {
            return -1;
        }
        String upper = name.toUpperCase();
        if (wide) {
            for (int i = 0; i < this.zones.length; i++) {
                if (this.zones[i].author.toUpperCase().equals(upper)) {
                    return this.zones[i].height;
                }
            }
        } else {
            for (int i = 0; i < this.zones.length; i++) {
                if (this.zones[i].titleText.toUpperCase().equals(upper)) {
                    return this.zones[i].height;
                }
            }
        }
        return -1;
    }

    /**
     * Linear scan over the zone table built by loadZones; the table is small enough that no map is
     * kept.
     */
    private int indexOfZone(int id) {
        if (this.disabled || !this.loaded) {
            return -1;
        }
        for (int i = 0; i < this.zones.length; i++) {
            if (this.zones[i].height == id) {
                return i;
            }
        }
        return -1;
    }

    public static Zone getZone(int id) {
        return getInstance().loadZone(id);
    }

    /**
     * Unlike its siblings this checks only disabled, but indexOfZone also returns -1 while nothing
     * is loaded, so the result is "??" either way.
     */
    private String findZoneName(int id, boolean wide) {
        if (this.disabled) {
            return "??";
        }
        int index = indexOfZone(id);
        if (index < 0) {
            return "??";
        }
        if (wide) {
            return this.zones[index].author;
        }
        return this.zones[index].titleText;
    }

    /**
     * Section 8 holds one UTF-8 text; without that section the dialog gets an empty string.
     */
    private String readSection8() {
        byte[] data = readSection(8);
        if (data == null) {
            return "";
        }
        return AppUtil.utf8ToString(data, 0, data.length);
    }

    private static String readAppStringsVersion() {
        return CMidlet.instance.getAppProperty("AppStringsVersion");
    }

    public static char[] getHelpText(int id, boolean legacy) {
        return getInstance().loadHelpText(id);
    }

    /**
     * Ids are 1-based. Section 1 starts with a 2-byte offset per help text; unpaged, the texts
     * follow that table, so a text lies at offset + 2 * helpCount, and the text ends at a zero
     * byte or at the end of the data. For example, with helpCount 20, id 3 reads the entry at
     * bytes 4..5; an offset of 100 means the text starts at byte 140. Paged, the offset divided by
     * 1024 selects section 48 + n and the remainder is the position inside it.
     */
    private char[] loadHelpText(int id) {
        if (this.disabled || !this.loaded || id < 1 || id > this.helpCount) {
            return null;
        }

        int index = id - 1;
        int offset = 0;
        int length = 0;
        byte[] data = null;

        // A cache hit skips the lock; texts are only ever added, never replaced.
        char[] cached = this.helpTexts == null ? null : this.helpTexts[index];
        if (cached != null) {
            return cached;
        }

        String text;
        synchronized (this.lock) {
            try {
                byte[] index_ = readSection(1);
                if (index_ == null) {
                    return null;
                }

                // a help id without text falls back to help id 14 once
                int retryIndex = index;
                for (int attempt = 0; attempt < 2; attempt++) {
                    offset = 0;
                    length = 0;
                    data = null;

                    if (retryIndex >= 0 && retryIndex < this.helpCount) {
                        int entryOffset = HttpTransfer.readUnsignedShort(index_, 2 * retryIndex);
                        if (this.paged) {
                            int sectionIndex = entryOffset / 1024;
                            offset = entryOffset % 1024;
                            data = readSection(48 + sectionIndex);
                            if (data == null) {
                                return null;
                            }
                        } else {
                            offset = entryOffset + (this.helpCount << 1);
                            data = index_;
                        }
                        while (offset + length < data.length && data[offset + length] != 0) {
                            length++;
                        }
                    }
                    if (length != 0) {
                        break;
                    }
                    if (attempt == 0 && id != 14) {
                        // index is reassigned too, so the fallback text is cached in slot 13
                        // rather than the requested slot.
                        index = 13;
                        retryIndex = 13;
                        continue;
                    }
                    // Reached when neither the id nor the fallback has text, and also when id 14
                    // itself is empty.
                    return new StringBuffer("HelpID: ").append(id).toString().toCharArray();
                }

                text = AppUtil.utf8ToString(data, offset, length);
                char[] result = text.toCharArray();
                this.helpTexts[index] = result;
                return result;
            } catch (Throwable e) {
                return null;
            }
        }
    }

    public static MenuItem getNodeById(int id) {
        return getInstance().findNodeById(id);
    }

    /**
     * Matches on wire_id, the id byte from section 6 (or 9999 for the debug node); nodes is null
     * until loadNodes succeeds.
     */
    private int indexOfNode(int id) {
        if (this.nodes == null) {
            return -1;
        }
        for (int i = 0; i < this.nodes.length; i++) {
            if (this.nodes[i].wire_id == id) {
                return i;
            }
        }
        return -1;
    }

    public static MenuItem[] getNodes() {
        return getInstance().nodeArray();
    }

    public static int getNodeParent(int id) {
        return getInstance().findNodeParent(id);
    }

    /**
     * The parent is the node's index field, the stored level byte minus one. Results, including -1
     * for unknown ids or failed loads, are cached for the last id asked.
     */
    private int findNodeParent(int id) {
        if (id == 0) {
            return -1;
        }
        if (this.cachedNodeId == id) {
            return this.cachedNodeParent;
        }
        int parent = -1;
        if (loadNodes()) {
            int index = indexOfNode(id);
            if (index >= 0) {
                parent = this.nodes[index].index;
            }
        }
        this.cachedNodeId = id;
        this.cachedNodeParent = parent;
        return parent;
    }

    public static String getNodeName(int id) {
        return getInstance().findNodeName(id);
    }

    /**
     * An unknown id yields its number in parentheses, for example "(42)"; a failed node load
     * yields an empty string. Both are cached like a real name.
     */
    private String findNodeName(int id) {
        if (id == 0) {
            return "";
        }
        if (this.cachedId == id && this.cachedNodeName != null) {
            return this.cachedNodeName;
        }
        String name;
        if (!loadNodes()) {
            name = "";
        } else {
            int index = indexOfNode(id);
            if (index < 0) {
                name = new StringBuffer().append('(').append(id).append(')').toString();
            } else {
                name = this.nodes[index].name;
            }
        }
        this.cachedId = id;
        this.cachedNodeName = name;
        return name;
    }

    private MenuItem[] nodeArray() {
        if (!loadNodes()) {
            return null;
        }
        return this.nodes;
    }

    private MenuItem findNodeById(int id) {
        if (!loadNodes()) {
            return null;
        }
        int index = indexOfNode(id);
        if (index < 0) {
            return null;
        }
        return this.nodes[index];
    }

    public static String getItemName(int parentId, int id) {
        return getInstance().findItemName(parentId, id);
    }

    /**
     * Decodes the parent's children through loadChildren and looks up id among them. A missing
     * parent or child gives "(parentId,id)", for example "(4,7)". Only the single last pair is
     * cached.
     */
    private String findItemName(int parentId, int id) {
        if (parentId == 0 || id == 0) {
            return "";
        }
        if (this.cachedItemParent == parentId && this.cachedItemId == id) {
            return this.cachedItemName;
        }
        String name;
        if (!loadNodes()) {
            name = "";
        } else {
            MenuItem parent = loadChildren(parentId);
            if (parent == null) {
                name = new StringBuffer().append('(').append(parentId).append(',').append(id).append(')').toString();
            } else {
                int index = parent.indexOfId(id);
                if (index < 0) {
                    name = new StringBuffer().append('(').append(parentId).append(',').append(id).append(')').toString();
                } else {
                    name = parent.children[index].name;
                }
            }
        }
        this.cachedItemParent = parentId;
        this.cachedItemId = id;
        this.cachedItemName = name;
        return name;
    }

    public static String getZoneString(int zoneId, int entryId, boolean flag) {
        return getInstance().findZoneString(zoneId, entryId);
    }

    /**
     * zone.offsets holds each entry's code byte from section 2, so this maps an entry code to its
     * name and gives "" for an unknown code or zone.
     */
    private String findZoneString(int zoneId, int entryId) {
        if (this.disabled || !this.loaded) {
            return "";
        }
        Zone zone = loadZone(zoneId);
        if (zone == null) {
            return "";
        }
        for (int i = 0; i < zone.offsets.length; i++) {
            if (zone.offsets[i] == entryId) {
                return zone.names[i];
            }
        }
        return "";
    }

    /**
     * A zone's entries are decoded only when first needed. itemCount is the byte offset of its
     * records in section 2 and size is their count; each record is a code byte, a name length byte
     * and the UTF-8 name. On failure names is reset to null so the next call tries again, while a
     * zone with no entries gets empty arrays without reading the section.
     */
    private Zone loadZone(int id) {
        int index = indexOfZone(id);
        if (index < 0) {
            return null;
        }
        Zone zone = this.zones[index];
        if (zone.names != null) {
            return zone;
        }
        int offset = zone.itemCount;
        int count = zone.size;
        zone.names = new String[count];
        zone.offsets = new int[count];
        zone.lengths = new int[count];
        if (count > 0) {
            byte[] data = readSection(2);
            if (data == null) {
                zone.names = null;
                return null;
            }
            try {
                for (int i = 0; i < count; i++) {
                    int code = data[offset++] & 0xFF;
                    int nameLen = data[offset++] & 0xFF;
                    String name = AppUtil.utf8ToString(data, offset, nameLen);
                    offset += nameLen;
                    zone.names[i] = name;
                    zone.offsets[i] = code;
                    zone.lengths[i] = -1;
                }
            } catch (RuntimeException e) {
                zone.names = null;
                return null;
            }
        }
        return zone;
    }

    private static String readStoredLanguage() {
        // Record 0 of store 1 holds the code of the installed language; selectLanguage writes it.
        return Storage.readString(1, 0);
    }

    public static String getString(int id) {
        return getInstance().loadString(id);
    }

    public static String getAppId() {
        return getInstance().appId;
    }

    /**
     * Synchronized so two threads cannot create separate instances.
     */
    public static synchronized StringResources getInstance() {
        if (instance == null) {
            instance = new StringResources();
        }
        return instance;
    }

    /**
     * Ids are 1-based, and 11111 is mapped to id 13. Each index entry is three bytes; unpaged, the
     * text follows the whole index. For example, with stringTotal 500, id 10 reads bytes 27..29;
     * an offset of 40 with length 12 decodes bytes 1540..1551. Paged, the offset divided by 1024
     * picks section 16 + n. Failures return "---", but a missing paged block returns null.
     */
    private String loadString(int id) {
        if (this.disabled || !this.loaded) {
            return "";
        }
        if (id == 11111) {
            id = 13;
        }
        id--;
        if (id < 0 || id >= this.stringTotal) {
            return "";
        }
        if (this.strings == null) {
            return "";
        }
        // A cache hit needs no lock; the slot is written once, after decoding.
        String result = this.strings[id];
        if (result != null) {
            return result;
        }

        synchronized (this.lock) {
            try {
                int offset = HttpTransfer.readUnsignedShort(this.stringIndex, 3 * id);
                int length = HttpTransfer.readUnsignedByte(this.stringIndex, 3 * id + 2);

                byte[] dataArray;
                int realOffset;
                if (!this.paged) {
                    realOffset = offset + 3 * this.stringTotal;
                    dataArray = this.stringIndex;
                } else {
                    int blockIndex = offset / 1024;
                    realOffset = offset % 1024;
                    dataArray = readSection(16 + blockIndex);
                    if (dataArray == null) {
                        return null;
                    }
                }

                // length 255 marks a zero-terminated string
                if (length == 255) {
                    length = 0;
                    while (dataArray[realOffset + length] != 0) {
                        length++;
                    }
                }

                result = AppUtil.utf8ToString(dataArray, realOffset, length);
                this.strings[id] = result;
                return result;
            } catch (Throwable e) {
                return "---";
            }
        }
    }

    public static MenuItem getNode(int id) {
        return getInstance().loadChildren(id);
    }

    /**
     * Children are built on first request and kept on the node. node.flags, set by loadNodes, is
     * the byte offset in section 6 where that node's child records begin; each record is a 2-byte
     * id, a name length, level + 1 and the name. Node 255 is additionally remembered as topNode.
     * Any read failure clears children so a later call retries.
     */
    private MenuItem loadChildren(int parentId) {
        if (parentId == 255 && this.topNode != null) {
            return this.topNode;
        }
        if (!loadNodes()) {
            return null;
        }
        int index = indexOfNode(parentId);
        if (index < 0) {
            return null;
        }
        MenuItem parent = this.nodes[index];
        if (parent.children == null) {
            parent.children = new MenuItem[parent.childCount];
            if (parent.childCount > 0) {
                int childIndex = 0;

                if (parentId == 9999) {
                    // the debug node's children come from the fixed tables
                    MenuItem parent2 = parent;
                    for (int i = 0; i < parent2.childCount; i++) {
                        MenuItem child = new MenuItem();
                        parent.children[childIndex++] = child;
                        child.parent = parent2;
                        child.wire_id = nodeCodes[i];
                        child.name = nodeNames[i];
                        child.index = -1;
                    }
                } else {
                    // a hidden node collects the children of all nodes ordered under it
                    try {
                        for (int i = 0; i < this.nodes.length; i++) {
                            MenuItem parent2;
                            // For a visible node only the i == 0 pass runs, and it reads the
                            // node's own records.
                            if (parent.hidden) {
                                if (i == index || this.nodes[i].tag != parent.wire_id) {
                                    continue;
                                }
                                parent2 = this.nodes[i];
                            } else {
                                if (i > 0) {
                                    break;
                                }
                                parent2 = parent;
                            }

                            int level = parent2.flags;
                            byte[] data;
                            // The whole of section 6 is read again for every contributing node.
                            if ((data = readSection(6)) == null) {
                                parent.children = null;
                                return null;
                            }
                            for (int j = 0; j < parent2.childCount; j++) {
                                MenuItem child = new MenuItem();
                                // childIndex keeps counting across contributing nodes, so a hidden
                                // node's childCount must equal the sum computed in loadNodes.
                                parent.children[childIndex++] = child;
                                child.parent = parent2;
                                child.wire_id = HttpTransfer.readUnsignedShort(data, level);
                                level += 2;
                                int nameLen = data[level++] & 0xFF;
                                child.index = (data[level++] & 0xFF) - 1;
                                child.name = AppUtil.utf8ToString(data, level, nameLen);
                                level += nameLen;
                            }
                        }
                    } catch (RuntimeException e) {
                        parent.children = null;
                        return null;
                    }

                    // A simple exchange sort by name; a hidden node's children come from several
                    // nodes and would otherwise be grouped by source.
                    if (parent.hidden) {
                        int j;
                        for (j = 0; j < parent.childCount; j++) {
                            for (int k = j + 1; k < parent.childCount; k++) {
                                if (parent.children[j].name.compareTo(parent.children[k].name) > 0) {
                                    MenuItem temp = parent.children[j];
                                    parent.children[j] = parent.children[k];
                                    parent.children[k] = temp;
                                }
                            }
                        }

                        // equal names get the name of their source node appended
                        j = 0;
                        while (j < parent.childCount) {
                            int end;
                            for (end = j + 1; end < parent.childCount; end++) {
                                if (!parent.children[j].name.equals(parent.children[end].name)) {
                                    break;
                                }
                            }
                            if (end - j > 1) {
                                for (int k = j; k < end; k++) {
                                    // For example, two children named "Main" from nodes "A" and
                                    // "B" become "Main (A)" and "Main (B)".
                                    parent.children[k].name = new StringBuffer(parent.children[k].name).append(" (").append(parent.children[k].parent.name).append(")").toString();
                                }
                            }
                            j = end;
                        }
                    }
                }
            }
        }
        if (parentId == 255) {
            this.topNode = parent;
        }
        return parent;
    }

    public static PlaceRecord[] getAddresses() {
        return getInstance().loadAddresses();
    }

    /**
     * Section 7 holds addressCount records: a level byte, two 4-byte coordinates, four length
     * bytes, then the name, street, first name and description as UTF-8. The array is cached only
     * when every record decodes; on failure null is returned and the next call tries again.
     */
    private PlaceRecord[] loadAddresses() {
        if (this.addresses != null) {
            return this.addresses;
        }

        byte[] data = readSection(7);
        if (data == null) {
            return null;
        }

        PlaceRecord[] places = new PlaceRecord[this.addressCount];
        int pos = 0;

        try {
            for (int i = 0; i < this.addressCount; i++) {
                places[i] = new PlaceRecord();
                places[i].level = data[pos++] & 0xFF;
                int lat = HttpTransfer.readIntLE(data, pos);
                pos += 4;
                int lon = HttpTransfer.readIntLE(data, pos);
                pos += 4;
                int len1 = data[pos++] & 0xFF;
                int len2 = data[pos++] & 0xFF;
                int len3 = data[pos++] & 0xFF;
                int len4 = data[pos++] & 0xFF;

                places[i].location.set(lat, lon);
                places[i].name = AppUtil.utf8ToString(data, pos, len1);
                pos += len1;
                places[i].street = AppUtil.utf8ToString(data, pos, len2);
                pos += len2;
                places[i].firstName = AppUtil.utf8ToString(data, pos, len3);
                pos += len3;
                places[i].description = AppUtil.utf8ToString(data, pos, len4);
                pos += len4;

                // Every address from this section is tagged with record type 9.
                places[i].recordType = 9;
            }
        } catch (RuntimeException e) {
            return null;
        }

        this.addresses = places;
        return places;
    }

    public static boolean isUnavailable() {
        return getInstance().disabled;
    }

    /**
     * The section 8 dialog is offered only when the header gave it a nonzero size.
     */
    private boolean hasSection8() {
        return this.sectionSizes[8] > 0;
    }

    public static boolean hasAddresses() {
        return getInstance().addressCount > 0;
    }

    public static void refreshStrings() {
        getInstance().loadStrings();
    }

    /**
     * Startup goes on directly when the data came from the configured file, came from the record
     * store (ready false), or the stored language is "default". Only when the bundled file had to
     * stand in for another stored language is the user asked.
     */
    public final void onHelpRequested() {
        String language = readStoredLanguage();
        if (this.fromFile || !this.ready || (language != null && language.equals("default"))) {
            CMidlet.runStartupStep();
        } else {
            showConfirmDialog();
        }
    }

    private void clearData() {
        this.dataBytes = null;
    }

    public static boolean usesDefault() {
        return getInstance().useDefault;
    }

    /**
     * A stored "default" code means the bundled file is wanted, so whatever is in record 1 is
     * ignored and loadStrings goes on to the bundled resource.
     */
    private boolean loadFromRecordStore() {
        this.language = readStoredLanguage();
        this.dataBytes = Storage.readBytes(1, 1);
        this.paged = false;
        if (this.language != null && this.language.equals("default")) {
            this.dataBytes = null;
        }
        if (!initialize()) {
            clearData();
        }
        return this.dataBytes != null;
    }

    /**
     * In store mode, sections 0..15 are records 3..18 of store 1, sections 16..47 are store 2 and
     * 48 upward are store 3. For example, section 5 is store 1 record 8 and section 20 is store 2
     * record 4. writeSection uses the same mapping.
     */
    private byte[] readSection(int index) {
        if (this.dataBytes == null) {
            return null;
        }
        // a full data file holds all sections itself; a header alone means the sections are in record stores
        if (this.dataBytes.length > 76) {
            return AppUtil.copyOfRange(this.dataBytes, this.sectionOffsets[index], this.sectionSizes[index]);
        }
        if (index >= 48) {
            return Storage.readBytes(3, index - 48);
        }
        if (index >= 16) {
            return Storage.readBytes(2, index - 16);
        }
        return Storage.readBytes(1, 3 + index);
    }

    /**
     * Resets the state flags first so that each call rebuilds them from the source that succeeds;
     * disabled stays true only if all three sources fail.
     */
    private boolean loadStrings() {
        this.disabled = false;
        this.ready = false;
        this.fromFile = false;
        if (loadDownloadedStrings()) {
            this.fromFile = true;
        } else if (!loadFromRecordStore()) {
            if (!loadBundledStrings()) {
                this.disabled = true;
            } else {
                this.ready = true;
            }
        }
        return !this.disabled;
    }

    private boolean loadBundledStrings() {
        this.dataBytes = HttpTransfer.readResource("/res/strings.dat");
        this.language = "default";
        this.paged = false;
        if (!initialize()) {
            clearData();
        }
        return this.dataBytes != null;
    }

    /**
     * A missing or empty AppStringFile property, or the literal "null", skips this source. The
     * file is fetched from a path that includes the AppStringsVersion property. If the fetch fails
     * the app exits, since this configuration has no fallback.
     */
    private boolean loadDownloadedStrings() {
        String fileName = CMidlet.instance.getAppProperty("AppStringFile");
        if (fileName != null && fileName.length() != 0 && !fileName.equals("null")) {
            String resourcePath = new StringBuffer().append("/n4adata/strings_").append(readAppStringsVersion()).append("/").append(fileName).toString();
            HttpTransfer transfer = new HttpTransfer(resourcePath, null, false, null);
            if (!transfer.execute()) {
                System.out.println("error getting stringdata");
                CMidlet.exit();
                return false;
            }
            this.dataBytes = transfer.data;
            this.language = "default";
            this.paged = false;
            if (!initialize()) {
                clearData();
            }
            return this.dataBytes != null;
        }
        return false;
    }

    @Override
    public final void onDialogResult(Dialog dialog, int result) {
        // 2 quits, 8 and 21 answer the section 8 dialog, 20 and 23 close the flow, 22 confirms a
        // download or opens the menu, and 652/653 record the startup answer via exitWithCode.
        switch (result) {
            case 2:
                CMidlet.exit();
                break;
            case 8:
                applyHelpState(true);
                break;
            case 20:
                handleClose(true);
                break;
            case 21:
                // The same result code also means cancel on the progress dialog, so the dialog
                // that sent it decides between the two actions.
                if (dialog == this.dialog) {
                    applyHelpState(false);
                } else if (this.loader != null) {
                    this.loader.cancel();
                }
                break;
            case 22:
                if (this.selected != null) {
                    startDownload();
                } else {
                    showHelpMenu();
                }
                break;
            case 23:
                if (this.selected == null) {
                    this.fromMenu = true;
                    handleClose(false);
                }
                break;
            case 652:
                exitWithCode(0);
                break;
            case 653:
                exitWithCode(1);
                break;
        }
    }

    public final boolean isDisabled() {
        return this.disabled;
    }

    /**
     * Section 6 holds nodeCount records: id, tag, name length, 2-byte child count, level + 1, the
     * name, then the child records, which are skipped here (each is 4 bytes plus its name). For
     * example, a node with a 4-byte name and children named with 5 and 3 bytes has flags 10 and is
     * followed by the next node at byte 26. A debug node 9999 is appended when admin is unlocked,
     * and each hidden node's child count becomes the sum over the nodes tagged with its id.
     */
    private boolean loadNodes() {
        if (this.nodes != null) {
            return true;
        }
        if (this.disabled || !this.loaded) {
            return false;
        }
        // Section 6 can be large; collecting garbage first gives the node array and the section
        // copy more room.
        CMidlet.collectGarbage();
        this.nodes = new MenuItem[this.nodeCount + (Storage.adminUnlocked ? 1 : 0)];

        byte[] data = readSection(6);
        if (data == null) {
            this.nodes = null;
            return false;
        }

        int pos = 0;
        int i;
        try {
            for (i = 0; i < this.nodeCount; i++) {
                MenuItem node = this.nodes[i] = new MenuItem();
                node.wire_id = data[pos++] & 0xFF;
                node.tag = data[pos++] & 0xFF;
                int nameLen = data[pos++] & 0xFF;
                node.childCount = HttpTransfer.readUnsignedShort(data, pos);
                pos += 2;
                node.index = (data[pos++] & 0xFF) - 1;
                node.name = AppUtil.utf8ToString(data, pos, nameLen);
                // Hidden nodes get " *" appended to their name for display.
                node.hidden = MenuItem.isShort(node.wire_id);
                if (this.nodes[i].hidden) {
                    node.name = new StringBuffer().append(node.name).append(" *").toString();
                }
                pos += nameLen;
                node.flags = pos;

                for (int j = 0; j < node.childCount; j++) {
                    int itemNameLen = data[pos + 2] & 0xFF;
                    pos += 4 + itemNameLen;
                }
            }
        } catch (RuntimeException e) {
            this.nodes = null;
            return false;
        }

        if (Storage.adminUnlocked) {
            MenuItem node = this.nodes[i] = new MenuItem();
            node.wire_id = 9999;
            // This getString call needs the data already loaded, which the disabled/loaded check
            // above ensures.
            node.name = getString(415);
            node.childCount = nodeNames.length;
        }

        for (int k = 0; k < this.nodes.length; k++) {
            if (this.nodes[k].hidden) {
                int count = 0;
                for (int l = 0; l < this.nodes.length; l++) {
                    if (this.nodes[k].wire_id == this.nodes[l].tag) {
                        count += this.nodes[l].childCount;
                    }
                }
                this.nodes[k].childCount = count;
            }
        }

        // Runs after the debug node and the child totals are in place, so the stored statuses see
        // the final array.
        Storage.applyStatuses(this.nodes);
        return true;
    }

    /**
     * Section 3 holds zoneCount records: id (kept in height), value (width), a 2-byte offset into
     * section 2 (itemCount), entry count (size), short and long name lengths, depth + 1, then the
     * short and long names. Truncated data throws, which initialize catches.
     */
    private boolean loadZones() {
        this.zones = new Zone[this.zoneCount];

        byte[] data = readSection(3);
        if (data == null) {
            return false;
        }

        int pos = 0;
        for (int i = 0; i < this.zoneCount; i++) {
            this.zones[i] = new Zone();
            this.zones[i].height = data[pos++] & 0xFF;
            this.zones[i].width = data[pos++] & 0xFF;
            this.zones[i].itemCount = HttpTransfer.readUnsignedShort(data, pos);
            pos += 2;
            this.zones[i].size = data[pos++] & 0xFF;
            int shortNameLen = data[pos++] & 0xFF;
            int longNameLen = data[pos++] & 0xFF;
            this.zones[i].depth = (data[pos++] & 0xFF) - 1;
            this.zones[i].titleText = AppUtil.utf8ToString(data, pos, shortNameLen);
            this.zones[i].author = AppUtil.utf8ToString(data, pos + shortNameLen, longNameLen);
            pos += shortNameLen + longNameLen;
        }

        return true;
    }

    /**
     * Runs inside the transfer's response handling. It validates the 76-byte header and keeps that
     * header alone as dataBytes, so readSection switches to record stores. It stores the header
     * under the chosen code, then copies each of the 16 sections into the stores in header order
     * and finally initializes from them. It returns 0, 10016 for a short read, 10014 for a bad
     * header, 10013 for a failed store write, 10015 when the buffer cannot be allocated, or -1
     * when initialize fails.
     */
    private int loadDataFile(HttpTransfer transfer) {
        byte[] tempBuffer = null;
        int errorCode = 0;

        byte[] headerBytes;
        if ((headerBytes = transfer.readBytes(76)) == null) {
            errorCode = 10016;
        } else if (!validateHeader(headerBytes)) {
            errorCode = 10014;
        } else {
            this.dataBytes = headerBytes;
            this.paged = false;
            this.updating = true;
            // selectLanguage deletes store 1 first, which also removes the old sections 0..15
            // before they are rewritten below.
            if (!selectLanguage(this.selected)) {
                errorCode = 10013;
            } else {
                // Set from this point on so that a failed download clears the half-written record
                // in onLoadFinished.
                this.localCopy = true;
                this.remoteEnabled = GuiResources.getInstance().needsUpdate();

                int maxSize = 0;
                for (int i = 0; i < this.sectionSizes.length; i++) {
                    int size = this.sectionSizes[i];
                    if (maxSize < size) {
                        maxSize = size;
                    }
                }

                CMidlet.collectGarbage();

                try {
                    // One buffer sized to the largest section is reused for every section, so
                    // memory use stays at a single section.
                    tempBuffer = new byte[maxSize];
                } catch (Throwable e) {
                    errorCode = 10015;
                }

                // A failed allocation already set errorCode, so the loop then copies nothing.
                for (int i = 0; i < this.sectionSizes.length && errorCode == 0; i++) {
                    if (!transfer.readFully(tempBuffer, 0, this.sectionSizes[i])) {
                        errorCode = 10016;
                        break;
                    }
                    transfer.touch();
                    if (!writeSection(i, tempBuffer, 0, this.sectionSizes[i])) {
                        errorCode = 10013;
                        break;
                    }
                }

                if (errorCode == 0 && !initialize()) {
                    errorCode = -1;
                }
            }
        }
        return errorCode;
    }

    /**
     * The whole help body is kept in helpBytes for onHelpLoaded; a failed read reports 10016.
     */
    private int readHelpBytes(HttpTransfer transfer) {
        if ((this.helpBytes = transfer.readAllBytes()) == null) {
            return 10016;
        }
        return 0;
    }

    /**
     * In blocking mode progress goes only to the waiting caller's listener. When the GUI resources
     * download follows, both downloads share one bar of twice the content length. With content
     * length 1000 and 250 bytes read, the bar shows 250/2000 during the strings download and
     * 1250/2000 once loader has been cleared.
     */
    private boolean forwardChunk(HttpTransfer transfer, int remaining, int totalBytes) {
        if (this.blocking) {
            return this.listener.onProgress(transfer, remaining, totalBytes);
        }

        int current, max;
        if (this.remoteEnabled) {
            if (transfer.contentLength == 0) {
                return true;
            }

            // the string download fills the first half of the bar
            if (this.loader == null) {
                current = transfer.contentLength + transfer.bytesRead;
                max = 2 * transfer.contentLength;
            } else {
                current = transfer.bytesRead;
                max = 2 * transfer.contentLength;
            }
        } else {
            current = transfer.bytesRead;
            max = transfer.contentLength;
        }

        if (this.progressDialog != null) {
            this.progressDialog.setProgress(current, max);
        }
        return true;
    }

    /**
     * Loads the bundled file, then stores "default", which clears record 1, so the next start also
     * uses the bundled data; the restart rebuilds the screens with these strings.
     */
    private void switchToBundled() {
        if (!loadBundledStrings()) {
            return;
        }
        selectLanguage(this.language);
        this.updating = true;
        this.fromMenu = true;
        handleClose(true);
    }

    /**
     * Setting showHints stops onExitRequested from showing its dialog again; the chosen mode, 0 or
     * 1, is saved as tipsLevel.
     */
    private static void exitWithCode(int sensorMode) {
        Storage.showHints = true;
        Storage.tipsLevel = sensorMode;
        Storage.saveSettings();
        CMidlet.runStartupStep();
    }

    public static void showStartDialog() {
        getInstance().openDialog(false);
    }

    private void openDialog(boolean exitAfter) {
        this.exitOnFinish = exitAfter;
        // The dialog is kept in this.dialog so onDialogResult can tell its answer apart from a
        // progress cancel.
        this.dialog = Dialog.createFromString(readSection8(), "", 71303181, this);
    }

    /**
     * The list is built only once: the bundled entry 160 comes first, then one entry per section 4
     * record. Each opening clears the filter and marks the installed language.
     */
    private void showHelpMenu() {
        if (helpMenu == null) {
            helpMenu = new ItemList(301, this);
            helpMenu.setFlag(37748737, true);
            helpMenu.showFilterBar();
            helpMenu.setIconSheet(GuiResources.getMenuSprite());
            helpMenu.addItem(new app.UI.MenuItem(160, 2));
            matchOrAddMenuItems(false);
        }

        helpMenu.clearFilter();
        updateHelpMenu();
        helpMenu.setFlag(4, !this.exitOnFinish);
        helpMenu.show();
    }

    public static boolean isHelpAvailable(String option) {
        // Opens the help page for the option through the platform rather than loading it in the
        // app.
        return HttpTransfer.openPlatform(new StringBuffer().append("http://www.navigator.example/help/").append(option).toString(), 2);
    }

    public static void fetchHelp(String option) {
        getInstance().startHelpFetch(option);
    }

    /**
     * The response and completion come back through processResponse and onDone, which recognize
     * this transfer by identity against helpLoader.
     */
    private void startHelpFetch(String option) {
        this.progressDialog = Dialog.createFromString("Getting help...", null, 17827330, this);
        this.helpLoader = new HttpTransfer(new StringBuffer().append("http://www.navigator.example/help/").append(option).toString(), null, false, this);
        this.helpLoader.startRequest();
    }

    public static boolean isNewsAvailable() {
        return HttpTransfer.openPlatform("http://www.navigator.example/news/index.php", 2);
    }

    /**
     * Resets remoteEnabled and localCopy, which loadDataFile sets again only when it gets far
     * enough. The file path combines the AppStringsVersion property and the selected code.
     */
    private void startDownload() {
        StringBuffer path = new StringBuffer();
        this.remoteEnabled = false;
        this.localCopy = false;

        if (!this.blocking) {
            this.progressDialog = Dialog.createFromString(new StringBuffer().append((char) 5).append(this.selectedName).append((char) 6).append('\n').append(getString(164)).toString(), getString(204), 17827330, this);
        }

        path.append("/n4adata/strings_").append(readAppStringsVersion()).append("/").append(this.selected).append(".dat");
        this.loader = new HttpTransfer(path.toString(), null, false, this);
        this.loader.markSlowNetwork();
        this.loader.startRequest();
    }

    /**
     * Downloads the "default" pack and blocks until onLoadFinished signals. startDownload runs
     * while this thread holds the monitor, and onLoadFinished needs that monitor to notify, so the
     * wake-up cannot come before wait begins. An interrupted wait just returns.
     */
    public final void loadSynchronously(SmsListener listener) {
        new StringBuffer();
        this.listener = listener;
        this.blocking = true;
        this.selected = "default";
        synchronized (this) {
            startDownload();
            try {
                wait();
            } catch (Throwable e) {
            }
        }
        this.blocking = false;
    }

    /**
     * Store 1 is deleted first, then the code goes to record 0. For "default", record 1 is
     * cleared; otherwise the current dataBytes (the header) is written there. A failed write
     * returns false and leaves language unchanged.
     */
    private boolean selectLanguage(String language) {
        Storage.deleteStore(1);
        if (!Storage.writeString(1, 0, language)) {
            return false;
        }
        if (language.equals("default")) {
            Storage.clearRecord(1, 1);
        } else if (!Storage.writeBytes(1, 1, this.dataBytes)) {
            return false;
        }
        this.language = language;
        return true;
    }

    private static boolean writeSection(int sectionId, byte[] data, int offset, int length) {
        if (data == null) {
            return false;
        }
        if (sectionId >= 48) {
            return Storage.writeBytesRange(3, sectionId - 48, data, offset, length);
        }
        if (sectionId >= 16) {
            return Storage.writeBytesRange(2, sectionId - 16, data, offset, length);
        }
        return Storage.writeBytesRange(1, 3 + sectionId, data, offset, length);
    }

    /**
     * Selects the menu entry whose detail equals the stored code, or the bundled entry 160 when
     * none or "default" is stored.
     */
    private void updateHelpMenu() {
        int selected = 0;
        if (helpMenu == null) {
            return;
        }
        String language = readStoredLanguage();
        if (language != null && !language.equals("default")) {
            selected = helpMenu.codeOfDetail(language);
        } else {
            selected = 160;
        }
        helpMenu.selectExclusive(selected, true);
    }

    /**
     * If a download is still running its progress dialog is shown again; otherwise the flow
     * restarts as a menu visit, not as part of startup.
     */
    public final void retryOrShowHelp() {
        if (this.loader == null || this.progressDialog == null) {
            this.exitOnFinish = false;
            this.updating = false;
            showHelpMenu();
        } else {
            this.progressDialog.show();
        }
    }

    /**
     * Validates the header in dataBytes, then allocates fresh string and help caches, reads the
     * string index, drops node, address and cached lookups, and builds the zone table. loaded
     * becomes true only after all of these succeed; a failure leaves it false, so the lookups
     * return their empty values.
     */
    private boolean initialize() {
        if (this.dataBytes == null) {
            return false;
        }
        this.loaded = false;

        if (!validateHeader(this.dataBytes)) {
            return false;
        }
        this.strings = new String[this.stringTotal];
        this.helpTexts = new char[this.helpCount][];
        if ((this.stringIndex = readSection(0)) == null) {
            return false;
        }
        this.addresses = null;
        this.nodes = null;
        this.topNode = null;
        this.cachedId = 0;
        this.cachedItemId = 0;
        this.cachedNodeId = 0;

        try {
            if (!loadZones()) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }

        this.loaded = true;
        return true;
    }

    /**
     * Layout: bytes 0..3 must spell GSTR and bytes 4 and 5 must hold two fixed values. Bytes 6..13
     * must equal the AppStringsVersion property. Then come the app name, the app id, a flag byte
     * whose top bit sets useDefault, and the counts. Bytes 44..75 hold the 16 section sizes. For
     * example, sizes 300 and 120 put section 0 at 76, section 1 at 376 and section 2 at 496. A
     * bare 76-byte header passes; a longer buffer must contain every section.
     */
    private boolean validateHeader(byte[] header) {
        if (header == null) {
            return false;
        }
        if (header.length < 76) {
            return false;
        }
        if (header[0] != 'G' || header[1] != 'S' || header[2] != 'T' || header[3] != 'R') {
            return false;
        }
        if (header[4] != 24 || header[5] != 1) {
            return false;
        }
        String androidVersion = AppUtil.latin1ToString(header, 6, 8);
        if (!androidVersion.equals(readAppStringsVersion())) {
            return false;
        }
        appName = AppUtil.latin1ToString(header, 14, 8);
        this.appId = AppUtil.latin1ToString(header, 22, 8);
        this.useDefault = (header[30] & 128) != 0;
        this.stringTotal = HttpTransfer.readUnsignedShort(header, 31);
        this.helpCount = HttpTransfer.readUnsignedShort(header, 33);
        this.zoneCount = HttpTransfer.readUnsignedShort(header, 37);
        this.menuCount = header[39] & 0xFF;
        this.entryCount = header[40] & 0xFF;
        this.nodeCount = header[41] & 0xFF;
        this.addressCount = header[42] & 0xFF;
        // the sections follow the 76-byte header in order
        int offset = 76;
        for (int i = 0; i < this.sectionSizes.length; i++) {
            this.sectionOffsets[i] = offset;
            this.sectionSizes[i] = HttpTransfer.readUnsignedShort(header, 44 + 2 * i);
            offset += this.sectionSizes[i];
        }
        if (header.length > 76 && offset > header.length) {
            return false;
        }

        return true;
    }

    /**
     * Routes completion by transfer identity; a transfer matching neither field is ignored.
     */
    @Override
    public final void onDone(HttpTransfer transfer, int errorCode) {
        if (transfer == this.helpLoader) {
            onHelpLoaded(transfer, errorCode);
        } else if (transfer == this.loader) {
            onLoadFinished(transfer, errorCode);
        }
    }

    @Override
    public final int processResponse(HttpTransfer transfer) {
        if (transfer == this.helpLoader) {
            return readHelpBytes(transfer);
        }
        return loadDataFile(transfer);
    }

    @Override
    public final boolean onProgress(HttpTransfer transfer, int remaining, int total) {
        return forwardChunk(transfer, remaining, total);
    }
}
