/*
 * Serves as the MIDlet entry point, shutting down through a single path and starting up in stages.
 * startApp runs init once, which records a memory and time baseline and shows the splash screen.
 * initialize then reports phases 1–17 through setStatus, and runStartupStep continues the sequence
 * one step per call, with codes from 18 upward. Most steps start an action and return, so the
 * sequence resumes only when runStartupStep or restartStartup is called again. Any other step ends
 * in restore. Static fields hold the state shared across these calls: instance, mainScreen,
 * lastScreen, startupStep and addonPushAvailable.
 */
package app;

import app.GPS.TrackingController;
import app.IO.DatagramServer;
import app.IO.HttpTransfer;
import app.IO.SmsSender;
import app.MEDIA.AudioPlayer;
import app.SCR.SplashScreen;
import app.UI.BacklightController;
import app.UI.Dialog;
import app.UI.GameCanvas;
import app.UI.UiScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.DisplayExt;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet
{
    private static int startupStep;

    private boolean started;
    private static UiScreen lastScreen;
    public static int statusCode;
    private static SplashScreen mainScreen;
    private static boolean addonPushAvailable;
    public static long initialFreeMemory;
    public static Display display;
    public static CMidlet instance;
    public static int startTime;

    /**
     * Returns true only when all five checks pass; showScreen treats any failure as a reason to
     * shut down.
     */
    public static boolean isReady() {
        if (!Storage.showCompass) {
            return false;
        }

        if (DeviceInfo.deviceModel != 901) {
            return false;
        }

        if (GuiResources.getInstance().needsUpdate()) {
            return false;
        }

        if (InputMethodManager.getInstance().needsDownload()) {
            return false;
        }

        if (!SplashScreen.imageLoaded) {
            return false;
        }

        return true;
    }

    public void destroyApp(boolean force) {
        shutdown();
    }

    private void shutdown() {
        releaseResources();
        instance = null;
        notifyDestroyed();
    }

    /**
     * Locks painting before the teardown so the canvas does not redraw mid-shutdown; the null
     * check covers a shutdown that happens before createCanvas has run.
     */
    private static void releaseResources() {

        if (ScreenRouter.canvas != null) {
            ScreenRouter.canvas.adjustPaintLock( true );
        }

        BacklightController.endOverride();
        NavBridge.resume();
        TrackingController.retryConnection();

        if (DeviceInfo.hasSms) {
            SmsSender.stopReceiver();
        }

        Storage.closeAllStores();
    }

    public static void showScreen(UiScreen screen) {
        if (instance == null) {
            return;
        }
        // Once shutdown has cleared instance, the early return above turns later calls into
        // no-ops.
        if (!isReady() || screen == null) {
            instance.shutdown();
            return;
        }
        loadScreen(screen);
    }

    public static void exit() {
        if (instance != null) {
            instance.shutdown();
        }
    }

    public static void restore() {
        HttpTransfer.sendHelpPing(false);

        // lastScreen is set by loadScreen, so this fast path applies only while the screen it
        // loaded is still current. Clearing lastScreen makes the next call take the full path.
        if (lastScreen != null && lastScreen == ScreenRouter.getCurrentScreen())
        {
            BacklightController.startOverride();
            if (Storage.gpsConfigured)
                TrackingController.getInstance().connectAndPoll();
            if (DeviceInfo.hasLocationApi)
                TrackingController.getInstance().start();
            lastScreen = null;
            return;
        }

        // Receiver failures are swallowed so that tracking, navigation and backlight setup below
        // still run.
        try {
            SmsSender.startReceiver();
        } catch (Throwable ex) {
        }

        if (DeviceInfo.deviceModel == 901) {
            try {
                DatagramServer.startListener();
            } catch (Throwable ex) {
            }
        }

        if (Storage.gpsConfigured)
            TrackingController.getInstance().connectAndPoll();
        if (DeviceInfo.hasLocationApi)
            TrackingController.getInstance().start();

        GameCanvas.requestExit();
        Runtime.getRuntime().gc();
        ScreenRouter.refreshNav();

        if (!addonPushAvailable) {
            ScreenRouter.dismissCurrent();
        }

        BacklightController.restoreDefault();
    }

    public static void collectGarbage() {
        Runtime.getRuntime().gc();
    }

    /**
     * Repeats the teardown of releaseResources without closing stores, then reloads device and
     * storage state and restarts the startup sequence from step 0.
     */
    private static void loadScreen(UiScreen screen) {
        BacklightController.endOverride();
        NavBridge.resume();
        TrackingController.retryConnection();
        // Painting stays locked while the screen and the optional wait dialog are set up, so
        // intermediate states are not drawn.
        ScreenRouter.canvas.adjustPaintLock( true );

        if (DeviceInfo.deviceModel == 901) {
            DisplayExt.haltSystem();
            addonPushAvailable = DisplayExt.haveAddonPush();
        }

        ScreenRouter.showScreen(screen);

        if (addonPushAvailable) {
            Dialog.showPlain("Please wait...");
        }

        ScreenRouter.canvas.adjustPaintLock( false );
        BacklightController.resetAndTouch();
        lastScreen = ScreenRouter.getCurrentScreen();

        DeviceInfo.initAll();
        Storage.loadAll();
        Storage.saveSettings();
        DeviceInfo.initCapabilities();

        startupStep = 0;
        runStartupStep();
    }

    public final void init() {
        instance = this;

        Runtime.getRuntime().gc();
        // Collecting garbage first makes the free-memory baseline exclude garbage left over from
        // loading.
        initialFreeMemory = Runtime.getRuntime().freeMemory();
        // The cast keeps only the low 32 bits of the millisecond clock.
        startTime = (int) System.currentTimeMillis();

        DateTime.initTimezone();
        display = Display.getDisplay(this);
        DeviceInfo.initDeviceInfo();

        mainScreen = new SplashScreen();
        display.setCurrent(mainScreen);
    }

    /**
     * Unlike exit, this skips releaseResources and leaves instance set.
     */
    public static void quit() {
        if (instance != null) {
            instance.notifyDestroyed();
        }
    }

    public static void runStartupStep()
    {
        // Status codes continue past initialize's final 17; for example, step 3 reports 21.
        setStatus(18 + startupStep);

        BacklightController.restoreDefault();

        // Forcing step 100 sends the switch to default, which skips straight to restore.
        if (Storage.legacyFlag)
            startupStep = 100;

        if (startupStep == 3 && DeviceInfo.isWindowsMobile)
            DeviceInfo.initAll();

        // A step with nothing to do falls through to the next one
        switch (startupStep++)
        {
        // The switch tests the value before the increment. Example: on a device without audio,
        // step 4 raises the counter to 5 and then 6, then falls into case 5. If there is also no
        // location API, the counter reaches 7 and case 6 returns, so the next call runs case 7.
        case 0:
            StringResources.getInstance().onExitRequested();
            return;
        case 1:
            // The second increment skips case 2, so the next call runs step 3. Both case 1 and
            // case 2 exit through break and reach NavBridge.start2.
            startupStep++;
            break;
        case 2:
            break;
        case 3:
            StringResources.getInstance().onHelpRequested();
            return;
        case 4:
            if (DeviceInfo.canPlayAudio) {
                AudioPlayer.startOrExit();
                return;
            }
            startupStep++;
        case 5:
            if (DeviceInfo.hasLocationApi) {
                TrackingController.startTracking();
                return;
            }
            startupStep++;
        case 6:
            StringResources.getInstance().onBackPressed();
            return;
        case 7:
            if (mainScreen != null) {
                mainScreen.proceed();
                return;
            }
            startupStep++;
        case 8:
            if (Storage.checkProfile()) {
                return;
            }
            startupStep++;
        default:
            restore();
            return;
        }
        NavBridge.start2();
    }

    public void pauseApp() {
        notifyPaused();
    }

    public static void setStatus(int code) {
        statusCode = code;
        if (mainScreen != null) {
            // The progress maximum is fixed at 17, although runStartupStep passes codes above it.
            mainScreen.setProgress(code, 17);
        }
    }

    public static void showMessage(String text) {
        if (mainScreen != null) {
            mainScreen.setMessage(text);
        }
    }

    public void startApp() {
        // The flag confines init to the first startApp, so a resume after pauseApp does not
        // rebuild the display.
        if (!started) {
            started = true;
            try {
                init();
            } catch (Throwable e) {
                if (mainScreen != null) {
                    // Showing statusCode with the exception reveals which phase was reached. If
                    // the splash screen was never created, nothing is shown.
                    showMessage(statusCode + " " + e);
                }
            }
        }
    }

    public static void restartStartup() {
        HttpTransfer.sendHelpPing(false);
        runStartupStep();
    }

    public static boolean initialize() {
        Storage.initStores();

        setStatus(1);
        StringResources.refreshStrings();

        setStatus(2);
        GuiResources.reloadGui();

        setStatus(3);
        InputMethodManager.needsDownloadFlag();

        setStatus(4);
        mainScreen.prepare();
        mainScreen.refresh();

        setStatus(5);
        DeviceInfo.initAll();

        setStatus(6);
        Storage.loadAll();
        Storage.saveSettings();

        setStatus(7);
        DeviceInfo.initCapabilities();
        InputMethodManager.initKeyTables();

        setStatus(8);
        mainScreen.fetchNews();
        mainScreen.startDownloads();

        // When no string source could be loaded, the app exits and the later phases don't run.
        if (StringResources.isUnavailable()) {
            exit();
            return false;
        }

        setStatus(9);
        GuiResources.resetGui();

        setStatus(10);
        ScreenRouter.createCanvas();

        setStatus(11);
        // The compound OR keeps the flag true if it was already set; the font setting can only
        // switch it on.
        DeviceInfo.useSmallFont |= Storage.fontSize == 1;

        if (DeviceInfo.useSmallFont || DeviceInfo.isWindowsMobile) {
            NavBridge.init();
        }

        setStatus(12);
        BacklightController.initialize();

        setStatus(13);
        ScreenRouter.createScreens();

        setStatus(14);
        AudioPlayer.loadCurrent();

        setStatus(15);
        // Add-on push is queried only on model 901 and is false on every other model.
        addonPushAvailable = DeviceInfo.deviceModel == 901 && DisplayExt.haveAddonPush();

        setStatus(16);

        setStatus(17);
        return true;
    }
}
