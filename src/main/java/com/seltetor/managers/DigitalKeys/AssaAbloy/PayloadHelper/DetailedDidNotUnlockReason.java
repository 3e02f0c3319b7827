package com.seltetor.managers.DigitalKeys.AssaAbloy.PayloadHelper;

/**
 * Why the lock stayed locked (reason byte of the opening status payload, see ByteArrayHelper).
 */
public enum DetailedDidNotUnlockReason {
    Unknown,
    KeyNotValidYet,
    KeyExpired,
    KeyCancelled,
    WrongDoor,
    DoorDeadbolted,
    LockBlocked,
    LowBattery;

    public static DetailedDidNotUnlockReason fromCode(int code) {
        DetailedDidNotUnlockReason[] values = values();
        return code > 0 && code < values.length ? values[code] : Unknown;
    }
}
