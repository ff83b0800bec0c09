package app;

import com.nokia.mid.ui.DeviceControl;

import app.IO.HttpTransfer;
import app.UI.BacklightController;
import app.UI.DialogListener;
import app.UI.Dialog;
import app.UI.UiScreen;
import math.GeoPoint;

/**
 * Bridge between the application and a local native helper reached over
 * sockets. Exposes static hooks used by other parts of the codebase
 * (coordinate conversion, bluetooth, backlight settings, installer
 * download and diagnostics).
 */
public final class NavBridge implements DialogListener {
    /** Whether this bridge should perform integration behavior. */
    public static boolean enabled;
    /** Last-known bluetooth state flags. */
    private boolean bluetoothOff;
    private boolean bluetoothChecked;
    private boolean bluetoothSet;
    /** Connection status code: 0=not permitted or reset, 1=ok, -1=connection error, -2=version mismatch. */
    public static int connectState;
    /** Bridge protocol version string discovered from native side. */
    public static String version;
    /** Bridge phase tracker used by the dialog flow. */
    private int phase;
    /** Time of last socket failure, starting the retry window (ms). */
    private int socketRetryAt;
    private int commandRetryAt;
    /** Timestamp of last command send to native side. */
    private int lastCommandTime;
    /** Start time of a pending intensity update, 0 if none. */
    private int intensityBusyStart;
    /** Intensity value used for device brightness. */
    private int intensity = 100;

    /** Lock used to synchronize socket operations. */
    private Object lock = new Object();

    /** Primary transfer socket used to exchange commands with native helper. */
    private HttpTransfer socket;
    /** Secondary socket for binary coordinate computation requests. */
    private HttpTransfer binarySocket;
    /** Singleton instance initialized by init(). */
    private static NavBridge instance;
    /** Screen used to show diagnostics output. */
    private static UiScreen logScreen;

    /** Show the first dialog of the helper installation flow. */
    private void showFourthPrompt() {
        phase = 1;
        // Set phase before showing the dialog so onCommand can tell which dialog the user
        // answered.
        Dialog.createFromString(StringResources.getString(582), StringResources.getString(581), 0x400201, this);
    }

    /** Show the second dialog of the helper installation flow. */
    private void showSecondPrompt() {
        phase = 2;
        Dialog.createFromString(StringResources.getString(353), StringResources.getString(581), 0x400205, this);
    }

    /**
     * User chose to download installer: show progress dialog and spawn a
     * background thread to open platform installer URL.
     */
    private void showThirdPrompt() {
        phase = 3;
        Dialog.createFromString(StringResources.getString(583), StringResources.getString(581), 773, this)
                .requestFullRepaint();
        Runnable task;
        // The download runs off the calling thread because downloadInstaller sleeps 2 s before the
        // platform request. The progress dialog is repainted first so it stays visible meanwhile.
        TrackedThread.create(task = new Runnable() {
            private final NavBridge outer;

            {
                outer = NavBridge.this;
            }

            public final void run() {
                NavBridge.downloadInstaller();
            }
        }).start();
    }

    /** Final instruction dialog shown after download. */
    private void showFifthPrompt() {
        phase = 4;
        Dialog.createFromString(StringResources.getString(611), StringResources.getString(581), 0x40010e, this);
    }

    /**
     * Determine whether reconnect attempts are allowed right now.
     * <p>After a socket failure a new attempt is allowed only once 60 seconds
     * have passed.</p>
     */
    private boolean canReconnect() {
        if (!enabled) {
            return false;
        }
        // Zero means no failure is recorded. While it is nonzero, calls within 60 s of the failure
        // return false without touching the socket.
        if (socketRetryAt != 0 && AppUtil.currentTimeMillisInt() - socketRetryAt < 60000) {
            return false;
        }
        // Clearing the mark means the next failure starts a fresh 60 s window.
        socketRetryAt = 0;
        return true;
    }

    /** Same guard as canReconnect but for the binary socket, with a 10 second window. */
    private boolean canRetryCommand() {
        if (!enabled) {
            return false;
        }
        // Same rule as canReconnect, with a 10 s window keyed on commandRetryAt.
        if (commandRetryAt != 0 && AppUtil.currentTimeMillisInt() - commandRetryAt < 10000) {
            return false;
        }
        commandRetryAt = 0;
        return true;
    }

    /**
     * Close the primary bridge socket and record the retry timestamp.
     */
    private void closeSocket() {
        if (socket != null) {
            socket.closeConnections();
        }
        socket = null;
        // Every failed send, read or connect passes through here, so each one blocks reconnects
        // for 60 s. connectionFailed clears this afterwards.
        socketRetryAt = AppUtil.currentTimeMillisInt();
    }

    private void closeBinarySocket() {
        if (binarySocket != null) {
            binarySocket.closeConnections();
        }
        binarySocket = null;
        // Starts the 10 s window checked by canRetryCommand.
        commandRetryAt = AppUtil.currentTimeMillisInt();
    }

    /**
     * Connect to the local native helper via socket and query basic
     * platform properties (version, imei, imsi) if needed.
     * <p>The queries only run when a fresh connection is opened.</p>
     */
    private boolean connect() {
        // Holding the lock keeps the null check, the socket creation and the query sequence from
        // interleaving with other threads. Callers already holding the lock re-enter, because Java
        // monitors are reentrant.
        synchronized (lock) {
            try {
                if (socket == null) {
                    socket = HttpTransfer.openSocket("socket://127.0.0.1:8100");
                    version = queryValue("version");
                    // A null reply (timeout, failed send or wrong key) becomes "". The version
                    // check below then reports a mismatch instead of throwing.
                    if (version == null) {
                        version = "";
                    }
                    String productCode = getProductCode();
                    // The helper must report exactly this device's product code ("204", "205" or
                    // "206"). Any other reply closes the socket and sets connectState to -2.
                    if (!version.equals(productCode)) {
                        closeSocket();
                        connectState = -2;
                        return false;
                    }
                    if (DeviceInfo.isWindowsMobile) {
                        // Only empty values are queried. The device id is regenerated once an imei
                        // has been read.
                        if (DeviceInfo.imei.length() == 0) {
                            DeviceInfo.imei = queryValue("imei");
                            DeviceInfo.generateDeviceId();
                        }
                        if (DeviceInfo.imsi.length() == 0) {
                            DeviceInfo.imsi = queryValue("imsi");
                        }
                    }
                    // Bluetooth is read only once per bridge. bluetoothOff then reflects the state
                    // before this bridge changed it, which restoreBluetooth relies on.
                    if (!bluetoothChecked) {
                        bluetoothOff = queryBluetooth() == 0;
                        bluetoothChecked = true;
                    }
                    // Each new connection pushes the cached intensity and backlight values.
                    syncSettings();
                }
                // When a socket is already open, no queries are made and the state is simply
                // marked ok.
                connectState = 1;
                return true;
            } catch (Throwable error) {
                closeSocket();
                // SecurityException maps to 0 (not permitted). Any other Throwable maps to -1.
                // Both close the socket.
                connectState = error instanceof SecurityException ? 0 : -1;
                return false;
            }
        }
    }

    /** Open a secondary binary socket used for coordinate computations. */
    private boolean connectBinary() {
        if (binarySocket == null) {
            try {
                // Binary requests use a separate port. A failure here starts the 10 s retry
                // window.
                binarySocket = HttpTransfer.openSocket("socket://127.0.0.1:8104");
            } catch (Throwable error) {
                closeBinarySocket();
                return false;
            }
        }
        return true;
    }

    /** Ensure at least 100ms between consecutive commands sent to helper. */
    private void throttle() {
        int wait;
        // Example: last command at 1000 ms and now 1040 ms gives a sleep of 60 ms. Zero disables
        // the wait.
        if (lastCommandTime != 0 && (wait = lastCommandTime + 100 - AppUtil.currentTimeMillisInt()) > 0) {
            AppUtil.sleep(wait);
        }
        lastCommandTime = AppUtil.currentTimeMillisInt();
    }

    /** Public accessor for bluetooth state via the instance. */
    public static int getBluetoothState() {
        if (instance == null) {
            return -1;
        }
        return instance.readBluetoothState();
    }

    private int queryBluetooth() {
        // A null or non-numeric reply yields -1.
        return AppUtil.parseIntOrDefault(queryValue("bluetooth"), -1);
    }

    /**
     * Query bluetooth state from native helper, returning -1 on error.
     */
    private int readBluetoothState() {
        // Checked before taking the lock, so a recent failure returns -1 without waiting on other
        // socket users.
        if (!canReconnect()) {
            return -1;
        }
        synchronized (lock) {
            if (!connect()) {
                return -1;
            }
            return queryBluetooth();
        }
    }

    /**
     * Send a query command and return the value string. Handles timeouts
     * and strips the "key=" prefix returned by helper.
     */
    private String queryValue(String command) {
        throttle();
        // Queries are sent as "name?\n", and the reply is expected as "name=value".
        if (!socket.sendString(new StringBuffer().append(command).append("?\n").toString())) {
            closeSocket();
            return null;
        }
        String response;
        // Waits up to 2000 ms. A null result closes the socket and starts the 60 s window.
        if ((response = socket.readStringN(2000)) == null) {
            closeSocket();
            return null;
        }
        // After a reply, the 100 ms spacing is skipped for the next command.
        lastCommandTime = 0;
        // A reply for a different key returns null but keeps the socket open.
        if (!response.startsWith(new StringBuffer().append(command).append("=").toString())) {
            return null;
        }
        // Example: "version=205" gives "205".
        return response.substring(command.length() + 1);
    }

    /**
     * Return a short product code string used by some downloads and
     * version checks based on the detected device type.
     */
    public static String getProductCode() {
        // The PDA check takes precedence over the Series 3 range.
        if (DeviceInfo.isWindowsMobile) {
            return "204";
        }
        if (DeviceInfo.isS60Third) {
            return "206";
        }
        return "205";
    }

    /**
     * Return a human-readable label containing the bridge version and
     * product code.
     */
    public static String getVersionLabel() {
        return new StringBuffer().append("(").append(version).append(") (").append(getProductCode()).append(")")
                .toString();
    }

    /**
     * Wait briefly, then open the installer package matching the device
     * type via HttpTransfer.openPlatform.
     */
    public static void downloadInstaller() {
        // The 2 s pause comes before the platform request. The installer name follows the same
        // device order as getProductCode.
        AppUtil.sleep(2000);
        String file = DeviceInfo.isWindowsMobile ? "MapHelperWM_ME_204.cab"
                : (DeviceInfo.isS60Third ? "MapHelper_3rd_206.sisx" : "MapHelper_2nd_205.sis");
        HttpTransfer.openPlatform(new StringBuffer().append("http://www.vendor.example/mobile/").append(file).toString(),
                0);
    }

    /** Create the singleton instance. Must be called before other methods. */
    public static void init() {
        instance = new NavBridge();
    }

    /**
     * Continue startup. Startup proceeds immediately unless the helper is
     * expected on this device and cannot be connected; in that case the
     * installation dialog flow is shown.
     */
    public static void start2() {
        // Startup continues at once when the device is neither small-font nor PDA, when the helper
        // connects, or on model 901. Because of short-circuit evaluation, the connection attempt
        // is made only on small-font or PDA devices.
        if (!DeviceInfo.useSmallFont && !DeviceInfo.isWindowsMobile || !instance.connectionFailed()
                || DeviceInfo.deviceModel == 901) {
            enabled = true;
            CMidlet.runStartupStep();
            return;
        }
        instance.showFourthPrompt();
    }

    /** Handle dialog commands for the NavBridge flow. */
    public final void onDialogResult(Dialog dialog, int code) {
        // Code 4 acts by phase. Codes 21 and 23 continue startup. Code 22 advances the install
        // flow. Code 24 shows the first dialog again. All other codes are ignored.
        switch (code) {
        case 4: // '\004'
            if (phase == 2) {
                showThirdPrompt();
                return;
            }
            // In phase 3, the final instructions appear only if the helper still cannot connect.
            // Otherwise the code falls through and startup continues.
            if (phase == 3 && connectionFailed()) {
                showFifthPrompt();
                return;
            }
            // fall through

        case 21: // '\025'
        case 23: // '\027'
            break;

        case 22: // '\026'
            // On N90 from phase 1, an extra dialog (phase 2) precedes the download. Every other
            // case goes straight to the download.
            if (DeviceInfo.isN90 && phase < 2) {
                showSecondPrompt();
                return;
            } else {
                showThirdPrompt();
                return;
            }

        case 24: // '\030'
            // Falls through to the default return, so startup is not continued here.
            showFourthPrompt();
            // fall through

        default:
            return;
        }
        // Reached only through break: codes 21 and 23, and code 4 when its phase checks did not
        // return.
        enabled = true;
        CMidlet.runStartupStep();
    }

    /**
     * Attempt to connect to native helper and report whether a failure
     * occurred. Used by the startup flow to decide the next UI steps.
     */
    private boolean connectionFailed() {
        synchronized (lock) {
            // Reset so a stale value cannot decide the result. A SecurityException leaves 0, which
            // counts as no failure.
            connectState = 0;
            instance.connect();
            // Clears the retry window that a failed connect just opened, so later calls may try
            // immediately.
            socketRetryAt = 0;
        }
        if (connectState < 0) {
            return true;
        } else {
            return false;
        }
    }

    /** Public setter calling the instance implementation. */
    public static boolean setBluetooth(boolean enable) {
        if (instance == null) {
            return false;
        } else {
            return instance.setBluetoothFlag(enable);
        }
    }

    /**
     * Set bluetooth flag on the native helper. This method sends a settings
     * command over the bridge socket.
     */
    private boolean setBluetoothFlag(boolean enable) {
        if (!canReconnect()) {
            return false;
        }
        synchronized (lock) {
            if (!connect()) {
                return false;
            }
            if (!sendSetting("bluetooth", enable ? "1" : "0")) {
                return false;
            }
        }
        // Only records that bluetooth was ever enabled here. Disabling it later does not clear the
        // flag.
        bluetoothSet |= enable;
        return true;
    }

    /**
     * Update cached intensity and, if needed, schedule a background thread
     * to send new settings to the native helper.
     */
    public static boolean setIntensity(int i) {
        return instance.applyIntensity(i);
    }

    /**
     * Internal implementation that updates cached intensity and schedules
     * a background thread to persist the setting to the helper.
     */
    private boolean applyIntensity(int i) {
        // When intensity rises from 0 on N95-like devices, the lights are set directly before the
        // helper is updated.
        if (i > 0 && intensity == 0 && DeviceInfo.isN9Like) {
            DeviceControl.setLights(0, i);
        }
        // The value is cached even when the helper cannot be reached, so syncSettings on the next
        // connection sends it.
        intensity = i;
        if (!canReconnect()) {
            return false;
        }
        // Waits for the previous update thread. It gives up with false once 2 s have passed since
        // that update started, and the new value stays cached.
        while (intensityBusyStart != 0) {
            if (AppUtil.currentTimeMillisInt() - intensityBusyStart >= 2000 && intensityBusyStart != 0) {
                return false;
            }
            AppUtil.sleep(10);
        }
        // Nonzero marks an update in progress until the worker clears it.
        intensityBusyStart = AppUtil.currentTimeMillisInt();
        Runnable task;
        TrackedThread.create(task = new Runnable() {
            private final NavBridge outer;

            {
                outer = NavBridge.this;
            }

            public final void run() {
                synchronized (outer.lock) {
                    if (outer.connect()) {
                        // Sends the intensity cached when the worker runs, which may be newer than
                        // i.
                        outer.sendSetting("intens", new StringBuffer().append("").append(outer.intensity).toString());
                    }
                }
                // Cleared even when connect failed, so waiting callers are released.
                outer.intensityBusyStart = 0;
            }

        }).start();
        return true;
    }

    /** Send a single setting key/value to the native helper. */
    private boolean sendSetting(String name, String value) {
        throttle();
        if (!socket.sendString(new StringBuffer().append(name).append("=").append(value).append("\n").toString())) {
            closeSocket();
            return false;
        } else {
            // Unlike queryValue, a send stamps the time, so the next command waits 100 ms.
            lastCommandTime = AppUtil.currentTimeMillisInt();
            return true;
        }
    }

    /**
     * Switch bluetooth back off if this bridge turned it on while it was
     * initially off.
     */
    public static void resume() {
        if (instance != null) {
            instance.restoreBluetooth();
        }
    }

    private void restoreBluetooth() {
        // Only acts when this bridge enabled bluetooth, it was off at the first check, and a
        // socket is currently open.
        if (bluetoothSet && bluetoothOff && socket != null) {
            setBluetooth(false);
        }
    }

    /**
     * Show a diagnostics screen and run diagnostics in a background
     * thread.
     */
    public static void showDiagnostics() {
        if (logScreen == null) {
            logScreen = new UiScreen();
        }
        ScreenRouter.showScreen(logScreen);
        Runnable task;
        TrackedThread.create(task = new Runnable() {
            public final void run() {
                // Runs off the calling thread because the coordinate request can block for up to 2
                // s on the reply.
                NavBridge.runDiagnostics();
            }

        }).start();
    }

    /** Run diagnostic calls against native helper and log the results. */
    public static void runDiagnostics() {
        GeoPoint point = new GeoPoint();
        DateTime dt = new DateTime();
        logScreen.setText("Start");
        // Fixed test input. The log shows the point, the success flag, and the point again, which
        // changes only when the conversion succeeds.
        point.set(12147587, 3123806);
        dt.year = 2006;
        dt.month = 6;
        dt.day = 25;
        dt.hour = 15;
        dt.minute = 6;
        dt.second = 0;
        logScreen.setText(new StringBuffer().append("[0]: ").append(point.getX()).append(",").append(point.getY())
                .toString());
        logScreen.setText(
                new StringBuffer().append("  result: ").append(computeCoordinate(point, dt.getEpochMillis()))
                        .toString());
        logScreen.setText(new StringBuffer().append("  coord:  ").append(point.getX()).append(",").append(point.getY())
                .toString());
    }

    /** Public static wrapper that forwards to the instance implementation. */
    public static boolean computeCoordinate(GeoPoint point, long time) {
        if (instance == null) {
            return false;
        } else {
            return instance.computeCoordinateRemote(point, time);
        }
    }

    /**
     * Convert a coordinate through the native helper using a binary protocol
     * over the secondary socket. The method sends a small binary request and
     * converts the returned values from internal scale to GeoPoint units.
     */
    private boolean computeCoordinateRemote(GeoPoint point, long time) {
        DateTime dt = new DateTime();
        byte[] buf = new byte[32];
        // Checked before the lock, so a recent binary-socket failure returns at once.
        if (!canRetryCommand()) {
            return false;
        }
        synchronized (lock) {
            if (logScreen != null) {
                logScreen.setText("-- connect");
            }
            if (!connectBinary()) {
                return false;
            }
            if (logScreen != null) {
                logScreen.setText("-- connected");
            }
            long scale = 0x384000L;
            long xValue = point.getX();
            long yValue = point.getY();
            // Adding 50000 rounds to the nearest unit for non-negative values. Example: x = 100000
            // gives 3686400.
            long xScaled = (scale * xValue + 50000L) / 100000L;
            long yScaled = (scale * yValue + 50000L) / 100000L;
            dt.setEpochMillis(time);
            // The request is 24 bytes, little-endian: header, x, y, the constant 110, weeks, and
            // millisOfWeek.
            HttpTransfer.writeIntLE(buf, 0, 0x55aa8008);
            HttpTransfer.writeIntLE(buf, 4, (int) xScaled);
            HttpTransfer.writeIntLE(buf, 8, (int) yScaled);
            HttpTransfer.writeIntLE(buf, 12, 110);
            HttpTransfer.writeIntLE(buf, 16, dt.weeks);
            HttpTransfer.writeIntLE(buf, 20, dt.millisOfWeek);
            // Send and read failures close the binary socket and start its retry window.
            if (!binarySocket.sendBytes(buf, 0, 24)) {
                closeBinarySocket();
                return false;
            }
            // The reply must be exactly 16 bytes within 2000 ms. It overwrites the start of buf.
            if (binarySocket.readRaw(2000, false, buf, 16) != 16) {
                closeBinarySocket();
                return false;
            }
            int first = HttpTransfer.readIntLE(buf, 0);
            int second = HttpTransfer.readIntLE(buf, 4);
            long xRaw = HttpTransfer.readIntLE(buf, 8);
            long yRaw = HttpTransfer.readIntLE(buf, 12);
            // The reply header and status word must match, otherwise the point is left unchanged.
            if (first != 0x0880aa55 || second != 0) {
                return false;
            }
            // The inverse of the request scaling with rounding. Example: a raw value of 3686400
            // gives 100000.
            point.set((int) ((100000L * xRaw + scale / 2L) / scale), (int) ((100000L * yRaw + scale / 2L) / scale));
            return true;
        }
    }

    /** Push the cached settings to the native helper. */
    public static void pushSettings() {
        if (instance != null) {
            instance.syncSettings();
        }
    }

    /** Send cached intensity/backlight settings to the helper. */
    private void syncSettings() {
        // Does nothing when not connected; the values go out when connect next opens a socket.
        if (socket != null) {
            // connect calls this while already holding the lock, which works because monitors are
            // reentrant.
            synchronized (lock) {
                sendSetting("intens", new StringBuffer().append("").append(intensity).toString());
                sendSetting("enalight", BacklightController.lightOn ? "1" : "0");
            }
        }
    }

}
