/*
 * Singleton that holds the GUI layout metrics as static fields and lazily builds images,
 * animations and bitmap text from a GUI data blob in record store 7. The blob is a 184-byte
 * header, which parseHeader turns into layout values and an entry size table, followed by the
 * entries. At startup it is read from record 1. When downloaded through the ServerRequest
 * callbacks, the header goes to record 1 and each entry to record 3 plus its index. Any parse or
 * download failure falls back to applyDefaults with no data, and every successful parse rebuilds
 * the caches.
 */
package game;

import game.IO.ServerRequest;
import game.IO.SmsListener;
import game.UI.AnimatedImage;
import game.UI.BitmapText;
import game.UI.FontRenderer;

import javax.microedition.lcdui.Image;

public final class GuiResources implements SmsListener {
    public static int gridGap;
    public static int padding;
    public static int rowHeight;
    public static int cellSize;
    public static int bottomBarHeight;
    public static int scaledSize;
    public static int baseWidth;
    public static int tabCount;
    public static int fontSize;
    public static int itemRows;
    public static int margin;
    private Image cachedIcon;
    private int entryCount;
    private byte[] rawData;
    /**
     * Pairs of entry indexes for UI items 0 to 8: the primary entry is at 2*index and the
     * secondary at 2*index+1. A negative value means there is no secondary entry.
     */
    private static final int[] iconIndexTable = {18, 20, 19, -1, 21, 22, 23, 25, 24, -1, 15, -1, 17, -1, 16, -1, 26, -1};
    private BitmapText[] itemCache;
    private static GuiResources instance;
    /**
     * Start offset and size of each entry in rawData, for up to 32 entries; valid only after a
     * successful parseHeader.
     */
    private int[] offsets = new int[32];
    private int[] sizes = new int[32];
    private AnimatedImage[] listCache;
    private Image[] imageCache;
    private SmsListener listener;
    public static int layoutWidth;
    public static int layoutHeight;
    private BitmapText emptyItem;
    private ServerRequest loader;
    private String cachedVersion;

    public GuiResources() {
        imageCache = new Image[6];
        listCache = new AnimatedImage[5];
        itemCache = new BitmapText[16];
        emptyItem = new BitmapText();
    }

    private void applyDefaults() {
        baseWidth = 130;
        padding = 2;
        rowHeight = 8;
        fontSize = 12;
        margin = 4;
        gridGap = 2;
        // Derived from padding and gridGap, so it is recomputed wherever either of them changes.
        cellSize = padding + gridGap;
        layoutWidth = 160;
        layoutHeight = 130;
        computeLayout();
    }

    public static Image getIconImage() {
        return getInstance().loadIconImage();
    }

    private Image loadIconImage() {
        if (cachedIcon == null) {
            try {
                cachedIcon = Image.createImage("/icons/icon.png");
            } catch (Throwable t) {}
        }
        return cachedIcon;
    }

    public static AnimatedImage getItem0() {
        return getInstance().loadListItem(0);
    }

    public static Image getHeaderImage() {
        return getInstance().loadImageAt(5);
    }

    private static String resolveVersion() {
        String storedVersion = StringResources.version;
        String jadVersion = CMidlet.instance.getAppProperty("AppGuiVersion");
        // Uses whichever of the stored and JAD versions is higher; a tie goes to the JAD property.
        return GameUtils.parseVersion(storedVersion) > GameUtils.parseVersion(jadVersion) ? storedVersion : jadVersion;
    }

    public static BitmapText getUiItem(int index) {
        return getInstance().loadUiItem(index);
    }

    private BitmapText loadUiItem(int index) {
        byte[] secondData = null;
        int secondSize = 0;
        if (itemCache[index] == null) {
            // Items above 8 are font-based and need no data; lower items are built from their
            // table entries.
            if (index > 8) {
                itemCache[index] = new FontRenderer(index);
            } else {
                int primaryIndex = iconIndexTable[2 * index];
                int secondaryIndex = iconIndexTable[2 * index + 1];
                byte[] primaryData = getEntryBytes(primaryIndex);
                int primarySize = sizes[primaryIndex];
                if (secondaryIndex > 0) {
                    secondData = getEntryBytes(secondaryIndex);
                    secondSize = sizes[secondaryIndex];
                }
                if (primaryData != null) {
                    itemCache[index] = new BitmapText(index, primaryData, primarySize, secondData, secondSize);
                }
            }
            // On failure the shared empty item is returned without being cached, so the next call
            // tries to load again.
            if (itemCache[index] == null) {
                return emptyItem;
            }
        }
        return itemCache[index];
    }

    public static Image getFooterImage() {
        return getInstance().loadImageAt(6);
    }

    public static synchronized GuiResources getInstance() {
        if (instance == null) {
            instance = new GuiResources();
        }
        return instance;
    }

    private AnimatedImage loadListItem(int index) {
        byte[] data;
        // Cached per index from 0 to 4. A missing entry leaves the slot null, which is returned
        // and retried on the next call.
        if (listCache[index - 0] == null && (data = getEntryBytes(index)) != null) {
            listCache[index - 0] = new AnimatedImage(data, sizes[index]);
        }
        return listCache[index - 0];
    }

    private Image loadImageAt(int index) {
        // Image indexes 5 to 10 map onto the six cache slots.
        if (imageCache[index - 5] == null) {
            imageCache[index - 5] = GameUtils.loadImage(getEntryBytes(index));
        }
        return imageCache[index - 5];
    }

    public static Image getSplashImage() {
        return getInstance().loadImageAt(9);
    }

    public static AnimatedImage getMenuItem() {
        return getInstance().loadListItem(4);
    }

    public static Image getCursorImage() {
        return getInstance().loadImageAt(10);
    }

    public static Image getBackImage() {
        return getInstance().loadImageAt(7);
    }

    public static int toPixels(int dp) {
        // Scales by baseWidth. With baseWidth 130, toPixels(254) = 100 * 254 * 130 / 25400 = 130.
        return 100 * dp * baseWidth / 25400;
    }

    public static AnimatedImage getTitleItem() {
        return getInstance().loadListItem(2);
    }

    public static AnimatedImage getSubtitleItem() {
        return getInstance().loadListItem(3);
    }

    public static Image getOverlayImage() {
        return getInstance().loadImageAt(8);
    }

    public static boolean loadResources() {
        getInstance().applyDefaults();
        return getInstance().loadRawData();
    }

    public static void refresh() {
        getInstance();
        computeLayout();
    }

    private void reset() {
        rawData = null;
        applyDefaults();
    }

    private boolean loadRawData() {
        rawData = RecordStorage.readRecord(7, 1);
        // A missing or invalid record restores the defaults and drops the data, so the caller gets
        // false.
        if (!validateAndInit()) {
            reset();
        }
        return rawData != null;
    }

    private byte[] getEntryBytes(int entryIndex) {
        if (rawData == null) {
            return null;
        }
        // A blob longer than the header holds its entries inline. A header-only blob, as saved
        // after a download, keeps each entry in its own record at 3 plus its index.
        if (rawData.length > 184) {
            return GameUtils.copyBytes(rawData, offsets[entryIndex], sizes[entryIndex]);
        }
        return RecordStorage.readRecord(7, 3 + entryIndex);
    }

    public final boolean isOutdated() {
        // Also true when the stored data is older than the higher of the app and stored versions.
        return rawData == null || !cachedVersion.equals(resolveVersion());
    }

    public final void startDownload(SmsListener downloadListener) {
        listener = downloadListener;
        String path = new StringBuffer().append("/n4adata/gui_").append(resolveVersion()).append("/gui_").append(AppConfig.screenSideA).append("x").append(AppConfig.screenSideB).append(".dat").toString();
        // The request is started while this monitor is held, so onResult cannot notify until wait
        // has released it. The caller blocks until the download finishes.
        synchronized (this) {
            loader = new ServerRequest(path, null, false, this);
            loader.setLongWait();
            loader.start2();
            try {
                wait();
            } catch (Throwable t) {}
        }
    }

    private boolean saveRawData() {
        return RecordStorage.writeRecordBytes(7, 1, rawData);
    }

    private static boolean saveEntry(int entryIndex, byte[] data, int length) {
        if (data == null) {
            return false;
        }
        return RecordStorage.writeBytesAt(7, 3 + entryIndex, data, 0, length);
    }

    private static void computeLayout() {
        // itemRows and tabCount get the same value. bottomBarHeight reads a UI item, so this
        // method must run after the entry offsets are set.
        itemRows = AppConfig.isKeyboardPhone ? margin * 3 : margin;
        int fontIndex = AppConfig.isKeyboardPhone ? 12 : 14;
        bottomBarHeight = getUiItem(fontIndex).getLineHeight();
        tabCount = itemRows;
        // With the default baseWidth of 130, this gives 5.
        scaledSize = baseWidth * 5 / 130;
    }

    private boolean validateAndInit() {
        if (rawData == null) {
            return false;
        }
        if (!parseHeader(rawData)) {
            return false;
        }
        imageCache = new Image[6];
        listCache = new AnimatedImage[5];
        itemCache = new BitmapText[16];
        return true;
    }

    private boolean parseHeader(byte[] data) {
        if (data == null) {
            return false;
        }
        if (data.length < 184) {
            return false;
        }
        // magic "GGUI" followed by format version 5.1
        if (data[0] != 71 || (data[1] != 71 || data[2] != 85 || data[3] != 73)) {
            return false;
        }
        if (data[4] != 5 || data[5] != 1) {
            return false;
        }
        // Bytes 6 to 13 hold the data version; data built for a different version is rejected.
        cachedVersion = GameUtils.decodeLatin1(data, 6, 8);
        if (!cachedVersion.equals(resolveVersion())) {
            return false;
        }
        // Layout values are written before the remaining checks, so a later failure leaves them
        // changed until reset applies the defaults.
        baseWidth = ServerRequest.readUnsignedShort(data, 14);
        padding = (data[16] & 255) / 2;
        rowHeight = 2 * (data[17] & 255);
        fontSize = data[18] & 255;
        margin = data[19] & 255;
        gridGap = data[20] & 255;
        cellSize = padding + gridGap;
        layoutWidth = data[21] & 255;
        layoutHeight = data[22] & 255;
        entryCount = ServerRequest.readUnsignedShort(data, 118);
        // The size table at byte 120 has room for 32 two-byte sizes and ends at byte 184, where
        // the entry data starts.
        if (entryCount > offsets.length) {
            return false;
        }
        int offset = 184;
        for (int i = 0; i < entryCount; i++) {
            offsets[i] = offset;
            sizes[i] = ServerRequest.readUnsignedShort(data, 120 + 2 * i);
            offset += sizes[i];
        }
        // Only a blob with inline entries has to be long enough to hold them all.
        if (data.length > 184 && offset > data.length) {
            return false;
        }
        computeLayout();
        return true;
    }

    public final void onResult(ServerRequest request, int result) {
        // Callbacks from any request other than the current loader are ignored.
        if (request != loader) {
            return;
        }
        // A failed download, or one that stored no header, restores the defaults.
        if (result != 0 || rawData == null) {
            reset();
        }
        loader = null;
        listener = null;
        synchronized (this) {
            notifyAll();
        }
    }

    public final boolean shouldContinue(ServerRequest request) {
        int i;
        byte[] data;
        if (request != loader) {
            return false;
        }
        // The header is read and validated first, then saved to record 1 before any entry is read.
        if ((data = request.readBytes(184)) == null) {
            return false;
        }
        if (!parseHeader(data)) {
            return false;
        }
        rawData = data;
        if (!saveRawData()) {
            return false;
        }
        boolean success = true;
        int maxSize = 0;
        for (i = 0; i < entryCount; i++) {
            if (maxSize < sizes[i]) {
                maxSize = sizes[i];
            }
        }
        // One buffer sized for the largest entry is reused for every entry; the garbage collection
        // call beforehand frees memory for it.
        System.gc();
        byte[] buffer = new byte[maxSize];
        for (i = 0; i < entryCount; i++) {
            if (!request.readFully(buffer, 0, sizes[i])) {
                success = false;
                break;
            }
            request.touch();
            if (!saveEntry(i, buffer, sizes[i])) {
                success = false;
                break;
            }
        }
        if (success) {
            success = validateAndInit();
        }
        // Clearing record 1 means the next start finds no header and never uses a partial set of
        // entries.
        if (!success) {
            RecordStorage.clearRecord(7, 1);
            reset();
            return false;
        }
        return true;
    }

    public final boolean shouldRetry(ServerRequest request, int error, int code) {
        // Delegates to the listener passed to startDownload; onResult clears that listener.
        return listener.shouldRetry(request, error, code);
    }
}
