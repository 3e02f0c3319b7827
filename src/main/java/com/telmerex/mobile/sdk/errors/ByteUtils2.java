package com.telmerex.mobile.sdk.errors;

import android.util.Base64;

import com.telmerex.mobile.sdk.config.ErrorCode;
import com.telmerex.mobile.sdk.model2.FileIdException;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.StatusDetail;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Plugin-side helpers: SDK status values built from a plugin {@link ErrorCode}, and the byte,
 * hex, Base64 and JSON conversions of the reader plugin.
 */
public final class ByteUtils2 {

    private ByteUtils2() {
    }

    public static SdkStatus2 createStatus(ErrorCode code) {
        return createStatus(code, code.name());
    }

    public static SdkStatus2 createStatus(ErrorCode code, String message) {
        SdkStatus2.StatusCode statusCode = code == ErrorCode.OK ? SdkStatus2.StatusCode.OK : SdkStatus2.StatusCode.PLUGIN_ERROR;
        return new SdkStatus2(statusCode, new StatusDetail(code.getCode(), message));
    }

    public static SdkStatus2 toError(ErrorCode code, String message) {
        return createStatus(code, message);
    }

    public static SdkStatus2 createError(ErrorCode code, String message, Exception cause) {
        return createStatus(code, message);
    }

    public static int bytesToInt(byte[] data) {
        return ByteBuffer.wrap(data).getInt();
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static byte[] stringToBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** True when no byte is set (null, empty or all zero). */
    public static boolean isUnset(byte[] data) {
        if (data == null) {
            return true;
        }
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    public static String toHex(byte[] data) throws MessageException {
        if (data == null) {
            throw new MessageException("No data");
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** Bytes of a Base64 string (a precondition or file id of an LC request). */
    public static byte[] fromBase64(String data) throws MessageException, FileIdException {
        try {
            return Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new MessageException("Invalid Base64 data");
        }
    }

    public static JSONObject parseJson(String data) throws JSONException {
        return new JSONObject(data);
    }

    public static String toJsonString(JSONObject json) {
        return json.toString();
    }
}
