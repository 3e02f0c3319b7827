package com.telmerex.mobile.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's BLE stack where Robolectric's Bluetooth shadow has no answer (used by the SDK's tests and the start):
 * an added GATT service is reported, a connection request to a reader is accepted.
 */
@Implements(BluetoothGattServer.class)
public class GattStack extends ShadowBluetoothGattServer {
    public static final List<String> connects = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean addService(BluetoothGattService service) {
        new Handler(Looper.getMainLooper()).post(() -> getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
        return super.addService(service);
    }

    @Implementation
    protected boolean connect(BluetoothDevice device, boolean autoConnect) {
        return connects.add(device.getAddress());
    }
}
