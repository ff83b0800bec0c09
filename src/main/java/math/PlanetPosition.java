/*
 * Holds one position in two interchangeable forms, an angle pair (degreesA, degreesB) and a
 * longitude/latitude pair, and converts between them lazily. Two flags say which form is current:
 * setters mark one valid and the other stale, and getters run the missing conversion on demand.
 * The angle-to-coordinate path divides by 10, evaluates a two-variable polynomial series into
 * coordX/coordY and applies a linear integer correction. The reverse path applies the opposite
 * correction, then a second series, then multiplies by 10. Both series share the same Decimal
 * scratch fields, so each conversion overwrites what the previous one left there.
 */
package math;

import game.DateStamp;
import game.DeviceBridge;
import game.PlatformInfo;
import game.RecordStorage;

public final class PlanetPosition extends GeoPoint {
   private int degreesA;
   /**
    * Intermediate values between the angle pair and the series: degreesA / 10 and degreesB / 10 on
    * the way in, and the series output before the ×10 on the way out.
    */
   private long scaledA;
   private long scaledB;
   /**
    * anglesValid marks degreesA/degreesB as current and coordsValid marks longitude/latitude as
    * current; when both are true the getters do no conversion.
    */
   private boolean anglesValid;
   public boolean coordsValid;
   /**
    * Created on first use by the DMS and string setters and reused afterwards; tableA feeds
    * latitude and tableB feeds longitude.
    */
   private GeoCoordinate tableA;
   private GeoCoordinate tableB;
   // conversion factors (precomputed constants)
   private static final Decimal TERM_A;
   private static final Decimal TERM_B;
   private static final Decimal TERM_C;
   private static final Decimal TERM_D;
   private static final Decimal TERM_E;
   private static final Decimal TERM_F;
   private static final Decimal TERM_G;
   private static final Decimal TERM_H;
   private static final Decimal TERM_I;
   private static final Decimal TERM_J;
   private static final Decimal TERM_K;
   private static final Decimal TERM_L;
   private static final Decimal TERM_M;
   private static final Decimal TERM_N;
   private static final Decimal TERM_O;
   private static final Decimal TERM_P;
   private static final Decimal TERM_Q;
   private static final Decimal TERM_R;
   private static final Decimal TERM_S;
   private static final Decimal TERM_T;
   private static final Decimal TERM_U;
   private static final Decimal TERM_V;
   private static final Decimal TERM_W;
   private static final Decimal TERM_X;
   private static final Decimal TERM_Y;
   private static final Decimal TERM_Z;
   private static final Decimal TERM_AA;
   private static final Decimal TERM_D2;
   private static final Decimal TERM_E2;
   private static final Decimal TERM_F2;
   private static final Decimal TERM_G2;
   private static final Decimal TERM_H2;
   private static final Decimal TERM_I2;
   private static final Decimal TERM_J2;
   private static final Decimal TERM_K2;
   private static final Decimal TERM_L2;
   private static final Decimal TERM_M2;
   private static final Decimal TERM_N2;
   private static final Decimal TERM_O2;
   private static final Decimal TERM_P2;
   private static final Decimal TERM_Q2;
   private static final Decimal TERM_R2;
   private static final Decimal TERM_S2;
   private static final Decimal TERM_T2;
   private static final Decimal TERM_U2;
   private static final Decimal TERM_V2;
   private static final Decimal TERM_W2;
   private static final Decimal TERM_X2;
   private static final Decimal TERM_Y2;
   private static final Decimal TERM_Z2;
   /**
    * Intermediate pair between the series and the linear correction, on the same integer scale as
    * longitude and latitude, since the correction only adds a small offset to them.
    */
   private long coordX;
   private long coordY;
   /**
    * Scratch Decimals shared by both series methods: powers of the shifted and scaled inputs, the
    * two running sums and one term buffer, allocated once per instance in the constructors.
    */
   private Decimal sumX;
   private Decimal sumY;
   private Decimal xPower1;
   private Decimal xPower2;
   private Decimal xPower3;
   private Decimal xPower4;
   private Decimal xPower5;
   private Decimal yPower1;
   private Decimal yPower2;
   private Decimal yPower3;
   private Decimal yPower4;
   private Decimal yPower5;
   private Decimal term;
   private int degreesB;

  /**
   * Copies the source's coordinates and marks them current, so the angles are computed on the
   * first angle read.
   */
  public PlanetPosition(GeoPoint source) {
      this.sumX = new Decimal();
      this.sumY = new Decimal();
      this.yPower1 = new Decimal();
      this.yPower2 = new Decimal();
      this.yPower3 = new Decimal();
      this.yPower4 = new Decimal();
      this.yPower5 = new Decimal();
      this.xPower1 = new Decimal();
      this.xPower2 = new Decimal();
      this.xPower3 = new Decimal();
      this.xPower4 = new Decimal();
      this.xPower5 = new Decimal();
      this.term = new Decimal();
      this.longitude = source.longitude;
      this.latitude = source.latitude;
      this.anglesValid = false;
      this.coordsValid = true;
   }

  /**
   * Neither form is marked current. degreesA and degreesB default to 0, so a coordinate read
   * before any setter converts from the angle pair 0, 0.
   */
  public PlanetPosition() {
      this.sumX = new Decimal();
      this.sumY = new Decimal();
      this.yPower1 = new Decimal();
      this.yPower2 = new Decimal();
      this.yPower3 = new Decimal();
      this.yPower4 = new Decimal();
      this.yPower5 = new Decimal();
      this.xPower1 = new Decimal();
      this.xPower2 = new Decimal();
      this.xPower3 = new Decimal();
      this.xPower4 = new Decimal();
      this.xPower5 = new Decimal();
      this.term = new Decimal();
      this.anglesValid = false;
      this.coordsValid = false;
   }

   // Polynomial series from coordX/coordY to scaledA/scaledB.
   private void sumSeriesFromCoords() {
      // x comes from coordX shifted by TERM_F and scaled by TERM_I, and y from coordY shifted by
      // TERM_D. The inverse series removes these shifts with TERM_G2 and TERM_E, which are their
      // negatives.
      this.xPower1.setFromLong(this.coordX);
      this.xPower1.add(TERM_F);
      this.xPower1.multiply(TERM_I);
      this.yPower1.setFromLong(this.coordY);
      this.yPower1.add(TERM_D);
      this.yPower1.multiply(TERM_I);
      // Powers up to x⁵ and y⁴ are built by repeated multiplication from the first power; y⁵ is
      // not used here, so yPower5 keeps whatever the other series left.
      this.xPower2.setTo(this.xPower1);
      this.xPower2.multiply(this.xPower1);
      this.xPower3.setTo(this.xPower2);
      this.xPower3.multiply(this.xPower1);
      this.xPower4.setTo(this.xPower3);
      this.xPower4.multiply(this.xPower1);
      this.xPower5.setTo(this.xPower4);
      this.xPower5.multiply(this.xPower1);
      this.yPower2.setTo(this.yPower1);
      this.yPower2.multiply(this.yPower1);
      this.yPower3.setTo(this.yPower2);
      this.yPower3.multiply(this.yPower1);
      this.yPower4.setTo(this.yPower3);
      this.yPower4.multiply(this.yPower1);
      this.sumX.setFromLong(0L);
      // term is reset with setTo before each product, so no factor carries over from the previous
      // term.
      this.term.setTo(TERM_I2);
      // Every term added to sumX has an odd power of x (x, x³ or x⁵, times powers of y), so
      // negating x negates sumX.
      this.term.multiply(this.xPower1);
      this.sumX.add(this.term);
      this.term.setTo(TERM_L2);
      this.term.multiply(this.yPower1);
      this.term.multiply(this.xPower1);
      this.sumX.add(this.term);
      this.term.setTo(TERM_N2);
      this.term.multiply(this.yPower2);
      this.term.multiply(this.xPower1);
      this.sumX.add(this.term);
      this.term.setTo(TERM_J2);
      this.term.multiply(this.xPower3);
      this.sumX.add(this.term);
      this.term.setTo(TERM_P);
      this.term.multiply(this.yPower3);
      this.term.multiply(this.xPower1);
      this.sumX.add(this.term);
      this.term.setTo(TERM_M2);
      this.term.multiply(this.yPower1);
      this.term.multiply(this.xPower3);
      this.sumX.add(this.term);
      this.term.setTo(TERM_O2);
      this.term.multiply(this.yPower2);
      this.term.multiply(this.xPower3);
      this.sumX.add(this.term);
      this.term.setTo(TERM_Q);
      this.term.multiply(this.yPower4);
      this.term.multiply(this.xPower1);
      this.sumX.add(this.term);
      this.term.setTo(TERM_K2);
      this.term.multiply(this.xPower5);
      this.sumX.add(this.term);
      // Every term added to sumY has an even power of x, so sumY is unchanged when x changes sign.
      this.sumY.setFromLong(0L);
      this.term.setTo(TERM_T2);
      this.term.multiply(this.yPower1);
      this.sumY.add(this.term);
      this.term.setTo(TERM_W2);
      this.term.multiply(this.yPower2);
      this.sumY.add(this.term);
      this.term.setTo(TERM_R);
      this.term.multiply(this.xPower2);
      this.sumY.add(this.term);
      this.term.setTo(TERM_U2);
      this.term.multiply(this.yPower1);
      this.term.multiply(this.xPower2);
      this.sumY.add(this.term);
      this.term.setTo(TERM_Y2);
      this.term.multiply(this.yPower3);
      this.sumY.add(this.term);
      this.term.setTo(TERM_X2);
      this.term.multiply(this.yPower2);
      this.term.multiply(this.xPower2);
      this.sumY.add(this.term);
      this.term.setTo(TERM_AA);
      this.term.multiply(this.yPower4);
      this.sumY.add(this.term);
      this.term.setTo(TERM_S2);
      this.term.multiply(this.xPower4);
      this.sumY.add(this.term);
      this.term.setTo(TERM_Z2);
      this.term.multiply(this.yPower3);
      this.term.multiply(this.xPower2);
      this.sumY.add(this.term);
      this.term.setTo(TERM_V2);
      this.term.multiply(this.yPower1);
      this.term.multiply(this.xPower4);
      this.sumY.add(this.term);
      // The sums are converted with longValue and added to the fixed offsets 155000 and 463000,
      // the same offsets sumSeriesFromAngles subtracts before its series.
      this.scaledA = 155000L + this.sumX.longValue();
      this.scaledB = 463000L + this.sumY.longValue();
   }

   // Linear correction from coordX/coordY to longitude/latitude.
   private void deriveCoordsFromSeries() {
      long x = this.coordX;
      long y = this.coordY;
      long scale = 100000L;
      // The correction is linear in the offsets of x and y from 5·scale and 52·scale, divided by
      // 10^8 with truncation toward zero. Example: at x = 500000 and y = 5200000 only the constant
      // terms remain: −3790200000 / 10^8 = −37, so lon = x − 37; for lat, −9686200000 / 10^8 =
      // −96.
      long lon = x + (-37902L * scale - 14667L * (x - 5L * scale) + 329L * (y - 52L * scale)) / 100000000L;
      long lat = y + (-96862L * scale - 125L * (x - 5L * scale) - 11714L * (y - 52L * scale)) / 100000000L;
      // Long arithmetic keeps products such as 14667·(x − 500000) from overflowing before the
      // division; the result is then narrowed back to int.
      this.longitude = (int)lon;
      this.latitude = (int)lat;
   }

   // Polynomial series from scaledA/scaledB to coordX/coordY.
   private void sumSeriesFromAngles() {
      // Inputs are shifted by 155000 and 463000 and multiplied by TERM_H, built as (1, -5), so
      // angles near those offsets give x and y near zero.
      this.xPower1.setFromLong(this.scaledA - 155000L);
      this.xPower1.multiply(TERM_H);
      this.yPower1.setFromLong(this.scaledB - 463000L);
      this.yPower1.multiply(TERM_H);
      this.xPower2.setTo(this.xPower1);
      this.xPower2.multiply(this.xPower1);
      this.xPower3.setTo(this.xPower2);
      this.xPower3.multiply(this.xPower1);
      this.xPower4.setTo(this.xPower3);
      this.xPower4.multiply(this.xPower1);
      this.xPower5.setTo(this.xPower4);
      this.xPower5.multiply(this.xPower1);
      this.yPower2.setTo(this.yPower1);
      this.yPower2.multiply(this.yPower1);
      this.yPower3.setTo(this.yPower2);
      this.yPower3.multiply(this.yPower1);
      this.yPower4.setTo(this.yPower3);
      this.yPower4.multiply(this.yPower1);
      // yPower5 is needed only by this series, for the TERM_B term.
      this.yPower5.setTo(this.yPower4);
      this.yPower5.multiply(this.yPower1);
      // sumX again uses only odd powers of x, now up to total degree six (x⁵y, x³y³, xy⁵).
      this.sumX.setFromLong(0L);
      this.term.setTo(TERM_W);
      this.term.multiply(this.xPower1);
      this.sumX.add(this.term);
      this.term.setTo(TERM_X);
      this.term.multiply(this.xPower1);
      this.term.multiply(this.yPower1);
      this.sumX.add(this.term);
      this.term.setTo(TERM_C);
      this.term.multiply(this.xPower3);
      this.sumX.add(this.term);
      this.term.setTo(TERM_Y);
      this.term.multiply(this.xPower1);
      this.term.multiply(this.yPower2);
      this.sumX.add(this.term);
      this.term.setTo(TERM_D2);
      this.term.multiply(this.xPower3);
      this.term.multiply(this.yPower1);
      this.sumX.add(this.term);
      this.term.setTo(TERM_Z);
      this.term.multiply(this.xPower1);
      this.term.multiply(this.yPower3);
      this.sumX.add(this.term);
      this.term.setTo(TERM_G);
      this.term.multiply(this.xPower5);
      this.sumX.add(this.term);
      this.term.setTo(TERM_E2);
      this.term.multiply(this.xPower3);
      this.term.multiply(this.yPower2);
      this.sumX.add(this.term);
      this.term.setTo(TERM_A);
      this.term.multiply(this.xPower1);
      this.term.multiply(this.yPower4);
      this.sumX.add(this.term);
      this.term.setTo(TERM_H2);
      this.term.multiply(this.xPower5);
      this.term.multiply(this.yPower1);
      this.sumX.add(this.term);
      this.term.setTo(TERM_F2);
      this.term.multiply(this.xPower3);
      this.term.multiply(this.yPower3);
      this.sumX.add(this.term);
      this.term.setTo(TERM_B);
      this.term.multiply(this.xPower1);
      this.term.multiply(this.yPower5);
      this.sumX.add(this.term);
      // sumY uses only even powers of x, up to total degree six (x⁴y², x²y⁴).
      this.sumY.setFromLong(0L);
      this.term.setTo(TERM_K);
      this.term.multiply(this.yPower1);
      this.sumY.add(this.term);
      this.term.setTo(TERM_O);
      this.term.multiply(this.xPower2);
      this.sumY.add(this.term);
      this.term.setTo(TERM_L);
      this.term.multiply(this.yPower2);
      this.sumY.add(this.term);
      this.term.setTo(TERM_P2);
      this.term.multiply(this.xPower2);
      this.term.multiply(this.yPower1);
      this.sumY.add(this.term);
      this.term.setTo(TERM_M);
      this.term.multiply(this.yPower3);
      this.sumY.add(this.term);
      this.term.setTo(TERM_T);
      this.term.multiply(this.xPower4);
      this.sumY.add(this.term);
      this.term.setTo(TERM_Q2);
      this.term.multiply(this.xPower2);
      this.term.multiply(this.yPower2);
      this.sumY.add(this.term);
      this.term.setTo(TERM_N);
      this.term.multiply(this.yPower4);
      this.sumY.add(this.term);
      this.term.setTo(TERM_U);
      this.term.multiply(this.xPower4);
      this.term.multiply(this.yPower1);
      this.sumY.add(this.term);
      this.term.setTo(TERM_R2);
      this.term.multiply(this.xPower2);
      this.term.multiply(this.yPower3);
      this.sumY.add(this.term);
      this.term.setTo(TERM_V);
      this.term.multiply(this.xPower4);
      this.term.multiply(this.yPower2);
      this.sumY.add(this.term);
      this.term.setTo(TERM_S);
      this.term.multiply(this.xPower2);
      this.term.multiply(this.yPower4);
      this.sumY.add(this.term);
      // Both sums are scaled by TERM_J and shifted back by TERM_G2 and TERM_E before longValue
      // gives coordX and coordY.
      this.sumX.multiply(TERM_J);
      this.sumX.add(TERM_G2);
      this.sumY.multiply(TERM_J);
      this.sumY.add(TERM_E);
      this.coordX = this.sumX.longValue();
      this.coordY = this.sumY.longValue();
   }

   // Linear correction from longitude/latitude to coordX/coordY.
   private void deriveSeriesFromCoords() {
      long lon = this.longitude;
      long lat = this.latitude;
      long scale = 100000L;
      // Subtracts the same correction that deriveCoordsFromSeries adds, but evaluates it at
      // lon/lat rather than at coordX/coordY, so a round trip matches only up to how much the
      // correction changes between those points. Example: lon = 500000, lat = 5200000 gives coordX
      // = 500037; the forward correction at 500037 is still −37, which returns 500000.
      this.coordX = lon - (-37902L * scale - 14667L * (lon - 5L * scale) + 329L * (lat - 52L * scale)) / 100000000L;
      this.coordY = lat - (-96862L * scale - 125L * (lon - 5L * scale) - 11714L * (lat - 52L * scale)) / 100000000L;
   }

  /**
   * Converts to coordinates immediately; set stores the same values but defers conversion until
   * the first coordinate read.
   */
  public final void setDegrees(int degreesA, int degreesB) {
      this.degreesA = degreesA;
      this.degreesB = degreesB;
      this.anglesValid = true;
      this.coordsValid = false;
      this.ensureCoordsComputed();
   }

  /**
   * Computes angles right away; setDegreesRaw, setLongitude and setLatitude store coordinates
   * without converting.
   */
  public final void setCoords(int longitude, int latitude) {
      this.longitude = longitude;
      this.latitude = latitude;
      this.anglesValid = false;
      this.coordsValid = true;
      this.ensureAnglesComputed();
   }

  /**
   * Copies both forms and their flags but not the intermediates or the tables. Conversions
   * recompute the intermediates before using them, and the target creates its own tables when
   * first needed.
   */
  public final void copyTo(PlanetPosition target) {
      target.longitude = this.longitude;
      target.latitude = this.latitude;
      target.degreesA = this.degreesA;
      target.degreesB = this.degreesB;
      target.anglesValid = this.anglesValid;
      target.coordsValid = this.coordsValid;
   }

  /**
   * Converts from coordinates first if the angles are stale; getDegreesAValue and getDegreesBValue
   * behave the same way.
   */
  public final int getDegreesA() {
      this.ensureAnglesComputed();
      return this.degreesA;
   }

  public final int getDegreesB() {
      this.ensureAnglesComputed();
      return this.degreesB;
   }

  public final int getDegreesAValue() {
      this.ensureAnglesComputed();
      return this.degreesA;
   }

  public final int getDegreesBValue() {
      this.ensureAnglesComputed();
      return this.degreesB;
   }

  public final int getLongitude() {
      this.ensureCoordsComputed();
      return this.longitude;
   }

  public final int getLatitude() {
      this.ensureCoordsComputed();
      return this.latitude;
   }

  /**
   * useCoords selects the coordinate form (longitude/latitude) over the angle form; each getter
   * converts on demand.
   */
  public final int getFirstComponent(boolean useCoords) {
      return useCoords ? this.getLongitude() : this.getDegreesAValue();
   }

  public final int getSecondComponent(boolean useCoords) {
      return useCoords ? this.getLatitude() : this.getDegreesBValue();
   }

   /**
    * Integer division by 10 drops the last angle digit (52345 becomes 5234) before the series and
    * the correction fill longitude/latitude. anglesValid is left as it is, because the angles
    * still hold what was set.
    */
   private void ensureCoordsComputed() {
      if (this.coordsValid) {
         return;
      }
      this.scaledA = (long)(this.degreesA / 10);
      this.scaledB = (long)(this.degreesB / 10);
      this.sumSeriesFromAngles();
      this.deriveCoordsFromSeries();
      this.coordsValid = true;
   }

   /**
    * Runs the reverse path in reverse order, correction first and series second. The cast binds to
    * scaledA before the ×10, so a scaledA of 5234 gives 52340 and the last angle digit becomes
    * zero.
    */
   private void ensureAnglesComputed() {
      if (this.anglesValid) {
         return;
      }
      this.deriveSeriesFromCoords();
      this.sumSeriesFromCoords();
      this.degreesA = (int)this.scaledA * 10;
      this.degreesB = (int)this.scaledB * 10;
      this.anglesValid = true;
   }

  /**
   * Stores angles only; coordinates stay stale until read.
   */
  public final void set(int degreesA, int degreesB) {
      this.degreesA = degreesA;
      this.degreesB = degreesB;
      this.anglesValid = true;
      this.coordsValid = false;
   }

  /**
   * tableA turns degrees, minutes, seconds and hemisphere into latitude; coordinates become the
   * current form and the angles are recomputed on the next angle read.
   */
  public final void setCoordsFromTable(int degrees, int minutes, int seconds, char hemisphere) {
      if (this.tableA == null) {
         this.tableA = new GeoCoordinate(true);
      }
      this.latitude = this.tableA.setDms(degrees, minutes, seconds, hemisphere);
      this.anglesValid = false;
      this.coordsValid = true;
   }

  /**
   * Same as setCoordsFromTable, but kind and text go through setPacked on the shared tableA.
   */
  public final void setCoordsFromString(int kind, String text) {
      if (this.tableA == null) {
         this.tableA = new GeoCoordinate(true);
      }
      this.latitude = this.tableA.setPacked(kind, text);
      this.anglesValid = false;
      this.coordsValid = true;
   }

  /**
   * Same as setCoordsFromTable, but through tableB into longitude.
   */
  public final void setAltCoordsFromTable(int degrees, int minutes, int seconds, char hemisphere) {
      if (this.tableB == null) {
         this.tableB = new GeoCoordinate(false);
      }
      this.longitude = this.tableB.setDms(degrees, minutes, seconds, hemisphere);
      this.anglesValid = false;
      this.coordsValid = true;
   }

  public final void setAltCoordsFromString(int kind, String text) {
      if (this.tableB == null) {
         this.tableB = new GeoCoordinate(false);
      }
      this.longitude = this.tableB.setPacked(kind, text);
      this.anglesValid = false;
      this.coordsValid = true;
   }

  /**
   * Stores longitude and latitude without converting; angles are computed on the next angle read.
   */
  public final void setDegreesRaw(int longitude, int latitude) {
      this.longitude = longitude;
      this.latitude = latitude;
      this.anglesValid = false;
      this.coordsValid = true;
   }

  public final void setLongitude(int longitude) {
      this.longitude = longitude;
      this.anglesValid = false;
      this.coordsValid = true;
   }

  public final void setLatitude(int latitude) {
      this.latitude = latitude;
      this.anglesValid = false;
      this.coordsValid = true;
   }

  public final void applyOffset() {
      // When RecordStorage.wrapText is set, the coordinates are brought current and shifted by
      // RecordStorage.screenWidth and screenHeight. Only anglesValid is cleared, so later angle
      // reads convert from the shifted coordinates.
      if (RecordStorage.wrapText) {
         this.ensureCoordsComputed();
         this.longitude += RecordStorage.screenWidth;
         this.latitude += RecordStorage.screenHeight;
         this.anglesValid = false;
      } else if (PlatformInfo.isChina && (PlatformInfo.hasGpsSupport || PlatformInfo.isWinCE)) {
         // Hands this position and the current time from DateStamp.nowMillis to
         // DeviceBridge.queryLocation when the PlatformInfo conditions hold.
         DeviceBridge.queryLocation(this, DateStamp.nowMillis());
      }
   }

   static {
      TERM_A = new Decimal(12770L, -7L);
      TERM_B = new Decimal(291L, -7L);
      TERM_C = new Decimal(-8192156L, -7L);
      // TERM_D and TERM_E are negatives of each other, as are TERM_F and TERM_G2; each pair shifts
      // a series input on one path and shifts it back on the other.
      TERM_D = new Decimal(-52156160556L, -4L);
      TERM_E = new Decimal(52156160556L, -4L);
      TERM_F = new Decimal(-5387638889L, -4L);
      TERM_G = new Decimal(2574L, -7L);
      // TERM_H and TERM_I scale the series inputs; TERM_J scales the outputs of
      // sumSeriesFromAngles before the shift.
      TERM_H = new Decimal(1L, -5L);
      TERM_I = new Decimal(36L, -7L);
      TERM_J = new Decimal(27777777778L, -9L);
      TERM_K = new Decimal(32360331637L, -7L);
      TERM_L = new Decimal(-2472814L, -7L);
      TERM_M = new Decimal(-655238L, -7L);
      TERM_N = new Decimal(371L, -7L);
      TERM_O = new Decimal(-325915821L, -7L);
      TERM_P = new Decimal(-234078L, -5L);
      TERM_Q = new Decimal(-4158L, -5L);
      TERM_R = new Decimal(363836193L, -5L);
      TERM_S = new Decimal(-90L, -7L);
      TERM_T = new Decimal(52771L, -7L);
      TERM_U = new Decimal(3314L, -7L);
      TERM_V = new Decimal(143L, -7L);
      TERM_W = new Decimal(52613028966L, -7L);
      TERM_X = new Decimal(1059780241L, -7L);
      TERM_Y = new Decimal(24576469L, -7L);
      TERM_Z = new Decimal(560089L, -7L);
      TERM_AA = new Decimal(-3444L, -5L);
      TERM_D2 = new Decimal(-560092L, -7L);
      TERM_E2 = new Decimal(-25614L, -7L);
      TERM_F2 = new Decimal(-973L, -7L);
      TERM_G2 = new Decimal(5387638889L, -4L);
      TERM_H2 = new Decimal(293L, -7L);
      TERM_I2 = new Decimal(19006698903L, -5L);
      TERM_J2 = new Decimal(-3238360L, -5L);
      TERM_K2 = new Decimal(-661L, -5L);
      TERM_L2 = new Decimal(-1183085831L, -5L);
      TERM_M2 = new Decimal(-60639L, -5L);
      TERM_N2 = new Decimal(-11419754L, -5L);
      TERM_O2 = new Decimal(15774L, -5L);
      TERM_P2 = new Decimal(-8501341L, -7L);
      TERM_Q2 = new Decimal(-171137L, -7L);
      TERM_R2 = new Decimal(-3859L, -7L);
      TERM_S2 = new Decimal(9351L, -5L);
      TERM_T2 = new Decimal(30902031810L, -5L);
      TERM_U2 = new Decimal(-15795222L, -5L);
      TERM_V2 = new Decimal(-5419L, -5L);
      TERM_W2 = new Decimal(7297141L, -5L);
      TERM_X2 = new Decimal(-643481L, -5L);
      TERM_Y2 = new Decimal(5979734L, -5L);
      TERM_Z2 = new Decimal(-7379L, -5L);
   }
}
