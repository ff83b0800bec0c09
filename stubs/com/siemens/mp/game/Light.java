package com.siemens.mp.game;

/**
 * Stand-in for a phone maker's game light API: backlight on and off. It keeps the state it is set to.
 */
public class Light {
    private static boolean lit;

    public static void setLightOn() {
        lit = true;
    }

    public static void setLightOff() {
        lit = false;
    }
}
