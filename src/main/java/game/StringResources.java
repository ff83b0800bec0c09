/*
 * Loads a packed strings file (a 76-byte header followed by up to 16 sections) and serves lookups
 * from it: indexed labels, help texts, an entry table with lazily read field names, a language
 * menu, a key table, an item tree and a page list. The data comes from the AppStringURL property,
 * the record store or the bundled /res/strings.dat, in that order, and loadPayload must succeed
 * before any lookup returns real text. When the data is unavailable, lookups return placeholders.
 * The same singleton also runs the language menu and its dialogs. It downloads a chosen language
 * asynchronously, writes each section to its own record, and then reparses from a header-only
 * buffer.
 */
package game;

import game.IO.ServerRequest;
import game.IO.SmsListener;
import game.ADR.Header;
import game.ADR.TreeNode;
import game.ADR.Waypoint;
import game.UI.Dialog;
import game.UI.DialogListener;
import game.UI.ItemList;
import game.UI.ItemListener;
import game.UI.MenuItem;

/**
 * Singleton that holds the parsed strings data and acts as listener for its own menu, dialogs and
 * download request.
 */
public final class StringResources implements SmsListener, DialogListener, ItemListener
{

    public StringResources()
    {
        // Sized to 16 to match sizes, since parseHeader fills both arrays with one loop; the empty
        // arrays let showMenu and updateMenuSelection run before any data has loaded.
        offsets = new int[16];
        langCodes = new String[0];
        menuLabels = new String[0];
        menuValues = new int[0];
    }

    /**
     * Returns the author text when flag is true and titleText otherwise, for the entry whose id
     * (the height field) is i; "??" covers both unloaded data and unknown ids.
     */
    private String entryText(int i, boolean flag)
    {
        int j;
        if(unavailable)
            return "??";
        j = indexOfId(i);
        if(j < 0)
            return "??";
        if(flag)
            return entries[j].author;
        else
            return entries[j].titleText;
    }

    /**
     * Returns the width byte of entry i, or 0 when the data is unavailable or no entry has that
     * id.
     */
    private int findEntryValue(int i)
    {
        if(unavailable)
            return 0;
        int j = indexOfId(i);
        if(j < 0)
            return 0;
        return entries[j].width;
    }

    /**
     * Reverse lookup from a name to an entry id. The input is upper-cased before an exact
     * comparison, so only stored names that are already upper case can match. A null name,
     * unavailable data or no match returns -1.
     */
    private int findId(String s, boolean flag)
    {
        int i;
        if(unavailable || s == null)
            return -1;
        s = s.toUpperCase();
        if(flag)
        {
            for(i = 0; i < entries.length; i++)
                if(entries[i].author.equals(s))
                    return entries[i].height;

        } else
        {
            for(i = 0; i < entries.length; i++)
                if(entries[i].titleText.equals(s))
                    return entries[i].height;

        }
        return -1;
    }

    public static int getEntryId(String s, boolean flag)
    {
        return getInstance().findId(s, flag);
    }

    /**
     * Linear scan that maps an entry id (the height byte) to its array position; the first match
     * wins if ids repeat.
     */
    private int indexOfId(int i)
    {
        if(unavailable)
            return -1;
        for(int j = 0; j < entries.length; j++)
            if(entries[j].height == i)
                return j;

        return -1;
    }

    /**
     * Id 0 maps to an empty string and an unknown id maps to "(id)", so callers receive a
     * printable value unless the data is unavailable, in which case the result is null.
     */
    private String readItemText(int i)
    {
        int j;
        if(unavailable)
            return null;
        if(i == 0)
            return "";
        j = indexOfItem(i);
        if(j < 0)
            return "(" + i + ")";
        else
            return items[j].label;
    }

    /**
     * Does not check unavailable itself; callers check it first, because items may be null before
     * the first successful load.
     */
    private int indexOfItem(int i)
    {
        for(int j = 0; j < itemCount; j++)
            if(items[j].nodeId == i)
                return j;

        return -1;
    }

    private TreeNode findItem(int i)
    {
        if(unavailable)
            return null;
        int j = indexOfItem(i);
        if(j < 0)
            return null;
        return items[j];
    }

    /**
     * Loads the children of item i on demand, then looks up child j. A zero in either id gives "".
     * A missing item or child gives "(i,j)", for example "(12,3)".
     */
    private String readSubItemText(int i, int j)
    {
        TreeNode treeitem;
        int i1;
        if(unavailable)
            return null;
        if(i != 0 && j != 0)
        {
            treeitem = loadItemChildren(i);
            if(treeitem == null)
                return "(" + i + "," + j + ")";
            i1 = treeitem.indexOfChild(j);
            if(i1 < 0)
                return "(" + i + "," + j + ")";
            else
                return treeitem.children[i1].label;
        } else
        {
            return "";
        }
    }

    /**
     * Finds the field name in entry i whose one-byte offset value equals j; the field names are
     * read from section 2 on first use.
     */
    private String readEntryDescription(int i, int j)
    {
        int k;
        Header schema = null;
        if(unavailable)
            return "??";
        schema = loadEntry(i);
        if(schema == null)
            return "??";
        for(k = 0; k < schema.offsets.length; k++)
            if(schema.offsets[k] == j)
                return schema.names[k];

        return "??";
    }

    /**
     * Lazily fills names, offsets and lengths for one entry. Here itemCount is the byte offset of
     * the entry's fields inside section 2 and size is the field count. Each field is one offset
     * byte, one length byte and that many UTF-8 bytes. For example, size 2 at offset 10 reads
     * bytes 10..11, then the name, then the next pair.
     */
    private Header loadEntry(int i)
    {
        int j = indexOfId(i);
        if(j < 0)
        {
            return null;
        } else
        {
            Header schema = entries[j];
            // A null names array marks an entry whose fields have not been read; it is restored to
            // null when section 2 cannot be read, so a later call tries again.
            if(schema.names == null)
            {
                int k = schema.itemCount;
                int l = schema.size;
                schema.names = new String[l];
                schema.offsets = new int[l];
                schema.lengths = new int[l];
                if(l > 0)
                {
                    byte abyte0[] = getSection(2);
                    if(abyte0 == null)
                    {
                        schema.names = null;
                        return null;
                    }
                    for(int i1 = 0; i1 < l; i1++)
                    {
                        int j1 = abyte0[k++] & 0xff;
                        int k1 = abyte0[k++] & 0xff;
                        String s = GameUtils.decodeUtf8(abyte0, k, k1);
                        k += k1;
                        schema.names[i1] = s;
                        schema.offsets[i1] = j1;
                        // -1 leaves each field length unset; nothing in this class fills it.
                        schema.lengths[i1] = -1;
                    }

                }
            }
            return schema;
        }
    }

    public static Header getEntry(int i)
    {
        return getInstance().loadEntry(i);
    }

    /**
     * Record 0 of store 1 holds the chosen language code, or "default" for the bundled data;
     * applyLanguage writes it.
     */
    private static String readStoredLocale()
    {
        return RecordStorage.readString(1, 0);
    }

    /**
     * Ids are 1-based. Section 0 starts with a 3-byte index per string (a 2-byte offset and a
     * 1-byte length), and the text starts after that index. For example, with stringCount 10, id 2
     * reads bytes 3..5 and its text starts at its offset + 30. Each decoded string is cached in
     * strings.
     */
    private String loadString(int i)
    {
        if(unavailable)
            return "";
        if(i < 1 || i > stringCount)
            return "";
        i--;
        if(strings[i] == null)
        {
            int j = ServerRequest.readUnsignedShort(stringData, 3 * i);
            int k = ServerRequest.readUnsignedByte(stringData, 3 * i + 2);
            int j1 = j + 3 * stringCount;
            // 255 marks a zero-terminated string
            if(k == 255)
            {
                // Scans for the terminating zero to find the real length; this only works when the
                // string is zero-terminated within stringData.
                for(k = 0; stringData[j1 + k] != 0; k++);
            }
            strings[i] = GameUtils.decodeUtf8(stringData, j1, k);
        }
        return strings[i];
    }

    public static String getLabel(int i)
    {
        return getInstance().loadString(i);
    }

    /**
     * When section 8 has content and the stored hapticOn flag is off, shows that text as a dialog
     * with showBack set; the user's answer goes through applyState, which then advances or quits.
     */
    public final void onResume()
    {
        if(hasExtraSection() && !RecordStorage.hapticOn)
        {
            showDownloadDialog(true);
            return;
        } else
        {
            CMidlet.advanceState();
            return;
        }
    }

    public static Header[] getEntries()
    {
        return getInstance().entries;
    }

    /**
     * Lazily created shared instance; synchronized so that concurrent first calls cannot create
     * two copies.
     */
    public static synchronized StringResources getInstance()
    {
        if(instance == null)
            instance = new StringResources();
        return instance;
    }

    /**
     * Returns the 8-character Latin-1 field read from header bytes 22..29.
     */
    public static String getSelectedLang()
    {
        return getInstance().appVersion;
    }

    /**
     * Builds an item's children the first time they are requested. A plain item reads only its own
     * child records, starting at its sortIndex. A selected item instead gathers the children of
     * every other item whose level equals its nodeId, then sorts them and disambiguates them. If
     * section 6 cannot be read, children is reset to null so a later call tries again.
     */
    private TreeNode loadItemChildren(int i)
    {
        int j;
        if(unavailable)
            return null;
        j = indexOfItem(i);
        if(j < 0)
            return null;
        TreeNode item = items[j];
        if(item.children == null)
        {
            item.children = new TreeNode[item.childCount];
            if(item.childCount > 0)
            {
                int k = 0;
                for(int i1 = 0; i1 < itemCount; i1++)
                {
                    byte abyte0[];
                    TreeNode child = null;
                    // The loop walks all items only for a selected item; for a plain item it runs
                    // once with child set to the item itself and then breaks.
                    if(item.selected)
                    {
                        if(i1 != j && items[i1].level == item.nodeId)
                            child = items[i1];
                        else
                            continue;
                    } else
                    if(i1 > 0)
                        break;
                    else
                        child = item;
                    TreeNode parent = child;
                    int j1 = parent.sortIndex;
                    abyte0 = getSection(6);
                    if(abyte0 == null)
                    {
                        item.children = null;
                        return null;
                    }
                    // Each child record is a 2-byte id, a 1-byte label length, a 1-byte parent
                    // index stored plus one, and the label. k keeps counting across source items,
                    // so the children array is filled in order.
                    for(int k1 = 0; k1 < parent.childCount; k1++)
                    {
                        TreeNode children[] = item.children;
                        int l1 = k++;
                        TreeNode treeitem1 = new TreeNode();
                        children[l1] = treeitem1;
                        TreeNode treeitem2 = treeitem1;
                        treeitem2.parent = parent;
                        treeitem2.nodeId = ServerRequest.readUnsignedShort(abyte0, j1);
                        j1 += 2;
                        int i2 = abyte0[j1++] & 0xff;
                        treeitem2.parentId = (abyte0[j1++] & 0xff) - 1;
                        treeitem2.label = GameUtils.decodeUtf8(abyte0, j1, i2);
                        j1 += i2;
                    }

                }

                // Exchange sort by label, quadratic in childCount, so that equal labels end up
                // next to each other for the duplicate pass below.
                if(item.selected)
                {
                    for(int i1 = 0; i1 < item.childCount; i1++)
                    {
                        for(int j2 = i1 + 1; j2 < item.childCount; j2++)
                            if(item.children[i1].label.compareTo(item.children[j2].label) > 0)
                            {
                                TreeNode temp = item.children[i1];
                                item.children[i1] = item.children[j2];
                                item.children[j2] = temp;
                            }

                    }

                    // Duplicate labels get their parent's label appended
                    for(int k2 = 0; k2 < item.childCount;)
                    {
                        // Finds the run of equal labels that starts at k2. For example, labels A,
                        // A, B with parents X and Y become "A (X)", "A (Y)", B.
                        int l2 = k2;
                        int i3;
                        for(i3 = k2 + 1; i3 < item.childCount && item.children[l2].label.equals(item.children[i3].label); i3++);
                        if(i3 - l2 > 1)
                        {
                            for(int k3 = l2; k3 < i3; k3++)
                                item.children[k3].label = (new StringBuffer()).append(item.children[k3].label).append(" (").append(item.children[k3].parent.label).append(")").toString();

                        }
                        k2 = i3;
                    }

                }
            }
        }
        return item;
    }

    public static TreeNode getItem(int i)
    {
        return getInstance().findItem(i);
    }

    public static TreeNode[] getItems()
    {
        return getInstance().items;
    }

    public static String getItemText(int i)
    {
        return getInstance().readItemText(i);
    }

    public static TreeNode getItemWithChildren(int i)
    {
        return getInstance().loadItemChildren(i);
    }

    public static String getSubItemText(int i, int j)
    {
        return getInstance().readSubItemText(i, j);
    }

    public static String getEntryDescription(int i, int j, boolean flag)
    {
        return getInstance().readEntryDescription(i, j);
    }

    public static Waypoint[] getPages()
    {
        return getInstance().loadPages();
    }

    /**
     * Decodes all of section 8 as UTF-8 for the download dialog text; if the section is missing,
     * it returns "".
     */
    private String readSectionString()
    {
        byte abyte0[] = getSection(8);
        if(abyte0 == null)
            return "";
        else
            return GameUtils.decodeUtf8(abyte0, 0, abyte0.length);
    }

    /**
     * The AppStringsVersion application property must equal header bytes 6..13 for any strings
     * file to be accepted, and it also names the download folder.
     */
    private static String getAppStringsVersion()
    {
        return CMidlet.instance.getAppProperty("AppStringsVersion");
    }

    public static String getHelp(int i)
    {
        return getInstance().loadHelp(i);
    }

    /**
     * Help ids are 1-based, and section 1 begins with a 2-byte offset per entry. Text is read from
     * offset + 2 * helpCount up to a zero byte and then cached in helpStrings.
     */
    private String loadHelp(int i)
    {
        int j = 0;
        int k = 0;
        if(unavailable)
            return null;
        if(i < 1 || i > helpCount)
            return null;
        int index = i - 1;
        if(helpStrings[index] == null)
        {
            byte abyte0[] = getSection(1);
            if(abyte0 == null)
                return null;
            // At most two passes: the requested entry, then entry 14 as a fallback. If a second
            // empty text is found, or entry 14 itself is empty, the result is "HelpID: " plus the
            // requested id.
            for(int l = 0; l < 2; l++)
            {
                if(index >= 0 && index < helpCount)
                {
                    j = ServerRequest.readUnsignedShort(abyte0, 2 * index);
                    j += 2 * helpCount;
                    for(k = 0; abyte0[j + k] != 0; k++);
                }
                if(k == 0)
                {
                    // An empty help text falls back to help entry 14 once
                    if(l == 0 && i != 14)
                        index = 13;
                    else
                        return (new StringBuffer()).append("HelpID: ").append(i).toString();
                } else
                {
                    helpStrings[index] = GameUtils.decodeUtf8(abyte0, j, k);
                    return helpStrings[index];
                }
            }

        }
        return helpStrings[index];
    }

    /**
     * Stores the user's answer as hapticOn and saves settings. Only when the dialog was shown with
     * showBack does the answer also advance the state (yes) or quit the application (no).
     */
    private void applyState(boolean flag)
    {
        RecordStorage.hapticOn = flag;
        RecordStorage.saveSettings();
        if(showBack)
            if(flag)
                CMidlet.advanceState();
            else
                CMidlet.quit();
    }

    /**
     * Shown on first start when only bundled data is present; clearing selectedLang makes the
     * result handler open the language menu rather than download.
     */
    private void showLanguageDialog()
    {
        String s = getLabel(161);
        String s1 = getLabel(163);
        showBack = true;
        selectedLang = null;
        Dialog.create(s, s1, 65, this);
    }

    private void clearData()
    {
        data = null;
    }

    /**
     * After a completed load, clears the busy state and either moves the startup sequence forward
     * or returns home. Otherwise it only refreshes which language the menu marks as current.
     */
    private void resumeOrStart()
    {
        if(pendingLoad)
        {
            AppController.setBusy(false);
            if(showBack)
                CMidlet.advanceState();
            else
                AppController.showHome();
        } else
        {
            updateMenuSelection();
        }
    }

    /**
     * Ids 9000..9998 are the language rows added by showMenu and start a download of the selected
     * row. Id 160 switches back to the bundled data, and 21 or 16001 advance only during startup.
     */
    public final void onSelect(MenuItem menuitem)
    {
        if(menuitem.itemId < 9000 || menuitem.itemId >= 9999)
            switch(menuitem.itemId)
            {
            case 21: // '\025'
            case 16001:
                if(showBack)
                    CMidlet.advanceState();
                break;

            case 160: // ' '
                retryLoad();
                break;
            }
        else
            downloadLanguage(false);
    }

    public static String getEntryName(int i, boolean flag)
    {
        return getInstance().entryText(i, flag);
    }

    public static int getEntryValue(int i)
    {
        return getInstance().findEntryValue(i);
    }

    /**
     * Section 8 is optional; a zero size means there is no text to show in the download dialog.
     */
    private boolean hasExtraSection()
    {
        return sizes[8] > 0;
    }

    public static boolean hasPages()
    {
        return getInstance().pageCount > 0;
    }

    /**
     * Failure to load any strings data is fatal: the application quits and false is returned.
     */
    public static boolean loadStrings()
    {
        if(!getInstance().loadData())
        {
            CMidlet.quit();
            return false;
        }
        return true;
    }

    /**
     * The first-run language dialog appears only when the data came from the bundled file and no
     * "default" choice was stored earlier; URL or stored data continues straight on.
     */
    public final void checkLanguage()
    {
        String s = readStoredLocale();
        if(usingAppUrl || !usingDefault || s != null && s.equals("default"))
            CMidlet.advanceState();
        else
            showLanguageDialog();
    }

    /**
     * A stored "default" choice drops the stored header, so loading falls through to the bundled
     * file. A header that fails to parse is also dropped, and the result tells whether usable data
     * remains.
     */
    private boolean loadStoredData()
    {
        locale = RecordStorage.readString(1, 0);
        data = RecordStorage.readRecord(1, 1);
        if(locale != null && locale.equals("default"))
            data = null;
        if(!loadPayload())
            clearData();
        return data != null;
    }

    public static boolean isEncrypted()
    {
        return getInstance().encrypted;
    }

    /**
     * Tries the three sources in order and records which one worked in usingAppUrl or
     * usingDefault. unavailable is set only when all three fail, and it switches every lookup to
     * placeholders.
     */
    private boolean loadData()
    {
        unavailable = false;
        usingDefault = false;
        usingAppUrl = false;
        if(!loadFromUrl())
        {
            if(!loadStoredData())
                if(!loadDefaultData())
                {
                    unavailable = true;
                } else
                {
                    usingDefault = true;
                }
        } else
        {
            usingAppUrl = true;
        }
        if(!unavailable)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Reads the bundled /res/strings.dat and labels it "default"; if parsing fails, data is
     * cleared and false is returned.
     */
    private boolean loadDefaultData()
    {
        byte abyte0[] = null;
        abyte0 = ServerRequest.readResource((new StringBuffer()).append("/res/").append("strings.dat").toString());
        data = abyte0;
        locale = "default";
        if(!loadPayload())
            clearData();
        if(data != null)
            return true;
        else
            return false;
    }

    /**
     * Used only when AppStringURL is set and is not empty or the literal text "null". A failed
     * request quits the application, and the fetched data is treated as the default locale.
     */
    private boolean loadFromUrl()
    {
        String s = null;
        s = CMidlet.instance.getAppProperty("AppStringURL");
        if(s == null || s.length() == 0 || s.equals("null"))
            return false;
        System.out.println((new StringBuffer()).append("Get ").append(s).toString());
        ServerRequest http = new ServerRequest(s, null, false, null);
        if(!http.execute())
        {
            System.out.println("err");
            CMidlet.quit();
            return false;
        }
        System.out.println("Gotten");
        data = http.data;
        locale = "default";
        if(!loadPayload())
            clearData();
        if(data != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Shows a one-time prompt (label 619) only when hints have not been seen and the device flag
     * isE61 is set; otherwise it advances at once.
     */
    public final void showWelcome()
    {
        if(RecordStorage.showHints || !PlatformInfo.isE61)
        {
            CMidlet.advanceState();
        } else
        {
            String s = getLabel(619);
            String s1 = "";
            pendingDialog = Dialog.create(s, s1, 65, this);
        }
    }

    /**
     * Dialog answer codes 8, 20, 21, 22 and 23 are handled; any other code is ignored.
     */
    public final void onResult(Dialog dialog1, int i)
    {
        switch(i)
        {
        case 8: // '\b'
            applyState(true);
            break;

        // Case 23 on the welcome prompt stores choice 0. With a language already chosen it stops
        // here; with none, it marks the load complete and falls through into case 20 to resume.
        case 23: // '\027'
            if(dialog1 == pendingDialog)
            {
                quitWithCode(0);
                break;
            }
            if(selectedLang != null)
            {
                break;
            } else
            {
                pendingLoad = true;
            }

        case 20: // '\024'
            resumeOrStart();
            break;

        // Case 21 is the "no" answer on the download-text dialog, or a cancel from any other
        // dialog, which stops a running download.
        case 21: // '\025'
            if(dialog1 == dialog)
                applyState(false);
            else
            if(loader != null)
                loader.cancel();
            break;

        // Case 22 on the welcome prompt stores choice 1. After a language was picked it forces a
        // download, even of the current language; with none picked it opens the language menu.
        case 22: // '\026'
            if(dialog1 == pendingDialog)
            {
                quitWithCode(1);
                break;
            }
            if(selectedLang != null)
            {
                downloadLanguage(true);
                break;
            } else
            {
                showMenu();
            }

            break;

        default:
            return;
        }
    }

    /**
     * Each section 5 record holds three length bytes, a flag byte and a target byte stored plus
     * one (so 0 becomes -1), followed by the three UTF-8 strings. The results go into the public
     * static arrays.
     */
    private boolean loadKeyTable()
    {
        keys = new String[tableCount];
        descriptions = new String[tableCount];
        hints = new String[tableCount];
        flags = new int[tableCount];
        targets = new int[tableCount];
        byte abyte0[] = getSection(5);
        if(abyte0 == null)
            return false;
        int i = 0;
        for(int j = 0; j < tableCount; j++)
        {
            int k = abyte0[i++] & 0xff;
            int l = abyte0[i++] & 0xff;
            int i1 = abyte0[i++] & 0xff;
            flags[j] = abyte0[i++] & 0xff;
            targets[j] = (abyte0[i++] & 0xff) - 1;
            keys[j] = GameUtils.decodeUtf8(abyte0, i, k);
            descriptions[j] = GameUtils.decodeUtf8(abyte0, i + k, l);
            hints[j] = GameUtils.decodeUtf8(abyte0, i + k + l, i1);
            i += k + l + i1;
        }

        return true;
    }

    /**
     * Each section 3 record holds an id byte, a width byte, a 2-byte offset into section 2, a
     * field-count byte, two length bytes and a depth byte stored plus one, followed by the title
     * and author strings.
     */
    private boolean loadEntryTable()
    {
        entries = new Header[entryCount];
        byte abyte0[] = getSection(3);
        if(abyte0 == null)
            return false;
        int i = 0;
        for(int j = 0; j < entryCount; j++)
        {
            entries[j] = new Header();
            entries[j].height = abyte0[i++] & 0xff;
            entries[j].width = abyte0[i++] & 0xff;
            entries[j].itemCount = ServerRequest.readUnsignedShort(abyte0, i);
            i += 2;
            entries[j].size = abyte0[i++] & 0xff;
            int k = abyte0[i++] & 0xff;
            int l = abyte0[i++] & 0xff;
            entries[j].depth = (abyte0[i++] & 0xff) - 1;
            entries[j].titleText = GameUtils.decodeUtf8(abyte0, i, k);
            entries[j].author = GameUtils.decodeUtf8(abyte0, i + k, l);
            i += k + l;
        }

        return true;
    }

    /**
     * Each section 4 record holds a code length byte, a label length byte and a value stored plus
     * one, followed by the language code and its menu label. The arrays stay index-aligned for
     * showMenu.
     */
    private boolean loadMenuTable()
    {
        langCodes = new String[menuCount];
        menuLabels = new String[menuCount];
        menuValues = new int[menuCount];
        byte abyte0[] = getSection(4);
        if(abyte0 == null)
            return false;
        int i = 0;
        for(int j = 0; j < menuCount; j++)
        {
            int k = abyte0[i++] & 0xff;
            int l = abyte0[i++] & 0xff;
            menuValues[j] = (abyte0[i++] & 0xff) - 1;
            langCodes[j] = GameUtils.decodeUtf8(abyte0, i, k);
            menuLabels[j] = GameUtils.decodeUtf8(abyte0, i + k, l);
            i += k + l;
        }

        return true;
    }

    /**
     * Each section 6 item is a 1-byte id, a 1-byte level, a label length byte, a 2-byte child
     * count and a parent byte stored plus one, followed by the label and then its child records.
     * sortIndex remembers where those child records start, so loadItemChildren can read them
     * later.
     */
    private boolean loadItemTable()
    {
        items = new TreeNode[itemCount];
        byte abyte0[] = getSection(6);
        if(abyte0 == null)
            return false;
        int i = 0;
        for(int j = 0; j < itemCount; j++)
        {
            TreeNode item = items[j] = new TreeNode();
            TreeNode titem = item;
            titem.nodeId = abyte0[i++] & 0xff;
            titem.level = abyte0[i++] & 0xff;
            int k = abyte0[i++] & 0xff;
            titem.childCount = ServerRequest.readUnsignedShort(abyte0, i);
            i += 2;
            titem.parentId = (abyte0[i++] & 0xff) - 1;
            titem.selected = TreeNode.isSmall(titem.nodeId);
            titem.label = GameUtils.decodeUtf8(abyte0, i, k);
            if(items[j].selected)
                titem.label += " *";
            i += k;
            titem.sortIndex = i;
            // Skip the child records of this item
            for(int l = 0; l < titem.childCount; l++)
                i += 4 + (abyte0[i + 2] & 0xff);

        }

        // A selected item owns no records of its own, so its child count becomes the sum over all
        // items whose level equals its id. This must match what loadItemChildren gathers.
        for(int i1 = 0; i1 < itemCount; i1++)
        {
            if(!items[i1].selected)
                continue;
            int j1 = 0;
            for(int k1 = 0; k1 < itemCount; k1++)
                if(items[i1].nodeId == items[k1].level)
                    j1 += items[k1].childCount;

            items[i1].childCount = j1;
        }

        return true;
    }

    /**
     * Switches back to the bundled data and stores "default", which also clears the stored header.
     * It then finishes the flow as a completed load.
     */
    private void retryLoad()
    {
        if(!loadDefaultData())
            return;
        applyLanguage(locale);
        pendingLoad = true;
        resumeOrStart();
    }

    /**
     * Records that the welcome prompt was answered, stores the choice (0 or 1) as pageIndex and
     * moves on.
     */
    private static void quitWithCode(int i)
    {
        RecordStorage.showHints = true;
        RecordStorage.pageIndex = i;
        RecordStorage.saveSettings();
        CMidlet.advanceState();
    }

    public static void openLanguageMenu()
    {
        getInstance().showDownloadDialog(false);
    }

    /**
     * flag decides whether the answer also advances or quits the startup sequence (see
     * applyState); the menu path passes false.
     */
    private void showDownloadDialog(boolean flag)
    {
        String s = readSectionString();
        String s1 = "";
        showBack = flag;
        dialog = Dialog.create(s, s1, 17421, this);
    }

    /**
     * The menu is built once and cached in AppController. Row 160 is the default entry, and row
     * 9000 + i is language i. Flag 4 depends on showBack, so it is set on every call.
     */
    private void showMenu()
    {
        menu = AppController.menuCache;
        if(menu == null)
        {
            menu = new ItemList(301, this);
            menu.setFlags(0x400000, true);
            menu.setFlags(1, true);
            menu.enableWrap();
            menu.setParent(GuiResources.getItem0());
            menu.dispatchCommand(new MenuItem(160, 2));
            for(int i = 0; i < menuLabels.length; i++)
            {
                MenuItem menuitem = new MenuItem(9000 + i, -1, menuLabels[i], menuValues[i], 2);
                menu.dispatchCommand(menuitem);
            }

            AppController.menuCache = menu;
        }
        if(RecordStorage.autoSave)
            menu.cancelScrollTimer();
        updateMenuSelection();
        menu.setFlags(4, !showBack);
        menu.showNext();
    }

    /**
     * Maps the selected row back to a language index, so row 9003 is langCodes[3]. Choosing the
     * current language without force only shows a notice. Otherwise a progress dialog appears and
     * an asynchronous request starts for strings_<AppStringsVersion>/<code>.dat, with this object
     * receiving its callbacks.
     */
    private void downloadLanguage(boolean flag)
    {
        int i = menu.getSelectedId() - 9000;
        if(i < 0 || i >= langCodes.length)
            return;
        selectedLang = langCodes[i];
        selectedLabel = menuLabels[i];
        if(!flag && locale != null && selectedLang.equals(locale))
        {
            String s3 = (new StringBuffer()).append("\005").append(selectedLabel).append("\006\n").append(getLabel(147)).toString();
            String s4 = getLabel(163);
            Dialog.create(s3, s4, 65, this);
            return;
        }
        // Cleared here; shouldContinue sets it again after the header arrives, and it controls
        // both the progress scale and the follow-up download.
        cacheEnabled = false;
        String s = (new StringBuffer()).append("\005").append(selectedLabel).append("\006\n").append(getLabel(164)).toString();
        String s1 = getLabel(204);
        progressDialog = Dialog.create(s, s1, 354, this);
        progressDialog.setAnimating(true);
        String s2 = (new StringBuffer()).append("/n4adata/strings_").append(getAppStringsVersion()).append("/").append(selectedLang).append(".dat").toString();
        loader = new ServerRequest(s2, null, false, this);
        loader.setLongWait();
        loader.start2();
    }

    /**
     * Persists the language code first. "default" removes the stored header; any other code stores
     * the current data (a bare 76-byte header during a download). locale changes only if both
     * writes succeed.
     */
    private boolean applyLanguage(String s)
    {
        if(!RecordStorage.writeString(1, 0, s))
            return false;
        if(s.equals("default"))
            RecordStorage.clearRecord(1, 1);
        else
        if(!RecordStorage.writeRecordBytes(1, 1, data))
            return false;
        locale = s;
        return true;
    }

    /**
     * Each section k is kept in record 3 + k of store 1, which is where getSection reads it when
     * data holds only a header.
     */
    private static boolean loadSection(int i, byte abyte0[], int j)
    {
        if(abyte0 == null)
            return false;
        if(!RecordStorage.writeBytesAt(1, 3 + i, abyte0, 0, j))
            return false;
        return true;
    }

    /**
     * Marks the row for the stored language. For example, stored code langCodes[2] selects row
     * 9002, and a null or "default" code selects row 160. An unmatched code passes -1.
     */
    private void updateMenuSelection()
    {
        int i = -1;
        String s = readStoredLocale();
        if(s == null || s.equals("default"))
        {
            i = 160;
        } else
        {
            for(int j = 0; j < menuLabels.length; j++)
                if(s.equals(langCodes[j]))
                    i = 9000 + j;

        }
        menu.selectGroup(i, true);
    }

    /**
     * While a download is running, only the progress dialog's cursor is reset; otherwise the user
     * goes back to the language menu with the startup-only behaviour turned off.
     */
    public final void cancelDownload()
    {
        if(loader != null && progressDialog != null)
            progressDialog.resetCursor();
        else
        {
            showBack = false;
            showMenu();
        }
    }

    /**
     * Progress callback that never aborts. When a second download will follow (cacheEnabled), the
     * scale is doubled so this file fills the first half and the other request the second. For
     * example, with contentLength 1000 and bytesRead 300, this request shows 300 of 2000, and the
     * other request with 500 and 200 shows 700 of 1000.
     */
    public final boolean shouldRetry(ServerRequest http, int i, int j)
    {
        int k;
        int l;
        if(cacheEnabled)
        {
            if(http.contentLength == 0)
                return true;
            if(http == loader)
            {
                k = http.bytesRead;
                l = 2 * http.contentLength;
            } else
            {
                k = http.contentLength + http.bytesRead;
                l = 2 * http.contentLength;
            }
        } else
        {
            k = http.bytesRead;
            l = http.contentLength;
        }
        if(progressDialog != null)
            progressDialog.setProgress(k, l);
        return true;
    }

    /**
     * Streams the downloaded file into the record store. The 76-byte header is validated first,
     * kept as data and saved with the language code. Each section is then read into a buffer the
     * size of the largest section and written to its own record. Finally, loadPayload reparses the
     * file from those records.
     */
    public final boolean shouldContinue(ServerRequest http)
    {
        byte abyte0[] = http.readBytes(76);
        if(abyte0 == null)
            return false;
        if(!parseHeader(abyte0))
        {
            http.setCommandError(10013);
            return false;
        }
        data = abyte0;
        if(!applyLanguage(selectedLang))
        {
            http.setCommandError(10012);
            return false;
        }
        boolean flag = true;
        cacheEnabled = GuiResources.getInstance().isOutdated();
        int i = 0;
        // One buffer sized to the largest section is reused for every section, so a single
        // allocation serves all of them.
        for(int j = 0; j < sizes.length; j++)
            if(i < sizes[j])
                i = sizes[j];

        System.gc();
        abyte0 = new byte[i];
        for(int k = 0; k < sizes.length; k++)
        {
            if(!http.readFully(abyte0, 0, sizes[k]))
            {
                flag = false;
                break;
            }
            http.touch();
            if(!loadSection(k, abyte0, sizes[k]))
            {
                http.setCommandError(10012);
                flag = false;
                break;
            }
        }

        if(flag)
            flag = loadPayload();
        if(!flag)
        {
            // On any failure the stored header is removed, so the next start does not try to parse
            // half-written sections.
            RecordStorage.clearRecord(1, 1);
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Parses the header, resets the string and help caches and the page list, then loads the
     * tables in order. Any exception from a short or malformed section, such as an index out of
     * bounds, counts as failure instead of escaping.
     */
    private boolean loadPayload()
    {
        if(data == null)
            return false;
        if(!parseHeader(data))
            return false;
        strings = new String[stringCount];
        helpStrings = new String[helpCount];
        if((stringData = getSection(0)) == null)
            return false;
        pageList = null;
        try
        {
            if(!loadEntryTable())
                return false;
            if(!loadMenuTable())
                return false;
            if(!loadKeyTable())
                return false;
            return loadItemTable();
        }
        catch(Throwable _ex)
        {
            return false;
        }
    }

    // Reads the 76-byte "GSTR" header with the counts and section sizes
    private boolean parseHeader(byte abyte0[])
    {
        // Rejects buffers shorter than 76 bytes, a wrong magic or format pair, or an
        // AppStringsVersion mismatch. The counts are read from bytes 30..42, and bytes 35..36 are
        // not read. The 16 section sizes at byte 44 + 2j are laid end to end from byte 76; for
        // example, sizes 100 and 40 give offsets 76, 176 and 216.
        if(abyte0 == null)
            return false;
        if(abyte0.length < 76)
            return false;
        if(abyte0[0] != 71 || abyte0[1] != 83 || abyte0[2] != 84 || abyte0[3] != 82)
            return false;
        if(abyte0[4] != 24 || abyte0[5] != 1)
            return false;
        String s = GameUtils.decodeLatin1(abyte0, 6, 8);
        if(!s.equals(getAppStringsVersion()))
            return false;
        version = GameUtils.decodeLatin1(abyte0, 14, 8);
        appVersion = GameUtils.decodeLatin1(abyte0, 22, 8);
        encrypted = (abyte0[30] & 0x80) != 0;
        stringCount = ServerRequest.readUnsignedShort(abyte0, 31);
        helpCount = ServerRequest.readUnsignedShort(abyte0, 33);
        entryCount = ServerRequest.readUnsignedShort(abyte0, 37);
        menuCount = abyte0[39] & 0xff;
        tableCount = abyte0[40] & 0xff;
        itemCount = abyte0[41] & 0xff;
        pageCount = abyte0[42] & 0xff;
        int i = 76;
        for(int j = 0; j < sizes.length; j++)
        {
            offsets[j] = i;
            sizes[j] = ServerRequest.readUnsignedShort(abyte0, 44 + 2 * j);
            i += sizes[j];
        }

        return true;
    }

    // A header-only buffer means the sections are kept in the record store
    private byte[] getSection(int i)
    {
        // A full file is sliced in memory using the parsed offsets, while a header-only buffer of
        // exactly 76 bytes reads record 3 + i. Both paths depend on parseHeader having run on the
        // current data.
        if(data == null)
            return null;
        if(data.length > 76)
        {
            return GameUtils.copyBytes(data, offsets[i], sizes[i]);
        } else
        {
            return RecordStorage.readRecord(1, 3 + i);
        }
    }

    /**
     * Final callback for the language download; results from other requests are ignored. Success
     * needs code 0 and loaded data. On failure the earlier data is reloaded and the message
     * depends on the code: 10002, 10012 or any other, which adds the request's error text.
     */
    public final void onResult(ServerRequest http, int i)
    {
        if(http != loader)
            return;
        pendingLoad = i == 0;
        if(data == null)
            pendingLoad = false;
        if(!pendingLoad)
        {
            clearData();
            loadData();
            String s2 = null;
            if(i == 10002)
                s2 = getLabel(165);
            else
            if(i == 10012)
                s2 = getLabel(166);
            else
                s2 = (new StringBuffer()).append(getLabel(167)).append(http.fullErrorMessage()).toString();
            String s3 = (new StringBuffer()).append("\005").append(selectedLabel).append("\006\n").append(s2).toString();
            Dialog.showWithListener(s3, this);
        } else
        {
            String s = (new StringBuffer()).append("\005").append(selectedLabel).append("\006\n").append(getLabel(168)).toString();
            String s1 = getLabel(163);
            // When the other resources were found outdated, their download starts now with this
            // object as listener, which matches the doubled progress scale in shouldRetry.
            if(cacheEnabled)
                GuiResources.getInstance().startDownload(this);
            Dialog.create(s, s1, 48, this);
        }
        progressDialog.cancelScrollTimer();
        progressDialog = null;
    }

    /**
     * Loads the pages from section 7 on first use and caches them until the next loadPayload. Each
     * record is a level byte, two 4-byte ints set as the position range, four length bytes and
     * four UTF-8 strings, so each record takes 13 bytes plus its string lengths.
     */
    private Waypoint[] loadPages()
    {
        if(pageList == null)
        {
            byte abyte0[] = getSection(7);
            if(abyte0 == null)
                return null;
            pageList = new Waypoint[pageCount];
            int i = 0;
            for(int j = 0; j < pageCount; j++)
            {
                pageList[j] = new Waypoint();
                pageList[j].level = abyte0[i++] & 0xff;
                int k = ServerRequest.readInt(abyte0, i);
                i += 4;
                int l = ServerRequest.readInt(abyte0, i);
                i += 4;
                int i1 = abyte0[i++] & 0xff;
                int j1 = abyte0[i++] & 0xff;
                int k1 = abyte0[i++] & 0xff;
                int l1 = abyte0[i++] & 0xff;
                pageList[j].position.setRange(k, l);
                pageList[j].title = GameUtils.decodeUtf8(abyte0, i, i1);
                i += i1;
                pageList[j].displayName = GameUtils.decodeUtf8(abyte0, i, j1);
                i += j1;
                pageList[j].prefix = GameUtils.decodeUtf8(abyte0, i, k1);
                i += k1;
                pageList[j].label = GameUtils.decodeUtf8(abyte0, i, l1);
                i += l1;
                pageList[j].kind = 9;
            }

        }
        return pageList;
    }

    /**
     * Set when a language load has completed, so resumeOrStart finishes the flow rather than only
     * refreshing the menu.
     */
    private boolean pendingLoad;
    private ServerRequest loader;
    private String locale;
    /**
     * Either the whole strings file or, after a download or a stored load, only its 76-byte
     * header; getSection relies on this difference.
     */
    private byte data[];
    private boolean encrypted;
    private int stringCount;
    private int helpCount;
    private int entryCount;
    private int menuCount;
    private int tableCount;
    private int itemCount;
    private int pageCount;
    private String appVersion;
    /**
     * Start of each section inside a full in-memory file; sizes holds each section's length. Both
     * have one slot per section index 0..15.
     */
    private int offsets[];
    private int sizes[] = new int[16];
    private Header entries[];
    private String langCodes[];
    private String menuLabels[];
    private int menuValues[];
    /**
     * Shared copies of the key table from section 5, replaced on every successful load.
     */
    public static String keys[];
    public static String descriptions[];
    public static String hints[];
    public static int flags[];
    public static int targets[];
    private byte stringData[];
    private String strings[];
    private String helpStrings[];
    public TreeNode items[];
    private ItemList menu;
    private static StringResources instance;
    private String selectedLang;
    private String selectedLabel;
    /**
     * True only when all three data sources failed; lookups then return placeholders or null.
     */
    private boolean unavailable;
    /**
     * True when a dialog belongs to the startup sequence, so answers there advance the state or
     * quit rather than just closing.
     */
    private boolean showBack;
    private boolean usingDefault;
    private boolean usingAppUrl;
    private Dialog dialog;
    private Dialog pendingDialog;
    private Dialog progressDialog;
    private Waypoint pageList[];
    /**
     * True when GuiResources reported itself outdated during a language download, so its own
     * download follows this one.
     */
    private boolean cacheEnabled;
    public static String version;

    static 
    {
        byte abyte0[] = {
            -28, -72, -118, -26, -75, -73, -27, -72, -126
        };
    }
}
