/*
 * Draws navigation signs onto a MIDP Graphics. drawSymbol stores the stroke and fill colours in
 * fields and then sends each icon id to one of three paths: a labelled vector symbol, a dial drawn
 * from the item's angles, or a plain vector symbol read from "/res/symbols.dat". That file is
 * loaded on first use and cached. The helpers read the colour fields and reuse the two 16-slot
 * point arrays, which every drawing call overwrites. drawArrow uses its own fixed angle and size
 * tables and needs no resource file.
 */
package map.NAV;

import game.DrawUtil;
import game.GuiResources;
import game.RecordStorage;
import game.IO.ServerRequest;
import game.UI.BitmapText;
import math.GeoMath;

import javax.microedition.lcdui.Graphics;

public final class SignRenderer {
    /**
     * Set from byte 8 of the loaded data. A value of zero or less makes every drawSymbolFromData
     * call return false.
     */
    public int symbolCount;
    private int fillColor = 0x00FFFFFF;
    private int strokeColor = 0;
    /**
     * Stays null if loading fails, so each later call tries the load again.
     */
    private byte[] symbolData;
    /**
     * Scratch vertex buffers. Polygon records write vertexCount entries into them, so a shape in
     * the data can have at most 16 vertices.
     */
    private int[] xPoints = new int[16];
    private int[] yPoints = new int[16];
    /**
     * Each of the two arrow tables has eight entries. drawArrow uses normalAngles.length as the
     * vertex count for both, so the two table sets must stay the same length.
     */
    private static final int[] normalAngles = {0, 4500, 2500, 16500, -16500, -2500, -4500, 0};
    private static final int[] normalSizes = {100, 60, 50, 80, 80, 50, 60, 100};
    private static final int[] altAngles = {0, 5000, 1100, 16900, -16900, -1100, -5000, 0};
    private static final int[] altSizes = {100, 61, 51, 51, 51, 51, 61, 100};

    /**
     * Restores black stroke and white fill, the same values the fields start with.
     */
    public final void reset() {
        strokeColor = 0;
        fillColor = 0x00FFFFFF;
    }

    /**
     * The narrow flag chooses the alternate table pair. The arrow is drawn as an outline in the
     * given colour, and fill is reset to white for later calls. Always returns true.
     */
    public final boolean drawArrow(Graphics g, boolean narrow, int angle, int cx, int cy, int size, int color) {
        strokeColor = color;
        fillColor = 0x00FFFFFF;
        if (narrow) {
            DrawUtil.computeArrowPoints(altAngles, altSizes, xPoints, yPoints, cx, cy, size, angle);
        } else {
            DrawUtil.computeArrowPoints(normalAngles, normalSizes, xPoints, yPoints, cx, cy, size, angle);
        }
        DrawUtil.drawPolygon(g, xPoints, yPoints, normalAngles.length, strokeColor, false);
        return true;
    }

    /**
     * Masking with 0xC keeps only bits 2 and 3 of transform, giving 0, 4, 8 or 12. Only 4 and 8
     * change the horizontal alignment in drawSymbolFromData.
     */
    public final boolean drawSymbol(Graphics g, int iconId, NavItem item, int x, int y, int w, int h, int anchor, int strokeColor, int fillColor, int transform, int mode) {
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        int halign = transform & 0xC;
        switch (iconId) {
            case 17:
            case 20:
            case 25:
            case 28:
            case 48:
            case 49:
            case 55:
            case 56:
                return drawDialLabels(g, iconId, item, x, y, w, h, anchor, halign, mode);
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                return drawDial(g, iconId, item, x, y, w, h, anchor, mode);
            default:
                return drawSymbolFromData(g, -1, iconId, item, x, y, w, h, halign, mode);
        }
    }

    /**
     * Returns false without an item. Icon ids 35, 36 and 34 preset the exit angle to 90, 180 and
     * 270. Id 37 forces a full ring. Id 33 takes item.angle.
     */
    private boolean drawDial(Graphics g, int iconId, NavItem item, int x, int y, int w, int h, int anchor, int mode) {
        int angle = 0;
        boolean forceFull = false;
        boolean hasPreset = false;
        int dx = 0;
        int dy = 0;
        if (item == null) {
            return false;
        }
        switch (iconId) {
            case 35:
                hasPreset = true;
                angle = 90;
                break;
            case 36:
                hasPreset = true;
                angle = 180;
                break;
            case 34:
                hasPreset = true;
                angle = 270;
                break;
            case 37:
                forceFull = true;
                break;
            default:
                angle = item.angle;
                break;
        }
        int outerRadius;
        int armLength;
        int dialRadius;
        // In mode 2, w=100 gives a dial radius of 22, an arm length of 50 and a ring
        // half-thickness of 8. The centre then moves away from the exit side: angle 90 gives
        // dx=-22, and angle 180 moves it down by 11. Other modes with w=100 give 18, 40 and 6 and
        // no shift.
        if (mode == 2) {
            dialRadius = (w * 22) / 100;
            armLength = (w * 50) / 100;
            outerRadius = (w * 8) / 100;
            if (angle < 180) {
                dx = -dialRadius;
            } else if (angle > 180) {
                dx = dialRadius;
            } else {
                dy = dialRadius / 2;
            }
        } else {
            dialRadius = (w * 18) / 100;
            armLength = (w * 40) / 100;
            outerRadius = (w * 6) / 100;
        }
        // These are the ring's inner and outer radii. With w=100 outside mode 2 they are 12 and
        // 24.
        int innerRadius = dialRadius - outerRadius;
        int outer = dialRadius + outerRadius;
        int halfWidth = outerRadius;
        int centerX = x + (w / 2) + dx;
        int centerY = y + (h / 2) + dy;
        for (int pass = 0; pass < 2; pass++) {
            if (pass != 0) {
                // Index -2 draws the entry arm at 0, index -1 draws the exit arm at the item's
                // angle, and the remaining indices draw each of item.turnAngles. A null array
                // leaves just the two main arms.
                for (int turnIndex = -2; turnIndex < (item.turnAngles != null ? item.turnAngles.length : 0); turnIndex++) {
                    int turnAngle;
                    switch (turnIndex) {
                        case -2:
                            turnAngle = 0;
                            break;
                        case -1:
                            turnAngle = angle;
                            break;
                        default:
                            turnAngle = item.turnAngles[turnIndex];
                            break;
                    }
                    // Converts degrees into the angle passed to GeoMath as 9000 minus degrees
                    // times 100, so 0 becomes 9000 and 90 becomes 0.
                    int baseAngle = 9000 - (turnAngle * 100);
                    int x0 = centerX;
                    int y0 = centerY;
                    int x1 = centerX + GeoMath.cosineScaled(baseAngle, armLength, false);
                    int y1 = centerY + GeoMath.sineScaled(baseAngle, armLength, false);
                    // (nx, ny) is a sideways offset of length halfWidth. The five points trace a
                    // rectangle of width 2*halfWidth along the arm, and point 4 repeats point 0 to
                    // close it.
                    int nx = -GeoMath.sineScaled(baseAngle, halfWidth, false);
                    int ny = GeoMath.cosineScaled(baseAngle, halfWidth, false);
                    xPoints[0] = x0 - nx;
                    yPoints[0] = y0 - ny;
                    xPoints[1] = x1 - nx;
                    yPoints[1] = y1 - ny;
                    xPoints[2] = x1 + nx;
                    yPoints[2] = y1 + ny;
                    xPoints[3] = x0 + nx;
                    yPoints[3] = y0 + ny;
                    xPoints[4] = x0 - nx;
                    yPoints[4] = y0 - ny;
                    // The two main arms and the other turn arms are passed different mode
                    // arguments to DrawUtil.drawPolygon.
                    if (turnIndex < 0) {
                        DrawUtil.drawPolygon(g, xPoints, yPoints, 5, strokeColor, false);
                    } else {
                        DrawUtil.drawPolygon(g, xPoints, yPoints, 5, strokeColor, 2);
                    }
                    // The exit arm gets a head. Two points sit three half-widths to either side of
                    // the arm's end, the middle point sits three half-widths beyond it along the
                    // arm, and the fourth point closes the outline.
                    if (turnIndex == -1) {
                        int dnx = nx * 3;
                        int dny = ny * 3;
                        xPoints[0] = x1 - dnx;
                        yPoints[0] = y1 - dny;
                        xPoints[1] = x1 + dny;
                        yPoints[1] = y1 - dnx;
                        xPoints[2] = x1 + dnx;
                        yPoints[2] = y1 + dny;
                        xPoints[3] = x1 - dnx;
                        yPoints[3] = y1 - dny;
                        DrawUtil.drawPolygon(g, xPoints, yPoints, 4, strokeColor, false);
                    }
                }
                if (pass == 0) {
                    g.setColor(fillColor);
                    g.fillArc(centerX - outer, centerY - outer, outer * 2, outer * 2, 0, 360);
                }
            }
        }
        // An exit angle of 0, or icon 37, is drawn as a full 360-degree sector.
        if (angle == 0 || forceFull) {
            angle = 360;
        }
        g.setColor(strokeColor);
        // The sector starts at -90. With isClockwise, the extent becomes negative, so angle 90
        // gives -270.
        g.fillArc(centerX - outer - 1, centerY - outer - 1, (outer * 2) + 2, (outer * 2) + 2, -90, item.isClockwise ? -(360 - angle) : angle);
        g.setColor(fillColor);
        // Painting the inner disc in the fill colour leaves only the band between the two radii
        // coloured. The two drawArc calls then outline both circles.
        g.fillArc(centerX - innerRadius + 1, centerY - innerRadius + 1, (innerRadius * 2) - 1, (innerRadius * 2) - 1, 0, 360);
        g.setColor(strokeColor);
        g.drawArc(centerX - outer, centerY - outer, outer * 2, outer * 2, 0, 360);
        g.setColor(strokeColor);
        g.drawArc(centerX - innerRadius, centerY - innerRadius, innerRadius * 2, innerRadius * 2, 0, 360);
        // Writes item.iconId as text ending 1 pixel left of anchor, and also w/7 further left in
        // the default case. Mode 2 draws no number.
        String value = "" + item.iconId;
        switch (mode) {
            case 1: {
                BitmapText font = GuiResources.getUiItem(0);
                font.drawString(g, value, anchor - font.measureString(value) - 1, y + 1, 20);
                break;
            }
            case 2:
                break;
            default: {
                BitmapText font = GuiResources.getUiItem(5);
                font.drawString(g, value, anchor - font.measureString(value) - 1 - w / 7, y + 1, 20);
                break;
            }
        }
        return true;
    }

    /**
     * Always returns true, even if the base symbol fails to draw. The counts are added only when
     * item is non-null, RecordStorage.invertAxis is set and mode is 0.
     */
    private boolean drawDialLabels(Graphics g, int iconId, NavItem item, int x, int y, int w, int h, int anchor, int halign, int mode) {
        drawSymbolFromData(g, -1, iconId, item, x, y, w, h, halign, mode);
        if (item == null) return true;
        boolean invertAxis = RecordStorage.invertAxis;
        if (!invertAxis) return true;
        if (mode != 0) return true;
        BitmapText font = GuiResources.getUiItem(8);
        int fontHeight = font.getLineHeight();
        int signalCount = item.signalCount;
        int leftCount = item.leftCount;
        int crossCount = item.crossCount;
        // When all three counts are 1 or less, no counts are drawn.
        if (signalCount <= 1) {
            if (leftCount <= 1) {
                if (crossCount <= 1) {
                    return true;
                }
            }
        }
        // The left count ends at the box's left edge, clamped so it starts no lower than 0. It
        // sits 5% of the height above the top, so h=40 gives y-2.
        if (leftCount != 0) {
            String leftText = "" + leftCount;
            int lx = x + (w * 0) / 100 - font.measureString(leftText);
            int ly = y + (h * -5) / 100;
            if (lx < 0) {
                lx = 0;
            }
            font.drawString(g, leftText, lx, ly, 20);
        }
        // The cross count starts at the box's right edge but never to the right of anchor.
        if (crossCount != 0) {
            String crossText = "" + crossCount;
            int rx = x + (w * 100) / 100;
            int ry = y + (h * -5) / 100;
            if (rx > anchor) {
                rx = anchor;
            }
            font.drawString(g, crossText, rx, ry, 20);
        }
        // The trailing space adds to the measured width, so the text ends a space short of 38% of
        // the width. Its bottom lands at 95% of the height.
        if (signalCount != 0) {
            String signalText = signalCount + " ";
            int sx = x + ((w * 38) / 100) - font.measureString(signalText);
            int sy = y + ((h * 95) / 100) - fontHeight;
            font.drawString(g, signalText, sx, sy, 20);
        }
        return true;
    }

    /**
     * The layout read here is byte 8 for the entry count, then a table from byte 16 of six-byte
     * entries: a u16 icon id, a variant byte, a mirror byte and a u16 offset into the shape data
     * after the table. A non-negative index picks an entry directly, and otherwise a search runs.
     */
    public final boolean drawSymbolFromData(Graphics g, int index, int iconId, NavItem item, int x, int y, int w, int h, int halign, int mode) {
        if (symbolData == null) {
            byte[] data = ServerRequest.readResource("/res/symbols.dat");
            symbolData = data;
            if (data == null) {
                return false;
            }
            symbolCount = symbolData[8];
        }
        if (symbolCount <= 0) {
            return false;
        }
        byte[] data = symbolData;
        // the symbol table starts at byte 16 with 6 bytes per entry
        int entry;
        if (index < 0) {
            // The variant comes from item.symbolType, or 0 without an item. Mode 2 folds variants
            // below 10 into variant 0.
            int iconTypeIndex = item != null ? item.symbolType : 0;
            if (mode == 2) {
                if (iconTypeIndex < 10) {
                    iconTypeIndex = 0;
                }
            }
            entry = 16;
            int i;
            for (i = 0; i < symbolCount; i++, entry += 6) {
                if (ServerRequest.readUnsignedShort(data, entry + 0) == iconId && data[entry + 2] == iconTypeIndex) {
                    break;
                }
            }
            // If the exact variant is missing, variant 0 of the same icon is tried. If that also
            // fails, the first table entry is drawn.
            if (i >= symbolCount && iconTypeIndex != 0) {
                // fall back to the default variant of the icon
                entry = 16;
                for (i = 0; i < symbolCount; i++, entry += 6) {
                    if (ServerRequest.readUnsignedShort(data, entry + 0) == iconId && data[entry + 2] == 0) {
                        break;
                    }
                }
            }
            if (i >= symbolCount) {
                entry = 16;
            }
        } else {
            if (index >= symbolCount) {
                return false;
            }
            entry = 16 + (index * 6);
        }
        boolean mirror = data[entry + 3] != 0;
        // Shape data begins right after the table. With 10 entries it starts at byte 76, and the
        // entry's stored offset is added to that.
        int offset = 16 + (6 * symbolCount) + ServerRequest.readUnsignedShort(data, entry + 4);
        // A shape count follows, then two x,y byte pairs. Only their x values are used here, for
        // alignment.
        byte shapeCount = data[offset++];
        xPoints[0] = data[offset++];
        yPoints[0] = data[offset++];
        xPoints[1] = data[offset++];
        yPoints[1] = data[offset++];
        // After the x values are scaled and sorted so xPoints[0] is the left edge, halign 4 moves
        // the symbol's left extent onto x, and halign 8 moves its right extent onto x+w.
        if (halign != 0) {
            DrawUtil.scaleCoords(2, xPoints, xPoints, 0, w, mirror);
            if (xPoints[1] < xPoints[0]) {
                int temp = xPoints[0];
                xPoints[0] = xPoints[1];
                xPoints[1] = temp;
            }
            if (halign == 4) {
                x -= xPoints[0];
            }
            if (halign == 8) {
                x = (x + w) - xPoints[1];
            }
        }
        for (int j = 0; j < shapeCount; j++) {
            byte type;
            int color;
            // When bits 16 and 64 are both clear, a 24-bit colour follows inline. Bit 64 selects
            // the fill colour, and bit 16 alone selects the stroke colour.
            if (((type = data[offset++]) & 80) == 0) {
                color = ServerRequest.readInt24BE(data, offset);
                offset += 3;
            } else {
                if ((type & 64) == 0) {
                    color = strokeColor;
                } else {
                    color = fillColor;
                }
            }
            // Bit 32 keeps a shape unmirrored even in a mirrored symbol.
            boolean mirrorCoords = false;
            if (mirror) {
                if ((type & 32) == 0) {
                    mirrorCoords = true;
                }
            }
            // This byte is read for every shape so the offset stays aligned, though arc records do
            // not use it.
            byte filled = data[offset++];
            // Low bits equal to 1 mark an eight-byte arc record, and any other value marks a
            // polygon with a count and x,y byte pairs. Bit 4 makes the polygon an outline whatever
            // the filled byte says.
            if ((type & 3) != 1) {
                byte vertexCount = data[offset++];
                for (int i = 0; i < vertexCount; i++) {
                    xPoints[i] = data[offset++];
                    yPoints[i] = data[offset++];
                }
                // Only the x coordinates take the mirror flag, so mirroring flips the shape
                // horizontally.
                DrawUtil.scaleCoords(vertexCount, xPoints, xPoints, x, w, mirrorCoords);
                DrawUtil.scaleCoords(vertexCount, yPoints, yPoints, y, h, false);
                if ((type & 4) != 0) {
                    DrawUtil.drawPolygon(g, xPoints, yPoints, vertexCount, color, false);
                } else {
                    DrawUtil.drawPolygon(g, xPoints, yPoints, vertexCount, color, filled);
                }
            } else {
                int cx = DrawUtil.scaleValue(data[offset + 0], x, w, false);
                int cy = DrawUtil.scaleValue(data[offset + 1], y, h, false);
                int rx = DrawUtil.scaleValue(data[offset + 2], 0, w, false);
                int ry = DrawUtil.scaleValue(data[offset + 3], 0, h, false);
                int ix = DrawUtil.scaleValue(data[offset + 4], 0, w, false);
                int iy = DrawUtil.scaleValue(data[offset + 5], 0, h, false);
                // Angles are stored as unsigned bytes in units of 2 degrees, so a byte of 45 gives
                // 90. Mirroring maps each angle a to 180-a.
                int startAngle = (data[offset + 6] & 255) * 2;
                int endAngle = (data[offset + 7] & 255) * 2;
                if (mirrorCoords) {
                    startAngle = 180 - startAngle;
                    endAngle = 180 - endAngle;
                }
                offset += 8;
                g.setColor(color);
                g.fillArc(cx - rx, cy - ry, rx * 2, ry * 2, -startAngle, endAngle - startAngle);
                // A positive inner x radius repaints the middle of the sector in the fill colour,
                // leaving a ring segment.
                if (ix > 0) {
                    g.setColor(fillColor);
                    g.fillArc(cx - ix, cy - iy, ix * 2, iy * 2, -startAngle, endAngle - startAngle);
                }
            }
        }
        return true;
    }
}
