package com.telmerex.mobile.sdk.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telmerex.mobile.sdk.ble.BleSessionCallback;
import com.telmerex.mobile.sdk.ble3.BleServiceConfig;
import com.telmerex.mobile.sdk.bluetooth.BluetoothReader;

/**
 * GATT server of the BLE peripheral role: holds the reader services, connects the reader
 * sessions and hands characteristic reads and writes to its {@link StateListener}.
 */
public class BleController {
    private Context context;
    private BluetoothManager manager;
    private StateListener listener;
    private BleSessionCallback sessionCallback;
    private BluetoothGattServer server;

    private final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            BleSessionCallback cb = sessionCallback;
            if (cb == null) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                cb.onDeviceConnected(device);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                cb.onDeviceDisconnected(device);
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            listener.onSubscriptionChanged(service.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            BluetoothReader reader = listener.findConnection(device);
            byte[] data = reader == null ? null : listener.read(reader, offset);
            respond(device, requestId, data != null, offset, data);
            if (data != null && data.length < reader.getRemaining()) {
                listener.onWriteComplete(reader); // the answer's last part was read
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                                 boolean responseNeeded, int offset, byte[] value) {
            BluetoothReader reader = listener.findConnection(device);
            if (reader != null) {
                reader.setServiceUuid(characteristic.getService().getUuid());
            }
            // a plain write is a whole command; the parts of a prepared write make one when executed
            boolean ok = reader != null && listener.write(reader, offset, value, !preparedWrite);
            if (responseNeeded) {
                respond(device, requestId, ok, offset, value);
            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            BluetoothReader reader = listener.findConnection(device);
            respond(device, requestId, reader != null && (!execute || listener.write(reader, 0, null, true)), 0, null);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if (responseNeeded) {
                respond(device, requestId, true, offset, value);
            }
        }
    };

    public void init(Context context, BluetoothManager manager, StateListener listener) {
        this.context = context;
        this.manager = manager;
        this.listener = listener;
        open();
    }

    public void setCallback(BleSessionCallback callback) {
        this.sessionCallback = callback;
    }

    public boolean isSupported() {
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isReady() {
        return server != null;
    }

    public void reset() {
        close();
        open();
    }

    /** Adds the GATT service of a reader service. */
    public boolean connect(BleServiceConfig service) {
        try {
            return server != null && server.addService(service.getGattService());
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Removes the GATT service of a reader service. */
    public boolean disconnect(BleServiceConfig service) {
        try {
            return server != null && server.removeService(service.getGattService());
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean connect(BluetoothReader reader) {
        try {
            return server != null && server.connect(reader.getDevice(), false);
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean disconnect(BluetoothReader reader) {
        try {
            if (server == null) {
                return false;
            }
            server.cancelConnection(reader.getDevice());
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    private void open() {
        try {
            server = manager == null ? null : manager.openGattServer(context, gattCallback);
        } catch (SecurityException e) {
            server = null;
        }
    }

    private void close() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (SecurityException ignored) {
        }
        server = null;
    }

    private void respond(BluetoothDevice device, int requestId, boolean ok, int offset, byte[] value) {
        try {
            if (server != null) {
                server.sendResponse(device, requestId, ok ? 0 : 257, offset, value);
            }
        } catch (SecurityException ignored) {
        }
    }
}
