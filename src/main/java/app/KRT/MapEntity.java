/*
 * Holds one map item's geometry, type and display data, and converts coordinates between a source
 * area of sourceWidth by sourceHeight and a world extent from left/bottom to right/top.
 * Conversions rely on updateSize having run after the extent and source size were set, since it
 * derives the width, height, centre and scaledX/scaledY values that every conversion reads. The
 * position used for comparison depends on coordMode: a tile point (centerX/centerY), a rectangle
 * (rectX1 to rectY2) or, otherwise, left/top. matches, nearby and sameKey compare entities by
 * these positions, type and the group/kind pair, while the readiness checks combine state, sizes,
 * the handler and the icon. copyTo and addChild duplicate entities field by field, with children
 * held in a fixed array of twelve.
 */
package app.KRT;

import javax.microedition.lcdui.Image;

import math.IntPoint;

public final class MapEntity {
    public static final int COORD_TILE = 1;
    public static final int COORD_RECT = 2;
    /**
     * State value that makes isDrawable, and so isReady, return false.
     */
    public static final int STATE_INVALID = 95;

    public int type;
    /**
     * Starts at -1, so isReady and hasContent stay false until the state is set to 0.
     */
    public int state = -1;
    public int depth;
    public VectorMapView handler;
    public int scale;
    public int sourceWidth;
    public int sourceHeight;

    public int left;
    public int bottom;
    public int right;
    public int top;
    public int width;
    public int height;

    public int coordMode;
    public int centerX;
    public int centerY;
    public int rectX1;
    public int rectY1;
    public int rectX2;
    public int rectY2;
    public long stamp;

    public int group;
    public char kind;
    public String namespace;
    public String name;
    public int offsetX;
    public int offsetY;

    public long stamp2;
    public int index;
    public boolean fixed;
    public boolean scaledX;
    public boolean scaledY;
    public boolean locked;

    public boolean hidden;
    public int priority;
    public String label;
    public String text = "";

    public Image icon;
    public int childCount;
    /**
     * Allocated with room for twelve by addChild; only the first childCount slots are live.
     */
    public MapEntity[] children;

    /**
     * Takes every field that copyTo handles; the child array is new but its elements are the same
     * objects, so both entities share children.
     */
    public MapEntity(MapEntity other) {
        other.copyTo(this);
    }

    /**
     * Sets every position field from the first corner: right and bottom equal left and top, so
     * updateSize would give zero width and height until they change; only rectX2/rectY2 take the
     * second corner.
     */
    public MapEntity(int left, int top, int x2, int y2, int scale, int type, int coordMode) {
        this.left = left;
        this.top = top;
        this.right = left;
        this.bottom = top;
        this.scale = scale;
        this.type = type;
        this.centerX = left;
        this.centerY = top;
        this.rectX1 = left;
        this.rectY1 = top;
        this.rectX2 = x2;
        this.rectY2 = y2;
        this.coordMode = coordMode;
    }

    public MapEntity() {
    }

    /**
     * Stores a fresh copy of entity rather than entity itself; once twelve children exist, further
     * calls are ignored without any signal.
     */
    public final void addChild(MapEntity entity) {
        if (this.children == null) {
            this.children = new MapEntity[12];
        }

        if (this.childCount >= this.children.length) {
            return;
        }

        this.children[this.childCount] = new MapEntity();
        entity.copyTo(this.children[this.childCount++]);
    }

    /**
     * True when this entity's source size covers other's, the two are near, their types match and,
     * for types 2 and 7, group and kind also match.
     */
    public final boolean matches(MapEntity other) {
        if (!this.isBiggerThan(other)) {
            return false;
        }

        if (!this.nearby(other)) {
            return false;
        }

        if (this.type != other.type) {
            return false;
        }

        return (this.type != 2 
                && this.type != 7)
                || (this.group == other.group && this.kind == other.kind);
    }

    /**
     * Near means fixed agrees and the chosen positions differ by at most 10 on each axis; scale
     * must match unless either side is in rectangle mode. Tile mode on either side takes
     * precedence over rectangle mode, e.g. centres (100,50) and (108,61) fail because dy is 11.
     */
    public final boolean nearby(MapEntity other) {
        if (this.fixed != other.fixed) {
            return false;
        }

        if (this.scale != other.scale 
                && other.coordMode != COORD_RECT 
                && this.coordMode != COORD_RECT) {
            return false;
        }

        int deltaX;
        int deltaY;

        if (other.coordMode == COORD_TILE || this.coordMode == COORD_TILE) {
            deltaX = this.centerX - other.centerX;
            deltaY = this.centerY - other.centerY;
        } else if (other.coordMode == COORD_RECT || this.coordMode == COORD_RECT) {
            deltaX = this.rectX1 - other.rectX1;
            deltaY = this.rectY1 - other.rectY1;

            if (deltaX < 0) {
                deltaX = -deltaX;
            }

            if (deltaY < 0) {
                deltaY = -deltaY;
            }

            // Rectangle mode needs both corners within tolerance: the first corner is checked
            // here, the second by the shared check below.
            if (deltaX > 10 || deltaY > 10) {
                return false;
            }

            deltaX = this.rectX2 - other.rectX2;
            deltaY = this.rectY2 - other.rectY2;
        } else {
            deltaX = this.left - other.left;
            deltaY = this.top - other.top;
        }

        if (deltaX < 0) {
            deltaX = -deltaX;
        }

        if (deltaY < 0) {
            deltaY = -deltaY;
        }

        return deltaX <= 10 && deltaY <= 10;
    }

    public final boolean sameKey(MapEntity other) {
        if (other == null) {
            return false;
        }

        return this.group == other.group && this.kind == other.kind;
    }

    public final boolean nearbyWithOffset(MapEntity other) {
        // Rejects only when both offsets differ; a match on either axis leaves the decision to the
        // position test.
        if (this.offsetX != other.offsetX && this.offsetY != other.offsetY) {
            return false;
        }

        return this.nearby(other);
    }

    /**
     * Must run after left, right, top, bottom or the source size change, because every conversion
     * reads the width, height and scale flags set here. Height is top minus bottom, so top is
     * expected above bottom.
     */
    public final void updateSize() {
        this.width = this.right - this.left;
        this.height = this.top - this.bottom;
        this.centerX = this.left + this.width / 2;
        // With left 0, right 600, bottom 0 and top 300, width is 600, height 300 and the centre
        // (300,150).
        this.centerY = this.bottom + this.height / 2;
        // Large ratios are divided first to keep the scaling within range
        this.scaledX = this.sourceWidth > 0 && this.width / this.sourceWidth > 200000;
        // Example: width 600 over sourceWidth 200 gives a ratio of 3, so scaledX stays false and
        // conversions multiply before dividing.
        this.scaledY = this.sourceHeight > 0 && this.height / this.sourceHeight > 200000;
    }

    private boolean isBiggerThan(MapEntity other) {
        // Used only by matches, to require this source size to cover other's on both axes.
        return this.sourceWidth >= other.sourceWidth
                && this.sourceHeight >= other.sourceHeight;
    }

    /**
     * Overwrites the target's fields; offsetX, offsetY, scaledX, scaledY, depth, stamp and text
     * are not copied, so the target keeps its own values for those.
     */
    public final void copyTo(MapEntity other) {
        other.state = this.state;
        other.scale = this.scale;
        other.type = this.type;
        other.icon = this.icon;
        other.handler = this.handler;
        other.priority = this.priority;
        other.label = this.label;
        other.left = this.left;
        other.bottom = this.bottom;
        other.right = this.right;
        other.top = this.top;
        other.sourceWidth = this.sourceWidth;
        other.sourceHeight = this.sourceHeight;
        other.width = this.width;
        other.height = this.height;
        other.coordMode = this.coordMode;
        other.centerX = this.centerX;
        other.centerY = this.centerY;
        other.rectX1 = this.rectX1;
        other.rectY1 = this.rectY1;
        other.rectX2 = this.rectX2;
        other.rectY2 = this.rectY2;
        other.stamp2 = this.stamp2;
        other.group = this.group;
        other.kind = this.kind;
        other.namespace = this.namespace;
        other.name = this.name;
        other.hidden = this.hidden;
        other.index = this.index;
        other.fixed = this.fixed;
        other.childCount = this.childCount;
        other.locked = this.locked;

        if (this.children == null) {
            other.children = null;
        } else {
            // An existing array is reused when it is long enough; child objects are shared by
            // reference, not cloned.
            if (other.children == null || other.children.length < this.children.length) {
                other.children = new MapEntity[this.children.length];
            }

            System.arraycopy(this.children, 0, other.children, 0, this.children.length);
        }
    }

    /**
     * Converts a length in source units to world units with no offset, or 0 when either size is
     * not positive. With width 600 and sourceWidth 200, value 5 gives 5*600/200 = 15.
     */
    public final int scaleX(int value) {
        if (this.width <= 0 || this.sourceWidth <= 0) {
            return 0;
        }

        // When scaledX is set, the integer ratio is taken first, so its fractional part is lost.
        return this.scaledX ? (int) ((long) this.width / this.sourceWidth * value) : 
            (int) ((long) value * this.width / this.sourceWidth);
    }

    /**
     * Maps a source x to world x by removing offsetX, scaling, then adding left; returns 0 when
     * either width is not positive.
     */
    public final int toWorldX(int screenX) {
        if (this.width <= 0 || this.sourceWidth <= 0) {
            return 0;
        }

        // With offsetX 100, screenX 150, width 600, sourceWidth 200 and left 10, dx is 50,
        // 50*600/200 = 150, and the result is 160.
        int dx = screenX - this.offsetX;
        int result = this.scaledX ? (int) ((long) this.width / this.sourceWidth * dx) :
            (int) ((long) dx * this.width / this.sourceWidth);

        return result + this.left;
    }

    /**
     * Maps a source y to a world y measured up from bottom; returns 0 when either height is not
     * positive.
     */
    public final int toWorldY(int screenY) {
        if (this.height <= 0 || this.sourceHeight <= 0) {
            return 0;
        }

        int dy = screenY - this.offsetY;
        // The vertical axis is flipped between the two systems
        dy = this.sourceHeight - dy;

        // With sourceHeight 100, height 300, offsetY 0 and screenY 20, dy becomes 80, giving 240
        // above bottom.
        int result = this.scaledY ? (int) ((long) this.height / this.sourceHeight * dy) :
            (int) ((long) dy * this.height / this.sourceHeight);

        return result + this.bottom;
    }

    /**
     * Gives namespace:name only for types 2 and 7 with nonzero group and kind, otherwise null,
     * which toString uses to skip the layer part.
     */
    public final String getLabel() {
        if (this.type != 2 && this.type != 7) {
            return null;
        }

        if (this.group == 0 || this.kind == 0) {
            return null;
        }

        return this.namespace + ':' + this.name;
    }

    public final MapEntity getChild(int index) {
        // Bounded by childCount, not the array length, so entries left behind by clearChildren are
        // unreachable here.
        if (index < 0 || index >= this.childCount) {
            return null;
        }

        return this.children[index];
    }

    /**
     * Requires state 0 as well as everything isDrawable checks.
     */
    public final boolean isReady() {
        if (this.state != 0) {
            return false;
        }

        return this.isDrawable();
    }

    /**
     * Unlike isReady, this ignores sizes and only asks for an image from the handler or an icon.
     */
    public final boolean hasContent() {
        if (this.state != 0) {
            return false;
        }

        return (this.handler != null && this.handler.hasImage()) || this.icon != null;
    }

    /**
     * Every non-special type counts as blocked; a special one only when its handler reports the
     * flag, and never when it has no handler.
     */
    public final boolean isBlocked() {
        if (!this.isSpecial()) {
            return true;
        }

        return this.handler != null && this.handler.hasFlag();
    }

    /**
     * Picks a box by coordMode: a single point for tile and default mode, the full rectangle for
     * rectangle mode, then tests it with IntPoint.intersectsBox. Special entities pass before that
     * test.
     */
    public final boolean isInsideClip() {
        int minX;
        int maxX;
        int minY;
        int maxY;

        switch (this.coordMode) {
            case COORD_TILE:
                minX = maxX = this.centerX;
                minY = maxY = this.centerY;
                break;
            case COORD_RECT:
                minX = this.rectX1;
                minY = this.rectY1;
                maxX = this.rectX2;
                maxY = this.rectY2;
                break;
            default:
                minX = maxX = this.left;
                minY = maxY = this.top;
                break;
        }

        if (this.isSpecial()) {
            return true;
        }

        return IntPoint.intersectsBox(minX, minY, maxX, maxY);
    }

    /**
     * Needs a state other than STATE_INVALID, positive world and source sizes, a ready handler if
     * one is set, and at least a handler or an icon.
     */
    public final boolean isDrawable() {
        if (this.state == STATE_INVALID) {
            return false;
        }

        if (this.width <= 0 || this.sourceWidth <= 0) {
            return false;
        }

        if (this.height <= 0 || this.sourceHeight <= 0) {
            return false;
        }

        if (this.handler != null && !this.handler.isReady()) {
            return false;
        }

        return this.handler != null || this.icon != null;
    }

    public static boolean isSpecialType(int type) {
        return type == 8;
    }

    public final boolean isSpecial() {
        return isSpecialType(this.type);
    }

    /**
     * Only resets the count; the array keeps its old entries, and addChild replaces slots with new
     * objects.
     */
    public final void clearChildren() {
        this.childCount = 0;
    }

    /**
     * Same assignments as the seven-argument constructor, for reusing an entity; width and height
     * keep their previous values until updateSize runs.
     */
    public final void setGeometry(int left, int top, int x2, int y2,
            int scale, int type, int coordMode) {
        this.left = left;
        this.top = top;
        this.right = left;
        this.bottom = top;
        this.scale = scale;
        this.type = type;
        this.centerX = left;
        this.centerY = top;
        this.rectX1 = left;
        this.rectY1 = top;
        this.rectX2 = x2;
        this.rectY2 = y2;
        this.coordMode = coordMode;
    }

    /**
     * In the scaled branch it divides by the integer ratio, mirroring the multiply in toWorldX.
     */
    public final int toScreenX(int worldX) {
        int dx = worldX - this.left;

        if (this.width <= 0 || this.sourceWidth <= 0) {
            return 0;
        }

        // Inverse of toWorldX: worldX 160 with the numbers above gives 150*200/600 = 50, plus
        // offsetX 100 = 150. Integer truncation can make round trips inexact.
        long result = this.scaledX ? (long) dx / (this.width / this.sourceWidth) :
            ((long) dx * this.sourceWidth) / this.width;

        return (int) result + this.offsetX;
    }

    /**
     * With sourceHeight 100, height 300, bottom 0 and offsetY 0, worldY 240 gives 240*100/300 =
     * 80, and 100 - 80 = 20, the screenY used in the toWorldY example.
     */
    public final int toScreenY(int worldY) {
        int dy = worldY - this.bottom;

        if (this.height <= 0 || this.sourceHeight <= 0) {
            return 0;
        }

        long result = this.scaledY ? (long) dy / (this.height / this.sourceHeight) :
            ((long) dy * this.sourceHeight) / this.height;

        // Undoes the vertical flip applied in toWorldY.
        return this.sourceHeight - (int) result + this.offsetY;
    }

    /**
     * Debug text of state, coordinate mode, positions, type, scale and source size; the layer part
     * appears only when getLabel returns a value.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(" sta=");
        sb.append(this.state);
        sb.append(" crd=");
        sb.append(this.coordMode);
        sb.append(" lt-x=");
        sb.append(this.left);
        sb.append(" lt-y=");
        sb.append(this.top);
        sb.append(" c-x=");
        sb.append(this.centerX);
        sb.append(" c-y=");
        sb.append(this.centerY);
        sb.append(" r-x1=");
        sb.append(this.rectX1);
        sb.append(" r-y1=");
        sb.append(this.rectY1);
        sb.append(" r-x2=");
        sb.append(this.rectX2);
        sb.append(" r-y2=");
        sb.append(this.rectY2);
        sb.append(" t=");
        sb.append(this.type);
        sb.append(" s=");
        sb.append(this.scale);
        sb.append(" w=");
        sb.append(this.sourceWidth);
        sb.append(" h=");
        sb.append(this.sourceHeight);

        String label = this.getLabel();
        if (label != null) {
            sb.append(" layer=").append(label);
        }

        return sb.toString();
    }
}
