package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * A BLE peripheral seen by the scanner, and its GATT connection.
 * One operation runs at a time: each callback receives the result of the last request.
 */
class UUPeripheral
{
    enum ConnectionState
    {
        Connecting,
        Connected,
        Disconnecting,
        Disconnected
    }

    interface ConnectionCallback
    {
        void onConnectionChanged(UUPeripheral peripheral, ErrorInfo error);
    }

    interface CharacteristicCallback
    {
        void onResult(UUPeripheral peripheral, BluetoothGattCharacteristic characteristic, ErrorInfo error);
    }

    interface PeripheralCallback
    {
        void onResult(UUPeripheral peripheral);
    }

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected BluetoothDevice device;
    protected int rssi = -127;
    protected byte[] scanRecord;
    protected long lastSeen;

    private BluetoothGatt gatt;
    private ConnectionCallback connectionCallback;
    private Runnable servicesCallback;
    private CharacteristicCallback readCallback;
    private CharacteristicCallback writeCallback;
    private CharacteristicCallback notifyCallback;
    private DescriptorCallback descriptorCallback;
    private PeripheralCallback rssiCallback;
    private final Handler readTimeoutHandler = new Handler(Looper.getMainLooper());

    UUPeripheral()
    {
    }

    UUPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        update(device, rssi, scanRecord);
    }

    void update(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.lastSeen = System.currentTimeMillis();
    }

    /** Connection state as the Bluetooth manager reports it. */
    ConnectionState getConnectionState(Context context)
    {
        if (device == null)
        {
            return ConnectionState.Disconnected;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        int state = manager != null ? manager.getConnectionState(device, BluetoothProfile.GATT) : BluetoothProfile.STATE_DISCONNECTED;
        switch (state)
        {
            case BluetoothProfile.STATE_CONNECTING:
                return ConnectionState.Connecting;
            case BluetoothProfile.STATE_CONNECTED:
                return ConnectionState.Connected;
            case BluetoothProfile.STATE_DISCONNECTING:
                return ConnectionState.Disconnecting;
            default:
                return ConnectionState.Disconnected;
        }
    }

    /** The peripheral's MAC address. */
    String getAddress()
    {
        return device != null ? device.getAddress() : "";
    }

    /** The advertised name. */
    String getName()
    {
        try
        {
            return device != null ? device.getName() : null;
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    /** The last RSSI. */
    int getRssi()
    {
        return rssi;
    }

    //------------------------------------------------------------------ GATT

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            ConnectionCallback callback = connectionCallback;
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                closeGatt();
            }
            if (callback != null)
            {
                callback.onConnectionChanged(UUPeripheral.this,
                        newState == BluetoothProfile.STATE_CONNECTED ? null : ErrorInfo.disconnected());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            Runnable callback = servicesCallback;
            servicesCallback = null;
            if (callback != null)
            {
                callback.run();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            CharacteristicCallback callback;
            synchronized (UUPeripheral.this)
            {
                callback = readCallback;
                readCallback = null;
            }
            readTimeoutHandler.removeCallbacksAndMessages(null);
            if (callback != null)
            {
                callback.onResult(UUPeripheral.this, characteristic, status == BluetoothGatt.GATT_SUCCESS ? null : ErrorInfo.timeout());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            CharacteristicCallback callback = writeCallback;
            writeCallback = null;
            if (callback != null)
            {
                callback.onResult(UUPeripheral.this, characteristic, status == BluetoothGatt.GATT_SUCCESS ? null : ErrorInfo.timeout());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
        {
            CharacteristicCallback callback = notifyCallback;
            if (callback != null)
            {
                callback.onResult(UUPeripheral.this, characteristic, null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            DescriptorCallback callback = descriptorCallback;
            descriptorCallback = null;
            if (callback != null)
            {
                callback.onDescriptorResult(UUPeripheral.this, descriptor, status == BluetoothGatt.GATT_SUCCESS ? null : ErrorInfo.timeout());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                rssi = value;
            }
            PeripheralCallback callback = rssiCallback;
            rssiCallback = null;
            if (callback != null)
            {
                callback.onResult(UUPeripheral.this);
            }
        }
    };

    void connect(Context context, ConnectionCallback callback)
    {
        connectionCallback = callback;
        if (device == null)
        {
            callback.onConnectionChanged(this, ErrorInfo.notConnected());
            return;
        }
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    void discoverServices(Runnable callback)
    {
        servicesCallback = callback;
        if (gatt == null || !gatt.discoverServices())
        {
            servicesCallback = null;
            callback.run();
        }
    }

    BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid)
    {
        BluetoothGattService service = gatt != null ? gatt.getService(serviceUuid) : null;
        return service != null ? service.getCharacteristic(characteristicUuid) : null;
    }

    void setNotify(BluetoothGattCharacteristic characteristic, CharacteristicCallback onChanged, DescriptorCallback callback)
    {
        notifyCallback = onChanged;
        descriptorCallback = callback;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (gatt == null || !gatt.setCharacteristicNotification(characteristic, true) || descriptor == null)
        {
            descriptorCallback = null;
            callback.onDescriptorResult(this, descriptor, gatt == null ? ErrorInfo.notConnected() : ErrorInfo.timeout());
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor))
        {
            descriptorCallback = null;
            callback.onDescriptorResult(this, descriptor, ErrorInfo.timeout());
        }
    }

    void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, CharacteristicCallback callback)
    {
        writeCallback = callback;
        characteristic.setValue(data);
        if (gatt == null || !gatt.writeCharacteristic(characteristic))
        {
            writeCallback = null;
            callback.onResult(this, characteristic, ErrorInfo.notConnected());
        }
    }

    void readCharacteristic(BluetoothGattCharacteristic characteristic, long timeout, CharacteristicCallback callback)
    {
        readTimeoutHandler.removeCallbacksAndMessages(null);
        synchronized (this)
        {
            readCallback = callback;
        }
        if (gatt == null || !gatt.readCharacteristic(characteristic))
        {
            synchronized (this)
            {
                readCallback = null;
            }
            callback.onResult(this, characteristic, ErrorInfo.notConnected());
            return;
        }
        if (timeout > 0)
        {
            final BluetoothGattCharacteristic target = characteristic;
            final CharacteristicCallback expected = callback;
            readTimeoutHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean expired;
                    synchronized (UUPeripheral.this)
                    {
                        expired = readCallback == expected;
                        if (expired)
                        {
                            readCallback = null;
                        }
                    }
                    if (expired)
                    {
                        expected.onResult(UUPeripheral.this, target, ErrorInfo.timeout());
                    }
                }
            }, timeout);
        }
    }

    void readRssi(PeripheralCallback callback)
    {
        rssiCallback = callback;
        if (gatt == null || !gatt.readRemoteRssi())
        {
            rssiCallback = null;
            callback.onResult(this);
        }
    }

    void disconnect()
    {
        if (gatt != null)
        {
            gatt.disconnect();
        }
    }

    private void closeGatt()
    {
        if (gatt != null)
        {
            gatt.close();
            gatt = null;
        }
    }
}
