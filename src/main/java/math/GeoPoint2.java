package math;

/**
 * Mutable point with long coordinates; y is read as latitude and x as longitude.
 */
public final class GeoPoint2
{
    public long x;

    public long y;
}
// GeoPoint2
