/*
 * Converts between signed integers scaled by 100000 and coordinate text. The static encoders build
 * such an integer from degree, minute and second parts, or from a packed degree-minute integer,
 * plus a hemisphere letter. An instance splits one value once into degree, minute and second
 * fields, which toString then renders in the style Storage.coordinateFormat selects.
 */
package math;

import app.AppUtil;
import app.Storage;

public final class CoordinateFormat {
    /**
     * Indexed like the cases in format; an index outside 0 to 4 yields "ERR".
     */
    public static final String[] FORMATS = {
        "GGG\u00b0MM'S.sss\" NWES",
        "GGG\u00b0MM.mmmm' NWES",
        "GGG.ggggg NWES",
        "GGG.ggggg",
        "GGGggggg (x100000)"
    };

    public int degrees;
    public int minutesTotal;
    public char hemisphere;
    /**
     * Set on first use; later writes to value or positive are not picked up.
     */
    private boolean partsComputed;
    /**
     * true gives N or S and false gives E or W; the sign of value picks within the pair.
     */
    public boolean positive;
    public int minutes;
    public int minuteFraction;
    public int seconds;
    public int secondFraction;
    public int sign;
    public int value;

    public CoordinateFormat(int value, boolean positive) {
        this.value = value;
        this.positive = positive;
    }

    /**
     * Rounds each sub-degree term up when it does not divide evenly: 12°30'15.00" gives 1200000 +
     * 50000 + 417 = 1250417.
     */
    public static int encodeDms(int degrees, int minutes, int seconds, int hundredths, char hemisphere) {
        int scale = 100000;
        int totalMillis = 100000 * degrees + (scale * minutes + 59) / 60 + (scale * seconds + 3599) / 3600
                + (scale * hundredths + 359999) / 360000;
        // Only a positive total is negated, so zero stays zero.
        if ((hemisphere == 'S' || hemisphere == 'W') && totalMillis > 0) {
            totalMillis *= -1;
        }
        return totalMillis;
    }

    /**
     * value holds degrees times 1000000 plus minutes times 10000, and the terms truncate, so
     * 12305000 gives 1200000 + 50000 + 833 = 1250833.
     */
    public static int encodeDm(int value, char hemisphere) {
        int degFrac = value % 1000000;
        int degrees = value / 1000000;

        int minutes = degFrac / 10000;
        int centiseconds = (degFrac % 10000) * 6000;
        centiseconds /= 10000;

        int hundredths = centiseconds % 100;
        int seconds = centiseconds / 100;

        int scale = 100000;
        int totalMillis = 100000 * degrees + minutes * scale / 60 + seconds * scale / 3600
                + hundredths * scale / 360000;

        if ((hemisphere == 'S' || hemisphere == 'W') && totalMillis > 0) {
            totalMillis *= -1;
        }
        return totalMillis;
    }

    /**
     * 1234567 gives degrees 12 and minutesTotal 34567; multiplying by 60 then gives minutes 20,
     * minuteFraction 74020, seconds 44 and secondFraction 41200.
     */
    private void computeParts() {
        if (!partsComputed) {
            int VALUE_MASK = 100000;

            if (value < 0) {
                hemisphere = positive ? 'S' : 'W';
            } else {
                hemisphere = positive ? 'N' : 'E';
            }

            degrees = value / VALUE_MASK;
            minutesTotal = value % VALUE_MASK;

            // Division truncates toward zero, so a negative value splits into two negative parts,
            // which are flipped here.
            if (value < 0) {
                degrees = -degrees;
                minutesTotal = -minutesTotal;
                sign = -1;
            } else {
                sign = 1;
            }

            minutes = minutesTotal;
            minutes *= 60;
            minuteFraction = minutes % VALUE_MASK;
            minutes /= VALUE_MASK;
            seconds = minuteFraction * 60;
            secondFraction = seconds % VALUE_MASK;
            seconds /= VALUE_MASK;
            partsComputed = true;
        }
    }

    private String format(int index) {
        computeParts();

        switch (index) {
            case 0:
                // 41200 / 1000 keeps two digits: 41.
                return AppUtil.formatPadded(degrees, 3, 0) + (char) 176
                    + AppUtil.formatPadded(minutes, 2, 0) + '\''
                    + AppUtil.formatPadded(seconds, 2, 0) + '.'
                    + AppUtil.formatPadded(secondFraction / 1000, 2, 0) + "\" "
                    + hemisphere;
            case 1:
                return AppUtil.formatPadded(degrees, 3, 0) + (char) 176
                    + AppUtil.formatPadded(minutes, 2, 0) + '.'
                    + AppUtil.formatPadded(minuteFraction / 10, 4, 0) + '\''
                    + ' ' + hemisphere;
            case 2:
                // minutesTotal is a fraction of a degree, so this prints decimal degrees.
                return AppUtil.formatPadded(degrees, 3, 0) + '.'
                    + AppUtil.formatPadded(minutesTotal, 5, 0) + ' '
                    + hemisphere;
            case 3:
                return (sign < 0 ? "-" : "") + AppUtil.formatPadded(degrees, 3, 0) + '.'
                    + AppUtil.formatPadded(minutesTotal, 5, 0);
            case 4:
                return "" + value;
            default:
                return "ERR";
        }
    }

    /**
     * Storage.coordinateFormat is used as the FORMATS index.
     */
    public final String toString() {
        return format(Storage.coordinateFormat);
    }
}
