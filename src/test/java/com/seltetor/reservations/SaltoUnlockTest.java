package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.oblevex.justinmobile.obscured.BleConnectionFactory;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.model.DigitalKey;
import com.seltetor.R;
import com.seltetor.managers.DigitalKeys.AssaAbloy.AssaReaderStandIn;
import com.seltetor.managers.DigitalKeys.Salto.SaltoDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.Salto.SaltoLockStandIn;
import com.seltetor.models.ReservationLookupData;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/**
 * Salto served: the key reply carries Salto key data and the unlock screen starts Salto's lock scan; with a lock near
 * the phone (SaltoLockStandIn, as the start's host part puts Room 412's) Touch to Unlock runs JustinBle's lock session.
 */
@Config(shadows = AssaReaderStandIn.class)
public class SaltoUnlockTest extends UnlockTestBase {

    @BeforeClass
    public static void startBackend() throws Exception {
        serving("Salto");
    }

    /** The SDK keeps process-wide singletons: each test's app is a new process; no lock is near unless the test puts one there. */
    @Before
    public void newSdk() {
        ReflectionHelpers.setStaticField(JustinBle.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getField(BleConnectionFactory.INSTANCE, "connections").clear();
        AssaReaderStandIn.devices.remove(SaltoLockStandIn.ADDRESS);
    }

    private static void lockNear(String lockNumber) {
        AssaReaderStandIn.devices.put(SaltoLockStandIn.ADDRESS, new SaltoLockStandIn(backend, lockNumber));
    }

    @Test
    public void touchToUnlockOpensTheRoomsLock() {
        lockNear(SaltoLockStandIn.LOCK_NUMBER);
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen();
        assertEquals("true", savedAttempt().get("Success"));
        assertTrue(screenTexts(), screenTexts().contains("Touch to Unlock"));
    }

    @Test
    public void aLockOfAnotherDoorRejectsTheKey() {
        lockNear("0413"); // no key was issued for its lock number: the session key does not open its handshake
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen();
        assertEquals("false", savedAttempt().get("Success"));
        assertTrue(dialogText(), dialogText().contains("Access rejected"));
    }

    @Test
    public void saltoKeyStartsTheLockScan() {
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen();
        assertTrue(screenTexts(), screenTexts().contains("Opening door 412") && screenTexts().contains("Unlocking"));
        assertEquals("Salto's BLE scan runs", 1, scans());
        assertNull(dialogText());
        // the key the SDK is handed: BER-TLV key data with the lock number and the session key
        ReservationLookupData lookup = ReflectionHelpers.getField(top(), "reservationLookup");
        assertTrue(new DigitalKey(SaltoDigitalKeysManager.getInstance().listMobileKeys(lookup).get(0).getKeyId()).isValid());
    }

    @Test
    public void bluetoothTurnedOffOnTheUnlockScreenIsReported() {
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the scan time ends: touch to unlock again
        BluetoothAdapter.getDefaultAdapter().disable();
        top().getView().findViewById(R.id.digital_key_scan_button).performClick();
        assertEquals("false", savedAttempt().get("Success"));
        assertTrue(dialogText(), dialogText().contains("403: Bluetooth Low Energy is not available or disabled"));
    }
}
