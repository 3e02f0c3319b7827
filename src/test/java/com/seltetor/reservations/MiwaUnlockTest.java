package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Miwa served: its serial key (FrameworkCode) is not signed by the vendor, so the SDK's licence check refuses it. */
public class MiwaUnlockTest extends UnlockTestBase {

    @BeforeClass
    public static void startBackend() throws Exception {
        serving("Miwa");
    }

    @Test
    public void miwaWithoutASignedSerialKeyRefusesToScan() {
        BluetoothAdapter.getDefaultAdapter().enable();
        openUnlockScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the scan timer ends (stopScanning)
        assertEquals("Door Not Found", savedAttempt().get("UnlockFailureReason"));
        // the licence check stays in force: without a vendor-signed serial no key goes to the lock
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            assertNotEquals("no Alv2Service auth", "action_auth", started.getAction());
        assertTrue(dialogText(), dialogText().contains("We could not find door."));
    }
}
