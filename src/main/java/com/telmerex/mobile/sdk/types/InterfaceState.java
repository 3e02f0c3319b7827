package com.telmerex.mobile.sdk.types;

public enum InterfaceState {
    UNKNOWN,
    NOT_SUPPORTED,
    NOT_HW_ENABLED,
    HW_ENABLED,
    ACTIVATED,
    DEACTIVATED,
    OTHER
}
