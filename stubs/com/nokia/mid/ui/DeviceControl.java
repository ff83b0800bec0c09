package com.nokia.mid.ui;

/**
 * Stand-in for a phone maker's device control API: lights only. It keeps the level each light
 * is set to.
 */
public class DeviceControl {
    private static final int[] levels = new int[4];

    public static void setLights(int num, int level) {
        if (num >= 0 && num < levels.length) {
            levels[num] = level;
        }
    }
}
