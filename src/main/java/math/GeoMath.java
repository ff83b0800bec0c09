package math;

public final class GeoMath {

    public GeoMath() {
        // the created instances are discarded
        new Decimal();
        new Decimal();
        new Decimal();
        new Decimal();
        new Decimal();
        new Decimal();
    }

    /**
     * Returns the angle of the given components in hundredths of a degree.
     */
    public static int angleOf(int x, int y) {
        if ( (y == 0) && (x == 0)) {
            return 0;
        }
        if (y > 0) {
            return normalizedProduct(x, y);
        }
        if (y < 0) {
            if (x < 0) {
                return -(180 * 100 - normalizedProduct( -x, -y));
            }
            return 180 * 100 - normalizedProduct(x, -y);
        }
        if (x < 0) {
            return -90 * 100;
        }
        return 90 * 100;
    }

    public static final DecimalFloat HALF_TURN = new DecimalFloat(180L * 100L).divide(DecimalFloat.PI);

    /**
     * Computes the angle, in hundredths of a degree, for the ratio of the
     * two values.
     */
    private static int normalizedProduct(int y, int x) {
        DecimalFloat v = new DecimalFloat(y);
        DecimalFloat w = v.divide(new DecimalFloat(x));
        w = DecimalFloat.sqrt(w);
        w = w.multiply(HALF_TURN); // times 180/pi and times 100

        return (int) w.longValue();
    }

    public static int complementAngle(int angle1, int angle2) {
        return angle1 - angle2 + 90 * 100;
    }

    public static int bearingBetween(LongPoint p, LongPoint q, int bearingNorth) {
        int deltaY = (int) (q.y - p.y);
        int deltaX = (int) (q.x - p.x);
        int angleFromNorth = angleOf(deltaY, deltaX);
        return complementAngle(angleFromNorth, bearingNorth);
    }

    public static int cosineScaled(int angle, int scale, boolean inverted) {
        return sineScaled(angle + 90 * 100, scale, inverted);
    }

    public static long distance(LongPoint p, LongPoint q) {
        long dx = p.x - q.x;
        long dy = p.y - q.y;
        return sqrt(dx * dx + dy * dy);
    }

    public static long squaredDistance(LongPoint p, LongPoint q) {
        long dx = p.x - q.x;
        long dy = p.y - q.y;
        return dx * dx + dy * dy;
    }

    /**
     * Project p onto the segment (sourcePoint-targetPoint). If the projected point lies between
     * sourcePoint and targetPoint on the segment, set result to projection and return
     * true. Otherwise, set result to the closer endpoint and return false.
     */
    public static boolean projectOntoSegment(LongPoint sourcePoint,
            LongPoint targetPoint, LongPoint p, LongPoint result) {

        if ((sourcePoint.x != targetPoint.x) && (sourcePoint.y != targetPoint.y)) {
            long mB = targetPoint.y - sourcePoint.y;
            long mA = targetPoint.x - sourcePoint.x;
            long ida = targetPoint.y - (mB * targetPoint.x) / mA;
            long idb = p.y + (mA * p.x) / mB;
            result.x = (idb - ida) * mA * mB / (mA * mA + mB * mB);
            result.y = (ida * mA * mA + idb * mB * mB) / (mA * mA + mB * mB);
        } else if (sourcePoint.x == targetPoint.x) {
            result.x = sourcePoint.x;
            result.y = p.y;
        } else {
            result.x = p.x;
            result.y = sourcePoint.y;
        }

        // check if the projection lies within the segment bounds
        if ((result.x >= Math.min(sourcePoint.x, targetPoint.x)) &&
                (result.x <= Math.max(sourcePoint.x, targetPoint.x)) &&
                (result.y >= Math.min(sourcePoint.y, targetPoint.y)) &&
                (result.y <= Math.max(sourcePoint.y, targetPoint.y))) {
            return true;
        }
        // otherwise use the nearer endpoint
        long dsx = p.x - sourcePoint.x;
        long dsy = p.y - sourcePoint.y;
        long ds = dsx * dsx + dsy * dsy;

        long dex = p.x - targetPoint.x;
        long dey = p.y - targetPoint.y;
        long de = dex * dex + dey * dey;

        if (ds < de) {
            result.x = sourcePoint.x;
            result.y = sourcePoint.y;
        } else {
            result.x = targetPoint.x;
            result.y = targetPoint.y;
        }
        return false;
    }

    /**
     * Computes the sine of the angle (in hundredths of a degree) multiplied by the
     * factor, or, when inverted, the factor divided by the sine, rounded.
     */
    public static int sineScaled(int angle, int factor, boolean inverted) {
        // map the angle into the first period of the sine
        while (angle < 0) {
            angle += 360 * 100;
        }
        while (angle >= 360 * 100) {
            angle -= 360 * 100;
        }

        final int mult;
        final int mag;
        final int div;

        // depending on the angle, do necessary transformations
        if (angle < 90 * 100) {
            // easiest case
            mult = sineTable[angle / 100];
            mag = sineTable[angle / 100 + 1] - mult;
            div = angle % 100;
        } else if (angle < 180 * 100) {
            // > 90 degrees, < 180 degrees
            mult = sineTable[ (180 * 100 - angle - 1) / 100 + 1];
            mag = sineTable[ (180 * 100 - angle - 1) / 100] - mult;
            div = angle % 100;
        } else if (angle < 270 * 100) {
            // < 270 degrees, >= 180 degrees
            mult = sineTable[ (angle - 180 * 100) / 100];
            mag = sineTable[ (angle - 180 * 100) / 100 + 1] - mult;
            div = angle % 100;
        } else {
            // < 360, >= 270 degrees
            mult = sineTable[ (360 * 100 - angle - 1) / 100 + 1];
            mag = sineTable[ (360 * 100 - angle - 1) / 100] - mult;
            div = angle % 100;
        }

        final int sineTmp = mult + (div * mag / 100);

        final int sine = (int) ((inverted)
                ? ( ((long) factor * 1000000 + 500000) / sineTmp) :
                ( ((long) factor * sineTmp + 500000) / 1000000));

        return angle >= 180 * 100 ? -sine : sine;
    }

    private static long sqrt(long x) {
        Decimal l = new Decimal(x);
        l.sqrt();
        return l.toLong();
    }

    private static final int sineTable[] = {
        0, 17452, 34899, 52335, 69756, 87155, 104528, 121869, 139173, 156434,
        173648, 190808, 207911, 224951, 241921, 258819, 275637, 292371, 309016, 325568,
        342020, 358367, 374606, 390731, 406736, 422618, 438371, 453990, 469471, 484809,
        500000, 515038, 529919, 544639, 559192, 573576, 587785, 601815, 615661, 629320,
        642787, 656059, 669130, 681998, 694658, 707106, 719339, 731353, 743144, 754709,
        766044, 777145, 788010, 798635, 809016, 819152, 829037, 838670, 848048, 857167,
        866025, 874619, 882947, 891006, 898794, 906307, 913545, 920504, 927183, 933580,
        939692, 945518, 951056, 956304, 961261, 965925, 970295, 974370, 978147, 981627,
        984807, 987688, 990268, 992546, 994521, 996194, 997564, 998629, 999390, 999847,
        1000000
    };

} // class GeoMath
