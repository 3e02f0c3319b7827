package com.telmerex.mobile.sdk.hcewrapper;

import android.util.Log;

/**
 * Utility-class for some common tasks
 */
public abstract class HceUtil {

    /**
     * Convert a byte to a string of its hexadecimal number
     *
     * @param b - the byte
     * @return the hexadecimal number
     */
    public static String toHexByte(byte b) {
        // A negative byte still gives two digits, e.g. (byte) 0xA5 gives "A5" rather than a signed
        // value.
        return String.format("%02X", b);
    }

    /**
     * Convert a byte array to a ASCII hex string
     *
     * @param data - the data array
     * @return the hex representation
     */
    public static String toHex(byte[] data) {
        // Both null and an empty array give an empty string.
        if (data == null)
            return "";

        StringBuilder buffer = new StringBuilder();
        for (byte b : data)
            buffer.append(String.format("%02X", b));
        return buffer.toString();
    }

    /**
     * Convert the lower four bytes of a long value to a byte array
     *
     * @param value - the long value
     * @return the byte array
     */
    public static byte[] longToBytes(long value) {
        // Big-endian, low 32 bits only. The upper bits are dropped, e.g. 0x1_00000002L gives 00 00
        // 00 02.
        return new byte[]{(byte) ((value >> 24) & 0xff),
                (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 8) & 0xff),
                (byte) (value & 0xff)};
    }

    /**
     * Print debug info
     *
     * @param method - the method name
     * @param message - the message
     */
    public static void logDebug(String method, String message) {
        // Logs at verbose level under a fixed tag as "method:message".
        Log.v("Acme-HCE-Lib", method + ":" + message);
    }

	/**
	 * Write an exception info into the system log
	 *
	 * @param method - the method name
	 * @param e      - the exception
	 */
    public static void logException(String method, Throwable e) {
        // A null exception still logs the method name, only without a message.
        if (null != e) {
            Log.v("Acme-HCE-Lib", method + ":Exception: " + e.getLocalizedMessage());
        }
        else {
            Log.v("Acme-HCE-Lib", method + ":Exception");
        }
    }
}
