/*
 * Stand-in for n4asys.CNativeVecImage, the native vector-map renderer that one phone model
 * (device model 901) carries in its firmware: only the members VectorMapView calls.
 * This host has no such renderer, so each drawing or lookup call declines (false, -1, no
 * selection) and VectorMapView takes its own Java drawing path, as it does on other phones.
 * The work buffer the caller hands in keeps the selection state: byte 0 is 1 while a road is
 * selected.
 */
package n4asys;

import javax.microedition.lcdui.Graphics;

public final class CNativeVecImage {

    private CNativeVecImage() {
    }

    /** Renders the map data; false when nothing was drawn. bands receives the 5 band ranges. */
    public static boolean drawImage(byte[] work, Graphics g, int[] bands, byte[] data, int offset, int length,
            int originX, int originY, int width, int height, int zoom, int options, int lineColor, int lineWidth) {
        for (int i = 0; i < bands.length; i++) {
            bands[i] = 0;
        }
        return false;
    }

    /** Draws the selected road; false when none is selected. */
    public static boolean drawHighlight(byte[] work, Graphics g, byte[] data, int originX, int originY) {
        return work != null && work.length > 0 && work[0] == 1;
    }

    public static void clearSelection(byte[] work) {
        if (work != null && work.length > 0) {
            work[0] = 0;
        }
    }

    /** Squared distance from the point to the nearest road; -1 when there is none. */
    public static int getLeidingDistanceSqAtPt(byte[] work, byte[] data, int originX, int originY, int x, int y) {
        return -1;
    }

    /** Selects the road at the point; false when there is none. */
    public static boolean selectRoadAtPt(byte[] work, byte[] data, int originX, int originY, int x, int y) {
        clearSelection(work);
        return false;
    }

    public static String getSelectStreet(byte[] work) {
        return "";
    }

    public static String getSelectStadsdeel(byte[] work) {
        return "";
    }

    public static String getSelectCity(byte[] work) {
        return "";
    }
}
