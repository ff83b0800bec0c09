package math;

/**
 * Static helpers for integer points: bearings, plain and scaled distances, segment projection and
 * a sine lookup with hundredth-degree inputs.
 */
public final class Geodesy
{
    /**
     * Semi-major axis of the ellipsoid.
     */
    public static final Decimal semiMajorAxis;
    
    /**
     * Flattening of the ellipsoid.
     */
    public static final Decimal flattening;
    
    /**
     * 1000000 * sin(a) for whole degrees
     * 0 <= a <= 90
     */
    private static final int[] sineTable = {
        0,      17452,  34899,  52335,  69756,  87155,  104528, 121869,
        139173, 156434, 173648, 190808, 207911, 224951, 241921, 258819,
        275637, 292371, 309016, 325568, 342020, 358367, 374606, 390731,
        406736, 422618, 438371, 453990, 469471, 484809, 500000, 515038,
        529919, 544639, 559192, 573576, 587785, 601815, 615661, 629320,
        642787, 656059, 669130, 681998, 694658, 707106, 719339, 731353,
        743144, 754709, 766044, 777145, 788010, 798635, 809016, 819152,
        829037, 838670, 848048, 857167, 866025, 874619, 882947, 891006,
        898794, 906307, 913545, 920504, 927183, 933580, 939692, 945518,
        951056, 956304, 961261, 965925, 970295, 974370, 978147, 981627,
        984807, 987688, 990268, 992546, 994521, 996194, 997564, 998629,
        999390, 999847, 1000000
    };

    //---------------------------------------------------------------
    
    /**
     * atan2(p, q), scaled by RAD_TO_CENTIDEG to hundredths of a degree.
     */
    public static int atan2Centideg(int p, int q)
    {
        Decimal a = Decimal.ofLong(p);
        Decimal b = Decimal.ofLong(q);

        a.atan2(a, b);
        a.multiply(Decimal.RAD_TO_CENTIDEG);

        return (int)a.toLong();
    }

    private static int normalizeBearing(int bearing, int heading)
    {
        // Subtracts the heading and adds 9000 (90 degrees in hundredths) without wrapping, so the
        // result can fall outside 0..36000; bearing 4500 with heading 1000 gives 12500.
        return (bearing - heading) + 9000;
    }

    /**
     * The scale point holds per-axis factors in thousandths that are
     * applied to the differences between a and b.
     */
    public static int bearing
    (
        GeoPoint2   a,        // Source.
        GeoPoint2   b,        // Target.
        GeoPoint2   scale
    )
    {
        // Scale factors are thousandths and integer division truncates toward zero: scale 500 on a
        // difference of 2000 gives 1000.
        long dx = (scale.x * (b.x - a.x)) / 1000;
        long dy = (scale.y * (b.y - a.y)) / 1000;

        // dy is passed as p and dx as q; swapping them changes the angle.
        return atan2Centideg((int)dy, (int)dx);
    }

    public static int relativeBearing
    (
        GeoPoint2   a,        // Source.
        GeoPoint2   b,        // Target.
        GeoPoint2   scale,    // Scale.
        int         heading
    )
    {
        return normalizeBearing(bearing(a, b, scale), heading);
    }

    public static long squaredDistance
    (
        GeoPoint2 a,
        GeoPoint2 b
    )
    {
        long dx = a.x - b.x;
        long dy = a.y - b.y;

        // Unscaled and without a square root, so it suits comparisons only.
        return (dx * dx) + (dy * dy);
    }

    public static long distance
    (
        GeoPoint2   a,
        GeoPoint2   b,
        GeoPoint2   scale
    )
    {
        return squareRoot(scaledSquaredDistance(a, b, scale));
    }

    public static long scaledSquaredDistance
    (
        GeoPoint2   a,
        GeoPoint2   b,
        GeoPoint2   scale
    )
    {
        // Differences are scaled and truncated before squaring, so with scale 500 a difference of
        // 1 contributes 0.
        long dx = (scale.x * (a.x - b.x)) / 1000;
        long dy = (scale.y * (a.y - b.y)) / 1000;

        return (dx * dx) + (dy * dy);
    }

    /**
     * Same as longitudeDistance with the angle shifted by 90 degrees.
     */
    public static int longitudeOffset
    (
        int     longitude,       // Degrees x 100
        int     latitude,
        boolean twoPrecision
    )
    {
        // Adding 9000 turns sine into cosine; the sign rule in longitudeDistance then applies to
        // the shifted angle.
        return longitudeDistance((longitude + 9000), latitude, twoPrecision);
    }

    /**
     * Orthogonal projection onto a line segment. When the projection
     * falls outside the segment, the nearer end is stored and false
     * is returned.
     */
    public static boolean projectOntoSegment
    (
        GeoPoint2   p,          // A point to project orthogonaly.
        GeoPoint2   a,          // First end of a stratight line
        GeoPoint2   b,          // Second end of a stratight line.
        GeoPoint2   result      // Orthogonal projection
    )
    {
        // Only a slanted segment reaches the slope formulas, so both aD and bD are nonzero for the
        // divisions.
        if ((a.x != b.x) && (a.y != b.y))
        {
            long bD = b.y - a.y;    // Rise
            long aD = b.x - a.x;    // Run

            // aK is the y-intercept of the line through a and b, and bK that of the perpendicular
            // through p; integer division makes both approximate.
            long aK = b.y - ((b.x * bD) / aD);
            long bK = p.y + ((p.x * aD) / bD);

            // Intersection of y = (bD/aD)x + aK with y = -(aD/bD)x + bK.
            result.x = ((bK - aK) * aD * bD) / ((aD * aD) + (bD * bD));
            result.y = ((aK * aD * aD) + (bK * bD * bD)) / ((aD * aD) + (bD * bD));
        }
        else
        {
            // A vertical segment keeps p.y and a horizontal one keeps p.x; a == b lands here too.
            if (a.x == b.x)
            {
                result.x = a.x;
                result.y = p.y;
            }
            else
            {
                result.x = p.x;
                result.y = a.y;
            }
        }

        // The result lies on the line, so leaving the segment's bounding box means leaving the
        // segment.
        if (((result.x < Math.min(a.x, b.x)) ||
            (result.x > Math.max(a.x, b.x))) ||
            ((result.y < Math.min(a.y, b.y)) ||
            (result.y > Math.max(a.y, b.y))))
        {
            long aC = ((p.x - a.x) * (p.x - a.x)) + ((p.y - a.y) * (p.y - a.y));
            long bC = ((p.x - b.x) * (p.x - b.x)) + ((p.y - b.y) * (p.y - b.y));

            // Equal distances choose b.
            if (aC < bC)
            {
                result.x = a.x;
                result.y = a.y;
            }
            else
            {
                result.x = b.x;
                result.y = b.y;
            }

            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Multiplies latitude by the sine of longitude, or divides it by
     * that sine when twoPrecision is set.
     */
    public static int longitudeDistance
    (
        int longitude,         // Degrees x 100
        int latitude,
        boolean twoPrecision
    )
    {
        int sx; 

        // Reduces longitude to 0..35999 before indexing the table.
        while (longitude < 0)
        {
            longitude += 36000;
        }

        while (longitude >= 36000)
        {
            longitude -= 36000;
        }

        int mod = 0;

        // Linear interpolation between whole degrees: 4550 gives 707106 + 50 * 12233 / 100 =
        // 713222.
        if (longitude <           9000)
        {
            int a = longitude /                 100;
                
            mod = sineTable[a];
            mod = mod + 
                (longitude % 100) *
                (sineTable[a + 1] - sineTable[a]) /
                100;
        }
        else
        if (longitude <          18000)
        {
            // 9000 <= x < 18000

            int a = (18000 - longitude - 1) /                 100;

            // Mirrors sin(x) = sin(180 - x): 13550 gives a = 44 and mod 700882.
            mod = sineTable[a + 1];
            mod = mod +
                (longitude % 100) *
                (sineTable[a] - sineTable[a + 1]) /
                100;
        }
        else
        if (longitude <          27000)
        {
            // 18000 <= x < 27000

            int a = (longitude - 18000) /                 100;

            // Magnitude only; the sign is applied after the division.
            mod = sineTable[a];
            mod = mod + (longitude % 100) * (sineTable[a + 1] - sineTable[a]) / 100;
        }
        else
        {
            // 27000 <= x < 36000

            int a = (36000 - longitude - 1) /         100;

            mod = sineTable[a + 1];
            mod = mod +
                ((longitude % 100) *
                (sineTable[a] - sineTable[a + 1]) / 
                100);
        }

        // mod is 0 at 0 and 18000, and the integer division then throws ArithmeticException.
        // The products are formed in long, so latitude * 1000000 and mod * latitude do not overflow.
        if (twoPrecision)
        {
            sx = (int)(((latitude * 1000000L) + 500000) / mod);
        }
        else
        {
            // Adding 500000 before dividing by 1000000 rounds half up for non-negative products.
            sx = (int)((((long)mod * latitude) + 500000) / 1000000);
        }

        // Sine is negative from 180 to 360 degrees.
        if (longitude >= 18000)
        {
            sx = -sx;
        }

        return sx;
    }

    /**
     * Square root computed through Decimal.
     */
    public static long squareRoot(long value)
    {
        Decimal vD = Decimal.ofLong(value);
        vD.sqrt();

        return vD.toLong();
    }    

    //---------------------------------------------------------------

    static
    {
        semiMajorAxis = Decimal.of(6378137, 0l);
        flattening = Decimal.ofLong(1);             // f
        // 1 divided by 298.257223563 (mantissa with exponent -9); together with 6378137 these are
        // the WGS 84 values.
        flattening.divide(Decimal.of(298257223563l, -9));
    }

}
// Geodesy
