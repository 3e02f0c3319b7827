package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/** Checks whether BLE can be used: adapter present and on, and the runtime permissions granted. */
public final class BleSupportHelper {
    private BleSupportHelper() {
    }

    /** True when the device has BLE and the adapter is on; with {@code requireEnabled} false an off adapter is enough. */
    public static boolean isBleEnabled(Context context, boolean requireEnabled) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return false;
        }
        return !requireEnabled || adapter.isEnabled();
    }

    /** True when the permissions the mode needs are granted (scan for central, advertise for peripheral). */
    public static boolean hasBlePermission(Context context, BluetoothMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mode.getCentral() && !granted(context, Manifest.permission.BLUETOOTH_SCAN)) {
                return false;
            }
            if (mode.getPeripheral() && !granted(context, Manifest.permission.BLUETOOTH_ADVERTISE)) {
                return false;
            }
            return granted(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
