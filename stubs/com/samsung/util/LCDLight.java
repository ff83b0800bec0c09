package com.samsung.util;

/**
 * Stand-in for a phone maker's display light API: on for a number of seconds, or off. It keeps the
 * state it is set to.
 */
public class LCDLight {
    private static boolean lit;
    private static int seconds;

    public static void on(int duration) {
        lit = true;
        seconds = duration;
    }

    public static void off() {
        lit = false;
        seconds = 0;
    }
}
