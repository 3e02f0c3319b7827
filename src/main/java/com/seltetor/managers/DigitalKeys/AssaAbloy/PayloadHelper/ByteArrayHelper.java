package com.seltetor.managers.DigitalKeys.AssaAbloy.PayloadHelper;

import java.nio.charset.StandardCharsets;

/**
 * Reads the status payload a lock sends when the reader connection closes:
 * byte 0 = 1 when the lock opened, byte 1 = the reason code (DetailedUnlockReason or DetailedDidNotUnlockReason),
 * bytes 2.. = the door id (ASCII).
 */
public class ByteArrayHelper {

    private static final int RESULT_INDEX = 0;
    private static final int REASON_INDEX = 1;
    private static final int DOOR_ID_INDEX = 2;

    public static boolean containsData(byte[] payload) {
        return payload != null && payload.length > RESULT_INDEX;
    }

    public static boolean didUnlock(byte[] payload) {
        return containsData(payload) && payload[RESULT_INDEX] == 1;
    }

    public static DetailedUnlockReason DetailedUnlockReason(byte[] payload) {
        return payload != null && payload.length > REASON_INDEX
                ? com.seltetor.managers.DigitalKeys.AssaAbloy.PayloadHelper.DetailedUnlockReason.fromCode(payload[REASON_INDEX] & 0xFF)
                : com.seltetor.managers.DigitalKeys.AssaAbloy.PayloadHelper.DetailedUnlockReason.Unknown;
    }

    public static DetailedDidNotUnlockReason DetailedDidNotUnlockReason(byte[] payload) {
        return payload != null && payload.length > REASON_INDEX
                ? com.seltetor.managers.DigitalKeys.AssaAbloy.PayloadHelper.DetailedDidNotUnlockReason.fromCode(payload[REASON_INDEX] & 0xFF)
                : com.seltetor.managers.DigitalKeys.AssaAbloy.PayloadHelper.DetailedDidNotUnlockReason.Unknown;
    }

    public static String DoorId(byte[] payload) {
        if (payload == null || payload.length <= DOOR_ID_INDEX) {
            return "";
        }
        return new String(payload, DOOR_ID_INDEX, payload.length - DOOR_ID_INDEX, StandardCharsets.US_ASCII).trim();
    }
}
