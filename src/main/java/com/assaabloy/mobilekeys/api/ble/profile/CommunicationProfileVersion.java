package com.assaabloy.mobilekeys.api.ble.profile;

/** Versions of the BLE communication profile a reader advertises. */
public enum CommunicationProfileVersion {
    V0,
    V1,
    V1NA
}
