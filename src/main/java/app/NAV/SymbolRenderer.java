/*
 * Draws map symbols onto a MIDP Graphics, mostly from a vector table in /res/symbols.dat that
 * loadData reads once into static fields. drawSymbol is the entry point: it routes an icon id to
 * the pennant, to drawCounts or drawLabels (which draw the table symbol and then numbers beside
 * it), to drawSector (which draws a heading ring), or straight to drawSymbolData. drawSymbolData
 * finds a table entry by type and status, scales its byte coordinates to the target box, applies
 * alignment and a bottom limit, and paints polygons, polylines and arcs. Drawing shares the
 * xPoints and yPoints scratch buffers of the one instance from getInstance, so calls must not
 * overlap.
 */
package app.NAV;

import app.DeviceInfo;
import app.GuiResources;
import app.IO.HttpTransfer;
import app.Painter;
import app.UI.BitmapFont;
import math.Geodesy;
import math.Offset;

import javax.microedition.lcdui.Graphics;

public final class SymbolRenderer {
    /**
     * Two 8-entry point sets for drawAngleSet, each passed with its size table to
     * Painter.projectPoints; all four arrays have the same length, which drawAngleSet relies on
     * when it uses ANGLE_DX.length as the point count for either set.
     */
    private static final int[] ANGLE_DX = {0, 4500, 2500, 16500, -16500, -2500, -4500, 0};
    private static final int[] ANGLE_SIZES = {100, 60, 50, 80, 80, 50, 60, 100};
    private static final int[] ANGLE_DX_ALT = {0, 5000, 1100, 16900, -16900, -1100, -5000, 0};
    private static final int[] ANGLE_SIZES_ALT = {100, 61, 51, 51, 51, 51, 61, 100};
    /**
     * Scratch coordinates reused by every draw method and overwritten on each call; point lists in
     * symbol data must fit in 20 entries.
     */
    private int[] xPoints = new int[20];
    private int[] yPoints = new int[20];
    /**
     * Number of entries in the symbol table, read by loadData from header byte 8; a byte above 127
     * reads as negative and makes drawSymbolData return false.
     */
    public static int entryCount;
    /**
     * Whole symbol resource: a 16-byte header, then entryCount 6-byte entries, then segment data
     * addressed from the end of that table.
     */
    private static byte[] symbolData;
    private static SymbolRenderer instance;

    // Draw the symbol and, when greater than one, its mode value as a label beside it
    private boolean drawLabels(Graphics g, int id, NavItem item, int xPos, int yPos, int pixelWidth, int pixelHeight, int clipMax, int yOffset, int flags, int fgColor, int bgColor, int mode) {
        Offset offset = new Offset();
        drawSymbolData(g, -1, id, 0, item, xPos, yPos, pixelWidth, pixelHeight, yOffset, flags, fgColor, bgColor, mode, offset);
        // Labels are drawn only in render modes 0 and 1, after the symbol so they sit on top;
        // offset now holds the symbol's left screen x in dx and its width in dy.
        if (item != null && (mode == 0 || mode == 1)) {
            BitmapFont fontRef = GuiResources.getElement(13, fgColor);
            g.setColor(fgColor);
            int modeVal = item.mode;
            if (modeVal > 1) {
                String modeStr = "" + modeVal;
                int px;
                int py;
                // Ids 41 and 50 put the number to the left, the others to the right. Example right
                // side: xPos 10, pixelWidth 40 gives px = 10 + 38 + gap.
                if (id != 41 && id != 50) {
                    px = xPos + (95 * pixelWidth / 100) + fontRef.getGap();
                    py = yPos + (5 * pixelHeight / 100);
                    // Right edge of the drawn symbol; the limit is raised to it so the clamp never
                    // pulls the number back over the symbol.
                    int rightEdge = offset.dx + offset.dy;
                    if (clipMax < rightEdge) {
                        clipMax = rightEdge;
                    }
                    if (px > clipMax) {
                        px = clipMax;
                    }
                } else {
                    // Subtracting a negative percentage moves the start 5% of the width to the
                    // right before backing off by the string's width; the clamp at 0 keeps it on
                    // screen.
                    px = xPos - (-5 * pixelWidth / 100) - fontRef.measure(modeStr);
                    py = yPos + (5 * pixelHeight / 100);
                    if (px < 0) {
                        px = 0;
                    }
                }
                // Anchor 20 equals Graphics.TOP | Graphics.LEFT.
                fontRef.drawString(g, modeStr, px, py, 20);
            }
        }
        return true;
    }

    // Draw a set of angle lines radiating from a center point at given rotations
    public final boolean drawAngleSet(Graphics g, boolean useAlt, int rotationOffset, int cx, int cy, int radius, int colorVal) {
        // Either table yields eight points, which projectPoints writes into the scratch buffers
        // around cx, cy for the given radius and rotation.
        if (useAlt) {
            Painter.projectPoints(ANGLE_DX_ALT, ANGLE_SIZES_ALT, xPoints, yPoints, cx, cy, radius, rotationOffset);
        } else {
            Painter.projectPoints(ANGLE_DX, ANGLE_SIZES, xPoints, yPoints, cx, cy, radius, rotationOffset);
        }
        Painter.fillPolygon(g, xPoints, yPoints, ANGLE_DX.length, colorVal, false);
        return true;
    }

    // Draw a small pennant marker whose foot is at the given point
    public final void drawPointer(Graphics g, int xPos, int yPos, int colorVal) {
        // 30 is converted by milsToPixels; moving the box up by its own height puts the staff's
        // foot exactly at yPos.
        int halfSize = GuiResources.milsToPixels(30);
        drawArrow(g, xPos, yPos - halfSize, halfSize, halfSize, colorVal, 0);
    }

    // Internal: draw a pennant: filled triangle with outline, a staff and a dot at its foot
    private boolean drawArrow(Graphics g, int xPos, int yPos, int pixelWidth, int pixelHeight, int fillColor, int outlineColor) {
        int[] px = this.xPoints;
        int[] py = this.yPoints;
        // Triangle corners: top middle, right edge a third of the way down, a quarter across at
        // half height, then the first point again so the outline closes.
        px[0] = xPos + pixelWidth / 2;
        py[0] = yPos;
        px[1] = xPos + pixelWidth;
        py[1] = yPos + pixelHeight / 3;
        px[2] = xPos + pixelWidth / 4;
        py[2] = yPos + pixelHeight / 2;
        px[3] = px[0];
        py[3] = py[0];
        Painter.fillPolygon(g, px, py, 4, fillColor, false);
        Painter.drawPolyline(g, px, py, 4, outlineColor, 1);
        g.setColor(outlineColor);
        // The staff runs from the triangle's lower-left corner to the bottom-left corner of the
        // box, where a 3x3 dot centred on that point marks the foot.
        g.drawLine(px[2], py[2], xPos, yPos + pixelHeight);
        g.fillRect(xPos - 1, yPos + pixelHeight - 1, 3, 3);
        return true;
    }

    // Main symbol renderer: dispatches to arrow, counts, sector, labels, or symbol data
    public final boolean drawSymbol(Graphics g, int id, NavItem item, int xPos, int yPos, int pixelWidth, int pixelHeight, int clipMax, int yOffset, int mode, int fgColor, int bgColor, int renderMode) {
        // Keeps only bits 4 and 8, the horizontal alignment bits of drawSymbolData, so the
        // vertical bits 16 and 32 never reach it from here.
        int drawFlag = mode & 0xC;
        // Map icon IDs 8 and 9 for device model 901
        if (DeviceInfo.deviceModel == 901) {
            if (id == 8) {
                id = 6;
            }
            if (id == 9) {
                id = 7;
            }
        }
        // Id 5 ignores item and draws a pennant filled with 49152 and outlined in fgColor; any id
        // not listed goes straight to the table lookup without a bbox.
        return switch (id) {
            case 5 -> drawArrow(g, xPos, yPos, pixelWidth, pixelHeight, 49152, fgColor);
            case 17, 20, 25, 28, 48, 49, 55, 56 -> drawCounts(g, id, item, xPos, yPos, pixelWidth, pixelHeight, clipMax, yOffset, drawFlag, fgColor, bgColor, renderMode);
            case 33, 34, 35, 36, 37 -> drawSector(g, id, item, xPos, yPos, pixelWidth, pixelHeight, clipMax, yOffset, drawFlag, fgColor, bgColor, renderMode);
            case 41, 42, 50, 51 -> drawLabels(g, id, item, xPos, yPos, pixelWidth, pixelHeight, clipMax, yOffset, drawFlag, fgColor, bgColor, renderMode);
            default -> drawSymbolData(g, -1, id, 0, item, xPos, yPos, pixelWidth, pixelHeight, yOffset, drawFlag, fgColor, bgColor, renderMode, null);
        };
    }

    // Draw azimuth sector: arc fill, angle lines, direction arrow, step value, status icon
    private boolean drawSector(Graphics g, int subtype, NavItem item, int xPos, int yPos, int pixelWidth, int pixelHeight, int clipMax, int yOffset, int drawFlag, int fgColor, int bgColor, int renderMode) {
        int centerXOff = 0;
        int centerYOff = 0;
        boolean hasSubExtent = false;
        boolean isFullCircle = false;
        int sweepDegrees = 0;
        // Nothing is drawn without an item, since the sweep, spokes and label all come from it.
        if (item == null) {
            return false;
        }
        // Subtypes 34 to 36 fix the sweep at 270, 90 and 180 degrees, 37 draws a full ring, and 33
        // takes item.facing.
        switch (subtype) {
            case 34 -> {
                hasSubExtent = true;
                sweepDegrees = 270;
            }
            case 35 -> {
                hasSubExtent = true;
                sweepDegrees = 90;
            }
            case 36 -> {
                hasSubExtent = true;
                sweepDegrees = 180;
            }
            case 37 -> isFullCircle = true;
            default -> sweepDegrees = item.facing;
        }

        // Compute arc dimensions; render mode 3 uses wider metrics
        int arcRadius;
        int labelOffset;
        int tailHalfWidth;
        // Example with pixelWidth 100 in mode 3: radius 22, spoke length 50, spoke half-width 8,
        // ring from 14 to 30. The centre moves right by the radius for sweeps above 180, down by
        // half the radius at exactly 180, and left below 180.
        if (renderMode == 3) {
            arcRadius = 22 * pixelWidth / 100;
            labelOffset = 50 * pixelWidth / 100;
            tailHalfWidth = 8 * pixelWidth / 100;
            if (sweepDegrees >= 180) {
                if (sweepDegrees > 180) {
                    centerXOff = arcRadius;
                } else {
                    centerYOff = arcRadius / 2;
                }
            } else {
                centerXOff = -arcRadius;
            }
        } else {
            arcRadius = 18 * pixelWidth / 100;
            labelOffset = 40 * pixelWidth / 100;
            tailHalfWidth = 6 * pixelWidth / 100;
            // Outside mode 3 the centre shifts left only when drawFlag is exactly 4 and the sweep
            // is at most 180.
            if (drawFlag == 4 && sweepDegrees <= 180) {
                centerXOff = -arcRadius;
            }
        }
        int arcInner = arcRadius - tailHalfWidth;
        int arcOuter = arcRadius + tailHalfWidth;

        int centerX = xPos + pixelWidth / 2 + centerXOff;
        int centerY = yPos + pixelHeight / 2 + centerYOff;

        // Only the second pass draws the spokes
        for (int phase = 0; phase < 2; phase++) {
            if (phase != 0) {
                // Index -2 draws heading 0 and -1 the sweep end, both filled; non-negative indices
                // walk item.angles and draw outlined spokes of width 2.
                for (int angleIdx = -2; angleIdx < (item.angles != null ? item.angles.length : 0); angleIdx++) {
                    int rawAngle;
                    switch (angleIdx) {
                        case -2 -> rawAngle = 0;
                        case -1 -> rawAngle = sweepDegrees;
                        default -> rawAngle = item.angles[angleIdx];
                    }
                    int compassHeading = rawAngle;
                    // Example: heading 0 gives 9000 and heading 90 gives 0; the result is the
                    // angle the Geodesy helpers use to project labelOffset and tailHalfWidth into
                    // x and y offsets.
                    int normalizedAngle = 9000 - compassHeading * 100;
                    int originX = centerX;
                    int originY = centerY;
                    int tipX = centerX + Geodesy.longitudeOffset(normalizedAngle, labelOffset, false);
                    int tipY = centerY + Geodesy.longitudeDistance(normalizedAngle, labelOffset, false);
                    // The half-width offset takes the tip offset's form with components swapped
                    // and one negated, so it runs across the spoke; four corners plus a repeated
                    // first corner form a closed band.
                    int perpDx = -Geodesy.longitudeDistance(normalizedAngle, tailHalfWidth, false);
                    int perpDy = Geodesy.longitudeOffset(normalizedAngle, tailHalfWidth, false);
                    xPoints[0] = originX - perpDx;
                    yPoints[0] = originY - perpDy;
                    xPoints[1] = tipX - perpDx;
                    yPoints[1] = tipY - perpDy;
                    xPoints[2] = tipX + perpDx;
                    yPoints[2] = tipY + perpDy;
                    xPoints[3] = originX + perpDx;
                    yPoints[3] = originY + perpDy;
                    xPoints[4] = originX - perpDx;
                    yPoints[4] = originY - perpDy;
                    if (angleIdx < 0) {
                        Painter.fillPolygon(g, xPoints, yPoints, 5, fgColor, false);
                    } else {
                        Painter.drawPolyline(g, xPoints, yPoints, 5, fgColor, 2);
                    }

                    // Direction indicator arrows at tip
                    if (angleIdx == -1) {
                        // Arrowhead at the sweep tip: three half-widths to each side, with its
                        // point formed from the half-width turned forward along the spoke.
                        int arrowW = 3 * perpDx;
                        int arrowH = 3 * perpDy;
                        xPoints[0] = tipX - arrowW;
                        yPoints[0] = tipY - arrowH;
                        xPoints[1] = tipX + arrowH;
                        yPoints[1] = tipY - arrowW;
                        xPoints[2] = tipX + arrowW;
                        yPoints[2] = tipY + arrowH;
                        xPoints[3] = tipX - arrowW;
                        yPoints[3] = tipY - arrowH;
                        Painter.fillPolygon(g, xPoints, yPoints, 4, fgColor, false);
                    }
                }
                if (phase == 0) {
                    g.setColor(bgColor);
                    g.fillArc(centerX - arcOuter, centerY - arcOuter, 2 * arcOuter, 2 * arcOuter, 0, 360);
                }
            }
        }

        int fillSweep;
        // A zero sweep, like subtype 37, fills the whole ring.
        if (sweepDegrees != 0 && !isFullCircle) {
            fillSweep = sweepDegrees;
        } else {
            fillSweep = 360;
        }
        g.setColor(fgColor);
        // The fill starts at -90 in Graphics arc degrees; reversed items get the negative extent
        // of the remainder, so sweep 90 gives -270. Because the spokes are already drawn, this
        // fill and the background disc below paint over their inner parts.
        g.fillArc(centerX - arcOuter - 1, centerY - arcOuter - 1, 2 * arcOuter + 2, 2 * arcOuter + 2, -90, item.reversed ? -(360 - fillSweep) : fillSweep);
        g.setColor(bgColor);
        // The background disc, inset by a pixel, cuts out the centre so only the band between
        // arcInner and arcOuter keeps the fill; both circles are then outlined.
        g.fillArc(centerX - arcInner + 1, centerY - arcInner + 1, 2 * arcInner - 1, 2 * arcInner - 1, 0, 360);
        g.setColor(fgColor);
        g.drawArc(centerX - arcOuter, centerY - arcOuter, 2 * arcOuter, 2 * arcOuter, 0, 360);
        g.setColor(fgColor);
        g.drawArc(centerX - arcInner, centerY - arcInner, 2 * arcInner, 2 * arcInner, 0, 360);

        // Draw step value label and optional status icon
        if (renderMode == 0 || renderMode == 1) {
            // The label sits right of the centre by the spoke length and above it by four
            // half-widths, drawn with anchor 36.
            String stepStr = "" + item.stepValue;
            BitmapFont font = GuiResources.getElement(8, fgColor);
            font.setColors(fgColor, bgColor);
            g.setColor(fgColor);
            font.drawString(g, stepStr, centerX + labelOffset, centerY - tailHalfWidth * 3 - tailHalfWidth, 36);
            // Status 1 or 2 adds icon 82 or 83 at the bottom of the box: left of centre with its
            // left edge on the anchor for subtype 34, right of centre with its right edge on it
            // otherwise. Render mode 128 makes flags 36 and 40 align edges to the anchor itself,
            // and the null item makes the lookup use status 0.
            if (item.status == 1 || item.status == 2) {
                int icon = item.status == 1 ? 82 : 83;
                int extFlag;
                int anchorX;
                if (subtype == 34) {
                    anchorX = centerX - labelOffset;
                    extFlag = 36;
                } else {
                    anchorX = centerX + labelOffset;
                    extFlag = 40;
                }
                int resolvedFlag = extFlag;
                // yOffset doubles as the bottom limit for the icon.
                drawSymbolData(g, -1, icon, 0, null, anchorX, yPos + pixelHeight, pixelWidth, pixelHeight, yOffset, resolvedFlag, fgColor, bgColor, 128, null);
            }
        }
        return true;
    }

    // Draw count indicators: primary, secondary, and tertiary counts around target
    private boolean drawCounts(Graphics g, int id, NavItem item, int xPos, int yPos, int pixelWidth, int pixelHeight, int clipMax, int yOffset, int flags, int fgColor, int bgColor, int mode) {
        int extraOffset = 0;
        int labelOffset = 0;
        Offset offset = new Offset();
        // The symbol is drawn first so offset holds its left x and width before the counts are
        // placed.
        drawSymbolData(g, -1, id, 0, item, xPos, yPos, pixelWidth, pixelHeight, yOffset, flags, fgColor, bgColor, mode, offset);
        if (item != null && (mode == 0 || mode == 1)) {
            BitmapFont fontRef = GuiResources.getElement(13, fgColor);
            int fontHeight = fontRef.getLineHeight();
            g.setColor(fgColor);
            short countPrimary = item.countA;
            short countSecondary = item.countB;
            short countTertiary = item.countC;
            // Ids 49 and 56 push the right-hand count 5% further out; all others move the
            // left-hand count 5% further left.
            if (id == 49 || id == 56) {
                labelOffset = 5;
            } else {
                extraOffset = 5;
            }
            // Counts appear only if at least one exceeds 1, but then each non-zero count is drawn,
            // including a 1.
            if (countPrimary > 1 || countSecondary > 1 || countTertiary > 1) {
                int gapX;
                int gapY;
                if (countSecondary != 0) {
                    String secStr = "" + countSecondary;
                    // Example: xPos 50, pixelWidth 40, extraOffset 5, text width 12 gives 50 - 2 -
                    // 12 = 36; a negative result is clamped to 0.
                    gapX = xPos - extraOffset * pixelWidth / 100 - fontRef.measure(secStr);
                    gapY = yPos + -5 * pixelHeight / 100;
                    if (gapX < 0) {
                        gapX = 0;
                    }
                    // Mode 1 raises both side counts by half a line.
                    if (mode == 1) {
                        gapY -= fontHeight / 2;
                    }
                    fontRef.drawString(g, secStr, gapX, gapY, 20);
                }
                if (countTertiary != 0) {
                    String terStr = "" + countTertiary;
                    gapX = xPos + (100 + labelOffset) * pixelWidth / 100 + fontRef.getGap();
                    gapY = yPos + -5 * pixelHeight / 100;
                    // As in drawLabels, the right limit is never left of the symbol's right edge.
                    int rightEdge = offset.dx + offset.dy;
                    if (clipMax < rightEdge) {
                        clipMax = rightEdge;
                    }
                    if (gapX > clipMax) {
                        gapX = clipMax;
                    }
                    if (mode == 1) {
                        gapY -= fontHeight / 2;
                    }
                    fontRef.drawString(g, terStr, gapX, gapY, 20);
                }
                if (countPrimary != 0) {
                    String primStr = "" + countPrimary;
                    // The primary count goes under the symbol: its x backs off twice the text
                    // width from 39% across, and its top sits one line above 95% of the height.
                    fontRef.drawString(g, primStr, xPos + (39 * pixelWidth / 100) - fontRef.measure(primStr) * 2, yPos + (95 * pixelHeight / 100) - fontHeight, 20);
                }
            }
        }
        return true;
    }

    // Render vector symbol data from resource: parse bounds, segments, polygons, and arcs
    public final boolean drawSymbolData(Graphics g, int symIndex, int symType, int status, NavItem item, int xPos, int yPos, int pixelWidth, int pixelHeight, int clipMax, int align, int fgColor, int bgColor, int renderMode, Offset bbox) {
        // The resource is loaded once; a failed load or an empty table draws nothing.
        if (!loadData()) {
            return false;
        }
        if (entryCount <= 0) {
            return false;
        }
        byte[] resData = symbolData;
        int entryBase;

        // A negative symIndex means look up by type; otherwise the index picks an entry directly
        // and must be below entryCount.
        if (symIndex < 0) {
            // Find symbol entry by type and status
            int lookupStatus = item != null ? item.status : status;
            // In render mode 3, all statuses below 10 share the status-0 variant.
            if (renderMode == 3 && lookupStatus < 10) {
                lookupStatus = 0;
            }
            entryBase = 16;
            int idx;
            // Each entry is 6 bytes: unsigned 16-bit type, status byte, mirror flag byte, unsigned
            // 16-bit data offset. The search tries the exact status, then status 0, then settles
            // on entry 0.
            for (idx = 0; idx < entryCount; entryBase += 6, idx++) {
                if (HttpTransfer.readUnsignedShort(resData, entryBase + 0) == symType && resData[entryBase + 2] == lookupStatus) {
                    break;
                }
            }
            if (idx >= entryCount && lookupStatus != 0) {
                // Fallback to status 0
                entryBase = 16;
                for (idx = 0; idx < entryCount; entryBase += 6, idx++) {
                    if (HttpTransfer.readUnsignedShort(resData, entryBase + 0) == symType && resData[entryBase + 2] == 0) {
                        break;
                    }
                }
            }
            if (idx >= entryCount) {
                // Fallback to first entry
                entryBase = 16;
            }
        } else {
            if (symIndex >= entryCount) {
                return false;
            }
            entryBase = 16 + symIndex * 6;
        }

        boolean invertX = resData[entryBase + 3] != 0;
        // Data offsets count from the end of the entry table: with 10 entries and a stored offset
        // of 40, data starts at 16 + 60 + 40 = 116.
        int dataOffset = 16 + 6 * entryCount + HttpTransfer.readUnsignedShort(resData, entryBase + 4);
        int segmentCount = resData[dataOffset++];

        // Read the symbol's bounding box corners
        xPoints[0] = resData[dataOffset++];
        yPoints[0] = resData[dataOffset++];
        xPoints[1] = resData[dataOffset++];
        yPoints[1] = resData[dataOffset++];
        // Only x is mirrored when the entry's flag is set; the corners are then reordered so index
        // 0 holds the smaller value on each axis.
        Painter.scalePoints(2, xPoints, xPoints, 0, pixelWidth, invertX);
        Painter.scalePoints(2, yPoints, yPoints, 0, pixelHeight, false);

        if (xPoints[1] < xPoints[0]) {
            int tmp = xPoints[0];
            xPoints[0] = xPoints[1];
            xPoints[1] = tmp;
        }
        if (yPoints[1] < yPoints[0]) {
            int tmp = yPoints[0];
            yPoints[0] = yPoints[1];
            yPoints[1] = tmp;
        }

        // Apply alignment offsets
        if (align != 0) {
            if ((renderMode & 128) != 0) {
                if ((align & 4) != 0) {
                    xPos -= xPoints[0];
                }
                if ((align & 8) != 0) {
                    xPos -= xPoints[1];
                }
                if ((align & 16) != 0) {
                    yPos -= yPoints[0];
                }
                if ((align & 32) != 0) {
                    yPos -= yPoints[1];
                }
            } else {
                if ((align & 4) != 0) {
                    xPos -= xPoints[0];
                }
                if ((align & 8) != 0) {
                    xPos += pixelWidth - xPoints[1];
                }
                if ((align & 16) != 0) {
                    yPos -= yPoints[0];
                }
                if ((align & 32) != 0) {
                    yPos += pixelHeight - yPoints[1];
                }
            }
        }
        // A limit of zero or less is ignored; otherwise the symbol moves up so its bottom sits on
        // it, e.g. limit 200, yPos 190, bottom 20 gives yPos 180.
        if (clipMax > 0 && yPos + yPoints[1] > clipMax) {
            yPos = clipMax - yPoints[1];
        }
        // bbox receives the drawn left x in dx and the width, not the right edge, in dy.
        if (bbox != null) {
            bbox.dx = xPos + xPoints[0];
            bbox.dy = xPoints[1] - xPoints[0];
        }

        // Render polygon and arc segments
        for (int segIdx = 0; segIdx < segmentCount; segIdx++) {
            int segFlags = resData[dataOffset++];
            int segColor;

            // With bits 16 and 64 both clear, an explicit 24-bit big-endian colour follows;
            // otherwise bit 64 picks bgColor and its absence fgColor.
            if ((segFlags & 80) == 0) {
                segColor = HttpTransfer.readInt24BE(resData, dataOffset);
                dataOffset += 3;
            } else {
                segColor = (segFlags & 64) == 0 ? fgColor : bgColor;
            }

            // Bit 32 exempts a segment from the entry's mirroring.
            boolean invertPoints = invertX && (segFlags & 32) == 0;
            byte strokeWidth = resData[dataOffset++];

            // Low bits equal to 1 mark an eight-byte arc record; anything else is a point list,
            // where bit 4 chooses a fill over a polyline of strokeWidth.
            if ((segFlags & 3) != 1) {
                // Polygon path
                byte pointCount = resData[dataOffset++];
                for (int p = 0; p < pointCount; p++) {
                    xPoints[p] = resData[dataOffset++];
                    yPoints[p] = resData[dataOffset++];
                }
                Painter.scalePoints(pointCount, xPoints, xPoints, xPos, pixelWidth, invertPoints);
                Painter.scalePoints(pointCount, yPoints, yPoints, yPos, pixelHeight, false);
                if ((segFlags & 4) != 0) {
                    Painter.fillPolygon(g, xPoints, yPoints, pointCount, segColor, false);
                } else {
                    Painter.drawPolyline(g, xPoints, yPoints, pointCount, segColor, strokeWidth);
                }
            } else {
                // Arc path
                int cx = Painter.scaleValue(resData[dataOffset + 0], xPos, pixelWidth, false);
                int cy = Painter.scaleValue(resData[dataOffset + 1], yPos, pixelHeight, false);
                int outerRadX = Painter.scaleValue(resData[dataOffset + 2], 0, pixelWidth, false);
                int outerRadY = Painter.scaleValue(resData[dataOffset + 3], 0, pixelHeight, false);
                int innerRadX = Painter.scaleValue(resData[dataOffset + 4], 0, pixelWidth, false);
                int innerRadY = Painter.scaleValue(resData[dataOffset + 5], 0, pixelHeight, false);
                // Arc angles are stored halved, so byte 45 means 90 degrees, and mirroring maps an
                // angle a to 180 - a. The start is negated for fillArc, and the extent is end
                // minus start.
                int startByte = 2 * (resData[dataOffset + 6] & 255);
                int arcStart = invertPoints ? 180 - startByte : startByte;
                int arcEnd = invertPoints ? 180 - 2 * (resData[dataOffset + 7] & 255) : 2 * (resData[dataOffset + 7] & 255);
                dataOffset += 8;
                g.setColor(segColor);
                g.fillArc(cx - outerRadX, cy - outerRadY, 2 * outerRadX, 2 * outerRadY, -arcStart, arcEnd - arcStart);
                // A positive inner x radius cuts a matching background sector out of the fill,
                // leaving a band.
                if (innerRadX > 0) {
                    g.setColor(bgColor);
                    g.fillArc(cx - innerRadX, cy - innerRadY, 2 * innerRadX, 2 * innerRadY, -arcStart, arcEnd - arcStart);
                }
            }
        }
        return true;
    }

    // Singleton accessor
    public static SymbolRenderer getInstance() {
        // Created lazily without locking, unlike loadData.
        if (instance == null) {
            instance = new SymbolRenderer();
        }
        return instance;
    }

    // Lazy-load symbol data from resources
    private static synchronized boolean loadData() {
        if (symbolData == null) {
            // entryCount is set only once the resource is in memory; a failed read leaves
            // symbolData null, so the next call tries again.
            symbolData = HttpTransfer.readResource("/res/symbols.dat");
            if (symbolData == null) {
                return false;
            }
            entryCount = symbolData[8];
        }
        return true;
    }
}
