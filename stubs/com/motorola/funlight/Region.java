package com.motorola.funlight;

/**
 * Stand-in for one light region of a phone maker's light region API: it keeps the color it is set to.
 */
public class Region {
    private final int id;
    private int color;

    Region(int id) {
        this.id = id;
    }

    public int setColor(int color) {
        this.color = color;
        return 0;
    }
}
