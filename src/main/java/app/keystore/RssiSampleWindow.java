/*
 * Tracks one device's signal strength: each sample is smoothed through a signal filter, shifted by
 * a sensitivity offset, and its timestamp kept in a queue bounded at fifty entries.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

/**
 * Window of RSSI samples, signal strength of device
 */
public final class RssiSampleWindow {
    private static final int DEFAULT_RSSI = -127;
    public static final int WINDOW_SIZE = 50;
    private final Queue<Long> samples = new ArrayDeque<>(50);
    private final SignalFilter filter;
    private int lastRssi;
    private int filteredRssi;
    private long lastTimestamp;

    public RssiSampleWindow() {
        this(new AmnesiacArmaSignalFilter(0.6D, 2000L));
    }

    public RssiSampleWindow(SignalFilter filter) {
        this.filter = filter;
        // Starts at -127, the DEFAULT_RSSI value, until the first sample arrives.
        this.filteredRssi = -127;
    }

    public int getLastRssi() {
        return this.lastRssi;
    }

    public long getLastTimestamp() {
        return this.lastTimestamp;
    }

    public int getFilteredRssi() {
        return this.filteredRssi;
    }

    //add rssi sample to sample list
    public void addSample(int rssi, long sampleTimestamp, RssiSensitivity sensitivity) {
        this.lastTimestamp = sampleTimestamp;
        // Filter output is truncated to int, then sensitivity is added; e.g. filtered -70.6
        // becomes -70, and a sensitivity value of 5 gives -65.
        this.filteredRssi = (int)this.filter.filter(rssi);
        this.filteredRssi += sensitivity.value();
        this.lastRssi = rssi;
        this.samples.add(sampleTimestamp);
        // Dropping the oldest timestamp once the size exceeds fifty keeps only the latest fifty.
        if (this.samples.size() > 50) {
            this.samples.remove();
        }

    }

    public Collection<Long> getSamples() {
        return this.samples;
    }
}
