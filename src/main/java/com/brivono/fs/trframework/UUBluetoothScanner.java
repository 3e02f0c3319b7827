package com.brivono.fs.trframework;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * Scans for BLE peripherals (actively with a callback, or passively with a PendingIntent delivered to a
 * receiver), runs each advertisement through the filters and reports the peripherals they accept.
 */
class UUBluetoothScanner
{
    interface Listener
    {
        void onPeripheralFound(UUBluetoothScanner scanner, UUPeripheral peripheral);
    }

    private final Context context;
    private final HashMap<String, UUPeripheral> peripherals = new HashMap<>();
    private final HashSet<String> ignored = new HashSet<>();
    private PeripheralFactory factory = BrokerPeripheral::new;
    private ArrayList<UUPeripheralFilter> filters = new ArrayList<>();
    private Listener listener;
    private ScanCallback2 activeCallback;
    private Class<? extends BroadcastReceiver> passiveReceiver;
    private boolean scanning;

    UUBluetoothScanner(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private BluetoothLeScanner leScanner()
    {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return (adapter != null && adapter.isEnabled()) ? adapter.getBluetoothLeScanner() : null;
    }

    private static ArrayList<ScanFilter> buildFilters(UUID[] serviceUuids)
    {
        ArrayList<ScanFilter> list = new ArrayList<>();
        if (serviceUuids != null)
        {
            for (UUID uuid : serviceUuids)
            {
                list.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        return list;
    }

    private static ScanSettings settingsOrDefault(ScanSettings settings)
    {
        return settings != null ? settings : new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    /** Clears the list of ignored peripherals. */
    void clearIgnoredPeripherals()
    {
        synchronized (ignored)
        {
            ignored.clear();
        }
    }

    /** Takes one peripheral off the ignore list. */
    void removeIgnoredPeripheral(String identifier)
    {
        synchronized (ignored)
        {
            ignored.remove(identifier);
        }
    }

    /** Starts an active scan. */
    void startScanning(ScanCallback2 callback, UUID[] serviceUuids, ScanSettings settings, ArrayList<UUPeripheralFilter> peripheralFilters, Listener listener)
    {
        stopScanning();
        this.filters = peripheralFilters != null ? peripheralFilters : new ArrayList<>();
        this.listener = listener;
        BluetoothLeScanner scanner = leScanner();
        if (scanner == null)
        {
            return;
        }
        callback.scanner = this;
        activeCallback = callback;
        scanner.startScan(buildFilters(serviceUuids), settingsOrDefault(settings), callback);
        scanning = true;
    }

    /** Starts a passive scan whose results the receiver gets as PendingIntent broadcasts. */
    void startPendingIntentScanning(Class<? extends BroadcastReceiver> receiver, Context context, ScanCallback2 callback, UUID[] serviceUuids, ScanSettings settings,
           ArrayList<UUPeripheralFilter> peripheralFilters, Listener listener)
    {
        stopScanning();
        this.filters = peripheralFilters != null ? peripheralFilters : new ArrayList<>();
        this.listener = listener;
        BluetoothLeScanner scanner = leScanner();
        if (scanner == null)
        {
            return;
        }
        callback.scanner = this;
        passiveReceiver = receiver;
        scanner.startScan(buildFilters(serviceUuids), settingsOrDefault(settings), pendingIntentFor(context, receiver));
        scanning = true;
    }

    /** Forgets the peripherals seen and the ignore list. */
    void clearPeripherals()
    {
        synchronized (peripherals)
        {
            peripherals.clear();
        }
        clearIgnoredPeripherals();
    }

    /** Whether a scan is running. */
    boolean isScanning()
    {
        return scanning;
    }

    /** Whether the running scan is a passive (PendingIntent) one. */
    boolean isPassiveScanning()
    {
        return scanning && passiveReceiver != null;
    }

    /** Stops the running scan. */
    void stopScanning()
    {
        BluetoothLeScanner scanner = scanning ? leScanner() : null;
        if (scanner != null)
        {
            if (activeCallback != null)
            {
                scanner.stopScan(activeCallback);
            }
            if (passiveReceiver != null)
            {
                scanner.stopScan(pendingIntentFor(context, passiveReceiver));
            }
        }
        if (activeCallback != null)
        {
            activeCallback.scanner = null;
        }
        activeCallback = null;
        passiveReceiver = null;
        scanning = false;
    }

    static PendingIntent pendingIntentFor(Context context, Class receiver)
    {
        Intent intent = new Intent(context, receiver);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    void onScanResults(ArrayList results)
    {
        if (results == null)
        {
            return;
        }
        for (Object item : results)
        {
            if (item instanceof ScanResult)
            {
                handleResult((ScanResult) item);
            }
        }
    }

    private void handleResult(ScanResult result)
    {
        String address = result.getDevice().getAddress();
        synchronized (ignored)
        {
            if (ignored.contains(address))
            {
                return;
            }
        }
        ScanRecord record = result.getScanRecord();
        byte[] bytes = record != null ? record.getBytes() : null;
        UUPeripheral peripheral;
        synchronized (peripherals)
        {
            peripheral = peripherals.get(address);
            if (peripheral == null)
            {
                peripheral = factory.createPeripheral(result.getDevice(), result.getRssi(), bytes);
                peripherals.put(address, peripheral);
            }
            else
            {
                peripheral.update(result.getDevice(), result.getRssi(), bytes);
            }
        }
        for (UUPeripheralFilter filter : filters)
        {
            UUPeripheralFilter.Result verdict = filter.a(peripheral);
            if (verdict == UUPeripheralFilter.Result.IgnoreForever)
            {
                synchronized (ignored)
                {
                    ignored.add(address);
                }
                return;
            }
            if (verdict == UUPeripheralFilter.Result.IgnoreOnce)
            {
                return;
            }
        }
        Listener l = listener;
        if (l != null)
        {
            l.onPeripheralFound(this, peripheral);
        }
    }
}
