/*
 * Implements Decimal arithmetic on one double that each operation overwrites in place, so callers
 * compute by mutating a receiver rather than getting new values. Every operand is cast to
 * DoubleScalar, so passing another Decimal subtype throws ClassCastException. The create methods
 * are the factories for new instances. Division by zero and square roots of negatives store NaN,
 * which isNaN then reports.
 */
package math;

public final class DoubleScalar
    extends Decimal
{
    /**
     * Starts at 0.0, so the no-argument constructor and createZero give zero.
     */
    double value = 0.0;

    private DoubleScalar(double value)
    {
        this.value = value;
    }

    private DoubleScalar(long a, long ten)
    {
        assign(a, ten);
    }

    private DoubleScalar(long value)
    {
        assignLong(value);
    }

    DoubleScalar()
    {
    }

    //---------------------------------------------------------------
    
    public final void add(Decimal term)
    {
        value += ((DoubleScalar) term).value;
    }

    final Decimal createScaled(long a, long ten)
    {
        return new DoubleScalar(a, ten);
    }

    final Decimal createLong(long v)
    {
        return new DoubleScalar(v);
    }

    final Decimal createZero()
    {
        return new DoubleScalar();
    }

    final Decimal createNaN()
    {
        return new DoubleScalar(Double.NaN);
    }

    //---------------------------------------------------------------
    
    public final void cos(Decimal a)
    {
        value = Math.cos(((DoubleScalar) a).value);
    }

    //---------------------------------------------------------------
    
    public final void divide(Decimal divisor)
    {
        // Any zero divisor stores NaN rather than Infinity; -0.0 also compares equal to 0.0 here,
        // so it yields NaN as well.
        value =
            (((DoubleScalar) divisor).value == 0.0) ? (Double.NaN) : (value / ((DoubleScalar) divisor).value);
    }

    //---------------------------------------------------------------
    
    public final boolean approxEquals(Decimal term)
    {
        // Same exact double comparison as equalsExact; NaN compares unequal to everything, itself
        // included.
        return (value == ((DoubleScalar) term).value);
    }

    //---------------------------------------------------------------
    
    public final boolean equalsExact(Decimal term)
    {
        return (value == ((DoubleScalar) term).value);
    }
    
    //---------------------------------------------------------------

    public final boolean isNaN()
    {
        return Double.isNaN(value);
    }
    
    //---------------------------------------------------------------

    public final boolean greaterThan(Decimal term)
    {
        return (value > ((DoubleScalar) term).value);
    }
    
    //---------------------------------------------------------------

    public final boolean lessThan(Decimal term)
    {
        return (value < ((DoubleScalar) term).value);
    }
    
    //---------------------------------------------------------------

    public final void multiply(Decimal multiplicand)
    {
        value *= ((DoubleScalar) multiplicand).value;
    }
    
    //---------------------------------------------------------------

    public final void negate()
    {
        value = -value;
    }
    
    //---------------------------------------------------------------

    public final void set(Decimal a)
    {
        value = ((DoubleScalar) a).value;
    }

    //---------------------------------------------------------------
    public final void assign(long a, long ten)
    {
        // The mantissa is stored first, so an exponent outside plus or minus 100000 returns with
        // the value left unscaled.
        value = (double) a;

        if ((ten < -100000) ||
            (ten > 100000))
        {
            // Too large exponent.
            return;
        }

        // Scales by one factor of ten per step: assign(15, -1) gives 15.0 / 10 = 1.5, and
        // assign(3, 2) gives 300.0.
        while (ten < 0)
        {
            value = value / 10.0;
            ten++;
        }

        while (ten > 0)
        {
            value = value * 10.0;
            ten--;
        }
    }

    public final void assignLong(long v)
    {
        value = (double) v;
    }

    //---------------------------------------------------------------
    public final void sin(Decimal a)
    {
        value = Math.sin(((DoubleScalar) a).value);
    }

    //---------------------------------------------------------------
    
    public final void sqrt()
    {
        // Negative input stores NaN; NaN input fails the test and stays NaN through Math.sqrt.
        value = (value < 0.0) ? (Double.NaN) : Math.sqrt(value);
    }

    //---------------------------------------------------------------
    
    public final void subtract(Decimal subtrahend)
    {
        value -= ((DoubleScalar) subtrahend).value;
    }

    public final long toLong()
    {
        // The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2, NaN gives 0, and values
        // beyond long range clamp to the long limits.
        return (long) value;
    }

    public final String toString()
    {
        return Double.toString(value);
    }
}
// DoubleScalar
