package com.seltetor.managers.DigitalKeys.AssaAbloy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import assaserver.AssaKeyServer;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/** Opening a door: "Touch to Unlock" starts the SDK's BLE scan and a reader session with a stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssaOpeningTest.Reader.class)
public class AssaOpeningTest {
    private final AssaDigitalKeysManager manager = AssaDigitalKeysManager.getInstance();
    private final AtomicReference<StartScanningStatus> result = new AtomicReference<>();

    /**
     * The lock's reader (a device, so only its BLE part): it offers the lock service of code 9, selects the Seos
     * applet through the phone, and ends the session with the opening's result (1 and the door's name when the card
     * answered 9000).
     */
    @Implements(BluetoothGatt.class)
    public static class Reader extends ShadowBluetoothGatt {
        private static final UuidPair LOCK = UuidPair.forLockServiceCode(9);
        private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0A, (byte) 0xA0, 0x00, 0x00, 0x04, 0x40, 0x00, 0x01, 0x01, 0x00, 0x01, 0x00};
        private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(LOCK.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        private final ByteArrayOutputStream answer = new ByteArrayOutputStream();

        @Override
        public void setGattCallback(BluetoothGattCallback callback) {
            super.setGattCallback(callback);
            BluetoothGattService service = new BluetoothGattService(LOCK.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            addDiscoverableService(service);
            later(this::connect);
        }

        @Implementation
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
            return true;
        }

        @Implementation
        protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
            later(() -> send(SELECT, (byte) 0x00));
            return 0;
        }

        @Implementation
        protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] frame, int writeType) {
            answer.write(frame, 1, frame.length - 1);
            later(() -> {
                getGattCallback().onCharacteristicWrite(realGatt(), c, BluetoothGatt.GATT_SUCCESS);
                if (frame[0] != 0x00) return; // more frames of the answer follow
                byte[] card = answer.toByteArray();
                boolean opened = card.length >= 2 && card[card.length - 2] == (byte) 0x90 && card[card.length - 1] == 0;
                send(opened ? "\u0001\u0000Room 101".getBytes() : new byte[]{0, 0}, opened ? (byte) 1 : (byte) 2);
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

        private BluetoothGatt realGatt() {
            return ReflectionHelpers.getField(this, "realBluetoothGatt");
        }

        private static void later(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Before
    public void initialize() {
        androidkeystore.AndroidKeyStoreProvider.install();
        manager.initializeMobileKeysApi(RuntimeEnvironment.getApplication());
    }

    /** Touch to Unlock as the unlock screen calls it; the system then starts the SDK's scanning service. */
    private Set<ScanCallback> touchToUnlock(boolean bluetoothOn) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        manager.startScanning(result::set);
        Robolectric.buildService(BleScanService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void touchToUnlockScansAndOpensTheReaderItFinds() throws Exception {
        Set<ScanCallback> scans = touchToUnlock(true);
        assertEquals(1, scans.size());

        byte[] advertisement = {3, 0x03, 0x09, 0x00}; // the lock service code's 16-bit UUID
        scans.iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), 1, 1, 0, 255, 127, -40, 0,
                ScanRecord.parseFromBytes(advertisement), 0));
        for (int i = 0; i < 100 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(result.get().isDidUnlock());
        assertEquals("Room 101", result.get().getDoorName());
    }

    @Test
    public void aReaderTappingTheHceServiceIsAnsweredFromTheKey() throws Exception {
        AssaKeyServer keyServer = AssaKeyServer.start(); // the key a reservation's invitation personalizes
        System.setProperty("mobilekeys.endpoint.url", keyServer.getUrl());
        manager.initializeMobileKeysApi(RuntimeEnvironment.getApplication());
        keyServer.addInvitation("INV-0002");
        keyServer.issueKey("INV-0002");
        AtomicReference<Object> setup = new AtomicReference<>();
        manager.setupEndpoint("INV-0002", new MobileKeysCallback() {
            public void handleMobileKeysTransactionCompleted() { setup.set("completed"); }
            public void handleMobileKeysTransactionFailed(MobileKeysException e) { setup.set(e); }
        });
        for (int i = 0; i < 250 && setup.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.clearProperty("mobilekeys.endpoint.url");
        keyServer.stop();
        assertEquals("completed", setup.get());

        HceService service = Robolectric.buildService(HceService.class).create().get();
        byte[] selected = service.processCommandApdu(Reader.SELECT, null);
        assertEquals("9000", HexUtils.toHex(Arrays.copyOfRange(selected, selected.length - 2, selected.length)));
    }

    @Test
    public void withBluetoothOffNoScanStarts() {
        assertTrue(touchToUnlock(false).isEmpty());
        assertNull(result.get());
    }
}
