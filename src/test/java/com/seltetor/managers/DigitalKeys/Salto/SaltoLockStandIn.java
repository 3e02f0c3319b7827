package com.seltetor.managers.DigitalKeys.Salto;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.seltetor.managers.DigitalKeys.AssaAbloy.AssaReaderStandIn;
import com.seltetor.stubbackend.StubBackend;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The lock stand-in: a Salto lock is a device, so only its BLE part, answering the phone's GATT connections to its
 * address through the shared BluetoothGatt shadow (AssaReaderStandIn.devices). Used by AppStart and SaltoUnlockTest.
 * It advertises the JustIN service (B6E60001) to the phone's scans and offers it with its read/notify (B6E60002) and
 * write (B6E60003) characteristics; the protocol version read is answered with 0200, the stack that uses the key's
 * session key. Once the phone subscribes the lock opens the secure session (SSP: step 1, the phone's random B under the
 * session key; step 2, A and B rotated) with a session key the hotel's system issued for its lock number (as the lock
 * is programmed: StubBackend.saltoSessionKeys), ends it with its opening result (CLOSE: 0x00 opened; 0x10 rejected
 * when none of its keys opens the phone's step 1, a key not for this lock) and disconnects.
 */
public class SaltoLockStandIn implements AssaReaderStandIn.Device {
    public static final String ADDRESS = "00:11:22:33:44:66";
    public static final String LOCK_NUMBER = "0412"; // Room 412's lock (DoorLockNumber in backend-data.json)
    private static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    private static final Set<ScanCallback> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final StubBackend backend;
    private final String lockNumber;
    private final SecureRandom random = new SecureRandom();
    private BluetoothGattCharacteristic notify;
    private byte[] key, iv, randomA, randomB;
    private int step;

    public SaltoLockStandIn(StubBackend backend, String lockNumber) {
        this.backend = backend;
        this.lockNumber = lockNumber;
    }

    /** The lock near the phone (in AssaReaderStandIn.devices) advertises its service to each phone scan it has not answered yet. */
    public static void answerScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!(AssaReaderStandIn.devices.get(ADDRESS) instanceof SaltoLockStandIn) || adapter.getBluetoothLeScanner() == null) return;
        ByteBuffer record = ByteBuffer.allocate(24).put(new byte[]{2, 0x01, 0x06, 17, 0x07}); // flags, complete 128-bit UUID (little endian)
        byte[] uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits()).putLong(SERVICE.getLeastSignificantBits()).array();
        for (int i = 15; i >= 0; i--) record.put(uuid[i]);
        record.put(new byte[]{2, 0x0A, 0}); // TX power 0
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            if (!answered.add(scan)) continue;
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(ADDRESS), 1, 1, 0, 255, 0, -40, 0,
                    ScanRecord.parseFromBytes(record.array()), 0));
        }
    }

    @Override
    public void attach(AssaReaderStandIn gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        gatt.addDiscoverableService(service);
        gatt.connectLater();
    }

    /** The protocol version: header 01, version 0200 (little endian). */
    @Override
    public boolean readCharacteristic(AssaReaderStandIn gatt, BluetoothGattCharacteristic c) {
        byte[] version = {0x01, 0x00, 0x02};
        c.setValue(version);
        AssaReaderStandIn.later(() -> gatt.getGattCallback().onCharacteristicRead(gatt.realGatt(), c, version, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /** The phone subscribes: the session begins with SSP's open session, step 1 (a plain control packet). */
    @Override
    public boolean writeDescriptor(AssaReaderStandIn gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        step = 0;
        iv = new byte[16];
        AssaReaderStandIn.later(() -> {
            gatt.getGattCallback().onDescriptorWrite(gatt.realGatt(), descriptor, BluetoothGatt.GATT_SUCCESS);
            send(gatt, new byte[]{0x01, 0x01});
        });
        return true;
    }

    @Override
    public boolean writeCharacteristic(AssaReaderStandIn gatt, BluetoothGattCharacteristic c, byte[] frame) {
        AssaReaderStandIn.later(() -> {
            gatt.getGattCallback().onCharacteristicWrite(gatt.realGatt(), c, BluetoothGatt.GATT_SUCCESS);
            answer(gatt, frame);
        });
        return true;
    }

    /** The lock's next step on the phone's answer. */
    private void answer(AssaReaderStandIn gatt, byte[] frame) {
        switch (step++) {
            case 0: // step 1's answer: random B under the session key; the key is this lock's when the content and its CRC check
                byte[] start = iv;
                for (byte[] candidate : backend.saltoSessionKeys(lockNumber)) {
                    iv = start;
                    key = candidate;
                    byte[] content = open(frame);
                    if (content != null && content.length == 17 && content[0] == 0x01) {
                        randomB = Arrays.copyOfRange(content, 1, 17);
                        randomA = new byte[16];
                        random.nextBytes(randomA);
                        seal(gatt, 0x03, concat(new byte[]{0x02}, randomA, rotateRight(randomB)));
                        return;
                    }
                }
                step = 2;
                send(gatt, new byte[]{0x00, 0x01, 0x10}); // plain CLOSE: rejected, a key not for this lock
                return;
            case 1: // step 2's answer: A rotated; the session continues under the key made of A and B, the lock opens
                byte[] content = open(frame);
                if (content == null || !Arrays.equals(content, concat(new byte[]{0x02}, rotateRight(randomA)))) {
                    send(gatt, new byte[]{0x01, 0x00}); // SSP error
                    return;
                }
                key = concat(Arrays.copyOf(randomA, 4), Arrays.copyOf(randomB, 4), Arrays.copyOfRange(randomA, 12, 16), Arrays.copyOfRange(randomB, 12, 16));
                seal(gatt, 0x02, new byte[]{0x01, 0x00}); // CLOSE in the session: opened
                return;
            default: // the answer to CLOSE: the lock drops the connection
                gatt.getGattCallback().onConnectionStateChange(gatt.realGatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** A packet to the phone, notified on the read characteristic. */
    private void send(AssaReaderStandIn gatt, byte[] packet) {
        notify.setValue(packet);
        gatt.getGattCallback().onCharacteristicChanged(gatt.realGatt(), notify, packet);
    }

    /** An encrypted packet: header, then AES-CBC of content, CRC and 0x80 padding (the IV chained over the packets). */
    private void seal(AssaReaderStandIn gatt, int header, byte[] content) {
        byte[] plain = concat(content, crc(content));
        byte[] padded = Arrays.copyOf(plain, (plain.length / 16 + 1) * 16);
        padded[plain.length] = (byte) 0x80;
        send(gatt, concat(new byte[]{(byte) header}, aes(Cipher.ENCRYPT_MODE, padded)));
    }

    /** The content of an encrypted packet from the phone, or null when it does not decrypt to a content with its CRC. */
    private byte[] open(byte[] frame) {
        if (frame.length < 17 || (frame.length - 1) % 16 != 0) return null;
        byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 1, frame.length));
        int end = plain.length - 1;
        while (end >= 0 && plain[end] == 0) end--;
        if (end < 2 || plain[end] != (byte) 0x80) return null;
        byte[] content = Arrays.copyOf(plain, end - 2);
        return Arrays.equals(crc(content), Arrays.copyOfRange(plain, end - 2, end)) ? content : null;
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] out = cipher.doFinal(data);
            iv = Arrays.copyOfRange(mode == Cipher.ENCRYPT_MODE ? out : data, data.length - 16, data.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SSP's CRC-16 (initial value 0x6363), low byte first. */
    private static byte[] crc(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            int q = (crc ^ b) & 0x0f;
            crc = (crc >> 4) ^ q * 0x1081;
            q = (crc ^ (b >> 4)) & 0x0f;
            crc = (crc >> 4) ^ q * 0x1081;
        }
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }

    private static byte[] rotateRight(byte[] data) {
        return concat(new byte[]{data[data.length - 1]}, Arrays.copyOf(data, data.length - 1));
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer out = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) out.put(part);
        return out.array();
    }
}
