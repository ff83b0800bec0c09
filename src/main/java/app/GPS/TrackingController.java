package app.GPS;

import app.AppUtil;
import app.CMidlet;
import app.DateTime;
import app.DeviceInfo;
import app.GuiResources;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.TimerCallback;
import app.TimerJob;
import app.ADR.PlaceRecord;
import app.IO.FileStore;
import app.IO.HttpTransfer;
import app.IO.SmsListener;
import app.IO.SmsSender;
import app.UI.BitmapFont;
import app.UI.DialogListener;
import app.UI.ItemListener;
import app.UI.Dialog;
import app.UI.ItemList;
import app.UI.MenuItem;
import app.UI.UiScreen;
import math.IntPoint;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * GPS tracking controller. Runs the GPS session for the selected source
 * mode, samples the fix every 100 ms, keeps a short circular history of
 * fixes, writes optional route logs and sends position reports.
 * Also drives the discovery and selection of GPS sources.
 */
public final class TrackingController implements DialogListener, ItemListener, TimerCallback, SmsListener {
    public boolean enabled;
    long sumX;
    long sumY;
    private static BluetoothHelper gpsBridge;
    private boolean closed;
    public int sampleCount;
    public int staleCount;
    private GpsSession entryTask;
    private GpsSession mainTask;
    public int historyCount;
    public int historyIndex;
    public GpsFix[] history;
    public GpsFix2 currentFix;
    public GpsFix2 fixTracker;
    private static TrackingController instance;
    private boolean pauseLogging;
    private int fixCount;
    private int lastLogTime;
    private int fixStartTime;
    private int lastTick;
    private int lastCheckTime;
    private int firstFixTime;
    private boolean hadFix;
    private int lastX;
    private int lastY;
    private int lastState = 0;
    private boolean lastHasPosition = false;
    public static boolean logging;
    private byte[] logBuffer;
    private FileStore file;
    private String fileName;
    private boolean lastRecordValid;
    private int lastRecSpeed;
    private int lastFlushTime;
    private int lastRecTime;
    private int lastRecX;
    private int lastRecY;
    private boolean writeOk;
    private int bufferPos;
    private DiscoveredDevice currentEntry;
    private int entryCount;
    private int failCount;
    private Vector entries;
    private int entryIndex;
    private int attemptCount;
    int stage;
    private int skipCount;
    private int type1Count;
    private int typedCount;
    private int[] entryStates;
    private int pass;
    private int progress;
    private String[] entryUrls;
    private ScanDialog deviceDialog;
    private Dialog progressDialog;
    private String pendingUrl;
    private UiScreen logScreen;
    private Timer sampleTimer;
    private Timer stageTimer;
    private Timer entryTimer;
    private Timer fixTimer;
    public int trackerCount;
    public GpsFix2[] trackers;
    private GpsClient recorder;
    private Dialog errorDialog;
    public GpsFix2 predictedFix;
    public boolean dirty;
    private int lastSendTime;
    private int lastPostTime;
    private HttpTransfer trackingRequest;
    private SmsSender recordRequest;
    public int connectionState;

    public TrackingController() {
	lastX = 0;
	lastY = 0;
	hadFix = false;
	currentFix = new GpsFix2();
	fixTracker = new GpsFix2();
	predictedFix = new GpsFix2();
	autoMode = true;
	enabled = true;
	if (DeviceInfo.hasGps
		|| DeviceInfo.isWindowsDevice)
	    gpsBridge = new BluetoothHelper(this);
	history = new GpsFix[15];
	lastTick = lastCheckTime = AppUtil.currentTimeMillisInt();
	fixTimer = TimerJob.scheduleRepeating(this, 100, 100);
    }

    public boolean autoMode;

    static UiScreen logScreenOf(TrackingController controller) {
	return controller.logScreen;
    }

    /**
     * Adds a discovered GPS source to the entry list and shows it in the
     * scan dialog, if one is open.
     */
    public final void addEntry(DiscoveredDevice device) {
	if(closed)
	    return;
	entries.addElement(device);
	if(deviceDialog != null)
	    deviceDialog.onDeviceFound(device);
    }

    /** Stores the current fix in the circular history buffer. */
    private void recordHistory() {
	synchronized (history) {
	    GpsFix entry;
	    if ((entry = history[historyIndex]) == null)
		entry = new GpsFix();
	    currentFix.rawPosition.copyTo(entry.pos);
	    entry.course = currentFix.course;
	    entry.speed = currentFix.speed;
	    entry.time = (int)(AppUtil.currentTimeMillis()
		    - CMidlet.startTime) / 100;
	    history[historyIndex] = entry;
	    if (++historyIndex >= history.length)
		historyIndex = 0;
	    if (historyCount < history.length)
		historyCount++;
	}
    }

    /** Write a single byte to the route buffer. Ignored while the buffer is nearly full. */
    public final void writeByte(int value) {
	if (!logging)
	    return;
	if (bufferPos + 32 > logBuffer.length)
	    return;
	flushBuffer(false);
	logBuffer[bufferPos++] = (byte) value;
    }

    /** Encode the current fix as a delta-compressed record for route file logging. */
    private void writeFix() {
	if (!logging)
	    return;
	if (!currentFix.isValid())
	    return;
	flushBuffer(false);
	int x = currentFix.position.getX();
	int y = currentFix.position.getY();
	int speed = currentFix.speed;
	int now = AppUtil.currentTimeMillisInt();
	int dx = x - lastRecX;
	int dy = y - lastRecY;
	int dSpeed = speed - lastRecSpeed;
	int dTime = now - lastRecTime;
	if (dx < -32768 || dx > 32767
		|| dy < -32768 || dy > 32767
		|| dSpeed < -32768 || dSpeed > 32767
		|| dTime < -32768 || dTime > 32767
		|| !lastRecordValid) {
	    lastRecordValid = false;
	    dx = 0;
	    dy = 0;
	    dSpeed = 0;
	    dTime = 0;
	}
	byte qualityByte = (byte) (currentFix.satellitesUsed
		+ (currentFix.hasUsableFix() ? 16 : 0));
	if(!lastRecordValid) {
	    logBuffer[bufferPos] = -6;
	    HttpTransfer.writeIntLE(logBuffer, bufferPos + 1, x);
	    HttpTransfer.writeIntLE(logBuffer, bufferPos + 5, y);
	    HttpTransfer.writeIntLE(logBuffer, bufferPos + 9, speed);
	    HttpTransfer.writeIntLE(logBuffer, bufferPos + 13, now);
	    bufferPos += 17;
	}
	logBuffer[bufferPos + 0] = qualityByte;
	HttpTransfer.writeShortLE(logBuffer, bufferPos + 1, dSpeed);
	HttpTransfer.writeShortLE(logBuffer, bufferPos + 3, currentFix.getMathAngle());
	HttpTransfer.writeShortLE(logBuffer, bufferPos + 5, dx);
	HttpTransfer.writeShortLE(logBuffer, bufferPos + 7, dy);
	HttpTransfer.writeShortLE(logBuffer, bufferPos + 9, dTime);
	bufferPos += 11;
	lastRecX = x;
	lastRecY = y;
	lastRecSpeed = speed;
	lastRecTime = now;
	lastRecordValid = true;
    }

    /** Start route logging — only if logRoutes and audioEnabled are set. */
    public final void startRouteFile(PlaceRecord place) {
	if (!Storage.logRoutes)
	    return;
	if (!Storage.audioEnabled)
	    return;
	closeRoute();
	loadRoute(place);
    }

    private static void stopBridge() {
	if (gpsBridge != null)
	    gpsBridge.cancel();
    }

    /**
     * Dispatch menu selections. Commands 9000-9099 identify discovered
     * entries, 9500-9599 are serial port entries, and 16001 cancels
     * GPS discovery.
     */
    public final void handleEvent(MenuItem item) {
	if (item.type >= 9000
		&& item.type < 9100) {
	    selectEntry(item.type - 9000);
	    return;
	}
	if (item.type >= 9500
		&& item.type < 9600) {
	    selectPort(item.type - 9500);
	    return;
	}
	switch (item.type) {
	case 16001:
	    finish(false);
	    break;
	default:
	    break;
	}
    }

    /**
     * Applies the discovered entry at the given index as GPS source and
     * advances to {@link #showResult}.
     */
    private void selectEntry(int index) {
	DiscoveredDevice entry;
	if ((entry = (DiscoveredDevice) entries.elementAt(index)) == null) {
	    Dialog.showText(
		    StringResources.getString(134), this);
	    return;
	}
	String url;
	switch (entry.kind) {
	case 2:
	    if ((url = entryUrls[index]) == null) {
		Dialog.showText(
			StringResources.getString(134), this);
		return;
	    }
	    Storage.gpsUrl = url;
	    Storage.gpsAddress = entry.getAddress();
	    Storage.gpsDeviceClass = entry.getDeviceClassBits();
	    break;
	case 3:
	    Storage.gpsCommPort = entry.label;
	    break;
	default:
	    break;
	}
	Storage.gpsName = entry.getDisplayName();
	Storage.gpsMode = entry.kind;
	showResult();
    }

    /** User selected a COM port from the port selection menu. */
    private void selectPort(int index) {
	if (index < 0
		|| index >= DeviceInfo.commPorts.length)
	    return;
	pauseLogging = false;
	stopBridge();
	stopTask(false);
	Storage.gpsMode = 3;
	Storage.gpsCommPort = DeviceInfo.commPorts[index];
	Storage.saveGpsSource();
	finish(true);
    }

    /** Factory: creates the GPS session used for source mode 2. */
    private static Object createBluetoothTask(String url, GpsFix2 fix) {
	return new BluetoothGpsSession(url, fix);
    }

    /** Factory: creates the GPS session used for source modes 4 and 8. */
    private static Object createLocationTask(boolean notifyOnExit, GpsFix2 fix) {
	return new GpsTracker(notifyOnExit, fix);
    }

    /** Factory: creates the GPS session used for source modes 3 and 6. */
    private static Object createSerialTask(String port, boolean useGpsPort, GpsFix2 fix) {
	return new SerialGpsReader(port, useGpsPort, fix);
    }

    /** Factory: creates a GPS task that reads from a local TCP socket. */
    private Object createSocketTask() {
	if(DeviceInfo.gpsSocketPort==0)
	    return null;
	return new GpsSession("socket://127.0.0.1:"+ DeviceInfo.gpsSocketPort, fixTracker);
    }

    /** Factory: creates the GPS session used for source mode 5. */
    private Object createLocalTask() {
	return new GpsPoller(fixTracker);
    }

    public final void notifyRecorder() {
	if (recorder != null)
	    recorder.requestTargetUpdate();
    }

    public final boolean hasSpeedAbove(int limit) {
	if (currentFix.isValid() && currentFix.speed > limit)
	    return true;
	return false;
    }

    private void finish(boolean flag) {
	closed = true;
	if (stageTimer != null)
	    stageTimer.cancel();
	if (entryTimer != null)
	    entryTimer.cancel();
	if (sampleTimer != null)
	    sampleTimer.cancel();
	stopBridge();
	entryTask = null;
	entries = null;
	entryStates = null;
	entryUrls = null;
	if (progressDialog != null) {
	    progressDialog.close();
	    progressDialog = null;
	}
	ScreenRouter.refreshScreen();
	ScreenRouter.updateRoute();
	ScreenRouter.restoreScreen();
	if (!pauseLogging)
	    reconnect();
	if (Storage.gpsConfigured && flag ? pauseLogging : pauseLogging)
	    CMidlet.runStartupStep();
    }

    private void handleProbeResult(boolean success) {
	if (success) {
	    Storage.mode4Unlocked = true;
	    addEntry(new DiscoveredDevice(4));
	    selectEntry(0);
	    return;
	}
	nextStage();
    }

    private void showResult() {
	Storage.saveGpsSource();
	Dialog.createFromString(
		StringResources.getString(
			135)+": \n"+Storage.gpsName,
			StringResources.getString(120),
			768,
			this);
    }

    /**
     * After discovery completes, count the entries matching the current
     * pass. If exactly one matches, select it immediately. Otherwise show
     * a message or a submenu for user selection.
     */
    private void showEntryChoices() {
	if (closed)
	    return;
	entryIndex = -1;
	int lastIndex = -1;
	int matchCount = 0;
	for (int i = 0; i < entryCount; i++)
	    if (entryStates[i] == pass) {
		matchCount++;
		lastIndex = i;
	    }
	if (matchCount == 0) {
	    showMessage(skipCount > 0 ? -1
		    : failCount > 0
		    && failCount == attemptCount ? 130
			    : 129);
	} else if (matchCount == 1)
	    selectEntry(lastIndex);
	else {
	    ItemList menu = new ItemList(
		    139,
		    this);
	    menu.setFlag(1, true);
	    menu.setDetailRows(1);
	    for (int i = 0; i < entryCount; i++) {
		if (entryStates[i] == pass) {
		    DiscoveredDevice entry = (DiscoveredDevice) entries
			    .elementAt(i);
		    MenuItem mi = menu.addItem(new MenuItem(9000 + i, entry.getDisplayName()));
		    mi.subtitle = AppUtil.formatMac(entry.getAddress());
		}
	    }
	    menu.show();
	}
    }

    /**
     * Flush the write buffer when forced, every 60 s or if nearly full.
     * Writes accumulated bytes to the file and resets the position counter.
     */
    private void flushBuffer(boolean force) {
	if (force || lastFlushTime == 0
		|| AppUtil.currentTimeMillisInt() - lastFlushTime
		> 60000
		|| bufferPos >= logBuffer.length - 256) {
	    if (bufferPos > 0) {
		writeOk &= file.write(logBuffer, 0, bufferPos);
		bufferPos = 0;
	    }
	    lastFlushTime = AppUtil.currentTimeMillisInt();
	}
    }

    /** Asks the active GPS session, if any, to reconnect after the given delay in ms. */
    public final void requestReconnect(int delay) {
	if (mainTask != null)
	    mainTask.requestReconnect(delay);
    }

    /** Passes the given text to the recorder, if any. */
    public final void sendText(String s) {
	if (recorder != null)
	    recorder.setHost(s);
    }

    /**
     * Copy of the current fix. Returns {@code null} if the fix has not
     * acquired a usable position yet.
     */
    public final GpsFix2 copyCurrentFix() {
	GpsFix2 fix = new GpsFix2(currentFix);
	if (!fix.hasUsableFix())
	    return null;
	return fix;
    }

    public static synchronized BluetoothHelper getBridge() {
	return gpsBridge;
    }

    /** String describing the current GPS source mode, for UI display. */
    public static String describeMode() {
	switch (Storage.gpsMode) {
	case 1:
	    return StringResources.getString(600);
	case 2:
	    return Storage.gpsName;
	case 3:
	    return StringResources.getString(602)+" via "
		    + Storage.gpsCommPort;
	case 4:
	    return "Internal GPS";
	case 5:
	    return StringResources.getString(721);
	case 6:
	    return "Internal GPS via " + DeviceInfo.gpsPort;
	case 7:
	    return "Socket via port " + DeviceInfo.gpsSocketPort;
	case 8:
	    return StringResources.getString(603);
	default:
	    return null;
	}
    }

    /** Compute the average speed over the last {@code historyCount} fixes. */
    public final int averageSpeed() {
	int sum = 0;
	synchronized (history) {
	    GpsFix[] p = history;
	    int idx = (historyIndex == 0 ? p.length : historyIndex) - 1;
	    for (int i = 0; i < historyCount; i++) {
		sum += p[idx].speed;
		if (--idx < 0)
		    idx = p.length - 1;
	    }
	}
	if (historyCount > 0)
	    sum /= historyCount;
	return sum;
    }

    /**
     * Append the position history, newest first, as query parameters.
     * Each entry after the first is expressed as (dx, dy, dt) relative to
     * the previous one, plus (dv, dc) when showTracks is set.
     */
    public final void appendHistory(StringBuffer buf) {
	int prevX = 0;
	int prevY = 0;
	int prevSpeed = 0;
	int prevCourse = 0;
	long prevTime = 0L;
	synchronized (history) {
	    GpsFix[] p = history;
	    int idx = (historyIndex == 0 ? p.length : historyIndex) - 1;
	    for (int i = 0; i < historyCount; i++) {
		int x = p[idx].pos.getX();
		int y = p[idx].pos.getY();
		int speed = p[idx].speed;
		int course = p[idx].course;
		long time = p[idx].time;
		if (i == 0) {
		    buf.append("&x" + i + "=" + x + "&y" + i
			    + "=" + y + "&t" + i + "=" + time);
		    if (Storage.useOffset)
			buf.append("&v" + i + "=" + speed + "&c"
				+ i + "=" + course);
		} else {
		    buf.append("&x" + i + "=" + (x - prevX) + "&y"
			    + i + "=" + (y - prevY) + "&t" + i + "=" + (prevTime - time));
		    if (Storage.useOffset)
			buf.append("&v" + i + "=" + (speed - prevSpeed) + "&c"
				+ i + "=" + (course - prevCourse));
		}
		prevX = x;
		prevY = y;
		prevSpeed = speed;
		prevCourse = course;
		prevTime = time;
		if (--idx < 0)
		    idx = p.length - 1;
	    }
	    buf.append("&xyn=" + historyCount);
	}
    }

    /** Lazy singleton accessor for the tracking service. */
    public static synchronized TrackingController getInstance() {
	if (instance == null)
	    instance = new TrackingController();
	return instance;
    }

    /**
     * Build the query string fragment from the current (or specified) fix:
     * coordinates, fix values, time and date.
     */
    public static String buildQueryString(GpsFix2 fix, IntPoint pt) {
	if (fix == null
		&& (fix = pt == null ? getInstance().copyCurrentFix()
			: getInstance().currentFix) == null)
	    return null;
	if (pt == null)
	    pt = fix.position;
	return new StringBuffer().append("x=").append(pt.getX()).append("&y=").append(pt.getY()).append("&z=")
		.append(fix.altitude / 1000).append("&c=").append(fix.course).append("&v=").append(fix.speed).append("&sat=").append(fix.satellitesInView)
		.append("&t=").append(fix.time.formatTime()).append("&d=").append(fix.time.formatDate()).toString();
    }

    /**
     * Returns the position stored by {@link #sampleFix}, or null when no
     * position has been stored.
     */
    public static IntPoint getTargetPosition() {
	if (!Storage.hasLastFix)
	    return null;
	return new IntPoint(Storage.lastFixX, Storage.lastFixY);
    }

    public final String getConnectionStatus() {
	switch (connectionState) {
 		 case 0:	return "inactive";
 		 case 1:	return "connecting";
 		 case 2:	return "busy login";
 		 case 3:	return "connected";
 		 case 4:	return "disconnected";
 		 case 5:	return "cannot connect";
 		 case 6:	return "cannot login";
	}
	return "";
    }

    public final GpsFix2 getPredictedFix() {
	if (predictedFix.isValid())
	    return null;
	return predictedFix;
    }

    public final GpsFix2 getCurrentFix() {
	if (!currentFix.isValid())
	    return null;
	return currentFix;
    }

    /** Pick a GPS source mode for this device, or ask the user when none fits. */
    public static void startTracking() {
	if (Storage.gpsConfigured
		|| Storage.gpsMode == 1) {
	    CMidlet.runStartupStep();
	    return;
	}
	int mode = 0;
	if (DeviceInfo.hasGpsPort) {
	    mode = 6;
	} else if (DeviceInfo.isSxg75Like
		|| Storage.mode4Unlocked) {
	    mode = 4;
	} else if (DeviceInfo.hasGps
		|| DeviceInfo.hasLocationVersion
		|| DeviceInfo.hasCommPorts) {
	    mode = 0;
	} else
	    mode = 1;
	if (DeviceInfo.isWindowsPc && mode == 0)
	    mode = 1;
	if (mode == 0) {
	    Dialog.createFromString(
		    StringResources.getString(
				    121),
				    StringResources.getString(120),
				    1025,
				    getInstance());
	    return;
	}
	Storage.gpsMode = mode;
	Storage.saveGpsSource();
	CMidlet.runStartupStep();
    }

    public final void onDialogResult(Dialog d, int action) {
	if (errorDialog != null) {
	    errorDialog = null;
	    return;
	}
	switch (action) {
	case 20:
	    finish(true);
	    return;
	case 21:
	    finish(false);
	    return;
	case 22:
	    startScan(true);
	    return;
	case 2:
	    CMidlet.exit();
	    return;
	case 23:
	    CMidlet.runStartupStep();
	    return;
	default:
	    break;
	}
    }

    public final boolean connectAndPoll() {
	if (!startTaskForMode())
	    return false;
	return pollBridge();
    }

    private void nextStage() {
	switch (++stage) {
	case 1:
	    runStage1();
	    break;
	case 2:
	    runStage2();
	    break;
	case 3:
	    runStage3();
	    break;
	default:
	    startEntries();
	    break;
	}
    }

    private void runStage2() {
	if (DeviceInfo.hasGps
		&& Storage.searchBluetooth) {
	    int err;
	    if ((err = gpsBridge.connect()) != 0)
		showMessage(err);
	} else
	    nextStage();
    }

    private void runStage1() {
	if (Storage.searchLocationApi
		&& !DeviceInfo.isSxg75Like
		&& !DeviceInfo.hasGpsPort
		&& !Storage.mode4Unlocked
		&& DeviceInfo.hasLocationVersion) {
	    entryTask = (GpsSession) createLocationTask(true,
		    new GpsFix2());
	    entryTask.start();
	} else
	    nextStage();
    }

    private void runStage3() {
	if (DeviceInfo.hasCommPorts
		&& Storage.searchSerialPorts) {
	    int added = 0;
	    for (int i = 0; added < 4
	    && i < DeviceInfo.commPorts.length; i++) {
		if (!DeviceInfo.commPorts[i].startsWith("ir")) {
		    DiscoveredDevice device = new DiscoveredDevice(
			    3);
		    device.label = DeviceInfo.commPorts[i];
		    addEntry(device);
		    added++;
		}
	    }
	}
	nextStage();
    }

    /** Process the next URL or relay entry during multi-pass discovery. */
    private void nextEntry() {
	while (entryIndex < entryCount
		&& entryStates[entryIndex] != pass)
	    entryIndex++;
	if (entryIndex == entryCount) {
	    if (pass < 4) {
		int j = 0;
		for (j = 0; j < entryCount
		&& entryStates[j] != pass; j++) {
		}
		if (j >= entryCount && skipCount == 0) {
		    pass++;
		    entryIndex = 0;
		    nextEntry();
		    return;
		}
	    }
	    showEntryChoices();
	    return;
	}
	pendingUrl = null;
	currentEntry = (DiscoveredDevice) entries.elementAt(entryIndex++);
	progressDialog.replaceText(StringResources.getString(
		133) + "\n\n\u0005" + currentEntry.getDisplayName() + "\u0006");
	progressDialog.requestFullRepaint();
	currentEntry.fetchDetails(true);
	progressDialog.setProgress(progress++,
		pass == 1 ? type1Count : typedCount);
	progressDialog.replaceText(StringResources.getString(
		133) + "\n\n\u0005" + currentEntry.getDisplayName() + "\u0006");
	entryTimer = TimerJob.scheduleOnce(this, 100);
    }

    public static boolean refreshGps() {
	Storage.saveLastFix();
	return true;
    }

    public final void resetSampleCount() {
	sampleCount = 0;
    }

    private boolean reconnect() {
	stopTask(true);
	if (!startTaskForMode())
	    return false;
	return true;
    }

    /** Begin normal tracking — connect and start periodic reporting. */
    public final void start() {
	lastSendTime = lastPostTime = AppUtil.currentTimeMillisInt();
	errorDialog = null;
	if (Storage.reportingEnabled)
	    connectAndPoll();
	else
	    refreshGps();
	updateRecorder();
	updateRecorderState(true);
    }

    private void updateRecorder() {
	if (Storage.reportingEnabled
		&& Storage.reportMode == 0) {
	    if (recorder == null) {
		recorder = new GpsClient(this);
		recorder.startRequest();
	    } else
		recorder.restartSession();
	} else if (recorder != null)
	    recorder.requestStop();
    }

    /** Handles the end of the probe for the current entry. */
    public final void onEntryDone(boolean failed) {
	if (closed)
	    return;
	attemptCount++;
	if (pendingUrl != null && !failed) {
	    entryUrls[entryIndex - 1] = pendingUrl;
	    entryTask = (GpsSession) createBluetoothTask(pendingUrl, new GpsFix2());
	    entryTask.start();
	    return;
	}
	entryStates[entryIndex - 1] = 0;
	nextEntry();
    }

    /** Handles the end of a GPS session started during discovery. */
    protected final void onTaskFinished(GpsSession task, boolean success, boolean started, int code) {
	if (closed)
	    return;
	if (task != entryTask)
	    return;
	if (stage == 1) {
	    handleProbeResult(success);
	    return;
	}
	if (!success)
	    entryStates[entryIndex - 1] = 0;
	if (!started)
	    failCount++;
	if (code == 8)
	    skipCount++;
	entryTask = null;
	nextEntry();
    }

    /** Wakes the active GPS session, if any. */
    private boolean pollBridge() {
	if (mainTask != null)
	    mainTask.wake();
	return true;
    }

    public final void initLog() {
	logScreen = new UiScreen();
	resetState();
    }

    /** Switch to a specific GPS operation mode: stops current, starts requested. */
    public final boolean startMode(int mode, boolean pauseLogging) {
	this.pauseLogging = pauseLogging;
	stopBridge();
	stopTask(false);
	Storage.gpsMode = mode;
	Storage.saveGpsSource();
	finish(true);
	return true;
    }

    /** Show a menu of detected COM port names for direct port selection. */
    public final void showPortMenu() {
	ItemList menu = new ItemList(
		"Select port",
		this);
	for (int i = 0; i < DeviceInfo.commPorts.length; i++)
	    menu.addItem(new MenuItem(9500
		    + i, 0, DeviceInfo.commPorts[i], 268435458));
	if (AppUtil.isNotEmpty(Storage.gpsCommPort))
	    menu.selectExclusive(
		    menu.codeOfLabel(Storage.gpsCommPort), true);
	menu.show();
    }

    /** Scan dialog showing a live count and the names of found sources. */
    private final class ScanDialog extends Dialog {
	private Vector found;
	private int foundCount;
	private final TrackingController owner = TrackingController.this;
	{
	    caption = StringResources.getString(136);
	    text = new char[0];
	    leftActionId = 0;
	    centerActionId = 0;
	    backAction = 9;
	    found = new Vector();
	}

	public final void onDeviceFound(DiscoveredDevice entry) {
	    if (entry.kind != 2)
		return;
	    foundCount++;
	    String name = entry.getDisplayName();
	    found.addElement(name);
	    if (logScreenOf(owner) != null)
		logScreenOf(owner).setText("found: " + foundCount
	    + ": "+name);
	    requestFullRepaint();
	}

	protected final void onCommand(int code) {
	    if (code==9) {
		this.setBusy(true);
		owner.onScanFinished(false, true);
	    }
	}

	protected final void paintContent(Graphics g)
    {
	    super.paintContent(g);
	    BitmapFont font;
	    int h = (font = GuiResources.getElementByType(26)).getLineHeight();
	    g.setColor(UiScreen.colorText);
	    int y = contentY + 2 * h;
	    int n = found.size();
	    font.drawString(g, n + " " + StringResources.getString(137),
		    contentX + contentW / 2, y, 17);
	    font.drawString(g, StringResources.getString(138),
		    contentX + contentW / 2, y + h, 17);
	    y += 3 * h;
	    int start = n - (contentY + contentH - y) / h;
	    if (start < 0)
		start = 0;
	    for (int i = start; i < n; i++) {
		font.drawString(g, (String) found.elementAt(i),
			contentX + h, y, 20);
		y += h;
	    }
	}
    }

    /**
     * Open a discovery dialog and start the scan after a delay.
     * Results accumulate in the entries vector; the dialog shows a live
     * count, and command 9 ends the scan and starts probing the entries.
     */
    public final boolean startScan(boolean pauseLogging) {
	this.pauseLogging = pauseLogging;
	stopBridge();
	deviceDialog = new ScanDialog();
	ScreenRouter.showScreen(deviceDialog);
	entries = new Vector();
	int delay;
	if(stopTask(true)) {
	    delay = 1000;
	    if(DeviceInfo.deviceModel == 511)
		delay = 15000;
	} else
	    delay = 5;
	sampleTimer = TimerJob.scheduleOnce(this, delay);
	return true;
    }

    /**
     * Build and send the tracking report query string to the tracking server.
     */
    private void postTracking(boolean sharedMode) {
	String url;
	if (sharedMode) {
	    String baseUrl;
	    if ((baseUrl = HttpTransfer.getBaseUrl()) == null)
		return;
	    url = baseUrl + "/tracking.php";
	} else
	    url = Storage.reportUrl;
	if (!AppUtil.isNotEmpty(url))
		return;
	if (trackingRequest != null)
		return;
	int interval = 1000 * Storage.reportSeconds;
	if (lastSendTime != 0
		&& AppUtil.currentTimeMillisInt() - lastSendTime < interval)
	    return;
	String query;
	if ((query = TrackingController.buildQueryString(null, null)) == null)
	    return;
	query += "&st="+ currentFix.satellitesUsed
		+ "&sv="+ currentFix.satellitesInView
		+ "&ss="+ currentFix.signalStrength
		+ "&fx="+ currentFix.fixType
		+ "&pd="+ currentFix.pdop
		+ "&map="+ Storage.reportMapName;
	trackingRequest = new HttpTransfer(url,query, false,this);
	trackingRequest.startRequest();
    }

    private void pollRecorder() {
	if(recorder!=null)
	    recorder.allowReport();
    }

    /** Send the current position to the configured recipient. */
    private void postRecord() {
	if (!AppUtil.isNotEmpty(Storage.reportSmsNumber))
		return;
	if (recordRequest != null)
		return;
	int interval = 1000 * Storage.reportSeconds;
	if (lastPostTime != 0
		&& AppUtil.currentTimeMillisInt() - lastPostTime < interval)
	    return;
	String cmd = "N4AFM,"+ currentFix.position.getX()
		+ ","+ currentFix.position.getY()
		+ ","+ currentFix.getTimeString()
		+","+ currentFix.formatSpeed(false);
	recordRequest = new SmsSender(Storage.reportSmsNumber, cmd, true,this);
	recordRequest.startRequest();
    }

    /** Store the URL to probe for the current entry. */
    public final void setPendingUrl(String url) {
	this.pendingUrl = url;
    }

    /** Update the connection status field and notify the screen. */
    public final void setState(int state) {
	connectionState = state;
	ScreenRouter.notifyAlert();
    }

    /** Show a status message: a string resource, or message 879 for a negative code. */
    private void showMessage(int code) {
	if (code < 0) {
	    Dialog.showId(879, this);
	    return;
	}
	Dialog.showText(StringResources.getString(
		code), this);
    }

    public static void retryConnection() {
	if (instance != null) {
	    stopBridge();
	    instance.stopTask(true);
	}
    }

    /** Create the GPS task matching {@code startMode} and start it. */
    private boolean startTaskForMode() {
	Object task = null;
	if (mainTask != null)
	    return true;
	switch (Storage.gpsMode) {
	case 4:
	case 8:
	    task = createLocationTask(false, fixTracker);
	    break;

	case 5:
	    task = createLocalTask();
	    break;

	case 2:
	    if (Storage.gpsUrl != null)
		task = createBluetoothTask(null, fixTracker);
	    break;

	case 7:
	    task = createSocketTask();
	    break;

	case 3:
	    task = createSerialTask(null, false, fixTracker);
	    break;
	case 6: task = createSerialTask(null, true, fixTracker); break;

	default:
	    break;
	}
	if (task == null)
	    return false;
	mainTask = (GpsSession) task;
	mainTask.start();
	return true;
    }

    /** Open a new route file and write the position record header. */
    private boolean loadRoute(PlaceRecord place) {
	lastFlushTime = 0;
	bufferPos=0;
	lastRecordValid = false;
	lastRecX = 0;
	lastRecY = 0;
	lastRecSpeed = 0;
	lastRecTime = 0;
	if (logBuffer == null)
	    logBuffer = new byte[10000];
	fileName = FileStore.resolvePath("routes", DateTime.currentDateString() + "_route.dat");
	if ((file = FileStore.open(fileName, 1)) == null)
	    return false;
	String name1;
	String name2;
	int start_x;
	int start_y;
	if (place != null) {
	    name1 = place.firstName;
	    name2 = place.displayName;
	    start_x = place.location.getX();
	    start_y = place.location.getY();
	} else {
	    start_y = start_x = 0;
	    name2 = name1 = "";
	}
	int end_x;
	int end_y;
	if (currentFix.hasUsableFix()) {
	    end_x = currentFix.position.getX();
	    end_y = currentFix.position.getY();
	} else
	    end_x = end_y = 0;
	byte[] name1Bytes = AppUtil.stringToUtf8Bytes(name1);
	byte[] name2Bytes;
	int s2_len = (name2Bytes = AppUtil.stringToUtf8Bytes(name2)).length;
	int s1_len = name1Bytes.length;
	HttpTransfer.writeShortLE(logBuffer, 0, 258);
	HttpTransfer.writeIntLE(logBuffer, 2, DateTime.currentTimeCode());
	HttpTransfer.writeIntLE(logBuffer, 6, end_x);
	HttpTransfer.writeIntLE(logBuffer, 10, end_y);
	HttpTransfer.writeIntLE(logBuffer, 14, start_x);
	HttpTransfer.writeIntLE(logBuffer, 18, start_y);
	logBuffer[22] = (byte) s2_len;
	logBuffer[23] = (byte) s1_len;
	HttpTransfer.writeBytes(logBuffer, 24, name2Bytes);
	HttpTransfer.writeBytes(logBuffer, 24 + s2_len, name1Bytes);
	bufferPos = 24 + s2_len + s1_len;
	logging = true;
	writeOk = true;
	return true;
    }

    /** Close any active route file and start a new one. */
    public final void reloadRoute() {
	if (!DeviceInfo.hasFileConnection) {
	    Dialog.showSimple(
		    StringResources
		    .getString(655));
	    return;
	}
	closeRoute();
	if (!loadRoute(null))
	    Dialog.showSimple(
		    StringResources
		    .getString(656)
		    + "\n\n("+fileName+")");
    }

    /** Reset discovery state for a new scan cycle. */
    private void resetState() {
	stage = 0;
	closed = false;
	nextStage();
    }

    /** Begin per-entry GPS probing (Stage 4 of discovery). Creates the progress dialog. */
    private void startEntries() {
	entryCount = entries.size();
	if (entryCount > 0) {
	    progressDialog = Dialog.createFromString(
		    StringResources.getString(
			    133), StringResources.getString(
				    120), 1050114, this);
	    stageTimer = TimerJob.scheduleOnce(this, 500);
	} else
	    Dialog.showText(
		    StringResources.getString(
			    129), this);
    }

    private boolean stopTask(boolean silent) {
	boolean hadTask;
	if (hadTask = (mainTask != null)) {
	    Object lock = new Object();
	    synchronized (lock) {
		mainTask.setStopSignal(lock);
		if(silent && mainTask.isRunning()) {
		    int timeout;
		    if (DeviceInfo.deviceModel == 511)
			timeout = 1000;
		    else
			timeout = 15000;
		    try {
			lock.wait(timeout);
		    } catch (Throwable e) {
		    }
		}
	    }
	    if (!mainTask.isRunning())
		mainTask = null;
	}
	return hadTask;
    }

    /** Close the active route file and clean up the write buffer. */
    private boolean closeRoute() {
	if (!logging)
	    return false;
	flushBuffer(true);
	file.closeStreams();
	logging = false;
	return writeOk;
    }

    public final void saveRouteToFile() {
	if (!logging) {
	    Dialog.showSimple(
		    StringResources
		    .getString(657));
	    return;
	}
	if (closeRoute())
	    Dialog.showPlain(
		    StringResources
		    .getString(658)
		    + ":\n\n"+fileName);
	else
	    Dialog.showSimple(
		    StringResources
		    .getString(659));
    }

    public final void onScanFinished(boolean failed, boolean stoppedByUser) {
	if (sampleTimer != null)
	    sampleTimer.cancel();
	deviceDialog = null;
	if (failed && entries.size() == 0) {
	    Dialog.showText(
		    StringResources.getString(
			    132), this);
	    return;
	}
	switch (stage) {
	case 1:
	    clearTask();
	    break;
	case 2:
	    stopBridgeTask();
	    break;
	default:
	    break;
	}
	if (stoppedByUser)
	    startEntries();
	else
	    nextStage();
    }

    private static void stopBridgeTask() {
	if (gpsBridge != null)
	    gpsBridge.cancel();
    }

    private void clearTask() {
	entryTask = null;
    }

    /**
     * Rate-limits sampling. Returns true if either:
     * <ul>
     *   <li>1.2 seconds have elapsed since the last check, or</li>
     *   <li>800 ms have elapsed AND {@code fixTracker.updated} is set.</li>
     * </ul>
     * Also gates on 200 ms minimum since the last sample.
     */
    private boolean shouldSample() {
	int now;
	if ((now = AppUtil.currentTimeMillisInt()) - lastTick < 200)
	    return false;
	int elapsed;
	if ((elapsed = now - lastCheckTime) < 1200
		&& (elapsed < 800 || !fixTracker.updated))
	    return false;
	fixTracker.updated = false;
	lastCheckTime = now;
	return true;
    }

    /**
     * Timer dispatch:
     * <ul>
     *   <li><b>fixTimer</b> (every 100 ms) — samples the current fix via sampleFix()</li>
     *   <li><b>sampleTimer</b> — starts the discovery stages</li>
     *   <li><b>stageTimer</b> (500 ms) — begins per-entry GPS probing phase</li>
     *   <li><b>entryTimer</b> (100 ms) — probes the current entry</li>
     * </ul>
     */
    public final void attachTimer(Timer t) {
	if (t == fixTimer)
	    sampleFix();
	else if (t == sampleTimer)
	    restartScan();
	else if (t == stageTimer)
	    beginStages();
	else if (t == entryTimer)
	    onEntryTimer();
    }

    private void restartScan() {
	resetState();
    }

    private void beginStages() {
	if (closed)
	    return;
	typedCount = type1Count = entryIndex = progress = 0;
	pass = 1;
	entryStates = new int[entryCount];
	entryUrls = new String[entryCount];
	for (int i = 0; i < entryCount; i++) {
	    DiscoveredDevice entry = (DiscoveredDevice) entries
		    .elementAt(i);
	    if ((entryStates[i] = entry.getCategory()) != 0)
		typedCount++;
	    if (entryStates[i] == 1)
		type1Count++;
	    if (logScreen != null)
		logScreen.setText(i + ":" + AppUtil.toHexPadded(entry
			.getDeviceClassBits(), 6) + ":" + entry.getDisplayName() + ":"
			+ AppUtil.formatMac(entry.getAddress()));
	}
	if (logScreen != null) {
	    ScreenRouter.showScreen(logScreen);
	    return;
	} else {
	    attemptCount = failCount = skipCount = 0;
	    nextEntry();
	}
    }

    private void onEntryTimer() {
	if (closed)
	    return;
	switch (currentEntry.kind) {
	case 2: runBluetoothEntry(); break;
	case 3: runSerialEntry(); break;
	default: break;
	}
    }

    private void runBluetoothEntry() {
	if (gpsBridge != null
		&& gpsBridge.searchServices(currentEntry))
	    return;
	onEntryDone(true);
    }

    private void runSerialEntry() {
	attemptCount++;
	entryTask = (GpsSession) createSerialTask(
		currentEntry.label, false, new GpsFix2());
	entryTask.start();
    }

    /**
     * Per-cycle fix processing triggered by the fixTimer.
     * Copies the tracker state into the current fix, smooths position
     * readings, manages the lock state, updates the route log, sends
     * reports and refreshes status indicators.
     */
    private void sampleFix() {
	int saveNow = 0;
	if (!shouldSample())
	    return;
	// Copy from fixTracker under synchronized (fixTracker) in one shot
	synchronized (fixTracker) {
	    fixTracker.position.plot(fixTracker.smoothedPosition);
	    fixTracker.position.plot(fixTracker.rawPosition);
	    fixTracker.rawPosition.offset();
	    fixTracker.update();
	    fixTracker.updateAge();
	    fixTracker.copyTo(currentFix);
	}
	AppUtil.currentTimeMillisInt();
	if (currentFix.hasUsableFix())
	    recordHistory();
	if (firstFixTime == 0)
	    firstFixTime = AppUtil.currentTimeMillisInt();
	if (currentFix.hasUsableFix()) {
	    if (currentFix.speed <= 2000
		    && currentFix.speedAvailable) {
		currentFix.simulated = false;
		if (staleCount > 5 && !autoMode)
		    sampleCount = 0;
		if (sampleCount == 0)
		    firstFixTime = AppUtil.currentTimeMillisInt();
		staleCount = 0;
	    } else if (currentFix.simulated)
		;
	    else {
		int maxStale = autoMode ? 0
			: (AppUtil.currentTimeMillisInt() - firstFixTime) > 120000 ? 5
				: 3;
		if (staleCount++ > maxStale || currentFix.speed > 30000 || !currentFix.speedAvailable)
		    currentFix.simulated = true;
	    }
	    if (currentFix.simulated && !autoMode) {
		currentFix.rawPosition.plot(currentFix.targetPosition);
		currentFix.rawPosition.plot(currentFix.prevPosition);
	    } else {
		if (sampleCount == 0)
		    sumY = sumX = 0L;
		sampleCount++;
		sumX += currentFix.rawPosition.getX();
		sumY += currentFix.rawPosition.getY();
		currentFix.prevPosition.set((int) (sumX / sampleCount),
			(int) (sumY / sampleCount));
	    }
	}
	currentFix.rawPosition.plot(currentFix.position);
	boolean change = false;
	boolean moved = false;
	boolean validNow = currentFix.isValid();
	if (currentFix.state != lastState
		|| currentFix.hasPosition != lastHasPosition
		|| validNow != hadFix)
	    change = true;
	if (validNow
		&& (lastX != currentFix.position.getX()
			|| lastY != currentFix.position.getY()))
	    moved = true;
	lastState = currentFix.state;
	lastHasPosition = currentFix.hasPosition;
	lastX = currentFix.position.getX();
	lastY = currentFix.position.getY();
	hadFix = validNow;
	if (Storage.gpsMode == 5)
	    moved = true;
	if (currentFix.hasUsableFix()) {
	    if (fixStartTime == 0)
		fixStartTime = AppUtil.currentTimeMillisInt();
	    if (AppUtil.currentTimeMillisInt() - fixStartTime >= 30000) {
		Storage.lastFixX = currentFix.position.getX();
		Storage.lastFixY = currentFix.position.getY();
		Storage.clockOffset = currentFix.age;
		Storage.hasLastFix = true;
		if (fixCount++ == 0)
		    saveNow = 1;
	    }
	} else
	    fixStartTime = AppUtil.currentTimeMillisInt();
	ScreenRouter.notifyLocationChanged(change, moved);
	updateRecorderState(change || moved);
	writeFix();
	if (lastLogTime == 0
		|| AppUtil.currentTimeMillisInt() - lastLogTime
		>= 60000
		|| saveNow != 0) {
	    Storage.saveLastFix();
	    lastLogTime = AppUtil.currentTimeMillisInt();
	}
	lastTick = AppUtil.currentTimeMillisInt();
    }

    public final void resumeRecorder() {
	if (recorder != null)
	    recorder.requestReport();
    }

    /** Sends a position report according to the configured report mode. */
    private void updateRecorderState(boolean changed) {
	if (!Storage.reportingEnabled
		|| errorDialog != null)
	    return;
	if (!currentFix.hasUsableFix() || !changed)
	    ;
	else
	    switch (Storage.reportMode) {
	    case 1:
		postTracking(false);
		return;
	    case 3:
		postTracking(true);
		return;
	    case 2:
		postRecord();
		return;
	    default:
		return;
	    case 0: pollRecorder();break;
	    }
    }

    public final void onDone(HttpTransfer req, int result) {
	if((req == recordRequest
		|| req == trackingRequest)
	&& result != 0
		&& Storage.showReportErrors)
	    errorDialog = Dialog.showText(
		    StringResources.getString(110), this);
	if(req == recordRequest) {
	    lastPostTime = AppUtil.currentTimeMillisInt();
	    recordRequest = null;
	}
	if(req == trackingRequest) {
	    lastSendTime = AppUtil.currentTimeMillisInt();
	    trackingRequest = null;
	}
    }

    public final int processResponse(HttpTransfer httpRequest)
{
    return 0;
}

	public final boolean onProgress(HttpTransfer req, int code, int retry)
    {
  return true;
    }

    /** Settings test item 990: lists every Bluetooth device of the last search with its address. */
    public final void listBluetoothDevices() {
	UiScreen log = new UiScreen();
	ScreenRouter.showScreen(log);
	if (entries == null || entries.size() == 0) {
	    log.setText("no devices");
	    return;
	}
	for (int i = 0; i < entries.size(); i++) {
	    DiscoveredDevice device = (DiscoveredDevice) entries.elementAt(i);
	    log.setText(device.getDisplayName() + " " + AppUtil.formatMac(device.getAddress()));
	}
    }

    /** Wakes the active GPS session, if any, also from a suspend. */
    public static void wakeUp() {
	if (instance != null)
	    instance.pollBridge();
    }

    /** Holds the GPS session's reconnect wait (GpsSession.pending) until the next wakeUp. */
    public final void suspend() {
	if (mainTask != null)
	    mainTask.pending = true;
    }
}
