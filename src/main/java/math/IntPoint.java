/*
 * Holds a mutable integer x/y pair with range checks, clamping and text output. Most methods read
 * through getX and getY, and the clamps write through setX and setY, none of them final, so a
 * subclass overriding them changes what isValid, copyTo, copyFrom, the clamps and the text see.
 * Constructors and set write the fields directly. Text comes from CoordinateFormat, built from y
 * with true for latitude and from x with false for longitude.
 */
package math;

public class IntPoint
{
    protected int y;
    protected int x;

    //---------------------------------------------------------------

    public IntPoint(GeoPoint2 p)
    {
        // Each coordinate is narrowed by an int cast.
        this.x = (int) p.x;
        this.y = (int) p.y;
    }

    public IntPoint(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public IntPoint()
    {
    }

    //---------------------------------------------------------------

    public final CoordinateFormat getLatitudeDms()
    {
        return new CoordinateFormat(getY(), true);
    }

    //---------------------------------------------------------------

    public final CoordinateFormat getLongitudeDms()
    {
        return new CoordinateFormat(getX(), false);
    }

    //---------------------------------------------------------------
    
    public final boolean isValid()
    {
        // Valid only when x lies in -100000..800000 and y in 5000000..6000000, ends inclusive; for
        // example (0, 5500000) passes and (0, 4999999) fails.
        int x = getX();
        int y = getY();

        if (x < -100000)
        {
            return false;
        }

        if (x > 800000)
        {
            return false;
        }

        if (y < 5000000)
        {
            return false;
        }

        if (y > 6000000)
        {
            return false;
        }

        return true;
    }

    public final void copyTo(IntPoint other)
    {
        other.x = getX();
        other.y = getY();
    }

    public final void copyFrom(IntPoint other)
    {
        this.x = other.getX();
        this.y = other.getY();
    }

    public void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public String toString()
    {
        // Longitude text comes first, then latitude, joined by one space.
        return longitudeText() + " " + latitudeText();
    }

    //---------------------------------------------------------------
    
    /**
     * Whether the given box overlaps the fixed area
     * x 50000..2850000, y 3000000..6500000.
     */
    public static boolean intersectsBox
    (
        int minX,
        int minY,
        int maxX,
        int maxY
    )
    {
        // Only strict comparisons reject, so a box merely touching an edge counts as overlapping;
        // maxX equal to 50000 passes the x test.
        if ((minX > 2850000) ||
            (maxX < 50000))
        {
            return false;
        }
        else
        if ((minY > 6500000) ||
            (maxY < 3000000))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public final void ensureAtLeast
    (
        int xLimit, int yLimit
    )
    {
        int x = getX();
        int y = getY();
        
        // Each coordinate is raised separately: point (5, 20) with limits (10, 10) becomes (10,
        // 20).
        if (x < xLimit)
        {
            setX(xLimit);
        }
        
        if (y < yLimit)
        {
            setY(yLimit);
        }
    }
    
    public final void ensureAtMost
    (
        int xLimit, int yLimit
    )
    {
        int x = getX();
        int y = getY();
        
        // Mirror of ensureAtLeast: (15, 5) with limits (10, 10) becomes (10, 5).
        if (x > xLimit)
        {
            setX(xLimit);
        }
        
        if (y > yLimit)
        {
            setY(yLimit);
        }
    }
    
    //---------------------------------------------------------------

    public final String latitudeText()
    {
        return getLatitudeDms().toString();
    }

    public final String longitudeText()
    {
        return getLongitudeDms().toString();
    }

    public void plot(GeoPoint point)
    {
        // Hands this point's coordinates to the given GeoPoint through its set method.
        point.set(this.getX(), this.getY());
    }
}
// IntPoint
