/*
 * Provides integer-only drawing helpers. drawPolyline and drawThickLine widen lines by repeating
 * one-pixel lines at offsets across the dominant axis. computeOffsets turns angle offsets and
 * percentage lengths into points around a centre through GeoMath, and fillPolygon fills those
 * points with a scanline pass; drawTrack builds its marker this way. scaleValue and
 * computeScaledValues map percentage values onto a screen range, optionally mirrored.
 */
package game;

import javax.microedition.lcdui.Graphics;
import math.GeoMath;

/**
 * Drawing helpers for thick lines and simple polygons.
 */
public final class DrawUtil {

    /**
     * Added to the heading as angle offsets; the first and last are equal, so the marker's path
     * starts and ends on the same point and fillPolygon sees a closed outline.
     */
    private static final int[] xOffsets =
        new int[] {0, 14000, -14000, 0};

    /**
     * Percent of the radius for each point; with radius 8 the 100% points lie 8 pixels out and the
     * 85% points lie 7 out, since (8*85+50)/100 is 7.
     */
    private static final int[] yScales =
        new int[] {100, 85, 85, 100};

    /**
     * Draws a thick line by offsetting along a perpendicular axis.
     *
     * @param g       graphics context
     * @param thickness line thickness in pixels
     * @param x1      start X
     * @param y1      start Y
     * @param x2      end X
     * @param y2      end Y
     */
    public static void drawThickLine(Graphics g, int thickness, int x1, int y1,
                                     int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Offsets run upward from -thickness/2, so thickness 3 draws at -1, 0 and 1, and thickness
        // 4 at -2 through 1; zero or negative thickness draws nothing.
        int offset = -thickness / 2;

        // A horizontal line is widened vertically and a vertical one horizontally.
        if (dy == 0) {
            for (int i = 0; i < thickness; i++) {
                g.drawLine(x1, (y1 + offset), x2, (y2 + offset));
                offset++;
            }
            return;
        }

        if (dx == 0) {
            for (int i = 0; i < thickness; i++) {
                g.drawLine((x1 + offset), y1, (x2 + offset), y2);
                offset++;
            }
            return;
        }

        // Offset along the dominant axis to keep the line visually consistent.
        if (Math.abs(dx) > Math.abs(dy)) {
            offset = -thickness / 2;
            for (int i = 0; i < thickness; i++) {
                g.drawLine(x1, (y1 + offset), x2, (y2 + offset));
                offset++;
            }
            return;
        }

        // Steep lines, where |dy| is at least |dx|, are widened horizontally.
        offset = -thickness / 2;
        for (int i = 0; i < thickness; i++) {
            g.drawLine((x1 + offset), y1, (x2 + offset), y2);
            offset++;
        }
    }

    /**
     * Draws a small filled marker rotated by the heading.
     *
     * @param g        graphics context
     * @param x        center X
     * @param y        center Y
     * @param heading  base heading
     * @param fillColor fill color
     */
    public static void drawTrack(Graphics g, int x, int y, int heading,
                                 int fillColor) {
        int[] pointsX = new int[4];
        int[] pointsY = new int[4];
        // Radius 8 and the fixed tables give a four-point path whose full-length points lie along
        // the heading.
        computeOffsets(xOffsets, yScales, pointsX, pointsY, x, y, 8, heading);
        // addEdges true draws the outline on top of the fill.
        fillPolygon(g, pointsX, pointsY, xOffsets.length, fillColor, true);
    }

    /**
     * Draws a polyline, using thick lines when width is greater than one.
     *
     * @param g         graphics context
     * @param pointsX   X coordinates
     * @param pointsY   Y coordinates
     * @param count     number of points
     * @param color     draw color
     * @param thickness line thickness
     */
    public static void drawPolyline(Graphics g, int[] pointsX, int[] pointsY,
                                    int count, int color, int thickness) {
        g.setColor(color);
        // Both branches join consecutive points only; a count below 2 draws nothing.
        if (thickness > 1) {
            for (int i = 0; i < count - 1; i++) {
                drawThickLine(g, thickness, pointsX[i], pointsY[i], pointsX[i +
                    1], pointsY[i + 1]);
            }
        } else {
            for (int i = 0; i < count - 1; i++) {
                g.drawLine(pointsX[i], pointsY[i], pointsX[i + 1], pointsY[i +
                    1]);
            }
        }
    }

    /**
     * Scales a value into screen space.
     *
     * @param value  source value
     * @param center center position
     * @param scale  scale factor
     * @param invert true to invert around center
     * @return scaled value
     */
    public static int scaleValue(int value, int center, int scale,
                                 boolean invert) {
        // Integer division truncates; value 25, center 10 and scale 40 give 20.
        int scaled = center + scale * value / 100;
        if (invert) {
            // Reflects around center + scale/2: the 20 above becomes 2*10+40-20 = 40.
            scaled = 2 * center + scale - scaled;
        }
        return scaled;
    }

    /**
     * Computes points around a base position from angle offsets and
     * percentage-scaled lengths.
     * @param angleDeltas angle offsets added to the heading
     * @param scale length of each point in percent of the radius
     * @param outX receives the X coordinates
     * @param outY receives the Y coordinates
     * @param baseX base X
     * @param baseY base Y
     * @param radius full length
     * @param heading base heading
     * @return number of points written
     */
    public static int computeOffsets(int[] angleDeltas, int[] scale,
                                     int[] outX,
                                     int[] outY, int baseX, int baseY, int
                                         radius,
                                     int heading) {

        for (int i = 0; i < angleDeltas.length; i++) {
            int angle = heading + angleDeltas[i];
            // Percentage scaling rounded to the nearest integer
            int length = ((radius * scale[i]) + 50) / 100;
            int dx = GeoMath.cosineScaled(angle, length, false);
            int dy = GeoMath.sineScaled(angle, length, false);
            // X increases right; Y is inverted on screen.
            outX[i] = baseX + dx;
            outY[i] = baseY - dy;
        }
        return angleDeltas.length;
    }

    /**
     * Scales percentage values around a center, optionally mirrored.
     * @param count number of values
     * @param values source values in percent
     * @param out receives the scaled values
     * @param center center position
     * @param scale scale factor
     * @param invert true to mirror around the center
     */
    public static void computeScaledValues(int count, int[] values, int[] out,
                                           int center, int scale,
                                           boolean invert) {
        for (int i = 0; i < count; i++) {
            // Unlike scaleValue this rounds to the nearest value; scale 40 and value 33 add
            // (1320+50)/100 = 13 to center.
            out[i] = center + (scale * values[i] + 50) / 100;
        }
        if (invert) {
            for (int i = 0; i < count; i++) {
                out[i] = 2 * center + scale - out[i];
            }
        }
    }

    /**
     * Draws a filled polygon.
     *
     * @param g        graphics context
     * @param pointsX  X coordinates
     * @param pointsY  Y coordinates
     * @param count    number of points
     * @param color    fill color
     * @param addEdges true to draw outline edges
     */
    public static void fillPolygon(Graphics g, int[] pointsX, int[] pointsY,
                                   int count,
                                   int color, boolean addEdges) {
        // Fewer than two points draw nothing.
        if (count < 2) {
            return;
        }
        g.setColor(color);

        // Each edge adds at most one crossing per row, so 2*count leaves ample room.
        int[] intersections = new int[2 * count];
        int minY = pointsY[0];
        int maxY = pointsY[0];

        for (int i = 1; i < count; i++) {
            if (minY > pointsY[i]) {
                minY = pointsY[i];
            }
            if (maxY < pointsY[i]) {
                maxY = pointsY[i];
            }
        }

        // Rows run from minY up to but not including maxY, so the bottom row is covered only by
        // the outline when addEdges is true.
        for (int row = minY; row < maxY; row++) {
            int num_intersections = 0;
            // Collect edge intersections for the current scanline.
            for (int k = 1; k < count; k++) {
                // Edges join consecutive points only; the polygon is closed only when the caller
                // repeats the first point at the end, as drawTrack does.
                int x1 = pointsX[k - 1];
                int y1 = pointsY[k - 1];
                int x2 = pointsX[k];
                int y2 = pointsY[k];
                int mn = Math.min(y2, y1);
                int mx = Math.max(y2, y1);

                if (mn > row || mx < row) {
                    continue;
                }
                if (x1 == x2 && y1 == y2) {
                    continue;
                }
                // Horizontal edges never add crossings; their rows are bounded by the neighbouring
                // edges.
                if (y1 == y2) {
                    continue;
                }
                // An edge counts its lower-y end but not its higher-y end, so a vertex the outline
                // passes through is counted once.
                if (mx == row) {
                    continue;
                }

                if (x2 == x1) {
                    intersections[num_intersections++] = x2;
                } else {
                    // The crossing x is computed in thousandths to limit rounding loss; edge
                    // (0,0)-(10,10) at row 5 gives 5.
                    int dx = x2 - x1;
                    int dy = y2 - y1;
                    intersections[num_intersections++] = (1000 * row - (1000 *
                        y2 -
                        1000 * x2 * dy / dx)) * dx / (dy * 1000);
                }
            }

            // Sort intersections to pair spans.
            for (int i = 0; i < num_intersections; i++) {
                for (int j = i + 1; j < num_intersections; j++) {
                    if (intersections[i] > intersections[j]) {
                        int tmpX = intersections[j];
                        intersections[j] = intersections[i];
                        intersections[i] = tmpX;
                    }
                }
            }

            // Sorted crossings are paired into inside spans, first to second and third to fourth;
            // an odd leftover is ignored.
            for (int i = 1; i < num_intersections; i += 2) {
                int startX = intersections[i - 1];
                int endX = intersections[i];
                g.drawLine(startX, row, endX, row);
            }
        }

        if (addEdges) {
            // The outline follows the same open path as the fill.
            for (int n = 0; n < count - 1; n++) {
                g.drawLine(pointsX[n], pointsY[n], pointsX[n + 1], pointsY[n +
                    1]);
            }
        }
    }
}
