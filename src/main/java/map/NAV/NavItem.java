/*
 * Holds the data for one navigation item as public mutable fields, and picks which of its names
 * and suffix strings to show. The text methods check isRouteSign first, then hasExit, then
 * hasRoadName, and take the first that is set. getDistance reports a value derived from
 * durationTenths instead of distance when kind is 4. The static helpers sort numeric type codes
 * into two fixed groups of four.
 */
package map.NAV;

public final class NavItem {
    public int kind;
    public int minZoom;
    public int maxZoom;
    public boolean isHighlighted;
    public int symbolType;
    public int priority;
    public int iconId;
    public String defaultLabel;
    public String roadName;
    public String exitLabel;
    public String roadSuffix;
    public String exitSuffix;
    public boolean isRouteSign;
    public String primaryName;
    public String secondaryName;
    public String routeCode;
    public int startIndex;
    public int count;
    public int nodeCount;
    public int[] mapXs;
    public int[] mapYs;
    public int[] mapIds;
    public int distance;
    public int flags;
    public boolean hasRoadName;
    public boolean hasExit;
    public boolean isEnabled;
    public boolean isToll;
    public boolean isFerry;
    public boolean isHidden;
    public boolean isVisible;
    public boolean isOneWay;
    public boolean isLocked;
    public boolean isReversed;
    public boolean isSeasonal;
    public int offsetX;
    public int offsetY;
    public int score;
    public int rank;
    public char[] nameChars;
    public int extra;
    public String altNames[];
    public String note;
    public int[] laneTypes;
    public int laneCount;
    public int[] laneWidths;
    public boolean isExpanded;
    public int laneIndex;
    public int durationTenths;
    public int sequence;
    public int signalCount;
    public int leftCount;
    public int crossCount;
    public int angle;
    public int[] turnAngles;
    public boolean isClockwise;
    public int weight;
    public boolean isHighway;
    public int radius;
    public int level;

    /**
     * When kind is 4 the tenths value is cut down by integer division, so 47 gives 4 and 9 gives
     * 0. Any other kind returns the distance field unchanged.
     */
    public final int getDistance() {
        if (kind == 4) {
            return durationTenths / 10;
        }
        return distance;
    }

    /**
     * Route signs expect routeCode and secondaryName to be non-null. For example, routeCode "A1",
     * distanceText "2 km " and secondaryName "N" give "(A1) 2 km N". Without secondaryName, only
     * the bracketed code is returned. Exit and road suffixes are used only when non-empty, and
     * null means there is nothing to show.
     */
    public final String formatLabel(String distanceText) {
        if (isRouteSign) {
            if (secondaryName.length() > 0) {
                return "(" + routeCode + ") " + distanceText + secondaryName;
            }
            return "(" + routeCode + ")";
        }
        if (hasExit && exitSuffix.length() > 0) {
            return distanceText + exitSuffix;
        }
        if (hasRoadName && roadSuffix.length() > 0) {
            return distanceText + roadSuffix;
        }
        return null;
    }

    /**
     * Uses the same order as formatLabel and buildLabel, so a name and its suffix always come from
     * the same branch. defaultLabel is returned only when none of the three flags is set.
     */
    public final String getName() {
        if (isRouteSign) {
            return primaryName;
        }
        if (hasExit) {
            return exitLabel;
        }
        if (hasRoadName) {
            return roadName;
        }
        return defaultLabel;
    }

    /**
     * The route-sign branch ignores includeDistance. Exit and road labels return null when
     * includeDistance is false. Unlike formatLabel, a null suffix skips that branch instead of
     * being read. A name and its distance text are joined by two spaces, so roadName "Main",
     * distanceText "300 m " and roadSuffix "x" give "Main  300 m x".
     */
    public final String buildLabel(boolean includeDistance, String distanceText) {
        String suffix = null;
        if (isRouteSign) {
            if (routeCode.length() > 0) {
                if (secondaryName.length() > 0) {
                    suffix = distanceText + secondaryName;
                } else {
                    suffix = primaryName;
                }
                return "(" + routeCode + ") " + suffix;
            }
            // Without a route code, both names are kept even if one is empty, so an empty
            // primaryName leaves the string starting with two spaces.
            if (primaryName.length() > 0 || secondaryName.length() > 0) {
                return primaryName + "  " + distanceText + secondaryName;
            }
            return null;
        }
        if (hasExit && exitSuffix != null) {
            if (!includeDistance) {
                return null;
            }
            if (exitLabel.length() > 0) {
                return exitLabel + "  " + distanceText + exitSuffix;
            }
            if (exitSuffix.length() > 0) {
                return distanceText + exitSuffix;
            }
            return null;
        }
        // Reached only when the item has no usable exit suffix, so an exit takes priority over a
        // road name.
        if (hasRoadName && roadSuffix != null) {
            if (!includeDistance) {
                return null;
            }
            if (roadName.length() > 0) {
                return roadName + "  " + distanceText + roadSuffix;
            }
            if (roadSuffix.length() > 0) {
                return distanceText + roadSuffix;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns true for codes 41, 42, 50 and 51 and false for every other code.
     */
    public static boolean isLeftTurnType(int type) {
        if (type == 41 || type == 42 || type == 50 || type == 51) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for codes 48, 49, 55 and 56. SignRenderer.drawSymbol also routes these four
     * codes to its labelled-symbol path.
     */
    public static boolean isRightTurnType(int type) {
        if (type == 48 || type == 49 || type == 55 || type == 56) {
            return true;
        }
        return false;
    }
}
