/*
 * Drives the MIDlet lifecycle. startApp runs initialize once, which loads device info, stores,
 * strings and GUI resources and then shows the splash screen. The rest of startup is a step
 * machine in advanceState that is called repeatedly until it reaches updateFrame. Shutdown goes
 * through shutdown, which stops GPS, persists resources and signals destruction.
 */
package game;

import game.GPS.GpsManager;
import game.IO.SmsThread;
import game.SCR.SplashScreen;
import game.UI.BacklightController;
import game.UI.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
    public static Display display;
    public static boolean paused;
    public static CMidlet instance;
    /**
     * Step counter for advanceState; the value 100 jumps straight to the final step.
     */
    private static int state = 0;
    private boolean started = false;
    private static SplashScreen mainScreen;

    public void destroyApp(boolean unconditional) {
        shutdown();
    }

    public final void shutdown() {
        GpsManager.shutdown();
        if (AppConfig.smsSupported) {
            SmsThread.buildUrl();
        }
        RecordStorage.persistResources();
        // Cleared before notifyDestroyed so that a later quit call finds no instance and does not
        // run the shutdown sequence a second time.
        instance = null;
        notifyDestroyed();
    }

    public static void quit() {
        if (instance != null) {
            instance.shutdown();
        }
    }

    public static void updateFrame() {
        if (RecordStorage.loginReady) {
            GpsManager.getInstance().update();
            GpsManager.getInstance().start();
        }
        GameCanvas.confirmExit = true;
        UiFacade.refreshScreen();
    }

    public final void initialize() {
        instance = this;
        display = Display.getDisplay(this);
        AppConfig.initDeviceInfo();
        RecordStorage.initStores();
        // If the strings cannot be loaded, initialisation stops here and no screen is set.
        if (!StringResources.ensureLoaded()) {
            return;
        }
        GuiResources.loadResources();
        ScreenManager.init();
        mainScreen = new SplashScreen();
        display.setCurrent(mainScreen);
    }

    public static void notifyExit() {
        if (instance != null) {
            instance.notifyDestroyed();
        }
    }

    public static void advanceState() {
        if (RecordStorage.paused) {
            state = 100;
        }
        if (state == 3 && AppConfig.isWinCE) {
            AppConfig.initAll();
        }
        // Each call runs one step and post-increments state. Steps 1, 4 and 5 bump state again
        // before falling through, so a skipped step is not revisited. Example: at state 1 the
        // switch leaves state at 2, case 1 makes it 3 and falls into case 2, so the next call runs
        // case 3.
        switch (state++) {
            case 0:
                StringResources.getInstance().showWelcome();
                return;
            case 1:
                state++;
            case 2:
                DeviceBridge.launch();
                return;
            case 3:
                StringResources.getInstance().checkLanguage();
                return;
            case 4:
                if (AppConfig.hasNativeGps) {
                    SoundManager.startBackground();
                    return;
                } else {
                    // Without native GPS, state becomes 6 and case 5 runs in this same call.
                    state++;
                }
            case 5:
                if (AppConfig.hasGps) {
                    GpsManager.startLogging();
                    return;
                } else {
                    // Without GPS, state reaches 7, so the call after case 6 goes to updateFrame.
                    state++;
                }
            case 6:
                StringResources.getInstance().onResume();
                return;
            default:
                updateFrame();
                return;
        }
    }

    public void pauseApp() {
        paused = true;
        BacklightController.resetLight();
        notifyPaused();
    }

    public void startApp() {
        paused = false;
        // startApp is called again after every resume; this flag limits initialize to the first
        // call.
        if (!started) {
            started = true;
            initialize();
        }
    }

    public static void releaseResources() {
        AppConfig.initAll();
        RecordStorage.loadAll();
        // mainScreen is set only by initialize, so this method must run after it.
        mainScreen.startDownloads();
        GuiResources.refresh();
        UiFacade.hideOverlay();
        // This line can only turn the flag on, never off.
        AppConfig.hasGpsSupport |= RecordStorage.fontSize == 1;
        if (AppConfig.hasGpsSupport || AppConfig.isWinCE) {
            DeviceBridge.init();
        }

        // Failures in the backlight and SMS setup are swallowed so that the remaining steps still
        // run.
        try {
            BacklightController.init();
        } catch (Throwable e) {}

        UiFacade.restoreScreen();
        SoundManager.loadAudio();

        try {
            SmsThread.searchServers();
        } catch (Throwable e) {}

        if (RecordStorage.loginReady) {
            GpsManager.getInstance().update();
        }
    }
}
