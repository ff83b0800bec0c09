package app.GPS;

import game.AppController;
import game.CMidlet;
import game.GameUtils;
import game.GuiResources;
import game.PlatformInfo;
import game.RecordStorage;
import game.ScheduledTask;
import game.StringResources;
import game.TimerCallback;
import game.IO.ServerRequest;
import game.IO.SmsListener;
import game.IO.SmsThread;
import game.UI.BitmapText;
import game.UI.Dialog;
import game.UI.DialogListener;
import game.UI.InputScreen;
import game.UI.ItemList;
import game.UI.ItemListener;
import game.UI.MenuItem;
import math.GeoPoint;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

////////////////////////
///class GpsManager
////////////////////////

public final class GpsManager implements DialogListener, ItemListener, TimerCallback, SmsListener {
    private ServerRequest postRequest;
    private SmsThread uploadRequest;

    private boolean busy;

    public int storedCount;
    public int writeIndex;
    public TimedSample[] history;

    private static GpsManager instance;
    public GpsState data;
    private static BluetoothManager sharedState;

    private Timer tickTimer;
    private Timer deviceTimer;
    private Timer nameTimer;
    private Timer inquiryTimer;

    private int lastTickTime;
    private int lastSendTime;
    private int lastX;
    private int lastY;
    private int lastStatus = 0;
    private boolean lastActive = false;
    private boolean wasValidFix;
    private int firstFixCount;

    private String pendingName;
    private boolean fromStartup;
    private InputScreen logger;
    private int lastRefreshTime;
    private int deviceCount;
    private int attemptCount;
    private int failedCount;

    private int fixStartTime;

    private Dialog errorDialog;
    private BluetoothGpsThread pendingTask;
    private NmeaReaderThread currentTask;
    private BtPacket currentDevice;
    private String[] deviceNames;
    private Vector devices;
    private DiscoveryScreen discoveryScreen;
    private Dialog progressDialog;
    private Dialog noticeDialog;

    private int[] selectedFlags;
    private int deviceIndex;
    private int selectedCount;
    private int phase;
    private int progressIndex;

    ////////////////////////
    ///constructor
    ////////////////////////
    public GpsManager() {
        lastX = 0;
        lastY = 0;
        wasValidFix = false;
        lastRefreshTime = 0;
        fixStartTime = 0;
        data = new GpsState();
        history = new TimedSample[30];
        if (PlatformInfo.hasGps || PlatformInfo.isWinCE) {
            sharedState = new BluetoothManager(this);
        }

        lastTickTime = GameUtils.currentTimeMillisInt();
        tickTimer = ScheduledTask.startRepeating(this, 100, 100);
    }

    ////////////////////////
    ///methods
    ////////////////////////
    public final void addDevice(BtPacket pkt) {
        devices.addElement(pkt);
        discoveryScreen.onDevice(pkt);
    }

    private void recordPoint() {
        synchronized (history) {
            TimedSample sample;
            if ((sample = history[writeIndex]) == null) {
                sample = new TimedSample();
            }

            data.position.copyTo(sample.value);
            sample.timestamp = (int) (GameUtils.nowMillis() - RecordStorage.startTimeMillis) / 100;
            history[writeIndex] = sample;
            if (++writeIndex >= history.length) {
                writeIndex = 0;
            }

            if (storedCount < history.length) {
                storedCount++;
            }
        }
    }

    private static void stopSharedTask() {
        if (sharedState != null) {
            sharedState.stop();
        }
    }

    public final void startTracking() {
        lastSendTime = GameUtils.currentTimeMillisInt();
        busy = false;
        if (RecordStorage.soundEffectsOn) {
            startTaskIfReady();
        } else {
            saveState();
        }
    }

    private static void showMainMenu() {
        AppController.scrollList(1, 15);
    }

    private void selectDevice(int idx) {
        BtPacket pkt = (BtPacket) devices.elementAt(idx);
        String name = deviceNames[idx];

        if (pkt != null && name != null) {
            RecordStorage.serverAddr = name;
            RecordStorage.authToken = pkt.getDisplayName();
            RecordStorage.accessKey = pkt.getAddress();
            RecordStorage.loginCount = pkt.getClassBits();
            RecordStorage.cookie = "";
            RecordStorage.loginMode = 2;
            showStatus();
        } else {
            Dialog.showWithListener(StringResources.getLabel(134), instance);
        }
    }

    public final void onSelect(MenuItem item) {
        if (item.itemId >= 9000 && item.itemId < 9100) {
            selectDevice(item.itemId - 9000);
        } else if (item.itemId == 16001) {
            shutdown(false);
        }
    }

    private Object createGpsTask() {
        return RecordStorage.serverAddr != null ? new BluetoothGpsThread(null, data) : null;
    }

    private Object createSearchTask() {
        return new GpsListener(data);
    }

    private Object createSerialTask() {
        return new SerialConnectionTask(null, data);
    }

    private Object createBluetoothTask() {
        return new StartupTask(data);
    }

    private void shutdown(boolean allowRetry) {
        stopSharedTask();
        devices = null;
        selectedFlags = null;
        deviceNames = null;
        pendingTask = null;
        if (progressDialog != null) {
            progressDialog.cancelScrollTimer();
            progressDialog = null;
        }

        AppController.hideOverlay();
        AppController.refreshOptions();
        AppController.restoreLastScreen();
        if (!fromStartup) {
            initDiscovery();
        }

        if (!RecordStorage.loginReady || !allowRetry) {
            if (!fromStartup) return;
        } else if (!RecordStorage.nightMode && RecordStorage.locked) {
            showRetryDialog();
            return;
        } else if (!fromStartup) {
            return;
        }

        CMidlet.advanceState();
    }

    public final void exitOrRefresh() {
        if (fromStartup) {
            CMidlet.advanceState();
        } else {
            AppController.restoreLastScreen();
        }
    }

    private void showSelection() {
        deviceIndex = -1;
        int lastMatch = 0;
        int count = 0;
        for (int idx = 0; idx < deviceCount; idx++) {
            if (selectedFlags[idx] == phase) {
                count++;
                lastMatch = idx;
            }
        }

        if (count == 0) {
            if (failedCount <= 0 || failedCount != attemptCount) {
                Dialog.showWithListener(StringResources.getLabel(129), instance);
            } else {
                Dialog.showWithListener(StringResources.getLabel(130), instance);
            }
        } else if (count == 1) {
            selectDevice(lastMatch);
        } else {
            ItemList list;
            (list = new ItemList(139, instance)).setFlags(0x40001, true);

            for (int idx = 0; idx < deviceCount; idx++) {
                if (selectedFlags[idx] == phase) {
                    BtPacket pkt = (BtPacket) devices.elementAt(idx);
                    MenuItem item;
                    (item = list.dispatchCommand(new MenuItem(9000 + idx, pkt.getDisplayName()))).hint =
                            GameUtils.formatMac(pkt.getAddress());
                }
            }

            list.showNext();
        }
    }

    private void showStatus() {
        RecordStorage.saveAccount();
        Dialog.create(new StringBuffer().append(StringResources.getLabel(135)).append(": \n").append(RecordStorage.authToken).toString(),
                StringResources.getLabel(120), 48, this);
    }

    public final void onKeyEvent(int keyCode) {
        if (currentTask != null) {
            currentTask.onKeyEvent(keyCode);
        }
    }

    public static synchronized BluetoothManager getSharedState() {
        return sharedState;
    }

    public static String getModeName() {
        switch (RecordStorage.loginMode) {
            case 1: return StringResources.getLabel(600);
            case 2: return RecordStorage.authToken;
            case 3: return "Serial";
            case 4: return "LAPI";
            case 5: return "Test";
            default: return null;
        }
    }

    public final void appendTrackLog(StringBuffer buffer) {
        int prevX = 0, prevY = 0;
        long prevTimestamp = 0;
        synchronized (history) {
            TimedSample[] trajectory = history;
            int idx = (writeIndex == 0 ? trajectory.length : writeIndex) - 1;
            for (int i = 0; i < storedCount; i++) {

                int currX = trajectory[idx].value.getLongitude();
                int currY = trajectory[idx].value.getLatitude();
                long currTimestamp = trajectory[idx].timestamp;

                if (i == 0) {
                    buffer.append(new StringBuffer().append("&x").append(i).append("=").append(currX).append("&y").append(i).append("=").append(currY).append("&t").append(i).append("=").append(currTimestamp).toString());
                } else {
                    int dx = currX - prevX;
                    int dy = currY - prevY;
                    long dt = prevTimestamp - currTimestamp;
                    buffer.append(new StringBuffer().append("&x").append(i).append("=").append(dx).append("&y").append(i).append("=").append(dy).append("&t").append(i).append("=").append(dt).toString());
                }

                prevX = currX;
                prevY = currY;
                prevTimestamp = currTimestamp;

                if (--idx < 0) {
                    idx = trajectory.length - 1;
                }
            }

            buffer.append(new StringBuffer().append("&xyn=").append(storedCount).toString());
        }
    }

    public static synchronized GpsManager getInstance() {
        if (instance == null) {
            instance = new GpsManager();
        }

        return instance;
    }

    public final GpsState getData() {
        return data.hasFix() ? data : null;
    }

    public static GeoPoint getPosition() {
        return !RecordStorage.nightMode ? null : new GeoPoint(RecordStorage.gemCount, RecordStorage.coinsSpent);
    }

    public static void start() {
        if (RecordStorage.loginReady || RecordStorage.loginMode == 1) {
            CMidlet.advanceState();
        } else {
            int mode = PlatformInfo.isSxg ? 4 : PlatformInfo.hasGps ? 2 : PlatformInfo.hasLocApi2 ? 4 : PlatformInfo.hasCommPorts ? 3 : 1;
            if (mode != 2) {
                RecordStorage.loginMode = mode;
                RecordStorage.saveAccount();
                CMidlet.advanceState();
            } else {
                Dialog.create(StringResources.getLabel(121), StringResources.getLabel(120), 65, getInstance());
            }
        }
    }

    public final void onResult(Dialog target, int answer) {
        if (errorDialog != null) {
            errorDialog = null;
            showMainMenu();
        } else if (noticeDialog != null) {
            noticeDialog = null;
            busy = false;
        } else {
            boolean b = true;
            switch (answer) {
                case 20:
                    b = true;
                    break;
                case 21:
                    b = false;
                    break;
                case 22:
                    startDiscovery(true);
                    return;
                case 23:
                    CMidlet.advanceState();
                    return;
                default:
                    return;
            }

            shutdown(b);
        }
    }

    public final boolean startTaskIfReady() {
        return startCurrentTask() ? notifyTask() : false;
    }

    private void nextDevice() {
        while (deviceIndex < deviceCount && selectedFlags[deviceIndex] != phase) {
            deviceIndex++;
        }

        if (deviceIndex == deviceCount) {
            if (phase < 3) {
                int idx;
                for (idx = 0; idx < deviceCount && selectedFlags[idx] != phase; idx++) ;

                if (idx >= deviceCount) {
                    phase++;
                    deviceIndex = 0;
                    nextDevice();
                    return;
                }
            }

            showSelection();
        } else {
            pendingName = null;
            currentDevice = (BtPacket) devices.elementAt(deviceIndex++);
            currentDevice.loadDetails();
            progressDialog.setProgress(progressIndex++, selectedCount);
            progressDialog.setText(new StringBuffer().append(StringResources.getLabel(133)).append("\n\n\u0005").append(currentDevice.getDisplayName()).append("\u0006").toString());
            nameTimer = ScheduledTask.startDelayed(this, 100);
        }
    }

    public static boolean saveState() {
        RecordStorage.saveCounters();
        return true;
    }

    public final void onNameResult(boolean failed) {
        attemptCount++;
        if (pendingName == null || failed) {
            selectedFlags[deviceIndex - 1] = 0;
            nextDevice();
        } else {
            deviceNames[deviceIndex - 1] = pendingName;
            pendingTask = new BluetoothGpsThread(pendingName, new GpsState());
            pendingTask.start();
        }
    }

    protected final void onTaskDone(NmeaReaderThread task, boolean ok, boolean skipped) {
        if (task == pendingTask) {
            if (!ok) {
                selectedFlags[deviceIndex - 1] = 0;
            }

            if (!skipped) {
                failedCount++;
            }

            pendingTask = null;
            nextDevice();
        }
    }

    private boolean initDiscovery() {
        stopCurrentTask(true);
        if (!startCurrentTask()) {
            return false;
        }

        return true;
    }

    private boolean notifyTask() {
        if (currentTask != null) {
            currentTask.wake();
        }

        return true;
    }

    public final void initRun() {
        logger = new InputScreen();
        flushState();
    }

    public final boolean startMode(int loginMode, boolean startup) {
        fromStartup = startup;
        stopSharedTask();
        stopCurrentTask(false);

        RecordStorage.loginMode = loginMode;
        RecordStorage.saveAccount();
        shutdown(true);
        return true;
    }

    private boolean stopCurrentTask(boolean waitForStop) {
        boolean hadTask;
        if (hadTask = (currentTask != null)) {
            Object lock = new Object();
            synchronized (lock) {
                currentTask.setListener(lock);
                if (waitForStop && currentTask.isRunning()) {
                    int waitMs;
                    if (PlatformInfo.modelCode == 501) {
                        waitMs = 1000;
                    } else {
                        waitMs = 15000;
                    }

                    try {
                        lock.wait(waitMs);
                    } catch (Throwable t) {}
                }
            }

            if (!currentTask.isRunning()) {
                currentTask = null;
            }
        }

        return hadTask;
    }

    public final boolean startDiscovery(boolean startup) {
        fromStartup = startup;
        stopSharedTask();
        discoveryScreen = new DiscoveryScreen();

        AppController.showItem(discoveryScreen);
        int delay;
        devices = new Vector();
        if (stopCurrentTask(true)) {
            delay = 1000;
            if (PlatformInfo.modelCode == 501) {
                delay = 15000;
            }
        } else {
            delay = 5;
        }

        inquiryTimer = ScheduledTask.startDelayed(this, delay);
        return true;
    }

    public final void setPendingName(String name) {
        pendingName = name;
    }

    public final void finishDiscovery(boolean b) {
        if (inquiryTimer != null) {
            inquiryTimer.cancel();
        }
        if (b && devices.size() == 0) {
            Dialog.showWithListener(StringResources.getLabel(132), instance);
        } else {
            if (sharedState != null) {
                sharedState.stop();
            }

            deviceCount = devices.size();
            if (deviceCount > 0) {
                progressDialog = Dialog.create(StringResources.getLabel(133), StringResources.getLabel(120), 354, instance);
                deviceTimer = ScheduledTask.startDelayed(this, 500);
            } else {
                Dialog.showWithListener(StringResources.getLabel(129), instance);
            }
        }
    }

    public static void refreshAll() {
        if (instance != null) {
            stopSharedTask();
            instance.stopCurrentTask(true);
        }
    }

    private boolean startCurrentTask() {
        Object task = null;
        if (currentTask == null) {
            switch (RecordStorage.loginMode) {
                case 2:
                    task = createGpsTask();
                    break;
                case 3:
                    task = createSerialTask();
                    break;
                case 4:
                    task = createSearchTask();
                    break;
                case 5:
                    task = createBluetoothTask();
            }
        }

        if (task == null) {
            return false;
        } else {
            currentTask = (NmeaReaderThread) task;
            currentTask.start();
            return true;
        }
    }

    private void showRetryDialog() {
        errorDialog = Dialog.create(StringResources.getLabel(122), StringResources.getLabel(120), 1088, this);
    }

    private static void flushState() {
        sharedState.connectDevice();
    }

    private boolean shouldSample() {
        boolean shouldSample;
        int currTime = GameUtils.currentTimeMillisInt();
        int diffTime = currTime - lastTickTime;
        if (diffTime >= 1200) {
            shouldSample = true;
        } else if (diffTime < 800 || !data.hasTrack) {
            return false;
        } else {
            shouldSample = true;
        }

        data.hasTrack = false;
        lastTickTime = currTime;
        return shouldSample;
    }

    public final void schedule(Timer task) {
        if (task == tickTimer) {
            sampleTick();
        } else if (task == inquiryTimer) {
            flushSharedTask();
        } else if (task == deviceTimer) {
            beginDeviceLoop();
        } else if (task == nameTimer) {
            checkNameTimeout();
        }
    }

    private void beginDeviceLoop() {
        deviceIndex = 0;
        progressIndex = 0;
        selectedCount = 0;
        phase = 1;
        selectedFlags = new int[deviceCount];
        deviceNames = new String[deviceCount];
        for (int i = 0; i < deviceCount; i++) {
            BtPacket device = (BtPacket) devices.elementAt(i);
            selectedFlags[i] = device.getServiceCategory();
            if (selectedFlags[i] != 0) {
                selectedCount++;
            }

            if (logger != null) {
                logger.appendLine(new StringBuffer().append(i).append(":").append(GameUtils.toHex(device.getClassBits(), 6)).append(":").append(device.getDisplayName()).append(":").append(GameUtils.formatMac(device.getAddress())).toString());
            }
        }

        if (logger != null) {
            AppController.showScreen(logger);
        } else {
            attemptCount = 0;
            failedCount = 0;
            nextDevice();
        }
    }

    private void checkNameTimeout() {
        if (!sharedState.sendPacket(currentDevice)) {
            onNameResult(true);
        }
    }

    private void flushSharedTask() {
        flushState();
    }

    private void sampleTick() {
        boolean refreshNeeded = false;

        if (!shouldSample()) {
            return;
        }

        boolean statusChanged = false;
        boolean moveChanged = false;
        boolean validFix = data.hasActiveTrack();
        if (data.status != lastStatus || data.active != lastActive || validFix != wasValidFix) {
            statusChanged = true;
        }

        if (validFix && (lastX != data.position.getPixelX() || lastY != data.position.getPixelY())) {
            moveChanged = true;
        }

        lastStatus = data.status;
        lastActive = data.active;
        lastX = data.position.getPixelX();
        lastY = data.position.getPixelY();
        wasValidFix = validFix;

        // The test mode always redraws
        if (RecordStorage.loginMode == 5) {
            moveChanged = true;
        }

        if (data.hasFix()) {
            recordPoint();
            if (fixStartTime == 0) {
                fixStartTime = GameUtils.currentTimeMillisInt();
            }

            int elapsedWithFix = GameUtils.currentTimeMillisInt() - fixStartTime;
            if (elapsedWithFix >= 30000) {
                RecordStorage.gemCount = data.position.getLongitude();
                RecordStorage.coinsSpent = data.position.getLatitude();
                RecordStorage.pointsTotal = data.fixAge;
                RecordStorage.nightMode = true;
                refreshNeeded = firstFixCount++ == 0;
            }
        } else {
            fixStartTime = GameUtils.currentTimeMillisInt();
        }

        AppController.suspendGame(statusChanged, moveChanged);
        maybeUpload();
        if (lastRefreshTime == 0 || GameUtils.currentTimeMillisInt() - lastRefreshTime >= 60000 || refreshNeeded) {
            RecordStorage.saveCounters();
            lastRefreshTime = GameUtils.currentTimeMillisInt();
        }
    }

    private void maybeUpload() {
        if (!RecordStorage.soundEffectsOn || busy || !data.hasFix()) {
            return;
        }

        int intervalMs = 60000 * RecordStorage.uploadMinutes;
        int now = GameUtils.currentTimeMillisInt();
        if (lastSendTime != 0 && now - lastSendTime < intervalMs) {
            return;
        }

        if (GameUtils.isNotEmpty(RecordStorage.playerName) && uploadRequest == null) {
            String text = new StringBuffer().append("N4AFM,").append(data.position.getLongitude()).append(",").append(data.position.getLatitude()).append(",").append(data.timeText()).append(",").append(data.speedText()).toString();
            uploadRequest = new SmsThread(RecordStorage.playerName, text, true, this);
            uploadRequest.send();
        }

        if (GameUtils.isNotEmpty(RecordStorage.playerEmail) && postRequest == null) {
            String query = new StringBuffer().append("x=").append(data.position.getLongitude()).append("&y=").append(data.position.getLatitude()).append("&h=").append(data.satelliteCount).append("&c=").append(data.altitudeBase).append("&t=").append(ServerRequest.urlEncode(data.clock.format())).append("&s=").append(data.speed).append("&st=").append(data.visibleCount).append("&sv=").append(data.satelliteTotal).append("&ss=").append(data.signalStrength).append("&fx=").append(data.fixQuality).append("&pd=").append(data.pdop).append("&id=").append(RecordStorage.mainProfile.entryRank != null ? RecordStorage.mainProfile.entryRank : "").toString();
            postRequest = new ServerRequest(RecordStorage.playerEmail, query, false, this);
            postRequest.seal();
            postRequest.send();
        }
    }

    //////////////////////
    // SmsListener methods
    //////////////////////

    public final boolean shouldContinue(ServerRequest request) {
        return true;
    }

    public final void onRequestFinished(ServerRequest request, int code) {
        if (code != 0 && RecordStorage.dirtyFlag) {
            busy = true;
            noticeDialog = Dialog.showWithListener(StringResources.getLabel(110), this);
        }

        lastSendTime = GameUtils.currentTimeMillisInt();
        uploadRequest = null;
        postRequest = null;
    }

    public final boolean shouldRetry(ServerRequest request, int attempts, int code) {
        return true;
    }

    static InputScreen inputScreenOf(GpsManager g) {
        return g.logger;
    }

    // Screen listing the devices found during the Bluetooth inquiry
    private final class DiscoveryScreen extends Dialog {
        private Vector found;
        private int foundCount;
        private final GpsManager outer;

        {
            outer = GpsManager.this;
            title = StringResources.getLabel(136);
            text = "";
            flags = 0;
            kind = 0;
            dismissKey = 9;
            found = new Vector();
        }

        public final void onDevice(BtPacket device) {
            foundCount++;
            String str = device.getDisplayName();
            found.addElement(str);
            if (GpsManager.inputScreenOf(outer) != null) {
                GpsManager.inputScreenOf(outer).appendLine(new StringBuffer().append("found: ").append(foundCount).append(": ").append(str).toString());
            }

            refreshLayout();
        }

        protected final void onKeyPressed(int keyCode) {
            if (keyCode == 9) {
                close(true);
                outer.finishDiscovery(false);
            }
        }

        protected final void paint(Graphics g) {
            super.paint(g);

            BitmapText txt;
            int lineHeight = (txt = GuiResources.getUiItem(15)).getLineHeight();

            g.setColor(0);

            int lineY = top + 2 * lineHeight;
            int size = found.size();

            txt.drawString(g, new StringBuffer().append(size).append(" ").append(StringResources.getLabel(137)).toString(), x + width / 2, lineY, 17);
            txt.drawString(g, StringResources.getLabel(138), x + width / 2, lineY + lineHeight, 17);

            lineY += 3 * lineHeight;
            for (int i = 0; i < size; i++) {
                String line = (String) found.elementAt(i);
                txt.drawString(g, line, x + lineHeight, lineY, 20);
                lineY += lineHeight;
            }
        }
    }
}
