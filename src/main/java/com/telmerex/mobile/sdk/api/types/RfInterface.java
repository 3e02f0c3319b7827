package com.telmerex.mobile.sdk.api.types;

public enum RfInterface {
    /**
     * Phone acts as BLE peripheral (reader connects to the phone).
     */
    BLE_PERIPHERAL,
    /**
     * Phone acts as BLE central (phone connects to the reader).
     */
    BLE_CENTRAL,
    /**
     * NFC host card emulation.
     */
    NFC_HCE
}
