package app;

import org.microemu.app.Headless;

/**
 * Boots the phone inside the test JVM as the run command does (host.Launcher: properties,
 * schemes, stand-ins, descriptor), headless. One boot a JVM: surefire forks a JVM per test class.
 */
public final class Phone {
    private static boolean booted;

    private Phone() {
    }

    /** Starts the given MIDlet class on the large device with an in-memory RMS. */
    public static synchronized void boot(String midletClass) {
        if (booted) {
            return;
        }
        booted = true;
        try {
            host.Launcher.prepare();
            Headless.main(new String[] {"--appclassloader", "system", "--device",
                    "org/microemu/device/large/device.xml", "--propertiesjad", host.Launcher.descriptor(),
                    midletClass});
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The program itself, from its start. */
    public static void bootApp() {
        boot("app.CMidlet");
    }

    /** The app's MIDlet without its start: the classes under test run on a live device. */
    public static class Idle extends CMidlet {
        public void startApp() {
            instance = this;
            display = javax.microedition.lcdui.Display.getDisplay(this);
        }
    }

    public static void bootIdle() {
        boot(Idle.class.getName());
    }

    /** The idle MIDlet with the device read, the stores opened and loaded, and the strings in place. */
    public static void bootLoaded() {
        bootIdle();
        DeviceInfo.initDeviceInfo();
        Storage.initStores();
        Storage.loadAll();
        StringResources.refreshStrings();
    }

    /** Waits up to the given seconds for a condition the program reaches by itself. */
    public static boolean waitFor(long seconds, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Presses and releases a key as the keypad does (-6/-7 soft keys, -5 fire, -1..-4 arrows). */
    public static void key(int code) {
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess(CMidlet.instance).getDisplayAccess();
        d.keyPressed(code);
        d.keyReleased(code);
    }

    /** Presses the key until the screen changes (a first key after 10 s idle only wakes the light); returns the new screen. */
    public static app.UI.UiScreen press(int code) {
        Object before = screen();
        for (int i = 0; i < 3 && screen() == before; i++) {
            key(code);
            waitFor(2, () -> screen() != before);
        }
        return screen();
    }

    /** The screen on the app's canvas, null before the canvas exists. */
    public static app.UI.UiScreen screen() {
        return ScreenRouter.canvas == null ? null : ScreenRouter.getCurrentScreen();
    }

    /** Answers the shown dialog or form as a user who declines: the left soft key (No, Cancel), else the right one (OK). */
    public static void decline() {
        Object before = screen();
        for (int code : new int[] {-6, -6, -7, -7}) { // a first key after 10 s idle only wakes the light
            key(code);
            if (waitFor(2, () -> screen() != before)) {
                return;
            }
        }
    }

    private static boolean atMenu;

    /** The program from its start to the main menu, each of the start's dialogs and forms declined. */
    public static synchronized void bootToMenu() {
        if (atMenu) {
            return;
        }
        atMenu = true;
        bootApp();
        while (waitFor(60, () -> screen() instanceof app.UI.Dialog || screen() instanceof app.UI.Form2
                || screen() instanceof app.SCR.MainMenuScreen) && !(screen() instanceof app.SCR.MainMenuScreen)) {
            decline();
        }
    }
}
