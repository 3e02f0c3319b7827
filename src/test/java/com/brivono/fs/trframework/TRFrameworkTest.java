package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Method;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import onityserver.OnityServer;

/**
 * The Onity SDK through its facade TRFramework, against the stand-in sync server (stubs/onityserver):
 * authorization code, sync and the authorized devices, the BLE discovery, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TRFrameworkTest
{
    private static final long DEVICE_SERIAL = 0x1234;
    private static final long KEY_SERIAL = 4711;

    private Application context;
    private OnityServer server;
    private SSLSocketFactory defaultSslFactory;
    private TRFramework framework;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        // Android's own provider set has AES/CBC/ZeroBytePadding (Bouncy Castle); the JVM's has not.
        Security.addProvider(new BouncyCastleProvider());
        server = OnityServer.start();
        defaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        Bundle metaData = new Bundle();
        metaData.putString(TRFramework.CLIENT_KEY_META_DATA, server.clientKeyHex());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        assertNull(TRFramework.initFramework(context, "frameworkCode"));
        framework = TRFramework.sharedInstance();
    }

    @After
    public void tearDown()
    {
        TRFramework.resetSharedFramework(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslFactory);
        server.stop();
    }

    private TRError authorize(String code) throws Exception
    {
        AtomicReference<TRError> result = new AtomicReference<>();
        boolean[] done = new boolean[1];
        framework.setAuthorizationCode(code, server.host(), "1234", error -> {
            result.set(error);
            done[0] = true;
        });
        long until = System.currentTimeMillis() + 30000;
        while (!done[0] && System.currentTimeMillis() < until)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("sync did not finish", done[0]);
        return result.get();
    }

    private ArrayList<TRDevice> authorizedDevices()
    {
        List<ArrayList<TRDevice>> result = new ArrayList<>();
        framework.listAuthorizedDevices((devices, error) -> {
            assertNull(error);
            result.add(devices);
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result.get(0);
    }

    private String invitationWithOneDevice(long start, long end)
    {
        String code = server.addInvitation(KEY_SERIAL);
        server.addDeviceKey(code, DEVICE_SERIAL, "Room 101", "First floor", start, end);
        return code;
    }

    @Test
    public void authorizationCodeSyncsTheKeysOfTheAuthorizedDevices() throws Exception
    {
        long start = (System.currentTimeMillis() / 1000 - 3600) * 1000;
        long end = start + TimeUnit.DAYS.toMillis(2);
        String code = invitationWithOneDevice(start, end);

        assertNull(authorize(code));

        assertEquals(String.valueOf(KEY_SERIAL), framework.getLocalDeviceSerialNumber());
        assertEquals(server.host(), framework.getSyncUrl());
        ArrayList<TRDevice> devices = authorizedDevices();
        assertEquals(1, devices.size());
        TRDevice device = devices.get(0);
        assertEquals("Room 101", device.getDeviceName());
        assertEquals("First floor", device.getDeviceDescription());
        assertEquals(String.valueOf(DEVICE_SERIAL), device.getSerialNumber());
        assertEquals(Long.valueOf(start), device.getAccessStartDate());
        assertEquals(Long.valueOf(end), device.getAccessEndDate());
        List<String> requests = server.requests();
        assertEquals("GET Authorize", requests.get(0));
        assertEquals("GET CookieSet", requests.get(requests.size() - 1));

        // A second code is refused while this one is in force; removing the authorization forgets the keys.
        assertEquals(TRFrameworkError.TRFrameworkErrorAlreadyAuthorized, authorize(invitationWithOneDevice(start, end)).getErrorCode());
        framework.removeAuthorizations(null);
        assertTrue(authorizedDevices().isEmpty());
        assertNull(framework.getLocalDeviceSerialNumber());
    }

    @Test
    public void refusedAndMalformedCodesLeaveThePhoneUnauthorized() throws Exception
    {
        TRError refused = authorize("ABCDEFGHIJKLMNOP");
        assertEquals(TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated, refused.getErrorCode());
        assertNull(framework.getLocalDeviceSerialNumber());

        assertEquals(TRFrameworkError.TRFrameworkErrorInvalidAuthCode, authorize("0189").getErrorCode());

        // A valid code authorizes afterwards.
        assertNull(authorize(invitationWithOneDevice(0, System.currentTimeMillis() + 100000)));
        assertEquals(1, authorizedDevices().size());
    }

    @Test
    public void serverErrorDuringTheKeyDownloadIsReported() throws Exception
    {
        String code = invitationWithOneDevice(0, System.currentTimeMillis() + 100000);
        server.failNext("CookieSet", 500);

        TRError error = authorize(code);

        assertNotNull(error);
        assertEquals("500", error.getAdditionalInfo().get("HTTPStatusCode"));
        assertTrue(authorizedDevices().isEmpty());
    }

    @Test
    public void openingNeedsTheDeviceFromADiscovery() throws Exception
    {
        assertNull(authorize(invitationWithOneDevice(0, System.currentTimeMillis() + 100000)));
        TRDevice listed = authorizedDevices().get(0);
        List<DKPrimaryOpenResponse> responses = new ArrayList<>();

        framework.primaryOpen(new DKPrimaryOpenRequest(listed, DKOperationAuthentication.userPin("1234"), false), responses::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TRFrameworkError.TRFrameworkErrorInvalidParam, responses.get(0).getError().getErrorCode());
        assertEquals(listed, responses.get(0).getDevice());
    }

    // Service data of the broker advertisement (see BrokerPeripheral): full beacon, new broker, ECC.
    private static byte[] advertisement(long serial)
    {
        return new byte[]{
                2, 0x01, 0x06,
                16, 0x16, (byte) 0xA7, (byte) 0xFE,
                0x07, 0x00,
                (byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial,
                0x43, 0x60, 0x00,
                0x00, 0x00, 0x1A, 0x2B};
    }

    private static ScanRecord scanRecord(byte[] bytes) throws Exception
    {
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        return (ScanRecord) parse.invoke(null, (Object) bytes);
    }

    @Test
    public void discoveryScansForBrokersAndReportsTheAuthorizedOne() throws Exception
    {
        assertNull(authorize(invitationWithOneDevice(0, System.currentTimeMillis() + 100000)));
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();

        List<String> events = new ArrayList<>();
        List<ArrayList<TRDevice>> nearby = new ArrayList<>();
        TRDiscoveryRequest discovery = TRDiscoveryRequest.discoveryRequest();
        discovery.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate()
        {
            @Override
            public void discoveryStarted()
            {
                events.add("started");
            }

            @Override
            public void discoveryEnded()
            {
                events.add("ended");
            }

            @Override
            public void nearbyDevicesChanged(ArrayList<TRDevice> devices)
            {
                nearby.add(devices);
            }

            @Override
            public void discoveryError(boolean fatal, TRError error)
            {
                events.add("error " + error.getErrorCode());
            }
        });
        framework.startDiscovery(discovery);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowBluetoothLeScanner leScanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, leScanner.getActiveScans().size());
        assertEquals("[started]", events.toString());
        ScanCallback callback = leScanner.getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), scanRecord(advertisement(0x9999)), -50, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), scanRecord(advertisement(DEVICE_SERIAL)), -50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        ArrayList<TRDevice> devices = nearby.get(nearby.size() - 1);
        assertEquals(1, devices.size());
        assertEquals("Room 101", devices.get(0).getDeviceName());
        assertEquals(Integer.valueOf(-50), devices.get(0).getLastRssiValue());

        framework.stopDiscovery();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(leScanner.getActiveScans().isEmpty());
        assertEquals("[started, ended]", events.toString());
        assertNull(framework.getActiveDiscovery());
    }

    @Test
    public void discoveryReportsBluetoothOffAndNeedsAnAuthorization() throws Exception
    {
        List<TRError> errors = new ArrayList<>();
        TRDiscoveryRequest discovery = TRDiscoveryRequest.discoveryRequest();
        discovery.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate()
        {
            @Override
            public void discoveryStarted()
            {
            }

            @Override
            public void discoveryEnded()
            {
            }

            @Override
            public void nearbyDevicesChanged(ArrayList<TRDevice> devices)
            {
            }

            @Override
            public void discoveryError(boolean fatal, TRError error)
            {
                assertTrue(fatal);
                errors.add(error);
            }
        });
        framework.startDiscovery(discovery);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TRFrameworkError.TRFrameworkErrorApiNotInitialized, errors.get(0).getErrorCode());

        assertNull(authorize(invitationWithOneDevice(0, System.currentTimeMillis() + 100000)));
        ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().disable();
        framework.startDiscovery(discovery);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TRFrameworkError.TRFrameworkErrorBTLEOff, errors.get(1).getErrorCode());
        assertNull(framework.getActiveDiscovery());
    }

    @Test
    public void aTunnelledLegacyReplyIsReadAsTheEccResponse()
    {
        byte[] body = NextGenProtocol.ProcessLegacyDeviceResponseInEccMode.newBuilder()
                .setLegacyResponse(com.google.protobuf.ByteString.copyFrom(new byte[]{1, 2, 3})).build().toByteArray();
        Object reply = ProtobufUtils.parseRawMessage(NextGenProtocol.TypeMsg.ProcessLegacyDeviceResponseTypeMsg.getNumber(), body);
        assertTrue(reply instanceof NextGenProtocol.ProcessLegacyDeviceResponseInEccMode);
    }
}
