/*
 * Wraps the mobile keys SDK behind one shared instance that the app uses to register the device,
 * keep the key endpoint current, list stored keys and scan for lock readers. Calls follow a fixed
 * order. initializeMobileKeysApi, which start runs first, creates the API and registers this
 * object for reader events. Application startup must finish before endpoint setup or update, and
 * startScanning must store the result callback before any reader event arrives. The lock service
 * code is static shared state: it seeds the scan configuration, may be rewritten from the first
 * listed key, and is re-applied each time scanning starts.
 */
package com.seltetor.managers.DigitalKeys.AssaAbloy;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.SeamlessOpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.AssaAbloy.PayloadHelper.ByteArrayHelper;
import com.seltetor.managers.DigitalKeys.AssaAbloy.PayloadHelper.DetailedDidNotUnlockReason;
import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.managers.DigitalKeys.DigitalKeysScanningCallback;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceRegistration;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared manager that logs through the log helper it inherits. It also receives reader
 * connection events once initializeMobileKeysApi registers it.
 */
public class AssaDigitalKeysManager extends BaseDigitalKeysManager
        implements ReaderConnectionListener {

    /**
     * Created eagerly when the class loads; the private constructor does nothing, so the SDK
     * fields stay unset until initializeMobileKeysApi runs.
     */
    private static AssaDigitalKeysManager ourInstance = new AssaDigitalKeysManager();
    /**
     * Set only by initializeMobileKeysApi; the other methods that use it dereference it without a
     * check, so initialization must come first.
     */
    private MobileKeysApi MobileKeysFactory;

    public MobileKeysApi getMobileKeysFactory() {
        return MobileKeysFactory;
    }

    /**
     * Holds the receiver registration made during initialization; nothing here reads it again.
     */
    private ReaderConnectionCallback readerConnectionCallback;
    /**
     * Start times in nanoseconds for elapsed-time logging. Each is a single shared field, so
     * overlapping calls of the same kind overwrite it and the later start wins.
     */
    private long setupEndpointStartTime = 0;
    private long updateEndpointStartTime = 0;
    private long listMobileKeysStartTime = 0;
    private long scanningStartTime = 0;

    /**
     * Static and mutable. initializeMobileKeysApi builds the scan configuration with the value it
     * holds at that moment, setLockServiceCode may replace it after keys are listed, and
     * startScanning pushes the current value into the live configuration.
     */
    private static int LOCK_SERVICE_CODE = 9;// default 9

    /**
     * Target for reader outcomes; set by startScanning and read by both reader result callbacks
     * without a null check, so scanning must be started before such an event is handled.
     */
    private DigitalKeysScanningCallback _digitalKeysScanningCallback;

    public static AssaDigitalKeysManager getInstance() {
        return ourInstance;
    }

    private AssaDigitalKeysManager() {
    }

    /**
     * The scan configuration enables both tap and seamless triggers with performance scan mode,
     * high signal sensitivity and background scanning allowed. It takes the lock service code from
     * the static field as it stands now.
     */
    public void initializeMobileKeysApi(Context context) {
        // Allocate and register a reader connection callback object
        readerConnectionCallback = new ReaderConnectionCallback(context);
        readerConnectionCallback.registerReceiver(this); // Register this object to listen to callbacks

        // Scan configuration setup
        OpeningTrigger[] triggers =  {
                new TapOpeningTrigger(context),
                new SeamlessOpeningTrigger() };

        ScanConfiguration scanConfiguration = new ScanConfiguration.Builder(triggers, LOCK_SERVICE_CODE)
                .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
                .setRssiSensitivity(RssiSensitivity.HIGH)
                .setAllowBackgroundScanning(true)
                .build();

        // Configure the API service
        ApiConfiguration apiConfiguration = new ApiConfiguration.Builder()
                .setApplicationId("AAH-FUELINTERACTIVE")
                .setApplicationDescription("AAH-FUELINTERACTIVE")
                .build();

        // Obtains the SDK's shared API object; initialize then binds it to the context and the two
        // configurations built above.
        MobileKeysFactory = MobileKeysApi.getInstance();

        MobileKeysFactory.initialize(context, apiConfiguration, scanConfiguration);

        log(String.format("createInitializedMobileKeysManager initialized with openingTypes %s", triggers.toString()), "Assa init", 0);
    }

    /**
     * Runs the whole startup chain with the main activity as context: initialize, SDK application
     * startup, then an endpoint update if setup is already complete. Otherwise it registers the
     * device with the app's backend, sets up the endpoint with the returned invite code and then
     * updates it. Each step logs its outcome, and a failure ends the chain without retry.
     */
    public void start(){
        initializeMobileKeysApi(MainActivity.mainActivityInstance);

        mobileKeysStartup(new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {

                // If device registration not needed
                if(isEndpointSetup()){
                    updateEndpoint(new MobileKeysCallback() {
                        @Override
                        public void handleMobileKeysTransactionCompleted() {
                            long nano = System.nanoTime() - updateEndpointStartTime;
                            log("", "Assa updateEndpointCompleted", nano);
                        }

                        @Override
                        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                            long nano = System.nanoTime() - updateEndpointStartTime;
                            log(e.getMessage(), "Assa updateEndpointFail", nano);
                        }
                    });
                }
                // If device registration needed
                else {
                    DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(MainActivity.mainActivityInstance);
                    digitalKeysAPI.registerDevice(new DefaultHttpCallback() {
                        @Override
                        public void onSuccess(ModelResult result) {
                            DigitalKeyDeviceRegistration digitalKeyDeviceRegistration = (DigitalKeyDeviceRegistration) result.getObj();

                            // A missing registration or an empty invite code ends the chain here
                            // with nothing logged, so the endpoint stays unset.
                            if(digitalKeyDeviceRegistration != null && digitalKeyDeviceRegistration.getInviteCode() != null && digitalKeyDeviceRegistration.getInviteCode().length() > 0) {

                                MobileKeysCallback setupCallback = new MobileKeysCallback() {
                                    @Override
                                    public void handleMobileKeysTransactionCompleted() {
                                        long nano = System.nanoTime() - setupEndpointStartTime;
                                        log("", "Assa setupEndpointCompleted", nano);

                                        // After a completed setup the guarded update below passes
                                        // its setup check and calls the SDK.
                                        updateEndpoint(new MobileKeysCallback() {
                                            @Override
                                            public void handleMobileKeysTransactionCompleted() {
                                                long nano = System.nanoTime() - updateEndpointStartTime;
                                                log("", "Assa updateEndpointCompleted", nano);
                                            }

                                            @Override
                                            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                                                long nano = System.nanoTime() - updateEndpointStartTime;
                                                log(e.getMessage(), "Assa updateEndpointFail", nano);
                                            }
                                        });
                                    }

                                    @Override
                                    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                                        long nano = System.nanoTime() - setupEndpointStartTime;
                                        log(e.getMessage(), "Assa setupEndpointFail", nano);
                                    }
                                };

                                setupEndpoint(digitalKeyDeviceRegistration.getInviteCode(), setupCallback);
                            }
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            log(code + ": " + message, "Assa registerDeviceFail", 0);
                        }
                    });
                }
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                log(e.getMessage(), "Assa appStartupFail", 0);
            }
        });
    }

    /**
     * The timer starts only when the SDK call is actually made. If setup is incomplete, the
     * callback fails at once on the calling thread with an INTERNAL_ERROR exception and the SDK is
     * not reached.
     */
    public void updateEndpoint(MobileKeysCallback callback){
        if(isEndpointSetup()) {
            updateEndpointStartTime = System.nanoTime();
            MobileKeysFactory.getMobileKeys().endpointUpdate(callback);
        } else {
            callback.handleMobileKeysTransactionFailed(new MobileKeysException("Endpoint is not set up", MobileKeysApiErrorCode.INTERNAL_ERROR, null, null));
        }
    }

    /**
     * Adapts the app's DigitalKeysCallback to an SDK callback that notifies the caller first and
     * then logs the elapsed time. Example: endpoint not set up and the reply carries invitation
     * code X, so setup runs with X and, on success, the update follows. A setup failure goes to
     * the same wrapped failure path. If already set up or no usable code is present, the update
     * runs directly and fails immediately when setup is still incomplete.
     */
    public void updateEndpoint(final DigitalKeyCreateResponse digitalKeyCreateResponse, final DigitalKeysCallback callback){
        MobileKeysCallback mobileKeysCallback = new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                callback.handleMobileKeysTransactionCompleted();
                long nano = System.nanoTime() - updateEndpointStartTime;
                log("", "Assa updateEndpointCompleted", nano);
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                callback.handleMobileKeysTransactionFailed(e);
                long nano = System.nanoTime() - updateEndpointStartTime;
                log(e.getMessage(), "Assa updateEndpointFail", nano);
            }
        };

        // not set up yet: the key reply's invitation sets the endpoint up first
        if (!isEndpointSetup() && digitalKeyCreateResponse != null && digitalKeyCreateResponse.getInvitationCode() != null
                && digitalKeyCreateResponse.getInvitationCode().length() > 0) {
            setupEndpoint(digitalKeyCreateResponse.getInvitationCode(), new MobileKeysCallback() {
                @Override
                public void handleMobileKeysTransactionCompleted() {
                    updateEndpoint(mobileKeysCallback);
                }

                @Override
                public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                    mobileKeysCallback.handleMobileKeysTransactionFailed(e);
                }
            });
            // Returning here keeps the update from running twice, since the setup callback already
            // starts it.
            return;
        }

        updateEndpoint(mobileKeysCallback);
    }

    /**
     * An SDK exception while reading the state counts as not set up, so callers take the setup or
     * failure path instead of seeing the exception.
     */
    public boolean isEndpointSetup() {
        try {
            boolean isSetup = MobileKeysFactory.getMobileKeys().isEndpointSetupComplete();
            return isSetup;
        } catch (MobileKeysException e) {
            return false;
        }
    }

    /**
     * Hands the invite code to the SDK; the result arrives only through the callback, and the
     * elapsed time is measured from here.
     */
    public void setupEndpoint(String inviteCode, MobileKeysCallback callback){
        setupEndpointStartTime = System.nanoTime();
        MobileKeysFactory.getMobileKeys().endpointSetup(callback, inviteCode);
    }

    /**
     * Stores the callback first so reader events have a target. It then re-applies the current
     * lock service code to the live scan configuration, since listMobileKeys may have changed it
     * after initialization. Finally it enables host card emulation and begins scanning.
     */
    public void startScanning(DigitalKeysScanningCallback digitalKeysScanningCallback) {
        _digitalKeysScanningCallback = digitalKeysScanningCallback;

        ReaderConnectionController readerConnectionController = MobileKeysFactory.getReaderConnectionController();
        // Open the reader connection for opening
        ScanConfiguration scanConfiguration = readerConnectionController.getScanConfiguration();
        scanConfiguration.setLockServiceCodes(LOCK_SERVICE_CODE);
        readerConnectionController.enableHce();

        scanningStartTime = System.nanoTime();
        readerConnectionController.startScanning();

        log("startScanning", "Assa startScanning", 0);
    }

    /**
     * Undoes startScanning in reverse order. The logged time is measured from the last
     * startScanning; if scanning never started, the start field is 0 and the raw nanoTime value is
     * logged.
     */
    public void stopScanning() {
        ReaderConnectionController readerConnectionController = MobileKeysFactory.getReaderConnectionController();
        readerConnectionController.stopScanning();
        readerConnectionController.disableHce();

        long nano = System.nanoTime() - scanningStartTime;
        log("stopScanning", "Assa stopScanning", nano);
    }

    /**
     * Called at the start of start's chain; endpoint setup and update there wait for its callback
     * to complete.
     */
    public void mobileKeysStartup(MobileKeysCallback callback){
        MobileKeysFactory.getMobileKeys().applicationStartup(callback);
    }

    /**
     * Copies each SDK key into an app model, keeping the SDK's order, and logs them as JSON-like
     * objects, each followed by a comma and space. Any exception from the SDK is swallowed: the
     * list stays null, the result is empty, and the elapsed time is still logged.
     */
    public List<DigitalKeysMobileKey> listMobileKeys() {
        List<DigitalKeysMobileKey> digitalKeysMobileKeys = new ArrayList<>();
        List<MobileKey> mobileKeys = null;

        String androidMobileKeyLink = "";
        log(androidMobileKeyLink, "Assa listMobileKeys start", 0);

        long nano = 0;

        try {

            listMobileKeysStartTime = System.nanoTime();
            mobileKeys = MobileKeysFactory.getMobileKeys().listMobileKeys();
            nano = System.nanoTime() - listMobileKeysStartTime;

        }   catch (Exception e) {

            nano = System.nanoTime() - listMobileKeysStartTime;
        }

        String androidMobileKey = "";
        //set lock service code using the first mobile key available
        if (mobileKeys != null && mobileKeys.size() > 0)
            setLockServiceCode(mobileKeys.get(0));

        if (mobileKeys != null) {
            for (MobileKey mobileKey:mobileKeys) {
                final DigitalKeysMobileKey dkMobileKey = new DigitalKeysMobileKey();
                dkMobileKey.setIsActivated(mobileKey.isActivated());
                dkMobileKey.setExternalId(mobileKey.getExternalId());
                dkMobileKey.setLabel(mobileKey.getLabel());
                dkMobileKey.setIssuer(mobileKey.getIssuer());
                dkMobileKey.setType(mobileKey.getType());
                dkMobileKey.setBeginDate(mobileKey.getBeginDate());
                dkMobileKey.setEndDate(mobileKey.getEndDate());
                dkMobileKey.setConfigurationURL(mobileKey.getConfigurationURL());
                dkMobileKey.setCardNumber(mobileKey.getCardNumber());
                dkMobileKey.setReadbackURL(mobileKey.getReadbackURL());
                digitalKeysMobileKeys.add(dkMobileKey);

                // The log string includes the key identifier, which the copied model does not
                // receive.
                androidMobileKey += String.format("{ \"beginDate\":\"%s\", \"endDate\":\"%s\", \"keyId\":\"%s\", \"externalId\":\"%s\", \"label\":\"%s\", \"configUrl\":\"%s\", \"readbackUrl\":\"%s\", \"issuer\":\"%s\", \"keyType\":\"%s\", \"cardNumber\":\"%s\", \"active\":\"%s\"}, ",
                        mobileKey.getBeginDate(), mobileKey.getEndDate(), mobileKey.getIdentifier(), mobileKey.getExternalId(), mobileKey.getLabel(), mobileKey.getConfigurationURL(), mobileKey.getReadbackURL(), mobileKey.getIssuer(), mobileKey.getType(), mobileKey.getCardNumber(), mobileKey.isActivated());
            }
        }

        log(androidMobileKey, "Android Assa listMobileKeys", nano);

        return digitalKeysMobileKeys;
    }

    /**
     * Only logs the opening; the outcome is reported when the connection closes or fails.
     */
    @Override
    public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
        log("Reader: " + reader.getName() + "\nOpening Type: " + openingType.toString(), "Assa onReaderConnectionOpened", 0);
    }

    /**
     * Turns the reader's status payload into an unlock outcome. With no payload data, the result
     * counts as unlocked with an empty door name and reason. Otherwise the payload decides: an
     * unlock only logs its detailed reason, while a refusal also reports that reason and sets
     * didUnlock false. In both of those cases the door id comes from the payload, and no message
     * is requested for display.
     */
    @Override
    public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
        OpeningStatus openingStatus = openingResult.getOpeningStatus();
        String doorId = "";
        // Without payload data the opening is reported as unlocked
        boolean didUnlock = true;
        String unlockFailureReason = "";
        String reasonLogString = "";
        byte[] statusPayload = openingResult.getStatusPayload();

        if(ByteArrayHelper.containsData(statusPayload)) {

            if (ByteArrayHelper.didUnlock(statusPayload)) {
                reasonLogString = " detailedUnlockReason: " + ByteArrayHelper.DetailedUnlockReason(statusPayload).toString();
            } else {
                DetailedDidNotUnlockReason detailedDidNotUnlockReason = ByteArrayHelper.DetailedDidNotUnlockReason(statusPayload);
                reasonLogString = " detailedDidNotUnlockReason " + detailedDidNotUnlockReason.toString();
                unlockFailureReason = detailedDidNotUnlockReason.toString();
                didUnlock = false;
            }

            doorId = ByteArrayHelper.DoorId(statusPayload);
        }

        log("Reader: " + reader.getName() + "\nOpening Result: " + openingResult.toString() + "DidUnlock: " + didUnlock + reasonLogString, "Assa onReaderConnectionClosed", 0);

        StartScanningStatus status = new StartScanningStatus();
        status.setShowMessage(false);
        status.setDidUnlock(didUnlock);
        status.setDoorName(doorId);
        status.setUnlockFailureReason(unlockFailureReason);
        _digitalKeysScanningCallback.handleScanningCompleted(status);
    }

    // Callback: onReaderConnectionFailed
    @Override
    public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
        // A failed connection is always reported as not unlocked. Unlike the closed case, the door
        // name is the reader's name and the reason is the opening status constant's name.
        log("Reader: " + reader.getName() + "\nOpening Type: " + openingType.toString() + "Opening Status: " + openingStatus.toString(), "Assa onReaderConnectionFailed", 0);

        StartScanningStatus status = new StartScanningStatus();
        status.setShowMessage(false);
        status.setDidUnlock(false);
        status.setDoorName(reader.getName());
        status.setUnlockFailureReason(openingStatus.name());
        _digitalKeysScanningCallback.handleScanningCompleted(status);
    }

    /**
     * Joins the labels of the currently listed keys with " | ", so labels A, B and C give "A | B |
     * C", one key gives its label alone, and no keys give an empty string. Because it calls
     * listMobileKeys, it can also change the lock service code.
     */
    public String getAvailableKeysLabels(){
        List<DigitalKeysMobileKey> mobileKeys = listMobileKeys();

        List<String> availableAdaptiveMobileKeyClasses = new ArrayList<>();

        String label = "";
        for (int i=0 ; i<mobileKeys.size();i++){
            DigitalKeysMobileKey dkMobileKey = mobileKeys.get(i);
            label += dkMobileKey .getLabel();
            if(i < (mobileKeys.size() -1)) {
                label += " | ";
            }
        }

        return label;
    }

    /**
     * Picks the code from the first key according to the configured interface type, starting from
     * the string "9". With no interface type, the text after the first colon in the label is used,
     * so "Room:12" and "Room:12:B" both give 12, while a label without a colon keeps 9. For the
     * Vostio type a non-empty card number is used. Any other type keeps 9, so the code is reset to
     * 9 rather than left unchanged.
     */
    private void setLockServiceCode(MobileKey mobileKey) {

        if (mobileKey == null)
            return;

        String serviceCode = "9";

        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceApiType()){

            case DigitalKeyInterfaceApiTypeNone:
                if (mobileKey.getLabel() != null && mobileKey.getLabel().length() > 0) {
                    String[] digitalKeySplits = mobileKey.getLabel().split(":");

                    if (digitalKeySplits != null && digitalKeySplits.length > 1) {
                        serviceCode = digitalKeySplits[1];
                    }
                }

                break;

            case AssaAbloyVostio:
                if (mobileKey.getCardNumber() != null && mobileKey.getCardNumber().length() > 0) {
                    serviceCode = mobileKey.getCardNumber();
                }

                break;

            default:
                break;
        }

        // Values beyond the int range also throw NumberFormatException and are handled the same
        // way. Surrounding spaces are not trimmed, so "Room: 12" yields " 12", which fails to
        // parse.
        try {
            LOCK_SERVICE_CODE = Integer.parseInt(serviceCode);
        } catch (NumberFormatException e) {
            // keep the current lock service code when the value is not a valid int
            log(serviceCode, "Assa setLockServiceCode invalid", 0);
        }
    }
}
