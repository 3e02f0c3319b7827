package com.assaabloy.mobilekeys.api.ble.filter;

import android.os.SystemClock;

/**
 * Exponential moving average of RSSI samples that forgets its history when no sample came
 * for longer than the memory time.
 */
public class AmnesiacArmaSignalFilter implements SignalFilter {
    private final double weight;
    private final long memoryMillis;
    private double average;
    private long lastSampleMillis = -1;

    public AmnesiacArmaSignalFilter(double weight, long memoryMillis) {
        this.weight = weight;
        this.memoryMillis = memoryMillis;
    }

    @Override
    public synchronized double filter(int value) {
        long now = SystemClock.elapsedRealtime();
        if (lastSampleMillis < 0 || now - lastSampleMillis > memoryMillis) {
            average = value;
        } else {
            average = weight * average + (1 - weight) * value;
        }
        lastSampleMillis = now;
        return average;
    }
}
