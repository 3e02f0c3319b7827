package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.brivono.fs.trframework.TRFramework;
import com.seltetor.AppStart;
import com.seltetor.R;
import com.seltetor.managers.DigitalKeys.AssaAbloy.AssaReaderStandIn;
import com.seltetor.managers.DigitalKeys.Onity.OnityDigitalKeysManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Onity served: the key reply carries the invitation the hotel backend made at the Onity key server stand-in;
 * the unlock screen authorizes with it, syncs, lists the room's key and starts the lock discovery; the room's lock
 * near the phone (the start's OnityLockStandIn) is opened by the SDK's session.
 */
@Config(shadows = AssaReaderStandIn.class)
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
    public void forgetTheKeys() throws Exception { // the framework is a static of the app; the phone's files are new for each test
        TRFramework.resetSharedFramework(RuntimeEnvironment.getApplication());
        AppStart.onityLock(backend.onity().environmentKey()); // the room's lock near the phone, as the start places it
    }

    private int authorizations() {
        return Collections.frequency(backend.onity().requests(), "GET Authorize");
    }

    @Test
    public void invitationAuthorizesSyncsAndTheRoomKeyScans() throws Exception {
        AppStart.onityLock(null); // no lock in range: the scan's time runs out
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
    public void usedInvitationIsRefusedAndTheManagerAsksForANewKey() throws Exception {
        AppStart.onityLock(null);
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

    @Test
    public void touchToUnlockOpensTheRoomsLock() {
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen();
        Map<String, String> attempt = savedAttempt();
        assertEquals(attempt.toString(), "true", attempt.get("Success"));
        assertEquals("Room 412", attempt.get("DoorName"));
        run(3000, () -> screenTexts().contains("Touch to Unlock"));
        assertTrue(screenTexts(), screenTexts().contains("Touch to Unlock\nRoom 412"));
    }

    @Test
    public void aLockOfAnotherEnvironmentIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        AppStart.onityLock(generator.generateKeyPair()); // its public key's signature does not verify with the key's environment key
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen();
        Map<String, String> attempt = savedAttempt();
        assertEquals("false", attempt.get("Success"));
        assertTrue(attempt.get("UnlockFailureReason"), attempt.get("UnlockFailureReason").contains("UnderlyingErrorCode: 0x9A31"));
    }
}
