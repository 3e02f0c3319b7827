package com.zallania.alv2core.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Process;

import com.zallania.alv2core.data.Alv2Key;
import com.zallania.alv2core.data.Alv2KeyDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.UUID;

/** Advertising data, and an authentication from behind the serial key check up to the lock's connection. */
@RunWith(RobolectricTestRunner.class)
public class Alv2AuthTest {
    private Application app;
    private ServiceController<Alv2Service> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        bluetoothReady(app);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /** scan record: flags, the 128-bit service UUID, the lock's manufacturer data */
    static byte[] adv(UUID service, byte[] manufacturer) {
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 1 + manufacturer.length + 1);
        b.put(new byte[]{2, 1, 6});
        b.put((byte) 17).put((byte) 7);
        b.put(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        b.put((byte) manufacturer.length);
        b.put(manufacturer);
        return b.array();
    }

    static byte[] alv2(int roomType, int room, int rssiOffset) {
        return adv(SppBleService.MIWA_SPP_SV, ByteBuffer.allocate(7)
                .put((byte) 0xff).put((byte) roomType).putInt(room).put((byte) rssiOffset).array());
    }

    static byte[] alv3(int company, int roomType, int room) {
        return adv(SppBleService.MIWA_SPP_ALV3_SV, ByteBuffer.allocate(9).put((byte) 0xff)
                .put((byte) company).put((byte) (company >> 8)).put((byte) roomType).putInt(room).put((byte) -3).array());
    }

    @Test
    public void advertisingDataOfBothFormatsIsParsed() {
        SppBleService spp = Robolectric.buildService(SppBleService.class).create().get();

        AdvertisingData a = spp.getAcceptADV(alv2(0x02, 1203, 5), -60);
        assertEquals(0x02, a.pduType);
        assertEquals(1203, a.sequenceId);
        assertEquals(5, a.errorCode);
        assertFalse(a.alv3Format);

        AdvertisingData b = spp.getAcceptADV(alv3(0x0543, 0xfa, 0x01020304), -60);
        assertEquals(0xfa, b.pduType);
        assertEquals(0x01020304, b.sequenceId);
        assertEquals(-3, b.errorCode);
        assertTrue(b.alv3Format);

        assertNull(spp.getAcceptADV(alv3(0x0544, 0xfa, 7), -60));
        assertNull(spp.getAcceptADV(adv(UUID.randomUUID(), new byte[]{(byte) 0xff, 2, 0, 0, 0, 7, 0}), -60));
    }

    /** Bluetooth on, its permissions granted and a location provider on: all a scan needs. */
    static void bluetoothReady(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** stores a key for the room valid for the next hour, as the app stores one, and returns its id */
    static long storeKey(Application app, long room) {
        SQLiteDatabase db = new Alv2KeyDb(app).getWritableDatabase();
        Alv2Key key = new Alv2Key(new byte[28], new byte[48], new byte[48]);
        key.setKeyName(String.valueOf(room));
        key.setRoom(room);
        key.setCi(new Date());
        key.setCo(new Date(System.currentTimeMillis() + 3600_000L));
        long keyId = key.insert(db);
        db.close();
        return keyId;
    }

    /**
     * Begins behind the serial key check: what Alv2Service.onStartCommand does for action_auth once a
     * vendor-signed serial has passed it (the check itself is tested in EccTest), up to the running scan.
     */
    private Alv2Service scanning() {
        controller = Robolectric.buildService(Alv2Service.class).create();
        Alv2Service service = controller.get();
        ReflectionHelpers.callInstanceMethod(service, "setNotification");
        service.keyData = (BleKeyRecord) service.loadKeyData(storeKey(app, 101));
        assertNotNull(service.keyData);
        ReflectionHelpers.setField(service, "control", ReflectionHelpers.getField(service, "authControl"));
        ReflectionHelpers.setField(service, "rssiTh", -70);
        ReflectionHelpers.setField(service, "commonRssiTh", -65);
        assertTrue(service.initBt());
        assertTrue(service.scanStart(10000));
        service.conWaitTimer.cancel();   // the tests run the timeout task themselves
        return service;
    }

    @Test
    public void authenticationScansAndConnectsOnlyToTheKeysRoom() {
        Alv2Service service = scanning();

        assertEquals(SppStatus.SCAN, service.getSppStatus());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(service));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(com.zallania.alv2lib.R.string.ble_notify_title),
                n.extras.getString(Notification.EXTRA_TITLE));

        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        service.onLeScan(other, -50, alv2(0x02, 102, 0));
        assertEquals(SppStatus.SCAN, service.getSppStatus());
        assertEquals(1, service.scanResult);

        BluetoothDevice lock = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        service.onLeScan(lock, -80, alv2(0x02, 101, 0));
        assertEquals(SppStatus.SCAN, service.getSppStatus());

        service.onLeScan(lock, -50, alv2(0x02, 101, 0));
        assertEquals(SppStatus.WAIT_CONNECT, service.getSppStatus());
        assertEquals(101, service.advData.sequenceId);
        assertEquals(1, shadowOf(lock).getBluetoothGatts().size());
    }

    @Test
    public void scanTimeoutStopsAndReportsTheResultByBroadcast() {
        Alv2Service service = scanning();
        service.onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:02"), -50, alv2(0x02, 102, 0));

        service.startProc = new Date(System.currentTimeMillis() - 11000);
        new TimeoutTask(service).run();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(service));
        controller.destroy();
        controller = null;

        Intent result = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.zallania.miwasppservice.action_notify".equals(i.getAction())) result = i;
        }
        assertNotNull(result);
        assertEquals(100, result.getIntExtra("ext_notify_type", -1));
        assertEquals(250, result.getIntExtra("ext_result", -1));   // a lock was seen, not the key's
        assertEquals(Process.myPid(), result.getIntExtra("ext_pid", 0));
    }

    @Test
    public void connectTimeoutDisconnectsThenStops() {
        Alv2Service service = scanning();
        service.stopScan();
        TimeoutTask task = new TimeoutTask(service);

        service.setSppStatus(SppStatus.WAIT_CONNECT);
        service.startProc = new Date(System.currentTimeMillis() - 8000);
        task.run();
        assertEquals(SppStatus.WAIT_STOP, service.getSppStatus());

        service.startProc = new Date(System.currentTimeMillis() - 5000);
        task.run();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
