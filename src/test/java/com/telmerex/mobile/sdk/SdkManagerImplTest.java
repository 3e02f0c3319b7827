package com.telmerex.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.SdkException;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.AddressingMode;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.NeonSubFile;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.SdkErrorReason;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.config.ErrorCode;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import telmerexbackend.TelmerexBackend;

/**
 * The SDK's jobs through its facade SdkManagerImpl.getInstance(Context), against the stand-in
 * backend stubs/telmerexbackend (HTTPS on 127.0.0.1; its certificate is trusted through
 * javax.net.ssl.trustStore, so the JDK's TLS is used instead of Conscrypt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattStack.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SdkManagerImplTest {
    private TelmerexBackend backend;
    private TelmerexMobileSdkManager sdk;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<SdkStatus> statuses = new CopyOnWriteArrayList<>();

    private final BackendEventListener backendEvents = new BackendEventListener() {
        public void backendSynchronizeStartEvent() { events.add("syncStart"); }
        public void backendSynchronizeDoneEvent(SdkStatus s) { record("syncDone", s); }
        public void backendUnregisteredEvent(SdkStatus s) { record("unregistered", s); }
        public void backendRegistrationInitializedEvent(SdkStatus s) { record("initialized", s); }
        public void backendRegistrationFinishedEvent(SdkStatus s) { record("finished", s); }
    };

    private final NeonFileEventListener fileEvents = new NeonFileEventListener() {
        public void backendRequestAddNeonFileDoneEvent(SdkStatus s) { record("addDone", s); }
        public void backendNeonFileChangedEvent(NeonFile f) { events.add("changed"); }
        public void backendRequestRemoveNeonFileDoneEvent(SdkStatus s) { record("removeDone", s); }
        public void readerReadNeonFileEvent(NeonFile f, RfInterface i) { }
        public void readerWriteNeonFileEvent(NeonFile f, RfInterface i) { }
        public void readerReadNeonSubFileEvent(NeonSubFile s, NeonFile f, RfInterface i) { }
        public void readerWriteNeonSubFileEvent(NeonSubFile s, NeonFile f, RfInterface i) { }
    };

    private void record(String name, SdkStatus status) {
        statuses.add(status);
        events.add(name + (status.isSuccess() ? " ok" : " failed"));
    }

    @Before
    public void setUp() throws Exception {
        // the SDK keeps process-wide singletons (facade, SQLite helpers): each test starts a fresh "process"
        for (Class<?> type : new Class<?>[]{SdkManagerImpl.class, com.telmerex.mobile.sdk.storage2.DatabaseHelper.class,
                com.telmerex.mobile.sdk.database.DatabaseHelper.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        backend = TelmerexBackend.start();
        backend.addApp("demo-app", "demo-secret");
        backend.addFileDefinition(7, "front-door");
        System.setProperty("javax.net.ssl.trustStore",
                backend.writeTrustStore(File.createTempFile("telmerex", ".jks")).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        sdk = SdkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void await(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS); // the time waited passes for the SDK too
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out, events: " + events + " " + statuses, done.getAsBoolean());
    }

    /** Starts the SDK against the stub backend and registers it with the code the backend "sent". */
    private String startAndRegister() throws Exception {
        sdk.registerForBackendEvents(backendEvents);
        sdk.registerForNeonFileEvents(fileEvents);
        sdk.start(42, "demo-app", backend.getBaseUrl(), "demo-secret");
        sdk.setCertificatePinningActive(false);
        sdk.initiateRegistrationWithBackend("Demo Hotel", LcConfirmationMethod.EMAIL);
        await("initialized ok");
        String instanceId = backend.getInstanceIds().get(0);
        sdk.registerWithBackendRegistrationCode(backend.getRegistrationCode(instanceId));
        await("finished ok");
        return instanceId;
    }

    private void synchronize() throws InterruptedException {
        events.clear();
        sdk.synchronizeWithBackend();
        await(() -> events.contains("syncDone ok") || events.contains("syncDone failed"));
        assertTrue(events.toString(), events.contains("syncDone ok"));
    }

    @Test
    public void registerSynchronizeAndListNeonFiles() throws Exception {
        startAndRegister();
        assertTrue(sdk.isStarted());
        assertTrue(sdk.isRegisteredToBackend());

        synchronize();

        List files = sdk.getAllNeonFiles();
        assertEquals(1, files.size());
        NeonFile offered = (NeonFile) files.get(0);
        assertEquals("front-door", offered.getFileDefinitionName());
        assertEquals(7, offered.getLcProjectId());
        assertEquals(NeonFileState.AVAILABLE, offered.getFileState());
    }

    @Test
    public void addActivateAndRemoveNeonFile() throws Exception {
        startAndRegister();
        synchronize();
        NeonFile offered = (NeonFile) sdk.getAllNeonFiles().get(0);

        sdk.requestAddNeonFile(offered);
        await("addDone ok");
        synchronize();
        List deployed = sdk.getAllNeonFilesWithState(NeonFileState.DEPLOYED);
        assertEquals(1, deployed.size());
        NeonFile file = (NeonFile) deployed.get(0);
        assertTrue(file.hasFileId());
        assertEquals(0, sdk.getAllNeonFilesWithState(NeonFileState.AVAILABLE).size());

        sdk.setNeonFileActive(file, true);
        assertTrue(((NeonFile) sdk.getAllNeonFilesWithState(NeonFileState.DEPLOYED).get(0)).isActivated());
        sdk.setNeonFileActive(file, false);
        assertFalse(((NeonFile) sdk.getAllNeonFilesWithState(NeonFileState.DEPLOYED).get(0)).isActivated());

        sdk.requestRemoveNeonFile(file);
        await("removeDone ok");
        synchronize();
        assertEquals(0, sdk.getAllNeonFilesWithState(NeonFileState.DEPLOYED).size());
    }

    @Test
    public void lcMessagesAreQueuedAndSentOnSynchronize() throws Exception {
        String instanceId = startAndRegister();
        sdk.sendLcMessageToBackendMobileApp(new byte[]{1, 2, 3});
        assertEquals(1, sdk.getNumberOfLcMessagesToBackend());

        synchronize();
        await(() -> backend.getLcMessages(instanceId).size() == 1);
        assertEquals(0, sdk.getNumberOfLcMessagesToBackend());
    }

    @Test
    public void unregisteredListenerGetsNoEvents() throws Exception {
        startAndRegister();
        sdk.unregisterForBackendEvents(backendEvents);
        events.clear();
        sdk.synchronizeWithBackend();
        Thread.sleep(500);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.toString(), events.contains("syncDone ok"));

        sdk.registerForBackendEvents(backendEvents);
        sdk.unregisterWithBackend();
        await("unregistered ok");
        assertFalse(sdk.isRegisteredToBackend());
    }

    @Test
    public void backendRefusesWrongRegistrationCode() throws Exception {
        sdk.registerForBackendEvents(backendEvents);
        sdk.start(42, "demo-app", backend.getBaseUrl(), "demo-secret");
        sdk.setCertificatePinningActive(false);
        sdk.initiateRegistrationWithBackend("Demo Hotel", LcConfirmationMethod.SMS);
        await("initialized ok");
        statuses.clear();
        sdk.registerWithBackendRegistrationCode("not-the-code");
        await("finished failed");
        SdkErrorReason reason = statuses.get(0).getReason();
        assertEquals(SdkErrorReason.Type.BACKEND_ERROR, reason.getReasonType());
        assertEquals(TelmerexBackend.WRONG_REGISTRATION_CODE, reason.getErrorCode());
        assertFalse(sdk.isRegisteredToBackend());
    }

    @Test
    public void pinnedCertificatesRejectAnUnknownBackend() throws Exception {
        sdk.registerForBackendEvents(backendEvents);
        sdk.start(42, "demo-app", backend.getBaseUrl(), "demo-secret");
        assertTrue(sdk.isCertificatePinningActive());
        sdk.initiateRegistrationWithBackend("Demo Hotel", LcConfirmationMethod.EMAIL);
        await("initialized failed");
        assertTrue(backend.getInstanceIds().isEmpty());
    }

    @Test
    public void unknownNeonFileIsReported() throws Exception {
        startAndRegister();
        synchronize();
        NeonFile offered = (NeonFile) sdk.getAllNeonFiles().get(0);
        sdk.requestAddNeonFile(offered);
        await("addDone ok");
        events.clear();
        sdk.requestAddNeonFile(offered);
        await("addDone failed");
        try {
            sdk.setNeonFileActive(offered, true);
            fail("file is not deployed");
        } catch (SdkException e) {
            assertEquals(SdkErrorReason.SdkError.NEON_FILE_IN_WRONG_STATE, e.getStatus().getReason().getSdkErrorCode());
        }
    }

    @Test
    public void callsBeforeStartAreRefused() throws Exception {
        try {
            sdk.getAllNeonFiles();
            fail("SDK is not started");
        } catch (SdkException e) {
            assertNotNull(e.getStatus());
            assertEquals(SdkErrorReason.SdkError.NOT_STARTED, e.getStatus().getReason().getSdkErrorCode());
        }
        sdk.registerForBackendEvents(backendEvents);
        sdk.synchronizeWithBackend();
        await("syncDone failed");
    }

    @Test
    public void rfInterfacesFollowTheHardware() throws Exception {
        android.bluetooth.BluetoothManager bluetooth = (android.bluetooth.BluetoothManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.BLUETOOTH_SERVICE);
        Shadows.shadowOf(bluetooth.getAdapter()).setEnabled(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        sdk.registerForSdkEvents(new SdkEventListener() {
            public void rfInterfaceChangeEvent(RfInterface i, RfInterfaceState state) { events.add(i + " " + state); }
            public void rfInterfaceActivatedEvent(long id, AddressingMode mode, RfInterface i) { events.add(i + " activated"); }
            public void rfInterfaceDeactivatedEvent(long id, AddressingMode mode, RfInterface i) { events.add(i + " deactivated"); }
        });
        startAndRegister();
        await("BLE_PERIPHERAL HARDWARE_ENABLED");
        assertTrue(sdk.isRfInterfaceHardwareEnabled(RfInterface.BLE_PERIPHERAL));
        assertTrue(sdk.isRfInterfaceHardwareEnabled(RfInterface.BLE_CENTRAL));
        sdk.setRfInterfaceActive(RfInterface.BLE_PERIPHERAL, true);

        assertFalse(sdk.isRfInterfaceHardwareEnabled(RfInterface.NFC_HCE));
        assertFalse(sdk.isRfInterfaceHardwareSupported(RfInterface.NFC_HCE)); // answered, not thrown, while HCE is off
        try {
            sdk.setRfInterfaceActive(RfInterface.NFC_HCE, true);
            fail("no NFC hardware");
        } catch (SdkException e) {
            assertEquals(SdkErrorReason.SdkError.RF_INTERFACE_NOT_HW_ENABLED, e.getStatus().getReason().getSdkErrorCode());
        }
    }
    // ---- BLE jobs on Robolectric's Bluetooth shadows; GattStack plays the phone's stack where the shadow has no answer.

    private final List<ReaderFoundReport> reports = new CopyOnWriteArrayList<>();

    private BluetoothAdapter startWithBluetooth(boolean on) throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(on);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        sdk.registerForSdkEvents(new SdkEventListener() {
            public void rfInterfaceChangeEvent(RfInterface i, RfInterfaceState state) { events.add(i + " " + state); }
            public void rfInterfaceActivatedEvent(long id, AddressingMode mode, RfInterface i) { events.add(i + " activated"); }
            public void rfInterfaceDeactivatedEvent(long id, AddressingMode mode, RfInterface i) { events.add(i + " deactivated"); }
        });
        sdk.registerForReaderEvents(new ReaderEventListener() {
            public void readerConnectEvent(long id, AddressingMode mode, int rate, UUID reader, RfInterface i) { }
            public void readerConnectFailedEvent(SdkStatus s, UUID reader, RfInterface i) { record("connect", s); }
            public void readerDisconnectEvent(UUID reader, RfInterface i) { }
            public void readerReceivedReaderFoundReportEvent(ReaderFoundReport report) { reports.add(report); }
        });
        startAndRegister();
        return adapter;
    }

    private void switchBluetooth(BluetoothAdapter adapter, boolean on) {
        Shadows.shadowOf(adapter).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void switchOn(RfInterface rf, boolean on) throws Exception {
        sdk.setRfInterfaceActive(rf, on);
        await(rf + (on ? " activated" : " deactivated"));
        await(rf + (on ? " ACTIVATED" : " DEACTIVATED"));
        assertEquals(on, sdk.isRfInterfaceActive(rf));
        events.clear();
    }

    private SdkErrorReason lastReason() {
        return statuses.get(statuses.size() - 1).getReason();
    }

    @Test
    public void blePeripheralAdvertisesWhileActive() throws Exception {
        BluetoothAdapter adapter = startWithBluetooth(true);
        assertTrue(sdk.isRfInterfaceHardwareSupported(RfInterface.BLE_PERIPHERAL));
        switchOn(RfInterface.BLE_PERIPHERAL, true);
        assertEquals(1, Shadows.shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        switchOn(RfInterface.BLE_PERIPHERAL, false);
        Shadows.shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        assertFalse(sdk.isRfInterfaceHardwareSupported(RfInterface.BLE_PERIPHERAL));
    }

    @Test
    public void bleCentralScansForReadersAndConnects() throws Exception {
        BluetoothAdapter adapter = startWithBluetooth(true);
        switchOn(RfInterface.BLE_CENTRAL, true);
        ShadowBluetoothLeScanner scanner = Shadows.shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());

        // a reader advertising service 0xFD17 with its SC block: TLV 0 = mode (connectable), TLV 1 = designator
        byte[] advertisement = {2, 1, 6, 3, 3, 0x17, (byte) 0xFD, 13, (byte) 0xFF, 0x34, 0x12, 0, 0, 1, 0, 1, 4, 1, 2, 3, 4};
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        ScanResult result = new ScanResult(reader, ScanRecord.parseFromBytes(advertisement), -60, 1000L);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        await(() -> !reports.isEmpty());
        ReaderFoundReport report = reports.get(0);
        assertTrue(Arrays.equals(new byte[]{1, 2, 3, 4}, report.getReaderDesignator()));

        // the GATT connection is requested; the reader never answers, so the connection times out
        sdk.connectToReader(report, 300);
        assertTrue(GattStack.connects.contains(reader.getAddress()));
        assertFalse(events.toString(), events.contains("connect failed"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        await("connect failed");
        assertEquals(ErrorCode.CONNECTION_FAILED_TIMEOUT.getCode(), lastReason().getErrorCode());

        switchOn(RfInterface.BLE_CENTRAL, false);
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void bluetoothOffRefusesAndEndsTheBleInterfaces() throws Exception {
        BluetoothAdapter adapter = startWithBluetooth(false);
        await("BLE_CENTRAL NOT_HARDWARE_ENABLED");
        assertFalse(sdk.isRfInterfaceHardwareEnabled(RfInterface.BLE_PERIPHERAL));
        try {
            sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true);
            fail("Bluetooth is off");
        } catch (SdkException e) {
            assertEquals(SdkErrorReason.SdkError.RF_INTERFACE_NOT_HW_ENABLED, e.getStatus().getReason().getSdkErrorCode());
        }
        sdk.connectToReader(null, 300);
        await("connect failed");
        assertEquals(SdkErrorReason.SdkError.READER_FOUND_REPORT_INVALID, lastReason().getSdkErrorCode());

        switchBluetooth(adapter, true);
        await("BLE_PERIPHERAL HARDWARE_ENABLED");
        try {
            sdk.setRfInterfaceActive(RfInterface.BLE_PERIPHERAL, false);
            fail("not active");
        } catch (SdkException e) {
            assertEquals(SdkErrorReason.SdkError.RF_INTERFACE_NOT_ACTIVE, e.getStatus().getReason().getSdkErrorCode());
        }
        switchOn(RfInterface.BLE_PERIPHERAL, true);
        switchBluetooth(adapter, false);
        await("BLE_PERIPHERAL deactivated");
        await("BLE_PERIPHERAL NOT_HARDWARE_ENABLED");
        assertFalse(sdk.isRfInterfaceActive(RfInterface.BLE_PERIPHERAL));
    }

    @Test
    public void bleCentralRestartedTooOftenIsRefused() throws Exception {
        startWithBluetooth(true);
        for (int i = 0; i < 4; i++) {
            switchOn(RfInterface.BLE_CENTRAL, true);
            switchOn(RfInterface.BLE_CENTRAL, false);
        }
        try {
            sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true);
            fail("scan started too often");
        } catch (SdkException e) {
            assertEquals(SdkErrorReason.SdkError.RF_INTERFACE_OVERLOAD, e.getStatus().getReason().getSdkErrorCode());
        }
    }
}
