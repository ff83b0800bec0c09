/*
 * Draws map symbols with integer math: a ringed arrow dot, a two-colored direction marker, thick
 * lines, polylines and a fixed outline shape in a box. Shapes are either tables of angle offsets
 * with radius percentages, projected around a center through Geodesy helpers, or percent
 * coordinates scaled into a box. fillPolygon then fills them with its scanline routine.
 */
package app;

import javax.microedition.lcdui.Graphics;
import math.Geodesy;

public final class Painter {

    /**
     * Draws a ring one pixel outside the radius, then an arrow from the B tables with its tip at
     * 85 percent of the radius toward angle; when active, the radius doubles (40 against 20 from
     * milsToPixels) and the arrow is drawn at a third of it.
     */
    public static void drawDot(Graphics g, int centerX, int centerY, int angle, int color, boolean active) {
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];
        int radius = getDotRadius(active);
        g.setColor(color);
        g.drawArc(centerX - radius - 1, centerY - radius - 1,
                (radius + 1) * 2, (radius + 1) * 2,
                0, 360);
        if (active) {
            radius /= 3;
        }
        projectPoints(offsetsB, radiusPercentsB, xPoints, yPoints, centerX, centerY, radius, angle);
        fillPolygon(g, xPoints, yPoints, 4, color, true);
    }

    /**
     * Draws thickness parallel one-pixel lines starting at -thickness/2, so thickness 4 uses
     * offsets -2 to 1. Lines mostly horizontal are shifted vertically, and the others
     * horizontally.
     */
    public static void drawThickLine(Graphics g, int thickness, int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int offset = -thickness / 2;
        if (dy == 0) {
            for (int i = 0; i < thickness; i++) {
                g.drawLine(x1, y1 + offset, x2, y2 + offset);
                offset++;
            }
        } else if (dx == 0) {
            for (int i = 0; i < thickness; i++) {
                g.drawLine(x1 + offset, y1, x2 + offset, y2);
                offset++;
            }
        } else if (Math.abs(dx) > Math.abs(dy)) {
            offset = -thickness / 2;
            for (int i = 0; i < thickness; i++) {
                g.drawLine(x1, y1 + offset, x2, y2 + offset);
                offset++;
            }
        } else {
            offset = -thickness / 2;
            for (int i = 0; i < thickness; i++) {
                g.drawLine(x1 + offset, y1, x2 + offset, y2);
                offset++;
            }
        }
    }

    /**
     * Projects one shape toward angle and one toward angle + 18000, then copies the second shape's
     * side points into the first. Both halves then share the same two side points, and the red
     * half toward angle meets the white half opposite along one base, each outlined in black.
     */
    public static void drawDualMarker(Graphics g, int centerX, int centerY, int radius, int angle) {
        int[] xPoints1 = new int[4];
        int[] yPoints1 = new int[4];
        int[] xPoints2 = new int[4];
        int[] yPoints2 = new int[4];
        projectPoints(offsetsA, radiusPercentsA, xPoints1, yPoints1, centerX, centerY, radius, angle);
        projectPoints(offsetsA, radiusPercentsA, xPoints2, yPoints2, centerX, centerY, radius, angle + 18000);
        xPoints1[1] = xPoints2[1];
        yPoints1[1] = yPoints2[1];
        xPoints1[2] = xPoints2[2];
        yPoints1[2] = yPoints2[2];
        fillPolygon(g, xPoints1, yPoints1, 4, 16711680, true);
        fillPolygon(g, xPoints2, yPoints2, 4, 16777215, true);
        drawPolyline(g, xPoints1, yPoints1, 4, 0, 0);
        drawPolyline(g, xPoints2, yPoints2, 4, 0, 0);
    }

    /**
     * Draws an open path: the last point is not joined back to the first.
     */
    public static void drawPolyline(Graphics g, int[] xPoints, int[] yPoints, int count, int color, int thickness) {
        int i;
        g.setColor(color);
        if (thickness > 1) {
            for (i = 0; i < count - 1; i++) {
                drawThickLine(g, thickness, xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
            }
        } else {
            for (i = 0; i < count - 1; i++) {
                g.drawLine(xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
            }
        }
    }

    /**
     * Scales the percent outline into the box and fills it; when flipY is true, a red 4-pixel
     * diagonal is added from lower left to upper right.
     */
    public static void drawLineGraph(Graphics g, int x, int y, int width, int height, int color, boolean flipY) {
        int[] scaledX = new int[graphXs.length];
        int[] scaledY = new int[graphXs.length];
        scalePoints(graphXs.length, graphXs, scaledX, x, width, false);
        scalePoints(graphYs.length, graphYs, scaledY, y, height, false);
        fillPolygon(g, scaledX, scaledY, graphXs.length, color, true);
        if (flipY) {
            g.setColor(16711680);
            drawThickLine(g, 4, x, y + height - 2, x + width, y + 2);
        }
    }

    /**
     * Maps a percentage into offset..offset+range with truncation: value 25, offset 10, range 200
     * give 60, or 160 inverted.
     */
    public static int scaleValue(int value, int offset, int range, boolean invert) {
        value = offset + range * value / 100;
        if (invert) {
            value = offset * 2 + range - value;
        }
        return value;
    }

    /**
     * Each point's radius is a rounded percentage: radius 12 at 33 percent gives (396 + 50) / 100
     * = 4. dy is subtracted because screen y grows downward.
     */
    public static int projectPoints(int[] angles, int[] radiusPct, int[] outX, int[] outY,
            int centerX, int centerY, int radius, int angle) {
        for (int i = 0; i < angles.length; i++) {
            int a = angle + angles[i];
            int r = (radius * radiusPct[i] + 50) / 100;
            int dx = Geodesy.longitudeOffset(a, r, false);
            int dy = Geodesy.longitudeDistance(a, r, false);
            outX[i] = centerX + dx;
            outY[i] = centerY - dy;
        }
        return angles.length;
    }

    /**
     * The +50 rounds to the nearest pixel; flip mirrors each point within the span.
     */
    public static void scalePoints(int count, int[] input, int[] output, int offset, int scale, boolean flip) {
        for (int i = 0; i < count; i++) {
            output[i] = offset + ((scale * input[i]) + 50) / 100;
        }
        if (flip) {
            for (int i = 0; i < count; i++) {
                output[i] = 2 * offset + scale - output[i];
            }
        }
    }

    // Scanline fill: intersects each row with the polygon edges and draws the spans between pairs.
    public static void fillPolygon(Graphics g, int[] xPoints, int[] yPoints, int count, int color, boolean outline) {
        // Only consecutive points form edges, so the outline closes only when the last point
        // repeats the first, as the shape tables do.
        if (count < 2) {
            return;
        }
        g.setColor(color);
        int[] intersections = new int[count * 2];
        int minY = yPoints[0];
        int maxY = yPoints[0];
        int i;
        for (i = 1; i < count; i++) {
            if (minY > yPoints[i]) {
                minY = yPoints[i];
            }
            if (maxY < yPoints[i]) {
                maxY = yPoints[i];
            }
        }

        // Rows run from minY up to but not including maxY.
        for (int y = minY; y < maxY; y++) {
            int n = 0;
            for (i = 1; i < count; i++) {
                int x1 = xPoints[i - 1];
                int y1 = yPoints[i - 1];
                int x2 = xPoints[i];
                int y2 = yPoints[i];
                int yMin = Math.min(y1, y2);
                int yMax = Math.max(y1, y2);
                if (yMin > y || yMax < y) {
                    continue;
                }
                if (x1 != x2 || y1 != y2) {
                    // Horizontal edges are skipped, and an edge's larger-y end is excluded, so a
                    // vertex shared by two edges is counted once.
                    if (y1 != y2 && yMax != y) {
                        if (x2 == x1) {
                            intersections[n++] = x2;
                        } else {
                            int dX = x2 - x1;
                            int dY = y2 - y1;
                            // Computes x2 + (y - y2) * dX / dY with values scaled by 1000; for the
                            // edge (0,0)-(10,10) at y 5 this gives 5.
                            int numerator = y * 1000 - (y2 * 1000 - x2 * 1000 * dY / dX);
                            int denominator = dY * 1000;
                            intersections[n++] = numerator * dX / denominator;
                        }
                    }
                }
            }

            for (i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    if (intersections[i] > intersections[j]) {
                        int temp = intersections[j];
                        intersections[j] = intersections[i];
                        intersections[i] = temp;
                    }
                }
            }

            // Spans are drawn between pairs of sorted crossings, so an odd last crossing is left
            // without a partner.
            for (i = 1; i < n; i += 2) {
                g.drawLine(intersections[i - 1], y, intersections[i], y);
            }
        }

        if (outline) {
            for (i = 0; i < count - 1; i++) {
                g.drawLine(xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
            }
        }
    }

    private static int getDotRadius(boolean active) {
        return GuiResources.milsToPixels(active ? 40 : 20);
    }

    /**
     * The A tables give a tip and end point at full radius and two side points at a third of it, a
     * quarter turn either side.
     */
    private static final int[] offsetsA = {0, 9000, -9000, 0};
    private static final int[] radiusPercentsA = {100, 33, 33, 100};
    private static final int[] offsetsB = {0, 14000, -14000, 0};
    private static final int[] radiusPercentsB = {85, 80, 80, 85};
    /**
     * The outline ends on its first point so fillPolygon sees a closed shape.
     */
    private static final int[] graphXs = {20, 40, 40, 80, 80, 40, 40, 20, 20};
    private static final int[] graphYs = {20, 20, 40, 0, 100, 60, 80, 80, 20};
}
