package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.seltetor.AppStart;
import com.seltetor.R;
import com.seltetor.managers.DigitalKeys.DigitalKeysService;
import com.seltetor.managers.DigitalKeys.Dormakaba.DormakabaReaderStandIn;
import com.seltetor.managers.DigitalKeys.UpdateEndpointCallback;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.KeyRevokeStatus;
import com.seltetor.utils.Utils;
import com.telmerex.mobile.sdk.GattStack;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Dormakaba served from the start: the unlock screen registers the device with the Telmerex SDK backend stand-in
 * (the hotel backend's invitation), lists the key file deployed to it and starts the SDK's BLE reader scan.
 * The stand-in's certificate is trusted through javax.net.ssl.trustStore, which the JDK's TLS reads on each SDK start
 * (Conscrypt keeps the first default trust manager of the JVM), as in SdkManagerImplTest.
 */
@Config(shadows = GattStack.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DormakabaUnlockTest extends UnlockTestBase {

    @BeforeClass
    public static void startBackend() throws Exception {
        serving("Dormakaba"); // with the start's host part: the OS trusts the stand-in's certificate
        newProcess();
    }

    @After
    public void processEnds() throws Exception {
        newProcess();
    }

    /** The SDK keeps process-wide singletons: each test's app is a new process. */
    private static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{SdkManagerImpl.class, com.telmerex.mobile.sdk.storage2.DatabaseHelper.class,
                com.telmerex.mobile.sdk.database.DatabaseHelper.class})
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
    }

    @Before
    public void sdkHost() throws Exception {
        AppStart.vendorSdkHost();
        AppStart.device = null; // no reader near the phone unless a test places one
        switchBluetooth(true);
    }

    /** Bluetooth turned on / off, as the OS announces it. */
    private static void switchBluetooth(boolean on) {
        if (on) BluetoothAdapter.getDefaultAdapter().enable();
        else BluetoothAdapter.getDefaultAdapter().disable();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private int activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    @Test
    public void invitedDeviceListsItsKeyAndScansForReaders() {
        openUnlockScreen();
        assertTrue(screenTexts(), screenTexts().contains("Opening door 412") && screenTexts().contains("Unlocking"));
        assertEquals("Room 412", DigitalKeysService.getInstance().listMobileKeys(Utils.GetExistingReservationLookup(activity)).get(0).getLabel());
        assertEquals("the SDK's BLE reader scan runs", 1, activeScans());
    }

    @Test
    public void touchToUnlockOpensTheDoorOfTheSitesReader() {
        DormakabaReaderStandIn reader = AppStart.dormakabaReader(backend.telmerexProject());
        openUnlockScreen();
        assertEquals("true", savedAttempt().get("Success"));
        assertEquals("the reader read the deployed key file", "Room 412", reader.opened);
        run(3000, () -> screenTexts().contains("Touch to Unlock"));
        assertTrue(screenTexts(), screenTexts().contains("Touch to Unlock"));
    }

    @Test
    public void readerFindingNoFileOfItsSiteIsNotReportedOpened() {
        DormakabaReaderStandIn reader = AppStart.dormakabaReader(backend.telmerexProject() + 1); // another site's reader
        openUnlockScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the SDK's connection time
        run(5000, () -> dialogText() != null);
        assertTrue(String.valueOf(dialogText()), String.valueOf(dialogText()).contains("CONNECT_TO_READER_FAILED"));
        assertEquals("false", savedAttempt().get("Success"));
        assertEquals(null, reader.opened);
    }

    @Test
    public void unknownInvitationIsRefused() {
        DigitalKeyCreateResponse key = new DigitalKeyCreateResponse();
        key.setInvitationCode("1234567"); // the backend's codes have six digits
        List<Exception> failures = new ArrayList<>();
        DigitalKeysService.getInstance().updateEndpoint(key, new UpdateEndpointCallback() {
            public void handleUpdateEndpointSuccess(KeyRevokeStatus status) { }
            public void handleMobileKeysTransactionCompleted() { }
            public void handleMobileKeysTransactionFailed(Exception e) { failures.add(e); }
        });
        run(10000, () -> !failures.isEmpty());
        assertTrue(String.valueOf(failures), failures.get(0).getMessage().contains("Wrong registration code"));
    }

    @Test
    public void bluetoothTurnedOffOnTheUnlockScreenIsReported() {
        openUnlockScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the scan time ends: touch to unlock again
        switchBluetooth(false);
        top().getView().findViewById(R.id.digital_key_scan_button).performClick();
        run(5000, () -> dialogText() != null);
        assertTrue(dialogText(), dialogText().contains("Bluetooth reader interface could not be activated"));
        assertEquals(0, activeScans());
    }
}
