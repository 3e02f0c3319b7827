package com.telmerex.mobile.sdk.api.types;

public enum RfInterfaceState {
    NOT_HARDWARE_ENABLED,
    HARDWARE_ENABLED,
    NOT_SUPPORTED,
    ACTIVATED,
    DEACTIVATED,
    UNKNOWN
}
