/*
 * Reads a GEOSPDAT vector map, either from a byte array that holds the whole file or from
 * 1024-byte chunks, draws it onto a Graphics surface and answers point queries against its
 * polylines. init or setSource checks the header and sets ready, and the drawing calls test ready
 * before doing anything. On the device model NATIVE_DEVICE_MODEL, drawing, distance and selection
 * go to CNativeVecImage first. TQPQ data is a run of length-prefixed text and line records walked
 * by drawRecord. TQP2 data is a run of polyline records walked by scanRecords in up to three
 * passes, followed by three label layers walked by drawEntry. selectAt uses the band offsets found
 * by the last mode-0 drawing pass, so a frame must be drawn before a selection can succeed; its
 * result and highlight polylines live in static fields shared by every instance until release
 * clears them.
 */
package app.KRT;

import app.AppUtil;
import app.DeviceInfo;
import app.GuiResources;
import app.Painter;
import app.Storage;
import app.StringResources;
import app.UI.BitmapFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import math.Geodesy;
import math.GeoPoint2;

import n4asys.CNativeVecImage;

/**
 * Parser and renderer for GEOSPDAT vector map data (TQPQ and TQP2 variants).
 */
public final class VectorMapView {

    /**
     * TQP2 records are sorted into bands by the top two bits of their attribute byte (attr &
     * 0xc0); scanRecords handles these three values and returns -1 for the fourth value, 0xc0.
     */
    private static final int BAND_A = 128; // flag=10;
    private static final int BAND_B = 64;  // flag=01;
    private static final int BAND_C = 0;   // flag=00;

    // device model that renders through the native library
    private static final int NATIVE_DEVICE_MODEL = 901;

    /**
     * Values of mapVersion, set by checkHeader from the four bytes that follow the GEOSPDAT tag.
     */
    private static final int FORMAT_TQPQ = 1;
    private static final int FORMAT_TQP2 = 2;

    // passes of scanRecords / drawRecord besides the drawing passes 0, 1 and 2
    private static final int MODE_HIGHLIGHT = 4;
    /**
     * MODE_MEASURE sends segments to measureNearest instead of drawing them, and MODE_COLLECT
     * hands whole polylines to addEntry; in both modes the surface passed in may be null.
     */
    private static final int MODE_MEASURE = 100;
    private static final int MODE_COLLECT = 101;

    /**
     * Record data starts right after the header, so drawRecord loops begin at 96 and the first
     * scanRecords pass begins at 64.
     */
    private static final int TTQP2_MAP_HEADERLENGTH = 64;
    private static final int TTQPQ_MAP_HEADERLENGTH = 96;
    /**
     * Byte offsets inside the header: width and height are 16-bit values at 35 and 37 and are read
     * for both formats; the four TQP2 layer boundaries are 32-bit values at 39, 43, 47 and 51.
     */
    private static final int TTQP2_MAP_WIDX = 35;
    private static final int TTQP2_MAP_HIDX = 37;
    private static final int TTQP2_MAP_INDEX0 = 39;
    private static final int TTQP2_MAP_INDEX1 = 43;
    private static final int TTQP2_MAP_INDEX2 = 47;
    private static final int TTQP2_MAP_END = 51;

    /**
     * Maps are cut into 250 by 250 tiles; point bytes inside tile (bx, by) are offsets from the
     * corner at (250*bx, 250*by) plus the screen origin.
     */
    private static final int VECTILE_TILEXSIZE = 250;
    private static final int VECTILE_TILEYSIZE = 250;
    /**
     * hasFlag tests this bit of the header flag byte.
     */
    private static final int TTQP2_MAP_FLAG_MEERIJDENDVERKEER = 0x02;

    /**
     * Low-nibble record types of a TQPQ record; drawRecord sends these four to drawLineRecord.
     */
    private static final int LINEREC_ROAD_HIGHWAY = 8;
    private static final int LINEREC_ROAD_STANDARD = 11;
    private static final int LINEREC_ROAD_GREEN = 13;
    private static final int LINEREC_TOLLTHING = 15;

    /**
     * Low-nibble types that drawRecord sends to drawTextRecord; any nibble outside both groups
     * ends the record walk.
     */
    private static final int TEXTREC_ROAD = 1;
    private static final int TEXTREC_GEO = 2;
    private static final int TEXTREC_H = 5;

    /**
     * Holds the whole file when chunkSource < 0, otherwise chunkBuffer with a window of the file
     * around the current offset.
     */
    public byte data[];
    public int dataLength;

    private boolean ready;

    /**
     * Added to an absolute file offset to get an index into data: 0 for in-memory maps, and
     * negative once a chunk from later in the file is loaded.
     */
    public int dataOffset;
    /**
     * A negative value means data is the whole file; otherwise it is the source handed to
     * MapView.readChunk.
     */
    public int chunkSource;
    public int loadedChunk;
    public int loadedChunkLength;
    private int zoom;
    /**
     * Absolute record offsets found by classifyLevel; 0 means not found, which is unambiguous
     * because no record starts before the 64-byte header.
     */
    private int bandAEnd;
    private int bandAStart;
    private int bandBEnd;
    private int bandBStart;
    private int bandCEnd;
    private int bandCStart;
    private int bandDEnd;
    private int bandDStart;
    private int bandEEnd;
    private int bandEStart;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int lineColor;
    private int lineWidth;
    private int mapVersion;
    private int totalWidth;
    private int totalHeight;
    private int tilesY;
    private int flags;
    /**
     * TQP2 layer boundaries; checkHeader accepts a map only if 64 <= layer0Start <= layer1Start <=
     * layer2Start <= layerEnd <= dataLength, and layer0Start also ends the polyline records.
     */
    private int layer0Start;
    private int layer1Start;
    private int layer2Start;
    private int layerEnd;
    /**
     * Written by drawStyledPath from the zoom-dependent line widths and read by drawEntry to move
     * street names off the road; its value depends only on zoom.
     */
    private int labelSpacing;
    private static final int MAX_SAMPLES = 256;
    /**
     * Scratch point arrays shared by all instances, starting at 128 entries; scanPoints swaps in
     * larger arrays when a polyline outgrows them, so they never shrink.
     */
    private static int pointXs[] = new int[MAX_SAMPLES / 2];
    private static int pointYs[] = new int[MAX_SAMPLES / 2];
    private int tileCount;
    private int tilesX;
    /**
     * Output of measureNearest: the smallest squared distance so far (-1 means none yet), plus the
     * code and level of the polyline that produced it.
     */
    private int nearestLevel;
    private int nearestCode;
    private int nearestDistance;
    /**
     * Query point in the same screen coordinates as the decoded points, which already include
     * originX and originY.
     */
    private int queryX;
    private int queryY;

    /**
     * MAX_ROAD_LEVELS_PER_TILE * 6 = 24 is the capacity of the entry arrays allocated in selectAt
     * and checked in addEntry.
     */
    private static final int MAX_ROAD_LEVELS_PER_TILE = 4;
    private static app.ADR.PlaceRecord selectedResult;
    /**
     * Polylines of the current selection, copied by addEntry and drawn as a highlight by
     * drawEntries.
     */
    private static int entryCodes[];
    private static int entryXs[][];
    private static int entryYs[][];
    private static int entryCounts[];
    private static int entryCount;
    /**
     * Screen origin at the time the entries were collected; drawEntries translates by the
     * difference to the current origin.
     */
    private static int entryOriginX;
    private static int entryOriginY;
    /**
     * -1 makes addEntry accept every level; any other value keeps only the polyline whose level
     * (data offset) equals it.
     */
    private static int filterCode;
    private static String cityName;
    private static String districtName;
    private static int bestLevel = 0;
    /**
     * Code 250 means no road code; it matches the default polylineType in scanPoints and is also
     * what selectAt finds when no polyline lies in band E.
     */
    private static int bestCode = 250;
    private static int secondaryCode = 250;
    /**
     * 1152 = one 1024-byte chunk plus the 128 bytes that loadChunk carries over from the previous
     * chunk.
     */
    private static byte chunkBuffer[] = new byte[1152];
    private static String streetName;
    /**
     * Scratch points reused by every measureNearest call.
     */
    private static GeoPoint2 segmentA = new GeoPoint2();
    private static GeoPoint2 segmentB = new GeoPoint2();
    private static GeoPoint2 queryPoint = new GeoPoint2();
    private static GeoPoint2 tempVector = new GeoPoint2();
    /**
     * Two-point segment that drawLineRecord passes to measureNearest in measure mode.
     */
    private static int lineXs[] = new int[2];
    private static int lineYs[] = new int[2];
    private Image offscreenImage;
    /**
     * Allocated by drawNativeMap with 8192 bytes; the other native helpers return their failure
     * value while it is still null.
     */
    byte nativeBuffer[];

    public VectorMapView() {
    }

    /**
     * Leaves the view not ready if the header check fails; the caller must test isReady.
     */
    public VectorMapView(byte[] dat, int size) {
        init(dat, size);
    }

    /**
     * Keeps a polyline for the highlight only if its code is the selected bestCode and it passes
     * filterCode; once 24 entries are held, further polylines are dropped.
     */
    private static void addEntry(int lineType, int code, int level, int xs[], int ys[], int n) {
        if (code != bestCode)
            return;
        if (filterCode >= 0 && level != filterCode)
            return;
        if (entryCount >= MAX_ROAD_LEVELS_PER_TILE * 6)
            return;
        int idx = entryCount++;
        entryCodes[idx] = lineType;
        entryCounts[idx] = n;
        // One spare slot per copy, because drawStyledPath writes a closing point at index count
        // for polygon types.
        int size = n + 1;
        entryXs[idx] = new int[size];
        entryYs[idx] = new int[size];
        System.arraycopy(xs, 0, entryXs[idx], 0, n);
        System.arraycopy(ys, 0, entryYs[idx], 0, n);
    }

    /**
     * Marks every band as not found, so that the next mode-0 pass through classifyLevel can record
     * them again.
     */
    private void resetBands() {
        bandAEnd = 0;
        bandAStart = 0;
        bandBEnd = 0;
        bandBStart = 0;
        bandCEnd = 0;
        bandCStart = 0;
        bandDEnd = 0;
        bandDStart = 0;
        bandEEnd = 0;
        bandEStart = 0;
    }

    /**
     * Clears the static selection shared by all instances; it is synchronized together with
     * selectAt so that a release never interleaves with a selection being built.
     */
    public final synchronized void release() {
        if (DeviceInfo.deviceModel == NATIVE_DEVICE_MODEL) clearNativeSelection();
        // Reset to the same sentinels as the field initializers, so the next selectAt sees any hit
        // as a change.
        bestCode = 250;
        secondaryCode = 250;
        bestLevel = 0;
        streetName = null;
        cityName = null;
        districtName = null;
        selectedResult = null;
        entryCount = 0;
        entryCodes = null;
        entryCounts = null;
        entryXs = null;
        entryYs = null;
    }

    /**
     * Errors from the native call are swallowed, so release always completes.
     */
    private void clearNativeSelection() {
        try {
            if (nativeBuffer != null)
                CNativeVecImage.clearSelection(nativeBuffer);
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Stores the size and zoom used by every later pass and, when the device cannot draw directly,
     * renders the whole map once into an offscreen image at origin (0, 0).
     */
    public final boolean prepareBitmap(int w, int h, int z) {
        if (!ready)
            return false;
        boolean failed = false;
        width = w;
        height = h;
        zoom = z;
        // In direct-draw mode nothing is cached; drawCached redraws the frame on every paint.
        if (!DeviceInfo.directDraw) {
            try {
                offscreenImage = Image.createImage(w, h);
                Graphics graphics = offscreenImage.getGraphics();
                drawFrame(graphics, 0, 0);
            } catch (Throwable e) {
                offscreenImage = null;
                // Running out of memory only fails this call and leaves the map usable for a
                // retry; any other error marks the map not ready.
                if (e instanceof java.lang.OutOfMemoryError) {
                    failed = true;
                } else {
                    ready = false;
                }
            }
        }
        return ready && !failed;
    }

    /**
     * Draws the map and then, if a selection exists, its highlight on top; returns false only when
     * the map itself could not be drawn.
     */
    public final boolean paint(Graphics graphics, int x, int y) {
        if (!drawCached(graphics, x, y)) return false;
        drawEntries(graphics, x, y);
        return true;
    }

    /**
     * Either redraws the frame at (x, y) or copies the cached image, which prepareBitmap must
     * already have built.
     */
    private boolean drawCached(Graphics graphics, int x, int y) {
        if (!ready)
            return false;
        if (DeviceInfo.directDraw) {
            drawFrame(graphics, x, y);
        } else {
            if (offscreenImage == null)
                return false;
            graphics.drawImage(offscreenImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    /**
     * Draws the selected polylines in magenta; the return value reports whether a highlight was
     * drawn, and paint ignores it.
     */
    private boolean drawEntries(Graphics screenGraphics, int newOriginX, int newOriginY) {
        originX = newOriginX;
        originY = newOriginY;

        // The native library keeps its own selection, so this branch comes before the Java checks.
        if (DeviceInfo.deviceModel == NATIVE_DEVICE_MODEL) {
            return drawNativeHighlight(screenGraphics);
        }

        if (!ready)
            return false;

        if ((offscreenImage == null) && !DeviceInfo.directDraw)
            return false;

        // Entries are only collected by selectAt, which works only on TQP2 maps.
        if (mapVersion != FORMAT_TQP2)
            return false;

        if (entryCount <= 0)
            return false;

        // The entries hold screen coordinates for the origin at selection time: selected at (10,
        // 20) and now painted at (-5, 20), the surface is shifted by (-15, 0) and then shifted
        // back.
        int shiftX = newOriginX - entryOriginX;
        int shiftY = newOriginY - entryOriginY;
        screenGraphics.translate(shiftX, shiftY);
        for (int i = 0; i < entryCount; i++) {
            drawStyledPath(
                    screenGraphics,
                    MODE_HIGHLIGHT,
                    entryCodes[i],
                    entryXs[i],
                    entryYs[i],
                    entryCounts[i],
                    0);
        }
        screenGraphics.translate(-shiftX, -shiftY);

        return true;
    }

    /**
     * Errors and a missing native buffer both count as no highlight.
     */
    private boolean drawNativeHighlight(Graphics screenGraphics) {
        try {
            if (nativeBuffer == null)
                return false;
            return CNativeVecImage.drawHighlight(nativeBuffer, screenGraphics, data, originX, originY);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * TQPQ frame: clears to white and walks every record from offset 96 in drawing mode 0 until
     * drawRecord returns -1.
     */
    private void drawBackgroundMap(Graphics surface) {
        surface.setColor(0xffffff);
        surface.fillRect(0, 0, width, height);
        int cursor = 96;
        while ((cursor = drawRecord(surface, cursor, 0)) >= 0) {
        }
    }

    /**
     * Renders through the native library and copies the ten band offsets it reports into the band
     * fields.
     */
    private boolean drawNativeMap(Graphics surface, boolean keepHighlight) {
        boolean ok;
        int[] bands = new int[10];
        // Option bit 1 keeps the highlight and bit 2 turns on street names.
        int options = (keepHighlight ? 1 : 0) | (Storage.showStreetNames ? 2 : 0);
        try {
            if (this.nativeBuffer == null) {
                this.nativeBuffer = new byte[8192];
            }
            ok = CNativeVecImage.drawImage(
                    nativeBuffer, surface, bands,
                    data, dataOffset, dataLength,
                    originX, originY, width, height, zoom,
                    options,
                    lineColor, lineWidth);
        } catch (Throwable e) {
            ok = false;
        }
        // The copy also runs after a failure; if the call threw before writing, every band becomes
        // 0, meaning not found.
        bandAStart = bands[0];
        bandAEnd = bands[1];
        bandBStart = bands[2];
        bandBEnd = bands[3];
        bandCStart = bands[4];
        bandCEnd = bands[5];
        bandDStart = bands[6];
        bandDEnd = bands[7];
        bandEStart = bands[8];
        bandEEnd = bands[9];
        return ok;
    }

    /**
     * TQP2 frame. Pass 0 walks all polyline records, filling polygons and drawing under-lines
     * while classifyLevel records where each band lies. Pass 1 then draws band B and pass 2 draws
     * band D. Finally the three label layers are drawn in order, so labels end up above every
     * line.
     */
    private void drawAllBands(Graphics surface) {
        int o;
        surface.setColor(0xbef0be);
        surface.fillRect(0, 0, width, height);
        // classifyLevel only sets bands that are still unset, so the old values must be cleared
        // before pass 0.
        resetBands();
        {
            o = 64;
            while ((o = scanRecords(surface, o, 0)) >= 0) {
            }
        }
        // Closes any band still open at the end of the records, so the loops below have an end
        // bound.
        fillMissingBands();
        // Mode 1 draws line tops and the edged under-lines; band B holds the records whose
        // attribute top bits are 01.
        if (bandBStart > 0) {
            o = bandBStart;
            while (true) {
                if (o >= bandBEnd)
                    break;
                o = scanRecords(surface, o, 1);
                if (!(o >= 0))
                    break;
            }
        }
        // Band D holds only attribute 74, whose top line is drawn again here so that it lies above
        // every other band-B line.
        if (bandDStart > 0) {
            o = bandDStart;
            while (true) {
                if (o >= bandDEnd)
                    break;
                o = scanRecords(surface, o, 2);
                if (!(o >= 0))
                    break;
            }
        }
        {
            // Each loop ends at the next layer's start, and also when drawEntry returns -1 for a
            // truncated entry.
            o = layer0Start;
            while (true) {
                if (o >= layer1Start)
                    break;
                o = drawEntry(0, surface, o, layer1Start);
                if (!(o >= 0))
                    break;
            }
        }
        {
            o = layer1Start;
            while (true) {
                if (o >= layer2Start)
                    break;
                o = drawEntry(1, surface, o, layer2Start);
                if (!(o >= 0))
                    break;
            }
        }
        {
            o = layer2Start;
            while (true) {
                if (o >= layerEnd)
                    break;
                o = drawEntry(2, surface, o, layerEnd);
                if (!(o >= 0))
                    break;
            }
        }
    }

    /**
     * Draws a TQPQ map onto a surface the caller owns, without clearing it first; type 15 line
     * records use colorIndex and lineThickness, and the other types keep their fixed colours.
     */
    public final boolean renderView(Graphics surface,
                                    int colorIndex, int lineThickness, int newOriginX, int newOriginY,
                                    int newWidth, int newHeight, int newZoom) {
        if (!ready) return false;
        if (mapVersion != FORMAT_TQPQ) return false;

        originX = newOriginX;
        originY = newOriginY;
        width = newWidth;
        height = newHeight;
        zoom = newZoom;
        lineColor = colorIndex;
        lineWidth = lineThickness;

        // If the native call fails, drawing falls back to the Java record walk below.
        if ((DeviceInfo.deviceModel == NATIVE_DEVICE_MODEL) && drawNativeMap(surface, true))
            return true;

        try {
            int cursor = 96;
            while ((cursor = drawRecord(surface, cursor, 0)) >= 0) {
            }
        } catch (Throwable e) {
            // As in drawFrame, running out of memory leaves the map usable, and any other error
            // marks it not ready.
            if (!(e instanceof OutOfMemoryError)) {
                ready = false;
            }
        }

        return ready;
    }

    /**
     * Draws each segment as a thick line of the given width, except axis-parallel segments lying
     * on column 0, row 0 or the last column or row of the view.
     */
    private void drawPolyline(Graphics surface, int lineWidth, int xs[], int ys[], int count, int color) {
        surface.setColor(color);
        for (int i = 1; i < count; i++) {
            // skip segments that run along the left/top or right/bottom edge
            if ((xs[i] == xs[i - 1]) && (xs[i] == 0 || xs[i] >= (width - 1)))
                continue;
            if ((ys[i] == ys[i - 1]) && (ys[i] == 0 || ys[i] >= (height - 1)))
                continue;
            Painter.drawThickLine(surface, lineWidth, xs[i - 1], ys[i - 1], xs[i], ys[i]);
        }
    }

    /**
     * Draws a boxed label centred on (cx, cy), and nothing at zoom levels above 5; the box is 2
     * pixels larger than the text on each side.
     */
    private void drawLabel(Graphics surface, int cx, int cy, String text, boolean bright, int outlineColor, int fillColor) {
        if (zoom > 5)
            return;

        int textColor = bright ? 0xffffff : 0x000000;
        BitmapFont font = GuiResources.getElement(3, textColor);

        // Example: a measured width of 41 gives labelWidth 40 and paddedWidth 44, so the box
        // starts at cx - 22 and the text at cx - 20.
        int labelWidth = font.measure(text) - 1;
        int labelHeight = (1 + font.getContentHeight());
        int paddedWidth = labelWidth + 4;
        int paddedHeight = labelHeight + 4;

        surface.setColor(fillColor);
        surface.fillRect((cx - (paddedWidth / 2)), (cy - (paddedHeight / 2)), paddedWidth, paddedHeight);
        surface.setColor(outlineColor);
        surface.drawRect((cx - (paddedWidth / 2)), (cy - (paddedHeight / 2)), paddedWidth, paddedHeight);
        surface.setColor(textColor);
        font.drawString(
                surface,
                text,
                (cx - (labelWidth / 2)),
                (cy - (labelHeight / 2)),
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Chooses colours and widths from lineType and zoom, then draws only the parts that belong to
     * the given pass. Mode 0 draws fills and plain under-lines, mode 1 draws tops and edged
     * under-lines, and mode 2 draws edged tops only. MODE_HIGHLIGHT draws everything in magenta.
     */
    private void drawStyledPath(Graphics surface, int mode, int lineType, int xs[], int ys[], int count, int attr) {
        // Attribute bit 0x20 overrides the record type with 0x4b, which has its own colours below.
        if ((attr & 0x20) != 0) {
            lineType = 0x4b;
        }
        if ((lineType & 0xc0) == 0) { // closed polygon: repeat the first point
            // Needs xs.length > count; scanPoints and addEntry keep a spare slot for this write.
            xs[count] = xs[0];
            ys[count] = ys[0];
            count++;
        }

        int colorTop = (-1);
        int colorBottom = (-1);
        int colorFill = (-1);
        int nachtLineColor = 0x808080;
        boolean edging = false;
        int lineW;
        int underLineW;
        // Lower zoom values draw wider lines: zoom -2 gives a top of 3 + 4 = 7 and an under-line
        // of 5 + 4 = 9, zoom 0 to 3 gives 3 and 5, and from zoom 4 the under-line and the grey
        // outline colour are turned off.
        if (zoom < 0) {
            lineW = 3 + (2 * (0 - zoom));
            underLineW = 5 + (2 * (0 - zoom));
        } else if (zoom < 4) {
            lineW = 3;
            underLineW = 5;
        } else {
            underLineW = 0;
            nachtLineColor = -1;
            lineW = (zoom < 8) ? 3 : 1;
        }
        // drawEntry reads this after the paths have been drawn, to move street labels clear of the
        // widest line.
        labelSpacing = (underLineW > 0) ? underLineW : lineW;

        // Types 2 to 21 are fill types; types 65 to 0x4b are lines with an optional under-line
        // (colorBottom) and top (colorTop). Any type not listed is not drawn at all.
        switch (lineType) {
        case 2:
        case 11:
            colorBottom = 0x117711;
            colorFill = 0x60c070;
            break;
        case 3:
        case 9:
            colorBottom = 0xbf735d;
            colorFill = 0xe7a57e;
            break;
        case 5:
        case 21:
            colorBottom = 0x6060f0;
            colorFill = 0x6060f0;
            break;
        case 7:
            colorFill = 0xc4ecc4;
            break;
        case 13:
            colorBottom = 0x808080;
            colorFill = 0xb3b3b3;
            break;
        case 15:
            colorBottom = 0x117711;
            colorFill = 0x8fe88f;
            break;
        case 17:
            colorFill = 0xefefef;
            colorBottom = nachtLineColor;
            break;
        case 65:
            colorBottom = 0x000000;
            underLineW = 1;
            break;
        case 66:
            colorBottom = 0x6060f0;
            underLineW = 1;
            break;
        case 67:
            colorTop = 0xffcdc0;
            lineW = 1;
            break;
        case 68:
            colorTop = 0x000000;
            lineW = 2;
            break;
        case 69:
            colorBottom = nachtLineColor;
            colorTop = 0xcc8be2;
            break;
        case 70:
            colorBottom = nachtLineColor;
            colorTop = 0xefefef;
            break;
        case 71:
            colorBottom = nachtLineColor;
            colorTop = 0xf9f92d;
            break;
        case 72:
            colorBottom = nachtLineColor;
            colorTop = 0xd70b0b;
            break;
        // Type 74 is drawn with an edge: a wider red under-line and a yellow top, for example 9
        // and 3 pixels below zoom 4, 6 and 2 below zoom 7, and 3 and 1 above that.
        case 74:
            edging = true;
            colorBottom = 0xd70b0b;
            colorTop = 0xf9f92d;
            if (zoom < 0) {
                lineW = 3 + (2 * (0 - zoom));
                underLineW = 9 + (2 * (0 - zoom));
                break;
            }
            if (zoom < 4) {
                lineW = 3;
                underLineW = 9;
                break;
            }
            if (zoom < 7) {
                lineW = 2;
                underLineW = 6;
                break;
            }
            lineW = 1;
            underLineW = 3;
            break;
        case 0x4b:
            colorBottom = nachtLineColor;
            colorTop = 0x00ff00;
            break;
        default:
            return;
        }

        if ((colorTop < (-1)) && (colorBottom < (-1)) && (colorFill < (-1))) {
            return;
        }

        // The highlight uses only the top width and ignores every colour.
        if (mode == MODE_HIGHLIGHT) {
            drawPolyline(surface, lineW, xs, ys, count, 0xff00ff);
            return;
        }

        // Fill types draw only in pass 0, with an optional outline in colorBottom.
        if (colorFill >= 0) {
            if (mode == 0) {
                Painter.fillPolygon(surface, xs, ys, count, colorFill, true);
                if (colorBottom >= 0)
                    Painter.drawPolyline(surface, xs, ys, count, colorBottom, 0);
            }
        } else {
            // Attribute 74 has top bits 01, so it is in band B and is drawn in pass 1 with both
            // lines; pass 2 then draws its top again over the neighbouring lines.
            if (edging) {
                if (colorBottom >= 0) {
                    if (mode == 1) {
                        drawPolyline(surface, underLineW, xs, ys, count, colorBottom);
                    }
                }
                if (colorTop >= 0) {
                    if ((mode == 1) || (mode == 2)) {
                        drawPolyline(surface, lineW, xs, ys, count, colorTop);
                    }
                }
            } else {
                // For lines without an edge, all under-lines are drawn in pass 0, before any top
                // is drawn in pass 1.
                if (colorBottom >= 0) {
                    if (mode == 0) {
                        drawPolyline(surface, underLineW, xs, ys, count, colorBottom);
                    }
                }
                if (colorTop >= 0) {
                    if (mode == 1) {
                        drawPolyline(surface, lineW, xs, ys, count, colorTop);
                    }
                }
            }
        }
    }

    /**
     * Draws one full frame at the given origin; type 15 TQPQ records get a grey 1-pixel style
     * here.
     */
    private void drawFrame(Graphics surface, int newOriginX, int newOriginY) {
        originX = newOriginX;
        originY = newOriginY;

        try {
            lineColor = 0x808080;
            lineWidth = 1;

            if ((DeviceInfo.deviceModel == NATIVE_DEVICE_MODEL) && drawNativeMap(surface, false))
                return;

            // Any version other than TQPQ is treated as TQP2, which is the only other value
            // checkHeader accepts.
            if (mapVersion == FORMAT_TQPQ) {
                drawBackgroundMap(surface);
            } else {
                drawAllBands(surface);
            }

        } catch (Throwable e) {
            if (!(e instanceof OutOfMemoryError)) {
                ready = false;
            }
        }
    }

    /**
     * Makes the bytes from o to o + 128 reachable through data[o + dataOffset]. It loads the
     * 1024-byte chunks that hold o and o + 128, and when the window crosses into the next chunk it
     * keeps the last 128 bytes of the current chunk in front of it. Returns false only if a needed
     * chunk cannot be read.
     */
    private boolean loadChunk(int o) {
        int lastO = o + 128;
        if (lastO > dataLength)
            lastO = dataLength;
        // Example: o = 1000 gives lastO = 1128, so chunkA = 0 and chunkB = 1.
        int chunkA = o / 1024;
        int chunkB = lastO / 1024;
        // The first call after setSource points data at the shared chunkBuffer and loads the chunk
        // that holds o.
        if (data == null) {
            data = chunkBuffer;
            loadedChunk = chunkA;
            byte nieuw[] = MapView.readChunk(chunkSource, chunkA);
            if (nieuw == null)
                return false;
            // Each chunk that MapView.readChunk returns must be at most 1024 bytes long so that
            // 128 + length fits in the 1152-byte buffer.
            System.arraycopy(nieuw, 0, data, 0, nieuw.length);
            dataOffset = -chunkA * 1024;
            loadedChunkLength = nieuw.length;
        }
        if (chunkB != loadedChunk) {
            // When the window is not at the next chunk, the chunk that holds o is reloaded first,
            // so that the 128 carried-over bytes come from the right place.
            if ((chunkB != (loadedChunk + 1)) && (chunkA != chunkB)) {
                byte nieuw[] = MapView.readChunk(chunkSource, chunkA);
                if (nieuw == null)
                    return false;
                System.arraycopy(nieuw, 0, data, 0, nieuw.length);
                dataOffset = -chunkA * 1024;
                loadedChunkLength = nieuw.length;
                loadedChunk = chunkA;
            }
            byte nieuw[] = MapView.readChunk(chunkSource, chunkB);
            if (nieuw != null) {
                // Continuing the example: with chunk 0 loaded, bytes 896 to 1023 move to 0 to 127
                // and chunk 1 goes to 128, so dataOffset = -896 and offset 1000 maps to index 104.
                if (chunkB == (loadedChunk + 1)) {
                    // keep the last 128 bytes of the previous chunk in front of the next one
                    System.arraycopy(
                            data,
                            (loadedChunkLength - 128),
                            data,
                            0,
                            128);
                    System.arraycopy(nieuw, 0, data, 128, nieuw.length);
                    dataOffset = -(chunkB * 1024 - 128);
                    loadedChunkLength = (128 + nieuw.length);
                } else {
                    System.arraycopy(nieuw, 0, data, 0, nieuw.length);
                    dataOffset = -chunkB * 1024;
                    loadedChunkLength = nieuw.length;
                }
            }
            loadedChunk = chunkB;
        }
        return true;
    }

    // bands that were opened but not closed end at the first layer
    private void fillMissingBands() {
        // Applies to bands whose records run to the end of the record area, so that no later
        // record closed them.
        if ((bandAStart > 0) && (bandAEnd <= 0))
            bandAEnd = layer0Start;
        if ((bandBStart > 0) && (bandBEnd <= 0))
            bandBEnd = layer0Start;
        if ((bandCStart > 0) && (bandCEnd <= 0))
            bandCEnd = layer0Start;
        if ((bandDStart > 0) && (bandDEnd <= 0))
            bandDEnd = layer0Start;
        if ((bandEStart > 0) && (bandEEnd <= 0))
            bandEEnd = layer0Start;
    }

    // records where each kind of record starts and ends in the data
    private void classifyLevel(int attr, int offset) {
        int code = attr & 0xc0;
        if (code == BAND_A) {
            if (bandAStart <= 0)
                bandAStart = offset;
        } else if ((bandAStart > 0) && (bandAEnd <= 0)) {
            bandAEnd = offset;
        }
        if (code == BAND_B) {
            if (bandBStart <= 0)
                bandBStart = offset;
        } else if ((bandBStart > 0) && (bandBEnd <= 0)) {
            bandBEnd = offset;
        }
        if (code == BAND_C) {
            if (bandCStart <= 0)
                bandCStart = offset;
        } else if ((bandCStart > 0) && (bandCEnd <= 0)) {
            bandCEnd = offset;
        }
        if (attr == 74) {
            if (bandDStart <= 0)
                bandDStart = offset;
        } else if ((bandDStart > 0) && (bandDEnd <= 0)) {
            bandDEnd = offset;
        }
        if (attr >= 69 && attr <= 75) {
            if (bandEStart <= 0)
                bandEStart = offset;
        } else if ((bandEStart > 0) && (bandEEnd <= 0)) {
            bandEEnd = offset;
        }
    }

    /**
     * The next paint returns false, unless the device draws directly, until prepareBitmap builds
     * the image again.
     */
    public final void clearImage() {
        offscreenImage = null;
    }

    /**
     * Returns the number of bytes that an x and y pair of coordinate width code type takes
     * together: 1 byte each gives 2, 2 bytes each gives 4, 4 bytes each gives 8; 0 for an unknown
     * code.
     */
    private static int bitsForType(int type) {
        switch (type) {
        case 1:
            return 2;
        case 2:
            return 4;
        case 3:
            return 8;
        default:
            return 0;
        }
    }

    /**
     * Returns the smallest squared distance from (queryX, queryY) to any TQPQ line segment, or -1
     * if none was found; text records are skipped because they only draw in mode 0.
     */
    public final int findNearest(int newOriginX, int newOriginY, int queryX, int queryY) {
        this.originX = newOriginX;
        this.originY = newOriginY;
        this.queryX = queryX;
        this.queryY = queryY;
        if (DeviceInfo.deviceModel == NATIVE_DEVICE_MODEL) {
            return nativeDistance();
        }
        if (mapVersion != FORMAT_TQPQ)
            return -1;
        nearestDistance = -1;
        int cursor = 96;
        while ((cursor = drawRecord(null, cursor, MODE_MEASURE)) >= 0) {
        }
        return nearestDistance;
    }

    /**
     * Returns 0 both on an error and while the native buffer is missing.
     */
    private int nativeDistance() {
        try {
            if (nativeBuffer == null)
                return 0;
            return CNativeVecImage.getLeidingDistanceSqAtPt(
                    nativeBuffer, data, originX, originY, queryX, queryY);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Finds entry number code in a label layer and stores its UTF-8 label as a street, city or
     * district name. Entries are 11 bytes plus the label, so they are skipped one by one from
     * offsetStart. Returns false if the entry or its label would cross offsetEnd.
     */
    private boolean readEntries(int type, int offsetStart, int offsetEnd, int code) {
        int o;
        int j;
        String v = null;
        int u;
        int c;
        o = offsetStart;
        if (chunkSource < 0) {
            // ok, data in mem
        } else if (!loadChunk(o)) {
            return false;
        }
        // Example: code 2 skips two entries; if their labels are 5 and 7 bytes long, o ends at
        // offsetStart + 16 + 18.
        for (j = 0; j < code; j++) {
            if ((o + 11) >= offsetEnd) {
                return false;
            }
            if ((chunkSource >= 0) && !loadChunk(o))
                return false;
            o = o + 11 + (data[o + 8 + dataOffset] & 0xff);
        }
        if ((o + 11) >= offsetEnd) {
            return false;
        }
        if ((chunkSource >= 0) && !loadChunk(o))
            return false;
        // Byte 8 is the label length; byte 9 is kept for street entries as the index of the city
        // entry in layer 2.
        u = (data[o + 8 + dataOffset] & 0xff);
        c = (data[o + 9 + dataOffset] & 0xff);
        if ((o + 11 + u) > offsetEnd) {
            return false;
        }
        v = AppUtil.utf8ToString(data, o + 11 + dataOffset, u);
        switch (type) {
        case 3:
            districtName = v;
            break;
        case 2:
            cityName = v;
            break;
        case 0:
            streetName = v;
            secondaryCode = c;
            break;
        default:
            break;
        }
        return true;
    }

    public static app.ADR.PlaceRecord getSelected() {
        return selectedResult;
    }

    /**
     * Reads the x coordinate at offset with the width code that bitsForType also uses; code 3
     * reads 4 bytes, and any other code gives 0.
     */
    private int readValue(int offset, int width) {
        switch (width) {
        case 1: // 1 byte
            return app.IO.HttpTransfer.readUnsignedByte(data, offset);
        case 2: // 2 byte
            return app.IO.HttpTransfer.readUnsignedShort(data, offset);
        case 3: // 4 byte
            return app.IO.HttpTransfer.readIntLE(data, offset);
        default:
            return 0;
        }
    }

    /**
     * Reads the y coordinate, which follows the x coordinate and so starts 1, 2 or 4 bytes later.
     */
    private int readValueAt(int offset, int width) {
        switch (width) {
        case 1: // 1 byte
            return app.IO.HttpTransfer.readUnsignedByte(data, offset + 1);
        case 2: // 2 byte
            return app.IO.HttpTransfer.readUnsignedShort(data, offset + 2);
        case 3: // 4 byte
            return app.IO.HttpTransfer.readIntLE(data, offset + 4);
        default:
            return 0;
        }
    }

    public final boolean hasImage() {
        return ((offscreenImage != null) || DeviceInfo.directDraw);
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Checks the GEOSPDAT tag, the format tag, its two version bytes and the header length, and
     * for TQP2 the order of the layer offsets. On success it stores the format, flags, map size
     * and tile grid. uiSize is the total file size, and buf may hold only the first chunk.
     */
    private boolean checkHeader(byte buf[], int uiSize) {
        if (buf == null)
            return false;
        // An in-memory map must hold the whole declared size, while a chunked map only needs its
        // first chunk to cover the header checks below.
        if ((chunkSource < 0) && (buf.length < uiSize))
            return false;
        if (uiSize > buf.length)
            uiSize = buf.length;
        if (uiSize < 12)
            return false;
        if ((buf[0] != 'G') || (buf[1] != 'E') || (buf[2] != 'O')
                || (buf[3] != 'S') || (buf[4] != 'P') || (buf[5] != 'D')
                || (buf[6] != 'A') || (buf[7] != 'T')) {
            return false;
        }
        if ((buf[8] == 'T') && (buf[9] == 'Q') && (buf[10] == 'P') && (buf[11] == 'Q')) {
            mapVersion = FORMAT_TQPQ;
            if (uiSize < TTQPQ_MAP_HEADERLENGTH)
                return false;
            // Version bytes 12 and 13 must be 2 and 1 for TQPQ, and 4 and 1 for TQP2.
            if ((buf[12] != 2) || (buf[13] != 1)) {
                return false;
            }
        } else {
            if ((buf[8] != 'T') || (buf[9] != 'Q') || (buf[10] != 'P') || (buf[11] != '2')) {
                return false;
            }
            mapVersion = FORMAT_TQP2;
            if (uiSize < TTQP2_MAP_HEADERLENGTH)
                return false;
            if ((buf[12] != 4) || (buf[13] != 1)) {
                return false;
            }
            layer0Start = app.IO.HttpTransfer.readIntLE(buf, TTQP2_MAP_INDEX0);
            layer1Start = app.IO.HttpTransfer.readIntLE(buf, TTQP2_MAP_INDEX1);
            layer2Start = app.IO.HttpTransfer.readIntLE(buf, TTQP2_MAP_INDEX2);
            layerEnd = app.IO.HttpTransfer.readIntLE(buf, TTQP2_MAP_END);
            // Rejecting unordered layers means every loop bounded by these values walks forward
            // through data that lies inside the file.
            if ((layer0Start < TTQP2_MAP_HEADERLENGTH) || (layer1Start < layer0Start)
                    || (layer2Start < layer1Start) || (layerEnd < layer2Start)
                    || (layerEnd > dataLength)) {
                return false;
            }
        }

        flags = buf[14];
        totalWidth = app.IO.HttpTransfer.readUnsignedShort(buf, TTQP2_MAP_WIDX);
        totalHeight = app.IO.HttpTransfer.readUnsignedShort(buf, TTQP2_MAP_HIDX);
        // Tile counts round up: a total width of 600 gives (600 + 249) / 250 = 3 columns.
        tilesX = (totalWidth + VECTILE_TILEXSIZE - 1) / VECTILE_TILEXSIZE;
        tilesY = (totalHeight + VECTILE_TILEYSIZE - 1) / VECTILE_TILEYSIZE;
        tileCount = tilesX * tilesY;
        return true;
    }

    /**
     * Handles one TQPQ record at offset and returns the offset of the next, or -1 at the end of
     * the data, on a record that runs past it, or on an unknown type. It reads data at absolute
     * offsets, without loadChunk or dataOffset.
     */
    private int drawRecord(Graphics surface, int offset, int mode) {
        if (offset + 2 >= dataLength) {
            return -1;
        }
        // The length includes its own 2 bytes: a length of 10 at offset 96 gives a body from 98 to
        // 105 and a next record at 106.
        int recLength = app.IO.HttpTransfer.readUnsignedShort(data, offset);
        recLength -= 2;
        offset = offset + 2;
        if (offset + recLength > dataLength) {
            return -1;
        }
        int lineType = data[offset] & 0x0f;
        switch (lineType) {
        case TEXTREC_ROAD:
        case TEXTREC_GEO:
        case TEXTREC_H:
            drawTextRecord(surface, offset, mode);
            break;

        case LINEREC_ROAD_HIGHWAY:
        case LINEREC_ROAD_STANDARD:
        case LINEREC_ROAD_GREEN:
        case LINEREC_TOLLTHING:
            drawLineRecord(surface, offset, mode);
            break;
        default:
            return -1;
        }
        return offset + recLength;
    }

    /**
     * Walks one TQP2 polyline record: an attribute byte, then tile data up to the 0xff byte that
     * ends the record, which this method consumes. Returns the offset after it, or -1 when it
     * reaches layer0Start, a chunk fails to load or the band is 0xc0.
     */
    private int scanRecords(Graphics surface, int offset, int mode) {
        if (offset + 2 >= layer0Start)
            return -1;
        if ((chunkSource >= 0) && !loadChunk(offset))
            return -1;
        int attr = app.IO.HttpTransfer.readUnsignedByte(data, dataOffset + offset);
        int code = attr & 0xc0;
        // Only the first pass records band positions; the later passes and the measure and collect
        // passes start inside known bands.
        if (mode == 0) {
            classifyLevel(attr, offset);
        }
        offset = offset + 1;
        while (offset < layer0Start) {
            if ((chunkSource >= 0) && !loadChunk(offset))
                return -1;
            int i = app.IO.HttpTransfer.readUnsignedByte(data, dataOffset + offset);
            if (i == 255) { // end of record
                offset = offset + 1;
                break;
            }
            // Band A records are only skipped, never drawn; bands B and C are decoded point by
            // point.
            switch (code) {
            case BAND_C:
            case BAND_B:
                offset = scanPoints(surface, offset, mode, attr);
                break;
            case BAND_A:
                offset = skipRecord(offset, mode);
                break;
            default:
                return -1;
            }
            if (offset < 0) {
                return -1;
            }
        }
        return offset;
    }

    /**
     * Draws one label-layer entry and returns the absolute offset of the next, or -1 if the
     * 11-byte header or the label would cross boundary. The entry holds x and y as 16-bit values,
     * two style bytes, the rotation, the label length, a type byte and the UTF-8 label. Layer 0
     * draws rotated street names, layer 1 draws boxed labels and layer 2 draws nothing.
     */
    private int drawEntry(int scale, Graphics surface, int offset, int boundary) {
        if ((offset + 11) >= boundary) {
            return -1;
        }
        if ((chunkSource >= 0) && !loadChunk(offset)) {
            return -1;
        }
        // From here offset indexes data directly, and it is turned back into a file offset on
        // return.
        offset += dataOffset;
        int rotation;
        int styleX;
        int styleY;
        String label;
        int labelLength;
        int labelType;
        int screenX;
        int screenY;
        screenX = app.IO.HttpTransfer.readUnsignedShort(data, offset) + originX;
        screenY = app.IO.HttpTransfer.readUnsignedShort(data, offset + 2) + originY;
        styleX = (data[offset + 4] & 0xff);
        styleY = (data[offset + 5] & 0xff);
        // The stored rotation is multiplied by 10 before it is used for drawing and for the offset
        // below.
        rotation = app.IO.HttpTransfer.readUnsignedShort(data, offset + 6) * 10;
        labelLength = (data[offset + 8] & 0xff);
        if ((offset - dataOffset) + 11 + labelLength > boundary) {
            return -1;
        }
        labelType = (data[offset + 10] & 0xff);
        label = AppUtil.utf8ToString(data, offset + 11, labelLength);
        offset += 11 + labelLength;

        String labelText = label;

        switch (scale) {
        case 0:
            if ((zoom < 3) && Storage.showStreetNames) {
                BitmapFont font = GuiResources.getElementByType(0);
                int threshold = font.measure(labelText) - 6;
                // A street name is drawn only when styleX or styleY reaches the measured text
                // width minus 6.
                if ((styleX < threshold) && (styleY < threshold)) {
                    break;
                }
                // When the text is taller than the line width allows, the label is moved 4 +
                // labelSpacing pixels using Geodesy.longitudeOffset and longitudeDistance of
                // rotation - 9000.
                if (font.getLineHeight() + 4 > labelSpacing) {
                    screenX += Geodesy.longitudeOffset((rotation - 9000), (4 + labelSpacing), false);
                    screenY -= Geodesy.longitudeDistance((rotation - 9000), (4 + labelSpacing), false);
                }
                font.drawRotated(surface, screenX, screenY, rotation, labelText);
            }
            break;
        // The type byte picks the box colours: 1 and 2 give white text on green or blue, 3 gives
        // black text on yellow, and any other value gives black on white.
        case 1:
            switch (labelType) {
            case 1:
                drawLabel(surface, screenX, screenY, labelText, true, 0xffffff, 0x00c000);
                break;

            case 2:
                drawLabel(surface, screenX, screenY, labelText, true, 0xffffff, 0x0000a0);
                break;

            case 3:
                drawLabel(surface, screenX, screenY, labelText, false, 0x808080, 0xffff00);
                break;

            default:
                drawLabel(surface, screenX, screenY, labelText, false, 0x000000, 0xffffff);
                break;
            }
            break;
        default:
            break;
        }
        return offset - dataOffset;
    }

    /**
     * Draws one TQPQ line record, or measures it in MODE_MEASURE. A table of tileCount 16-bit
     * sizes is followed by the tiles' point data, stored one after another. Inside a tile, a start
     * point is two absolute bytes, each later byte pair is a delta, and byte 251 lifts the pen.
     */
    private void drawLineRecord(Graphics surface, int offset, int mode) {
        int headerOffset = offset + 1;
        // Example: a 3 by 2 grid has 6 table entries, so the point data starts 1 + 12 bytes after
        // the type byte.
        int payloadOffset = offset + 1 + (tileCount * 2);
        int dataEnd;
        int roadType = data[offset] & 0x0f;
        int myLineWidth = 1;
        int lineColor;
        switch (roadType) {
        case LINEREC_ROAD_HIGHWAY:
            lineColor = 0xff8040;
            break;
        case LINEREC_ROAD_STANDARD:
            lineColor = 0x404040;
            break;
        case LINEREC_ROAD_GREEN:
            lineColor = 0xff4040;
            break;
        case LINEREC_TOLLTHING:
            // Type 15 takes the colour and width that renderView or drawFrame stored.
            lineColor = this.lineColor;
            myLineWidth = this.lineWidth;
            break;
        default:
            lineColor = 0;
            break;
        }
        if (surface != null)
            surface.setColor(lineColor);

        if (payloadOffset > dataLength)
            return;

        // Tiles are stored row by row, which is also the order of the size table, so headerOffset
        // advances once per tile even when a tile is empty.
        for (int by = 0; by < tilesY; by++) {
            for (int bx = 0; bx < tilesX; bx++) {
                int dataSize;

                dataSize = app.IO.HttpTransfer.readUnsignedShort(data, headerOffset);
                headerOffset = headerOffset + 2;
                if (dataSize == 0) {
                    continue;
                }

                dataEnd = payloadOffset + dataSize;
                if (dataEnd > dataLength)
                    return;
                boolean pendown = false;
                int polylinePointIndex = 0;
                int dx = 0, dy = 0, oldX = 0, oldY = 0;
                while (payloadOffset < dataEnd) {
                    int diff;
                    // After a pen-up, the next two bytes are a fresh start point relative to the
                    // tile corner, and the point counter restarts so no segment joins the previous
                    // run.
                    if (!pendown) {
                        int ax, ay;
                        if (payloadOffset + 1 >= dataEnd)
                            break;
                        ax = app.IO.HttpTransfer.readUnsignedByte(data, payloadOffset++);
                        ay = app.IO.HttpTransfer.readUnsignedByte(data, payloadOffset++);
                        polylinePointIndex = 0;
                        pendown = true;
                        dx = ax + (VECTILE_TILEXSIZE * bx + originX);
                        dy = ay + (VECTILE_TILEYSIZE * by + originY);
                    } else {
                        diff = app.IO.HttpTransfer.readUnsignedByte(data, payloadOffset++);
                        // A delta needs a second byte, so a non-251 byte in the last position of
                        // the tile ends the tile.
                        if ((diff != 251) && (payloadOffset >= dataEnd))
                            break;
                        switch (diff) {
                        case 251: // pen up
                            pendown = false;
                            break;
                        default:
                            // Deltas are biased by 124: bytes 130 and 120 move the point by +6 and
                            // -4.
                            dx += diff;
                            dy += app.IO.HttpTransfer.readUnsignedByte(data, payloadOffset++);
                            dx -= 124;
                            dy -= 124;
                            break;
                        }
                    }

                    // A segment is drawn from the previous point to this one from the second point
                    // of a run onward; in measure mode it is passed to measureNearest instead.
                    if (polylinePointIndex >= 1) {
                        if (mode == MODE_MEASURE) {
                            lineXs[0] = oldX;
                            lineYs[0] = oldY;
                            lineXs[1] = dx;
                            lineYs[1] = dy;
                            measureNearest(0, 0, lineXs, lineYs, 2);
                        } else if (myLineWidth == 1) {
                            surface.drawLine(oldX, oldY, dx, dy);
                        } else {
                            Painter.drawThickLine(surface, myLineWidth, oldX, oldY, dx, dy);
                        }
                    }

                    oldX = dx;
                    oldY = dy;
                    if (pendown) {
                        polylinePointIndex++;
                    }
                }
            }
        }
    }

    /**
     * Reads a TQPQ text record and, in mode 0 only, draws its label rotated at the decoded
     * position. The first byte's bits 4 and 5 give the coordinate width and bits 6 and 7 the label
     * encoding. Returns false if the record runs past dataLength.
     */
    private boolean drawTextRecord(Graphics surface, int offset, int mode) {

        int valueType = (data[offset] >> 4) & 0x03;
        int stringType = (data[offset] >> 6) & 0x03;
        offset = offset + 1;
        if (offset + bitsForType(valueType) + 2 > dataLength)
            return false;
        int screenX, screenY;
        // A width code of 0 reads no bytes and places the label at the origin.
        screenX = (readValue(offset, valueType) + originX);
        screenY = (readValueAt(offset, valueType) + originY);
        offset = offset + bitsForType(valueType);
        int angle;
        angle = app.IO.HttpTransfer.readUnsignedShort(data, offset);
        offset = offset + 2;
        if (offset >= dataLength)
            return false;
        StringBuffer label = null;
        switch (stringType) {
        case 0: // 8bit
            // Numeric labels are stored minus an offset: an 8-bit value of 4 shows "5", and a
            // 16-bit value of 100 shows "357".
            label = new StringBuffer().append(app.IO.HttpTransfer.readUnsignedByte(data, offset) + 1);
            break;
        case 1: // 16bit
            if (offset + 1 >= dataLength)
                return false;
            label = new StringBuffer().append(app.IO.HttpTransfer.readUnsignedShort(data, offset) + 257);
            break;
        case 2: // 7bit, last character has the high bit set
            label = new StringBuffer();
            // Reads at most 256 characters, stopping early at the end of the data.
            for (int i = 0; (i < 256) && (offset + i < dataLength); i++) {
                label.append((char) (data[offset + i] & 0x7f));
                if (data[offset + i] < 0)
                    break;
            }
            break;
        default:
            return false;
        }

        // The stored angle is multiplied by 10 before drawing.
        if (mode == 0) {
            GuiResources.getElementByType(2).drawRotated(surface, screenX, screenY,
                    10 * angle, label.toString());
        }
        return true;
    }

    /**
     * Steps over band A tile data without decoding it. Bytes up to 250 start a 2-byte point, 0xfe
     * ends a tile, 0xff ends the record and is left for scanRecords to consume, and 251 to 253 are
     * single bytes that are skipped.
     */
    private int skipRecord(int offset, int mode) {
        for (int by = 0; by < tilesY; by++) {
            int bx = 0;
            while (bx < tilesX) {
                while (true) {
                    if ((chunkSource >= 0) && !loadChunk(offset))
                        return -1;
                    if (offset >= layer0Start) {
                        return -1;
                    }
                    int i = app.IO.HttpTransfer.readUnsignedByte(data, dataOffset + offset);
                    if (i > 250) {
                        if (i == 0xff) {
                            return offset;
                        }
                        offset = offset + 1;
                        if (i == 0xfe) { // end of tile
                            bx++;
                            break;
                        }
                        continue;
                    }
                    offset = offset + 2;
                }
            }
        }
        return offset;
    }

    /**
     * Decodes the tile data of a band B or C record into polylines and hands each finished
     * polyline to drawing, measuring or collecting, depending on mode. Any byte above 250 ends the
     * current polyline. Returns the offset of the 0xff that ends the record, or -1 if it reaches
     * layer0Start or a chunk fails to load.
     */
    private int scanPoints(Graphics graphics, int offset, int mode, int lineType) {
        int xArr[] = pointXs;
        int yArr[] = pointYs;
        // Road records (attribute 69 to 75) put a code byte and an attribute byte before each
        // polyline's first point; the code later selects the street entry in layer 0.
        boolean roadEdgeCase = (lineType >= 69 && lineType <= 75);

        for (int by = 0; by < tilesY; by++) {
            int bx = 0;
            while (bx < tilesX) {
                int polylinePointIndex = 0;
                int polylineType = 250;
                int attr = 3;
                int content = 0;
                while (true) {

                    if ((chunkSource >= 0) && !loadChunk(offset))
                        return -1;

                    if (offset >= layer0Start) {
                        return -1;
                    }

                    int elementType = app.IO.HttpTransfer.readUnsignedByte(data, dataOffset + offset);

                    // The polyline is flushed before the marker is examined, so a polyline also
                    // ends at 0xfe and 0xff.
                    if (elementType > 250) {
                        switch (mode) {
                        case MODE_MEASURE:
                            measureNearest(polylineType, content, xArr, yArr, polylinePointIndex);
                            break;
                        case MODE_COLLECT:
                            addEntry(lineType, polylineType, content, xArr, yArr, polylinePointIndex);
                            break;
                        default:
                            drawStyledPath(graphics, mode, lineType, xArr, yArr, polylinePointIndex, attr);
                            break;
                        }
                        polylinePointIndex = 0;

                        if (elementType == 0xff) {
                            return offset;
                        }
                        offset++;
                        if (elementType == 0xfe) { // end of tile
                            bx++;
                            break;
                        }
                        continue;
                    }

                    // The first point is absolute within the tile; the tile corner and the origin
                    // are added below.
                    if (polylinePointIndex == 0) {
                        if (roadEdgeCase) {
                            polylineType = elementType;
                            offset++;
                            attr = app.IO.HttpTransfer.readUnsignedByte(data, dataOffset + offset);
                            offset++;
                            elementType = app.IO.HttpTransfer.readUnsignedByte(data, dataOffset + offset);
                        }
                        xArr[polylinePointIndex] = elementType;
                        offset++;
                        yArr[polylinePointIndex] = app.IO.HttpTransfer.readUnsignedByte(data, dataOffset + offset++);

                        xArr[polylinePointIndex] += (VECTILE_TILEXSIZE * bx + originX);
                        yArr[polylinePointIndex] += (VECTILE_TILEYSIZE * by + originY);
                        // The offset just after the first point identifies the polyline; it is
                        // passed on as its level, which selectAt stores as bestLevel and uses as
                        // filterCode.
                        content = offset;
                    } else {
                        // Later points are deltas from the previous point with a bias of 124: x =
                        // 40 followed by bytes 130 and 120 gives x = 46 and y - 4.
                        xArr[polylinePointIndex] = xArr[polylinePointIndex - 1] + elementType;
                        offset++;
                        yArr[polylinePointIndex] = yArr[polylinePointIndex - 1]
                                + app.IO.HttpTransfer.readUnsignedByte(data, dataOffset + offset++);

                        xArr[polylinePointIndex] -= 124;
                        yArr[polylinePointIndex] -= 124;
                    }

                    polylinePointIndex++;

                    // Growing while one slot is still free keeps room for the closing point that
                    // drawStyledPath adds; the larger arrays replace the static ones for later
                    // calls as well.
                    if (polylinePointIndex >= xArr.length - 1) {
                        int grownXs[] = new int[polylinePointIndex + 64];
                        int grownYs[] = new int[polylinePointIndex + 64];
                        System.arraycopy(xArr, 0, grownXs, 0, polylinePointIndex);
                        System.arraycopy(yArr, 0, grownYs, 0, polylinePointIndex);
                        xArr = pointXs = grownXs;
                        yArr = pointYs = grownYs;
                    }
                }
            }
        }
        return offset;
    }

    /**
     * For each segment, computes a point with Geodesy.projectOntoSegment from the query and the
     * segment's two ends, then takes the squared distance from the query to it. The smallest value
     * is kept with this polyline's code and level; on a tie the earlier polyline wins. Fewer than
     * two points add nothing.
     */
    private void measureNearest(int code, int level, int xArr[], int yArr[], int polylinePointIndex) {
        GeoPoint2 testpt = queryPoint;
        GeoPoint2 a = segmentA, b = segmentB, c = tempVector;
        testpt.x = queryX;
        testpt.y = queryY;
        for (int i = 1; i < polylinePointIndex; i++) {
            a.x = xArr[i];
            a.y = yArr[i];
            b.x = xArr[i - 1];
            b.y = yArr[i - 1];
            Geodesy.projectOntoSegment(testpt, a, b, c);
            int dsq = (int) Geodesy.squaredDistance(testpt, c);
            if ((nearestDistance < 0) || (dsq < nearestDistance)) {
                nearestDistance = dsq;
                nearestCode = code;
                nearestLevel = level;
            }
        }
    }

    /**
     * Finds the band E road polyline nearest to the query point. If it differs from the current
     * selection, the name lookup and highlight collection are rebuilt. Returns true only when a
     * new selection was built, or in the native path when a road was selected.
     */
    public final synchronized boolean selectAt(int newOriginX, int newOriginY, int queryX, int queryY) {
        originX = newOriginX;
        originY = newOriginY;
        this.queryX = queryX;
        this.queryY = queryY;

        if (DeviceInfo.deviceModel == NATIVE_DEVICE_MODEL)
            return selectNative();
        if (mapVersion != FORMAT_TQP2) return false;
        // Band E is known only after a mode-0 drawing pass; with both ends 0 the measure loop does
        // not run and nearestCode stays 250.
        if (bandEStart < 0) return false;
        nearestDistance = -1;
        nearestLevel = 0;
        nearestCode = 250;
        int i = bandEStart;
        while ((i < bandEEnd) && ((i = scanRecords(null, i, MODE_MEASURE)) >= 0)) {
        }
        // Named roads count as the same selection when their code matches, even on another
        // polyline; for code 250, the polyline offset (level) must also match.
        if (((nearestCode != bestCode) || ((nearestCode == 250) && (nearestLevel != bestLevel)))) {
            bestCode = nearestCode;
            bestLevel = nearestLevel;
            secondaryCode = 250;
            streetName = null;
            cityName = null;
            districtName = null;
            selectedResult = null;
            // New arrays each time, so the previous selection's entries are dropped rather than
            // overwritten in place.
            entryCodes = new int[MAX_ROAD_LEVELS_PER_TILE * 6];
            entryXs = new int[MAX_ROAD_LEVELS_PER_TILE * 6][];
            entryYs = new int[MAX_ROAD_LEVELS_PER_TILE * 6][];
            entryCounts = new int[MAX_ROAD_LEVELS_PER_TILE * 6];
            entryCount = 0;
            entryOriginX = originX;
            entryOriginY = originY;
            if (bestCode != 250) {
                // The road code is an entry index into layer 0, whose byte 9 (secondaryCode) is an
                // entry index into layer 2, which holds the city name.
                if (readEntries(0, layer0Start, layer1Start, bestCode) && (secondaryCode != 250)) {
                    readEntries(2, layer2Start, layerEnd, secondaryCode);
                }
            }
            // Without a street name, only the one polyline that was hit is collected; with a name,
            // every polyline with the same code is collected.
            if (streetName == null) {
                streetName = StringResources.getString(63);
                filterCode = bestLevel;
            } else {
                filterCode = -1;
            }
            // Second pass over band E: addEntry copies each matching polyline at the current
            // origin.
            i = bandEStart;
            while ((i < bandEEnd) && ((i = scanRecords(null, i, MODE_COLLECT)) >= 0)) {
            }
            // Placeholders so the result never holds null city or district names.
            if (cityName == null) {
                cityName = " ";
            }
            if (districtName == null) {
                districtName = "";
            }
            selectedResult = new app.ADR.PlaceRecord();
            selectedResult.street = streetName;
            selectedResult.nickname = districtName;
            selectedResult.firstName = cityName;
            return true;
        }
        return false;
    }

    /**
     * Asks the native library to select at the query point and copies its street, district and
     * city strings; an empty street name is replaced by string 63.
     */
    private boolean selectNative() {
        selectedResult = null;
        try {
            if (nativeBuffer == null || !CNativeVecImage.selectRoadAtPt(
                    nativeBuffer, data, originX, originY, queryX, queryY))
                return false;
            selectedResult = new app.ADR.PlaceRecord();
            selectedResult.street = CNativeVecImage.getSelectStreet(nativeBuffer);
            selectedResult.nickname = CNativeVecImage.getSelectStadsdeel(nativeBuffer);
            selectedResult.firstName = CNativeVecImage.getSelectCity(nativeBuffer);
            if (selectedResult.street != null && selectedResult.street.length() == 0)
                selectedResult.street = StringResources.getString(63);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Uses dat directly as the whole map; header validity decides ready, and any cached image is
     * dropped.
     */
    private void init(byte[] dat, int ls) {
        data = dat;
        dataLength = ls;
        dataOffset = 0;
        chunkSource = -1;
        ready = checkHeader(dat, ls);

        clearImage();

        return;
    }

    /**
     * Switches to chunked reading: data is cleared so the first loadChunk installs chunkBuffer,
     * and the header is checked on chunk 0 against the total size ls.
     */
    public final void setSource(int source, int ls) {
        data = null;
        dataLength = ls;
        dataOffset = 0;
        chunkSource = source;
        byte fs[] = MapView.readChunk(chunkSource, 0);
        ready = checkHeader(fs, ls);

        clearImage();

        return;
    }

    /**
     * True on TQP2 maps only when flag bit 0x02 is set, and always true on TQPQ maps.
     */
    public final boolean hasFlag() {
        if (mapVersion == FORMAT_TQP2) {
            if ((flags & TTQP2_MAP_FLAG_MEERIJDENDVERKEER) != 0)
                return true;
            return false;
        }
        return true;
    }

}
