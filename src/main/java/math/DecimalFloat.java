/*
 * Represents a decimal number as a long mantissa times a power of ten, and provides comparison,
 * addition, subtraction, multiplication, long division, an arctangent-style series and text
 * formatting. Comparison and addition first align the two exponents. The side with the larger
 * exponent has its mantissa multiplied by 10 while it stays under digitLimit; otherwise the other
 * side drops a digit, trading precision for staying inside the long range. Multiplication and
 * division shrink mantissas instead of aligning. Arithmetic results are new instances, but
 * normalize and toString rewrite the receiver's own fields.
 */
package math;

// Fixed-point decimal number: value = mantissa * 10^exponent
// Supports overflow via MAX_VALUE sentinel
public final class DecimalFloat {

   /**
    * Public and mutable; writing it directly bypasses the constructors' rule that a zero mantissa
    * carries exponent 0.
    */
   public long exponent;
  public long mantissa;
  /**
   * Sentinel pair (Long.MAX_VALUE, Long.MAX_VALUE), returned as a copy on division by zero and on
   * sums that still overflow; isNaN matches it by both fields and toString prints it as NaN.
   */
  private static final DecimalFloat OVERFLOW;
  public static final DecimalFloat ONE;
  public static final DecimalFloat PI;
  public static final DecimalFloat PI_OVER_12;
  public static final DecimalFloat HALF_PI;
  public static final DecimalFloat PI_OVER_6;
  public static final DecimalFloat SQRT_3;
  public static final DecimalFloat ZERO;

  // Largest mantissa magnitude that may still be multiplied by 10 when aligning exponents.
  private long digitLimit;

  private DecimalFloat(DecimalFloat other) {
      // 92233720368547758 is Long.MAX_VALUE / 100, so a mantissa below it can be multiplied by 10
      // with a wide margin before the long overflows.
      this.digitLimit = 92233720368547758L;
      this.mantissa = other.mantissa;
      // A zero mantissa forces exponent 0, so every zero built through these constructors shares
      // one representation.
      this.exponent = this.mantissa == 0L ? 0L : other.exponent;
   }

  private DecimalFloat(long mantissa, long exponent) {
      this.digitLimit = 92233720368547758L;
      this.mantissa = mantissa;
      this.exponent = this.mantissa == 0L ? 0L : exponent;
   }

  public DecimalFloat(long mantissa) {
      this.digitLimit = 92233720368547758L;
      this.mantissa = mantissa;
      this.exponent = 0L;
   }

  public DecimalFloat() {
      this.digitLimit = 92233720368547758L;
      this.exponent = 0L;
      this.mantissa = 0L;
   }

   /**
    * Decides equality by aligning both values to one exponent, then comparing mantissas. Example:
    * (5, 0) against (50, -1) turns mant1 into 50 at exponent -1 and returns true. When a mantissa
    * is at digitLimit, the other side is divided by 10 and loses its last digit, so two values
    * that differ only in that dropped digit compare equal.
    */
   private boolean isEqualValue(DecimalFloat other) {
      long exp1 = this.exponent;
      long exp2 = other.exponent;
      long mant1 = this.mantissa;
      long mant2 = other.mantissa;
      if (mant1 == 0L && mant2 == 0L || mant1 == mant2 && exp1 == exp2) {
         return true;
      } else {
         long expDiff;
         // A nonzero long holds at most 19 digits, so equal nonzero values can differ in exponent
         // by at most 18; anything beyond 20 is unequal, and the bound also keeps the alignment
         // loop short.
         if ((expDiff = exp1 - exp2) >= -20L && expDiff <= 20L) {
            while(exp1 != exp2) {
               if (exp1 > exp2) {
                  if (Math.abs(mant1) >= this.digitLimit) {
                     mant2 /= 10L;
                     ++exp2;
                  } else {
                     mant1 *= 10L;
                     --exp1;
                  }
               } else if (exp1 < exp2) {
                  if (Math.abs(mant2) < this.digitLimit) {
                     mant2 *= 10L;
                     --exp2;
                  } else {
                     mant1 /= 10L;
                     ++exp1;
                  }
               }
            }

            return mant1 == mant2;
         } else {
            return false;
         }
      }
   }

   /**
    * Aligns exponents the same way as isEqualValue, then compares mantissas. The loop also stops
    * as soon as either mantissa is zero, because a zero compares correctly by sign whatever its
    * exponent; a small operand truncated to zero ends the loop the same way. Example: (1, 0)
    * against (5, -1) aligns to 10 against 5 and returns true.
    */
   private boolean isGreater(DecimalFloat other) {
      long exp1 = this.exponent;
      long exp2 = other.exponent;
      long mant1 = this.mantissa;
      long mant2 = other.mantissa;

      while(exp1 != exp2 && mant1 != 0L && mant2 != 0L) {
         if (exp1 > exp2) {
            if (Math.abs(mant1) >= this.digitLimit) {
               mant2 /= 10L;
               ++exp2;
            } else {
               mant1 *= 10L;
               --exp1;
            }
         } else if (exp1 < exp2) {
            if (Math.abs(mant2) < this.digitLimit) {
               mant2 *= 10L;
               --exp2;
            } else {
               mant1 /= 10L;
               ++exp1;
            }
         }
      }

      if (mant1 > mant2) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Mirror of isGreater with the final comparison reversed; equal values return false from both.
    */
   private boolean isLess(DecimalFloat other) {
      long exp1 = this.exponent;
      long exp2 = other.exponent;
      long mant1 = this.mantissa;
      long mant2 = other.mantissa;

      while(exp1 != exp2 && mant1 != 0L && mant2 != 0L) {
         if (exp1 > exp2) {
            if (Math.abs(mant1) >= this.digitLimit) {
               mant2 /= 10L;
               ++exp2;
            } else {
               mant1 *= 10L;
               --exp1;
            }
         } else if (exp1 < exp2) {
            if (Math.abs(mant2) < this.digitLimit) {
               mant2 *= 10L;
               --exp2;
            } else {
               mant1 /= 10L;
               ++exp1;
            }
         }
      }

      if (mant1 < mant2) {
         return true;
      } else {
         return false;
      }
   }

   private DecimalFloat negate() {
      return new DecimalFloat(-this.mantissa, this.exponent);
   }

   /**
    * Strips trailing decimal zeros in place and moves them into the exponent: (1200, -3) becomes
    * (12, -1). The zero guard is needed because 0 % 10 is 0 and the loop would never end.
    */
   private void normalize() {
      if (this.mantissa != 0L) {
         while(this.mantissa % 10L == 0L) {
            this.mantissa /= 10L;
            ++this.exponent;
         }
      }
   }

   /**
    * Aligns exponents like the comparisons, then sums the mantissas at exp1. If this is zero, or
    * its mantissa was truncated to zero while aligning, exp1 takes exp2 so the result keeps the
    * other operand's scale. Example: (0, 0) + (25, -1) skips the loop, sets exp1 to -1 and returns
    * (25, -1).
    */
   private DecimalFloat add(DecimalFloat other) {
      if (other.isEqualValue(ZERO)) {
         return new DecimalFloat(this);
      } else {
         long exp1 = this.exponent;
         long exp2 = other.exponent;
         long mant1 = this.mantissa;
         long mant2 = other.mantissa;

         while(exp1 != exp2 && mant1 != 0L && mant2 != 0L) {
            if (exp1 > exp2) {
               if (Math.abs(mant1) >= this.digitLimit) {
                  mant2 /= 10L;
                  ++exp2;
               } else {
                  mant1 *= 10L;
                  --exp1;
               }
            } else if (exp1 < exp2) {
               if (Math.abs(mant2) < this.digitLimit) {
                  mant2 *= 10L;
                  --exp2;
               } else {
                  mant1 /= 10L;
                  ++exp1;
               }
            }
         }
         if (mant1 == 0L) {
            exp1 = exp2;
         }

         // When both addends are large, reduce to avoid int64 overflow
         if ((mant1 > 0L && mant2 > Long.MAX_VALUE - mant1) ||
             (mant1 < 0L && mant2 < Long.MIN_VALUE - mant1)) {
            // Only same-sign sums can overflow. Dropping one digit from both mantissas and raising
            // exp1 keeps the scale; exp2 is not updated because only exp1 is used below. Example:
            // Long.MAX_VALUE + 1 at equal exponents becomes 922337203685477580 + 0 at exponent 1.
            mant1 /= 10L;
            ++exp1;
            mant2 /= 10L;
         }

         // Final overflow check
         if (mant1 > 0L && mant2 > Long.MAX_VALUE - mant1) return new DecimalFloat(OVERFLOW);
         if (mant1 < 0L && mant2 < Long.MIN_VALUE - mant1) return new DecimalFloat(OVERFLOW);

         return new DecimalFloat(mant1 + mant2, exp1);
      }
   }

   // Arctangent: sign and reciprocal symmetry, range reduction in steps of PI/6, then a rational approximation.
   public static DecimalFloat sqrt(DecimalFloat value) {
      // These flags record the symmetries applied on the way in. They are undone in reverse order
      // at the end: reductions first, then the reciprocal, then the sign.
      boolean negative = false;
      boolean inverted = false;
      int reductions = 0;

      if (value.isLess(ZERO)) {
         value = value.negate();
         negative = true;
      }

      // If >1, invert and remember
      if (value.isGreater(ONE)) {
         // For inputs above 1 the series runs on 1/x and the result is later taken from HALF_PI,
         // keeping the series input at most 1.
         value = ONE.divide(value);
         inverted = true;
      }

      // Range-reduce: while > PI/12, value = (value * sqrt(3) - 1) / (value + sqrt(3))
      while(true) {
         // Exits only once the reduced value is at most PI_OVER_12; a reduction can make the value
         // negative, which also passes. Example: input 2 becomes 0.5 after inversion. One
         // reduction gives (0.5·SQRT_3 − 1)/(0.5 + SQRT_3) ≈ −0.06. The series result plus
         // PI_OVER_6 is about 0.4636, and HALF_PI minus that is about 1.107.
         if (!value.isGreater(PI_OVER_12)) {
            // With v the reduced value, the series is v · (c1 / (v² + c2) + c3 − c4 · v²), where
            // c1 to c4 are the literal constants below.
            DecimalFloat square = value.multiply(value);
            DecimalFloat denominator = square.add(new DecimalFloat(14087812L, -7L));
            DecimalFloat result = new DecimalFloat(55913709L, -8L).divide(denominator);
            result = result.add(new DecimalFloat(60310579L, -8L));
            DecimalFloat correction = square.multiply(new DecimalFloat(5160454L, -8L));
            result = result.subtract(correction);
            result = result.multiply(value);

            // Undo range reduction
            while(reductions > 0) {
               // Each reduction lowered the angle by PI_OVER_6, so each is undone by adding it
               // back once.
               result = result.add(PI_OVER_6);
               --reductions;
            }

            if (inverted) {
               result = HALF_PI.subtract(result);
            }

            if (negative) {
               result = result.negate();
            }

            return result;
         }

         reductions++;
         // One step of the identity tan(a − PI/6) = (t·SQRT_3 − 1)/(t + SQRT_3); the division is
         // done as a reciprocal that is multiplied in last.
         DecimalFloat sum = value.add(SQRT_3);
         DecimalFloat reciprocal = ONE.divide(sum);
         DecimalFloat product = value.multiply(SQRT_3);
         value = product.subtract(ONE);
         value = value.multiply(reciprocal);
      }
   }

   // Decimal division via long-integer long division, returns OVERFLOW when dividing by zero
   public final DecimalFloat divide(DecimalFloat other) {
      // Dividing by a value equal to ONE returns a copy without running the long division.
      if (other.isEqualValue(ONE)) {
         return new DecimalFloat(this);
      } else {
         long otherExponent = other.exponent;
         long thisExponent = this.exponent;
         long divisor;
         if ((divisor = other.mantissa) == 0L) {
            return new DecimalFloat(OVERFLOW);
         } else {
            long remainder;
            if ((remainder = this.mantissa) == 0L) {
               return new DecimalFloat(ZERO);
            } else {
               long quotient = 0L;

               // Long division on the mantissas. Each pass adds the next quotient digit and keeps
               // the remainder. It then either scales the remainder by 10, lowering thisExponent,
               // or, when that could overflow, drops a digit from the divisor and raises
               // otherExponent. Example: 1 / 4 builds quotients 0, 2, 25 with thisExponent −2,
               // giving 0.25.
               while(true) {
                  quotient += remainder / divisor;

                  // Guard against int64 overflow: if accumulated value is too large, stop
                  if (Math.abs(quotient) > 922337203685477580L) {
                     // 922337203685477580 is Long.MAX_VALUE / 10, so stopping here keeps the
                     // following quotient *= 10 in range; for 1 / 3 this ends after nineteen 3s.
                     break;
                  }

                  if ((remainder %= divisor) == 0L) {
                     break;
                  }

                  // Prevent mantissa * 10 overflow — shift scaling instead
                  if (Math.abs(remainder) > 922337203685477580L) {
                     divisor /= 10L;
                     ++otherExponent;
                  } else {
                     remainder *= 10L;
                     --thisExponent;
                  }

                  quotient *= 10L;
               }

               // The exponent is the dividend's, lowered once per scaled remainder, minus the
               // divisor's, raised once per dropped divisor digit; normalize then strips any
               // trailing zeros.
               DecimalFloat result;
               (result = new DecimalFloat(quotient, thisExponent - otherExponent)).normalize();
               return result;
            }
         }
      }
   }

   private DecimalFloat divideByLong(long divisor) {
      return this.divide(new DecimalFloat(divisor, 0L));
   }

   private boolean isNaN() {
      return this.mantissa == OVERFLOW.mantissa && this.exponent == OVERFLOW.exponent;
   }

   // Normalizes magnitudes and scales to prevent int64 overflow, then multiplies
   public final DecimalFloat multiply(DecimalFloat other) {
      // A zero on either side returns ZERO. The ONE shortcut checks only the argument, not the
      // receiver.
      if (!other.isEqualValue(ZERO) && !this.isEqualValue(ZERO)) {
         if (other.isEqualValue(ONE)) {
            return new DecimalFloat(this);
         } else {
            DecimalFloat self = new DecimalFloat(this);
            other = new DecimalFloat(other);
            boolean thisNegative;
            if (thisNegative = self.mantissa < 0L) {
               self.mantissa = -self.mantissa;
            }

            boolean otherNegative;
            if (otherNegative = other.mantissa < 0L) {
               other.mantissa = -other.mantissa;
            }

            // Works on sign-stripped copies, so neither operand is changed. While the product of
            // the magnitudes would pass Long.MAX_VALUE, the larger mantissa loses a digit and its
            // exponent rises. Example: 3e9 × 4e9: 4e9 exceeds Long.MAX_VALUE / 3e9 ≈ 3.07e9, so it
            // becomes 4e8 at exponent 1. Then 3e9 × 4e8 = 1.2e18 fits, and the result has exponent
            // 1.
            while(true) {
               if (other.mantissa > self.mantissa) {
                  if (Long.MAX_VALUE / self.mantissa < other.mantissa) {
                     other.mantissa /= 10L;
                     ++other.exponent;
                     continue;
                  }
               } else if (Long.MAX_VALUE / other.mantissa < self.mantissa) {
                  self.mantissa /= 10L;
                  ++self.exponent;
                  continue;
               }

               if (thisNegative) {
                  self.mantissa = -self.mantissa;
               }

               if (otherNegative) {
                  other.mantissa = -other.mantissa;
               }

               long exponentSum = self.exponent + other.exponent;
               long product = self.mantissa * other.mantissa;
               return new DecimalFloat(product, exponentSum);
            }
         }
      } else {
         return new DecimalFloat(ZERO);
      }
   }

   private DecimalFloat multiplyByLong(long factor) {
      return this.multiply(new DecimalFloat(factor, 0L));
   }

   private DecimalFloat subtract(DecimalFloat other) {
      return other.isEqualValue(ZERO) ? new DecimalFloat(this.mantissa, this.exponent) : this.add(new DecimalFloat(-other.mantissa, other.exponent));
   }

   /**
    * Shifts the mantissa one decimal place per exponent step and truncates toward zero: (1234, -2)
    * gives 12 and (-15, -1) gives -1.
    */
   public final long longValue() {
      long exp = this.exponent;

      long value;
      for(value = this.mantissa; exp != 0L; exp = exp < 0L ? exp + 1L : exp - 1L) {
         value = exp < 0L ? value / 10L : value * 10L;
      }

      return value;
   }

   // Plain notation for short values, scientific notation otherwise.
   public final String toString() {
      if (this.isNaN()) {
         return "NaN";
      } else {
         // normalize rewrites this instance's fields, so printing changes how the value is stored
         // though not the value itself.
         this.normalize();
         String digits = (new Long(this.mantissa)).toString();
         int length = digits.length();
         boolean negative = false;
         if (this.mantissa < 0L) {
            negative = true;
            digits = digits.substring(1, length);
            --length;
         }

         StringBuffer buffer = new StringBuffer();
         // Negative exponents print in plain form, padded with zeros after "0." when no integer
         // digits remain: (5, -3) prints 0.005 and (12345, -2) prints 123.45.
         if (this.exponent < 0L) {
            int fractionDigits = (int)Math.abs(this.exponent);
            if (fractionDigits >= length) {
               buffer.append(digits);

               for(int index = 0; index < fractionDigits - length; ++index) {
                  buffer.insert(0, "0");
               }

               buffer.insert(0, "0.");
            } else {
               buffer.append(digits.substring(0, length - fractionDigits));
               buffer.append(".");
               buffer.append(digits.substring(length - fractionDigits));
            }
         } else if ((long)length + this.exponent <= 6L) {
            // A nonnegative exponent with at most six digits in total prints as the digits
            // followed by exponent zeros: (12, 3) prints 12000 and zero prints 0.
            buffer.append(digits);

            for(int index = 0; (long)index < this.exponent; ++index) {
               buffer.append("0");
            }
         } else {
            // Scientific form with one leading digit: (1234567, 0) prints 1.234567E6 and (5, 7)
            // prints 5.0E7.
            buffer.append(digits.charAt(0));
            if (digits.length() > 1) {
               buffer.append(".");
               buffer.append(digits.substring(1));
            } else {
               buffer.append(".0");
            }

            buffer.append(new StringBuffer().append("E").append((long)(length - 1) + this.exponent).toString());
         }

         String text = buffer.toString();
         if (negative) {
            text = new StringBuffer().append("-").append(text).toString();
         }

         return text;
      }
   }

   static {
      OVERFLOW = new DecimalFloat(Long.MAX_VALUE, Long.MAX_VALUE);
      SQRT_3 = new DecimalFloat(1732050807568877294L, -18L);
      PI = new DecimalFloat(3141592653589793238L, -18L);
      ZERO = new DecimalFloat();
      ONE = new DecimalFloat(1L);
      new DecimalFloat(271828182845904512L, -17L);
      new DecimalFloat(2302585092994045684L, -18L);
      // HALF_PI, PI_OVER_6 and PI_OVER_12 come from successive long divisions of PI, so each
      // carries divide's rounding. These lines must follow the ZERO, ONE and OVERFLOW assignments
      // because divide reads all three.
      HALF_PI = PI.divideByLong(2L);
      HALF_PI.divideByLong(2L);
      PI_OVER_6 = HALF_PI.divideByLong(3L);
      PI_OVER_12 = PI_OVER_6.divideByLong(2L);
      PI.multiplyByLong(2L);
      PI.multiplyByLong(4L);
   }
}
