package com.brivono.fs.trframework;

abstract class NumberParser {

    /**
     * Null, blank or non-numeric input returns defaultValue, which may itself be null.
     */
    public static Double parseDoubleOrDefault(String str, Double defaultValue) {
        try {
            return Double.parseDouble(str);
        } catch (Exception ex) {
            // Not a number; fall back to the default value.
        }

        return defaultValue;
    }
}
