/*
 * Unlocks a door over Bluetooth through the JustinBle SDK, using a key string taken from
 * reservation data, and reports the outcome as a StartScanningStatus. listMobileKeys turns a
 * reservation's key reference into at most one activated key. startScanning stores that key and
 * the caller's callback in fields, then gives the SDK a retriever that returns the key and a
 * callbacks object whose result is mapped to success or error. Both status builders read those
 * stored fields, so startScanning must run before any result arrives. updateEndpoint does no work
 * of its own and completes immediately.
 */
package com.seltetor.managers.DigitalKeys.Salto;

import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.managers.DigitalKeys.DigitalKeysScanningCallback;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.ReservationLookupData;
import com.oblevex.justinmobile.sdk.ble.IJustinBleDigitalKeyRetriever;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.common.TechnologyVersion;
import com.oblevex.justinmobile.sdk.common.UnlockingMode;
import com.oblevex.justinmobile.sdk.common.UnlockingParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.DigitalKey;
import com.oblevex.justinmobile.sdk.model.JustinResult;

import java.util.ArrayList;
import java.util.List;

public class SaltoDigitalKeysManager extends BaseDigitalKeysManager{
    // Singleton instance
    private static SaltoDigitalKeysManager ourInstance = new SaltoDigitalKeysManager();
    public static SaltoDigitalKeysManager getInstance() { return ourInstance; }
    /**
     * Hold the door and callback of the most recent startScanning call. The SDK callbacks read
     * them later, so a second call made before the first result arrives sends that result to the
     * newer callback, with the newer door's label.
     */
    private DigitalKeysMobileKey _door;
    private DigitalKeysScanningCallback _digitalKeysScanningCallback;

    private SaltoDigitalKeysManager() { }

    /**
     * Completes synchronously on the calling thread through the private overload, which calls the
     * callback's completed handler.
     */
    public void updateEndpoint(DigitalKeyCreateResponse model, DigitalKeysCallback callback) {
        updateEndpoint(callback);
    }

    private void updateEndpoint(DigitalKeysCallback callback) {
        callback.handleMobileKeysTransactionCompleted();
    }

    public List<DigitalKeysMobileKey> listMobileKeys(ReservationLookupData reservationLookupData) {
        List<DigitalKeysMobileKey> returnDoorList = new ArrayList<>();
        // A null or empty key reference gives an empty list; otherwise the list holds one key
        // whose id is the reference, marked activated.
        if(reservationLookupData.getKeyReference() != null && reservationLookupData.getKeyReference().length() > 0) {
            DigitalKeysMobileKey returnDoor = new DigitalKeysMobileKey();
            returnDoor.setKeyId(reservationLookupData.getKeyReference());
            returnDoor.setIsActivated(true);
            returnDoorList.add(returnDoor);
        }
        return returnDoorList;
    }

    public void startScanning(DigitalKeysMobileKey thisDoor, DigitalKeysScanningCallback callback) {
        _digitalKeysScanningCallback = callback;
        _door = thisDoor;
        startScanning();
    }

    private void startScanning() {
        log("startScanning Start","Salto startScanning (Android)",0);
        try {
            // Copied into a local so the anonymous retriever can return it later, when the SDK
            // asks for the key.
            String hexData = _door.getKeyId();
            log("startOpening Start","Salto startScanning (Android)",0);
            // startUnlocking may throw JustinException synchronously, which the outer catch
            // handles. Later results arrive through the callbacks object instead.
            JustinBle.getInstance(MainActivity.mainActivityInstance).startUnlocking(
                    new IJustinBleDigitalKeyRetriever() {
                        @Override
                        public DigitalKey retrieve(DigitalKeyRetrieveParams digitalKeyRetrieveParams) {
                            DigitalKey retVal = new DigitalKey(hexData);
                            return retVal;
                        }
                    },
                    new IJustinBleResultAndDiscoverCallbacks() {
                        @Override
                        public void onDeviceFound() {
                            log("startScanning onPeripheralFound","Salto startScanning (Android)",0);
                        }

                        @Override
                        public void onSuccess(JustinResult result) {
                            // get the result codes
                            try {
                                log("startScanning onSuccess" + result.getAuditTrailEvents(),"Salto startScanning (Android)",0);
                                boolean lockFound;
                                String lockMsg = "";
                                // ACCEPTED is the only success. REJECTED and FAILURE share the
                                // text "Access rejected", and UNKNOWN_RESULT gives "Unknown
                                // reason". Any other group leaves the text empty, so
                                // returnScanningErrorStatus substitutes its default user message
                                // and "Door Not Found".
                                switch (OpResult.INSTANCE.getGroup(result.getOpResult())) {
                                    case ACCEPTED:
                                        lockFound = true;
                                        break;
                                    case REJECTED:
                                    case FAILURE:
                                        lockFound = false;
                                        lockMsg = "Access rejected";
                                        break;
                                    case UNKNOWN_RESULT:
                                        lockFound = false;
                                        lockMsg = "Unknown reason";
                                        break;
                                    default:
                                        lockFound = false;
                                }
                                if (lockFound) {
                                    log("StartOpening success", "Salto startScanning (Android)",0);
                                    returnScanningSuccessStatus();
                                } else {
                                    log("StartOpening error: " + lockMsg,"Salto startScanning (Android)",0);
                                    returnScanningErrorStatus(lockMsg, lockMsg);
                                }
                            } catch (Exception e) {
                                // A failure while reading the result still reaches the caller's
                                // callback as an error status.
                                log("Error in onSuccess: " + e.getLocalizedMessage(),"Salto startScanning (Android)",0);
                                returnScanningErrorStatus(e.getLocalizedMessage(),e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onFailure(JustinException exception) {
                            log("StartOpening error: " + exception.getLocalizedMessage(), "Salto startScanning (Android)",0);
                            // Uses the exception's localized message as both the reason and the
                            // user text. A null or empty message falls back to the defaults.
                            returnScanningErrorStatus(exception.getLocalizedMessage(),exception.getLocalizedMessage());
                        }
                    },
                    // define a UnlockingParams to configure aspects of the SDK unlocking operation
                    new UnlockingParams.Builder()
                            .unlockingMode(UnlockingMode.STANDARD_MODE)
                            .technologyVersion(TechnologyVersion.V1)
                            .build());
        } catch (JustinException e) {
            // Reached when startUnlocking throws before scanning begins; the error is reported the
            // same way as an asynchronous failure.
            log("Error while getting key: " + e.getLocalizedMessage(), "Salto startScanning (Android)",0);
            returnScanningErrorStatus(e.getLocalizedMessage(),e.getLocalizedMessage());
        }
    }

    /**
     * Success hides the message and disables rescan; the door name comes from the stored key's
     * label.
     */
    private void returnScanningSuccessStatus() {
        StartScanningStatus startScanningStatus = new StartScanningStatus();
        startScanningStatus.setShowMessage(false);
        startScanningStatus.setAllowRescan(false);
        startScanningStatus.setDidUnlock(true);
        startScanningStatus.setDoorName(_door.getLabel());
        startScanningStatus.setUnlockFailureReason("");
        _digitalKeysScanningCallback.handleScanningCompleted(startScanningStatus);
    }
    /**
     * An error always shows a message and allows rescan. Each text falls back separately when it
     * is null or empty, so with both empty the user sees the positioning instruction and the
     * reason reads "Door Not Found".
     */
    private void returnScanningErrorStatus(String failReason,String userMessage) {
        StartScanningStatus startScanningStatus = new StartScanningStatus();
        startScanningStatus.setShowMessage(true);
        startScanningStatus.setAllowRescan(true);
        startScanningStatus.setDidUnlock(false);
        startScanningStatus.setUserMessage(userMessage != null && userMessage.length() > 0 ? userMessage : "We could not find door. Please position the phone close to the door lock and hit rescan.");
        startScanningStatus.setDoorName(_door.getLabel());
        startScanningStatus.setUnlockFailureReason(failReason != null && failReason.length() > 0 ? failReason : "Door Not Found");
        _digitalKeysScanningCallback.handleScanningCompleted(startScanningStatus);
    }
}
