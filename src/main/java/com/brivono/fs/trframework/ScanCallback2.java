package com.brivono.fs.trframework;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the results of an active BLE scan and hands them to the scanner that started it.
 */
class ScanCallback2 extends ScanCallback
{
    UUBluetoothScanner scanner;

    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
        ArrayList<ScanResult> list = new ArrayList<>();
        list.add(result);
        onBatchScanResults(list);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results)
    {
        if (scanner != null)
        {
            scanner.onScanResults(new ArrayList<>(results));
        }
    }

    @Override
    public void onScanFailed(int errorCode)
    {
        Logger2.error(ScanCallback2.class, "onScanFailed", "BLE scan failed: " + errorCode);
        if (scanner != null)
        {
            scanner.stopScanning();
        }
    }
}
