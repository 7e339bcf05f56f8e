/*
 * Converts between epoch milliseconds and UTC timestamp strings of the form
 * yyyy-MM-dd'T'HH:mm:ss.SSS followed by Z, and builds epoch times from calendar fields. One
 * SimpleDateFormat and one lazily created Calendar are shared across calls. That is why each
 * method that touches them is synchronized on the class.
 */
package com.jalvibex.library.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    private static final String logTag = TimeUtils.class.getSimpleName();

    /**
     * A fixed Locale.UK keeps the output independent of the device locale. The time zone is set to
     * UTC in the static block below.
     */
    private static final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK);
    private static Calendar calendar;

    static {
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private TimeUtils() {
    }

    public synchronized static String formatUtc(long millis) {
        // Example: 0 formats as 1970-01-01T00:00:00.000Z.
        return isoFormat.format(new Date(millis)) + 'Z';
    }

    /**
     * Returns 0 for null, empty, "null" or unparseable text. The parse ignores trailing text such
     * as the 'Z'. Like formatUtc, synchronized for the shared formatter.
     */
    public synchronized static long parseUtc(String time) {
        long ts = 0;
        if (null != time && !"null".equalsIgnoreCase(time) && !StringUtils.isNullOrEmpty(time)) {
            try {
                Date date = isoFormat.parse(time);
                ts = date.getTime();
            } catch (ParseException er) {
                JalvibexLogger.logError(logTag, "Failed to parse string: " + time, er);
            }
        }

        return ts;
    }

    public synchronized static long toMillis(int year, int month, int day,
                                             int hourOfDay, int minute, int second, int millis) {

        if (null == calendar) {
            calendar = Calendar.getInstance();
        }

        // clear() zeroes every field, including milliseconds, so values from the previous call do
        // not carry over; millis is then added to the result rather than set. month is zero-based
        // as in Calendar, and the zone is the device default, not UTC.
        calendar.clear();
        calendar.set(year, month, day, hourOfDay, minute, second);

        return calendar.getTimeInMillis() + millis;
    }
}
