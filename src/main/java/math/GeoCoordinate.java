package math;

public final class GeoCoordinate {

    /**
     * Creates a coordinate, remembering whether it is a
     * latitude so that the hemisphere can be set correctly.
     */
    public GeoCoordinate(boolean latitude) {
        this.latitude = latitude;
    }

    /**
     * Creates a coordinate, remembering whether it is a
     * latitude, and stores the angle; the degree, minute
     * and second fields are computed when needed.
     *
     * @param microdegrees the latitude or longitude in hundred-thousandths of a degree.
     */
    public GeoCoordinate(int microdegrees, boolean latitude) {
        this.latitude = latitude;
        this.setScaled(microdegrees);
    }

    /**
     * A flag telling whether the coordinate is a
     * latitude or a longitude, and hence which hemisphere
     * to use.
     */
    public boolean latitude;

    /**
     * The hemisphere, set by this latitude flag and the
     * sign of the angle.
     */
    public char hemisphere;

    /**
     * The integral degrees of the angle, after the sign of
     * it is removed.
     */
    public int degrees;

    /**
     * The degree fraction of the angle, after the sign is removed.
     */
    public int fraction;

    /**
     * The minutes, calculated from the fraction.
     */
    public int minutes;

    /**
     * The minute fraction.
     */
    public int minuteFraction;

    /**
     * The seconds, calculated from the fraction.
     */
    public int seconds;

    /**
     * The fraction of a second.
     */
    public int secondFraction;

    /**
     * The sign, which is separated out from the degree
     * representation because the degree fields are always
     * kept positive.
     */
    public int sign;

    /**
     * The actual angle, remembered as hundred-thousandths
     * of a degree.
     */
    public int microdegrees;

    /*
     * The formats available to present.
     */
    public static final String FORMATS[] = {
        "GGG'MM\"S.sss NWES", "GGG'MM.mmmm NWES", "GGG.ggggg NWES", "GGG.ggggg", "GGGggggg (x100000)"
    };

    /**
     * A flag used for caching indicating whether the degree,
     * minute and second fields have been computed from the angle.
     */
    private boolean normalized;

    /**
     * Calculates the separation of the angle into the hemisphere,
     * sign, degree, minute and second fields.
     */
    private void normalize() {
        if (normalized) {
            return;
        }
        final int DIVISOR_TO_THOUSAND_MILLIONTH = 100000;
        if (microdegrees < 0) {
            hemisphere = latitude ? 'S' : 'W';
        } else {
            hemisphere = latitude ? 'N' : 'E';
        }
        degrees = microdegrees / DIVISOR_TO_THOUSAND_MILLIONTH;
        fraction = microdegrees % DIVISOR_TO_THOUSAND_MILLIONTH;
        if (microdegrees < 0) {
            sign = -1;
            degrees = -degrees;
            fraction = -fraction;
        } else {
            sign = 1;
        }

        minutes =  fraction * 60;
        minuteFraction = minutes % DIVISOR_TO_THOUSAND_MILLIONTH;
        minutes /= DIVISOR_TO_THOUSAND_MILLIONTH;

        seconds =  minuteFraction * 60;
        secondFraction = seconds % DIVISOR_TO_THOUSAND_MILLIONTH;
        seconds /= DIVISOR_TO_THOUSAND_MILLIONTH;

        normalized = true;
    }

    /**
     * Sets the angle from degrees, minutes, seconds and the
     * hemisphere, and returns it in hundred-thousandths of a degree.
     */
    public final int setDms(int degrees, int minutes, int seconds, char hemisphere) {
        this.degrees = degrees;
        this.minutes = minutes;
        this.seconds = seconds;
        this.fraction = 0;
        this.minuteFraction = 0;
        this.secondFraction = 0;

        this.hemisphere = hemisphere;
        final int DIVISOR_TO_THOUSAND_MILLIONTH = 100000;
        microdegrees = this.degrees * DIVISOR_TO_THOUSAND_MILLIONTH
            + this.minutes * DIVISOR_TO_THOUSAND_MILLIONTH / 60
            + this.seconds * DIVISOR_TO_THOUSAND_MILLIONTH / 3600
            + this.secondFraction * DIVISOR_TO_THOUSAND_MILLIONTH / 360000;
        this.fraction = Math.abs(microdegrees) % DIVISOR_TO_THOUSAND_MILLIONTH;

        switch (this.hemisphere) {
        case 'N':
        case 'E':
            break;

        case 'S':
        case 'W':
            if (microdegrees > 0) {
                microdegrees *= -1;
            }
            break;
        default:
            this.hemisphere = latitude ? 'N' : 'E';
        }
        this.sign = microdegrees < 0 ? -1 : 1;

        normalized = true;
        return microdegrees;
    }

    /**
     * Sets the angle from a value packed as DDDMMmmmm (degrees, minutes
     * and ten-thousandths of a minute) and a hemisphere letter, and
     * returns it in hundred-thousandths of a degree.
     */
    public final int setPacked(int packedDMS, String hemisphereName) {
      final int PRECISION6 = 1000000;
      final int PRECISION4 = 10000;
      final int PRECISION2 = 100;
      final int DMS_FACTOR = 100000; // hundred-thousandths of a degree

      // perform unpacking
      final int fractionOfMinute6Packed = packedDMS % PRECISION6;
      final int degreesIntegral = packedDMS / PRECISION6;
      final int fractionOfMinute4 = fractionOfMinute6Packed % PRECISION4;
      final int fractionOfMinuteIntegral = fractionOfMinute6Packed / PRECISION4;
      final int secondsAsSigFigs = 6000 * fractionOfMinute4 / PRECISION4;
      final int seconds2 = secondsAsSigFigs % PRECISION2;
      final int secondsIntegral = secondsAsSigFigs / PRECISION2;

      degrees = degreesIntegral;
      minutes = fractionOfMinuteIntegral;
      seconds = secondsIntegral;
      fraction = fractionOfMinute6Packed * 10 / 60;
      minuteFraction = fractionOfMinute4 * 10;
      secondFraction = seconds2 * 1000;

      microdegrees = degrees * DMS_FACTOR
          + minutes * DMS_FACTOR / 60
          + seconds * DMS_FACTOR / 3600
          + seconds2 * DMS_FACTOR / 360000;

      hemisphere = hemisphereName.length() > 0 ? hemisphereName.charAt(0) : '\000';

      switch (hemisphere) {
      case 'N':
      case 'E':
          break;

      case 'S':
      case 'W':
          if (microdegrees > 0) {
              microdegrees *= -1;
          }
          break;

      default:
          hemisphere = latitude ? 'N' : 'E';
      }
      sign = microdegrees < 0 ? -1 : 1;

      normalized = true;
      return microdegrees;
    }

    private int setScaled(int microdegrees) {
        this.microdegrees = microdegrees;
        this.normalized = false;
        return this.microdegrees;
    }

    public final String toString() {
        return format(game.RecordStorage.lastLevel);
    }

    private String format(int format) {
        normalize();
        java.lang.StringBuffer b0;
        java.lang.StringBuffer b1;
        java.lang.StringBuffer b2;
        java.lang.StringBuffer b3;
        java.lang.StringBuffer b4;

        switch (format) {
        case 0 : //*"GGG'MM\"S.sss NWES",
            b0 = new java.lang.StringBuffer();
            b1 = b0.append(game.GameUtils.formatPadded(degrees, 3, 0));
            b2 = b1.append("\u00b0");
            b3 = b2.append(game.GameUtils.formatPadded(minutes, 2, 0));
            b4 = b3.append("'");
            b3 = b4.append(game.GameUtils.formatPadded(seconds, 2, 0));
            b4 = b3.append(".");
            return b4.append(game.GameUtils.formatPadded(secondFraction / 10000, 1, 0)).append("\" ").append(hemisphere).toString();
        case 1 : //*"GGG'MM.mmmm NWES",
            b0 = new java.lang.StringBuffer();
            b1 = b0.append(game.GameUtils.formatPadded(degrees, 3, 0));
            b2 = b1.append("\u00b0");
            b3 = b2.append(game.GameUtils.formatPadded(minutes, 2, 0));
            b4 = b3.append(".");
            return b4.append(game.GameUtils.formatPadded(minuteFraction / (100000 / 10000), 4, 0)).append("' ").append(hemisphere).toString();
        case 2 : //*"GGG.ggggg NWES",
            b0 = new java.lang.StringBuffer();
            b1 = b0.append(game.GameUtils.formatPadded(degrees, 3, 0));
            b2 = b1.append(".");
            return b2.append(game.GameUtils.formatPadded(fraction, 5, 0)).append(" ").append(hemisphere).toString();
        case 3 : //*"GGG.ggggg",
            b0 = new java.lang.StringBuffer();
            b1 = b0.append(sign < 0 ? "-" : "").append(game.GameUtils.formatPadded(degrees, 3, 0));
            b2 = b1.append(".");
            return b2.append(game.GameUtils.formatPadded(fraction, 5, 0)).toString();
        case 4 : //*"GGGggggg (x100000)",
            b0 = new java.lang.StringBuffer();
            return b0.append("").append(microdegrees).toString();
        }
        return "ERR";
    }

} // class GeoCoordinate
