/*
 * Converts numbers, strings and booleans to and from byte arrays, passing integer and long work to
 * ErrorFactory and using UTF-8 for text. Any exception thrown inside a conversion is rethrown as a
 * SerializationException. That exception carries a GENERAL_ERROR status with the message
 * "Serialization error" and the original exception, so callers handle a single exception type.
 */
package com.telmerex.mobile.sdk.records;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public abstract class Codec {

    public static byte[] longToBytes(long value) throws SerializationException {
        try {
            return ErrorFactory.serializeLong(value);
        } catch (Exception ex) {
            // The original exception goes into the status so the root cause stays available.
            SdkStatus2 status = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "Serialization error", ex);
            throw new SerializationException(status);
        }
    }

    public static int bytesToInt(byte[] data) throws SerializationException {
        try {
            return ErrorFactory.decodeInt(data);
        } catch (Exception ex) {
            SdkStatus2 status = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "Serialization error", ex);
            throw new SerializationException(status);
        }
    }

    public static long bytesToLong(byte[] data) throws SerializationException {
        try {
            return ErrorFactory.decodeLong(data);
        } catch (Exception ex) {
            SdkStatus2 status = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "Serialization error", ex);
            throw new SerializationException(status);
        }
    }

    public static String bytesToString(byte[] data) throws SerializationException {
        try {
            // A null array makes the String constructor throw, so the call ends in
            // SerializationException rather than returning null.
            return new String(data, "UTF-8");
        } catch (Exception ex) {
            SdkStatus2 status = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "Serialization error", ex);
            throw new SerializationException(status);
        }
    }

    public static byte[] intToBytes(int value) throws SerializationException {
        try {
            return ErrorFactory.encodeInt(value);
        } catch (Exception ex) {
            SdkStatus2 status = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "Serialization error", ex);
            throw new SerializationException(status);
        }
    }

    /**
     * Encodes true as the single byte 1 and false as 0, the form bytesToBoolean reads back.
     */
    public static byte[] booleanToBytes(boolean value) throws SerializationException {
        try {
            if (value)
            {
                return new byte[] { 1 };
            }
            else
            {
                return new byte[] { 0 };
            }
        } catch (Exception ex) {
            SdkStatus2 status = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "Serialization error", ex);
            throw new SerializationException(status);
        }
    }

    public static byte[] stringToBytes(String value) throws SerializationException {
        try {
            // A null value throws here and is reported as SerializationException.
            return value.getBytes("UTF-8");
        } catch (Exception ex) {
            SdkStatus2 status = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "Serialization error", ex);
            throw new SerializationException(status);
        }
    }

    /**
     * Reads only the first byte, and only the value 1 counts as true, so { 2 } decodes as false
     * and { 1, 0 } as true.
     */
    public static boolean bytesToBoolean(byte[] data) throws SerializationException {
        if (data == null) {
            // Null input is treated as false rather than as an error.
            return false;
        }
        try {
            // An empty array throws an index exception here, which is rethrown as
            // SerializationException.
            return data[0] == 1;
        } catch (Exception ex) {
            SdkStatus2 status = ErrorFactory.createStatus(ErrorCode.GENERAL_ERROR, "Serialization error", ex);
            throw new SerializationException(status);
        }
    }
}
