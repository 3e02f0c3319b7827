/*
 * Converts between epoch milliseconds, Date, Calendar and text, and validates date-time fields.
 * The string-producing paths meet in two places: the formatDate/parseDate pair build a fresh
 * SimpleDateFormat with a given pattern and zone, and formatCalendar reads Calendar fields into
 * formatIso8601, which range-checks them through validateDateTime before padding. Local variants
 * use the JVM default zone; UTC variants set the zone first. Several helpers count elapsed time in
 * 3.75-second units, measured either from midnight UTC of a given day or between two server times.
 */
package com.brivono.fs.trframework;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

abstract class DateFormatter {

    //Defaults
    public static String formatDefault(Long epochMs) {
        // The quoted 'Z' is a literal character, so the zone must be forced to UTC for the suffix
        // to be true.
        return DateFormatter.formatMillis(epochMs, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
    }

    public static String formatMillis(Long epochMs, String format, TimeZone timeZone) {
        if (epochMs != null) {
            // A null millisecond value gives null rather than throwing.
            return DateFormatter.formatDate(new Date(epochMs), format, timeZone);
        }
        return null;
    }

    public static String formatDate(Date date, String format, TimeZone timeZone) {
        if (date != null) {
            Locale locale = Locale.US;
            // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is
            // shared between threads; Locale.US keeps digits and month names fixed whatever the
            // device locale.
            SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
            formatter.setTimeZone(timeZone);
            // setCalendar replaces the formatter's calendar, so the replacement is built with the
            // same zone to keep setTimeZone in effect.
            formatter.setCalendar(new GregorianCalendar(timeZone, locale));
            return formatter.format(date);
        }
        return null;
    }

    public static Date parseDefault(String s) {
        return DateFormatter.parseDate(s, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
    }

    private static Date parseDate(String s, String format, TimeZone timeZone) {
        if (s != null && format != null) {
            try {
                Locale locale = Locale.US;
                SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
                formatter.setTimeZone(timeZone);
                formatter.setCalendar(new GregorianCalendar(timeZone, locale));
                // Any parse failure, including a pattern error, falls to the catch and yields
                // null.
                return formatter.parse(s);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static String formatLocalTime(long dateTimeInUTCMilliSeconds) {
        Calendar cal = DateFormatter.toLocalCalendar(dateTimeInUTCMilliSeconds);
        String formattedDate = DateFormatter.formatCalendar(cal);
        return formattedDate;
    }

    public static long toLocalMillis(int year, int month, int day, int hour, int minute, int second) {
        Date convertedDate;
        Calendar gc = new GregorianCalendar();
        gc.set(Calendar.YEAR, year);
        // Callers pass a 1-based month; Calendar.MONTH is 0-based.
        gc.set(Calendar.MONTH, month - 1);
        gc.set(Calendar.DAY_OF_MONTH, day);
        gc.set(Calendar.HOUR_OF_DAY, hour);
        gc.set(Calendar.MINUTE, minute);
        gc.set(Calendar.SECOND, second);
        // The calendar starts at the current instant, so milliseconds must be cleared or they
        // would leak into the result.
        gc.set(Calendar.MILLISECOND, 0);

        convertedDate = gc.getTime();
        return convertedDate.getTime();
    }

    public static long toUtcMillis(int year, int month, int day, int hour, int minute, int second) {
        Date convertedDate;
        Calendar gc = new GregorianCalendar();
        // The zone is set before the fields so they are read as UTC wall time, e.g.
        // (2000,1,1,0,0,0) gives 946684800000.
        gc.setTimeZone(TimeZone.getTimeZone("UTC"));
        gc.set(Calendar.YEAR, year);
        gc.set(Calendar.MONTH, month - 1);
        gc.set(Calendar.DAY_OF_MONTH, day);
        gc.set(Calendar.HOUR_OF_DAY, hour);
        gc.set(Calendar.MINUTE, minute);
        gc.set(Calendar.SECOND, second);
        gc.set(Calendar.MILLISECOND, 0);

        convertedDate = gc.getTime();
        return convertedDate.getTime();
    }

    public static Calendar toLocalCalendar(long dateTimeInUTCMilliSeconds) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(dateTimeInUTCMilliSeconds));
        return cal;
    }

    public static Calendar toUtcCalendar(long dateTimeInUTCMilliSeconds) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(new Date(dateTimeInUTCMilliSeconds));
        return cal;
    }

    public static String formatUtcMillis(long dateTimeInUTCMilliSeconds) {
        Calendar cal = DateFormatter.toUtcCalendar(dateTimeInUTCMilliSeconds);
        String formattedDate = DateFormatter.formatCalendar(cal);
        return formattedDate;
    }

    public static String formatCalendar(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int ms = cal.get(Calendar.MILLISECOND);

        // Calendar.MONTH is 0-based, so one is added back; the output carries no zone suffix, and
        // years outside 1..9999 make validateDateTime throw.
        String formattedDate = DateFormatter.formatIso8601(year, month + 1, day, hour, minute, second, ms);
        return formattedDate;
    }

    public static String formatCompactDateTime(int year, int month, int day, int hour, int minute, int second) {
        validateDateTime(year, month, day, hour, minute, second);

        // Fields are appended year, month, day, hour, minute, second with no separators.
        StringBuffer sb = new StringBuffer();
        sb.append(ArgumentValidator.zeroPadInt(year, 4));
        sb.append(ArgumentValidator.zeroPadInt(month, 2));
        sb.append(ArgumentValidator.zeroPadInt(day, 2));
        sb.append(ArgumentValidator.zeroPadInt(hour, 2));
        sb.append(ArgumentValidator.zeroPadInt(minute, 2));
        sb.append(ArgumentValidator.zeroPadInt(second, 2));

        return sb.toString();
    }


    public static String formatIso8601(
            int year,
            int month,
            int day,
            int hour,
            int minute,
            int second,
            int millis) {
        validateDateTime(year, month, day, hour, minute, second);

        StringBuffer sb = new StringBuffer();
        sb.append(ArgumentValidator.zeroPadInt(year, 4));
        sb.append('-');
        sb.append(ArgumentValidator.zeroPadInt(month, 2));
        sb.append('-');
        sb.append(ArgumentValidator.zeroPadInt(day, 2));
        sb.append('T');
        sb.append(ArgumentValidator.zeroPadInt(hour, 2));
        sb.append(':');
        sb.append(ArgumentValidator.zeroPadInt(minute, 2));
        sb.append(':');
        sb.append(ArgumentValidator.zeroPadInt(second, 2));
        sb.append('.');
        // millis is not range-checked by validateDateTime.
        sb.append(ArgumentValidator.zeroPadInt(millis, 3));

        return sb.toString();
    }

    /**
     * Each field is checked against its own fixed range only, not against month length, so day 31
     * passes for any month.
     */
    private static void validateDateTime(int year, int month, int day, int hour, int minute, int second) {
        if (year < 1 || year > 9999) {
            throw new IllegalArgumentException("year is out of bounds");
        }

        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("month is out of bounds");
        }

        if (day < 1 || day > 31) {
            throw new IllegalArgumentException("day is out of bounds");
        }

        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("hour is out of bounds");
        }

        if (minute < 0 || minute > 59) {
            throw new IllegalArgumentException("minute is out of bounds");
        }

        // A second of -1 is let through unchecked.
        if (second != -1) { // -1 is missing
            if (second < 0 || second > 59) {
                throw new IllegalArgumentException("second is out of bounds");
            }
        }
    }

    public static String sanitizeServerDateString(String date) {
        try {
            int dotIndex = date.indexOf(".");

            // Example: "12:00:05.1234567Z" becomes "12:00:05.123Z"; a fraction shorter than three
            // digits before Z, or one without Z, is returned unchanged.
            if (dotIndex != -1) // trim the fractional seconds to three digits
            {
                String serverDate = date.substring(0, dotIndex);
                String temp = date.substring(dotIndex + 1);

                if (temp.endsWith("Z") && temp.length() >= 4) {
                    String milliSeconds = temp.substring(0, 3);
                    return serverDate + "." + milliSeconds + "Z";
                }
            }
        } catch (Exception e) {
            // A null date throws at indexOf, is logged here, and null is returned.
            Logger2.logException(DateFormatter.class, "sanitizeServerDateString", e);
        }

        return date;
    }

    static int ticksSinceDate(long dateInEpochs)
    {
        // Rebuilds midnight UTC of the day holding dateInEpochs from whole days since 2000, so the
        // difference below is time since that midnight plus any later days.
        long ers2000InEpochs = DateFormatter.getEpochMillis2000() + DateFormatter.daysSinceEpoch(dateInEpochs) * 86400000L;
        long difference = System.currentTimeMillis() - ers2000InEpochs; //epoch
        double totalSeconds = (double) difference / 1000;
        // Example: one hour after that midnight is 3600 s / 3.75 = 960 ticks; the cast truncates.
        double ticks = totalSeconds / 3.75;
        return (int) (long) ticks;
    }

    static long getEpochMillis2000() {
        // Evaluates to 946684800000, midnight UTC on the first day of 2000.
        return toUtcMillis(2000, 1, 1, 0, 0, 0);
    }

    static int daysSinceEpoch(long dateInEpochs) {
        long epochs2000 = DateFormatter.getEpochMillis2000();
        double difference = dateInEpochs - epochs2000; //epoch
        double totalSeconds = difference / 1000;
        double totalMinutes = totalSeconds / 60;
        double totalHours = totalMinutes / 60;
        double days = totalHours / 24;
        // The cast truncates toward zero, so 36 hours after the reference gives 1, and 12 hours
        // before it gives 0.
        return (int) days;
    }

    /**
     * @param timeMillis time duration in milliseconds
     * @param omitZeroHours if this value is set to true and the hours are zero, no hours will be included in formatted time
     *
     * @return formatted time duration formatted as "mm:ss" or "HH:mm:ss"
     */
    static String formatDuration(long timeMillis, boolean omitZeroHours) {
        // Example: 3725000 ms gives 1 h, 2 min, 5 s, so "01:02:05"; 125000 ms with omitZeroHours
        // gives "02:05".
        long seconds = timeMillis/1000;
		long hours = seconds / 3600;
        seconds = seconds % 3600;
        long minutes = seconds / 60;
        seconds = seconds % 60;

        String duration;
        if (omitZeroHours && hours == 0) {
            // Math.abs keeps a negative duration's sign only on the leading field.
            duration = String.format(Locale.US, "%02d:%02d", minutes, Math.abs(seconds));
        } else {
            duration = String.format(Locale.US, "%02d:%02d:%02d", hours, Math.abs(minutes), Math.abs(seconds));
        }

        return duration;
    }

    public static int clampedDeltaUnits(long previousServerTime, long currentServerTime) {
        double unitDivider = 3750.0;
        // Each time is divided into 3.75-second units before subtracting, then the difference is
        // truncated; e.g. 0 and 10000 give 2.
        int unitDelta = (int) ((currentServerTime / unitDivider) - (previousServerTime / unitDivider));
        // The result is clamped to plus or minus 127 so it fits a signed byte; 0 and 1000000 would
        // give 266 and are cut to 127.
        if (unitDelta > Byte.MAX_VALUE) {
            unitDelta = Byte.MAX_VALUE;
        } else if (unitDelta < -Byte.MAX_VALUE) {
            unitDelta = -Byte.MAX_VALUE;
        }
        return unitDelta;
    }

}
