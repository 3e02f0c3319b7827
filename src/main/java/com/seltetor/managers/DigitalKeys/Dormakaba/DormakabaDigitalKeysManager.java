package com.seltetor.managers.DigitalKeys.Dormakaba;

import android.os.Handler;
import android.os.Looper;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysService;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.models.DigitalKeys.DigitalKeyConfig;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.Utils;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.SdkException;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.types.AddressingMode;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Dormakaba keys through the Telmerex mobile SDK: the keys are the SDK's deployed neon files, the invitation code
 * of the key reply registers the device with the SDK backend, and the phone connects over BLE to the readers it finds: a door opens when
 * its reader has connected and disconnected.
 * The SDK is started with the digital key config: FrameworkCode = organization id, FrameworkUsername = application id,
 * FrameworkSyncUrl = region, FrameworkPassword = the application's secret. The device registers with its device token as
 * public registration id, the id the hotel's system invited it by.
 */
public class DormakabaDigitalKeysManager extends BaseDigitalKeysManager implements BackendEventListener, ReaderEventListener {

    private static final RfInterface READER_INTERFACE = RfInterface.BLE_CENTRAL;
    private static final int CONNECT_TIMEOUT_MILLISECONDS = 10000;
    private static final DormakabaDigitalKeysManager instance = new DormakabaDigitalKeysManager();

    private TelmerexMobileSdkManager sdkManager;
    private DigitalKeysService updateEndpointCallback;
    private DigitalKeysService scanningCallback;
    private String invitationCode;

    public static DormakabaDigitalKeysManager getInstance() {
        return instance;
    }

    private DormakabaDigitalKeysManager() {
    }

    @Override
    public void start() {
        DigitalKeyConfig config = SingleAppConfig.getInstance().getDigitalKeyConfig();
        try {
            sdkManager = SdkManagerImpl.getInstance(MainActivity.mainActivityInstance);
            sdkManager.start(Long.parseLong(config.getFrameworkCode().trim()), config.getFrameworkUsername(),
                    config.getFrameworkSyncUrl(), config.getFrameworkPassword());
            sdkManager.registerForBackendEvents(this);
            sdkManager.registerForReaderEvents(this);
            log("", "Dormakaba start", 0);
        } catch (SdkException | RuntimeException e) {
            log(String.valueOf(e.getMessage()), "Dormakaba startFail", 0);
        }
    }

    public boolean isSdkManagerStarted() {
        try {
            return sdkManager != null && sdkManager.isStarted();
        } catch (SdkException e) {
            return false;
        }
    }

    @Override
    public boolean isEndpointSetup() {
        try {
            return sdkManager != null && sdkManager.isRegisteredToBackend();
        } catch (SdkException e) {
            return false;
        }
    }

    /**
     * Registers the device with the invitation code of the key reply (first time: the registration is initiated, then
     * completed with the code), then synchronizes the keys.
     */
    public void updateEndpoint(DigitalKeyCreateResponse model, DigitalKeysService callback) {
        updateEndpointCallback = callback;
        if (sdkManager == null) {
            callback.handleMobileKeysTransactionFailed(new IllegalStateException("Dormakaba SDK not started"));
            return;
        }
        if (isEndpointSetup()) {
            sdkManager.synchronizeWithBackend();
        } else if (model != null && model.getInvitationCode() != null && !model.getInvitationCode().isEmpty()) {
            invitationCode = model.getInvitationCode();
            sdkManager.initiateRegistrationWithBackend(Utils.getSharePersistent(MainActivity.mainActivityInstance, "DEVICE_TOKEN"),
                    LcConfirmationMethod.EMAIL);
        } else {
            callback.handleMobileKeysTransactionFailed(new IllegalStateException("No invitation code to register the device"));
        }
    }

    public void startScanning(DigitalKeysService callback) {
        scanningCallback = callback;
        try {
            for (Object file : sdkManager.getAllNeonFilesWithState(NeonFileState.DEPLOYED)) { // the keys, active at the readers of their project
                sdkManager.setNeonFileActive((NeonFile) file, true);
                sdkManager.setNeonFileDefaultActive((NeonFile) file, NeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
            }
            sdkManager.setRfInterfaceActive(READER_INTERFACE, true);
            log("startScanning", "Dormakaba startScanning", 0);
        } catch (SdkException | RuntimeException e) {
            log(String.valueOf(e.getMessage()), "Dormakaba startScanningFail", 0);
            completeScanning(false, "", "Bluetooth reader interface could not be activated");
        }
    }

    public void stopScanning() {
        try {
            if (sdkManager != null) {
                sdkManager.setRfInterfaceActive(READER_INTERFACE, false);
            }
        } catch (SdkException e) {
            log(String.valueOf(e.getMessage()), "Dormakaba stopScanningFail", 0);
        }
    }

    /**
     * @return the deployed keys (neon files) of the device
     */
    public List<DigitalKeysMobileKey> listMobileKeys(ReservationLookupData reservationLookupData) {
        List<DigitalKeysMobileKey> keys = new ArrayList<>();
        if (sdkManager == null) {
            return keys;
        }
        try {
            for (Object file : sdkManager.getAllNeonFilesWithState(NeonFileState.DEPLOYED)) {
                NeonFile neonFile = (NeonFile) file;
                DigitalKeysMobileKey key = new DigitalKeysMobileKey();
                key.setKeyId(neonFile.hasFileId() ? toHex(neonFile.getFileId()) : "");
                key.setLabel(neonFile.getDisplayName());
                key.setIsActivated(neonFile.isActivated());
                keys.add(key);
            }
        } catch (SdkException e) {
            log(String.valueOf(e.getMessage()), "Dormakaba listMobileKeysFail", 0);
        }
        return keys;
    }

    /**
     * @return the labels of the device's keys, comma separated, for the revocation check
     */
    public String getAvailableKeysLabels(ReservationLookupData reservationLookupData) {
        List<String> labels = new ArrayList<>();
        for (DigitalKeysMobileKey key : listMobileKeys(reservationLookupData)) {
            labels.add(key.getLabel());
        }
        return String.join(",", labels);
    }

    private void completeScanning(boolean didUnlock, String doorName, String failureReason) {
        if (scanningCallback == null) {
            return;
        }
        StartScanningStatus status = new StartScanningStatus();
        status.setShowMessage(!didUnlock);
        status.setAllowRescan(!didUnlock);
        status.setUserMessage(failureReason);
        status.setDidUnlock(didUnlock);
        status.setDoorName(doorName);
        status.setUnlockFailureReason(failureReason);
        // the SDK's events come on its dispatcher threads: the unlock screen takes the result on the main thread
        new Handler(Looper.getMainLooper()).post(() -> scanningCallback.handleScanningCompleted(status));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String describe(SdkStatus status) {
        return status == null ? "" : status.getError() + " " + status.getReason();
    }

    // Backend events

    @Override
    public void backendSynchronizeStartEvent() {
    }

    @Override
    public void backendSynchronizeDoneEvent(SdkStatus status) {
        log(describe(status), "Dormakaba synchronizeDone", 0);
        if (updateEndpointCallback == null) {
            return;
        }
        if (status != null && status.isSuccess()) {
            updateEndpointCallback.handleMobileKeysTransactionCompleted();
        } else {
            updateEndpointCallback.handleMobileKeysTransactionFailed(new Exception("Key synchronization failed: " + describe(status)));
        }
    }

    @Override
    public void backendUnregisteredEvent(SdkStatus status) {
        log(describe(status), "Dormakaba unregistered", 0);
    }

    @Override
    public void backendRegistrationInitializedEvent(SdkStatus status) {
        log(describe(status), "Dormakaba registrationInitialized", 0);
        if (status != null && status.isSuccess()) {
            sdkManager.registerWithBackendRegistrationCode(invitationCode);
        } else if (updateEndpointCallback != null) {
            updateEndpointCallback.handleMobileKeysTransactionFailed(new Exception("Device registration failed: " + describe(status)));
        }
    }

    @Override
    public void backendRegistrationFinishedEvent(SdkStatus status) {
        log(describe(status), "Dormakaba registrationFinished", 0);
        if (status != null && status.isSuccess()) {
            sdkManager.synchronizeWithBackend();
        } else if (updateEndpointCallback != null) {
            updateEndpointCallback.handleMobileKeysTransactionFailed(new Exception("Device registration failed: " + describe(status)));
        }
    }

    // Reader events

    @Override
    public void readerConnectEvent(long callbackId, AddressingMode communicationMode, int dataRate, UUID frameFormat, RfInterface rfInterface) {
        log("Reader connected " + frameFormat, "Dormakaba readerConnect", 0);
    }

    @Override
    public void readerConnectFailedEvent(SdkStatus reason, UUID frameFormat, RfInterface rfInterface) {
        log(describe(reason), "Dormakaba readerConnectFailed", 0);
        completeScanning(false, String.valueOf(frameFormat), describe(reason));
    }

    @Override
    public void readerDisconnectEvent(UUID uuid, RfInterface rfInterface) {
        log("Reader disconnected " + uuid, "Dormakaba readerDisconnect", 0);
        completeScanning(true, String.valueOf(uuid), "");
    }

    @Override
    public void readerReceivedReaderFoundReportEvent(ReaderFoundReport report) {
        log("Reader found " + report.getReaderUuid() + " rssi " + report.getRssi(), "Dormakaba readerFound", 0);
        sdkManager.connectToReader(report, CONNECT_TIMEOUT_MILLISECONDS);
    }
}
