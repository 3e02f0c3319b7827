/*
 * Receives advertising start outcomes, and stops that end a confirmed start.
 */
package com.telmerex.mobile.sdk.ble2;

public interface AdvertiseListener {
    public void onAdvertisingStopped();
    public void onAdvertisingResult(boolean success);
}
