/*
 * Null-coalescing helpers: each returns the given value when it is non-null, otherwise a default,
 * and the OrZero, OrFalse and OrEmpty variants fix that default to zero, false, the empty string
 * or a new empty array.
 */
package com.brivono.fs.trframework;

abstract class StringUtil {
    public static long longOrDefault(Long value, long defaultValue)
    {
        if(value != null)
            return value;
        return defaultValue;
    }

    public static int intOrDefault(Integer value, int defaultValue)
    {
        if(value != null)
            return value;
        return defaultValue;
    }

    public static boolean booleanOrDefault(Boolean value, boolean defaultValue)
    {
        if(value != null)
            return value;
        return defaultValue;
    }

    /**
     * The default is a boxed Double, so when both arguments are null, unboxing the result throws
     * NullPointerException.
     */
    public static double doubleOrDefault(Double value, Double defaultValue){

        return value == null ? defaultValue : value;
    }

    public static long longOrZero(Long value)
    {
        return longOrDefault(value, 0L);
    }

    public static int intOrZero(Integer value)
    {
        return intOrDefault(value, 0);
    }

    public static boolean booleanOrFalse(Boolean value)
    {
        return booleanOrDefault(value, false);
    }

    public static String stringOrEmpty(String value)
    {
        return stringOrDefault(value, "");
    }

    /**
     * Builds a new zero-length array on every call, even when value is non-null, because the
     * argument is evaluated before bytesOrDefault runs.
     */
    public static byte[] bytesOrEmpty(byte[] value)
    {
        return bytesOrDefault(value, new byte[0]);
    }

    public static String stringOrDefault(String value, String defaultValue)
    {
        if(value != null)
            return value;
        return defaultValue;
    }

    public static byte[] bytesOrDefault(byte[] value, byte[] defaultValue)
    {
        if(value != null)
            return value;
        return defaultValue;
    }
}
