package com.brivono.fs.trframework;

/**
 * Provides common number parsing utilities.
 */
abstract class NumberParser2 {

    /**
     * Attempts to parse an integer number from a string.
     *
     * @param s The string to parse.
     * @param defaultValue The default value to use if the parse fails.
     * @return The string parsed into an integer value.
     */
    public static int parseIntOrDefault(String s, int defaultValue) {


        try {
            // Integer.parseInt throws NumberFormatException for null, empty or non-numeric input,
            // so the default is returned in those cases.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Attempts to parse an integer number from a string using an alternate radix.
     *
     * @param s The string to parse.
     * @param radix The alternate radix to use such as 16.
     * @param defaultValue The default value to use if the parse fails.
     * @return The string parsed into an integer value.
     */
    public static int parseIntRadixOrDefault(String s, int radix, int defaultValue) {

        try {
            // Catching Exception also covers a radix outside the allowed range, which returns the
            // default too.
            return Integer.parseInt(s, radix);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Attempts to parse a long number from a string using an alternate radix.
     *
     * @param s The string to parse.
     * @param radix The alternate radix to use such as 16.
     * @param defaultValue The default value to use if the parse fails.
     * @return The string parsed into a long value.
     */
    public static long parseLongRadixOrDefault(String s, int radix, long defaultValue) {

        try {
            // Values beyond the long range fail and return the default.
            return Long.parseLong(s, radix);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Attempts to parse a hex long number from a string.
     *
     * @param s The string to parse.
     * @param defaultValue The default value to use if the parse fails.
     * @return The string parsed into a Long value.
     */
    public static Long parseHexLongOrDefault(String s, Long defaultValue) {

        // This may return null when the default value is null. A leading "0x" is not accepted and
        // gives the default.
        try {
            return Long.parseLong(s, 16);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Attempts to parse an Integer object from a string.
     *
     * @param s The string to parse.
     * @param defaultValue The default value to use if the parse fails.
     * @return The string parsed into an Integer value.
     */
    public static Integer parseIntegerOrDefault(String s, Integer defaultValue) {

        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns whether all bits of the given flag are set in the given value.
     * @param valueWithFlags The value to check the flag bits in.
     * @param flag The flag to check.
     * @return True if every bit of the flag is set.
     */
    public static boolean hasBits(int valueWithFlags, int flag){
        // Every bit of the flag must be present. For example, 0x0B with flag 0x03 is true, but
        // 0x09 with flag 0x03 is false. A flag of 0 is always true.
        return (valueWithFlags & flag) == flag ;
    }



}
