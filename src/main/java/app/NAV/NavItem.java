/*
 * Carries the state of one navigation entry as public fields: several text groups with flags
 * saying which is filled, plus counts, angles and status values. buildLabel turns the active text
 * group into one display string, checking hasText, then hasAltText, then hasExtraText, so only the
 * first group whose flag is set is used. SymbolRenderer reads mode, status, angles, facing,
 * stepValue, reversed and the counts when drawing the entry's symbol. The static helpers classify
 * symbol type ids; buildLabel applies one of them to the angle field.
 */
package app.NAV;

import app.StringResources;

public final class NavItem {
    /**
     * Number drawn beside symbols 41, 42, 50 and 51 by SymbolRenderer.drawLabels; a value of 1 or
     * less draws nothing.
     */
    public int mode;
    /**
     * Text group used when hasText is set; buildLabel calls length() on titleText and detailText,
     * so both must be non-null then, and labelText must be non-null whenever it gets appended.
     */
    public String labelText;
    public String detailText;
    public String titleText;
    public boolean visible;
    public String primaryText;
    public int index;
    public int parentIndex;
    public boolean isCurrent;
    public boolean isHighlighted;
    public int slot;
    public int heading;
    public int queued;
    /**
     * Selects the symbol variant in SymbolRenderer.drawSymbolData lookups; in drawSector, values 1
     * and 2 also add a status icon.
     */
    public int status;
    public int total;
    /**
     * Type id tested with isStatusFlag in buildLabel: 53 or 54 drops the prefix from alt-group
     * text.
     */
    public int angle;
    public int rank;
    /**
     * Group selectors for buildLabel, tested in this order; a later flag is ignored while an
     * earlier one is set.
     */
    public boolean hasText;
    public boolean hasAltText;
    public boolean hasExtraText;
    public boolean isFlagged;
    public boolean isRouted;
    public boolean isBlocked;
    public boolean marked;
    public boolean selected;
    public String secondaryText;
    /**
     * Selects getModePrefix's result: 2 and 3 give a resource string plus a colon and space, every
     * other value gives an empty prefix.
     */
    public int kind;
    public int elevation;
    public int bearing;
    public int speed;
    public boolean enabled;
    /**
     * Alt text group, read only when hasAltText is set and hasText is not; both strings must be
     * non-null then.
     */
    public String altTitle;
    public String altDetail;
    public int distance;
    public int reach;
    public int span;
    /**
     * Extra headings in degrees, drawn as outlined spokes by SymbolRenderer.drawSector; null draws
     * none.
     */
    public int[] angles;
    public int maxValue;
    public int lastIndex;
    public char[] code;
    public int stepValue;
    public int row;
    public int column;
    /**
     * Makes drawSector fill the rest of the ring instead of the sweep, using the negative extent
     * -(360 - sweep).
     */
    public boolean reversed;
    public boolean pending;
    /**
     * Sweep in degrees used by drawSector for subtype 33, the only subtype without a fixed sweep.
     */
    public int facing;
    /**
     * Read by SymbolRenderer.drawCounts: A is drawn under the symbol, B to its left, C to its
     * right; countD is not read there.
     */
    public short countA;
    public short countB;
    public short countC;
    public short countD;
    /**
     * Extra text group; buildLabel skips it when extraDetail is null, and extraTitle must be
     * non-null otherwise.
     */
    public String extraTitle;
    public String extraDetail;
    public boolean expanded;
    public String extraLabel;
    public int sideCount;
    public int depth;
    public int[] pointsX;
    public int[] pointsY;
    public int[] values;
    public String[] labels;
    public int[] levels;
    public int[] weights;
    /**
     * Forces buildLabel to use the arrow marker instead of the prefix in the alt and extra groups.
     */
    public boolean forceShowAll;

    // Builds the display text from whichever text group is active; null when nothing applies
    public final String buildLabel(boolean showDetails, boolean showArrow, String prefix, boolean multiLine) {
        StringBuffer buffer = new StringBuffer();
        // Overrides the caller's choice before any group is examined.
        if (this.forceShowAll) {
            showArrow = true;
        }

        // This group ignores showDetails and showArrow. Example: titleText T, detailText D, prefix
        // P, multiLine true gives T, two spaces, a newline, P, D; with detailText empty it gives
        // T, two spaces, then labelText without any prefix.
        if (this.hasText) {
            if (this.titleText.length() > 0) {
                buffer.append(this.titleText);
                buffer.append("  ");
                if (multiLine) {
                    buffer.append("\n");
                }

                if (this.detailText.length() > 0) {
                    buffer.append(prefix);
                    buffer.append(this.detailText);
                } else {
                    buffer.append(this.labelText);
                }
            } else if (this.labelText.length() > 0 || this.detailText.length() > 0) {
                buffer.append(prefix);
                buffer.append(this.labelText);
                buffer.append("  ");
                if (multiLine) {
                    buffer.append("\n");
                }

                buffer.append(this.detailText);
            }
        } else if (this.hasAltText) {
            if (showDetails) {
                // The prefix is dropped for status-flag angles only when no arrow is shown; the
                // arrow is drawn either way.
                boolean usePrefix = !isStatusFlag(this.angle);
                if (this.altTitle.length() > 0) {
                    if (showArrow) {
                        buffer.append("->");
                    } else if (usePrefix) {
                        buffer.append(prefix);
                    }

                    buffer.append(this.altTitle);
                    buffer.append("  ");
                    if (multiLine) {
                        buffer.append("\n");
                    }

                    buffer.append(this.altDetail);
                } else if (this.altDetail.length() > 0) {
                    if (showArrow) {
                        buffer.append("->");
                    } else if (usePrefix) {
                        buffer.append(prefix);
                    }

                    buffer.append(this.altDetail);
                }
            }
        } else if (this.hasExtraText && this.extraDetail != null && showDetails) {
            if (this.extraTitle.length() > 0) {
                if (showArrow) {
                    buffer.append("->");
                } else {
                    buffer.append(prefix);
                }

                buffer.append(this.extraTitle);
                buffer.append("  ");
                if (multiLine) {
                    buffer.append("\n");
                }

                buffer.append(this.extraDetail);
            } else if (this.extraDetail.length() > 0) {
                if (showArrow) {
                    buffer.append("->");
                } else {
                    buffer.append(prefix);
                }

                buffer.append(this.extraDetail);
            } else if (!multiLine) {
                buffer.append(this.extraLabel);
            }
        }

        // An empty buffer means no group produced text, so callers get null rather than an empty
        // string.
        return buffer.length() == 0 ? null : buffer.toString();
    }

    /**
     * Example: kind 2 returns string resource 873 followed by a colon and a space; kind 0, 1 or 4
     * returns an empty string.
     */
    public final String getModePrefix() {
        String prefix = "";
        switch (this.kind) {
            case 1:
                prefix = "";
                break;
            case 2:
                prefix = StringResources.getString(873) + ": ";
                break;
            case 3:
                prefix = StringResources.getString(874) + ": ";
        }

        return prefix;
    }

    /**
     * Matching cases fall through into default, which returns the flag set just above. These four
     * ids are the ones SymbolRenderer.drawSymbol routes to drawLabels.
     */
    public static boolean isColorFlag(int type) {
        boolean result = false;
        switch (type) {
            case 41:
            case 42:
            case 50:
            case 51:
                result = true;
            default:
                return result;
        }
    }

    /**
     * Used by buildLabel on NavItem.angle to suppress the prefix.
     */
    public static boolean isStatusFlag(int type) {
        boolean result = false;
        switch (type) {
            case 53:
            case 54:
                result = true;
            default:
                return result;
        }
    }

    /**
     * These ids are among those drawSymbol sends to drawCounts; 49 and 56 are the two for which
     * drawCounts pushes the right-hand count further out.
     */
    public static boolean isSpecialKind(int type) {
        boolean result = false;
        switch (type) {
            case 48:
            case 49:
            case 55:
            case 56:
                result = true;
            default:
                return result;
        }
    }
}
