/*
 * Runs a low-latency BLE scan filtered to two service UUIDs and forwards each advertisement that
 * lists service UUIDs to a listener, flagging whether the second UUID is absent. configure must
 * run first; start and stop toggle a scanning flag under a lock and report each change, while the
 * platform callbacks deliver results. In unfiltered mode the platform scan is skipped and start
 * and stop simply succeed. Each platform start is stamped with the current time, and isThrottled
 * checks how old the oldest retained stamp is.
 */
package com.telmerex.mobile.sdk.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanner extends ScanCallback{
    final private Object lock = new Object();
    private BluetoothAdapter adapter = null;
    private ScanListener listener = null;

    /**
     * When true, startScan and stopScan skip the platform and return true.
     */
    private boolean unfiltered = false;
    private boolean scanning = false;
    /**
     * Platform start times, oldest first; startScan appends one per attempt and stopScan trims the
     * head once more than four are held.
     */
    private final List timestamps = new ArrayList(5);
    private UUID primaryUuid;
    private UUID secondaryUuid;
    /**
     * Built once in configure and compared against each result's service UUID list.
     */
    private ParcelUuid secondaryParcelUuid;

    static class ScanStamp {
        long timestamp;
        public ScanStamp(long timestamp) {
            this.timestamp = timestamp;
        }
        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Returns true in unfiltered mode without scanning, and false when no adapter or scanner
     * exists or the call throws; the stamp is added before the call, so a throwing attempt still
     * counts for isThrottled.
     */
    private boolean startScan() {
        synchronized (lock) {
            if (unfiltered) {
                return true;
            }

            if (adapter == null) {
                return false;
            }

            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                return false;
            }

            ScanSettings.Builder builder = new ScanSettings.Builder();
            ScanSettings settings = builder
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();

            // A device matching either filter is reported.
            List<ScanFilter> filters = new ArrayList(2);

            ScanFilter filter1 = new ScanFilter.Builder().setServiceUuid(
                    new ParcelUuid(primaryUuid)).build();

            ScanFilter filter2 = new ScanFilter.Builder().setServiceUuid(
                    new ParcelUuid(secondaryUuid)).build();

            filters.add(filter1);
            filters.add(filter2);

            ScanStamp stamp = new ScanStamp(System.currentTimeMillis());
            timestamps.add(stamp);

            try {
                scanner.startScan(filters, settings, this);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns true whenever an adapter exists, even if stopScan threw; trimming happens only when
     * a scanner was found.
     */
    private boolean stopScan() {
        synchronized (lock) {
            if (unfiltered){
                return true;
            }
            if (adapter == null) {
                return false;
            }

            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                try {
                    scanner.stopScan(this);
                } catch (Exception e) {
                }

                // Example: after a fifth start the list holds five stamps, and this stop drops the
                // oldest, leaving four.
                if (timestamps.size() > 4) {
                    timestamps.remove(0);
                }
            }
            return true;
        }
    }

    public void configure(final BluetoothAdapter adapter,
                          final ScanListener listener, boolean unfiltered,
                          UUID primaryUuid, UUID secondaryUuid) {

        this.adapter = adapter;
        this.listener = listener;
        this.unfiltered = unfiltered;
        this.scanning = false;
        this.primaryUuid = primaryUuid;
        this.secondaryUuid = secondaryUuid;
        this.secondaryParcelUuid = new ParcelUuid(this.secondaryUuid);
    }

    /**
     * Always reports true; nothing about the adapter is checked.
     */
    public boolean isAvailable() {
        boolean available = true;
        return available;
    }

    /**
     * A start while scanning is ignored without a callback; a failed start leaves scanning false
     * so start can be retried.
     */
    public void start() {
        synchronized (lock) {
            if (scanning){
                return;
            }
            scanning = startScan();
            listener.onScanStarted(scanning);
        }
    }

    /**
     * Unless a scan is running nothing happens, not even a callback; the listener is called before
     * the flag clears.
     */
    public void stop() {
        synchronized (lock) {
            if (scanning) {
                boolean res = stopScan();
                listener.onScanStopped(res);
                scanning = false;
            }
        }
    }

    /**
     * Ignored; the report delay of 0 asks for individual results through onScanResult.
     */
    @Override
    public void onBatchScanResults(List results) { }

    /**
     * Reports a failed start only if the scan was marked running, then clears the flag so start
     * can run again.
     */
    @Override
    public void onScanFailed(int errorCode) {
        if (scanning) {
            listener.onScanStarted(false);
        }
        scanning = false;
    }

    /**
     * Results with no scan record or no service UUID list are dropped; the rest go out with
     * manufacturer data, RSSI, advertised TX power and the arrival time in milliseconds.
     */
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record != null) {
            SparseArray manufacturerData = result.getScanRecord().getManufacturerSpecificData();
            int powerLevel = result.getScanRecord().getTxPowerLevel();
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if (uuids != null) {
                // The listener receives the negation: true when secondaryUuid is missing, e.g. a
                // device advertising only primaryUuid.
                boolean isUuidMatch = true;
                if(!uuids.contains(secondaryParcelUuid)) {
                    isUuidMatch = false;
                }
                long timestamp = System.currentTimeMillis();
                listener.onDeviceFound(result.getDevice(), !isUuidMatch, manufacturerData, result.getRssi(), powerLevel, timestamp);
            }
        }
    }

    /**
     * False with fewer than four stamps; otherwise true when the oldest is under 20000 ms old.
     * Example: oldest at 0 s, checked at 18 s gives 18000, throttled; at 21 s gives 21000, not
     * throttled.
     */
    public boolean isThrottled() {
        boolean throttled = false;
        if (timestamps.size() < 4) {
            return throttled;
        }
        long now = System.currentTimeMillis();
        ScanStamp stamp = (ScanStamp) timestamps.get(0);
        long then = stamp.getTimestamp();

        long durance = now - then;
        long MAX_DURANCE = (long) (20.0 * 1000);

        if (durance < MAX_DURANCE) {
            throttled = true;
        }

        return throttled;
    }
}
