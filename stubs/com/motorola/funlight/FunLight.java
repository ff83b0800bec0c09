package com.motorola.funlight;

/**
 * Stand-in for a phone maker's light region API: numbered light regions, each holding a color.
 */
public class FunLight {
    private static final Region[] regions = new Region[8];

    /** Region 1 is the display backlight; the others are decorative lights. */
    public static synchronized Region getRegion(int id) {
        if (id < 0 || id >= regions.length) {
            return null;
        }
        if (regions[id] == null) {
            regions[id] = new Region(id);
        }
        return regions[id];
    }
}
