/*
 * Static helpers that convert between byte arrays and strings (zero-terminated, charset-decoded,
 * hex or UUID form), pad and join strings, parse numbers with fallbacks, make uppercase random ids
 * and turn numeric battery and connection codes into names. The methods share no state. Several
 * build on each other: bytesToHex goes through bytesToHexRange, and zeroPadInt, toPaddedHex,
 * toHexId and formatHex all go through padLeft. Many of them return an empty string, null or a
 * default on bad input instead of throwing.
 */
package com.brivono.fs.trframework;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

abstract class ArgumentValidator {

    /**
     * Codes 1 to 5 get names. Any other code comes back as decimal text, formatted with Locale.US
     * so the digits stay ASCII; 9 gives "9".
     */
    static String batteryStatusName(int status) { return status == 1 ? "Unknown" : status == 2 ? "Charging" : status == 3 ? "Discharging" : status == 4 ? "NotCharging" : status == 5 ? "Full" : String.format(Locale.US, "%d", status); }
    /**
     * Copies the list into an array sized to it. A non-String element makes toArray throw
     * ArrayStoreException.
     */
    static String[] listToArray(ArrayList list) {
        String[] array = new String[list.size()];
        list.toArray(array);
        return array;
    }

    /**
     * Reads one char per byte from bytesOffset, giving each byte 0 to 255 the char with that code,
     * and stops at the first zero byte, the array end or maxLength bytes. For {0x41, 0x42, 0x00,
     * 0x43} from offset 0 with maxLength 10 the result is "AB". A null array or a negative offset
     * gives "".
     */
    public static String bytesToCString(byte[] bytes, int bytesOffset, int maxLength) {
        if ((bytes == null) || (bytesOffset < 0)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int lastMax = bytesOffset + maxLength;
        int limit = Math.min(bytes.length, lastMax);
        for (int i = bytesOffset; (i < limit) && (i < lastMax); ++i) {
            if (bytes[i] == 0) {
                break;
            }
            builder.append((char)(bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    static String batteryHealthName(int health) {
        switch (health) {
            case 1: return "Unknown";
            case 2: return "Good";
            case 3: return "Overheat";
            case 4: return "Dead";
            case 5: return "OverVoltage";
            case 6: return "UnspecifiedFailure";
            case 7: return "Cold";
            default: return String.format(Locale.US, "%d", health);
        }
    }

    /**
     * Needs at least one ASCII digit, so "", null and "-5" all give false.
     */
    static boolean isDigits(String text) { return (text != null) && text.matches("[0-9]+"); }
    /**
     * Decodes the whole array as UTF-8, but bytesToString still stops at the first zero byte.
     */
    public static String bytesToUtf8String(byte[] bytes) { return bytesToString(bytes, 0, bytes.length, StandardCharsets.UTF_8); }

    /**
     * Returns null for a null array, a null charset name or a name the platform rejects, since the
     * exception is swallowed.
     */
    public static String bytesToCharsetString(byte[] bytes, String charsetString) {
        String result = null;
        try {
            if ((bytes != null) && (charsetString != null)) {
                result = new String(bytes, charsetString);
            }
        }
        catch(Exception ignore) {}
        return result;
    }

    /**
     * The separator goes only between values, so {"a","b","c"} with "," gives "a,b,c". A null
     * array gives "", and a null separator joins with nothing.
     */
    public static String joinStrings(String[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            if (separator == null) {
                separator = "";
            }
            for (int i = 0; i < values.length; i++) {
                builder.append(values[i]);
                if (i < (values.length - 1)) {
                    builder.append(separator);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Null input or an unknown charset name gives null rather than an exception.
     */
    public static byte[] stringToBytes(String str, String charsetString) {
        try {
            if ((str == null) || (charsetString == null)) {
                return null;
            }
            return str.getBytes(charsetString);
        }
        catch(Exception ignore) {
            return null;
        }
    }

    public static String bytesToHexRange(byte[] bytes, int startIndex, int length) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (int i = startIndex; i < (startIndex + length); ++i) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as two
                // digits, "ff", not as a sign-extended int.
                int value = (bytes[i] & 0xFF);
                String hex = Integer.toHexString(value);
                // Single-digit values get a leading zero, so {0x0A, 0xFF} ends as "0AFF" after
                // upper-casing.
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
        }
        return builder.toString().toUpperCase();
    }

    /**
     * Inserts padChar at the front until the length reaches numChars and never shortens the text.
     * padLeft("7", '0', 3) gives "007", while "1234" stays as it is.
     */
    public static String padLeft(String text, char padChar, int numChars) {
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        while (builder.length() < numChars) {
            builder.insert(0, padChar);
        }
        return builder.toString();
    }

    /**
     * Only 0, 1, 2 and 4 have names; any other code, 3 included, comes back as decimal text.
     */
    static String connectionTypeName(int connectionType) { return connectionType == 0 ? "NotPlugged" : connectionType == 1 ? "AC" : connectionType == 2 ? "USB" : (connectionType == 4) ? "Wireless" : String.format(Locale.US, "%d", connectionType); }
    public static String bytesToHex(byte[] bytes) { return (bytes == null) ? "" : bytesToHexRange(bytes, 0, bytes.length); }
    public static String zeroPadInt(int number, int numZeros) { return padLeft(String.valueOf(number), '0', numZeros); }

    public static byte[] toLatin1Bytes(String str) {
        try {
            return (str != null) ? str.getBytes("ISO-8859-1") : null;
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    public static boolean isNullOrEmpty(String text) { return (text == null) || (text.length() <= 0); }

    public static Long parseLongOrDefault(String value, Long defaultLong) {
        if ((value == null) || value.equals("")) {
            return defaultLong;
        }
        try {
            return Long.parseLong(value, 10);
        }
        catch (NumberFormatException e) {
            return defaultLong;
        }
    }

    /**
     * An odd-length string first gets a leading "0", so "ABC" becomes "0ABC" and yields {0x0A,
     * 0xBC}. Each pair is parsed in base 16 and cast, so "FF" is stored as -1. A pair that is not
     * hex makes the method return null.
     */
    public static byte[] hexToBytes(String byteArray) {
        try {
            if (byteArray != null) {
                if ((byteArray.length() % 2) != 0) {
                    byteArray = "0" + byteArray;
                }
                int len = byteArray.length() / 2;
                byte[] result = new byte[len];
                for (int i = 0; i < len; ++i) {
                    result[i] = (byte) Integer.parseInt(byteArray.substring((i * 2), (i * 2) + 2), 16);
                }
                return result;
            }
            return null;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same rules as parseLongOrDefault but with a primitive result. Empty, non-decimal or
     * out-of-range text gives the default.
     */
    public static long parseLongOr(String value, long defaultLong) {
        if ((value == null) || value.equals("")) {
            return defaultLong;
        }
        try {
            return Long.parseLong(value, 10);
        }
        catch (NumberFormatException e) {
            return defaultLong;
        }
    }

    /**
     * Copies bytes from bytesOffset until a zero byte, numBytes bytes or the array end, whichever
     * comes first, then decodes only the copied prefix with charset. numBytes also sizes the
     * buffer, so it must not be negative, since ByteBuffer.allocate throws for that.
     */
    public static String bytesToString(byte[] bytes, int bytesOffset, int numBytes, Charset charset) {
        if ((bytes == null) || (bytesOffset < 0)) {
            return "";
        }
        int lastMax = bytesOffset + numBytes;
        int limit = bytes.length;
        ByteBuffer buffer = ByteBuffer.allocate(numBytes);
        for (int i = bytesOffset; (i < limit) && ( i < lastMax); ++i) {
            if (bytes[i] == 0) {
                break;
            }
            buffer.put(bytes[i]);
        }
        byte[] byteArray = buffer.array();
        // Only the bytes read before the terminator or the end of input
        return new String(byteArray, 0, buffer.position(), charset);
    }

    public static String randomUuid() { return UUID.randomUUID().toString().toUpperCase(); }
    /**
     * Integer.toHexString shows a negative value as its 8-digit two's complement, so padding only
     * matters for short results: (255, 4) gives "00FF".
     */
    public static String toPaddedHex(int value, int numDigits) { return padLeft(Integer.toHexString(value).toUpperCase(), '0', numDigits); }
    public static byte[] utf8Bytes(String str) { return stringToBytes(str, "UTF-8"); }
    public static String toBinaryString(int value) {
        StringBuilder text = new StringBuilder();
        // Walks from bit 31 down to bit 0, so the result is always 32 characters with the highest
        // bit first.
        for (int i = 31; i >= 0; --i) {
            text.append(ByteUtil.hasBits(value, (1 << i)) ? "1" : "0");
        }
        return text.toString();
    }

    public static String utf8BytesToString(byte[] bytes) { return bytesToCharsetString(bytes, "UTF-8"); }


    static String takeLast(String value, int numChars) { return (value.length() > numChars) ? value.substring(value.length() - numChars, value.length()) : value; }
    /**
     * Pads to at least 4 digits, then keeps the last 8. Key 26 gives "001A", and key 0x1234567890
     * gives "34567890".
     */
    static String toHexId(Long key) { return (key != null) ? takeLast(padLeft(Long.toHexString(key).toUpperCase(), '0', 4), 8) : null; }

    static boolean isNotEmpty(String text) { return !isNullOrEmpty(text); }
    /**
     * Gives 32 uppercase hex digits: the dashed UUID form with its dashes removed.
     */
    static String generateId() { return UUID.randomUUID().toString().replace("-", "").toUpperCase(); }
    static String formatHex(Number value, int numDigits) { return (value != null) ? padLeft(Long.toHexString(value.longValue()).toUpperCase(), '0', numDigits) : null; }
    static String toStringOrEmpty(Object value) { return (value != null) ? value.toString() : ""; }
    static void validate(byte[] bytes) { if (bytes == null) throw new IllegalArgumentException("byte array is null"); }
    /**
     * Sixteen bytes are read as two big-endian longs and printed as canonical uppercase UUID text.
     * Any other length falls back to plain hex, and null falls back to "".
     */
    static String uuidToString(byte[] bytes)
    {
        if (bytes == null || bytes.length != 16) {
            return bytesToHex(bytes);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase();
    }
}
