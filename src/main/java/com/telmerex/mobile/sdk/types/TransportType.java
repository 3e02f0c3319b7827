package com.telmerex.mobile.sdk.types;

public enum TransportType {
    BLE_PERIPHERAL,
    BLE_CENTRAL,
    HCE,
    UNKNOWN
}
