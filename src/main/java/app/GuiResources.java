/*
 * Keeps one shared GUI resource pack and serves fonts, sprite sheets and images from it, along
 * with layout values that other code reads as static fields. A pack comes from record 1 of store 8
 * through reloadGui, or over HTTP through download. In the HTTP case, processResponse stores the
 * 216-byte header as record 1 and each entry as record 3 plus its index. parseHeader fills the
 * offsets and sizes tables and the layout fields, and computeLayout derives the rest from them.
 * After that, loadEntry reads entries by index, and each typed cache builds its object on first
 * request. The static getters reach the instance through getInstance, which creates it on first
 * use.
 */
package app;

import app.IO.SmsListener;
import app.UI.BitmapFont;
import app.UI.SpriteSheet;
import app.UI.TextFont;

import javax.microedition.lcdui.Image;

public final class GuiResources implements SmsListener
{
    /**
     * Two slots per element type 0 to 18: the main entry index, then the entry index of an extra
     * block or -1 for none. loadElement reads positions 2*type and 2*type+1, so only types up to
     * 18 may reach this table.
     */
    private static final int[] _ELEM_INDICES = { 25, 27, 26, -1, 28, 29, 30, 35, 31, -1, 32, -1, 33, -1, 34, -1, 20, -1, 21, -1, 22, -1, 23, -1, 24, -1, 36, -1, 37, -1, 38, -1, 39, -1, 40, -1, 41, -1 };
    public static int retryLimit = 10;
    /**
     * Read from header bytes 14-15. computeLayout replaces a non-positive value with 130, and it
     * is the divisor in pixelsToMils and the base of scale and tier.
     */
    public static int screenWidth;
    public static int middleFront;
    public static int mid;
    public static int middleBack;
    public static int padding;
    public static int char_height;
    public static int topSpace;
    public static int fontHeight;
    public static int lineSpacing;

    public static int scale;
    public static int tier;

    public static int bufferCount;
    /**
     * Number of valid rows in offsets and sizes; parseHeader keeps it at most 48 and sets it to 0
     * when the table does not fit.
     */
    private int entryCount;
    private int[] offsets;
    private int[] sizes;
    /**
     * Either a whole pack, with entries after the header at their offsets, or only the 216-byte
     * header as saveData stores it, in which case entries are read from storage; null means no
     * pack is loaded.
     */
    private byte[] data;
    private Image icon;
    private SpriteSheet[] sprites;
    private Image[] images;
    /**
     * 28 slots indexed by the final type loadElement settles on, including colour variants and
     * text-font types.
     */
    private BitmapFont[] cache;
    private static GuiResources instance;
    private SmsListener listener;
    private app.IO.HttpTransfer loader;
    private BitmapFont fallback;
    /**
     * Set once the new header has been saved during the current download, so onDone knows a failed
     * transfer left record 1 to delete.
     */
    private boolean dirty;
    private String version;
    public static int savedRotationLocked;
    public static int maxCount;
    public static int gridRows;

    public static int maxWidth;
    public static int maxHeight;

    /**
     * Restores the built-in layout used when no pack is loaded and recomputes derived values; mid
     * comes out as 2 + 2 = 4.
     */
    private void resetDefaults()
    {
        screenWidth = 130;
        middleFront = 2;
        middleBack = 8;
        char_height = 12;
        savedRotationLocked = 4;
        padding = 2;
        topSpace = 0;
        mid = middleFront + padding;
        maxWidth = 160;
        maxHeight = 130;
        computeLayout();
    }

    /**
     * A negative color means no variant, which is what getElementByType passes.
     */
    private BitmapFont loadElement(int type, int color)
    {
        byte[] extra = null;
        int extraSize = 0;
        int a = type;

        // some fonts have color variants, picked by the dominant channel of the requested color
        if (color >= 0 && (a == 0x08 || a == 0x0d || a == 0x03)) {
            int r = color >> 0x10 & 0xff;
            int g = color >> 8 & 0xff;
            int b = color & 0xff;
            // Example: type 8 with 0xC8C8C8 has r, g and b all 200, so only the last branch
            // matches (200 > 0xc0) and a becomes 9. With 0x00C000, g is 192, above 0xa0, so a
            // becomes 11.
            if (r > 0 && g < r && b < r) {
                a += 2;
            } else if (g > 0xa0 && r < g && b < g) {
                a += 3;
            } else if (g > 0 && r < g && b < g) {
                a += 4;
            } else if (g > 0xc0) {
                a++;
            }
        }

        // A filled slot is returned directly, so each variant's data is parsed only once.
        if (this.cache[a] == null) {
            // Types above 18 have no pack data and become a TextFont. This is why computeLayout
            // can ask for types 21 and 23 before any pack is loaded.
            if (a > 18) {
                this.cache[a] = new TextFont(a);
            } else {
                // Example: type 10 reads the pair at positions 20 and 21.
                int entry = _ELEM_INDICES[2 * a];
                int extraEntry = _ELEM_INDICES[1 + 2 * a];
                byte[] el = loadEntry(entry);
                int size = this.sizes[entry];
                if (extraEntry > 0) {
                    extra = loadEntry(extraEntry);
                    extraSize = this.sizes[extraEntry];
                }
                if (el != null) {
                    this.cache[a] = new BitmapFont(a, el, size, extra, extraSize);
                } else {
                    // no bitmap data: fall back to a system text font
                    switch (type) {
                        case 0x03:
                            a = 0x19;
                            break;
                        case 0x08:
                            a = 0x13;
                            break;
                        default:
                            a = 0x15;
                            break;
                    }
                    if (this.cache[a] == null) {
                        this.cache[a] = new TextFont(a);
                    }
                }
            }
            if (this.cache[a] == null) {
                return this.fallback;
            }
        }
        return this.cache[a];
    }

    /**
     * Returns null when no pack is loaded or the entry size is 0, so callers treat an empty entry
     * like absent data.
     */
    private byte[] loadEntry(int index)
    {
        byte[] bytes = null;
        if (this.data == null) {
            return null;
        }

        if (this.sizes[index] == 0) {
            return null;
        }

        // More than 216 bytes means the whole pack is in memory, and the entry is cut out at its
        // offset. A header alone sends the read to record 3 plus index in store 8, where
        // writeEntry put it.
        if (this.data.length > 0xd8) {
            bytes = AppUtil.copyOfRange(this.data, this.offsets[index], this.sizes[index]);
        } else {
            bytes = Storage.readBytes(8, 3 + index);
        }

        return bytes;
    }

    /**
     * True when no pack is loaded or the loaded header's version differs from the newer of the
     * built-in and property versions.
     */
    public final boolean needsUpdate()
    {
        if (data != null && this.version.equals(getLatestGuiVersion())) {
            return false;
        }

        return true;
    }

    /**
     * Downloads the pack for this screen size and blocks until onDone. The listener is kept for
     * onProgress. With the default branch, a 240x320 screen requests ".../gui_240x320x180.dat".
     */
    public final void download(SmsListener listener)
    {
        StringBuffer ss = new StringBuffer();
        this.listener = listener;
        // Cleared before each request, so a failure before the new header is stored does not
        // delete the old record 1.
        dirty = false;
        ss.append("/n4adata/gui_");
        ss.append(getLatestGuiVersion());
        // Uses the layout size, so a 320x240 layout asks for gui_320x240 with the same suffix
        // rules as 240x320.
        ss.append("/gui_" + DeviceInfo.layoutWidth + "x" + DeviceInfo.layoutHeight);

        if ((DeviceInfo.layoutWidth == 240 && DeviceInfo.layoutHeight == 320) || (DeviceInfo.layoutWidth == 320 && DeviceInfo.layoutHeight == 240)) {
            if ((DeviceInfo.isWindowsMobile && DeviceInfo.screenDpi < 130) || DeviceInfo.forceCompact || DeviceInfo.deviceModel == 0xba) {
                ss.append("x140");
            } else if (DeviceInfo.isS40 || DeviceInfo.deviceModel == 0xb8 || DeviceInfo.deviceModel == 0x134) {
                ss.append("x200");
            } else if (DeviceInfo.deviceModel == 0x133) {
                ss.append("x220");
            } else {
                ss.append("x180");
            }
        }

        // 176x220 layouts get x130 only on Windows Mobile; sizes matched by neither test get no
        // suffix, as in gui_128x160.dat.
        if ((DeviceInfo.layoutWidth == 176 && DeviceInfo.layoutHeight == 220) || (DeviceInfo.layoutWidth == 220 && DeviceInfo.layoutHeight == 176)) {
            if ((DeviceInfo.isWindowsMobile)) {
                ss.append("x130");
            }
        }

        ss.append(".dat");
        // The lock is held from before startRequest until wait releases it. An onDone running on
        // another thread therefore cannot call notifyAll before this thread waits.
        synchronized (this) {
            loader = new app.IO.HttpTransfer(ss.toString(), null, false, this);
            loader.markSlowNetwork();
            loader.markCached();
            loader.startRequest();
            try {
                // Any throwable, including an interrupt, is swallowed and download returns;
                // whether a pack was kept shows only through data, e.g. via needsUpdate.
                wait();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Reparses data and, on success, replaces the image, sprite and font caches with empty arrays,
     * so nothing built from an earlier pack is reused.
     */
    private boolean validateData()
    {
        boolean result = true;
        if (data == null) {
            result = false;
        } else if (!parseHeader(data)) {
            result = false;
        } else {
            images = new Image[9];
            sprites = new SpriteSheet[8];
            cache = new BitmapFont[28];
        }

        return result;
    }

    private boolean parseHeader(byte[] gui)
    {
        boolean result = false;

        if (gui == null) {
            return false;
        }

        if (gui.length < 0xd8) {
            return false;
        }

        if (gui[0] == 'G' && gui[1] == 'G' && gui[2] == 'U' && gui[3] == 'I') {
            if (gui[4] == 0x0e && gui[5] == 1) {
                version = AppUtil.latin1ToString(gui, 6, 8);
                // An outdated version is rejected before any layout field changes, so an older
                // stored pack makes loadData discard it.
                if (!version.equals(getLatestGuiVersion())) {
                    return false;
                }
                screenWidth = app.IO.HttpTransfer.readUnsignedShort(gui, 14);

                // Header bytes are unsigned; byte 16 is halved and byte 17 doubled, so values 10
                // and 3 give middleFront 5 and middleBack 6.
                middleFront = (gui[16] & 0xff) / 2;
                middleBack = 2 * (gui[17] & 0xff);
                char_height = gui[18] & 0xff;
                savedRotationLocked = gui[19] & 0xff;
                padding = gui[20] & 0xff;
                topSpace = gui[21] & 0xff;
                mid = middleFront + padding;
                maxWidth = gui[22] & 0xff;
                maxHeight = gui[23] & 0xff;
                entryCount = app.IO.HttpTransfer.readUnsignedShort(gui, 118);
                // Since the header is at least 216 bytes and the size table starts at byte 120,
                // the last test caps the count at 48, matching the tables.
                if (entryCount > offsets.length || entryCount > sizes.length || 120 + 2 * entryCount > gui.length) {
                    entryCount = 0;
                    return false;
                }
                // entries follow the 216-byte header back to back
                int ofs = 0xd8;
                // Offsets accumulate from 216: sizes 100 and 50 give offsets 216 and 316.
                for (int i = 0; i < entryCount; i++) {
                    offsets[i] = ofs;
                    this.sizes[i] = app.IO.HttpTransfer.readUnsignedShort(gui, 120 + 2 * i);
                    ofs += this.sizes[i];
                }

                computeLayout();
                result = true;
            }
        }

        return result;
    }

    /**
     * Picks whichever of appName and the AppGuiVersion property parses higher; on a tie the
     * property wins.
     */
    private static String getLatestGuiVersion()
    {
        String a = StringResources.appName;
        String b = CMidlet.instance.getAppProperty("AppGuiVersion");
        return (AppUtil.parseVersion(a) > AppUtil.parseVersion(b)) ? a : b;
    }

    /**
     * Font, sprite and image caches are not cleared here.
     */
    private void discardData()
    {
        this.data = null;
        resetDefaults();
    }

    public static BitmapFont getElement(int index, int mode)
    {
        return GuiResources.getInstance().loadElement(index, mode);
    }

    public static BitmapFont getElementByType(int index)
    {
        return getElement(index, -1);
    }

    /**
     * Sprite slot and entry index are the same, 0 to 7. A null entry leaves the slot empty, so the
     * next call tries again.
     */
    private SpriteSheet loadSprite(int index)
    {
        index -= 0;

        if (this.sprites[index] == null) {
            byte[] bytes = loadEntry(index + 0);
            if (bytes != null) {
                this.sprites[index] = new SpriteSheet(bytes, this.sizes[index + 0]);
            }
        }

        return this.sprites[index];
    }

    /**
     * Entries 10 to 18 map to image slots 0 to 8; for example, loadImage(12) uses slot 2.
     */
    private Image loadImage(int index)
    {
        index -= 10;
        if (this.images[index] == null) {
            this.images[index] = AppUtil.loadImage(loadEntry(index + 10));
        }
        return this.images[index];
    }

    /**
     * An invalid or outdated stored header is dropped and defaults restored; the result tells
     * whether a pack is now loaded.
     */
    private boolean loadData()
    {
        this.data = Storage.readBytes(8, 1);
        if (!validateData()) { discardData(); }
        return this.data != null;
    }

    /**
     * Equals i * screenWidth / 254, truncated: at width 130, 254 gives 130 and 10 gives 5 (130000
     * / 25400). The product is int, so at width 130 it overflows once i passes about 165000.
     */
    public static int milsToPixels(int i)
    {
        return 100 * i * screenWidth / 25400;
    }

    /**
     * Inverse of milsToPixels: at width 130, 130 gives 254.
     */
    public static int pixelsToMils(int i) {
        return 254 * i / screenWidth;
    }

    public static void clearCache()
    {
        GuiResources.getInstance().clearElements();
    }

    /**
     * Empties only the font cache; sprites, images and the icon stay.
     */
    private void clearElements()
    {
        for (int i = 0; i < this.cache.length; i++) {
            this.cache[i] = null;
        }
    }

    /**
     * Depends on the current orientation, so it must run again after rotation, as resetGui does.
     * With defaults in landscape, maxCount is 3 * 4 = 12. A font height of 14 gives lineSpacing
     * 17, and width 180 gives tier 2 and scale 13 (1800 / 130).
     */
    private static void computeLayout()
    {
        if (screenWidth <= 0) {
            screenWidth = 130;
        }

        maxCount = DeviceInfo.isLandscape ? 3 * savedRotationLocked : savedRotationLocked;
        fontHeight = GuiResources.getElementByType(DeviceInfo.isLandscape ? 21 : 23).getLineHeight();
        gridRows = maxCount;
        lineSpacing = fontHeight + fontHeight / 4;
        tier = screenWidth >= 180 ? 2 : 1;
        scale = screenWidth * 10 / 130;
        // Touch devices get as many buffers as grid rows; others get none.
        bufferCount = DeviceInfo.hasTouchScreen ? maxCount : 0;
    }

     public static SpriteSheet getSprite5()
     {
         return GuiResources.getInstance().loadSprite(5);
     }
    public static SpriteSheet getSprite4()
     {
         return GuiResources.getInstance().loadSprite(4);
     }

     public static SpriteSheet getSprite3()
     {
         return GuiResources.getInstance().loadSprite(3);
     }

     public static SpriteSheet getSprite2()
     {
         return GuiResources.getInstance().loadSprite(2);
     }


      public static SpriteSheet getSprite6()
     {
         return GuiResources.getInstance().loadSprite(6);
     }

      public static SpriteSheet getSprite7()
     {
         return GuiResources.getInstance().loadSprite(7);
     }


    /**
     * Synchronized so threads racing on first use share one instance.
     */
    public static synchronized GuiResources getInstance()
    {
        if (instance == null) {
            instance = new GuiResources();
        }
        return instance;
    }

    /**
     * Starts from the built-in layout, then takes the stored header's values when one is valid.
     */
    public static boolean reloadGui()
    {
        GuiResources.getInstance().resetDefaults();
        if (GuiResources.getInstance().loadData()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recomputes derived layout while keeping header values; getInstance runs first so the font
     * cache computeLayout reads exists.
     */
    public static void resetGui()
    {
        GuiResources.getInstance();
        computeLayout();
    }

    /**
     * 48 rows is the entry limit parseHeader enforces.
     */
    public GuiResources()
    {
        offsets = new int[48];
        sizes = new int[48];
        images = new Image[9];
        sprites = new SpriteSheet[8];
        cache = new BitmapFont[28];
        fallback = new BitmapFont();
    }

    public static Image getImage11()
    {
        return GuiResources.getInstance().loadImage(11);
    }

    public static Image getImage12()
    {
        return GuiResources.getInstance().loadImage(12);
    }

    public static Image getImage13()
    {
        return GuiResources.getInstance().loadImage(13);
    }

    public static Image getImage14()
    {
        return GuiResources.getInstance().loadImage(14);
    }

    public static Image getImage15()
    {
        return GuiResources.getInstance().loadImage(15);
    }

    public static Image getImage16()
    {
        return GuiResources.getInstance().loadImage(16);
    }

    public static Image getImage17()
    {
        return GuiResources.getInstance().loadImage(17);
    }



    public static SpriteSheet getMenuSprite()
    {
        return GuiResources.getInstance().loadSprite(0);
    }

    public static Image getPaletteImage()
    {
        return GuiResources.getInstance().loadImage(10);
    }

    public static Image getIcon()
    {
        return GuiResources.getInstance().loadIcon();
    }

    /**
     * Loads the icon from the application JAR once; a failure leaves it null and the next call
     * tries again.
     */
    private Image loadIcon()
    {
        if (this.icon == null) {
            try {
                this.icon = Image.createImage("/icons/icon29.png");
            } catch (Throwable th) { }
        }
        return this.icon;
    }

    /**
     * Calls for other transfers are ignored. A nonzero requestId or a missing header counts as
     * failure: it drops the pack and, if the header was stored, deletes record 1 so loadData
     * cannot find a partial pack. It then releases the transfer and wakes the waiting download.
     */
    @Override
    public final void onDone(app.IO.HttpTransfer transferHandler, int requestId) {

        if (transferHandler != loader) {
            return;
        } else {
            if (requestId != 0 || data == null) {

                discardData();
                if (this.dirty)
                    Storage.clearRecord(8, 1);
            }
            Storage.reopenStore(8);
            loader = null;
            listener = null;


            synchronized (this) {
                notifyAll();
            }

        }

    }

    /**
     * Writes size bytes of the shared buffer, not its full length, to record 3 + idx, the record
     * loadEntry reads when only the header is in memory.
     */
    private static boolean writeEntry(int idx, byte[] data, int size) {
        boolean result = true;
        if (data == null) {
            result = false;
        } else if (!Storage.writeBytesRange(8, 3 + idx, data, 0, size)) {
            result = false;
        }
        return result;
    }

    /**
     * Returns 0 on success and -1 for another transfer or a pack that fails the final check. It
     * returns 0x2720 when a read fails, 0x271e for a rejected header and 0x271d when a storage
     * write fails.
     */
    @Override
    public final int processResponse(app.IO.HttpTransfer transferHandler) { 
        int result = 0;
        if (transferHandler != loader) {
            return -1;
        }

        byte[] header = null;

        header = transferHandler.readBytes(0xd8);

        if (header == null) {
             result = 0x2720;
        } else if (!parseHeader(header)) {
             result = 0x271e;
        } else {
            data = header;
            if (!saveData()) {
                 result = 0x271d;
            } else {
                dirty = true;
                // One buffer sized to the largest entry serves every read; sizes 300, 1200 and 40
                // give a 1200-byte buffer.
                int maxEntrySize = 0;
                int[] entrySizes = sizes;
                int i = 0;
                while (i < entryCount) {
                    if (maxEntrySize < entrySizes[i]) {
                        maxEntrySize = entrySizes[i];
                    }
                    i++;
                }
                CMidlet.collectGarbage();
                byte[] entryBuffer = new byte[maxEntrySize];
                i = 0;
                while (i < entryCount) {
                    if (transferHandler.readFully(entryBuffer, 0, entrySizes[i])) {
                        transferHandler.touch();
                        if (writeEntry(i, entryBuffer, entrySizes[i])) {
                            i++;
                            continue;
                        }
                         result = 0x271d;
                        break;
                    } else {
                         result = 0x2720;
                        break;
                    }
                }
                if (result == 0) {
                    // Reparses the same header and resets the caches, so fonts from the old pack
                    // are dropped.
                    result = validateData() ? 0 : -1;
                }
            }
        }
        return result;
    }

    @Override
    public final boolean onProgress(app.IO.HttpTransfer transferHandler, int retryCount, int errorCode) {
        // Forwards to the listener given to download; onDone sets it to null when the transfer
        // ends.
        return listener.onProgress(transferHandler, retryCount, errorCode);
    }

    /**
     * Store 8 is deleted before the header is written as record 1, so entry records of a previous
     * pack do not remain beside the new ones.
     */
    private boolean saveData() {
        boolean success = false;
        Storage.deleteStore(8);
        success = Storage.writeBytes(8, 1, data);
        return success;
    }
}
