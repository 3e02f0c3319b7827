package com.seltetor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting with SimpleDateFormat patterns.
 */
public class DateUtils {

    /**
     * @return the date parsed with the pattern, or null when it does not match
     */
    public static Date getDateFromString(String date, String pattern) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getDateString(Date date, String pattern) {
        return getDateString(date, pattern, Locale.getDefault());
    }

    public static String getDateString(Date date, String pattern, Locale locale) {
        if (date == null) {
            return StringUtils.EMPTY;
        }
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    /**
     * Re-formats a date string from one pattern to another; returns it unchanged when it does not match.
     */
    public static String getDateString(String date, String fromPattern, String toPattern) {
        return getDateString(date, fromPattern, Locale.getDefault(), toPattern);
    }

    public static String getDateString(String date, String fromPattern, Locale locale, String toPattern) {
        Date parsed = getDateFromString(date, fromPattern);
        if (parsed == null) {
            return date;
        }
        return getDateString(parsed, toPattern, locale);
    }

    /**
     * @return the same day at 00:00:00.000
     */
    public static Date dateWithoutTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
