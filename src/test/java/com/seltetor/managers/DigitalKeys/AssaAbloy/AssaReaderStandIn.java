package com.seltetor.managers.DigitalKeys.AssaAbloy;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader stand-in: an ASSA ABLOY lock's reader is a device, so only its BLE part, as Robolectric's BluetoothGatt
 * shadow lets it answer (AppStart and AssaOpeningTest use it). It advertises the lock service of code 9 to the
 * phone's scans (answerScans); a GATT connection to its address offers that service, and once the phone subscribes
 * the reader selects the Seos applet through the phone, reads the key's object (GET DATA of the key directory) and
 * ends the session with the opening's result: 1 and the door's name when the card answered with the key's data.
 * The other lock stand-ins share this shadow (Robolectric keeps one per framework class): a connection to the address
 * of one of the devices is answered by it; connections to other addresses keep the plain shadow.
 */
@Implements(BluetoothGatt.class)
public class AssaReaderStandIn extends ShadowBluetoothGatt {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String DOOR = "Room 101";
    public static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0A, (byte) 0xA0, 0x00, 0x00, 0x04, 0x40, 0x00, 0x01, 0x01, 0x00, 0x01, 0x00};
    public static final byte[] GET_KEY_DIRECTORY = {0x00, (byte) 0xCB, 0x3F, (byte) 0xFF, 0x02, (byte) 0xFF, 0x05, 0x00};
    private static final UuidPair LOCK = UuidPair.forLockServiceCode(9);
    private static final Set<ScanCallback> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(LOCK.getCharacteristicUuid(),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();
    private boolean selected;

    /** Another lock stand-in near the phone, answering the GATT connections to its address. */
    public interface Device {
        /** The phone's connection has its callback: offer the device's services (addDiscoverableService) and connectLater. */
        void attach(AssaReaderStandIn gatt);

        boolean writeCharacteristic(AssaReaderStandIn gatt, BluetoothGattCharacteristic c, byte[] value);

        boolean writeDescriptor(AssaReaderStandIn gatt, BluetoothGattDescriptor descriptor, byte[] value);

        boolean readCharacteristic(AssaReaderStandIn gatt, BluetoothGattCharacteristic c);
    }

    /** The lock stand-ins near the phone by address. */
    public static final Map<String, Device> devices = new ConcurrentHashMap<>();

    /** The reader's advertisement (the lock service code's 16-bit UUID) to each phone scan it has not answered yet. */
    public static void answerScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.getBluetoothLeScanner() == null) return;
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            if (!answered.add(scan)) continue;
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(ADDRESS), 1, 1, 0, 255, 127, -40, 0,
                    ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x09, 0x00}), 0));
        }
    }

    /** The reader's advertisement once more, to each phone scan still running. */
    public static void advertiseAgain() {
        answered.clear();
        answerScans();
    }

    private boolean isReader() {
        return ADDRESS.equals(realGatt().getDevice().getAddress());
    }

    private Device device() {
        return devices.get(realGatt().getDevice().getAddress());
    }

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (device() != null) device().attach(this);
        if (!isReader()) return;
        BluetoothGattService service = new BluetoothGattService(LOCK.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        addDiscoverableService(service);
        later(this::connect);
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        return isReader() || device() != null || super.setCharacteristicNotification(c, enable);
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return device() != null ? device().writeDescriptor(this, descriptor, descriptor.getValue()) : super.writeDescriptor(descriptor);
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        return device() != null ? device().writeCharacteristic(this, c, c.getValue()) : super.writeCharacteristic(c);
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        return device() != null ? device().readCharacteristic(this, c) : super.readCharacteristic(c);
    }

    @Implementation
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        if (device() != null) return device().writeDescriptor(this, descriptor, value) ? 0 : BluetoothGatt.GATT_FAILURE;
        if (!isReader()) return super.writeDescriptor(descriptor, value);
        later(() -> send(SELECT, (byte) 0x00));
        return 0;
    }

    @Implementation
    protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] frame, int writeType) {
        if (device() != null) return device().writeCharacteristic(this, c, frame) ? 0 : BluetoothGatt.GATT_FAILURE;
        if (!isReader()) return super.writeCharacteristic(c, frame, writeType);
        answer.write(frame, 1, frame.length - 1);
        later(() -> {
            getGattCallback().onCharacteristicWrite(realGatt(), c, BluetoothGatt.GATT_SUCCESS);
            if (frame[0] != 0x00) return; // more frames of the answer follow
            byte[] card = answer.toByteArray();
            answer.reset();
            boolean ok = card.length >= 2 && card[card.length - 2] == (byte) 0x90 && card[card.length - 1] == 0;
            if (ok && !selected) {
                selected = true;
                send(GET_KEY_DIRECTORY, (byte) 0x00);
                return;
            }
            boolean opened = ok && card.length > 2; // the key's data came with 9000
            send(opened ? ("\u0001\u0000" + DOOR).getBytes() : new byte[]{0, 0}, opened ? (byte) 1 : (byte) 2);
        });
        return 0;
    }

    /** A message to the phone: 20-byte frames (0x40 more follow, 0x00 last), or an end of transmission. */
    private void send(byte[] message, byte header) {
        for (int at = 0; at < message.length || at == 0; at += 19) {
            byte[] frame = new byte[1 + Math.min(19, message.length - at)];
            frame[0] = header != 0 ? header : at + 19 < message.length ? (byte) 0x40 : 0x00;
            System.arraycopy(message, at, frame, 1, frame.length - 1);
            getGattCallback().onCharacteristicChanged(realGatt(), characteristic, frame);
            if (header != 0) break;
        }
    }

    public BluetoothGatt realGatt() {
        return ReflectionHelpers.getField(this, "realBluetoothGatt");
    }

    /** The device accepts the connection (the phone's callback hears it connected), after the current step. */
    public void connectLater() {
        later(this::connect);
    }

    public static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
