package app;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator headless inside the test JVM (one boot a JVM: surefire forks a JVM per
 * test class), with the descriptor the run command uses.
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
        Headless.main(new String[] {"--appclassloader", "system", "--device",
                "org/microemu/device/large/device.xml", midletClass});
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
}
