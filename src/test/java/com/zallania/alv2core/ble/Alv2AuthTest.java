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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.UUID;

/** Advertising data, and an authentication started as MiwaDigitalKeysManager starts it, up to the lock's connection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignatureVerifier.class, instrumentedPackages = "com.zallania.alv2core.ble")
public class Alv2AuthTest {
    private Application app;
    private ServiceController<Alv2Service> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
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

    private Alv2ServiceStart startAuth() {
        SQLiteDatabase db = new Alv2KeyDb(app).getWritableDatabase();
        Alv2Key key = new Alv2Key(new byte[28], new byte[48], new byte[48]);
        key.setKeyName("101");
        key.setRoom(101);
        key.setCi(new Date());
        key.setCo(new Date(System.currentTimeMillis() + 3600_000L));
        long keyId = key.insert(db);
        db.close();

        Alv2ServiceStart alv2 = new Alv2ServiceStart(app, ShadowSignatureVerifier.SERIAL);
        alv2.startAuth(keyId, -70, -65, 10000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("action_auth", started.getAction());
        assertEquals(keyId, started.getLongExtra("ext_key_id", -1));
        assertEquals(Alv2Service.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(Alv2Service.class, started).create().startCommand(0, 1);
        return alv2;
    }

    @Test
    public void authenticationScansAndConnectsOnlyToTheKeysRoom() {
        startAuth();
        Alv2Service service = controller.get();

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
    public void stoppingTheScanReportsTheResultByBroadcast() {
        Alv2ServiceStart alv2 = startAuth();
        alv2.stopService();
        Intent stop = shadowOf(app).getNextStartedService();
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        controller = null;

        Intent result = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.zallania.miwasppservice.action_notify".equals(i.getAction())) result = i;
        }
        assertNotNull(result);
        assertEquals(100, result.getIntExtra("ext_notify_type", -1));
        assertEquals(252, result.getIntExtra("ext_result", -1));
        assertEquals(Process.myPid(), result.getIntExtra("ext_pid", 0));
    }

    @Test
    public void timeoutsDisconnectThenStop() {
        startAuth();
        Alv2Service service = controller.get();
        service.conWaitTimer.cancel();   // the test runs the task itself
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
