package javax.microedition.lcdui;

/**
 * Stand-in for a phone maker's display extension (device model 901): native input method mode,
 * soft input panel, hardware cursor sprite, backlight state and system hooks. It keeps the state it
 * is given and reports it back; the emulator has no such hardware, so nothing else happens.
 */
public final class DisplayExt {
    private static int imeMode = -1;
    private static boolean softInputPanel;
    private static boolean spriteEnabled;
    private static Image spriteImage;
    private static int spriteHotX;
    private static int spriteHotY;
    private static int spriteX;
    private static int spriteY;

    private DisplayExt() {
    }

    /** Position of the slide or button that turns the screen: 0 is the normal position. */
    public static int getButtonPosition() {
        return 0;
    }

    public static int getImeMode() {
        return imeMode;
    }

    public static void setImeMode(int mode) {
        imeMode = mode;
    }

    /** Short label of an input mode, as the device shows it. */
    public static String getImeModeText(int mode) {
        switch (mode) {
            case 0:
                return "123";
            case 1:
                return "abc";
            case 2:
                return "Abc";
            case 3:
                return "ABC";
            default:
                return "";
        }
    }

    public static void resetIME() {
        imeMode = -1;
    }

    public static boolean getSoftInputPanel() {
        return softInputPanel;
    }

    public static void setSoftInputPanel(boolean shown) {
        softInputPanel = shown;
    }

    /** Maps a raw key code to its number key code; keys that are already digits stay as they are. */
    public static int getNumberKey(int keyCode) {
        return keyCode;
    }

    /** 0 while the backlight is off; the emulated screen is always lit. */
    public static int getLightState() {
        return 1;
    }

    public static void setSpriteEnable(boolean enabled) {
        spriteEnabled = enabled;
    }

    public static void setSpriteImage(Image image, int hotX, int hotY) {
        spriteImage = image;
        spriteHotX = hotX;
        spriteHotY = hotY;
    }

    public static void setSpritePos(int x, int y) {
        spriteX = x;
        spriteY = y;
    }

    /** Stops the device's own background tasks before the application takes over the screen. */
    public static void haltSystem() {
    }

    /** Whether the device offers add-on push start; the emulator does not. */
    public static boolean haveAddonPush() {
        return false;
    }
}
