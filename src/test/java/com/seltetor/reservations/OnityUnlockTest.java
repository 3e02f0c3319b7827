package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.brivono.fs.trframework.TRFramework;
import com.seltetor.R;
import com.seltetor.managers.DigitalKeys.Onity.OnityDigitalKeysManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Onity served: the key reply carries the invitation the hotel backend made at the Onity key server stand-in;
 * the unlock screen authorizes with it, syncs, lists the room's key and starts the lock discovery.
 */
public class OnityUnlockTest extends UnlockTestBase {

    private static SSLSocketFactory defaultSslFactory;

    @BeforeClass
    public static void startBackend() throws Exception {
        defaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        serving("Onity"); // with the start's host part: the phone trusts the key server's certificate
    }

    @AfterClass
    public static void trustAsBefore() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslFactory);
    }

    @After
    public void forgetTheKeys() { // the framework is a static of the app; the phone's files are new for each test
        TRFramework.resetSharedFramework(RuntimeEnvironment.getApplication());
    }

    private int authorizations() {
        return Collections.frequency(backend.onity().requests(), "GET Authorize");
    }

    @Test
    public void invitationAuthorizesSyncsAndTheRoomKeyScans() {
        BluetoothAdapter.getDefaultAdapter().enable();
        int before = authorizations();
        openUnlockScreen();
        run(15000, () -> scans() > 0);
        assertTrue(screenTexts(), screenTexts().contains("Unlocking\nRoom 412"));
        assertEquals("the lock discovery scans", 1, scans());
        assertEquals(before + 1, authorizations());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the scan time ends: touch to unlock again
        assertTrue(screenTexts(), screenTexts().contains("Touch to Unlock\nRoom 412"));
        top().getView().findViewById(R.id.digital_key_scan_button).performClick();
        run(15000, () -> scans() > 0);
        assertEquals("scans again", 1, scans());
        assertEquals("no second authorization with the used invitation", before + 1, authorizations());
    }

    @Test
    public void usedInvitationIsRefusedAndTheManagerAsksForANewKey() {
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen();
        run(15000, () -> scans() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // the phone's key store starts anew, as the manager's init does on a wrong database password; the key reply
        // the screen holds still names the invitation the key server has used
        TRFramework.resetSharedFramework(RuntimeEnvironment.getApplication());
        OnityDigitalKeysManager.getInstance().start();
        int refreshes = backend.writes("/digitalkeysreservation/refreshkey").size();
        top().getView().findViewById(R.id.digital_key_scan_button).performClick();
        run(15000, () -> scans() > 0);
        assertEquals("a new invitation from the hotel backend", refreshes + 1, backend.writes("/digitalkeysreservation/refreshkey").size());
        assertTrue(screenTexts(), screenTexts().contains("Unlocking\nRoom 412"));
        assertEquals(1, scans());
    }
}
