/*
 * Loads, caches and draws map tiles, tracking one current view plus a list of cached tiles, a
 * ring-buffer history and a set of overlay entries. A request goes through tryLoad, which either
 * restores a matching cached slot or builds a server query in startFetch. The server reply is read
 * by parseResponse into the batch array, and finishLoad or run then moves batch entries into
 * current, the slots or the overlays. commitState closes each load by caching current, recording
 * history and saving the view into RecordStorage. The displayed field holds the shared load state:
 * 0 idle, 1 requested, 2 reading data, 3 building the result, and any nonzero value blocks new
 * loads.
 */
package app.map;

import game.ADR.Waypoint;
import game.GameUtils;
import game.IO.ServerRequest;
import game.IO.SmsListener;
import game.PlatformInfo;
import game.RecordStorage;
import game.SCR.MapScreen;
import game.StringResources;
import game.ThreadStarter;
import game.UI.Dialog;
import game.UI.DialogListener;
import math.PlanetPosition;

import javax.microedition.lcdui.Graphics;

public final class MapController implements SmsListener, DialogListener, Runnable {
    /**
     * Step and level lists sent by buildQuery: nk is the step count, each step goes out as s<i>=
     * and each level as t<i>=; the Alt pair is used when alternative is true.
     */
    private static final int[] sampleSteps = new int[] { -1, 0, 1, 2, 3, 5, 7, 9, 11, 13 };
    private static final int[] sampleStepsAlt = new int[] { -1, 0, 1, 2, 3, 5, 7, 9 };
    private static final int[] sampleLevels = new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };
    private static final int[] sampleLevelsAlt = new int[] { 5, 5, 5, 5, 5, 5, 5, 5 };
    /**
     * Load state read by isBusy and tryLoad: 0 idle, 1 after a request starts, 2 once
     * parseResponse has read the headers, 3 while the result is being built; finishLoad, cancel
     * and run set it back to 0.
     */
    public int displayed = 0;
    /**
     * Source of slot tags; each tile placed into a slot gets the next value.
     */
    private long useCounter;
    private int slotCount;
    /**
     * Cached tiles, in use from index 0 to slotCount - 1; each entry's flags holds the clock value
     * of its last use, and addSlot evicts the entry with the lowest one.
     */
    private MapObject[] slots;
    private int currentSlot;
    private int maxSlots;
    /**
     * Grows on every addSlot call, so a larger flags value means a more recent use.
     */
    private long clock;
    /**
     * Converts view coordinates when setKind switches into or out of kind 8.
     */
    private PlanetPosition projector = new PlanetPosition();
    private MapObject current = new MapObject();
    private int viewHeight;
    private int viewWidth;
    /**
     * Four parallel arrays with historyCapacity entries each; one history entry is the same index
     * in all four.
     */
    private int[] histX;
    private int[] histY;
    /**
     * Index of the entry that moveBack or moveForward just requested, or -1; lets recordHistory
     * skip storing that view a second time when it arrives.
     */
    private int historyMark;
    private int historyCapacity;
    /**
     * Navigation cursor: it equals historyWrite unless the user has moved back, and then it points
     * just past the entry on show.
     */
    private int historyRead;
    private int[] histLevel;
    private int[] histKind;
    private int historyCount;
    /**
     * Next slot to write; the newest entry is at historyWrite - 1, wrapping to the end of the
     * arrays.
     */
    private int historyWrite;
    /**
     * Index of the oldest kept entry; moveBack stops there.
     */
    private int historyOldest;
    private static MapController instance;
    private int pendingCount;
    /**
     * Type-7 entries of the last batch, drawn over the current tile by drawOverlays.
     */
    private MapObject[] pending;
    private int pendingCapacity;
    private MapScreen listener;
    /**
     * padLeft and padTop hold the view size in pixels; the other four are the 16-pixel borders
     * added on each side, so outW and outH are the requested image size.
     */
    private int padTop;
    private int padLeft;
    private int padBottom;
    private int padRight;
    private int marginLeft;
    private int marginBottom;
    /**
     * Entries parsed from the last server reply; batch[0] is the main tile and the rest become
     * slots or overlays.
     */
    private MapObject[] batch = new MapObject[12];
    private int batchSize;
    /**
     * Tile whose request is running; configure copies its center and box values into each reply
     * entry when its coordType is nonzero.
     */
    private MapObject origin;
    private int imgH;
    private int imgW;
    private int outH;
    private int outW;
    private ServerRequest request;
    /**
     * True when the last successful load had more than one entry; the next load then clears the
     * slots, so tiles of a multi-entry reply are never mixed with later ones.
     */
    private boolean batchedRequest;

    /**
     * The view size must be set before initFromGlobals and the init methods run, since current
     * takes its unit size from it; the last instance created also becomes the one getInstance
     * returns.
     */
    public MapController() {
        this.viewWidth = PlatformInfo.screenSideA;
        this.viewHeight = PlatformInfo.screenSideB;
        this.current.unitWidth = this.viewWidth;
        this.current.unitHeight = this.viewHeight;
        this.initFromGlobals();
        this.initSlots();
        this.initHistory();
        this.initPending();
        instance = this;
    }

    /**
     * Drops the parsed batch and returns to idle, but does not cancel a running request the way
     * cancel does.
     */
    public final void reset() {
        this.clearBatch();
        this.displayed = 0;
        if (this.listener != null) {
            this.listener.resetCursor();
        }
    }

    // Stores the current view in the ring buffer used for back and forward navigation.
    private void recordHistory() {
        // Arriving at the entry just reached by moveBack or moveForward adds nothing, so history
        // navigation does not extend the history.
        if (this.historyMark >= 0 && this.histX[this.historyMark] == this.current.left && this.histY[this.historyMark] == this.current.bottom && this.histKind[this.historyMark] == this.current.type && this.histLevel[this.historyMark] == this.current.state) {
            return;
        }
        // A view equal to the newest entry is also skipped, so reloading the same view adds
        // nothing.
        if (this.historyCount > 0) {
            int last;
            if ((last = this.historyWrite - 1) < 0) {
                last = this.historyCapacity - 1;
            }

            if (this.histX[last] == this.current.left && this.histY[last] == this.current.bottom && this.histKind[last] == this.current.type && this.histLevel[last] == this.current.state) {
                return;
            }
        }

        // After moving back, the cursor sits behind historyWrite and every entry from the cursor
        // to historyWrite is dropped. Example with capacity 32, read 5 and write 8: three entries
        // go, count falls by 3 and the new view is written at 5. When write has wrapped below
        // read, the entries dropped are capacity - (read - write).
        if (this.historyRead != this.historyWrite) {
            // Discards the entries after the read position.
            if (this.historyWrite > this.historyRead) {
                this.historyCount = this.historyCount - (this.historyWrite - this.historyRead);
            } else {
                this.historyCount = this.historyCount - (this.historyCapacity - (this.historyRead - this.historyWrite));
            }

            this.historyWrite = this.historyRead;
        } else if (this.historyCount == this.historyCapacity) {
            if (++this.historyOldest >= this.historyCapacity) {
                this.historyOldest = 0;
            }

            --this.historyCount;
        }

        this.histX[this.historyWrite] = this.current.left;
        this.histY[this.historyWrite] = this.current.bottom;
        this.histKind[this.historyWrite] = this.current.type;
        this.histLevel[this.historyWrite] = this.current.state;
        ++this.historyCount;
        if (++this.historyWrite >= this.historyCapacity) {
            this.historyWrite = 0;
        }

        // A new entry always moves the cursor to the end, so moveForward has nothing left to step
        // to.
        this.historyRead = this.historyWrite;
        this.historyMark = -1;
    }

    /**
     * Stores a copy of tile in the slot that matches it, or else in a free or least recently used
     * slot, and makes that slot current.
     */
    private void addSlot(MapObject tile) {
        int index;
        for (index = 0; index < this.slotCount && !this.slots[index].matches(tile); ++index) {
        }

        // pruneSlots can compact the array and shift indexes, so the match is searched again after
        // it.
        this.pruneSlots(index);
        for (index = 0; index < this.slotCount && !this.slots[index].matches(tile); ++index) {
        }

        if (index >= this.slotCount) {
            if (this.slotCount >= this.maxSlots) {
                // Reuses the least recently used slot.
                index = 0;
                long oldest = this.slots[0].flags;
                for (int i = 1; i < this.slotCount; ++i) {
                    if (this.slots[i].flags < oldest) {
                        index = i;
                        oldest = this.slots[i].flags;
                    }
                }
            } else {
                index = this.slotCount++;
                this.slots[index] = new MapObject();
            }

            // Only a slot that takes a different tile gets a new tag; an update to a matching slot
            // keeps its old tag.
            this.slots[index].tag = ++this.useCounter;
        }

        // The slot gets a copy, so later changes to tile or to current do not change the cache.
        tile.copyTo(this.slots[index]);
        this.slots[index].flags = ++this.clock;
        this.currentSlot = index;
    }

    /**
     * Overlays beyond pendingCapacity are dropped without notice.
     */
    private void addPending(MapObject tile) {
        if (this.pendingCount >= this.pendingCapacity) {
            return;
        }

        this.pending[this.pendingCount] = new MapObject();
        tile.copyTo(this.pending[this.pendingCount++]);
    }

    public final boolean isBusy() {
        boolean busy = false;
        if (this.displayed != 0) {
            busy = true;
        }

        return busy;
    }

    /**
     * Synchronized with draw, tryLoad and run, so the state change cannot interleave with a
     * background completion; a view already loaded is then cached and recorded again by
     * commitState.
     */
    public final synchronized void cancel() {
        if (this.displayed != 0) {
            if (this.request != null) {
                this.request.cancel();
                this.request = null;
            }

            this.displayed = 0;
            this.commitState();
        }
    }

    // While memory is low, frees buffers and then drops cached images of the other slots.
    private void pruneSlots(int keepIndex) {
        if (isLowMemory()) {
            for (int i = 0; i < this.slotCount; ++i) {
                if (this.slots[i].renderer != null && i != keepIndex) {
                    this.slots[i].renderer.clearBuffer();
                }
            }

            if (isLowMemory()) {
                int kept = 0;
                for (int i = 0; i < this.slotCount; ++i) {
                    if (this.slots[i].image != null && i != keepIndex) {
                        this.slots[i].image = null;
                        if (!isLowMemory()) {
                            for (int next = i + 1; next < this.slotCount; ++next) {
                                this.slots[kept++] = this.slots[next];
                            }
                            break;
                        }
                    } else {
                        this.slots[kept++] = this.slots[i];
                    }
                }

                this.slotCount = kept;
                // Keeps currentSlot inside the shortened list; it becomes -1 when no slot is left.
                if (this.currentSlot > this.slotCount - 1) {
                    this.currentSlot = this.slotCount - 1;
                }
            }
        }
    }

    private void clearBatch() {
        for (int i = 0; i < 12; ++i) {
            if (this.batch[i] != null) {
                this.batch[i].reset();
            }
        }

        this.batchSize = 0;
    }

    public final void stopLoading() {
        if (this.current.renderer != null) {
            this.current.renderer.reset();
        }

    }

    /**
     * Fills in the pixel geometry of a reply entry from the sizes set before the request. originY
     * and originX are the image size, depth and zOrder are the entry's extent in map units, and
     * left, right, bottom and top sit 16 image pixels inside that extent. Example: frameIndex 0,
     * stepCount 2080 and outW 208 give depth 2080, left = 16 * 2080 / 208 = 160 and right = 2080 -
     * 160 = 1920. status becomes 0 only when isDrawable accepts the result.
     */
    private void configure(MapObject tile) {
        tile.originY = this.outW;
        tile.originX = this.outH;
        tile.marginX = 0;
        tile.marginY = 0;
        tile.anchorY = this.imgW;
        tile.anchorX = this.imgH;
        tile.depth = tile.stepCount - tile.frameIndex;
        tile.zOrder = tile.rowSpan - tile.sortKey;
        tile.unitWidth = this.padLeft;
        tile.unitHeight = this.padTop;
        // The long cast keeps the product from overflowing int before the division.
        tile.left = tile.frameIndex + (int)((long)this.padRight * tile.depth / tile.originY);
        tile.bottom = tile.rowSpan - (int)((long)this.marginBottom * tile.zOrder / tile.originX);
        tile.right = tile.stepCount - (int)((long)this.marginLeft * tile.depth / tile.originY);
        tile.top = tile.sortKey + (int)((long)this.padBottom * tile.zOrder / tile.originX);
        tile.updateBounds();
        if (this.origin != null && this.origin.coordType != 0) {
            tile.centerX = this.origin.centerX;
            tile.centerY = this.origin.centerY;
            tile.x1 = this.origin.x1;
            tile.y1 = this.origin.y1;
            tile.x2 = this.origin.x2;
            tile.y2 = this.origin.y2;
        }

        int status;
        if (tile.isDrawable()) {
            status = 0;
        } else {
            status = 1;
        }

        tile.status = status;
    }

    public final void markLoading() {
        this.displayed = 1;
        if (this.listener != null) {
            this.listener.onLoadStarted(this.displayed);
        }

    }

    public final synchronized boolean draw(Graphics graphics) {
        // The offset turns the inset left and bottom edges into a negative drawing origin.
        // Example: left 160, frameIndex 0, anchorY 208 and depth 2080 give x = -(160 * 208 / 2080)
        // = -16, so the 16-pixel border lies off screen. Anchor 20 is TOP | LEFT.
        if ((this.current.image != null || this.current.renderer != null) && this.current.status == 0) {
            int x = -((int)((long)(this.current.left - this.current.frameIndex) * this.current.anchorY / this.current.depth)) + this.current.marginX;
            int y = -((int)((long)(this.current.rowSpan - this.current.bottom) * this.current.anchorX / this.current.zOrder)) + this.current.marginY;
            if (this.current.image != null) {
                graphics.drawImage(this.current.image, x, y, 20);
            }

            if (this.current.renderer != null) {
                this.current.renderer.draw(graphics, x, y);
            }

            this.drawOverlays(graphics, x, y);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        }

        return true;
    }

    /**
     * Each overlay gets a fixed color by position: the first five have their own colors and the
     * rest use 0. Only overlays that isNear accepts for the current tile are drawn, at the same
     * origin as the tile.
     */
    private void drawOverlays(Graphics graphics, int x, int y) {
        for (int i = 0; i < this.pendingCount; i++) {
            int color;
            switch (i)
            {
                case 0:
                    color = 0xff00ff;
                    break;
                case 1:
                    color = 0xff0000;
                    break;
                case 2:
                    color = 255;
                    break;
                case 3:
                    color = 65280;
                    break;
                case 4:
                    color = 0xffff00;
                    break;
                default:
                    color = 0;
                    break;
            }

            int colorArg = color;
            if (this.pending[i] != null && this.pending[i].renderer != null && this.pending[i].isNear(this.current)) {
                this.pending[i].renderer.renderTo(graphics, colorArg, 2, x, y, this.pending[i].anchorY, this.pending[i].anchorX, this.pending[i].state);
            }
        }

    }

    /**
     * Completes a server load. success is cleared by an empty batch, by a main entry that is not
     * drawable or has type 7, or by a renderer that cannot be created. On success the slots and
     * overlays are rebuilt from the batch and batch[0] becomes current. On failure current is
     * marked with status 1 and keeps the message, with "invalid data" used for an empty one. In
     * both cases the batch is cleared, the state returns to idle and commitState runs. Returns
     * whether current now has status 0.
     */
    public final boolean finishLoad(boolean success, String message) {
        if (this.batchSize <= 0) {
            success = false;
        }

        if (success) {
            this.configure(this.batch[0]);
            if (!this.batch[0].isDrawable()) {
                success = false;
            }

            if (this.batch[0].type == 7) {
                success = false;
            }
        }

        if (success && this.batch[0].renderer != null && !this.batch[0].renderer.create(0, 0, this.batch[0].anchorY, this.batch[0].anchorX, this.batch[0].originY, this.batch[0].originX, this.batch[0].state)) {
            success = false;
            message = "CreateImg failed";
        }

        if (success) {
            if (this.batchSize > 1 || this.batchedRequest) {
                this.clearSlots();
            }

            // Entries after the first are configured one by one. Type-7 entries become overlays,
            // other drawable entries become slots, and entries that are not drawable are skipped.
            this.batchedRequest = this.batchSize > 1;
            this.resetPending();
            this.addSlot(this.batch[0]);

            for (int i = 1; i < this.batchSize; ++i) {
                this.configure(this.batch[i]);
                if (this.batch[i].isDrawable()) {
                    if (this.batch[i].type == 7) {
                        this.addPending(this.batch[i]);
                    } else {
                        this.addSlot(this.batch[i]);
                    }
                }
            }
        }

        if (success) {
            // batch[0] was added to the slots before the other entries, so its slot index is not
            // the final currentSlot once more entries are stored.
            this.batch[0].copyTo(this.current);
            this.current.status = 0;
        } else {
            this.current.status = 1;
            if (message.length() == 0) {
                message = "invalid data";
            }

            this.current.text = message;
        }

        this.clearBatch();
        this.displayed = 0;
        this.commitState();
        boolean result;
        if (this.current.status == 0) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Only a loaded view is cached, recorded and saved; the cursor reset reaches the listener in
     * every case.
     */
    private void commitState() {
        if (this.isLoaded()) {
            this.addSlot(this.current);
            this.recordHistory();
            this.saveGlobals();
        }

        if (this.listener != null) {
            this.listener.resetCursor();
        }

    }

    public final int getStat(int value) {
        return this.current.scaleWidth(value);
    }

    public final int getStatB(int value) {
        return this.current.toScreenX(value);
    }

    public final int getStatC(int value) {
        return this.current.toScreenY(value);
    }

    private int getOriginX() {
        return this.current.centerX;
    }

    private int getOriginY() {
        return this.current.centerY;
    }

    /**
     * Returns the fixed limit level for kinds 0, 2, 4, 5, 6 and 8, and the current level for any
     * other kind, so the limit equals the current level and atLimit is true.
     */
    private int levelDelta(int kind) {
        switch(kind) {
            case 0:
                return -1;
            case 2:
                return -1;
            case 4:
                return -1;
            case 5:
                return 1;
            case 6:
                return -1;
            case 8:
                return 1;
            default:
                return this.current.state;
        }
    }

    private int currentDelta() {
        return this.levelDelta(this.current.type);
    }

    public final String getMessage() {
        return this.current.text;
    }

    /**
     * Lazy singleton; the constructor also stores itself here.
     */
    public static MapController getInstance() {
        if (instance == null) {
            instance = new MapController();
        }

        return instance;
    }

    public final String getTitle() {
        return this.current.getLabel();
    }

    public final int getLevel() {
        return this.current.state;
    }

    public final Waypoint getMapData() {
        return this.current.renderer != null ? this.current.renderer.getInfo() : null;
    }

    /**
     * Commands 1000 to 1002 become a level: 1000 keeps the current one, 1001 takes the kind's
     * limit and 1002 takes the lower of the two. Example: current level 3 with limit -1 gives -1
     * for 1002. Any other command comes back unchanged.
     */
    public final int resolveCommand(int command, int kind) {
        int delta = this.levelDelta(kind);
        int level;
        switch(command) {
            case 1000:
                level = this.current.state;
                break;
            case 1001:
                level = delta;
                break;
            case 1002:
                if (this.current.state > delta) {
                    level = delta;
                } else {
                    level = this.current.state;
                }
                break;
            default:
                return command;
        }

        return level;
    }

    public final int getKind() {
        return this.current.type;
    }

    /**
     * Out-of-range indexes and empty slots are ignored, so showNext and showPrev do nothing at
     * either end of the slot list.
     */
    private boolean loadIndex(int index) {
        if (index >= 0 && index < this.slotCount) {
            return this.slots[index] == null ? false : this.tryLoad(this.slots[index], 0);
        } else {
            return false;
        }
    }

    public final boolean isLoaded() {
        return this.current.isActive();
    }

    private void initHistory() {
        this.historyCapacity = 32;
        this.historyWrite = 0;
        this.historyOldest = 0;
        this.historyCount = 0;
        this.historyRead = 0;
        this.historyMark = -1;
        this.histX = new int[this.historyCapacity];
        this.histY = new int[this.historyCapacity];
        this.histKind = new int[this.historyCapacity];
        this.histLevel = new int[this.historyCapacity];
    }

    private void initSlots() {
        this.maxSlots = 12;
        this.slotCount = 0;
        this.slots = new MapObject[this.maxSlots];
    }

    private void initPending() {
        this.pendingCapacity = 12;
        this.pendingCount = 0;
        this.pending = new MapObject[this.pendingCapacity];
    }

    /**
     * Cancels any running load and sets the same padded image size as startFetch, then builds a
     * query from the chosen step and level lists. Example with alternative false and a 176 by 208
     * view: "i=0&w=208&h=240&nk=10&s0=-1…&s9=13&t0=8…&t9=8". origin is cleared, so the next reply
     * entries keep their own center values.
     */
    public final String buildQuery(boolean alternative) {
        this.cancel();
        this.origin = null;
        this.padLeft = this.current.unitWidth;
        this.padTop = this.current.unitHeight;
        this.padRight = 16;
        this.marginBottom = 16;
        this.marginLeft = 16;
        this.padBottom = 16;
        this.outW = this.padLeft + this.padRight + this.marginLeft;
        this.outH = this.padTop + this.padBottom + this.marginBottom;
        this.imgW = this.outW;
        this.imgH = this.outH;
        int[] steps;
        int[] levels;
        if (alternative) {
            steps = sampleStepsAlt;
            levels = sampleLevelsAlt;
        } else {
            steps = sampleSteps;
            levels = sampleLevels;
        }

        int[] levelValues = levels;
        StringBuffer query = new StringBuffer(new StringBuffer().append("i=").append(0).append("&w=").append(this.outW).append("&h=").append(this.outH).append("&nk=").append(steps.length).toString());

        int i;
        for (i = 0; i < steps.length; ++i) {
            query.append(new StringBuffer().append("&s").append(i).append("=").append(steps[i]).toString());
        }

        for (i = 0; i < levelValues.length; ++i) {
            query.append(new StringBuffer().append("&t").append(i).append("=").append(levelValues[i]).toString());
        }

        return query.toString();
    }

    public final boolean atLimit() {
        boolean atLimit = false;
        if (this.current.state <= this.currentDelta()) {
            atLimit = true;
        }

        return atLimit;
    }

    /**
     * Returns false when both x or both y values lie on or beyond the same edge of the current
     * extent; any other span counts as in view, including one that crosses the whole extent.
     */
    public final boolean isInView(int x1, int y1, int x2, int y2) {
        if (y1 >= this.current.bottom && y2 >= this.current.bottom || y1 <= this.current.top && y2 <= this.current.top || x1 >= this.current.right && x2 >= this.current.right || x1 <= this.current.left && x2 <= this.current.left) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Kind 8 is the case setKind converts coordinates for.
     */
    public static boolean isKindEight(int kind) {
        boolean result = false;
        if (kind == 8) {
            result = true;
        }

        return result;
    }

    public final boolean isSpecial() {
        return isKindEight(this.current.type);
    }

    /**
     * Command 22 from the confirmation dialog opened by startFetch starts the prepared request;
     * any other answer drops the load.
     */
    public final void onResult(Dialog dialog, int command) {
        if (command == 22) {
            this.request.start2();
        } else {
            this.reset();
        }

    }

    /**
     * Forces a garbage collection first, then counts memory as low when less than a tenth of the
     * heap is free. Each call pays for a full collection.
     */
    private static boolean isLowMemory() {
        boolean low = false;
        Runtime.getRuntime().gc();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        if (freeMemory < totalMemory / 10L) {
            low = true;
        }

        return low;
    }

    /**
     * Each unit of dx or dy moves the view by half its width or height in map units, starting from
     * its left and bottom values. confirm sets flag 4, so a confirmation dialog appears before the
     * fetch.
     */
    public final boolean panBy(int dx, int dy, boolean confirm) {
        if (!this.current.isActive()) {
            return false;
        }
        else {
            int offsetX = dx * (this.current.width / 2);
            int offsetY = dy * (this.current.height / 2);
            return this.requestTileSimple(this.current.left + offsetX, this.current.bottom + offsetY, this.current.state, this.current.type, confirm ? 4 : 0);
        }
    }

    public final boolean loadCurrent() {
        if (this.isBusy()) {
            return false;
        }
        else {
            // A copy is passed so the load can change it without changing current before the load
            // ends.
            return this.isLoaded() ? false : this.tryLoad(new MapObject(this.current), 0);
        }
    }

    /**
     * Rejects levels outside -7 to 14, unit sizes of 1 or less, and any call while a load is
     * running. After that, a cache hit returns true at once and a miss starts a fetch.
     */
    private synchronized boolean tryLoad(MapObject tile, int flags) {
        if (tile.state >= -7 && tile.state <= 14) {
            if (tile.unitWidth > 1 && tile.unitHeight > 1) {
                if (this.displayed != 0) {
                    return false;
                }

                else if (this.loadFromCache(tile)) {
                    return true;
                } else {
                    return this.startFetch(tile, flags);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Flag 2 asks for center coordinates (coordType 1) and wins over flag 1, which asks for a box
     * (coordType 2); with neither, the tile's left and bottom are used. The new tile takes the
     * view size and current's group values.
     */
    public final boolean requestTile(int x1, int y1, int x2, int y2, int level, int kind, int flags) {
        int coordType = 0;
        if ((flags & 2) != 0) {
            coordType = 1;
        } else if ((flags & 1) != 0) {
            coordType = 2;
        }

        MapObject tile;
        (tile = new MapObject(x1, y1, x2, y2, this.viewWidth, this.viewHeight, level, kind, coordType)).groupIndex = this.current.groupIndex;
        tile.suffix = this.current.suffix;
        return this.tryLoad(tile, flags);
    }

    public final boolean requestTileSimple(int x, int y, int level, int kind, int flags) {
        return this.requestTile(x, y, 0, 0, level, kind, flags);
    }

    /**
     * A matching slot whose content is gone but whose renderer remains is rebuilt on a worker
     * thread through run, with state 3. Any other match is shown at once. Other slots are pruned
     * first to make room for the rebuild.
     */
    private boolean loadFromCache(MapObject tile) {
        for (int i = 0; i < this.slotCount; ++i) {
            if (this.slots[i].matches(tile)) {
                if (!this.slots[i].hasContent() && this.slots[i].renderer != null) {
                    this.displayed = 3;
                    this.batch[0] = new MapObject(this.slots[i]);
                    this.pruneSlots(i);
                    if (this.listener != null) {
                        this.listener.onLoadStarted(this.displayed);
                    }

                    ThreadStarter.create(this).start();
                } else {
                    this.slots[i].copyTo(this.current);
                    this.commitState();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Sets the padded image size, builds the query for the tile's coordType and either starts the
     * request or opens a confirmation dialog when flag 4 is set. It returns true in both of those
     * cases and false only when it gives up below.
     */
    private boolean startFetch(MapObject tile, int flags) {
        int x2 = 0;
        int y2 = 0;
        this.displayed = 1;
        if (this.listener != null) {
            this.listener.onLoadStarted(this.displayed);
        }

        this.origin = tile;
        this.padLeft = tile.unitWidth;
        this.padTop = tile.unitHeight;
        this.padRight = 16;
        this.marginBottom = 16;
        this.marginLeft = 16;
        this.padBottom = 16;
        this.outW = this.padLeft + this.padRight + this.marginLeft;
        this.outH = this.padTop + this.padBottom + this.marginBottom;
        this.imgW = this.outW;
        this.imgH = this.outH;
        int x1;
        int y1;
        switch(tile.coordType) {
            case 1:
                x1 = tile.centerX;
                y1 = tile.centerY;
                break;
            case 2:
                x1 = tile.x1;
                y1 = tile.y1;
                x2 = tile.x2;
                y2 = tile.y2;
                break;
            default:
                // The default case scales by current's geometry, so it needs a successfully shown
                // current view; otherwise the load is dropped.
                if (this.current.status != 0) {
                    this.reset();
                    return false;
                }

                // Moves the corner out by half the two 16-pixel borders, in current's map units.
                // Example: depth 2080 and originY 208 give x1 = left - 32 * 2080 / 416 = left -
                // 160.
                x1 = tile.left - (int)((long)(this.padRight + this.marginLeft) * this.current.depth / (2 * this.current.originY));
                y1 = tile.bottom + (int)((long)(this.padBottom + this.marginBottom) * this.current.zOrder / (2 * this.current.originX));
                break;
        }

        String path = "/j2me/J2MEKaart.asp";
        String query = new StringBuffer().append("t=").append(tile.type).append("&s=").append(tile.state).append("&i=0")
                .append("&x1=").append(x1).append("&y1=").append(y1).append("&x2=").append(x2).append("&y2=").append(y2)
                .append("&w=").append(this.outW).append("&h=").append(this.outH).append("&c=").append(tile.coordType).toString();
        // This controller receives the request callbacks: shouldContinue parses the reply,
        // shouldRetry reports progress and onResult finishes the load.
        this.request = new ServerRequest(path, query, true, this);
        if ((flags & 4) != 0) {
            Dialog.create(StringResources.getLabel(62), null, 65, this);
        } else {
            this.request.start2();
        }

        return true;
    }

    public final void showNext() {
        this.loadIndex(this.currentSlot + 1);
    }

    /**
     * Steps the cursor past the next entry and requests it; historyMark lets recordHistory skip
     * storing it again. Nothing happens when the cursor is already at the newest entry.
     */
    public final boolean moveForward() {
        if (this.historyCount <= 1) {
            return false;
        } else {
            if (this.historyRead == this.historyWrite) {
                return false;
            }

            int index = this.historyRead;
            if (++this.historyRead >= this.historyCapacity) {
                this.historyRead = 0;
            }

            this.historyMark = index;
            return this.requestTileSimple(this.histX[index], this.histY[index], this.histLevel[index], this.histKind[index], 0);
        }
    }

    public final void showPrev() {
        this.loadIndex(this.currentSlot - 1);
    }

    /**
     * The entry at historyRead - 1 is the view on show, so the target is the one before it, and
     * the cursor moves back by one. Example: entries 0 to 2 with read 3 set read to 2 and load
     * entry 1. The step is refused when the entry on show is historyOldest.
     */
    public final boolean moveBack() {
        if (this.historyCount <= 1) {
            return false;
        } else {
            int index = this.historyRead;
            if (--index < 0) {
                index = this.historyCapacity - 1;
            }

            if (index == this.historyOldest) {
                return false;
            } else {
                this.historyRead = index;
                if (--index < 0) {
                    index = this.historyCapacity - 1;
                }

                this.historyMark = index;
                return this.requestTileSimple(this.histX[index], this.histY[index], this.histLevel[index], this.histKind[index], 0);
            }
        }
    }

    /**
     * Reads a reply laid out as a count of at most 12, then for each entry a name line, a byte
     * size and the entry fields, then four lines that are skipped, and last the data blocks in
     * entry order. Any failed read returns false, which leaves a partly filled batch.
     */
    public final boolean parseResponse(ServerRequest response) {
        int[] sizes = new int[12];
        this.clearBatch();
        int count = response.readIntFrom(0);
        if (count < 0 || count > this.batch.length) {
            return false;
        }

        this.batchSize = count;

        String name;
        int i;
        for (i = 0; i < this.batchSize; ++i) {
            if (this.batch[i] == null) {
                this.batch[i] = new MapObject();
            }

            if ((name = response.readTextLine()) == null) {
                return false;
            }

            // The label is the part of the name between the last '/' and the last '.', so
            // "maps/a/tile.png" gives "tile"; names without both characters, or with the dot
            // before the slash, set no label.
            int slash = name.lastIndexOf(47);
            int dot;
            if ((dot = name.lastIndexOf(46)) >= 0 && slash >= 0 && dot > slash) {
                this.batch[i].label = name.substring(slash + 1, dot);
            }

            sizes[i] = response.readIntFrom(0);
            if (sizes[i] < 0) {
                return false;
            }

            this.batch[i].state = response.readIntFrom(0);
            this.batch[i].type = response.readIntFrom(0);
            this.batch[i].frameIndex = response.readIntFrom(0);
            this.batch[i].rowSpan = response.readIntFrom(0);
            this.batch[i].stepCount = response.readIntFrom(0);
            this.batch[i].sortKey = response.readIntFrom(0);
            this.batch[i].groupIndex = response.readIntFrom(0);
            this.batch[i].suffix = response.readChar();
            this.batch[i].groupName = response.readTextLine();
            this.batch[i].itemName = response.readTextLine();
            this.batch[i].count = response.readIntFrom(0);
        }

        response.readTextLine();
        response.readTextLine();
        response.readTextLine();
        response.readTextLine();
        this.displayed = 2;
        if (this.listener != null) {
            this.listener.onProgress(this.displayed, 0, 0);
        }

        for (i = 0; i < this.batchSize; ++i) {
            byte[] data;
            if ((data = response.readBytes(sizes[i])) == null) {
                return false;
            }

            this.batch[i].priority = data.length;
            // Types 4 to 8 carry vector data for a VectorMapRenderer, which is dropped when
            // invalid; other types are decoded as images.
            if (this.batch[i].type == 4 || this.batch[i].type == 6 || this.batch[i].type == 7 || this.batch[i].type == 8 || this.batch[i].type == 5) {
                this.batch[i].renderer = new VectorMapRenderer(data, data.length);
                if (!this.batch[i].renderer.isValid()) {
                    this.batch[i].renderer = null;
                }
            } else {
                this.batch[i].image = GameUtils.loadImage(data);
            }
        }

        return true;
    }

    private void clearSlots() {
        for (int i = 0; i < this.slotCount; ++i) {
            this.slots[i] = null;
        }

        this.slotCount = 0;
        this.currentSlot = 0;
    }

    private void resetPending() {
        this.pendingCount = 0;
    }

    /**
     * Restores status 0 after a failure when current's stored geometry is still drawable.
     */
    public final boolean markReady() {
        if (!this.current.isDrawable()) {
            return false;
        } else {
            this.current.status = 0;
            return true;
        }
    }

    /**
     * Starts from the view stored in RecordStorage when its kind is nonzero, and otherwise from
     * fixed default coordinates, level -1 and kind 5. The bounds shrink to the single center
     * point, and coordType 1 marks the view as center-based.
     */
    private void initFromGlobals() {
        int kind;
        if (RecordStorage.silverAmount != 0) {
            this.current.centerX = RecordStorage.scoreA;
            this.current.centerY = RecordStorage.scoreB;
            this.current.state = RecordStorage.goldAmount;
            kind = RecordStorage.silverAmount;
        } else {
            this.current.centerX = 1972120;
            this.current.centerY = 4828710;
            this.current.state = -1;
            kind = 5;
        }

        this.current.type = kind;
        this.current.coordType = 1;
        this.current.left = this.current.centerX;
        this.current.bottom = this.current.centerY;
        this.current.right = this.current.centerX;
        this.current.top = this.current.centerY;
    }

    /**
     * Runs on the thread started by loadFromCache. The slow renderer creation happens outside the
     * lock. The result is kept only if the state is still 3, so a cancel or reset that happened
     * meanwhile discards it.
     */
    public final void run() {
        if (!this.batch[0].renderer.create(0, 0, this.batch[0].anchorY, this.batch[0].anchorX, this.batch[0].originY, this.batch[0].originX, this.batch[0].state)) {
            this.batch[0].status = 1;
        }

        synchronized (this) {
            if (this.displayed == 3) {
                this.batch[0].copyTo(this.current);
                this.displayed = 0;
                this.commitState();
            }
        }
    }

    /**
     * The center, level and kind stored here are what initFromGlobals reads back on the next
     * start.
     */
    private void saveGlobals() {
        RecordStorage.scoreA = this.getOriginX();
        RecordStorage.scoreB = this.getOriginY();
        RecordStorage.goldAmount = this.current.state;
        RecordStorage.silverAmount = this.current.type;
    }

    /**
     * Converts a screen point to map units through current, then into image pixels with the same
     * ratio draw uses, and asks the renderer to select the layer there. Returns false for a failed
     * view or an image-only tile.
     */
    public final boolean hitTest(int screenX, int screenY) {
        if (this.current.status != 0) {
            return false;
        } else if (this.current.renderer == null) {
            return false;
        } else {
            int mapX = this.getStatB(screenX);
            int mapY = this.getStatC(screenY);
            int pixelX = (int)((long)(mapX - this.current.frameIndex) * this.current.originY / this.current.depth);
            int pixelY = (int)((long)(this.current.rowSpan - mapY) * this.current.originX / this.current.zOrder);
            return this.current.renderer.selectLayer(pixelX, pixelY);
        }
    }

    /**
     * Only sets current's bounds while no view is active and does not start a load; loadCurrent
     * can fetch it later. The 1 and 2 passed here match the center and box coordTypes.
     */
    public final boolean requestArea(int x, int y, int level, int kind) {
        if (this.current.isActive()) {
            return false;
        } else {
            this.current.setBounds(x, y, 0, 0, level, kind, 1);
            return true;
        }
    }

    public final boolean requestAreaZoom(int x1, int y1, int x2, int y2, int kind) {
        if (this.current.isActive()) {
            return false;
        } else {
            this.current.setBounds(x1, y1, x2, y2, 0, kind, 2);
            return true;
        }
    }

    /**
     * Zooming out uses the kind's limit level from levelDelta; zooming in re-centres at the same
     * level.
     */
    public final boolean zoomAt(int x, int y, boolean zoomOut) {
        if (!this.current.isActive()) {
            return false;
        } else {
            return this.requestTileSimple(x, y, zoomOut ? this.currentDelta() : this.current.state, this.current.type, 2);
        }
    }

    /**
     * Moves by a quarter of the view size per unit of dx or dy, measured from the given point.
     */
    public final boolean panTiles(int x, int y, int dx, int dy) {
        if (!this.current.isActive()) {
            return false;
        } else {
            return this.requestTileSimple(x + dx * (this.current.width / 4), y + dy * (this.current.height / 4), this.current.state, this.current.type, 2);
        }
    }

    public final void setListener(MapScreen screen) {
        this.listener = screen;
    }

    public final int toMapX(int value) {
        return this.current.toLogicalX(value);
    }

    public final int toMapY(int value) {
        return this.current.toLogicalY(value);
    }

    /**
     * Switching out of kind 8 turns the center into degree values, and switching into it turns
     * degrees into longitude and latitude; other switches keep the coordinates. A request for the
     * kind already shown is refused.
     */
    public final boolean setKind(int kind) {
        if (!this.current.isActive()) {
            return false;
        } else if (this.current.type == kind) {
            return false;
        } else {
            int x = this.getOriginX();
            int y = this.getOriginY();
            if (this.current.type == 8 && kind != 8) {
                this.projector.setCoords(x, y);
                x = this.projector.getDegreesAValue();
                y = this.projector.getDegreesBValue();
            } else if (this.current.type != 8 && kind == 8) {
                this.projector.setDegrees(x, y);
                x = this.projector.getLongitude();
                y = this.projector.getLatitude();
            }

            return this.requestTileSimple(x, y, this.current.state, kind, 2);
        }
    }

    /**
     * Code 10002 is ignored; code 0 is success and any other code is a failure that carries the
     * request's error text.
     */
    public final void onResult(ServerRequest source, int code) {
        if (code != 10002) {
            this.finishLoad(code == 0, source.fullErrorMessage());
        }

    }

    public final boolean shouldContinue(ServerRequest source) {
        return this.parseResponse(source);
    }

    /**
     * Always returns true; once done reaches a positive total, the state moves to 3 before the
     * progress is reported.
     */
    public final boolean shouldRetry(ServerRequest source, int done, int total) {
        if (total > 0 && done >= total) {
            this.displayed = 3;
        }

        if (this.listener != null) {
            this.listener.onProgress(this.displayed, done, total);
        }

        return true;
    }

    public final boolean requestAt(int level, int x, int y) {
        if (!this.current.isActive()) {
            return false;
        } else {
            return this.requestTileSimple(x, y, level, this.current.type, 2);
        }
    }

    /**
     * levelStep is added to the current level, and tryLoad rejects a result outside -7 to 14.
     */
    public final boolean requestRelative(int levelStep, int x, int y) {
        if (!this.current.isActive()) {
            return false;
        } else {
            return this.requestTileSimple(x, y, this.current.state + levelStep, this.current.type, 2);
        }
    }
}
