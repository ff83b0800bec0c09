package app;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Simple date/time representation and helper functions. Supports
 * construction from epoch, formatting, and conversions.
 */
public final class DateTime {
    /** Month lengths for non-leap years. */
    private static final int[] monthDays = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /** Month lengths for leap years. */
    private static final int[] leapMonthDays = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    /** Weeks counted from day 3657 after the Unix epoch. */
    public int weeks;
    /** Milliseconds within the current week. */
    public int millisOfWeek;
    /** Year (e.g. 2023). */
    public int year;
    /** Month (1-12). */
    public int month;
    /** Day of month. */
    public int day;
    /** Hour (24h). */
    public int hour;
    /** Minute. */
    public int minute;
    /** Second. */
    public int second;
    /** Millisecond component. */
    public int millis;
    /** Weekday (1=Sunday..7=Saturday). */
    public int weekday;
    /** Cached timezone diff calculated once at init. */
    private static long timezoneOffset;

    /**
     * Construct from epoch millis.
     */
    public DateTime(long epochMillis) {
        // Mode 1 with flag 2 fills the fields in local time using the stored offset.
        this(epochMillis, 1, 2);
    }

    /**
     * Construct from epoch millis, optional timezone handling.
     * @param epochMillis epoch in ms
     * @param mode 1 = pass {@code flag} to setFromMillis, otherwise mode 0 is used
     * @param flag mode passed to setFromMillis when {@code mode} is 1
     */
    private DateTime(long epochMillis, int mode, int flag) {
        if (mode == 1) {
            setFromMillis(epochMillis, flag);
        } else {
            setFromMillis(epochMillis, 0);
        }
    }

    public DateTime() {
    }

    /**
     * Adjust date/time between time zones.
     */
    public final void adjustTimezone(int fromZone, int toZone) {
        // Target zone 2 subtracts the stored offset and any other nonzero zone adds it. Equal
        // zones or a target of 0 leave the fields unchanged. setFromMillis recomputes every field,
        // including weekday.
        if (fromZone != toZone && toZone != 0) {
            long epoch = epochMillis();
            setFromMillis(toZone == 2 ? epoch - timezoneOffset : epoch + timezoneOffset, 0);
        }
    }

    /**
     * Set weeks and millisOfWeek from epoch millis.
     */
    public final void setEpochMillis(long epochMillis) {
        // Both values are counted from a base 3657 days after the epoch. Example: base + 8 days +
        // 5000 ms gives weeks 1 and millisOfWeek 86405000. Times before the base give negative
        // values.
        long baseMillis = 1000L * 3600L * 24L * 3657L;
        long remainder = epochMillis - baseMillis;
        weeks = (int) (remainder / (1000L * 3600L * 24L)) / 7;
        millisOfWeek = (int) (remainder % (1000L * 3600L * 24L * 7L));
    }

    /**
     * Copy fields to another DateTime.
     */
    public final void copyTo(DateTime target) {
        target.year = year;
        target.month = month;
        target.day = day;
        target.hour = hour;
        target.minute = minute;
        target.second = second;
        target.weekday = weekday;
        target.millis = millis;
        target.weeks = weeks;
        target.millisOfWeek = millisOfWeek;
    }

    /**
     * Set date from yyyymmdd.
     */
    public final void setYyyymmdd(int value) {
        // Example: 20060625 gives 2006, 6 and 25. The parts are not validated.
        year = value / 10000;
        month = value / 100 % 100;
        day = value % 100;
    }

    /**
     * Set time from hhmmss.
     */
    public final void setHhmmss(int value) {
        hour = value / 10000;
        minute = value / 100 % 100;
        second = value % 100;
    }

    /**
     * Format date as YYYYMMDD.
     */
    public final String formatDate() {
        return new StringBuffer()
                .append(AppUtil.formatPadded(year, 4, 0))
                .append(AppUtil.formatPadded(month, 2, 0))
                .append(AppUtil.formatPadded(day, 2, 0)).toString();
    }

    /**
     * Return date as yyyymmdd int.
     */
    public final int getDateInt() {
        return 10000 * year + 100 * month + day;
    }

    /**
     * Format date + time as YYYYMMDDhhmmss.
     */
    public final String formatDateTime() {
        return new StringBuffer().append(formatDate()).append(formatTime()).toString();
    }

    public final String formatDateUnderscore() {
        return new StringBuffer().append(formatDate()).append("_").append(formatTime()).toString();
    }

    public final String formatTime() {
        return new StringBuffer()
                .append(AppUtil.formatPadded(hour, 2, 0))
                .append(AppUtil.formatPadded(minute, 2, 0))
                .append(AppUtil.formatPadded(second, 2, 0)).toString();
    }

    public final int getTimeInt() {
        return 10000 * hour + 100 * minute + second;
    }

    private String formatIsoDate() {
        // The order is day-month-year.
        return new StringBuffer()
                .append(AppUtil.formatPadded(day, 2, 0))
                .append("-")
                .append(AppUtil.formatPadded(month, 2, 0))
                .append("-")
                .append(AppUtil.formatPadded(year, 2, 0))
                .toString();
    }

    /**
     * Format seconds as clock HH:MM.
     */
    public static String formatClock(int seconds, boolean fromEpoch) {
        int hour;
        int minute;
        if (fromEpoch) {
            // seconds is an offset added to now, read in the default Calendar zone. Field 11 is
            // HOUR_OF_DAY and field 12 is MINUTE.
            Date date = new Date(1000L * seconds + System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            hour = calendar.get(11);
            minute = calendar.get(12);
        } else {
            // The hour is not wrapped at 24. Example: 90000 gives "25:00".
            minute = seconds / 60;
            hour = minute / 60;
            minute %= 60;
        }
        return new StringBuffer()
                .append(AppUtil.formatPadded(hour, 2, 0))
                .append(":")
                .append(AppUtil.formatPadded(minute, 2, 0)).toString();
    }

    /**
     * Format seconds as durations.
     */
    public static String formatDuration(int seconds) {
        // Example: 3725 gives "01:02:05". Under an hour only MM:SS is shown, e.g. 125 gives
        // "02:05".
        int hours = seconds / 60 / 60;
        int minutes = seconds / 60 % 60;
        int sec = seconds % 60;
        String result = new StringBuffer()
                .append(AppUtil.formatPadded(minutes, 2, 0))
                .append(":")
                .append(AppUtil.formatPadded(sec, 2, 0)).toString();
        if (hours > 0) {
            result = new StringBuffer()
                    .append(AppUtil.formatPadded(hours, 2, 0))
                    .append(":")
                    .append(result).toString();
        }
        return result;
    }

    /** Format as day-month-year hh:mm:ss (date part by formatIsoDate helper). */
    public final String formatIsoDateTime() {
        return new StringBuffer()
                .append(formatIsoDate())
                .append(" ")
                .append(formatTimeOfDay()).toString();
    }

    public final String formatTimeOfDay() {
        return new StringBuffer()
                .append(AppUtil.formatPadded(hour, 2, 0))
                .append(":")
                .append(AppUtil.formatPadded(minute, 2, 0))
                .append(":")
                .append(AppUtil.formatPadded(second, 2, 0)).toString();
    }

    /**
     * Create a DateTime set to now.
     */
    public static DateTime fromTimeInt(int timezoneDiff) {
        DateTime dateTime = new DateTime();
        dateTime.setFromNow(timezoneDiff);
        return dateTime;
    }

    /**
     * Encode current time as seconds since midnight, with a date code in
     * the bits from 17 upward.
     */
    public static int currentTimeCode() {
        DateTime dateTime = fromTimeInt(2);
        // Seconds of the day stay below 86400 and fit in the low 17 bits. Example: 2006-06-25
        // 15:06:00 gives 54360 + (211 << 17). Years before 2006 give a date code of 0. A date code
        // of 16384 or more reaches the sign bit, which happens from about 2046.
        return dateTime.second + 60 * dateTime.minute + 3600 * dateTime.hour
                + (dateTime.year >= 2006 ? ((dateTime.year - 2006) * 400 + dateTime.month * 31 + dateTime.day) << 17 : 0);
    }

    /**
     * Milliseconds since midnight of now.
     */
    private static int millisOfDay(int timezoneDiff) {
        long now = System.currentTimeMillis();
        if (timezoneDiff == 2) {
            // Mode 2 applies the stored offset to get local time. Other modes use GMT.
            now -= timezoneOffset;
        }
        return (int) (now % (1000 * 3600 * 24L));
    }

    /**
     * Minutes of day.
     */
    public static int minutesOfDay(int mode) {
        return millisOfDay(mode) / 60000;
    }

    /**
     * @return current date as yyyymmdd_hhmmss string
     */
    public static String currentDateString() {
        return fromTimeInt(2).formatDateUnderscore();
    }

    /**
     * Convert this DateTime to epoch milliseconds.
     */
    private long epochMillis() {
        long millis = this.millis;
        millis += 1000L * second;
        millis += 60L * 1000L * minute;
        millis += 60L * 60L * 1000L * hour;
        // Example: 1971-03-01 gives 31 + 28 + 365 = 424 days.
        millis += 24L * 60L * 60L * 1000L * daysSinceEpoch(1970);
        return millis;
    }

    /**
     * Days since startYear for this date.
     */
    private int daysSinceEpoch(int startYear) {
        int days = day - 1;
        // Leap years are year % 4 == 0 only, which matches the calendar for 1901 to 2099.
        int[] mds = this.year % 4 == 0 ? leapMonthDays : monthDays;
        for (int i = 1; i < this.month; i++) {
            days += mds[i - 1];
        }
        for (int year = startYear; year < this.year; year++) {
            days += year % 4 == 0 ? 366 : 365;
        }
        return days;
    }

    /**
     * Epoch millis since 1970-01-01
     */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public final long getEpochMillis() {
        return epochMillis();
    }

    /**
     * Milliseconds of day for this DateTime.
     */
    private int getMillisOfDay() {
        return (int) (getEpochMillis() % (1000 * 3600 * 24L));
    }

    public final int getMinutesOfDay() {
        return getMillisOfDay() / 60000;
    }

    /**
     * Timezone offset as defined by system.
     */
    public static long getTimezoneOffset() {
        DateTime dateTime = fromTimeInt(1);
        TimeZone tz = TimeZone.getDefault();
        // Arguments are era 1 (AD), a 0-based month, the weekday and 0 ms. The result is negated
        // so it has the same sign as the stored offset, which setFromMillis subtracts. Example:
        // UTC+2 gives -7200000.
        return -tz.getOffset(1, dateTime.year, dateTime.month - 1, dateTime.day, dateTime.weekday, 0);
    }

    /**
     * Cached difference between system time and GMT.
     */
    public static long getTimezoneDiff() {
        return timezoneOffset;
    }

    /**
     * Initialize timezone difference. Call once at startup.
     */
    public static void initTimezone() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        long gmtMillis = calendar.getTime().getTime();
        calendar.setTimeZone(TimeZone.getDefault());
        long defaultMillis = calendar.getTime().getTime();
        timezoneOffset = gmtMillis - defaultMillis;
        // A zero difference falls back to the TimeZone offset for today's date.
        if (timezoneOffset == 0L) {
            timezoneOffset = getTimezoneOffset();
        }
        System.out.println("m_TZDIFF=" + timezoneOffset + " "
                + new DateTime(gmtMillis, 1, 1).formatTimeOfDay() + " "
                + new DateTime(defaultMillis, 2, 1).formatTimeOfDay());
    }

    /**
     * Set fields from epoch milliseconds.
     * @param mode 2=use stored timezone; others=treat input as GMT
     */
    public final boolean setFromMillis(long epochMillis, int mode) {
        if (mode == 2) {
            epochMillis -= timezoneOffset;
        }
        long secs = epochMillis / 1000L;
        long mins = secs / 60L;
        long hrs = mins / 60L;
        int days = (int) (hrs / 24L);
        int hrWithin = (int) (hrs % 24L);
        int minInHour = (int) (mins % 60L);
        int secInMin = (int) (secs % 60L);
        int msInSec = (int) (epochMillis % 1000L);
        // Day 0 (1970-01-01) gives 5, which is Thursday with 1 = Sunday. This holds for
        // epochMillis of 0 or more.
        int weekday = 1 + (4 + days) % 7;

        // Shifts the count to 1968-01-01, which starts a 1461-day cycle beginning with a leap year
        // (731 = 366 + 365). Example: days 0 gives 731, then rest 365, which is year 1970, day 0.
        int absDays = days + 731;
        int leapCycles = absDays / 1461;
        int yearBase = 1968 + leapCycles * 4;
        absDays = absDays - leapCycles * 1461;
        if (absDays >= 366) {
            int rest = absDays - 366;
            // The second to fourth years of a cycle have 365 days. rest is at most 1094, so at
            // most 2 years are added.
            yearBase += 1 + rest / 365;
            absDays = rest % 365;
        }

        int[] monthLengths = yearBase % 4 == 0 ? leapMonthDays : monthDays;
        int monthIndex = 0;
        while (monthIndex < monthLengths.length && absDays >= monthLengths[monthIndex]) {
            absDays -= monthLengths[monthIndex];
            monthIndex++;
        }

        year = yearBase;
        month = monthIndex + 1;
        day = absDays + 1;
        hour = hrWithin;
        minute = minInHour;
        second = secInMin;
        millis = msInSec;
        this.weekday = weekday;
        return true;
    }

    /**
     * Initialize from time HHMMSSmmm and date DDMMYY.
     */
    public final boolean setDateTime(int timePacked, int datePacked) {
        // Example: 150600123 and 250606 give 15:06:00.123 on 2006-06-25. Two-digit years below 50
        // fall in the 2000s. The day is not checked against the month's length. On failure the
        // fields stay unchanged, and weekday is never set here.
        int ms = timePacked % 1000;
        timePacked /= 1000;
        int sec = timePacked % 100;
        int min = timePacked / 100 % 100;
        int hr = timePacked / 10000 % 100;
        int yy = datePacked % 100;
        int mm = datePacked / 100 % 100;
        int dd = datePacked / 10000 % 100;
        int yr = yy < 50 ? 2000 + yy : 1900 + yy;
        if (mm < 1 || mm > 12 || dd < 1 || dd > 31 || hr < 0 || hr > 23
                || min < 0 || min > 59 || sec < 0 || sec > 59) {
            return false;
        }
        millis = ms;
        second = sec;
        minute = min;
        hour = hr;
        day = dd;
        month = mm;
        year = yr;
        return true;
    }

    /**
     * Initialize from minutes since midnight, date 2000-01-01.
     */
    public final void setFromMinutes(int minutes) {
        // 1440 minutes or more gives an hour of 24 or more. Seconds and millis are left unchanged.
        minute = minutes % 60;
        hour = minutes / 60;
        year = 2000;
        month = 1;
        day = 1;
    }

    /**
     * Helper to set fields to now (wrapper around setFromMillis).
     */
    private boolean setFromNow(int mode) {
        return setFromMillis(System.currentTimeMillis(), mode);
    }

}
