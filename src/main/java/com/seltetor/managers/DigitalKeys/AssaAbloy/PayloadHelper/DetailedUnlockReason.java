package com.seltetor.managers.DigitalKeys.AssaAbloy.PayloadHelper;

/**
 * Which right opened the lock (reason byte of the opening status payload, see ByteArrayHelper).
 */
public enum DetailedUnlockReason {
    Unknown,
    GuestKey,
    CommonAreaKey,
    StaffKey,
    EmergencyKey;

    public static DetailedUnlockReason fromCode(int code) {
        DetailedUnlockReason[] values = values();
        return code > 0 && code < values.length ? values[code] : Unknown;
    }
}
