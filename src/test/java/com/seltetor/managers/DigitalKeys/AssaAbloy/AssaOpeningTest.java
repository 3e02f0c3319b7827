package com.seltetor.managers.DigitalKeys.AssaAbloy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import assaserver.AssaKeyServer;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Opening a door: "Touch to Unlock" starts the SDK's BLE scan and a reader session with a stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssaReaderStandIn.class)
public class AssaOpeningTest {
    private final AssaDigitalKeysManager manager = AssaDigitalKeysManager.getInstance();
    private final AtomicReference<StartScanningStatus> result = new AtomicReference<>();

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

    /** The key a reservation's invitation personalizes on the phone (endpoint setup at the stand-in key server); its OID in hex. */
    private String personalize() throws Exception {
        AssaKeyServer keyServer = AssaKeyServer.start();
        System.setProperty("mobilekeys.endpoint.url", keyServer.getUrl());
        manager.initializeMobileKeysApi(RuntimeEnvironment.getApplication());
        keyServer.addInvitation("INV-0002");
        String oid = keyServer.issueKey("INV-0002", AssaReaderStandIn.DOOR);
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
        return oid;
    }

    @Test
    public void touchToUnlockScansAndOpensTheReaderItFinds() throws Exception {
        personalize();
        assertEquals(1, touchToUnlock(true).size());

        AssaReaderStandIn.answerScans();
        for (int i = 0; i < 100 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(result.get().isDidUnlock());
        assertEquals(AssaReaderStandIn.DOOR, result.get().getDoorName());

        // the scan goes on and meets the reader again: a new session opens it once more
        result.set(null);
        AssaReaderStandIn.advertiseAgain();
        for (int i = 0; i < 100 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(result.get() != null && result.get().isDidUnlock());
    }

    @Test
    public void aReaderTappingTheHceServiceIsAnsweredFromTheKey() throws Exception {
        String oid = personalize();
        HceService service = Robolectric.buildService(HceService.class).create().get();
        assertTrue(HexUtils.toHex(service.processCommandApdu(AssaReaderStandIn.SELECT, null)).endsWith("9000"));
        String keyDirectory = HexUtils.toHex(service.processCommandApdu(AssaReaderStandIn.GET_KEY_DIRECTORY, null));
        assertTrue(keyDirectory, keyDirectory.startsWith("FF05") && keyDirectory.contains(oid) && keyDirectory.endsWith("9000"));
    }

    @Test
    public void withBluetoothOffNoScanStarts() {
        assertTrue(touchToUnlock(false).isEmpty());
        assertNull(result.get());
    }
}
