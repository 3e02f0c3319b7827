package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.digitalKey.DigitalKeySuccessFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The unlock job: the "Opening door" screen hands the created key through DigitalKeysService to the vendor manager
 * the config's DigitalKeyInterfaceType names, which starts the lock search (the BLE scan under Robolectric's shadows).
 */
public class DigitalKeyUnlockTest extends ReservationsTestBase {

    private static final int SALTO = 4;
    private static final int MIWA = 5;
    private static final String UNLOCK_ATTEMPT = "/digitalkeystracking/saveunlockattempt";
    private int attemptsBefore;
    private int servedVendor;

    @Before
    public void bluetoothAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ReflectionHelpers.setStaticField(JustinBle.class, "instance", null);
    }

    @After
    public void servedVendorAgain() { // the config outlives the test
        SingleAppConfig.getInstance().getDigitalKeyConfig().setDigitalKeyInterfaceType(servedVendor);
    }

    private void tap(int id) {
        top().getView().findViewById(id).performClick();
        run(5000, () -> false);
    }

    /** The guest's way to the unlock screen: lookup, disclaimer, validation code by email. */
    private void openUnlockScreen(int vendor) {
        servedVendor = SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyInterfaceType();
        SingleAppConfig.getInstance().getDigitalKeyConfig().setDigitalKeyInterfaceType(vendor);
        attemptsBefore = backend.writes(UNLOCK_ATTEMPT).size();
        open("/digitalKey");
        lookUp("Lee", "48213");
        tap(R.id.digital_key_disclaimer_checkbox);
        tap(R.id.digital_key_disclaimer_accept);
        tap(R.id.validate_by_email_button);
        String code = backend.writes("outbox").get(backend.writes("outbox").size() - 1).get("Code");
        ((EditText) top().getView().findViewById(R.id.enter_confirmation_code)).setText(code);
        tap(R.id.digital_key_confirm_continue_button);
        assertEquals(DigitalKeySuccessFragment.class, top().getClass());
    }

    /** The unlock attempt the app saved to the backend, or null. */
    private Map<String, String> savedAttempt() {
        run(5000, () -> backend.writes(UNLOCK_ATTEMPT).size() > attemptsBefore);
        List<Map<String, String>> attempts = backend.writes(UNLOCK_ATTEMPT);
        return attempts.size() > attemptsBefore ? attempts.get(attempts.size() - 1) : null;
    }

    private int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void saltoKeyStartsTheLockScan() {
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen(SALTO);
        assertTrue(screenTexts(), screenTexts().contains("Opening door 412") && screenTexts().contains("Unlocking"));
        assertEquals("Salto's BLE scan runs", 1, scans());
        assertNull(dialogText());
    }

    @Test
    public void bluetoothTurnedOffOnTheUnlockScreenIsReported() {
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen(SALTO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the scan time ends: touch to unlock again
        BluetoothAdapter.getDefaultAdapter().disable();
        top().getView().findViewById(R.id.digital_key_scan_button).performClick();
        assertEquals("false", savedAttempt().get("Success"));
        assertTrue(dialogText(), dialogText().contains("403: Bluetooth Low Energy is not available or disabled"));
    }

    @Test
    public void miwaWithoutASignedSerialKeyRefusesToScan() {
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen(MIWA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the scan timer ends (stopScanning)
        assertEquals("Door Not Found", savedAttempt().get("UnlockFailureReason"));
        // Miwa's licence check (FrameworkCode = signed serial key) stays in force: without it no key goes to the lock
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            assertNotEquals("no Alv2Service auth", "action_auth", started.getAction());
        assertTrue(dialogText(), dialogText().contains("We could not find door."));
    }
}
