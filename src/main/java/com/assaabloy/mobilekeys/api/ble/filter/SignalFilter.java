package com.assaabloy.mobilekeys.api.ble.filter;

/** Smooths a stream of RSSI samples. */
public interface SignalFilter {
    double filter(int value);
}
