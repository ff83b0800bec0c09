package com.motorola.multimedia;

/**
 * Stand-in for a phone maker's lighting API: backlight on and off. It keeps the state it is set to.
 */
public class Lighting {
    private static boolean backlight;

    public static void backlightOn() {
        backlight = true;
    }

    public static void backlightOff() {
        backlight = false;
    }
}
