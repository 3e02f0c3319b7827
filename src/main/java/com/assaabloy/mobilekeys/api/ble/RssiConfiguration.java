package com.assaabloy.mobilekeys.api.ble;

/** The RSSI settings a reader advertises: its transmit power and the thresholds for openings. */
public class RssiConfiguration {
    private final int txPower;
    private final int rssiStrength;
    private final int rssiMetric;
    private final int rssiFallback;

    public RssiConfiguration(int txPower, int rssiStrength, int rssiMetric, int rssiFallback) {
        this.txPower = txPower;
        this.rssiStrength = rssiStrength;
        this.rssiMetric = rssiMetric;
        this.rssiFallback = rssiFallback;
    }

    @Override
    public String toString() {
        return "RssiConfiguration[txPower=" + txPower + ", strength=" + rssiStrength + ", metric=" + rssiMetric
                + ", fallback=" + rssiFallback + "]";
    }
}
