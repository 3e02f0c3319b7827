package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.seltetor.R;
import com.seltetor.fragments.digitalKey.DigitalKeySuccessFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The unlock job: the "Opening door" screen hands the created key through DigitalKeysService to the vendor manager
 * the served config's DigitalKeyInterfaceType names (the stand-in backend's setting "vendor", as the start's
 * -Dvendor), which starts the lock search (the BLE scan under Robolectric's shadows). A subclass shadows
 * startBackend with serving(its vendor).
 */
public abstract class UnlockTestBase extends ReservationsTestBase {

    private static final String UNLOCK_ATTEMPT = "/digitalkeystracking/saveunlockattempt";
    private int attemptsBefore;

    /** Starts the stand-in backend serving this lock vendor (the setting stays for the class, as for a start). */
    protected static void serving(String vendor) throws Exception {
        System.setProperty("vendor", vendor);
        ReservationsTestBase.startBackend();
    }

    @AfterClass
    public static void servedNoMore() {
        System.clearProperty("vendor");
    }

    @Before
    public void bluetoothAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private void tap(int id) {
        top().getView().findViewById(id).performClick();
        run(5000, () -> false);
    }

    /** The guest's way to the unlock screen: lookup, disclaimer, validation code by email. */
    protected void openUnlockScreen() {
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
    protected Map<String, String> savedAttempt() {
        run(5000, () -> backend.writes(UNLOCK_ATTEMPT).size() > attemptsBefore);
        List<Map<String, String>> attempts = backend.writes(UNLOCK_ATTEMPT);
        return attempts.size() > attemptsBefore ? attempts.get(attempts.size() - 1) : null;
    }

    protected int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }
}
