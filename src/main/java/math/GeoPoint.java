/*
 * Holds one point as two integer pairs, x/y and storedA/storedB, and converts between them lazily.
 * Setters write one pair and mark the other stale through stateValid or pagesValid. Getters call
 * ensureValid or ensureStoredValid, which under LOCK_STATIC run a linear correction and a
 * polynomial series in each direction, passing values through static longs, shared scratch
 * Decimals and lastInstance. distanceTo and relativeBearing go through updateFrom under
 * LOCK_INSTANCE; it computes a trigonometric distance and bearing to another point and caches them
 * until either point changes.
 */
package math;

import app.DateTime;
import app.DeviceInfo;
import app.NavBridge;
import app.Storage;

public final class GeoPoint extends IntPoint {
    /**
     * Used only by the static series: the PARAM_* values shift inputs or outputs, COEF_J, UNIT_ONE
     * and COEF_K scale, and every other COEF_* weights one term of computeConstantsA (those
     * declared from COEF_AJ on) or of computeConstantsB.
     */
    private static final Decimal PARAM_SCALE_A = Decimal.of(-52156160556L, -4);
    private static final Decimal PARAM_SCALE_B = Decimal.of(52156160556L, -4);
    private static final Decimal PARAM_OFFSET_A = Decimal.of(-5387638889L, -4);
    private static final Decimal PARAM_OFFSET_B = Decimal.of(5387638889L, -4);

    private static final Decimal UNIT_ONE = Decimal.of(1L, -5);

    private static final Decimal COEF_J = Decimal.of(36L, -7);
    private static final Decimal COEF_K = Decimal.of(27777777778L, -9);

    private static final Decimal COEF_L = Decimal.of(32360331637L, -7);
    private static final Decimal COEF_P = Decimal.of(-325915821L, -7);
    private static final Decimal COEF_M = Decimal.of(-2472814L, -7);
    private static final Decimal COEF_Q = Decimal.of(-8501341L, -7);
    private static final Decimal COEF_N = Decimal.of(-655238L, -7);
    private static final Decimal COEF_R = Decimal.of(-171137L, -7);
    private static final Decimal COEF_U = Decimal.of(52771L, -7);
    private static final Decimal COEF_S = Decimal.of(-3859L, -7);
    private static final Decimal COEF_V = Decimal.of(3314L, -7);
    private static final Decimal COEF_O = Decimal.of(371L, -7);
    private static final Decimal COEF_W = Decimal.of(143L, -7);
    private static final Decimal COEF_T = Decimal.of(-90L, -7);
    private static final Decimal COEF_X = Decimal.of(52613028966L, -7);
    private static final Decimal COEF_Y = Decimal.of(1059780241L, -7);
    private static final Decimal COEF_Z = Decimal.of(24576469L, -7);
    private static final Decimal COEF_AD = Decimal.of(-8192156L, -7);
    private static final Decimal COEF_AE = Decimal.of(-560092L, -7);
    private static final Decimal COEF_AA = Decimal.of(560089L, -7);
    private static final Decimal COEF_AF = Decimal.of(-25614L, -7);
    private static final Decimal COEF_AB = Decimal.of(12770L, -7);
    private static final Decimal COEF_AH = Decimal.of(2574L, -7);
    private static final Decimal COEF_AG = Decimal.of(-973L, -7);
    private static final Decimal COEF_AI = Decimal.of(293L, -7);
    private static final Decimal COEF_AC = Decimal.of(291L, -7);

    private static final Decimal COEF_AJ = Decimal.of(19006698903L, -5);
    private static final Decimal COEF_AM = Decimal.of(-1183085831L, -5);
    private static final Decimal COEF_AO = Decimal.of(-11419754L, -5);
    private static final Decimal COEF_AK = Decimal.of(-3238360L, -5);
    private static final Decimal COEF_AQ = Decimal.of(-234078L, -5);
    private static final Decimal COEF_AN = Decimal.of(-60639L, -5);
    private static final Decimal COEF_AP = Decimal.of(15774L, -5);
    private static final Decimal COEF_AR = Decimal.of(-4158L, -5);
    private static final Decimal COEF_AL = Decimal.of(-661L, -5);
    private static final Decimal COEF_AU = Decimal.of(30902031810L, -5);
    private static final Decimal COEF_AS = Decimal.of(363836193L, -5);
    private static final Decimal COEF_AV = Decimal.of(-15795222L, -5);
    private static final Decimal COEF_AX = Decimal.of(7297141L, -5);
    private static final Decimal COEF_AZ = Decimal.of(5979734L, -5);
    private static final Decimal COEF_AY = Decimal.of(-643481L, -5);
    private static final Decimal COEF_AT = Decimal.of(9351L, -5);
    private static final Decimal COEF_BA = Decimal.of(-7379L, -5);
    private static final Decimal COEF_AW = Decimal.of(-5419L, -5);
    private static final Decimal COEF_BB = Decimal.of(-3444L, -5);

    /**
     * epochSecondsA/B, epochOutA/B and lastInstance carry values between the conversion steps for
     * all instances; each access in this class happens while LOCK_STATIC is held.
     */
    private static long epochSecondsA;
    private static long epochSecondsB;
    private static GeoPoint lastInstance;

    private static Object LOCK_STATIC = new Object();
    /**
     * Scratch values overwritten in place: the series use tmpA3 to tmpA12 for powers and
     * updateFrom uses tmpA0 to tmpA2 for sines, so the two sets never overlap.
     */
    private static Decimal tmpA0 = Decimal.zero();
    private static Decimal tmpA1 = Decimal.zero();
    private static Decimal tmpA2 = Decimal.zero();
    private static Decimal tmpA3 = Decimal.zero();
    private static Decimal tmpA4 = Decimal.zero();
    private static Decimal tmpA5 = Decimal.zero();
    private static Decimal tmpA6 = Decimal.zero();
    private static Decimal tmpA7 = Decimal.zero();
    private static Decimal tmpA8 = Decimal.zero();
    private static Decimal tmpA9 = Decimal.zero();
    private static Decimal tmpA10 = Decimal.zero();
    private static Decimal tmpA11 = Decimal.zero();
    private static Decimal tmpA12 = Decimal.zero();

    /**
     * These are the last results of updateFrom, and they stay valid for the point at
     * cachedX/cachedY while cacheValid holds.
     */
    private int bearing;
    private int distance;
    private int cachedX;
    private int cachedY;
    /**
     * cacheValid covers bearing/distance for cachedX/cachedY and is cleared whenever either
     * coordinate pair changes.
     */
    private boolean cacheValid;
    /**
     * pagesValid marks storedA/storedB current and stateValid marks x/y current; each setter
     * leaves at least one of them true, so the other pair can be rebuilt from it.
     */
    private boolean pagesValid;
    public boolean stateValid;

    private static long epochOutA;
    private static long epochOutB;

    /**
     * The single GeoPoint2 that every toGeo call on this instance returns.
     */
    private GeoPoint2 reusableG;

    private int storedA;
    private int storedB;
    private static Decimal tmpB1 = Decimal.zero();
    private static Decimal tmpB2 = Decimal.zero();
    private static Decimal tmpB0 = Decimal.zero();
    private static Decimal matX = Decimal.zero();
    private static Decimal matY = Decimal.zero();
    private static Decimal matZ = Decimal.zero();
    private static Decimal matW = Decimal.zero();
    /**
     * Static like the scratch Decimals it guards, so distance and bearing calls on all instances
     * run one at a time.
     */
    private static Object LOCK_INSTANCE = new Object();
    public int flagCount;
    /**
     * work holds one coefficient times its powers before it is added into sumA or sumB.
     */
    private static Decimal work = Decimal.zero();
    private static Decimal sumA = Decimal.zero();
    private static Decimal sumB = Decimal.zero();

    /**
     * Maps epochSecondsB and epochSecondsA to epochOutA and epochOutB. Each input is shifted by a
     * PARAM_* value and scaled by COEF_J, giving tmpA8 and tmpA3, whose powers are built once and
     * reused by every term.
     */
    private static void computeConstantsA() {
        tmpA8.assignLong(epochSecondsB);
        tmpA8.add(PARAM_OFFSET_A);
        tmpA8.multiply(COEF_J);

        tmpA3.assignLong(epochSecondsA);
        tmpA3.add(PARAM_SCALE_A);
        tmpA3.multiply(COEF_J);

        tmpA9.set(tmpA8);
        tmpA9.multiply(tmpA8);
        tmpA10.set(tmpA9);
        tmpA10.multiply(tmpA8);
        tmpA11.set(tmpA10);
        tmpA11.multiply(tmpA8);
        tmpA12.set(tmpA11);
        tmpA12.multiply(tmpA8);

        tmpA4.set(tmpA3);
        tmpA4.multiply(tmpA3);
        tmpA5.set(tmpA4);
        tmpA5.multiply(tmpA3);
        tmpA6.set(tmpA5);
        tmpA6.multiply(tmpA3);

        // Every sumA term holds an odd power of tmpA8, so when tmpA8 is zero sumA is zero and
        // epochOutA is exactly 155000.
        sumA.assignLong(0L);
        work.set(COEF_AJ);
        work.multiply(tmpA8);
        sumA.add(work);
        work.set(COEF_AM);
        work.multiply(tmpA3);
        work.multiply(tmpA8);
        sumA.add(work);
        work.set(COEF_AO);
        work.multiply(tmpA4);
        work.multiply(tmpA8);
        sumA.add(work);
        work.set(COEF_AK);
        work.multiply(tmpA10);
        sumA.add(work);
        work.set(COEF_AQ);
        work.multiply(tmpA5);
        work.multiply(tmpA8);
        sumA.add(work);
        work.set(COEF_AN);
        work.multiply(tmpA3);
        work.multiply(tmpA10);
        sumA.add(work);
        work.set(COEF_AP);
        work.multiply(tmpA4);
        work.multiply(tmpA10);
        sumA.add(work);
        work.set(COEF_AR);
        work.multiply(tmpA6);
        work.multiply(tmpA8);
        sumA.add(work);
        work.set(COEF_AL);
        work.multiply(tmpA12);
        sumA.add(work);

        // sumB terms hold only even powers of tmpA8, so sumB does not change when tmpA8 changes
        // sign.
        sumB.assignLong(0L);
        work.set(COEF_AU);
        work.multiply(tmpA3);
        sumB.add(work);
        work.set(COEF_AX);
        work.multiply(tmpA4);
        sumB.add(work);
        work.set(COEF_AS);
        work.multiply(tmpA9);
        sumB.add(work);
        work.set(COEF_AV);
        work.multiply(tmpA3);
        work.multiply(tmpA9);
        sumB.add(work);
        work.set(COEF_AZ);
        work.multiply(tmpA5);
        sumB.add(work);
        work.set(COEF_AY);
        work.multiply(tmpA4);
        work.multiply(tmpA9);
        sumB.add(work);
        work.set(COEF_BB);
        work.multiply(tmpA6);
        sumB.add(work);
        work.set(COEF_AT);
        work.multiply(tmpA11);
        sumB.add(work);
        work.set(COEF_BA);
        work.multiply(tmpA5);
        work.multiply(tmpA9);
        sumB.add(work);
        work.set(COEF_AW);
        work.multiply(tmpA3);
        work.multiply(tmpA11);
        sumB.add(work);

        epochOutA = 155000L + sumA.toLong();
        epochOutB = 463000L + sumB.toLong();
    }

    /**
     * Writes lastInstance.x from epochSecondsB and lastInstance.y from epochSecondsA, each plus a
     * small linear correction; the long division truncates toward zero. With 500000 and 5200000
     * both bracketed differences are zero, so x = 500000 + (-3790200000 / 100000000) = 499963 and
     * y = 5200000 - 96 = 5199904.
     */
    private static void applyInverseA() {
        long valueB = epochSecondsB;
        long valueA = epochSecondsA;
        long v = 100000L;
        lastInstance.x = (int) (valueB + (-37902L * v - 14667L * (valueB - 5L * v) + 329L * (valueA - 52L * v)) / 100000000L);
        lastInstance.y = (int) (valueA + (-96862L * v - 125L * (valueB - 5L * v) - 11714L * (valueA - 52L * v)) / 100000000L);
    }

    /**
     * Runs the other way: the offsets of epochOutA and epochOutB from 155000 and 463000 are scaled
     * by UNIT_ONE into tmpA8 and tmpA3, and the two series give epochSecondsB and epochSecondsA.
     */
    private static void computeConstantsB() {
        tmpA8.assignLong(epochOutA - 155000L);
        tmpA8.multiply(UNIT_ONE);
        tmpA3.assignLong(epochOutB - 463000L);
        tmpA3.multiply(UNIT_ONE);

        tmpA9.set(tmpA8);
        tmpA9.multiply(tmpA8);
        tmpA10.set(tmpA9);
        tmpA10.multiply(tmpA8);
        tmpA11.set(tmpA10);
        tmpA11.multiply(tmpA8);
        tmpA12.set(tmpA11);
        tmpA12.multiply(tmpA8);

        tmpA4.set(tmpA3);
        tmpA4.multiply(tmpA3);
        tmpA5.set(tmpA4);
        tmpA5.multiply(tmpA3);
        tmpA6.set(tmpA5);
        tmpA6.multiply(tmpA3);
        tmpA7.set(tmpA6);
        tmpA7.multiply(tmpA3);

        // As in computeConstantsA, sumA terms carry odd powers of tmpA8 and sumB terms carry even
        // ones.
        sumA.assignLong(0L);
        work.set(COEF_X);
        work.multiply(tmpA8);
        sumA.add(work);
        work.set(COEF_Y);
        work.multiply(tmpA8);
        work.multiply(tmpA3);
        sumA.add(work);
        work.set(COEF_AD);
        work.multiply(tmpA10);
        sumA.add(work);
        work.set(COEF_Z);
        work.multiply(tmpA8);
        work.multiply(tmpA4);
        sumA.add(work);
        work.set(COEF_AE);
        work.multiply(tmpA10);
        work.multiply(tmpA3);
        sumA.add(work);
        work.set(COEF_AA);
        work.multiply(tmpA8);
        work.multiply(tmpA5);
        sumA.add(work);
        work.set(COEF_AH);
        work.multiply(tmpA12);
        sumA.add(work);
        work.set(COEF_AF);
        work.multiply(tmpA10);
        work.multiply(tmpA4);
        sumA.add(work);
        work.set(COEF_AB);
        work.multiply(tmpA8);
        work.multiply(tmpA6);
        sumA.add(work);
        work.set(COEF_AI);
        work.multiply(tmpA12);
        work.multiply(tmpA3);
        sumA.add(work);
        work.set(COEF_AG);
        work.multiply(tmpA10);
        work.multiply(tmpA5);
        sumA.add(work);
        work.set(COEF_AC);
        work.multiply(tmpA8);
        work.multiply(tmpA7);
        sumA.add(work);

        sumB.assignLong(0L);
        work.set(COEF_L);
        work.multiply(tmpA3);
        sumB.add(work);
        work.set(COEF_P);
        work.multiply(tmpA9);
        sumB.add(work);
        work.set(COEF_M);
        work.multiply(tmpA4);
        sumB.add(work);
        work.set(COEF_Q);
        work.multiply(tmpA9);
        work.multiply(tmpA3);
        sumB.add(work);
        work.set(COEF_N);
        work.multiply(tmpA5);
        sumB.add(work);
        work.set(COEF_U);
        work.multiply(tmpA11);
        sumB.add(work);
        work.set(COEF_R);
        work.multiply(tmpA9);
        work.multiply(tmpA4);
        sumB.add(work);
        work.set(COEF_O);
        work.multiply(tmpA6);
        sumB.add(work);
        work.set(COEF_V);
        work.multiply(tmpA11);
        work.multiply(tmpA3);
        sumB.add(work);
        work.set(COEF_S);
        work.multiply(tmpA9);
        work.multiply(tmpA5);
        sumB.add(work);
        work.set(COEF_W);
        work.multiply(tmpA11);
        work.multiply(tmpA4);
        sumB.add(work);
        work.set(COEF_T);
        work.multiply(tmpA9);
        work.multiply(tmpA6);
        sumB.add(work);

        // Scaling by COEF_K and adding the PARAM_*_B offsets happens after the sums, so stored
        // values of 1550000 and 4630000 zero every term and leave just those offsets.
        sumA.multiply(COEF_K);
        sumA.add(PARAM_OFFSET_B);
        sumB.multiply(COEF_K);
        sumB.add(PARAM_SCALE_B);

        // sumA feeds epochSecondsB, which applyInverseA turns into x; sumB feeds epochSecondsA and
        // so y.
        epochSecondsB = sumA.toLong();
        epochSecondsA = sumB.toLong();
    }

    /**
     * computeConstantsB must run first, since applyInverseA reads the epochSeconds values it
     * writes; synchronized is reentrant, so taking LOCK_STATIC again inside ensureValid does not
     * block.
     */
    private static void setInstance(GeoPoint point) {
        synchronized (LOCK_STATIC) {
            lastInstance = point;
            computeConstantsB();
            applyInverseA();
        }
    }

    /**
     * Reads through p.getX and p.getY, so a GeoPoint source first brings its own x/y up to date;
     * the stored pair here is derived only when requested.
     */
    public GeoPoint(IntPoint p) {
        x = p.getX();
        y = p.getY();
        pagesValid = false;
        cacheValid = false;
        stateValid = true;
    }

    public GeoPoint() {
        pagesValid = false;
        cacheValid = false;
        stateValid = true;
    }

    /**
     * Returns bearing for p, shifted by 9000 and reduced by heading. The caller's heading is not
     * range-checked.
     */
    public final int relativeBearing(IntPoint p, int heading) {
     // The result is not reduced to any range, so it moves freely with heading.
     synchronized(LOCK_INSTANCE) {
     updateFrom(p);
     return bearing - heading + 9000;
     }
    }
    
    /**
     * Recomputes bearing/distance only when p differs from the cached point or the cache was
     * cleared.
     */
    private void updateFrom(IntPoint p) {
     int px = p.getX();
     int py = p.getY();
     if (!cacheValid || cachedX != px || cachedY != py) {
      // cacheValid is set before the work, so the coincident-point early return below also leaves
      // its zero results cached.
      cacheValid = true;
      cachedX = px;
      cachedY = py;
      
      // This point's x/y may be stale after setStoredPoint, so they are rebuilt before being read
      // as plain fields.
      ensureValid();
      
      // matX and matZ take this point's x and y, and matY and matW take p's, which came from getX
      // and getY above.
      matX.assignLong(x);
      matZ.assignLong(y);
      matY.assignLong(px);
      matW.assignLong(py);
      
      matX.multiply(Decimal.DEG_TO_RAD);
      matZ.multiply(Decimal.DEG_TO_RAD);
      matY.multiply(Decimal.DEG_TO_RAD);
      matW.multiply(Decimal.DEG_TO_RAD);
      
      if (matX.approxEquals(matY) && matZ.approxEquals(matW)) {
       bearing = 0;
       distance = 0;
       return;
      }
      
      // Trigonometric terms of both points and of their x difference give distance, then bearing
      matX.subtract(matY);
      
      tmpB1.cos(matZ);
      tmpB2.cos(matW);
      tmpB0.cos(matX);
      
      tmpA1.sin(matZ);
      tmpA2.sin(matW);
      tmpA0.sin(matX);
      
      // Distance is the acos of cos(y1)·cos(y2) + sin(y1)·sin(y2)·sin(dx), where dx is the x
      // difference now in matX, multiplied by Geodesy.semiMajorAxis and truncated to int.
      matY.set(tmpB1);
      
      matY.multiply(tmpB2);
      
      matX.set(tmpA1);
      matX.multiply(tmpA2);
      matX.multiply(tmpA0);
      
      matX.add(matY);
      matX.acos(matX);
      matX.multiply(Geodesy.semiMajorAxis);
      
      distance = (int)matX.toLong();
      
      // Bearing is atan2 called with cos(dx)·sin(y2) and sin(y1)·cos(y2) −
      // cos(y1)·sin(y2)·sin(dx), shifted by NEG_HALF_PI and scaled by RAD_TO_CENTIDEG.
      matY.set(tmpA1);
      matY.multiply(tmpB2);
      matX.set(tmpB1);
      matX.multiply(tmpA2);
      matX.multiply(tmpA0);
      matY.subtract(matX);
          
      matX.set(tmpB0);
      matX.multiply(tmpA2);
      matX.atan2(matX, matY);
      matX.add(Decimal.NEG_HALF_PI);
      
      matX.multiply(Decimal.RAD_TO_CENTIDEG);
      
      bearing = (int)matX.toLong();
     }
    }
    
    /**
     * Shares the cache with relativeBearing, so calling both for the same p computes only once.
     */
    public final int distanceTo(IntPoint p) {
     synchronized(LOCK_INSTANCE) {
      updateFrom(p);
      return distance;
     }
    }
    
    /**
     * Unlike setStoredPoint, this converts to x/y at once, and it always clears the distance cache
     * even when the values are unchanged.
     */
    public final void setStored(int aValue, int bValue) {
        storedA = aValue;
        storedB = bValue;
        pagesValid = true;
        cacheValid = false;
        stateValid = false;
        ensureValid();
    }

    /**
     * Eager counterpart of set: it derives storedA/storedB immediately under LOCK_STATIC.
     */
    public final void setPoint(int newX, int newY) {
        x = newX;
        y = newY;
        pagesValid = false;
        cacheValid = false;
        stateValid = true;
        ensureStoredValid();
    }

    /**
     * The comparison reads p's raw fields. A differing point, or stale x/y on this point, triggers
     * a copy through getX/getY and clears the stored pair and the cache.
     */
    public final void copyFrom2(IntPoint p) {
        if (x != p.x || y != p.y || !stateValid) {
            x = p.getX();
            y = p.getY();
            pagesValid = false;
            cacheValid = false;
            stateValid = true;
        }
    }

    /**
     * Copies both pairs, all flags and the cached results into g, so g answers distanceTo for the
     * same cached point without recomputing. reusableG is not copied.
     */
    public final void plot(GeoPoint g) {
        g.x = x;
        g.y = y;
        g.storedA = storedA;
        g.storedB = storedB;
        g.pagesValid = pagesValid;
        g.stateValid = stateValid;
        g.cacheValid = cacheValid;
        g.cachedX = cachedX;
        g.cachedY = cachedY;
        g.distance = distance;
        g.bearing = bearing;
        
    }

    /**
     * The same GeoPoint2 comes back on every call, so a later call overwrites what an earlier
     * caller holds; getX/getY bring x/y current first.
     */
    public final GeoPoint2 toGeo() {
        if (reusableG == null) {
            reusableG = new GeoPoint2();
        }
        reusableG.x = getX();
        reusableG.y = getY();
        return reusableG;
    }

    public final int getStoredA() {
        ensureStoredValid();
        return storedA;
    }

    public final int getStoredB() {
        ensureStoredValid();
        return storedB;
    }

    public final int getX() {
        ensureValid();
        return x;
    }

    public final int getY() {
        ensureValid();
        return y;
    }

    /**
     * useXY picks x/y; otherwise the stored pair is used, and either pair is brought up to date
     * first.
     */
    public final int getXOrStored(boolean useXY) {
        if (useXY) {
            return getX();
        }
        return getStoredA();
    }

    public final int getYOrStored(boolean useXY) {
        if (useXY) {
            return getY();
        }
        return getStoredB();
    }

    /**
     * Under LOCK_STATIC, computeInverseB and computeConstantsA turn x/y into epochOutA/B;
     * pagesValid is set after the lock is released.
     */
    private void ensureStoredValid() {
        if (!pagesValid) {
            synchronized (LOCK_STATIC) {
                setInstanceInverse(this);
                // The cast binds before the multiply, so storedA is epochOutA times ten and ends
                // in zero; for example, 155000 becomes 1550000.
                storedA = (int) epochOutA * 10;
                storedB = (int) epochOutB * 10;
            }
            pagesValid = true;
        }
    }

    /**
     * Dividing by 10 drops the last digit of each stored value (1550007 gives 155000) before
     * setInstance runs the series back to x/y.
     */
    private void ensureValid() {
        if (!stateValid) {
            synchronized (LOCK_STATIC) {
                epochOutA = storedA / 10L;
                epochOutB = storedB / 10L;
                setInstance(this);
            }
            stateValid = true;
        }
    }

    /**
     * Subtracts the same correction that applyInverseA adds, evaluated at x/y instead. For x =
     * 499963 and y = 5199904 the corrections truncate to -37 and -96, which restores 500000 and
     * 5200000.
     */
    private static void computeInverseB() {
        long px = lastInstance.x;
        long py = lastInstance.y;
        long v = 100000L;
        epochSecondsB = px - (-37902L * v - 14667L * (px - 5L * v) + 329L * (py - 52L * v)) / 100000000L;
        epochSecondsA = py - (-96862L * v - 125L * (px - 5L * v) - 11714L * (py - 52L * v)) / 100000000L;
    }

    /**
     * computeInverseB must run first, because computeConstantsA reads the epochSeconds values it
     * writes.
     */
    private static void setInstanceInverse(GeoPoint geoPoint) {
        synchronized (LOCK_STATIC) {
            lastInstance = geoPoint;
            computeInverseB();
            computeConstantsA();
        }
    }

    /**
     * Sets y from CoordinateFormat.encodeDms without comparing, so the stored pair and cache are
     * always invalidated; the longitude setters below do the same for x.
     */
    public final void setLatitudeDms(int degrees, int minutes, int seconds, int subseconds, char hemisphere) {
        y = CoordinateFormat.encodeDms(degrees, minutes, seconds, subseconds, hemisphere);
        pagesValid = false;
        cacheValid = false;
        stateValid = true;
    }

    public final void setLatitudeDm(int mantissa, char hemisphere) {
        y = CoordinateFormat.encodeDm(mantissa, hemisphere);
        pagesValid = false;
        cacheValid = false;
        stateValid = true;
    }

    public final void setLongitudeDms(int degrees, int minutes, int seconds, int subseconds, char hemisphere) {
        x = CoordinateFormat.encodeDms(degrees, minutes, seconds, subseconds, hemisphere);
        pagesValid = false;
        cacheValid = false;
        stateValid = true;
    }

    public final void setLongitudeDm(int mantissa, char hemisphere) {
        x = CoordinateFormat.encodeDm(mantissa, hemisphere);
        pagesValid = false;
        cacheValid = false;
        stateValid = true;
    }

    /**
     * Lazy counterpart of setStored: it returns early if nothing changed and the pair is already
     * current; otherwise x/y are rebuilt on the next read.
     */
    public final void setStoredPoint(int aValue, int bValue) {
        if (storedA == aValue && storedB == bValue && pagesValid) {
            return;
        }
        storedA = aValue;
        storedB = bValue;
        pagesValid = true;
        cacheValid = false;
        stateValid = false;
    }

    /**
     * This is a no-op only when both values match and x/y are current; setX and setY apply the
     * same rule to one coordinate.
     */
    public final void set(int newX, int newY) {
        if (x == newX && y == newY && stateValid) {
            return;
        }
        x = newX;
        y = newY;
        pagesValid = false;
        cacheValid = false;
        stateValid = true;
    }

    public final void setX(int pixels) {
        if (x == pixels && stateValid) {
            return;
        }
        x = pixels;
        pagesValid = false;
        cacheValid = false;
        stateValid = true;
    }

    public final void setY(int pixels) {
        if (y == pixels && stateValid) {
            return;
        }
        y = pixels;
        pagesValid = false;
        cacheValid = false;
        stateValid = true;
    }

    /**
     * With Storage.useOffset, x/y are brought current before the offsets are added, so the shift
     * applies to up-to-date values; stateValid stays true while the stored pair and cache are
     * cleared. Otherwise, under the legacyAlert and DeviceInfo conditions, the point and the
     * current time go to NavBridge.computeCoordinate.
     */
    public final void offset() {
        if (Storage.useOffset) {
            ensureValid();
            x += Storage.offsetX;
            y += Storage.offsetY;
            pagesValid = false;
            cacheValid = false;
        } else if (Storage.legacyAlert && (DeviceInfo.useSmallFont || DeviceInfo.isWindowsMobile)) {
            NavBridge.computeCoordinate(this, DateTime.nowMillis());
        }
    }
}
