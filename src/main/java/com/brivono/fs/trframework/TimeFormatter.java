package com.brivono.fs.trframework;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class to simplify formatting UNIX epoch millisecond values.
 */
abstract class TimeFormatter {

    /**
     * Formats the UNIX epoch time.
     *
     * @param millis            the UNIX epoch as number of milliseconds since 1-Jan-1970.
     * @param formatString      the format string to use; see {@link java.text.SimpleDateFormat}.
     * @param timeZone          The {@link TimeZone} to use to translate the time value.
     *
     * @return the formatted datetime string, or {@code null} if no time is available.
     */
    public static String formatMillis(Long millis, String formatString, TimeZone timeZone) {

        if (millis != null) {
            Date date = new Date(millis);
            return formatDate(date, formatString, timeZone);
        } else {
            return null;
        }
    }

    /**
     * Formats millisecond time in ISO-8601 format with local timezone.
     *
     * @param millis the UNIX epoch in milliseconds value.
     * @return the formatted datetime string.
     */
    public static String formatIsoLocal(Long millis) {
        return formatMillis(millis,"yyyy-MM-dd'T'HH:mm:ssZZ", TimeZone.getDefault());
    }

    /**
     * Formats millisecond time in ISO-8601 format with UTC timezone.
     *
     * @param millis the UNIX epoch in milliseconds value.
     * @return the formatted datetime string.
     */
    public static String formatIsoUtc(Long millis) {
        return formatMillis(millis,"yyyy-MM-dd'T'HH:mm:ssZZ", utcTimeZone());
    }

    /**
     * Formats the datetime value in the given timezone.
     *
     * @param date          the datetime value to format.
     * @param formatString  the format to apply to the datetime value.
     * @param mTimeZone     the {@link TimeZone} to format in.
     *
     * @return The formatted datetime string, or {@code null} if no time is available.
     */
    public static String formatDate(Date date, String formatString, TimeZone mTimeZone) {

        if (date != null) {
            DateFormat fmt = new SimpleDateFormat(formatString, Locale.US);
            fmt.setTimeZone(mTimeZone);
            return fmt.format(date);
        } else {
            return null;
        }
    }

    /**
     * Gets the {@link TimeZone TimeZone} for UTC.
     *
     * @return The UTC TimeZone.
     */
    public static TimeZone utcTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Formats millisecond time with local timezone.
     *
     * @param millis the UNIX epoch in milliseconds value.
     * @return the formatted datetime string in 'yyyy-MM-dd HH:mm:ss' format.
     */
    public static String formatDateTimeLocal(Long millis) {
        return formatMillis(millis,"yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
    }
}
