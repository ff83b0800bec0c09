/*
 * Implements decimal numbers whose arithmetic methods change the receiver in place and pass on a
 * reserved NaN pattern when an operand is NaN or an add overflows. add, approxEquals and the
 * comparisons first align exponents by multiplying one mantissa by ten or dividing the other;
 * multiply and divide shrink or extend mantissas so results fit in a long. sin, cos, atan, asin,
 * acos, atan2 and sqrt are built from those primitives and the static constants. The static
 * initializer creates the prototype factory first, then NAN, ZERO and ONE, which the arithmetic
 * reads, and only then derives the other constants.
 */
package math;

// Decimal number stored as mantissa * 10^exponent
public class Decimal
{
	private static final Decimal SERIES_COEF_A;

	private static final Decimal SERIES_COEF_B;

	private static final Decimal SERIES_COEF_C;

	private static final Decimal SERIES_COEF_D;

	private static final Decimal FACT_10;

	private static final Decimal TWO;

	private static final Decimal TWENTY_FOUR;

	private static final Decimal FACT_6;

	private static final Decimal FACT_8;

	/**
	 * Encoded as mantissa and exponent both Long.MAX_VALUE; isNaN compares against this object, so
	 * it must exist before any arithmetic runs.
	 */
	private static final Decimal NAN;

	private static boolean HAS_CDLC_FLOAT;

	public static final Decimal DEG_TO_RAD;

	public static final Decimal DEG_SCALE;

	public static final Decimal RAD_TO_DEG;

	public static final Decimal MINUS_ONE;

	public static final Decimal NEG_PI;

	public static final Decimal NEG_HALF_PI;

	public static final Decimal ONE;

	public static final Decimal PI;

	public static final Decimal RAD_TO_CENTIDEG;

	public static final Decimal SIXTH_PI;

	public static final Decimal TWELFTH_PI;

	public static final Decimal HALF_PI;

	public static final Decimal QUARTER_PI;

	public static final Decimal TWO_PI;

	public static final Decimal FOUR_PI;

	/**
	 * NEG_UPPER_LIMIT and UPPER_LIMIT are -0.99999999 and 0.99999999, and the epsilons are
	 * ±5·10^-8; sin and cos use them to snap results to ±1 or 0.
	 */
	private static final Decimal NEG_UPPER_LIMIT;

	private static final Decimal UPPER_LIMIT;

	private static final Decimal NEG_EPSILON;

	private static final Decimal EPSILON;

	private static final Decimal FACT_11;

	private static final Decimal FACT_3;

	private static final Decimal FACT_5;

	private static final Decimal FACT_7;

	private static final Decimal FACT_9;

	public static final Decimal SQRT_3;

	private static final Decimal SIXTEEN;

	private static final Decimal TWO_ALT;

	private static final Decimal FOUR;

	public static final Decimal ZERO;

	/**
	 * Signed digits of the value; assign resets exponent to 0 whenever this becomes 0, so zero has
	 * a single form.
	 */
	public long mantissa;

	/**
	 * Power of ten applied to mantissa; only stripTrailingZeros normalizes, so 10·10^0 and 1·10^1
	 * can both occur.
	 */
	public long exponent;

	// prototype used by the static factory methods
	private static Decimal factory;

	static
	{
		HAS_CDLC_FLOAT = false;
		String property;

		if ((property = System.getProperty("microedition.configuration")) != null)
		{
			// True unless the configuration names 1.0 without 1.1.
			HAS_CDLC_FLOAT = property.indexOf("1.0") < 0 || property.indexOf("1.1") >= 0;
		}

		System.out.println(new StringBuffer().append("HAS_CDLC_FLOAT=").append(HAS_CDLC_FLOAT).toString());
		HAS_CDLC_FLOAT = false;
		// The flag was reset to false on the line above, so the prototype is always a plain
		// Decimal.
		factory = (Decimal)(!HAS_CDLC_FLOAT ? newDecimal() : newDoubleScalar());
		NAN = nan();
		SQRT_3 = of(1732050807568877294L, -18L);
		ZERO = zero();
		ONE = ofLong(1L);
		MINUS_ONE = ofLong(-1L);
		of(271828182845904512L, -17L);
		of(2302585092994045684L, -18L);
		PI = of(3141592653589793238L, -18L);
		DEG_SCALE = ofLong(18000000L);
		HALF_PI = zero();
		QUARTER_PI = zero();
		SIXTH_PI = zero();
		TWELFTH_PI = zero();
		TWO_PI = zero();
		FOUR_PI = zero();
		NEG_HALF_PI = zero();
		NEG_PI = zero();
		DEG_TO_RAD = zero();
		RAD_TO_DEG = zero();
		// Derived constants are computed in place only after ZERO, ONE and PI exist, because
		// setQuotient and setProduct go through divide and multiply, which test against ONE, ZERO
		// and NAN.
		HALF_PI.setQuotient(PI, ofLong(2L));
		QUARTER_PI.setQuotient(PI, ofLong(4L));
		SIXTH_PI.setQuotient(PI, ofLong(6L));
		TWELFTH_PI.setQuotient(PI, ofLong(12L));
		TWO_PI.setProduct(PI, ofLong(2L));
		FOUR_PI.setProduct(PI, ofLong(4L));
		NEG_HALF_PI.setQuotient(PI, ofLong(2L));
		NEG_HALF_PI.negate();
		NEG_PI.set(PI);
		NEG_PI.negate();
		DEG_TO_RAD.set(PI);
		DEG_TO_RAD.divide(DEG_SCALE);
		RAD_TO_DEG.set(DEG_SCALE);
		RAD_TO_DEG.divide(PI);
		RAD_TO_CENTIDEG = ofLong(18000L);
		RAD_TO_CENTIDEG.divide(PI);
		TWO_ALT = ofLong(2L);
		FOUR = ofLong(4L);
		SIXTEEN = ofLong(16L);
		TWO = ofLong(2L);
		TWENTY_FOUR = ofLong(24L);
		FACT_6 = ofLong(720L);
		FACT_8 = ofLong(40320L);
		FACT_10 = ofLong(3628800L);
		FACT_3 = ofLong(6L);
		FACT_5 = ofLong(120L);
		FACT_7 = ofLong(5040L);
		FACT_9 = ofLong(362880L);
		FACT_11 = ofLong(39916800L);
		NEG_UPPER_LIMIT = of(-99999999L, -8L);
		UPPER_LIMIT = of(99999999L, -8L);
		NEG_EPSILON = of(-5L, -8L);
		EPSILON = of(5L, -8L);
		SERIES_COEF_A = of(14087812L, -7L);
		SERIES_COEF_B = of(55913709L, -8L);
		SERIES_COEF_C = of(60310579L, -8L);
		SERIES_COEF_D = of(5160454L, -8L);
	}

	/**
	 * Goes through assign so that a zero mantissa gets exponent 0.
	 */
	Decimal(long mantissa, long exponent)
	{
		this.mantissa = 0L;

		this.exponent = 0L;
		this.assign(mantissa, exponent);
	}

	Decimal(long value)
	{
		this.mantissa = 0L;

		this.exponent = 0L;
		this.assignLong(value);
	}

	Decimal()
	{
		this.mantissa = 0L;

		this.exponent = 0L;
	}

	/**
	 * A NaN from asin is passed through unchanged.
	 */
	public final void acos(Decimal other)
	{
		this.asin(other);

		if (!this.isNaN())
		{
			// The result is HALF_PI minus asin(x).
			this.negate();
			this.add(HALF_PI);
		}
	}

	/**
	 * Adds other into this; NaN on either side, or a sum still too large after one digit is
	 * dropped, gives NaN, and adding an exact zero leaves this untouched.
	 */
	public void add(Decimal other)
	{
		if (!this.isNaN() && !other.isNaN())
		{
			if (other.equalsExact(ZERO))
			{
				return;
			}
			else
			{
				long exp = this.exponent;
				long otherExp = other.exponent;
				long mant = this.mantissa;
				long otherMant = other.mantissa;

				// bring both mantissas to the same exponent
				while (exp != otherExp)
				{
					if (exp > otherExp)
					{
						// 92233720368547758 is Long.MAX_VALUE / 100, so a mantissa below it can be
						// multiplied by ten without overflow; at or above it, the operand with the
						// smaller exponent loses its last digit instead. Example: 5·10^0 plus
						// 25·10^-1 scales 5 to 50·10^-1 and sums to 75·10^-1.
						if (Math.abs(mant) >= 92233720368547758L)
						{
							otherMant /= 10L;
							++otherExp;
						}
						else
						{
							mant *= 10L;
							--exp;
						}
					}
					else
					{
						if (exp >= otherExp)
						{
							continue;
						}

						if (Math.abs(otherMant) >= 92233720368547758L)
						{
							mant /= 10L;
							++exp;
						}
						else
						{
							otherMant *= 10L;
							--otherExp;
						}
					}
				}

				// On overflow, both mantissas drop one digit and the exponent rises once; if the
				// sum still overflows, the result is NaN.
				if (mant > 0L && otherMant > Long.MAX_VALUE - mant || mant < 0L && otherMant < Long.MIN_VALUE - mant)
				{
					mant /= 10L;
					exp += 1L;
					otherMant /= 10L;
				}

				if (mant > 0L && otherMant > Long.MAX_VALUE - mant)
				{
					this.set(NAN);
					return;
				}
				else if (mant < 0L && otherMant < Long.MIN_VALUE - mant)
				{
					this.set(NAN);
					return;
				}
				else
				{
					this.assign(mant + otherMant, exp);
					return;
				}
			}
		}
		else
		{
			this.set(NAN);
		}
	}

	/**
	 * Gives NaN outside [-1, 1], exactly ±HALF_PI at ±1, and otherwise atan(x / sqrt(1 - x²)).
	 */
	public final void asin(Decimal other)
	{
		Decimal value = zero();
		Decimal ratio = zero();

		if (other.isNaN())
		{
			this.set(NAN);
		}
		else
		{
			// The input is copied first because this is used as scratch, so x.asin(x) still works.
			value.set(other);

			if (!other.lessThan(MINUS_ONE) && !value.greaterThan(ONE))
			{
				if (value.equalsExact(MINUS_ONE))
				{
					this.set(NEG_HALF_PI);
				}
				else if (value.equalsExact(ONE))
				{
					this.set(HALF_PI);
				}
				else
				{
					// Example: x = 0.5 gives 1 - 0.25 = 0.75, a square root of about 0.866 and a
					// ratio of about 0.577, whose atan is about SIXTH_PI.
					this.set(value);
					this.multiply(value);
					this.negate();
					this.add(ONE);
					this.sqrt();
					ratio.set(value);
					ratio.divide(this);
					this.atan(ratio);
				}
			}
			else
			{
				this.set(NAN);
			}
		}
	}

	/**
	 * The sign is removed first and restored last. Magnitudes above 1 are replaced by their
	 * reciprocal, and the result is then subtracted from HALF_PI.
	 */
	public final void atan(Decimal other)
	{
		boolean negated = false;
		boolean inverted = false;
		int steps = 0;
		Decimal value = zero();
		Decimal square = zero();
		Decimal temp = zero();

		if (other.isNaN())
		{
			this.set(NAN);
		}
		else
		{
			// other is copied before this is overwritten, so x.atan(x) works.
			value.set(other);

			if (value.lessThan(ZERO))
			{
				value.negate();
				negated = true;
			}

			if (value.greaterThan(ONE))
			{
				temp.set(ONE);
				temp.divide(value);
				value.set(temp);
				inverted = true;
			}

			// Each step maps v to (v·√3 - 1)/(v + √3) and adds SIXTH_PI afterwards. The reciprocal
			// in this must be taken from v before v is rewritten.
			while (value.greaterThan(TWELFTH_PI))
			{
				steps++;
				this.set(value);
				this.add(SQRT_3);
				temp.set(ONE);
				temp.divide(this);
				this.set(temp);
				value.multiply(SQRT_3);
				value.subtract(ONE);
				value.multiply(this);
			}

			// With v reduced to at most TWELFTH_PI, this evaluates v·(B/(v² + A) + C - D·v²),
			// where A to D are SERIES_COEF_A to SERIES_COEF_D.
			square.set(value);
			square.multiply(value);
			temp.set(square);
			temp.add(SERIES_COEF_A);
			this.set(SERIES_COEF_B);
			this.divide(temp);
			this.add(SERIES_COEF_C);
			square.multiply(SERIES_COEF_D);
			this.subtract(square);
			this.multiply(value);

			for (int i = steps; i > 0; i--)
			{
				this.add(SIXTH_PI);
			}

			if (inverted)
			{
				this.negate();
				this.add(HALF_PI);
			}

			if (negated)
			{
				this.negate();
			}
		}
	}

	/**
	 * Only the denominator is checked for NaN; a NaN numerator passes through setQuotient. 0/0
	 * gives 0. A zero denominator gives ±HALF_PI by the numerator's sign.
	 */
	public final void atan2(Decimal numerator, Decimal denominator)
	{
		Decimal quotient = zero();
		Decimal target;

		if (denominator.isNaN())
		{
			this.set(NAN);
		}
		else if (denominator.equalsExact(ZERO) && numerator.equalsExact(ZERO))
		{
			this.set(ZERO);
		}
		else if (denominator.greaterThan(ZERO))
		{
			quotient.setQuotient(numerator, denominator);
			this.atan(quotient);
		}
		else if (denominator.lessThan(ZERO))
		{
			// For a negative denominator, a negative numerator gives atan(q) - PI and any other
			// numerator gives PI - atan(-q). With numerator 1 and denominator -1, q = -1, so the
			// result is PI - atan(1), three quarters of PI.
			if (numerator.lessThan(ZERO))
			{
				quotient.setQuotient(numerator, denominator);
				this.atan(quotient);
				this.subtract(PI);
			}
			else
			{
				quotient.setQuotient(numerator, denominator);
				quotient.negate();
				this.atan(quotient);
				this.negate();
				this.add(PI);
			}
		}
		else
		{
			if (numerator.lessThan(ZERO))
			{
				target = this;
				target.set(NEG_HALF_PI);
			}
			else
			{
				target = this;
				target.set(HALF_PI);
			}
		}
	}

	/**
	 * Reduces the angle into [-PI, PI] by whole turns of TWO_PI, sums fixed series terms whose
	 * divisors are TWO, TWENTY_FOUR and the factorial constants, then snaps the result near ±1 or
	 * 0. A NaN input gives NaN.
	 */
	public void sin(Decimal other)
	{
		Decimal angle = new Decimal();
		Decimal square = new Decimal();
		Decimal power4 = new Decimal();
		Decimal power6 = new Decimal();
		Decimal power8 = new Decimal();
		Decimal power10 = new Decimal();
		Decimal term2 = new Decimal();
		Decimal term4 = new Decimal();
		Decimal term6 = new Decimal();
		Decimal term8 = new Decimal();
		Decimal term10 = new Decimal();

		if (other.isNaN())
		{
			this.set(NAN);
		}
		else
		{
			angle.set(other);

			// Each pass moves the angle by one full turn, so a large angle takes proportionally
			// many passes; 7 becomes 7 - TWO_PI, about 0.717.
			while (angle.greaterThan(PI))
			{
				angle.subtract(TWO_PI);
			}

			while (angle.lessThan(NEG_PI))
			{
				angle.add(TWO_PI);
			}

			square.setProduct(angle, angle);
			term2.setQuotient(square, TWO);
			power4.setProduct(square, square);
			term4.setQuotient(power4, TWENTY_FOUR);
			power6.setProduct(square, power4);
			term6.setQuotient(power6, FACT_6);
			power8.setProduct(square, power6);
			term8.setQuotient(power8, FACT_8);
			power10.setProduct(square, power8);
			term10.setQuotient(power10, FACT_10);
			this.set(ONE);
			this.subtract(term2);
			this.add(term4);
			this.subtract(term6);
			this.add(term8);
			this.subtract(term10);

			Decimal target;

			// Results below -0.99999999 become -1, results above 0.99999999 become 1, and results
			// strictly between ±5·10^-8 become 0; all other results are kept.
			if (this.lessThan(NEG_UPPER_LIMIT))
			{
				target = this;
				target.set(MINUS_ONE);
			}
			else if (this.greaterThan(UPPER_LIMIT))
			{
				target = this;
				target.set(ONE);
			}
			else if (this.greaterThan(NEG_EPSILON) && this.lessThan(EPSILON))
			{
				target = this;
				target.set(ZERO);
			}
		}
	}

	/**
	 * this is loaded with the dividend before dividing, so this must not be the same object as
	 * divisor; it may be the dividend.
	 */
	public final void setQuotient(Decimal dividend, Decimal divisor)
	{
		this.set(dividend);
		this.divide(divisor);
	}

	/**
	 * of, ofLong, zero and nan call instance methods on the prototype, so the prototype's class
	 * decides what kind of object is created.
	 */
	public static Decimal of(long mantissa, long exponent)
	{
		return factory.createScaled(mantissa, exponent);
	}

	public static Decimal ofLong(long value)
	{
		return factory.createLong(value);
	}

	public static Decimal zero()
	{
		return factory.createZero();
	}

	public static Decimal nan()
	{
		return factory.createNaN();
	}

	public static Object newDoubleScalar()
	{
		return new DoubleScalar();
	}

	public static Object newDecimal()
	{
		return new Decimal();
	}

	Decimal createScaled(long mantissa, long exponent)
	{
		return new Decimal(mantissa, exponent);
	}

	Decimal createLong(long value)
	{
		return new Decimal(value);
	}

	Decimal createZero()
	{
		return new Decimal();
	}

	Decimal createNaN()
	{
		// NaN is the pair (Long.MAX_VALUE, Long.MAX_VALUE); any value built with both fields at
		// that maximum also counts as NaN.
		return new Decimal(Long.MAX_VALUE, Long.MAX_VALUE);
	}

	/**
	 * Divides this by other. NaN on either side or a zero divisor gives NaN, a zero dividend gives
	 * ZERO, and dividing by an exact ONE returns at once.
	 */
	public void divide(Decimal other)
	{
		if (!this.isNaN() && !other.isNaN())
		{
			if (other.equalsExact(ONE))
			{
				return;
			}
			else
			{
				long mant = this.mantissa;
				long otherMant = other.mantissa;
				long exp = this.exponent;
				long otherExp = other.exponent;

				if (otherMant == 0L)
				{
					this.set(NAN);
				}
				else if (mant == 0L)
				{
					this.set(ZERO);
				}
				else
				{
					long accumulated = 0L;
					long quotient = 0L;

					// long division, one decimal digit per step
					while (true)
					{
						// Each pass adds the next quotient digit, then multiplies the remainder by
						// ten and lowers the exponent. Example: for 1/4 the quotient digits are 0,
						// 2 and 5, and the remainder reaches 0 after two shifts, giving 25·10^-2.
						quotient = accumulated + mant / otherMant;
						mant %= otherMant;

						if (mant == 0L)
						{
							break;
						}

						// Stops once the quotient exceeds Long.MAX_VALUE / 10, because the next
						// step multiplies it by ten; this caps the precision of quotients that
						// never terminate, such as 1/3.
						if (Math.abs(quotient) > 922337203685477580L)
						{
							break;
						}

						// A remainder too large to multiply by ten instead drops a digit from the
						// divisor and raises its exponent.
						if (Math.abs(mant) > 922337203685477580L)
						{
							otherMant /= 10L;
							otherExp += 1L;
						}
						else
						{
							mant *= 10L;
							exp -= 1L;
						}

						accumulated = quotient * 10L;
					}

					// Trailing zeros are stripped so exact quotients come out in their shortest
					// form.
					this.assign(quotient, exp - otherExp);
					this.stripTrailingZeros();
				}
			}
		}
		else
		{
			this.set(NAN);
		}
	}

	/**
	 * As with setQuotient, this must not be the same object as right.
	 */
	public final void setProduct(Decimal left, Decimal right)
	{
		this.set(left);
		this.multiply(right);
	}

	/**
	 * Like equalsExact but aligns exponents first, so 10·10^0 and 1·10^1 compare equal; NaN on
	 * either side gives false.
	 */
	public boolean approxEquals(Decimal other)
	{
		long mant = this.mantissa;
		long otherMant = other.mantissa;
		long exp = this.exponent;
		long otherExp = other.exponent;
		long diff;

		if (!this.isNaN() && !other.isNaN())
		{
			if ((mant != 0L || otherMant != 0L) && (mant != otherMant || exp != otherExp))
			{
				// Values whose exponents differ by more than 20 count as unequal without being
				// aligned.
				if ((diff = exp - otherExp) < -20L || diff > 20L)
				{
					return false;
				}

				while (exp != otherExp)
				{
					if (exp > otherExp)
					{
						if (Math.abs(mant) >= 92233720368547758L)
						{
							otherMant /= 10L;
							++otherExp;
						}
						else
						{
							mant *= 10L;
							--exp;
						}
					}
					else
					{
						if (exp >= otherExp)
						{
							continue;
						}

						if (Math.abs(otherMant) >= 92233720368547758L)
						{
							mant /= 10L;
							++exp;
						}
						else
						{
							otherMant *= 10L;
							--otherExp;
						}
					}
				}

				// Digits dropped during alignment are ignored, so values that differ only in those
				// digits compare equal.
				if (mant == otherMant)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Compares the fields without aligning: two zero mantissas are equal; otherwise mantissa and
	 * exponent must both match, so 10·10^0 and 1·10^1 differ. NaN is not treated specially, so NaN
	 * equals NaN here.
	 */
	public boolean equalsExact(Decimal other)
	{
		return (this.mantissa != 0L || other.mantissa != 0L) && (this.mantissa != other.mantissa || this.exponent != other.exponent) ? false : true;
	}

	/**
	 * True only for the exact NAN field pair.
	 */
	public boolean isNaN()
	{
		return this.mantissa != NAN.mantissa || this.exponent != NAN.exponent ? false : true;
	}

	/**
	 * Aligns exponents as add does, then compares mantissas; NaN on either side gives false, so
	 * greaterThan and lessThan can both be false.
	 */
	public boolean greaterThan(Decimal other)
	{
		long exp = this.exponent;
		long otherExp = other.exponent;
		long mant = this.mantissa;
		long otherMant = other.mantissa;

		if (this.isNaN() || other.isNaN())
		{
			return false;
		}
		else
		{
			while (exp != otherExp)
			{
				if (exp > otherExp)
				{
					if (Math.abs(mant) >= 92233720368547758L)
					{
						otherMant /= 10L;
						++otherExp;
					}
					else
					{
						mant *= 10L;
						--exp;
					}
				}
				else
				{
					if (exp >= otherExp)
					{
						continue;
					}

					if (Math.abs(otherMant) >= 92233720368547758L)
					{
						mant /= 10L;
						++exp;
					}
					else
					{
						otherMant *= 10L;
						--otherExp;
					}
				}
			}

			if (mant > otherMant)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Mirrors greaterThan with the mantissa comparison reversed.
	 */
	public boolean lessThan(Decimal other)
	{
		long exp = this.exponent;
		long otherExp = other.exponent;
		long mant = this.mantissa;
		long otherMant = other.mantissa;

		if (this.isNaN() || other.isNaN())
		{
			return false;
		}
		else
		{
			while (exp != otherExp)
			{
				if (exp > otherExp)
				{
					if (Math.abs(mant) >= 92233720368547758L)
					{
						otherMant /= 10L;
						++otherExp;
					}
					else
					{
						mant *= 10L;
						--exp;
					}
				}
				else
				{
					if (exp >= otherExp)
					{
						continue;
					}

					if (Math.abs(otherMant) >= 92233720368547758L)
					{
						mant /= 10L;
						++exp;
					}
					else
					{
						otherMant *= 10L;
						--otherExp;
					}
				}
			}

			if (mant < otherMant)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Multiplies this by other. NaN on either side gives NaN, a zero operand gives ZERO, and
	 * multiplying by an exact ONE returns at once.
	 */
	public void multiply(Decimal other)
	{
		if (!this.isNaN() && !other.isNaN())
		{
			if (!other.equalsExact(ZERO) && !this.equalsExact(ZERO))
			{
				if (other.equalsExact(ONE))
				{
					return;
				}
				else
				{
					long mant = this.mantissa;
					long otherMant = other.mantissa;
					long exp = this.exponent;
					long otherExp = other.exponent;
					boolean negative;

					if (negative = mant < 0L)
					{
						mant = -mant;
					}

					boolean otherNegative;

					if (otherNegative = otherMant < 0L)
					{
						otherMant = -otherMant;
					}

					// shrink the larger mantissa until the product fits in a long
					while (true)
					{
						// Works on magnitudes and drops a digit from the larger one until the
						// product fits in a long. Example: 3·10^10 times 4·10^10 ends with
						// mantissas 3·10^9 and 4·10^8 and a summed exponent of 2, so the result is
						// 12·10^17·10^2.
						if (otherMant > mant)
						{
							if (Long.MAX_VALUE / mant < otherMant)
							{
								otherMant /= 10L;
								++otherExp;
								continue;
							}
						}
						else if (Long.MAX_VALUE / otherMant < mant)
						{
							mant /= 10L;
							++exp;
							continue;
						}

						break;
					}

					// Signs are restored only after the magnitude loop, so the product's sign is
					// the product of both signs.
					if (negative)
					{
						mant = -mant;
					}

					if (otherNegative)
					{
						otherMant = -otherMant;
					}

					this.assign(mant * otherMant, exp + otherExp);
				}
			}
			else
			{
				this.set(ZERO);
			}
		}
		else
		{
			this.set(NAN);
		}
	}

	/**
	 * NaN stays NaN; otherwise only the sign of the mantissa flips.
	 */
	public void negate()
	{
		if (this.isNaN())
		{
			return;
		}
		else
		{
			this.assign(-this.mantissa, this.exponent);
		}
	}

	/**
	 * Moves factors of ten from the mantissa to the exponent: 1200·10^0 becomes 12·10^2. Zero and
	 * NaN are left alone.
	 */
	private void stripTrailingZeros()
	{
		if (this.isNaN())
		{
			return;
		}
		else if (this.mantissa == 0L)
		{
			return;
		}
		else
		{
			while (this.mantissa % 10L == 0L)
			{
				this.mantissa /= 10L;
				this.exponent += 1L;
			}
		}
	}

	public void set(Decimal other)
	{
		this.mantissa = other.mantissa;
		this.exponent = other.exponent;
	}

	/**
	 * A zero mantissa forces exponent 0, which keeps a single form of zero for equalsExact.
	 */
	public void assign(long mantissa, long exponent)
	{
		this.mantissa = mantissa;
		this.exponent = exponent;

		if (this.mantissa == 0L)
		{
			this.exponent = 0L;
		}
	}

	/**
	 * No normalization is needed because the exponent is already 0.
	 */
	public void assignLong(long value)
	{
		this.mantissa = value;
		this.exponent = 0L;
	}

	/**
	 * Uses the same range reduction and snapping as sin, with series terms whose divisors are
	 * FACT_3 through FACT_11.
	 */
	public void cos(Decimal other)
	{
		Decimal angle = new Decimal();
		Decimal square = new Decimal();
		Decimal power3 = new Decimal();
		Decimal power5 = new Decimal();
		Decimal power7 = new Decimal();
		Decimal power9 = new Decimal();
		Decimal power11 = new Decimal();
		Decimal term3 = new Decimal();
		Decimal term5 = new Decimal();
		Decimal term7 = new Decimal();
		Decimal term9 = new Decimal();
		Decimal term11 = new Decimal();

		if (other.isNaN())
		{
			this.set(NAN);
		}
		else
		{
			angle.set(other);

			while (angle.greaterThan(PI))
			{
				angle.subtract(TWO_PI);
			}

			while (angle.lessThan(NEG_PI))
			{
				angle.add(TWO_PI);
			}

			square.setProduct(angle, angle);
			power3.setProduct(square, angle);
			term3.setQuotient(power3, FACT_3);
			power5.setProduct(square, power3);
			term5.setQuotient(power5, FACT_5);
			power7.setProduct(square, power5);
			term7.setQuotient(power7, FACT_7);
			power9.setProduct(square, power7);
			term9.setQuotient(power9, FACT_9);
			power11.setProduct(square, power9);
			term11.setQuotient(power11, FACT_11);
			this.set(angle);
			this.subtract(term3);
			this.add(term5);
			this.subtract(term7);
			this.add(term9);
			this.subtract(term11);

			Decimal target;

			if (this.lessThan(NEG_UPPER_LIMIT))
			{
				target = this;
				target.set(MINUS_ONE);
			}
			else if (this.greaterThan(UPPER_LIMIT))
			{
				target = this;
				target.set(ONE);
			}
			else if (this.greaterThan(NEG_EPSILON) && this.lessThan(EPSILON))
			{
				target = this;
				target.set(ZERO);
			}
		}
	}

	/**
	 * Replaces this with its square root: NaN stays NaN, negatives give NaN, and exact 0 and 1
	 * return themselves.
	 */
	public void sqrt()
	{
		Decimal temp = new Decimal();
		Decimal value = new Decimal();
		boolean inverted = false;

		if (this.isNaN())
		{
			;
		}
		else if (this.lessThan(ZERO))
		{
			this.set(NAN);
		}
		else if (this.equalsExact(ZERO))
		{
			this.set(ZERO);
		}
		else if (this.equalsExact(ONE))
		{
			this.set(ONE);
		}
		else
		{
			// Values below one are inverted so the main path only sees values above one; the root
			// is inverted back at the end.
			if (this.lessThan(ONE))
			{
				value.set(ONE);
				value.divide(this);
				inverted = true;
			}
			else
			{
				value.set(this);
			}

			// Half the exponent, truncated toward zero, is taken out in pairs, leaving an exponent
			// of -1, 0 or 1; it is added back to the root later because sqrt(10^(2h)) = 10^h.
			long halfExponent = value.exponent / 2L;
			value.exponent -= 2L * halfExponent;
			int reductions = 0;

			// Each division by SIXTEEN is undone later by one multiplication of the root by FOUR.
			while (value.greaterThan(SIXTEEN))
			{
				value.divide(SIXTEEN);
				++reductions;
			}

			this.set(TWO_ALT);

			// Newton iterations
			for (int i = 5; i > 0; i--)
			{
				// Five Newton steps x = (x + v/x) / 2, starting from 2. Example: 400 reduces twice
				// to 1.5625, the iteration settles near 1.25, and two multiplications by FOUR give
				// 20.
				temp.set(value);
				temp.divide(this);
				this.add(temp);
				this.divide(TWO_ALT);
			}

			while (reductions-- > 0)
			{
				this.multiply(FOUR);
			}

			this.exponent += halfExponent;

			if (inverted)
			{
				value.set(ONE);
				value.divide(this);
				this.set(value);
			}
		}
	}

	/**
	 * Adds a negated copy so other is not modified; subtracting an exact zero leaves this
	 * unchanged.
	 */
	public void subtract(Decimal other)
	{
		if (!other.equalsExact(ZERO))
		{
			Decimal negated = new Decimal(other.mantissa, other.exponent);
			negated.negate();
			this.add(negated);
		}
	}

	/**
	 * Shifts the mantissa to exponent 0, truncating toward zero: 25·10^-1 gives 2, -25·10^-1 gives
	 * -2 and 3·10^2 gives 300. NaN gives 0.
	 */
	public long toLong()
	{
		if (this.isNaN())
		{
			return 0L;
		}
		else
		{
			long exp;
			long mant;

			for (exp = this.exponent, mant = this.mantissa; exp != 0L; )
			{
				if (exp < 0L)
				{
					mant /= 10L;
					++exp;
				}
				else
				{
					mant *= 10L;
					--exp;
				}
			}

			return mant;
		}
	}

	/**
	 * Strips trailing zeros from this before formatting, which changes the stored fields but not
	 * the value.
	 */
	public String toString()
	{
		if (this.isNaN())
		{
			return "NaN";
		}
		else
		{
			this.stripTrailingZeros();

			Long boxed = new Long(this.mantissa);
			String digits = boxed.toString();
			int length = digits.length();
			boolean negative = false;

			if (this.mantissa < 0L)
			{
				negative = true;
				digits = digits.substring(1, length);
				--length;
			}

			StringBuffer buffer = new StringBuffer();

			if (this.exponent < 0L)
			{
				int fractionDigits;

				// With a negative exponent, the point sits that many digits from the right and
				// leading zeros pad the gap: 25·10^-3 prints 0.025 and 1234·10^-2 prints 12.34.
				if ((fractionDigits = (int)Math.abs(this.exponent)) >= length)
				{
					buffer.append(digits);

					for (int i = 0; i < fractionDigits - length; i++)
					{
						buffer.insert(0, "0");
					}

					buffer.insert(0, "0.");
				}
				else
				{
					buffer.append(digits.substring(0, length - fractionDigits));
					buffer.append(".");
					buffer.append(digits.substring(length - fractionDigits));
				}
			}
			else if (length + this.exponent <= 6L)
			{
				// Integers of up to six digits are written out in full with zeros: 12·10^3 prints
				// 12000.
				buffer.append(digits);

				for (int i = 0; (long)i < this.exponent; i++)
				{
					buffer.append("0");
				}
			}
			else
			{
				// Longer integers print one leading digit and an E exponent: 1234567 prints
				// 1.234567E6 and 5·10^6 prints 5.0E6.
				buffer.append(digits.charAt(0));

				if (digits.length() > 1)
				{
					buffer.append(".");
					buffer.append(digits.substring(1));
				}
				else
				{
					buffer.append(".0");
				}

				buffer.append(new StringBuffer().append("E").append(length - 1 + this.exponent).toString());
			}

			String result = buffer.toString();

			if (negative)
			{
				result = new StringBuffer().append("-").append(result).toString();
			}

			return result;
		}
	}
}
