/*
 * Holds a broken-down date and time in public fields and moves it between several forms: it fills
 * them from epoch millis (setMillis), from the current clock (currentStamp), or from time and date
 * digit strings (setFromStrings), and turns them back into epoch millis by writing them into a
 * lazily created Calendar. Both conversion directions reuse the one cached cal and force it to GMT
 * before each use, so the fields are read and written as UTC there. The padded string formatters
 * only read the fields. setGpsTime works apart from these and fills only week and msInWeek.
 */
package game;

/**
 * A mutable timestamp (Y/M/D/h/m/s/ms) plus helpers for formatting & mapping to epoch millis.
 */
public final class GameClock {

    // Date/time components
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int millis;

    /**
     * Only readFromCalendar sets this, so setFromStrings leaves it at whatever value it held
     * before.
     */
    public int weekday;       // 1..7 like Calendar.DAY_OF_WEEK
    public int week;          // GPS week number
    public int msInWeek;      // milliseconds into the GPS week

    // Lazily acquired Calendar for conversions
    private java.util.Calendar cal;

    // ---- helpers ----

    public final void setGpsTime(long GpsTime) {
        // 3657 days separate 1970/01/01 from the GPS epoch 1980/01/06
        GpsTime -= 3657L * 24L * 60L * 60L * 1000L;
        // elapsed since 1980/01/06 in days
        int d_elapsed = (int) (GpsTime / (24L * 60L * 60L * 1000L)); // GpsTime in days
        // Integer division gives whole weeks since the GPS epoch: an input 8 days and 1 hour past
        // that epoch gives d_elapsed 8, week 1, and msInWeek 1 day plus 1 hour of millis. An input
        // before the epoch gives negative values.
        week = d_elapsed / 7;
        // milliseconds from the start of the week
        // 1st GPS week starts on Sunday 00:00:00
        msInWeek = (int) (GpsTime % (7L * 24L * 60L * 60L * 1000L));
    }

    private String ymd() {
        return GameUtils.formatPadded(year, 4, 0) +
                GameUtils.formatPadded(month, 2, 0) +
                GameUtils.formatPadded(day, 2, 0);
    }

    public final String ymdhms() {
        return ymd() + hms();
    }

    private String hms() {
        return GameUtils.formatPadded(hour, 2, 0) +
                GameUtils.formatPadded(minute, 2, 0) +
                GameUtils.formatPadded(second, 2, 0);
    }

    private String formatDate() {
        return GameUtils.formatPadded(day, 2, 0) + "-" +
                GameUtils.formatPadded(month, 2, 0) + "-" +
                GameUtils.formatPadded(year, 2, 0);
    }

    /**
     * With absolute false the seconds are a duration: 3725 gives mins 62, hrs 1, min 2, so
     * "01:02", and hours are not wrapped at 24. With absolute true they are an offset added to the
     * current time, shown as local wall-clock time.
     */
    public static String formatHourMinute(int secondsOfDay, boolean absolute) {
        int hrs, min;
        if (absolute) {
            long now = 1000L * secondsOfDay + System.currentTimeMillis();
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(new java.util.Date(now));
            hrs = c.get(java.util.Calendar.HOUR_OF_DAY);
            min = c.get(java.util.Calendar.MINUTE);
        } else {
            int mins = secondsOfDay / 60;
            hrs = mins / 60;
            min = mins % 60;
        }
        return GameUtils.formatPadded(hrs, 2, 0) + ":" + GameUtils.formatPadded(min, 2, 0);
    }

    public final String formatDateTime() {
        return formatDate() + " " + formatClock();
    }

    private String formatClock() {
        return GameUtils.formatPadded(hour, 2, 0) + ":" +
                GameUtils.formatPadded(minute, 2, 0) + ":" +
                GameUtils.formatPadded(second, 2, 0);
    }

    // ---- Calendar interop (java.util) ----

    private boolean writeToCalendar(java.util.Calendar c) {
        try {
            // Unset or zeroed fields fail this check before the calendar is touched, so the caller
            // turns them into a 0 result.
            if (day < 1 || month < 1 || year < 1900) {
                return false;
            }
            c.set(java.util.Calendar.MILLISECOND, millis);
            c.set(java.util.Calendar.SECOND, second);
            c.set(java.util.Calendar.MINUTE, minute);
            c.set(java.util.Calendar.HOUR_OF_DAY, hour);
            c.set(java.util.Calendar.DAY_OF_MONTH, day);
            // Calendar months are zero-based, hence month - 1.
            c.set(java.util.Calendar.MONTH, month - 1);
            c.set(java.util.Calendar.YEAR, year);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * With utc true the fields hold GMT time, otherwise the default zone's local time.
     */
    public static GameClock currentStamp(boolean utc) {
        GameClock g = new GameClock();
        g.setFromNow(utc);
        return g;
    }

    private long toMillis() {
        try {
            if (cal == null) {
                cal = java.util.Calendar.getInstance();
            }
            // Forcing GMT makes the fields count as UTC whatever the default zone is. Invalid
            // fields yield 0L, which cannot be told apart from the epoch itself.
            cal.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            boolean ok = writeToCalendar(cal);
            if (!ok) {
                return 0L;
            }
            return cal.getTime().getTime();
        } catch (Throwable t) {
            return 0L;
        }
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public final long epochMillis() {
        return toMillis();
    }

    public final int millisOfDay() {
        // Taking the remainder by one day gives the UTC time of day, and 0 when the fields are
        // invalid.
        return (int) (epochMillis() % (24L * 60L * 60L * 1000L));
    }

    private boolean readFromCalendar(java.util.Calendar c) {
        try {
            millis = c.get(java.util.Calendar.MILLISECOND);
            second = c.get(java.util.Calendar.SECOND);
            minute = c.get(java.util.Calendar.MINUTE);
            hour = c.get(java.util.Calendar.HOUR_OF_DAY);
            day = c.get(java.util.Calendar.DAY_OF_MONTH);
            // Adds 1 because Calendar months are zero-based, matching writeToCalendar.
            month = c.get(java.util.Calendar.MONTH) + 1;
            year = c.get(java.util.Calendar.YEAR);
            weekday = c.get(java.util.Calendar.DAY_OF_WEEK);

            return day >= 1 && month >= 1 && year >= 1900;
        } catch (Throwable t) {
            return false;
        }
    }

    public final boolean setMillis(long ms) {
        try {
            if (cal == null) {
                cal = java.util.Calendar.getInstance();
            }
            cal.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            cal.setTime(new java.util.Date(ms));
            return readFromCalendar(cal);
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- String/time parsing ----

    // Fields are only updated when every component is in range
    public final boolean setFromStrings(String hhmmssms, String ddmmyy) {
        // The time is split from the low digits up: a parsed value of 123456789 gives ms 789, ss
        // 56, mi 34, hh 12.
        int t = GameUtils.parseDecimal(hhmmssms, 1000);
        int ms = t % 1000;
        t = t / 1000;
        int ss = t % 100;
        t = t / 100;
        int mi = t % 100;
        t = t / 100;
        int hh = t % 100;
        // A date of 250312 gives yy 12, mm 3, dd 25.
        t = GameUtils.parseInt(ddmmyy);
        int yy = t % 100;
        int mm = (t / 100) % 100;
        int dd = (t / 10000) % 100;
        // Two-digit years below 50 map to the 2000s and the rest to the 1900s, so 12 becomes 2012
        // and 99 becomes 1999.
        int y = (yy < 50) ? (yy + 2000) : (yy + 1900);
        // Milliseconds are not range-checked here, and the day is only checked against 31, not
        // against the month's own length.
        if (mm < 1 || mm > 12 || dd < 1 || dd > 31 || hh < 0 || hh > 23 ||
                mi < 0 || mi > 59 || ss < 0 || ss > 59) {
            return false;
        }
        millis = ms;
        second = ss;
        minute = mi;
        hour = hh;
        day = dd;
        month = mm;
        year = y;
        return true;
    }

    private boolean setFromNow(boolean utc) {
        try {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTimeZone(utc ? java.util.TimeZone.getTimeZone("GMT")
                    : java.util.TimeZone.getDefault());
            // The validity result is ignored, so this returns true even when the calendar fields
            // fail the range check.
            readFromCalendar(c);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
