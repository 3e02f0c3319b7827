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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's BLE stack where Robolectric's Bluetooth shadow has no answer (used by the SDK's tests and the start):
 * an added GATT service is reported, a connection request to a reader is accepted. A reader near the phone that is a
 * client of the phone's GATT server (a Client under its address) is asked to connect and hears the server's answers.
 */
@Implements(BluetoothGattServer.class)
public class GattStack extends ShadowBluetoothGattServer {
    public static final List<String> connects = new CopyOnWriteArrayList<>();
    /** The readers near the phone by address. */
    public static final Map<String, Client> clients = new ConcurrentHashMap<>();

    /** A device near the phone that connects to the phone's GATT server as its client. */
    public interface Client {
        /** The phone asks this device to connect to its GATT server. */
        void connect(GattStack server, BluetoothDevice self);

        /** The server's answer to the device's last request. */
        void response(int status, byte[] value);
    }

    @Implementation
    protected boolean addService(BluetoothGattService service) {
        new Handler(Looper.getMainLooper()).post(() -> getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
        return super.addService(service);
    }

    @Implementation
    protected boolean connect(BluetoothDevice device, boolean autoConnect) {
        if (clients.containsKey(device.getAddress())) clients.get(device.getAddress()).connect(this, device);
        return connects.add(device.getAddress());
    }

    @Implementation
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        if (clients.containsKey(device.getAddress())) clients.get(device.getAddress()).response(status, value);
        return super.sendResponse(device, requestId, status, offset, value);
    }

    /** The server's services, as a client discovers them. */
    public List<BluetoothGattService> services() {
        return getServices();
    }
}
