package com.assaabloy.mobilekeys.api.ble;

/** Outcome of an opening. */
public enum OpeningStatus {
    SUCCESS,
    FAILED,
    TIMED_OUT
}
