package app.MEDIA;

import app.StringResources;
import app.AppUtil;
import app.CMidlet;
import app.DeviceInfo;
import app.GuiResources;
import app.ScreenRouter;
import app.Storage;
import app.TimerCallback;
import app.TimerJob;
import app.TrackedThread;
import app.IO.HttpTransfer;
import app.IO.SmsListener;
import app.NAV.NavItem;
import app.NAV.Navigator;
import app.UI.BacklightController;
import app.UI.DialogListener;
import app.UI.ItemListener;
import app.UI.Dialog;
import app.UI.ItemList;
import app.UI.MenuItem;
import app.UI.UiScreen;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.media.Manager;

public final class AudioPlayer implements SmsListener, DialogListener, TimerCallback, ItemListener, Runnable {

    private int formatFlags;
    private boolean headerLoaded;
    private byte[] audioData;
    private String mediaName;
    private boolean needsReset;
    private int tableOffset;
    private int headerOffset;
    private int dataOffset;
    private int entryCount;
    private int sampleCount;
    private int sampleTableOffset;

    private HttpTransfer downloader;
    private String cachePath;
    private int playingIndex = -1;
    private Dialog progressDialog;
    private UiScreen logger;

    private boolean wmConnected;
    int volume;
    private int[] sampleQueue;
    private int queueHead;
    private int queueTail;
    private String[] supportedTypes;

    private int requestCounter;

    private int pendingCmd;
    private int nextCmd;

    private int[] replies = new int[8];
    private Object replyLock = new Object();
    private HttpTransfer wmConnection;
    private boolean needsReconnect;

    private boolean enabled;

    private boolean loop;
    private Navigator navigator;
    InputStream nextStream;
    private int pendingIndex;

    public boolean playing;
    private boolean prefetch;
    private boolean streaming;
    private boolean mediaApiSupported;
    private PlayerHandler playerHandler;

    private InputStream currentStream;
    private String wavType;
    private String midiType;
    private String mp3Type;
    private String amrType;
    private String toneType;
    private int mediaFlags;
    private String mediaTitle;
    private byte[][] sampleCache;
    private int capabilities;
    private boolean hasExtendedIndex;
    private int[] sampleSizes;
    private String mediaId;

    private int expectedBytes;
    private int bytesTransferred;
    private int chunkSize;
    private int partIndex;
    private int lastPart;
    private int nextEntry;
    private int chunkCounter;
    private boolean confirmPending;
    private int playerCaps;
    private int streamCaps;
    private int lastStartTime;
    private int lastRequestTime;
    private int[] sampleIds;
    private static AudioPlayer instance;

    private boolean failed;
    public static ItemList optionsForm;

    private Object stateLock = new Object();

    public AudioPlayer() {
        sampleQueue = new int[40];
        enabled = true;
        loop = false;
        lastRequestTime = lastStartTime = AppUtil.currentTimeMillisInt();
        resetState();
    }

    private void queueEntry(int entryIndex) {
        if (entryIndex < 0 || entryIndex >= entryCount) {
            return;
        }
        int recordOffset = tableOffset + entryIndex * 7;
        int startPos = HttpTransfer.readUnsignedShort(audioData, recordOffset + 5);
        int endPos = entryIndex + 1 == entryCount ? dataOffset - headerOffset : HttpTransfer
                .readUnsignedShort(audioData, (recordOffset + 5) + 7);
        int length = endPos - startPos;
        if (length <= 0 || length > 16) {
            return;
        }
        int absoluteStart = startPos + headerOffset;
        for (int i = 0; i < length; i++) {
            queueSample(HttpTransfer.readUnsignedByte(audioData, absoluteStart + i));
        }
    }

    private boolean queueAction(int action) {
        int state = 0;
        int locationId = action & 0x7ffffff;
        int namespace = (locationId >> 15) & 0xfff;
        if (namespace > 10) {
            locationId = (locationId & 0xf8007fff) | 0x30000;
        }
        int targetSample = findSampleIndex(locationId & 0x7ffffff);
        NavItem buttonEvent = navigator.getCurrentRoad();
        if (targetSample < 0 || buttonEvent == null) {
            return false;
        }
        BacklightController.requestLight(3, 10000);
        switch ((action >> 27) & 7) {
            case 2:
                queueEntry(findSampleIndex(993));
                break;
            case 3:
                queueEntry(findSampleIndex(992));
                break;
            default:
                break;
        }
        if ((action & 0x40000000) != 0) {
            if (buttonEvent.isRouted) {
                queueEntry(findSampleIndex(9191));
            }
            if (buttonEvent.isFlagged) {
                queueEntry(findSampleIndex(10215));
            }
        }
        if (namespace > 10) {
            locationId = Storage.useImperial ? 989 : 990;
            queueEntry(findSampleIndex(locationId | namespace << 15));
        }
        queueEntry(targetSample);
        if (buttonEvent.stepValue > 0) {
            queueEntry(findSampleIndex(0x3e2 | buttonEvent.stepValue << 10));
        }
        int navState = buttonEvent.distance != 53 && buttonEvent.distance != 54 ? 0 : 1;
        if (buttonEvent.isHighlighted && navState == 0) {
            state = 10;
        } else if (buttonEvent.selected) {
            state = 13;
        } else if (buttonEvent.marked) {
            state = 14;
        }
        if (locationId != 11) {
            int selectedAction;
            if (state != 0) {
                selectedAction = findSampleIndex(999 | state << 10);
            } else {
                NavItem nextEvent = navigator.getNextRoad();
                if ((action & 0x80000000) != 0 && nextEvent != null) {
                    int resolvedSample = findSampleIndex(nextEvent.elevation | 0x20000);
                    if (resolvedSample < 0) {
                        resolvedSample = findSampleIndex(nextEvent.elevation);
                    }
                    if (resolvedSample < 0) {
                        return true;
                    }
                    queueEntry(findSampleIndex(997));
                    selectedAction = resolvedSample;
                } else {
                    int radiusValue = buttonEvent.countD > 0 ? (int) buttonEvent.countD : buttonEvent.mode;
                    if (radiusValue <= 1 || namespace >= 800) {
                        return true;
                    }
                    selectedAction = findSampleIndex(996 | radiusValue << 10);
                }
            }
            queueEntry(selectedAction);
        }
        return true;
    }

    private boolean playById(int sortNumber) {
        synchronized (queueLock) {
            int index = 0;
            while (index < sampleCount) {
                if (sampleIds[index] == sortNumber) {
                    queueSample(index);
                    startIfIdle();
                    return true;
                }
                index++;
            }

            return false;
        }
    }

    private boolean queueSample(int sampleIndex) {
        if (sampleIndex < 0 || sampleIndex >= sampleCount) {
            return false;
        }
        if (sampleIds[sampleIndex] != 0 || !hasExtendedIndex) {
            return addSample(sampleIndex);
        }
        // large samples are stored as 20 KB segments after the regular samples
        int segmentCount = (sampleSizes[sampleIndex] + 20 * 1024 - 1) / (20 * 1024);
        for (int i = 0; i < segmentCount; i++) {
            addSample(sampleCount + i);
        }
        return true;
    }

    private boolean addSample(int sampleIndex) {
        if (Storage.quietMode) {
            return false;
        }
        synchronized (sampleQueue) {
            log("addSample-1 " + sampleIndex);
            int newTail = queueTail + 1;
            if (newTail >= 40) {
                newTail = 0;
            }
            if (newTail == queueHead) {
                log("addSample-FULL");
                return false;
            }
            sampleQueue[queueTail] = sampleIndex;
            queueTail = newTail;
            return true;
        }
    }

    void log(String msg) {
        if (logger != null) {
            synchronized (logger) {
                logger.setText(msg);
                return;
            }
        }
    }

    private void showConfirm() {
        confirmPending = true;
        Dialog.createFromString(StringResources.getString(146), StringResources.getString(145), 1025, this);
    }

    public final boolean canPlay() {
        if ((capabilities & 0x4f) != 0) {
            return true;
        }
        return false;
    }

    public final int probeCapabilities() {
        try {
            mediaApiSupported = Manager.getSupportedContentTypes(null) != null;
        } catch (Throwable e) {
            mediaApiSupported = false;
        }
        wmConnected = DeviceInfo.isWindowsDevice ? isServerAvailable() : false;
        if (mediaApiSupported && playerHandler == null) {
            playerHandler = new PlayerHandler(this);
        }
        if (mediaApiSupported || wmConnected) {
            detectCapabilities();
        }
        return (mediaApiSupported ? 1 : 0) | (wmConnected ? 2 : 0);
    }

    private int computeCaps(int sourceType) {
        String[] types;
        if (sourceType == 1) {
            types = getPlayerTypes();
        } else {
            types = getServerTypes();
        }
        if (types == null) {
            return 0;
        }
        int caps = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("audio/wav") || types[i].equals("audio/x-wav")) {
                wavType = types[i];
                caps |= 1;
                if (DeviceInfo.deviceModel == 151 || DeviceInfo.isUiq && DeviceInfo.isSonyEricsson) {
                    caps |= 4;
                }
            }
            if (types[i].equals("audio/wav-pcm")) {
                caps |= 1;
            }
            if (types[i].equals("audio/wav-gsm")) {
                caps |= 4;
            }
            if (types[i].equals("audio/midi")) {
                midiType = types[i];
                caps |= 256;
            }
            if (types[i].equals("audio/x-tone-seq") && DeviceInfo.deviceModel != 151) {
                toneType = types[i];
                caps |= 2;
            }
            if (types[i].equals("audio/mpeg3") || types[i].equals("audio/mpeg") || types[i].equals("audio/mp3")) {
                mp3Type = types[i];
                caps |= 8;
            }
            if (types[i].equals("audio/amr")) {
                amrType = types[i];
                caps |= 64;
            }
            if (types[i].equals("audio/amr-wb")) {
                caps |= 512;
            }
        }
        if (DeviceInfo.deviceModel == 401) {
            caps &= -9;
        }
        return caps;
    }

    private void detectCapabilities() {
        wavType = "audio/x-wav";
        midiType = "audio/midi";
        toneType = "audio/x-tone-seq";
        mp3Type = "audio/mp3";
        amrType = "audio/amr";
        playerCaps = computeCaps(1);
        streamCaps = computeCaps(2);
        capabilities = playerCaps | streamCaps;
    }

    private void resetQueue() {
        synchronized (sampleQueue) {
            queueTail = 0;
            queueHead = 0;
        }

    }

    public final void handleEvent(MenuItem action) {
        if (action.type >= 9000 && action.type < 9999) {
            mediaTitle = action.getCaption(true);
            mediaId = action.detail;
            mediaFlags = action.extra;
            if (mediaId == null) {
                return;
            }
            if (!confirmPending && mediaName != null && mediaId.equals(mediaName) && audioData != null) {
                Dialog.createFromString((char) 5 + mediaTitle + (char) 6 + '\n' + StringResources.getString(144),
                        StringResources.getString(145),
                        1025,
                        this);
                return;
            }
            beginLoad();
            return;
        }
        switch (action.type) {
            case 21:
            case 16001:
                closeApp();
                return;
            case 148:
                onReset();
                return;
            default:
                break;
        }
    }

    private void handleResult() {
        if (failed) {
            Storage.retryCount = 0;
            Storage.saveSettings();
        }
        if (failed && confirmPending) {
            closeApp();
        } else {
            refreshMenu();
        }
    }

    private void resetPlayback() {
        needsReset = true;
        Runtime.getRuntime().gc();
        queueNextEntry();
        startIfIdle();
    }

    private boolean parseIndex() {
        int pos = sampleTableOffset;
        int count = sampleCount;
        sampleCache = new byte[count][];
        sampleSizes = new int[count];
        sampleIds = new int[count];
        for (int i = 0; i < count; i++) {
            sampleSizes[i] = HttpTransfer.readInt24(audioData, pos + 4);
            sampleIds[i] = HttpTransfer.readUnsignedShort(audioData, pos + 7);
            pos += 9;
        }
        return true;
    }

    private void closeApp() {
        if (confirmPending) {
            CMidlet.runStartupStep();
        }
    }

    private void reportError(int errorCode, String errorDetail) {
        StringBuffer sb = new StringBuffer();
        sb.append((char) 5);
        sb.append(mediaTitle);
        sb.append("\u0006\n");
        failed = errorCode == 0;
        if (audioData == null) {
            failed = false;
        }
        if (!failed) {
            clearData();
            if (headerLoaded) {
                Storage.clearRecord(4, 1);
            }
            loadMediaData();
            Storage.reopenStore(4);
            if (errorCode == 10012) {
                sb.append(HttpTransfer.getDefaultErrorText());
                Dialog.showWithFlags(sb.toString(), 18, this);
            } else {
                if (errorCode == 10002) {
                    sb.append(StringResources.getString(151));
                } else if (errorCode == 10013) {
                    sb.append(StringResources.getString(152));
                } else {
                    sb.append(StringResources.getString(153));
                    sb.append(":\n\n");
                    sb.append(errorDetail);
                }
                Dialog.showText(sb.toString(), this);
            }
        } else {
            Storage.reopenStore(4);
            sb.append(StringResources.getString(154));
            Dialog.createFromString(sb.toString(), StringResources.getString(145), 768, this);
            restart();
        }
        if (progressDialog != null) {
            progressDialog.close();
        }
        progressDialog = null;
    }


    public final void onMediaFinished() {
        log("finishedMedia");

        try {
            currentStream.close();
        } catch (Throwable e) {
        }
        currentStream = null;
        playingIndex = -1;
        TimerJob.scheduleOnce(this, 10);
    }

    public final String getFormatName(boolean preferTone) {
        String formatName = null;
        if (preferTone && (capabilities & PLAYER_TONESEQUENCE) != 0) {
            formatName = "ton";
        } else if (DeviceInfo.deviceModel == 128) {
            formatName = "amr";
        } else if (DeviceInfo.deviceModel == 151) {
            formatName = "gsms";
        } else if (DeviceInfo.isUiq) {
            formatName = (capabilities & PLAYER_AMR) != 0 ? "amr" : "gsm";
        } else if ((capabilities & PLAYER_MP3) != 0) {
            formatName = (DeviceInfo.isSonyEricsson || isLegacyDevice()) ? "mpb" : "mpa";
        } else if ((capabilities & PLAYER_WAV_GSM8) != 0) {
            formatName = (DeviceInfo.isWindowsMobile || DeviceInfo.isWindowsPc) ? "gsm8" : "gsm";
        } else if ((capabilities & PLAYER_AMR) != 0) {
            formatName = "amr";
        } else if ((capabilities & PLAYER_WAV_PCM8) != 0) {
            formatName = "pcm8";
        }
        switch (Storage.audioFormat) {
            case 1:
                return "mpa";
            case 2:
                return "mpb";
            case 3:
                return "amr";
            case 4:
                return "pcm8";
            case 5:
                return "gsm";
            case 6:
                return "amrs";
            case 7:
                return "gsms";
            case 8:
                return "gsm8";
            default:
                return formatName;
        }
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public final String getPlaybackMode() {
        selectMode();
        if (prefetch) {
            return "prefetch";
        }
        if (streaming) {
            return "streaming";
        }
        return "none";
    }

    private InputStream openStream(final int sampleIndex) {
        final byte[] bytes;
        if (audioData == null) {
            return null;
        }
        bytes = loadSample(sampleIndex);
        if (bytes == null) {
            return null;
        }
        if (streaming) {
            return new InputStream() {
                int position;
                byte[] data;
                boolean ended;

                {
                    data = bytes;
                }

                public final int available() throws IOException {
                    return data.length - position;
                }

                public final void close() throws IOException {
                }

                public final void mark(int readLimit) {
                }

                public final boolean markSupported() {
                    return false;
                }

                public final int read(byte[] buffer) throws IOException {
                    return read(buffer, 0, buffer.length);
                }

                public final int read(byte[] buffer, int offset, int length) throws IOException {
                    int i = 0;
                    while (i < length) {
                        int ch = read();
                        if (ch < 0) {
                            break;
                        }
                        buffer[offset + i] = (byte) ch;
                        i++;
                    }
                    if (ended && i == 0) {
                        return -1;
                    }
                    return i;
                }

                public final int read() throws IOException {
                    if (ended) {
                        return -1;
                    }
                    if (position < data.length) {
                        return data[position++] & 255;
                    }
                    byte[] nextData = null;
                    int nextIndex = 0;
                    while ((nextIndex = nextSample()) >= 0 && ((nextData = loadSample(nextIndex)) == null
                            || nextData.length <= 0)) {
                    }
                    log("nextStream: " + nextIndex);
                    if (nextData == null) {
                        ended = true;
                        return -1;
                    }
                    data = nextData;
                    position = 0;
                    // follow-up AMR chunks start with a 6-byte header that is skipped
                    if (nextIndex < sampleCount + 1 && formatFlags == 64) {
                        position += 6;
                        if (position >= data.length) {
                            ended = true;
                            return -1;
                        }
                    }
                    return data[position++] & 255;
                }

                public final void reset() throws IOException {
                    position = 0;
                }

                public final long skip(long toSkip) throws IOException {
                    int si = 0;
                    while (((long) si) < toSkip) {
                        int ch = read();
                        if (ch < 0) {
                            break;
                        }
                        si++;
                    }
                    return (long) si;
                }
            };
        }
        return new ByteArrayInputStream(bytes, 0, bytes.length);
    }

    public final int getCapabilities() {
        return capabilities;
    }

    public final String[] getPlayerTypes() {
        if (playerHandler == null) {
            return null;
        }
        return PlayerHandler.getContentTypes();
    }

    public final String[] getServerTypes() {
        if (!isServerAvailable()) {
            return null;
        }
        return supportedTypes;
    }

    private static String getAppVersion() {
        return CMidlet.instance.getAppProperty("AppAudioVersion");
    }

    private int findSampleIndex(int sampleId) {
        if (audioData == null) {
            return -1;
        }
        if (sampleId == -1) {
            return -1;
        }
        int pos = tableOffset;
        int i = 0;
        while (i < entryCount) {
            if (HttpTransfer.readIntLE(audioData, pos) == sampleId) {
                return i;
            }
            i++;
            pos += 7;
        }
        return -1;
    }

    private Object queueLock = new Object();

    public final int nextSample() {
        synchronized (sampleQueue) {
            if (queueTail == queueHead) {
                return -1;
            }
            int sampleIndex = sampleQueue[queueHead];
            queueHead++;
            if (queueHead >= 40) {
                queueHead = 0;
            }
            log("getSample " + sampleIndex);
            return sampleIndex;
        }
    }

    private int computeVolume() {
        if (Storage.quietMode) {
            return 0;
        }
        int speedBucket;
        speedBucket = navigator == null ? 0 : navigator.currentSpeed;

        if (speedBucket < 50000) {
            speedBucket = 0;
        } else if (speedBucket < 75000) {
            speedBucket = 1;
        } else if (speedBucket < 100000) {
            speedBucket = 2;
        } else if (speedBucket < 125000) {
            speedBucket = 3;
        } else if (speedBucket < 150000) {
            speedBucket = 4;
        } else {
            speedBucket = 5;
        }
        int v = Storage.volume + (Storage.speedVolumeSteps[speedBucket] - 5) * 10;
        if (v > 100) {
            v = 100;
        }
        if (v < 0) {
            v = 0;
        }
        if (v < 10 && Storage.volume > 0) {
            v = 10;
        }
        return v;
    }

    private boolean hasValidMedia() {
        if (mediaName != null && mediaName.equals("---")) {
            return true;
        }
        if ((Storage.retryCount != 0) && hasOtherFormats()) {
            return false;
        }
        if (audioData != null && audioData.length > 0) {
            return true;
        }
        return false;
    }

    private boolean isToneOrMidi() {
        if ((capabilities & (PLAYER_MIDI + PLAYER_TONESEQUENCE)) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasOtherFormats() {
        if ((capabilities & 0xfefd) != 0) {
            return true;
        }
        return false;
    }

    private static final int PLAYER_TONESEQUENCE = 2;
    private static final int PLAYER_WAV_PCM8 = 1;
    private static final int PLAYER_WAV_GSM8 = 4;
    private static final int PLAYER_AMR = 64;
    private static final int PLAYER_MP3 = 8;
    private static final int PLAYER_MIDI = 256;

    public static void loadCurrent() {
        getInstance().loadMediaData();
    }


    public static void startOrExit() {
        if (DeviceInfo.canPlayAudio && !getInstance().hasValidMedia() && !getInstance().usesNativePlayer()) {
            getInstance().showConfirm();
            return;
        }
        CMidlet.runStartupStep();
    }

    private void clearData() {
        audioData = null;
        formatFlags = 0;
        sampleCount = 0;
        sampleCache = null;
        sampleSizes = null;
        sampleIds = null;
    }

    public static boolean isMuted() {
        return Storage.quietMode;
    }

    private static boolean isLegacyDevice() {
        if (DeviceInfo.deviceModel == 156
                || DeviceInfo.deviceModel == 153
                || DeviceInfo.deviceModel == 154
                || DeviceInfo.deviceModel == 155
                || DeviceInfo.deviceModel == 157
                || DeviceInfo.deviceModel == 170
                || DeviceInfo.deviceModel == 172
        ) {
            return true;
        }
        return false;
    }

    private byte[] loadSample(int sampleIndex) {
        if (downloader != null) {
            return null;
        }
        if (sampleIndex < 0) {
            return null;
        }
        byte[] data;
        if (sampleIndex >= sampleCount) {
            if (!hasExtendedIndex) {
                return null;
            }
            if (!streaming) {
                if (sampleIndex != sampleCount) {
                    return null;
                }
                int dataSize = 0;
                for (int i = 0; i < sampleCount; i++) {
                    if (sampleIds[i] == 0) {
                        dataSize = sampleSizes[i];
                    }
                }
                data = new byte[dataSize];
                int offset = 0;
                int sampleIdx = sampleCount;
                while (offset < dataSize) {
                    byte[] chunk = Storage.readBytes(4, sampleIdx + 3);
                    if (chunk == null || offset + chunk.length > dataSize) {
                        return null;
                    }
                    System.arraycopy(chunk, 0, data, offset, chunk.length);
                    offset += chunk.length;
                    sampleIdx++;
                }
            } else {
                data = Storage.readBytes(4, sampleIndex + 3);
            }
            if (data == null) {
                return null;
            }
            log(" samWEL=" + (sampleIndex - sampleCount) + " len=" + data.length);
            return data;
        }
        if (sampleCache == null) {
            return null;
        }
        data = sampleCache[sampleIndex];
        if (data == null) {
            if (audioData == null || audioData.length <= dataOffset) {
                data = Storage.readBytes(4, sampleIndex + 3);
            } else {
                int pos = dataOffset;
                for (int i = 0; i < sampleIndex; i++) {
                    pos += sampleSizes[i];
                }
                data = AppUtil.copyOfRange(audioData, pos, (pos + sampleSizes[sampleIndex]) - pos);
            }
            boolean z = !DeviceInfo.isS40;
            if (z && sampleIds[sampleIndex] != 0) {
                sampleCache[sampleIndex] = data;
            }
            if (data == null) {
                return null;
            }
        }
        log(" sam=" + sampleIds[sampleIndex] + " len=" + data.length);
        return data;
    }

    private boolean loadMediaData() {
        mediaName = Storage.readString(4, 0);
        audioData = Storage.readBytes(4, 1);
        if (!loadIndex()) {
            clearData();
        }
        if (audioData == null && !hasOtherFormats()) {
            audioData = HttpTransfer.readResource("/res/audio.aut");
            mediaName = "default";
            if (!loadIndex()) {
                clearData();
            }
        }
        if (mediaName != null && mediaName.equals("---")) {
            return true;
        }
        if (audioData != null) {
            return true;
        }
        return false;
    }


    private boolean loadDefaultData() {
        audioData = HttpTransfer.readResource("/res/audio.aut");
        if (!loadIndex()) {
            clearData();
        }
        if (audioData != null) {
            return true;
        }
        return false;
    }


    public final void onDialogResult(Dialog dialog, int keyEvent) {
        switch (keyEvent) {
            case 2:
                CMidlet.exit();
                break;
            case 23:
                if (mediaId != null) {
                    return;
                }
                failed = true;
                // falls through
            case 20:
                handleResult();
                return;
            case 21:
                if (downloader != null) {
                    downloader.cancel();
                    return;
                }
                break;
            case 22:
                if (mediaId != null) {
                    beginLoad();
                    return;
                }
                showMenu();
                return;
            default:
                break;
        }
    }


    private boolean prepareNavigator() {

        if (!enabled || !canPlay()) {
            return false;
        }
        if (downloader != null) {
            return false;
        }
        if (navigator == null) {
            navigator = Navigator.getInstance();
        }
        return true;
    }

    private void queueEndMarker() {
        queueEntry(findSampleIndex(3044));
    }

    private void queueNextEntry() {
        if (nextEntry >= entryCount) {
            nextEntry = 0;
        }
        queueEntry(nextEntry++);
    }

    private void queueNextSample() {
        if (nextEntry >= sampleCount) {
            nextEntry = 0;
        }
        queueSample(nextEntry++);
    }

    private boolean startPlayback() {
        log("playMedia-1");
        currentStream = nextStream;
        playingIndex = pendingIndex;
        nextStream = null;
        pendingIndex = -1;
        volume = computeVolume();

        boolean success = wmConnected ? playViaServer() : mediaApiSupported && playerHandler.startPending();

        if (!success) {
            if (currentStream != null) {
                try {
                    currentStream.close();
                } catch (Throwable th) {
                }
            }
            currentStream = null;
            playingIndex = -1;
            return false;
        }
        return true;
    }

    public final void restart() {
        playById(loop ? 11 : 0);
    }

    private boolean prefetchSample(int sampleIndex) {
        log("prefetchMedia-1");
        nextStream = openStream(sampleIndex);
        if (nextStream == null) {
            return false;
        }
        String type;
        switch (formatFlags & 1023) {
            case 1:
                type = wavType;
                break;
            case 2:
                type = toneType;
                break;
            case 4:
                type = wavType;
                break;
            case PLAYER_MP3 /*8*/:
                type = mp3Type;
                break;
            case PLAYER_AMR /*64*/:
                type = amrType;
                break;
            case PLAYER_MIDI /*256*/:
                type = midiType;
                break;
            default:
                return false;
        }
        pendingIndex = sampleIndex >= sampleCount ? 0 : sampleIds[sampleIndex];
        volume = computeVolume();
        boolean z = wmConnected ? prefetchViaServer(type)
                : mediaApiSupported ? playerHandler.createPlayer(type) : false;

        if (!z) {
            if (nextStream != null) {
                try {
                    nextStream.close();
                } catch (Throwable th2) {
                }
            }
            nextStream = null;
            return false;
        }
        return true;
    }

    private boolean prefetchNext() {
        int idx;
        do {
            idx = nextSample();
            if (idx < 0) {
                return false;
            }
        } while (!prefetchSample(idx));
        return true;
    }

    private boolean clearMedia() {
        clearData();
        audioData = new byte[0];
        formatFlags = 0;
        return saveMedia("---");
    }


    public final synchronized void playNav(boolean noComment) {
        if (!prepareNavigator()) {
            return;
        }
        if (noComment && navigator.isPaused()) {
            return;
        }
        if (playingIndex == 0) {
            return;
        }
        if (AppUtil.currentTimeMillisInt() - lastRequestTime < 10 * 1000) {
            return;
        }
        lastStartTime = AppUtil.currentTimeMillisInt();
        synchronized (queueLock) {
            if (queueAction(navigator.getPosition(noComment))) {
                startIfIdle();
            }
        }
    }

    private boolean resetState() {
        synchronized (stateLock) {
            resetQueue();
            playing = false;
            playingIndex = -1;
        }
        return true;
    }

    public final void run() {
        byte[] x = new byte[4 * 8];
        log("thd ENTRY");
        HttpTransfer c = wmConnection;
        while (c != null && c == wmConnection) {
            int n = 4;
            if (c.readRaw(-1, false, x, n) != n) {
                break;
            }
            log("recv reply " + x[0] + " " + x[1]);
            switch (x[0]) {
                case 1:
                case 2:
                case 3:
                    synchronized (replyLock) {
                        replies[x[0]] = x[1];
                        replyLock.notifyAll();
                    }
                    break;
                case 16:
                    int n2 = x[1];
                    int r = HttpTransfer.readUnsignedShort(x, 2);
                    if ((n2 == 4 || n2 == 1) && r == pendingCmd) {
                        pendingCmd = 0;
                        onMediaFinished();
                    }
                    break;
                default:
                    break;
            }
        }
        needsReconnect = true;
        resetState();
        log("thd EXIT");
    }


    public final synchronized void playIndex(int sortNumber) {
        if (!prepareNavigator()) {
            return;
        }
        if (navigator.isPaused()) {
            return;
        }
        int sampleId = findSampleIndex(sortNumber);
        if (sampleId < 0) {
            return;
        }
        synchronized (queueLock) {
            queueEntry(sampleId);
            startIfIdle();
        }
    }

    private void onReset() {
        clearMedia();
        failed = true;
        handleResult();
    }

    public final void setMuted(boolean muted) {
        Storage.quietMode = muted;
        Storage.saveSettings();
        volume = computeVolume();
        if (wmConnected) {
            return;
        }
        if (mediaApiSupported) {
            playerHandler.reapplyVolume();
        }

    }

    private void showMenu() {
        if (optionsForm == null) {
            optionsForm = new ItemList(302, this);
            optionsForm.showFilterBar();
            optionsForm.setFlag(37748737, true);
            optionsForm.setFlag(1572864, true);
            optionsForm.setDetailRows(1);
            optionsForm.setIconSheet(GuiResources.getMenuSprite());
            optionsForm.addItem(new MenuItem(148, 2));
            int i = (hasOtherFormats() ? 1 : 0) | (isToneOrMidi() ? 2 : 0);
            if (Storage.audioFormat != 0) {
                i = 3;
            }
            StringResources.populateItems(optionsForm, i);
        }
        optionsForm.clearFilter();
        refreshMenu();
        optionsForm.setFlag(4, !confirmPending);
        optionsForm.show();
    }


    private void beginLoad() {
        String mtypeStr = null;
        boolean nav = (mediaFlags & (PLAYER_MIDI + PLAYER_TONESEQUENCE)) != 0;
        if (nav && loadDefaultData() && saveMedia(mediaId)) {
            reportError(0, null);
            return;
        }
        mtypeStr = getFormatName(nav);

        cachePath = "/n4adata/audio_" + getAppVersion() + "/" + mediaId + "_" + mtypeStr;
        partIndex = 0;

        chunkCounter = 0;
        expectedBytes = 0;
        bytesTransferred = 0;
        headerLoaded = false;
        progressDialog = Dialog.createFromString((char) 5 + mediaTitle + (char) 6 + '\n' + StringResources.getString(150),
                StringResources.getString(204), 17827330, this);

        startDownload();
    }

    private void startDownload() {
        final String url;
        if (loop) {
            if (partIndex > 0 && partIndex == lastPart) {
                reportError(0, "");
                return;
            }
            url = cachePath + '_' + AppUtil.formatPadded(partIndex, 2, 0) + ".dat";
            partIndex++;
        } else {
            url = cachePath + ".dat";
        }
        downloader = new HttpTransfer(url, null, false, this);
        downloader.markSlowNetwork();
        downloader.startRequest();
    }

    private void startIfIdle() {
        log("startIfNotPlaying " + playing);
        synchronized (stateLock) {
            if (!playing) {
                playing = true;
                selectMode();
                TimerJob.scheduleOnce(this, 10);
            }
        }
    }

    private boolean playLoop() {
        synchronized (stateLock) {
            boolean result = false;
            try {
                while (true) {
                    if (nextStream == null && !prefetchNext()) {
                        break;
                    }
                    if (startPlayback()) {
                        if (prefetch) {
                            prefetchNext();
                        }
                        result = true;
                        break;
                    }
                }
            } catch (Throwable th) {
            }
            playing = result;
            if (needsReset && !result) {
                resetPlayback();
            }
            return result;
        }
    }


    private static boolean writeSample(int sampleIndex, byte[] data, int offset, int length) {
        if (data == null) {
            return false;
        }
        if (!Storage.writeBytesRange(4, sampleIndex + 3, data, offset, length)) {
            return false;
        }
        return true;
    }

    private boolean saveMedia(String audioId) {
        Storage.deleteStore(4);
        Storage.writeString(4, 0, audioId);
        if (!Storage.writeBytes(4, 1, audioData)) {
            return false;
        }
        mediaName = audioId;
        return true;
    }

    public final void handleCommand(int commandId) {
        if (commandId == 3) {
            resetPlayback();
            return;
        }
        logger = new UiScreen();
        ScreenRouter.showScreen(logger);
        log("test " + commandId);
        log("curr: " + pendingIndex + " " + playingIndex);
        log("queue: " + playing + " " + queueHead + " " + queueTail);
        int i = queueHead;
        while (true) {
            if (i != queueTail) {
                log("q[" + i + "] " + sampleQueue[i]);
                i++;
                if (i >= 40) {
                    i = 0;
                }
            } else {
                switch (commandId) {
                    case 1:
                        queueNextSample();
                        break;
                    case 2:
                        queueEndMarker();
                        break;
                    default:
                        queueNextEntry();
                        break;
                }
                startIfIdle();
                return;
            }
        }
    }

    public final void attachTimer(Timer t) {
        playLoop();
    }

    public final void toggleMute() {
        setMuted(!Storage.quietMode);
    }

    private void refreshMenu() {
        if (optionsForm == null) {
            return;
        }
        int cmd = mediaName != null && !mediaName.equals("---") ? optionsForm.codeOfDetail(mediaName) : 148;

        optionsForm.selectExclusive(cmd, true);
    }

    public final synchronized void onRefreshTick() {
        if (!prepareNavigator()) {
            return;
        }
        if (navigator.isPaused()) {
            return;
        }
        if (playingIndex == 0) {
            return;
        }
        if (AppUtil.currentTimeMillisInt() - lastStartTime < 2 * 1000) {
            return;
        }
        lastRequestTime = AppUtil.currentTimeMillisInt();

        synchronized (queueLock) {
            if (queueAction(navigator.getWaypointIndex())) {
                startIfIdle();
            }
        }
    }

    private void selectMode() {
        boolean z;
        if (Storage.audioMode == 0) {
            if (isLegacyDevice()
                    || DeviceInfo.deviceModel == 181
                    || DeviceInfo.deviceModel == 158
                    || DeviceInfo.deviceModel == 190
                    || DeviceInfo.deviceModel == 128
                    || (DeviceInfo.isUiq && (capabilities & 64) != 0)) {
                prefetch = false;
                z = true;
            } else if (DeviceInfo.isS40) {
                prefetch = false;
                streaming = false;
                z = true;
            } else {
                prefetch = true;
                z = false;
            }
        } else {
            prefetch = Storage.audioMode == 1;
            z = Storage.audioMode == 2;
        }
        streaming = z;
    }


    public final void showOptions() {
        if (downloader == null || progressDialog == null) {
            confirmPending = false;
            showMenu();
            return;
        }
        progressDialog.show();
    }


    private boolean loadIndex() {

        if (!parseHeader(audioData, true)) {
            return false;
        }
        if (!parseIndex()) {
            return false;
        }
        return true;
    }


    private boolean parseHeader(byte[] header, boolean loadFullIndex) {
        if (header == null) {
            return false;
        }
        if (header.length == 0) {
            formatFlags = 0;
            return true;
        }
        if (header.length < 48) {
            return false;
        }
        // magic "GAUD"
        if (header[0] != 71 || header[1] != 65 || header[2] != 85 || header[3] != 68) {
            return false;
        }
        if (header[4] != 13 || header[5] != 1) {
            return false;
        }
        String version = AppUtil.latin1ToString(header, 6, 8);
        if (!version.equals(getAppVersion())) {
            return false;
        }
        if (loadFullIndex) {
            formatFlags = HttpTransfer.readUnsignedShort(header, 14);
            tableOffset = HttpTransfer.readIntLE(header, 16);
            entryCount = HttpTransfer.readUnsignedShort(header, 20);
            headerOffset = HttpTransfer.readIntLE(header, 22);
            sampleTableOffset = HttpTransfer.readIntLE(header, 28);
            sampleCount = HttpTransfer.readUnsignedShort(header, 32);
            dataOffset = HttpTransfer.readIntLE(header, 34);
            hasExtendedIndex = HttpTransfer.readUnsignedByte(header, 40) != 0;
            if (dataOffset < 48
                    || tableOffset < 0
                    || headerOffset < 0
                    || headerOffset > dataOffset
                    || sampleTableOffset < 0
                    || tableOffset > dataOffset - entryCount * 7
                    || sampleTableOffset > dataOffset - sampleCount * 9) {
                return false;
            }

        } else if (formatFlags != HttpTransfer.readUnsignedShort(header, 14)) {
            return false;
        }

        chunkSize = HttpTransfer.readUnsignedByte(header, 38);

        lastPart = HttpTransfer.readUnsignedByte(header, 39);
        if ((formatFlags & capabilities) == 0) {
            if (Storage.audioFormat == 0) {
                return false;
            }
        }
        return true;
    }

    public final void onDone(HttpTransfer http, int result) {
        if (http != downloader) {
            return;
        }
        downloader = null;
        if (!loop || result != 0) {
            reportError(result, http.getFullErrorText());
        } else {
            startDownload();
        }
    }


    public final int processResponse(HttpTransfer http) {
        int result = 0;

        boolean firstPart = partIndex <= 1;

        if (firstPart) {
            audioData = null;
        }
        byte[] header = http.readBytes(48);
        if (header == null) {
            return 10016;
        }
        if (!parseHeader(header, firstPart)) {
            return 10014;
        }
        if (firstPart) {
            int a = dataOffset;
            try {
                audioData = new byte[a];
            } catch (Throwable th) {
                return 10015;
            }
            System.arraycopy(header, 0, audioData, 0, 48);
            if (!http.readFully(audioData, 48, a - 48)) {
                return 10016;
            }
            if (!parseIndex()) {
                return -1;
            }
            audioData[40] = 1;
            hasExtendedIndex = true;
            if (!saveMedia(mediaId)) {
                return 10013;
            }
        }

        headerLoaded = true;
        int totalSize = 0;
        int maxSize = 0;
        for (int i = 0; i < sampleCount; i++) {
            if (sampleIds[i] != 0 && maxSize < sampleSizes[i]) {
                maxSize = sampleSizes[i];
            }
            totalSize += sampleSizes[i];
        }

        if (maxSize < 20480) {
            maxSize = 20480;
        }

        CMidlet.collectGarbage();
        int received;
        if (firstPart) {
            expectedBytes = dataOffset + 2 * totalSize;
            if (lastPart > 0) {
                expectedBytes += 48 * (lastPart - 1);
            }
            received = dataOffset;
        } else {
            received = 48;
        }
        int old = bytesTransferred;
        try {
            byte[] readBuffer = new byte[maxSize];
            int i;
            int endSample;

            if (loop) {
                i = (partIndex - 1) * chunkSize;
                endSample = partIndex * chunkSize;
                if (endSample > sampleCount) {
                    endSample = sampleCount;
                }
            } else {
                i = 0;
                endSample = sampleCount;
            }
            while (i < endSample && result == 0) {
                int j;
                if (sampleIds[i] != 0) {
                    // read consecutive small samples in one block
                    int groupSize = sampleSizes[i];
                    j = i + 1;
                    while (j < endSample && groupSize + sampleSizes[j] <= maxSize && sampleIds[j] != 0) {
                        groupSize += sampleSizes[j];
                        j++;
                    }
                    if (!http.readFully(readBuffer, 0, groupSize)) {
                        result = 10016;
                        break;
                    }
                    received += groupSize;
                    int offset = 0;
                    for (int k = i; k < j; k++) {
                        if (!writeSample(k, readBuffer, offset, sampleSizes[k])) {
                            result = 10013;
                            break;
                        }
                        http.touch();
                        bytesTransferred += sampleSizes[k];
                        if (++chunkCounter % 4 == 0) {
                            onProgress(http, 0, 0);
                        }
                        offset += sampleSizes[k];
                    }
                } else {
                    // large sample: stored as 20 KB segments after the regular samples
                    int size = sampleSizes[i];
                    writeSample(i, readBuffer, 0, 0);
                    j = i + 1;
                    int done = 0;
                    int k = 0;
                    while (done < size && result == 0) {
                        int len = size - done;
                        if (len > 20480) {
                            len = 20480;
                        }
                        if (!http.readFully(readBuffer, 0, len)) {
                            result = 10016;
                            break;
                        }
                        if (!writeSample(sampleCount + k, readBuffer, 0, len)) {
                            result = 10013;
                            break;
                        }
                        bytesTransferred += len;
                        if (++chunkCounter % 4 == 0) {
                            onProgress(http, 0, 0);
                        }
                        done += len;
                        received += len;
                        k++;
                    }
                }

                i = j;
            }

        } catch (Throwable th) {
            result = 10015;
        }
        bytesTransferred = result != 0 ? old : bytesTransferred + received;
        return result;
    }

    public final boolean onProgress(HttpTransfer http, int lastResponseCode, int errorCount) {
        if (expectedBytes > 0) {
            progressDialog.setProgress(http.bytesRead + bytesTransferred, expectedBytes);
        }
        return true;
    }

    private boolean connectServer() {
        byte[] tmp = new byte[4];
        if (needsReconnect) {
            disconnectServer();
        }
        if (wmConnection == null) {
            boolean z = false;
            HttpTransfer channel;
            try {
                channel = HttpTransfer.openSocket("socket://127.0.0.1:8103");
            } catch (Throwable th) {
                channel = null;
            }
            if (channel != null) {
                int cnt;
                if (!(channel.readRaw(2000, false, tmp, 4) != 4
                        || HttpTransfer.readIntLE(tmp, 0) != -15562326
                        || (cnt = AppUtil.parseIntOrZero(channel.readStringN(2000))) < 0)) {
                    String[] types = new String[cnt];
                    int i = 0;
                    while (i < cnt) {
                        String type = channel.readStringN(2000);
                        types[i] = type;
                        if (type == null) {
                            break;
                        }
                        i++;
                    }
                    if (i >= cnt) {
                        z = true;
                        supportedTypes = types;

                    }
                }
                if (z) {
                    wmConnection = channel;
                    needsReconnect = false;
                    for (int i2 = 0; i2 < replies.length; i2++) {
                        replies[i2] = -1;
                    }
                    TrackedThread.create(this).start();
                } else {
                    channel.closeConnections();
                }
            }
        }
        if (wmConnection != null) {
            return true;
        }
        return false;
    }

    private void disconnectServer() {
        if (wmConnection != null) {
            wmConnection.closeConnections();
        }
        wmConnection = null;
        pendingCmd = 0;
        nextCmd = 0;
        resetState();
    }

    private boolean usesNativePlayer() {
        if (DeviceInfo.isWindowsDevice && !wmConnected) {
            return true;
        }
        return false;
    }

    private boolean isServerAvailable() {
        if (!DeviceInfo.isWindowsDevice || !connectServer()) {
            return false;
        }
        return true;
    }

    private boolean playViaServer() {
        byte[] tmp = new byte[32];
        log("wmPlay 1");
        if (!isServerAvailable()) {
            return false;
        }
        if (nextCmd == 0) {
            return false;
        }
        pendingCmd = nextCmd;
        nextCmd = 0;
        tmp[0] = 2;
        tmp[1] = 'y';
        HttpTransfer.writeShortLE(tmp, 2, pendingCmd);
        tmp[4] = (byte) volume;

        if (!wmConnection.sendBytes(tmp, 0, 32)) {
            disconnectServer();
            return false;
        }
        if (!waitForReply(2)) {
            return false;
        }
        return true;
    }

    private boolean prefetchViaServer(String contentType) {
        byte[] data = new byte[32 * 1024];
        int n;
        log("wmPrefetchMedia 1");
        if (!isServerAvailable()) {
            return false;
        }
        requestCounter++;
        if (requestCounter > 0xffff) {
            requestCounter = 1;
        }
        nextCmd = requestCounter;
        data[0] = 1;
        data[1] = 'y';
        HttpTransfer.writeShortLE(data, 2, nextCmd);
        data[4] = (byte) volume;
        HttpTransfer.copyString(data, 5, contentType, 24);
        if (!wmConnection.sendBytes(data, 0, 32)) {
            disconnectServer();
            return false;
        }
        // stream the data as length-prefixed blocks, ending with an empty block
        do {
            try {
                n = nextStream.read(data, 2, data.length - 2);
            } catch (Throwable th2) {
                n = 0;
            }
            if (n < 0) {
                n = 0;
            }
            HttpTransfer.writeShortLE(data, 0, n);
            if (!wmConnection.writeBytes(data, 0, n + 2)) {
                return false;
            }
        } while (n != 0);
        wmConnection.flushOutput();
        if (!waitForReply(1)) {
            return false;
        }
        return true;
    }

    private boolean waitForReply(int cmd) {
        int timeout = AppUtil.currentTimeMillisInt() + 5000;
        while (timeout - AppUtil.currentTimeMillisInt() >= 0) {
            synchronized (replyLock) {
                if (replies[cmd] >= 0) {
                    break;
                }
                try {
                    replyLock.wait(1000);
                } catch (Throwable th) {
                }
            }
        }
        int result = replies[cmd];
        log("waitreply=" + result + "  cmd=" + cmd);
        replies[cmd] = -1;
        if (result < 0) {
            disconnectServer();
            return false;
        } else if (result == 0) {
            return true;
        } else {
            return false;
        }
    }
}
