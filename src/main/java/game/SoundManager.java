package game;

import game.IO.ServerRequest;
import game.IO.SmsListener;
import game.UI.BacklightController;
import game.UI.Dialog;
import game.UI.DialogListener;
import game.UI.InputScreen;
import game.UI.ItemListener;
import game.UI.Menu;
import game.UI.MenuItem;
import game.NAV.NavItem;
import game.NAV.RouteNavigator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Controls navigation audio playback.
 */
public final class SoundManager implements PlayerListener, SmsListener, DialogListener, TimerCallback, ItemListener {

    /** Singleton instance. */
    private static SoundManager instance;

    /**
     * Lock object for synchronization.
     */
    private Object trackLock = new Object();

    private Object playerLock = new Object();

    private int capabilities;

    private int trackCount;
    private int sampleCount;

    private int headerEnd;

    private int dataOffset;
    private int tableOffset;

    private byte[] data;

    private int formatFlags;

    private String wavType;
    private String mp3Type;
    private String toneType;
    private String amrType;

    private boolean enabled = true;

    /** Updater to perform background data retrieval. */
    private ServerRequest loader;

    private int lastPlayTime;

    private int lastRequestTime;

    /**
     * State flags.
     */
    private boolean playing, paused, resumePending;

    private int indexOffset;

    private String currentName;

    private int currentIndex = -1;
    private InputStream currentStream;
    private Player player;

    /** Pending player index. */
    private int pendingIndex;
    private InputStream pendingStream;
    private Player pendingPlayer;

    //
    // Audio queue (circular buffer)
    //

    /** Queue capacity. */
    private static final int QUEUE_CAPACITY = 40;
    private int[] queue = new int[QUEUE_CAPACITY];
    private int queueHead;
    private int queueTail;

    //Console
    InputScreen log;

    int cursor = 0;

    private Menu menu;
    private RouteNavigator navigator;

    private byte[][] sampleCache;
    private int[] sampleSizes;
    private int[] sampleRates;

    /** Prefetch and streaming modes for playback. */
    private boolean prefetchMode, streamingMode;

    private String selectedKey, selectedTitle;

    private int progress;
    private int bytesPerStep;

    /** Progress bar dialog. */
    private Dialog progressBar;

    public static final int CAP_PCM8 = (1 << 0);
    public static final int CAP_TONE = (1 << 1);
    public static final int CAP_GSM = (1 << 2);
    public static final int CAP_MP3 = (1 << 3);
    public static final int CAP_AMR = (1 << 6);
    public static final int CAP_MIDI = (1 << 8);
    public static final int CAP_AMRW = (1 << 9);

    /** Creates the sound manager. */
    public SoundManager() {
        detectFormats();

        lastRequestTime = lastPlayTime = GameUtils.currentTimeMillisInt();

        stopPlayback();
    }

    private void enqueueSegment(int index) {
        if (index < 0 || index >= trackCount) {
            return;
        }
        int offset = indexOffset + index * 7;
        int startPos = ServerRequest.readUnsignedShort(data, offset + 5);
        int endPos;
        // the last entry's segment ends where the sample data begins
        if (index + 1 == trackCount) {
            endPos = headerEnd - dataOffset;
        } else {
            endPos = ServerRequest.readUnsignedShort(data, offset + 5 + 7);
        }
        int length = endPos - startPos;
        if (length <= 0 || length > 16) {
            return;
        }
        startPos += dataOffset;
        if (startPos < 0 || startPos + length > data.length) {
            return;
        }
        for (int i = 0; i < length; i++) {
            enqueue(ServerRequest.readUnsignedByte(data, startPos++));
        }
    }

    private boolean handleEvent(int eventCode) {
        NavItem route = navigator.getCurrentRoute();

        int primarySample = findIndex(eventCode & 0x07FFFFFF);

        // no primary sample
        if (primarySample < 0 || route == null) {
            return false;
        }

        BacklightController.requestLevel(4, 10000);
        switch ((eventCode >> 27) & 0x07) {
            case 2:
                enqueueSegment(findIndex(993));
                break;
            case 3:
                enqueueSegment(findIndex(992));
                break;
        }

        if (route.hasPrefix) {
            enqueueSegment(findIndex(9191));
        }

        if (route.isMotorway) {
            enqueueSegment(findIndex(10215));
        }
        enqueueSegment(primarySample);
        if (route.isRoundabout) {
            enqueueSegment(findIndex(994 | route.exitNumber << 10));
        }

        int offset = indexOffset + primarySample * 7;
        int flags = data[offset + 4];
        int sampleId = 0;
        boolean isHighlighted = route.isHighlighted == 53 || route.isHighlighted == 54;
        if (route.isReclaimed && !isHighlighted) {
            sampleId = 10;
        } else if (route.isCrossed) {
            sampleId = 13;
        } else if (route.isClosed) {
            sampleId = 14;
        }
        if (sampleId == 0 || eventCode == 11) {
            if ((flags & 1) == 0 || (eventCode & 0x80000000) != 0) {
                return true;
            }
            NavItem previous = navigator.getPreviousRoute();
            int deferredSample;
            if (previous != null) {
                deferredSample = findIndex(0x20000 | previous.flags);
                if (deferredSample < 0) {
                    deferredSample = findIndex(previous.flags);
                }
                // no sample
                if (deferredSample < 0) {
                    return true;
                }
                enqueueSegment(findIndex(997));
            } else {
                if (route.sequence < 2) {
                    return true;
                }
                deferredSample = findIndex(996 | route.sequence << 10);
            }
            enqueueSegment(deferredSample);
        } else {
            enqueueSegment(findIndex(999 | sampleId << 10));
        }
        return true;
    }

    /**
     * Appends a sample index to the circular queue.
     *
     * @param sampleIndex index to add
     * @return {@code true} if queued, {@code false} if queue is full
     */
    private boolean enqueue(int sampleIndex) {
        synchronized (queue) {
            int nextTail;
            nextTail = queueTail + 1;
            if (nextTail >= QUEUE_CAPACITY) {
                nextTail = 0;
            }

            if (nextTail == queueHead) {
                return false; // queue full
            }

            queue[queueTail] = sampleIndex;
            queueTail = nextTail;
        }
        return true;
    }

    private void log(String msg) {
        if (log != null) {
            log.appendText(msg);
        }
    }

    private void showConfirm() {
        paused = true;
        selectedKey = null;

        Dialog.create(StringResources.getLabel(146),
                StringResources.getLabel(145), 65, this);
    }

    public final boolean hasAudio() {
        return (capabilities & (SoundManager.CAP_PCM8 | SoundManager.CAP_TONE | SoundManager.CAP_GSM
                | SoundManager.CAP_MP3 | SoundManager.CAP_AMR)) != 0;
    }

    /**
     * Detects player formats supported.
     */
    private void detectFormats() {
        // init
        wavType = "audio/x-wav";
        toneType = "audio/x-tone-seq";
        mp3Type = "audio/mp3";
        amrType = "audio/amr";

        int i;
        String[] formats = Manager.getSupportedContentTypes(null);

        for (i = 0; i < formats.length; i++) {
            if (formats[i].equals("audio/wav") || formats[i].equals("audio/x-wav")) {
                wavType = formats[i];
                capabilities |= CAP_PCM8;

                if (AppConfig.modelCode == 151 || AppConfig.isSymbianV1 || AppConfig.isSeries31x && AppConfig.isSeries3xx) {
                    capabilities |= CAP_GSM;
                }
            }

            if (formats[i].equals("audio/midi")) {
                capabilities |= CAP_MIDI;
            }

            if (formats[i].equals("audio/x-tone-seq") && AppConfig.modelCode != 151) {
                toneType = formats[i];
                capabilities |= CAP_TONE;
            }

            if (formats[i].equals("audio/mpeg3") || formats[i].equals("audio/mpeg") || formats[i].equals("audio/mp3")) {
                mp3Type = formats[i];
                capabilities |= CAP_MP3;
            }

            if (formats[i].equals("audio/amr")) {
                amrType = formats[i];
                capabilities |= CAP_AMR;
            }

            if (formats[i].equals("audio/amr-wb")) {
                capabilities |= CAP_AMRW;
            }
        }

        // disable MP3 on model 401
        if (AppConfig.modelCode == 401) {
            capabilities &= ~CAP_MP3;
        }
    }

    /**
     * Clears the audio queue.
     */
    private void clearQueue() {
        synchronized (queue) {
            queueTail = 0;
            queueHead = 0;
        }
    }

    /**
     * Closes resource without exceptions.
     */
    private static void closeQuietly(InputStream r) {
        try {
            r.close();
        } catch (Throwable ignored) {
        }
    }

    public final void onSelect(MenuItem item) {
        if (item.itemId >= 9000 && item.itemId < 9999) {
            showTrackDialog(false);
        } else {
            switch (item.itemId) {
                case 148:// restart
                    onRestart();
                    return;

                case 21:
                case 16001:
                    if (paused) {
                        CMidlet.advanceState();
                    }
                    break;
            }
        }
    }

    private void onResume() {
        if (resumePending && paused) {
            CMidlet.advanceState();
            return;
        }
        updateMenuSelection();
    }

    private boolean loadSampleTable() {
        int offset = tableOffset;
        int count = sampleCount;

        sampleCache = new byte[count][];
        sampleSizes = new int[count];
        sampleRates = new int[count];

        for (int i = 0; i < count; i++) {
            sampleSizes[i] = ServerRequest.readInt24BE(data, (offset + 4));
            sampleRates[i] = ServerRequest.readUnsignedShort(data, (offset + 7));
            offset += 9;
        }

        return true;
    }

    public final int dequeue() {
        synchronized (queue) {
            if (queueTail == queueHead) {
                return -1;
            }

            int value = queue[queueHead];

            if (++queueHead >= QUEUE_CAPACITY) {
                queueHead = 0;
            }

            return value;
        }
    }

    public final String getFormatName(boolean usesTone) {
        String subType;

        if (usesTone && (capabilities & CAP_TONE) != 0) {
            subType = "ton";
        } else if (AppConfig.modelCode == 127) {
            subType = "amr";
        } else if (AppConfig.modelCode == 311 || AppConfig.modelCode == 310) {
            subType = "gsm";
        } else if ((capabilities & CAP_MP3) != 0) {
            subType = (AppConfig.isSeries3xx || isShortFormat()) ? "mpb" : "mpa";
        } else if (AppConfig.modelCode == 151) {
            subType = "gsms";
        } else if ((capabilities & CAP_GSM) != 0) {
            subType = AppConfig.isSymbianV1 ? "gsm8" : "gsm";
        } else if ((capabilities & CAP_AMR) != 0) {
            subType = "amr";
        } else if ((capabilities & CAP_PCM8) != 0) {
            subType = "pcm8";
        } else {
            subType = null;
        }

        // override by selection format
        switch (RecordStorage.scrollX) {
            case 1:
                subType = "mpa";
                break;
            case 2:
                subType = "mpb";
                break;
            case 3:
                subType = "amr";
                break;
            case 4:
                subType = "pcm8";
                break;
            case 5:
                subType = "gsm";
                break;
            case 6:
                subType = "amrs";
                break;
            case 7:
                subType = "gsms";
                break;
            case 8:
                subType = "gsm8";
                break;
        }

        return subType;
    }

    /**
     * Returns reference to the singleton {@code SoundManager}.
     *
     * @return reference to soundManager instance
     */
    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public final String getStreamMode() {
        updateStreamMode();

        if (prefetchMode) {
            return "prefetch";
        }
        if (streamingMode) {
            return "streaming";
        }
        return "none";
    }

    // Returns a stream for a given sample index
    private InputStream openStream(int sampleIndex) {
        if (data == null) {
            return null;
        }

        final byte[] sample = readSample(sampleIndex);
        if (sample == null) {
            return null;
        }

        if (streamingMode) {
            // chains the queued samples into one stream
            return new InputStream() {
                int pos;
                byte[] buffer = sample;
                boolean eof;

                public int available() throws IOException {
                    return buffer.length - pos;
                }

                public void close() throws IOException {
                }

                public void mark(int readlimit) {
                }

                public boolean markSupported() {
                    return false;
                }

                public int read(byte[] b) throws IOException {
                    return read(b, 0, b.length);
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    int c = 0, r;

                    while (c < len && (r = read()) >= 0) {
                        b[off + c] = (byte) r;
                        c++;
                    }

                    if (eof && c == 0) {
                        return -1;
                    }
                    return c;
                }

                public int read() throws IOException {
                    int r;
                    byte[] na = null;

                    if (eof) {
                        return -1;
                    }

                    if (pos < buffer.length) {
                        return buffer[pos++] & 0xFF;
                    }

                    while ((r = dequeue()) >= 0) {
                        na = readSample(r);
                        if (na != null && na.length > 0) {
                            break;
                        }
                    }

                    log("nextStream: " + r);

                    if (na == null) {
                        eof = true;
                        return -1;
                    }
                    buffer = na;
                    pos = 0;

                    return buffer[pos++] & 0xFF;
                }

                public void reset() throws IOException {
                    pos = 0;
                }

                public long skip(long n) throws IOException {
                    int c = 0;

                    while (c < n && read() >= 0) {
                        c++;
                    }
                    return c;
                }
            };
        }

        return new ByteArrayInputStream(sample, 0, sample.length);
    }

    public final int getCapabilities() {
        return capabilities;
    }

    private static String getAudioVersion() {
        return CMidlet.instance.getAppProperty("AppAudioVersion");
    }

    private int findIndex(int code) {
        if (data == null) {
            return -1;
        }
        if (code == -1) {
            return -1;
        }

        int offset = indexOffset;
        for (int i = 0; i < trackCount; i++) {
            if (ServerRequest.readInt(data, offset) == code) {
                return i;
            }
            offset += 7;
        }

        return -1;
    }

    private boolean isLoaded() {
        if (data != null) {
            return true;
        }
        if (currentName != null && currentName.equals("---")) {
            return true;
        }
        return false;
    }

    /** Loads the stored audio file. */
    public static void loadAudio() {
        SoundManager m = getInstance();
        m.load();
    }

    /**
     * Asks for an audio download on the first start, else advances the midlet state.
     */
    public static void startBackground() {
        if (AppConfig.hasNativeGps && !getInstance().isLoaded() && AppConfig.modelCode != 0) {
            getInstance().showConfirm();
        } else {
            CMidlet.advanceState();
        }
    }

    private void resetData() {
        data = null;
        formatFlags = 0;
        sampleCount = 0;
        sampleCache = null;
        sampleSizes = sampleRates = null;
    }

    private static boolean isShortFormat() {
        if (AppConfig.modelCode == 155 || AppConfig.modelCode == 153 || AppConfig.modelCode == 156 || AppConfig.modelCode == 154 || AppConfig.modelCode == 170) {
            return true;
        }
        return false;
    }

    /**
     * Gets audio data for given sample index and returns record data as byte
     * array.
     *
     * @param sampleIndex index of sample
     * @return record data as byte array or {@code null} on error
     */
    private byte[] readSample(int sampleIndex) {
        byte[] r;
        if (sampleIndex < 0 || sampleIndex >= sampleCount) {
            return null;
        }
        if (loader != null) {
            return null;
        }
        if (sampleCache == null) {
            return null;
        }

        r = sampleCache[sampleIndex];
        if (r == null) {
            if ((data != null) && (data.length > headerEnd)) {
                int offset = headerEnd;
                for (int i = 0; i < sampleIndex; i++) {
                    offset += sampleSizes[i];
                }
                r = GameUtils.copyBytes(data, offset, sampleSizes[sampleIndex]);
            } else {
                r = RecordStorage.readRecord(2, 3 + sampleIndex);
            }
            if (r == null) {
                return null;
            }

            if (sampleRates[sampleIndex] != 0) {
                sampleCache[sampleIndex] = r;
            }
        }

        log(" sam=" + sampleRates[sampleIndex] + " len=" + r.length);

        return r;
    }

    private boolean load() {
        // get current audio file name
        currentName = RecordStorage.readString(2, 0);
        data = RecordStorage.readRecord(2, 1);

        // in case data was invalid
        if (!loadHeader()) {
            resetData();
        }

        // use internal file where no sampled format plays
        if (data == null && (capabilities & 0xFEFD) == 0) {
            data = ServerRequest.readResource("/res/audio.aut");
            currentName = "default";

            if (!loadHeader()) {
                resetData();
            }
        }

        return currentName != null && currentName.equals("---") || data != null;
    }

    /**
     * Handles dialog result.
     */
    public final void onResult(Dialog dlg, int cmdId) {
        switch (cmdId) {
            case 23:
                if (selectedKey != null) {
                    break;
                }

                resumePending = true;
                // falls through

            case 20:
                onResume();
                break;

            case 21:
                // break current download
                if (loader != null) {
                    loader.cancel();
                }
                break;

            case 22:
                if (selectedKey != null) {
                    showTrackDialog(true);
                } else {
                    showMenu();
                }
                break;

        }
    }

    private boolean canPlay() {
        if (!enabled || !hasAudio()) {
            return false;
        }
        if (loader != null) {
            return false;
        }
        if (navigator == null) {
            navigator = RouteNavigator.getInstance();
        }
        return true;
    }

    // Playback methods
    private void playFirst() {
        enqueueSegment(findIndex(3044));
    }

    private void playNext() {
        if (cursor >= trackCount) {
            cursor = 0;
        }

        enqueueSegment(cursor++);
    }

    private void playNextSample() {
        if (cursor >= sampleCount) {
            cursor = 0;
        }

        enqueue(cursor++);
    }

    // Attempts to start playback of the prefetched media.
    private boolean startPlayback() {
        log("playMedia-1");
        try {
            if (pendingPlayer == null) {
                return false;
            }

            currentStream = pendingStream;
            player = pendingPlayer;
            currentIndex = pendingIndex;

            pendingStream = null;
            pendingPlayer = null;
            pendingIndex = -1;

            applyVolume();
            player.start();

            return true;

        } catch (Throwable e) {
            if (currentStream != null) {
                closeQuietly(currentStream);
            }
            if (player != null) {
                player.close();
            }
            currentStream = null;
            player = null;
            currentIndex = -1;
            log("Exc2: " + e);
        }

        return false;
    }

    public final void playStart() {
        playTrack(998);
    }

    /**
     * Listens for player events to handle media end.
     *
     * @param p player
     * @param event event type
     * @param eventData event data (unused)
     */
    public final void playerUpdate(Player p, String event, Object eventData) {
        log("playerupdate: " + event);

        if (p != player) {
            return;
        }

        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR) {
            synchronized (playerLock) {
                closeQuietly(currentStream);
                player.close();
                currentIndex = -1;
            }
            ScheduledTask.startDelayed(this, 10);
        }
    }

    // Attempts to prefetch a player for the specified sample index.
    private boolean prefetchMedia(int sampleIndex) {
        log("prefetchMedia-1");
        try {
            pendingStream = openStream(sampleIndex);

            log("A");

            if (pendingStream == null) {
                return false;
            }

            String type;

            switch (formatFlags & 0x3FF) {
                case CAP_PCM8:
                case CAP_GSM:
                    type = wavType;
                    break;
                case CAP_TONE:
                    type = toneType;
                    break;
                case CAP_AMR:
                    type = amrType;
                    break;
                case CAP_MP3:
                    type = mp3Type;
                    break;
                default:
                    return false;
            }

            log("B");

            pendingIndex = sampleRates[sampleIndex];
            pendingPlayer = Manager.createPlayer(pendingStream, type);
            pendingPlayer.addPlayerListener(this);
            pendingPlayer.realize();
            pendingPlayer.prefetch();
            return true;

        } catch (Throwable e) {
            if (pendingStream != null) {
                closeQuietly(pendingStream);
            }
            if (pendingPlayer != null) {
                pendingPlayer.close();
            }

            pendingStream = null;
            pendingPlayer = null;

            log("Exc1: " + e);
        }

        return false;
    }

    // Prefetches the next playable item in the queue.
    private boolean prefetchNext() {
        int index;
        while ((index = dequeue()) >= 0) {
            if (prefetchMedia(index)) {
                return true;
            }
        }
        return false;
    }

    private boolean clearCurrent() {
        resetData();

        data = new byte[0];
        formatFlags = 0;

        return loadFromFile("---") ? true : false;
    }

    /**
     * Plays navigation request.
     *
     * @param suggest passed to the navigator when requesting the event code
     */
    public synchronized final void playMedia(boolean suggest) {
        if (!canPlay()) {
            return;
        }

        if (currentIndex == 0) {
            return;
        }

        // avoid duplicate events
        if (GameUtils.currentTimeMillisInt() - lastPlayTime < 10000) {
            return;
        }

        lastRequestTime = GameUtils.currentTimeMillisInt();

        synchronized (trackLock) {
            if (handleEvent(navigator.getEventCode(suggest))) {
                ensurePlaying();
            }
        }
    }

    private boolean stopPlayback() {
        synchronized (playerLock) {
            clearQueue();

            playing = false;
            if (player != null) {
                Player p = player;

                player = null;
                currentIndex = -1;

                try {
                    p.stop();
                } catch (MediaException x) {
                }

                p.close();
            }
            if (pendingPlayer != null) {
                pendingPlayer.close();
                pendingPlayer = null;
            }
        }

        return true;
    }

    /**
     * Plays track by ID.
     *
     * @param trackId track ID
     */
    public synchronized final void playTrack(int trackId) {
        if (!canPlay()) {
            return;
        }

        int i = findIndex(trackId);

        // sample not found?
        if (i < 0) {
            return;
        }

        synchronized (trackLock) {
            enqueueSegment(i);
            ensurePlaying();
        }
    }

    private void onRestart() {
        clearCurrent();
        resumePending = true;
        onResume();
    }

    private void showMenu() {
        // restore menu
        menu = AppController.currentMenu;
        if (menu == null) {
            // create menu
            menu = new Menu(302, this);
            menu.enableWrap();

            menu.setFlags(4194305, true);
            menu.setFlags(1835008, true);

            menu.setListener(GuiResources.getItem0());

            menu.dispatchCommand(new MenuItem(148, 2));

            int capFlags = 0;

            if ((capabilities & 0xFEFD) != 0) {
                capFlags |= 1;
            }
            if ((capabilities & (CAP_TONE | CAP_MIDI)) != 0) {
                capFlags |= 2;
            }

            // add the supported entries, or all of them when a format is forced
            for (int i = 0; i < StringResources.flags.length; i++) {
                if ((StringResources.flags[i] & capFlags) != 0 || RecordStorage.scrollX != 0) {
                    MenuItem r = menu.dispatchCommand(new MenuItem(9000 + i, -1,
                            StringResources.descriptions[i], StringResources.targets[i], 2));
                    r.hint = StringResources.hints[i];
                }
            }

            AppController.currentMenu = menu;
        }

        if (RecordStorage.autoSave) {
            menu.cancelScrollTimer();
        }

        updateMenuSelection();

        menu.setFlags(4, !paused);

        menu.showNext();
    }

    private void showTrackDialog(boolean force) {
        int index;
        String sound;

        index = menu.getSelectedId() - 9000;

        // invalid selection?
        if (index < 0 || index >= StringResources.flags.length) {
            return;
        }

        selectedKey = StringResources.keys[index];
        selectedTitle = StringResources.descriptions[index];

        if (StringResources.hints[index].length() > 0) {
            selectedTitle += " (" + StringResources.hints[index] + ")";
        }

        // confirm
        if (!force && currentName != null && selectedKey.equals(currentName) && data != null) {
            Dialog.create('\u0005' + selectedTitle + '\u0006' + '\n' + StringResources.getLabel(144),
                    StringResources.getLabel(145), 65, this);
        } else {
            sound = getFormatName((StringResources.flags[index] & 0x102) != 0);

            progress = 0;
            bytesPerStep = 0;

            progressBar = Dialog.create('\u0005' + selectedTitle + '\u0006' + '\n' + StringResources.getLabel(150),
                    StringResources.getLabel(204), 354, this);
            progressBar.setAnimating(true);

            String path = "/n4adata/audio_" + getAudioVersion() + "/" + selectedKey + "_" + sound + ".dat";
            loader = new ServerRequest(path, null, false, this);
            loader.setLongWait();
            loader.start2();
        }
    }

    private void ensurePlaying() {
        if (!playing) {
            updateStreamMode();
            fillPlayers();
        }
    }

    // Ensures that the next media player is prepared
    private boolean fillPlayers() {
        boolean r = false;

        synchronized (playerLock) {
            while (pendingPlayer != null || prefetchNext()) {
                // start playback only if it has been successfully prefetched
                if (!startPlayback()) {
                    continue;
                }

                if (prefetchMode) {
                    prefetchNext();
                }

                r = true;
                break;
            }

            playing = r;
        }

        return r;
    }

    private static boolean writeSample(int sampleIndex, byte[] data, int offset, int count) {
        boolean r;

        if (data == null) {
            return false;
        }

        r = RecordStorage.writeBytesAt(2, 3 + sampleIndex, data, offset, count);
        if (!r) {
            return false;
        }

        return true;
    }

    // Stores the audio data under the given name in the record store.
    private boolean loadFromFile(String fileName) {
        RecordStorage.writeString(2, 0, fileName);

        if (!RecordStorage.writeRecordBytes(2, 1, data)) {
            return false;
        }

        currentName = fileName;
        return true;
    }

    public final void skipTrack(int direction) {
        AppController.setScreen(log = new InputScreen());

        switch (direction) {
            case 1:
                playNextSample();
                break;
            case 2:
                playFirst();
                break;
            default:
                playNext();
                break;
        }

        ensurePlaying();
    }

    public final void schedule(Timer timer) {
        fillPlayers();
    }

    private void updateMenuSelection() {
        int index;

        if (currentName == null || currentName.equals("---")) {
            index = 148; // none
        } else {
            // try to find selection
            index = -1;
            for (int i = 0; i < StringResources.flags.length; i++) {
                if (StringResources.keys[i] != null && currentName.equals(StringResources.keys[i])) {
                    index = 9000 + i;
                }
            }
        }

        menu.selectGroup(index, true);
    }

    public final synchronized void replayIfDue() {
        if (!canPlay()) {
            return;
        }
        if (currentIndex == 0) {
            return;
        }
        if (GameUtils.currentTimeMillisInt() - lastRequestTime < 2000) {
            return;
        }

        lastPlayTime = GameUtils.currentTimeMillisInt();

        synchronized (trackLock) {
            if (handleEvent(navigator.getRouteType())) {
                ensurePlaying();
            }
        }
    }

    // streaming mode
    private void updateStreamMode() {
        if (RecordStorage.scrollY == 0) {
            if (isShortFormat() || AppConfig.modelCode == 183 || AppConfig.modelCode == 157 || AppConfig.modelCode == 127) {
                prefetchMode = false;
                streamingMode = true;
            } else if (AppConfig.isSeries12x) {
                prefetchMode = false;
                streamingMode = true;
            } else {
                prefetchMode = true;
                streamingMode = false;
            }

        } else {
            prefetchMode = RecordStorage.scrollY == 1;
            streamingMode = RecordStorage.scrollY == 2;
        }
    }

    private void applyVolume() {
        if (AppConfig.isSeries4xx) {
            return;
        }

        if (player == null) {
            return;
        }

        try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            int vol = 0;
            int distance;

            if (vc == null) {
                return;
            }

            distance = navigator == null ? 0 : navigator.distanceTravelled;

            if (distance < 50000) {
                vol = 0;
            } else if (distance < 75000) {
                vol = 1;
            } else if (distance < 100000) {
                vol = 2;
            } else if (distance < 125000) {
                vol = 3;
            } else if (distance < 150000) {
                vol = 4;
            } else {
                vol = 5;
            }

            vol = RecordStorage.selectedIndex + (RecordStorage.keyCodes[vol] - 5) * 10;

            if (vol > 100) {
                vol = 100;
            }
            if (vol < 0) {
                vol = 0;
            }
            if (vol < 10 && RecordStorage.selectedIndex > 0) {
                vol = 10;
            }

            vc.setLevel(vol);

        } catch (Throwable e) {
            log("volume EXC: " + e.getMessage());
        }
    }

    /**
     * While a download runs, resets its progress dialog; otherwise shows the
     * audio menu.
     */
    public final void onRetry() {
        if (loader != null && progressBar != null) {
            progressBar.resetCursor();
        } else {
            paused = false;
            showMenu();
        }
    }

    private boolean loadHeader() {
        if (!parseHeader(data)) {
            return false;
        }

        if (data.length > 0 && data.length < headerEnd) {
            return false;
        }

        if (!loadSampleTable()) {
            return false;
        }

        return true;
    }

    private boolean parseHeader(byte[] data) {
        if (data == null) {
            return false;
        }

        if (data.length == 0) {
            formatFlags = 0;
            return true;
        }

        if (data.length < 0x30) {
            return false;
        }

        if (data[0] != 'G' || data[1] != 'A' || data[2] != 'U' || data[3] != 'D') {
            return false;
        }

        if (data[4] != 13 || data[5] != 1) {
            return false;
        }

        String audioVersion = GameUtils.decodeLatin1(data, 6, 8);

        if (!audioVersion.equals(getAudioVersion())) {
            return false;
        }

        formatFlags = ServerRequest.readUnsignedShort(data, 14);
        indexOffset = ServerRequest.readInt(data, 16);
        trackCount = ServerRequest.readUnsignedShort(data, 20);
        dataOffset = ServerRequest.readInt(data, 22);
        tableOffset = ServerRequest.readInt(data, 28);
        sampleCount = ServerRequest.readUnsignedShort(data, 32);
        headerEnd = ServerRequest.readInt(data, 34);

        if (headerEnd < 0x30 || indexOffset < 0 || dataOffset < 0 || tableOffset < 0
                || indexOffset > headerEnd - trackCount * 7 || dataOffset > headerEnd
                || tableOffset > headerEnd - sampleCount * 9) {
            return false;
        }

        // allow a forced stream
        if ((formatFlags & capabilities) == 0 && RecordStorage.scrollX == 0) {
            return false;
        }

        return true;
    }

    /**
     * Called when the audio download has finished.
     *
     * @param request finished request
     * @param status result code, 0 on success
     */
    public final void onRequestDone(ServerRequest request, int status) {
        if (request != loader) {
            return;
        }

        loader = null;
        resumePending = status == 0;
        if (data == null) {
            resumePending = false;
        }

        if (!resumePending) {
            resetData();
            load();

            String msg = status == 10002 ? StringResources.getLabel(151)
                    : status == 10012 ? StringResources.getLabel(152)
                    : StringResources.getLabel(153) + request.getErrorMessage();
            Dialog.create('\u0005' + selectedTitle + '\u0006' + '\n' + msg, this);
        } else {
            Dialog.create('\u0005' + selectedTitle + '\u0006' + '\n' + StringResources.getLabel(154),
                    StringResources.getLabel(145), 48, this);
            playStart();
        }

        progressBar.dismiss();
        progressBar = null;
    }

    /**
     * Reads the downloaded audio file and stores its header and samples.
     *
     * @param request running request
     * @return {@code true} if all data was stored
     */
    public final boolean onDataReceived(ServerRequest request) {
        data = null;

        byte[] header = request.readBytes(48);
        if (header == null) {
            return false;
        }

        if (!parseHeader(header)) {
            request.abort(10013);
            return false;
        }

        int size = headerEnd;
        if (request.contentLength > 0 && size > request.contentLength) {
            request.abort(10013);
            return false;
        }
        data = new byte[size];
        System.arraycopy(header, 0, data, 0, 48);

        if (!request.readFully(data, 48, size - 48)) {
            return false;
        }

        if (!loadSampleTable()) {
            return false;
        }

        if (!loadFromFile(selectedKey)) {
            request.abort(10012);
            return false;
        }

        // buffer large enough for the biggest sample
        int bufferSize = 0;
        for (int i = 0; i < sampleCount; i++) {
            if (bufferSize < sampleSizes[i]) {
                bufferSize = sampleSizes[i];
            }
        }
        if (request.contentLength > 0 && bufferSize > request.contentLength) {
            data = null;
            request.abort(10013);
            return false;
        }
        if (bufferSize < 20000) {
            bufferSize = 20000;
        }

        System.gc();
        byte[] buffer = new byte[bufferSize];
        boolean ok = true;

        progress = 0;
        bytesPerStep = sampleCount > 0 ? request.contentLength / sampleCount : 0;

        int first = 0;
        while (first < sampleCount && ok) {
            // read as many whole samples as fit into the buffer
            int chunk = sampleSizes[first];
            int end = first + 1;
            for (; end < sampleCount && chunk + sampleSizes[end] <= bufferSize; chunk += sampleSizes[end++]) {
            }

            if (request.readFully(buffer, 0, chunk)) {
                int pos = 0;
                for (int i = first; i < end; i++) {
                    if (!writeSample(i, buffer, pos, sampleSizes[i])) {
                        request.abort(10012);
                        ok = false;
                        break;
                    }
                    request.stepProgress();
                    if (++progress % 4 == 0) {
                        onProgress(request, 0, 0);
                    }
                    pos += sampleSizes[i];
                }
            } else {
                ok = false;
            }

            first = end;
        }

        if (!ok) {
            RecordStorage.deleteRecord(2, 1);
            return false;
        }

        return true;
    }

    /**
     * Updates the download progress bar.
     */
    public final boolean onProgress(ServerRequest request, int current, int total) {
        progressBar.setProgress(request.position + bytesPerStep * progress,
                request.contentLength + bytesPerStep * sampleCount);
        return true;
    }
}
