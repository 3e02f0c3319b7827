/*
 * Wraps the TRFramework lock library so the app can enroll the phone, sync its authorized locks
 * into a list of mobile keys, and open a nearby door. updateEndpoint chooses one of three paths:
 * sync only, set a fresh authorization, or remove the old authorization and fetch a refreshed key
 * from the backend. Unless the key refresh fails, each path leads to updateEndpointAndList, which
 * fills the shared key list and reports through a DigitalKeysCallback. startScanning starts a
 * discovery whose first device or error event picks a door and calls openDevice, which reports one
 * StartScanningStatus through the stored scanning callback. The framework must be initialized
 * through initializeMobileKeysApi or start before any other method uses its shared instance.
 */
package com.seltetor.managers.DigitalKeys.Onity;

import android.content.Context;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.managers.DigitalKeys.DigitalKeysScanningCallback;
import com.seltetor.managers.DigitalKeys.DiscoverNearbyLocksCallback;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.brivono.fs.trframework.DKOperationAuthentication;
import com.brivono.fs.trframework.DKPrimaryOpenRequest;
import com.brivono.fs.trframework.TRDevice;
import com.brivono.fs.trframework.TRDiscoveryRequest;
import com.brivono.fs.trframework.TRError;
import com.brivono.fs.trframework.TRFramework;
import com.brivono.fs.trframework.TRSyncRequest;
import com.brivono.fs.trframework.TRSyncType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OnityDigitalKeysManager extends BaseDigitalKeysManager {

    /**
     * Eagerly created singleton; the key list and per-scan state live in instance fields that the
     * asynchronous framework callbacks read and write.
     */
    private static OnityDigitalKeysManager ourInstance = new OnityDigitalKeysManager();

    public static OnityDigitalKeysManager getInstance() {
        return ourInstance;
    }

    /**
     * Set by startScanning and used by the discovery and open callbacks,
     * returnDoorNotFoundScanningStatusCallback included, to report each scan's outcome; it is null
     * until the first scan starts.
     */
    private DigitalKeysScanningCallback _digitalKeysScanningCallback;
    /**
     * Keys built from authorized devices during sync. Entries are only ever appended, except when
     * updateEndpoint replaces the whole list for a different endpoint.
     */
    private ArrayList<DigitalKeysMobileKey> _mobileKeys = new ArrayList<>();

    private OnityDigitalKeysManager() {
    }

    /**
     * Initializes the framework with the configured framework code. An error whose text contains
     * "Incorrect database password" triggers one reset of the shared framework and one more init.
     * Any other error, and the result of that retry, are only logged, so the caller is not told
     * whether init failed.
     */
    public void initializeMobileKeysApi(Context context) {

        String frameworkCodeValue = SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkCode();
        TRError initError = TRFramework.initFramework(context, frameworkCodeValue);

        if (initError != null) {
            log("Onity Init Framework Error" + errToString(initError), "Onity Init", 0L);
            if (errToString(initError).contains("Incorrect database password")) {
                TRFramework.resetSharedFramework(context);
                TRError secondaryInitError = TRFramework.initFramework(context, frameworkCodeValue);

                if (secondaryInitError != null) {
                    log("Onity Secondary Init Framework Error" + errToString(secondaryInitError), "Onity Init", 0L);
                } else {
                    log("Onity Secondary Init Success", "Onity Init", 0L);
                }
            }
        } else {
            log("Onity Init Success", "Onity Init", 0L);
        }
    }

    @Override
    public void start() {

        // Init runs only when no shared instance exists, so repeated start calls do not
        // re-initialize. It uses the static main activity as the Context, so that field must be
        // set before start is called.
        if (TRFramework.sharedInstance() == null) {
            initializeMobileKeysApi(MainActivity.mainActivityInstance);
        }

    }

    /**
     * Requests a full sync. On success it lists authorized devices, appends those whose device
     * name matches no existing key's external id, sorts by label and signals completion. On a sync
     * error containing "Authorization Invalidated", with a non-null response, it re-enrolls
     * through removeAuthorizationAndRefresh; any other error fails the callback.
     */
    public void updateEndpointAndList(final DigitalKeysCallback callback, final DigitalKeyCreateResponse digitalKeyCreateResponse) {

        TRSyncRequest sync = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeFull);
        sync.setSyncCompletedCallback(new TRFramework.TRErrorDelegate() {
            @Override
            public void onComplete(TRError trError) {

                if (trError == null) {

                    log("Onity setupSyncRequest Completed - No Error", "Onity syncCompletedCallback", 0L);
                    // Example: keys already hold external id "A" and the framework lists devices
                    // "A" and "B". Only "B" becomes a new key, so repeated syncs add no
                    // duplicates, and keys whose device is no longer listed stay in the list.
                    TRFramework.sharedInstance().listAuthorizedDevices(new TRFramework.TRDeviceListDelegate() {
                        @Override
                        public void onComplete(ArrayList<TRDevice> trDevices, TRError trError) {

                            String trDevicesString = "";
                            // A listing error is only logged; the code still sorts and reports
                            // completion, not failure, with whatever keys are already held.
                            if (trError != null) {
                                log("Onity Unable to fetch authorized devices - " + errToString(trError), "Onity listAuthorizedDevicesCompleted", 0L);
                            } else {
                                log("Onity authorized devices - Device count: " + trDevices.size(), "Onity listAuthorizedDevicesCompleted", 0L);

                                for (TRDevice device : trDevices) {
                                    trDevicesString += String.format("DeviceName: %s LastRSSIValue: %s ~ ", device.getDeviceName(), device.getLastRssiValue());

                                    boolean found = false;
                                    for (DigitalKeysMobileKey key : _mobileKeys) {
                                        if (key.getExternalId().compareTo(device.getDeviceName()) == 0) {
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (!found) {

                                        DigitalKeysMobileKey mobileKey = new DigitalKeysMobileKey();

                                        // The device's access start and end times are read as
                                        // epoch milliseconds into fresh Calendar instances.
                                        Calendar calBegin = Calendar.getInstance();
                                        calBegin.setTimeInMillis(device.getAccessStartDate());
                                        mobileKey.setBeginDate(calBegin);

                                        Calendar calEnd = Calendar.getInstance();
                                        calEnd.setTimeInMillis(device.getAccessEndDate());
                                        mobileKey.setEndDate(calEnd);

                                        mobileKey.setKeyId(device.getSerialNumber());
                                        // The label falls back to the device name when the
                                        // description is empty, and it is the value the sort below
                                        // compares.
                                        mobileKey.setLabel(StringUtils.isEmpty(device.getDeviceDescription()) ? device.getDeviceName() : device.getDeviceDescription());
                                        mobileKey.setExternalId(device.getDeviceName());

                                        _mobileKeys.add(mobileKey);
                                    }

                                }

                            }

                            // String.compareTo is case-sensitive, so "Room 10", "Room 2" and "room
                            // 2" sort in that order, with lowercase after uppercase.
                            Collections.sort(_mobileKeys, new Comparator<DigitalKeysMobileKey>() {
                                @Override
                                public int compare(DigitalKeysMobileKey o1, DigitalKeysMobileKey o2) {
                                    return o1.getLabel().compareTo(o2.getLabel());
                                }
                            });

                            log(String.format("Onity authorized devices - Displayed device count: %s", _mobileKeys.size()), "Android Onity handleSyncCompleted", 0L);
                            log(String.format("Onity authorized devices devices: %s", trDevicesString), "Android Onity handleSyncCompleted", 0L);
                            callback.handleMobileKeysTransactionCompleted();

                        }
                    });
                } else {
                    log("Onity setupSyncRequest Completed - " + errToString(trError), "Onity syncCompletedCallback", 0L);
                    // The match is by substring of the error text. When no create response was
                    // passed, even this error just fails the callback.
                    if(digitalKeyCreateResponse != null && errToString(trError).contains("Authorization Invalidated")) {
                        removeAuthorizationAndRefresh(digitalKeyCreateResponse, callback);
                    } else {
                        callback.handleMobileKeysTransactionFailed(new Exception(trError.getErrorMessage()));
                    }

                }
            }
        });
        // The request needs an initialized shared instance. All the result handling above runs
        // later, in the completion callback.
        TRFramework.sharedInstance().requestSyncWithServer(sync);

    }

    /**
     * Removes the current authorization and then, whether or not removal failed, asks the backend
     * to refresh the key by confirmation number and email. It re-enrolls with the returned
     * response through setAuthorization, which in turn syncs. Only a refresh failure ends the
     * chain, by failing the callback.
     */
    public void removeAuthorizationAndRefresh(final DigitalKeyCreateResponse digitalKeyCreateResponse, final DigitalKeysCallback callback) {
        TRFramework.sharedInstance().removeAuthorizations(new TRFramework.TRErrorDelegate() {
            @Override
            public void onComplete(TRError trError) {

                if(trError != null) {
                    log("Onity Unable to remove authorization - " + errToString(trError), "Onity removeAuthorization", 0L);
                } else {
                    log("Onity Authorization has been removed", "Onity removeAuthorization", 0L);
                }

                DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(MainActivity.mainActivityInstance);
                digitalKeysAPI.refreshDigitalKey(digitalKeyCreateResponse.getConfirmationNumber(), null, digitalKeyCreateResponse.getEmail(), new HttpCallback() {
                    @Override
                    public void onSuccess(ModelResult modelResult) {
                        log("Onity refreshDigitalKey", "Onity refreshDigitalKey", 0L);

                        // This local variable shadows the parameter, so setAuthorization receives
                        // the refreshed response rather than the one passed in.
                        DigitalKeyCreateResponse digitalKeyCreateResponse = (DigitalKeyCreateResponse) modelResult.getObj();

                        setAuthorization(callback, digitalKeyCreateResponse);
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        log("Onity refreshDigitalKey - " + s, "Onity refreshDigitalKey", 0L);
                        callback.handleMobileKeysTransactionFailed(new Exception(s));
                    }
                });
            }
        });
    }

    /**
     * Chooses how to bring the framework in line with a create response, by comparing the
     * framework's local device serial number with the response's endpoint reference code.
     */
    public void updateEndpoint(final DigitalKeyCreateResponse digitalKeyCreateResponse, final DigitalKeysCallback callback) {

        String lastEndpointSetup = TRFramework.sharedInstance().getLocalDeviceSerialNumber();

        // Same endpoint: the existing authorization is kept, and only a sync and listing are
        // needed.
        if (lastEndpointSetup != null && lastEndpointSetup.equals(digitalKeyCreateResponse.getEndpointReferenceCode())) {
            updateEndpointAndList(callback, digitalKeyCreateResponse);
        } else {

            // A different or missing endpoint drops the held keys before re-enrolling, so the next
            // sync rebuilds the list from scratch.
            _mobileKeys = new ArrayList<>();

            // A non-empty serial means an earlier authorization exists, and it is removed first.
            // With none, the invitation code is applied directly.
            if(!StringUtils.isEmpty(lastEndpointSetup)) {
                removeAuthorizationAndRefresh(digitalKeyCreateResponse, callback);
            } else {
                setAuthorization(callback, digitalKeyCreateResponse);
            }
        }

    }

    /**
     * Applies the response's invitation code with the configured sync URL and a fixed PIN
     * argument. The code is saved to storage only on success, but updateEndpointAndList runs
     * either way, so the outcome reaches the caller through that method's sync result.
     */
    private void setAuthorization(final DigitalKeysCallback callback, final DigitalKeyCreateResponse digitalKeyCreateResponse) {
        final String inviteCode = digitalKeyCreateResponse.getInvitationCode();
        TRFramework.sharedInstance().setAuthorizationCode(inviteCode,
                SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkSyncUrl(),
                "1234",
                new TRFramework.TRErrorDelegate() {
                    @Override
                    public void onComplete(TRError trError) {

                        if (trError == null) {
                            Utils.saveDigitalKeyInviteCode(MainActivity.mainActivityInstance, inviteCode);
                            log("Onity setAuthorizationCode Success - SyncUrl: " + TRFramework.sharedInstance().getSyncUrl(), "Onity setAuthorizationCode", 0L);
                        } else {
                            log("Onity setAuthorizationCode Error" + errToString(trError) + " - SyncUrl: " + TRFramework.sharedInstance().getSyncUrl(), "Onity setAuthorizationCode", 0L);
                        }

                        updateEndpointAndList(callback, digitalKeyCreateResponse);
                    }
                });
    }

    /**
     * The door requested by the current scan; null lets the first device found be opened.
     */
    private DigitalKeysMobileKey _door;
    /**
     * Set by whichever of nearbyDevicesChanged or discoveryError fires first in a scan. Only that
     * first event is acted on, and discoveryEnded uses the flag to know whether anything was
     * reported.
     */
    private boolean _discoveryReturnedResponse;
    /**
     * Limits the open retry to one per scan; it is reset together with the other scan fields in
     * startScanning.
     */
    private boolean _openRetried;

    /**
     * Stores the callback and door and resets the per-scan flags before starting discovery.
     * Because these are fields, a new scan replaces the state of any earlier scan still running.
     */
    public void startScanning(final DigitalKeysMobileKey door, final DigitalKeysScanningCallback scanningCallback) {

        _digitalKeysScanningCallback = scanningCallback;
        _door = door;

        _discoveryReturnedResponse = false;
        _openRetried = false;

        log("Onity startScanning", "Onity startScanning", 0L);

        TRDiscoveryRequest discovery = TRDiscoveryRequest.discoveryRequest();
        discovery.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate() {
            @Override
            public void discoveryStarted() {
                log("Onity discoveryStarted", "Onity discovery callbacks", 0L);
            }

            @Override
            public void discoveryEnded() {
                // If discovery ends with neither devices nor an error seen, the caller still gets
                // exactly one not-found status.
                if (!_discoveryReturnedResponse) {
                    returnDoorNotFoundScanningStatusCallback("Discovery didn't return a response.");
                }
                log("Onity discoveryEnded", "Onity discovery callbacks", 0L);
            }

            @Override
            public void nearbyDevicesChanged(ArrayList<TRDevice> trDevices) {

                if (_discoveryReturnedResponse) {
                    return;
                }

                _discoveryReturnedResponse = true;
                log("Onity nearbyDevicesChangedCallback. Number of devices:" + trDevices.size() + " Device Info: " + listOfDevicesToString(trDevices), "Onity discovery callbacks", 0L);

                if (trDevices.size() > 0) {

                    // Without a requested door, the first device is opened. With one, the loop
                    // keeps the last device whose name equals the door's external id; if none
                    // match, doorToOpen stays the first device and the check below reports not
                    // found. Example: door "B" with devices "A","B" opens "B", while devices
                    // "A","C" report not found.
                    TRDevice doorToOpen = trDevices.get(0);
                    if (_door != null) {

                        for (TRDevice device : trDevices) {
                            if (_door.getExternalId().compareTo(device.getDeviceName()) == 0) {
                                doorToOpen = device;
                            }
                        }

                        if (_door.getExternalId().compareTo(doorToOpen.getDeviceName()) != 0) {
                            log(String.format("Onity didn't match, %s", doorToOpen.getDeviceName()) + trDevices.size(), "Onity discovery callbacks", 0L);
                            returnDoorNotFoundScanningStatusCallback("Door " + _door.getExternalId() + " was not in the doors returned by discovery.");
                            return;
                        }
                    }

                    openDevice(doorToOpen, "1234");

                } else {
                    // An empty device list still counts as the scan's response, so later device
                    // events in this scan are ignored.
                    returnDoorNotFoundScanningStatusCallback("Discovery returned no doors.");
                }

            }

            @Override
            public void discoveryError(boolean b, TRError trError) {

                if (_discoveryReturnedResponse) {
                    return;
                }

                _discoveryReturnedResponse = true;
                String errorString = errToString(trError);
                log("Onity discovery error - " + errorString, "Onity discovery callbacks", 0L);
                // There was an error with the discovery process

                StartScanningStatus startScanningStatus = new StartScanningStatus(true, true, errorString, false, _door != null ? _door.getLabel() : "", errorString);

                // The status already carries the error text. Only an error string containing
                // "TRFrameworkError: 13" turns on a user message, and any exception from the check
                // is swallowed so the status is still reported.
                try {
                    if (errorString != null && errorString.length() > 0) {
                        if(errorString.contains("TRFrameworkError: 13")) {
                            startScanningStatus.setShowMessage(true);
                            startScanningStatus.setUserMessage("The door lock is not responding. Please try again in 30 seconds.");
                        }
                    }
                } catch (Exception e) {}

                _digitalKeysScanningCallback.handleScanningCompleted(startScanningStatus);
            }
        });
        TRFramework.sharedInstance().startDiscovery(discovery);

    }

    /**
     * Builds the not-found status. The reason is appended to the scan button text, for example
     * "Door Not Found: Discovery returned no doors."; a null or empty reason leaves just "Door Not
     * Found".
     */
    private void returnDoorNotFoundScanningStatusCallback(String reason) {

        String scanButtonMessage = "Door Not Found";
        if (reason != null && reason.length() > 0) {
            scanButtonMessage = "Door Not Found: " + reason;
        }

        // The stored door's label, or an empty string when the scan had no door, is placed inside
        // the user-facing message.
        String doorLabel = _door != null ? _door.getLabel() : "";
        StartScanningStatus startScanningStatus = new StartScanningStatus(true, true, String.format("We could not find door %s. Please position the phone close to the door lock and hit rescan.", doorLabel), false, doorLabel, scanButtonMessage);

        _digitalKeysScanningCallback.handleScanningCompleted(startScanningStatus);
    }

    /**
     * Opens one device with PIN-based authentication, passing the device's RTC-reset-required flag
     * into the request. It reports a single StartScanningStatus through the scanning callback.
     */
    private void openDevice (final TRDevice doorToOpen, final String pin){
        // Discovery is stopped first, so no more device events arrive once a door has been chosen.
        if (TRFramework.sharedInstance().getActiveDiscovery() != null) {
            //Check if the discovery process is still active and stop it.
            TRFramework.sharedInstance().stopDiscovery();
        }
        log("Onity openDevice start", "Onity openDevice", 0L);

        DKOperationAuthentication operationAuthentication = DKOperationAuthentication.userPin(pin);
        DKPrimaryOpenRequest primaryOpenRequest = new DKPrimaryOpenRequest(doorToOpen, operationAuthentication, doorToOpen.isRtcResetRequired());

        TRFramework.sharedInstance().primaryOpen(primaryOpenRequest, openResponse -> {
            TRError error = openResponse.getError();
            // Success means only that the response carries no error. errToString turns a null
            // error into "", so the checks below are skipped on success.
            boolean isSuccess = error != null ? false : true;
            TRDevice device = openResponse.getDevice();
            String errorString = errToString(error);
            log("Open door finished, success: " + isSuccess + ", error: " + errorString + ", device: " + deviceToString(device), "Onity openDevice", 0L);

            StartScanningStatus startScanningStatus = new StartScanningStatus();
            startScanningStatus.setShowMessage(false);
            startScanningStatus.setDidUnlock(isSuccess);
            // The door name prefers the description and falls back to the device name, the same
            // rule used for key labels during sync.
            startScanningStatus.setDoorName(StringUtils.isEmpty(device.getDeviceDescription()) ? device.getDeviceName() : device.getDeviceDescription());
            startScanningStatus.setUnlockFailureReason(errorString);

            try {
                if (errorString != null && errorString.length() > 0) {

                    // Errors are matched by substring of the error text; on these codes the status
                    // asks the user to wait and try again.
                    if(errorString.contains("TRFrameworkError: 6") || errorString.contains("TRFrameworkError: 7")){
                        startScanningStatus.setShowMessage(true);
                        startScanningStatus.setUserMessage("The door lock is not responding. Please try again in 30 seconds.");
                    } else if(errorString.contains("TRFrameworkError: 26") && !_openRetried) {
                        // Retry the open once; a failing retry is reported below
                        _openRetried = true;
                        try {
                            // The retry uses the device from the response, and returning here
                            // means only the retry's result reaches the callback.
                            openDevice(device, pin);
                            return;
                        } catch (Exception e) {}
                    } else if(errorString.contains("TRFrameworkError: 24")) {
                        // For this error, the message depends on the device's privacy deadbolt
                        // flag.
                        if (device != null && device.isPrivacyDeadboltSet()) {
                            startScanningStatus.setShowMessage(true);
                            startScanningStatus.setUserMessage("The deadbolt inside of the door is locked. The door cannot be opened until the deadbolt is unlocked.");
                        } else {
                            startScanningStatus.setShowMessage(true);
                            startScanningStatus.setUserMessage("The door lock is not responding. Please try again in 30 seconds.");
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Reached on success, on errors with no special message, after a swallowed exception,
            // and when a retry fails again. The unlock failure reason is the raw error text in
            // each case.
            _digitalKeysScanningCallback.handleScanningCompleted(startScanningStatus);
        });
    }

    /**
     * Stops only an active discovery, so calling it with no scan running does nothing to the
     * framework.
     */
    public void stopScanning() {
        if (TRFramework.sharedInstance().getActiveDiscovery() != null) {
            //Check if the discovery process is still active and stop it.
            TRFramework.sharedInstance().stopDiscovery();
        }
    }

    /**
     * Returns the live list, not a copy, so it reflects later syncs that append and re-sort it;
     * after updateEndpoint replaces the list, an earlier returned reference no longer changes.
     */
    public List<DigitalKeysMobileKey> listMobileKeys() {
        return _mobileKeys;
    }

    /**
     * Null maps to an empty string, so callers can call contains on the result and concatenate it
     * without null checks.
     */
    private String errToString(TRError err) {

        if (err == null)
            return "";

        return err.toString();
    }

    private String deviceToString(TRDevice dev) {

        if (dev == null)
            return "";

        return dev.toString() + ", IsPrivacyBoltSet: " + dev.isPrivacyDeadboltSet();
    }

    /**
     * Joins device descriptions with " | " between entries, so three devices give "d1 | d2 | d3";
     * a null or empty list gives "".
     */
    private String listOfDevicesToString(ArrayList<TRDevice> devices) {
        String msg = "";

        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                msg += deviceToString(devices.get(i));

                if (i != devices.size() - 1) {
                    msg += " | ";
                }
            }
        }

        return msg;
    }

    /**
     * Runs a separate discovery that leaves the scan fields untouched. Each nearbyDevicesChanged
     * event reports the given locks whose external id equals a nearby device name, so the callback
     * can fire more than once. A discovery error reports an empty list.
     */
    @Override
    public void discoverNearbyLocks(List<DigitalKeysMobileKey> locks, DiscoverNearbyLocksCallback callback) {

        TRDiscoveryRequest discovery = TRDiscoveryRequest.discoveryRequest();
        discovery.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate() {
            @Override
            public void discoveryStarted() {
                log("Onity discoverNearbyLocks discoveryStarted", "Onity discoverNearbyLocks callbacks", 0L);
            }

            @Override
            public void discoveryEnded() {
                log("Onity discoverNearbyLocks discoveryEnded", "Onity discoverNearbyLocks callbacks", 0L);
            }

            @Override
            public void nearbyDevicesChanged(ArrayList<TRDevice> trDevices) {
                log("Onity discoverNearbyLocks nearbyDevicesChangedCallback. Number of devices:" + trDevices.size() + " Device Info: " + listOfDevicesToString(trDevices), "Onity discoverNearbyLocks callbacks", 0L);


                List<DigitalKeysMobileKey> mobileKeys = new ArrayList<>();

                for (TRDevice device : trDevices) {
                    for (DigitalKeysMobileKey mobileKey: locks) {

                        if(mobileKey.getExternalId().compareTo(device.getDeviceName()) == 0) {
                            // Deduplication is by label, ignoring case, not by external id. Two
                            // locks labelled "Room 5" and "room 5" that both match nearby devices
                            // yield only the first one.
                            if(!checkKeyInArray(mobileKeys, mobileKey)) {
                                mobileKeys.add(mobileKey);
                            }
                        }

                    }

                }

                callback.discoveryCompleted(mobileKeys);
            }

            @Override
            public void discoveryError(boolean b, TRError trError) {
                log("Onity discoverNearbyLocks discovery error - " + errToString(trError), "Onity discoverNearbyLocks callbacks", 0L);
                // There was an error with the discovery process
                callback.discoveryCompleted(new ArrayList<>());
            }
        });
        TRFramework.sharedInstance().startDiscovery(discovery);
    }

    /**
     * A key with a null label never matches here, so such keys are always added.
     */
    private boolean checkKeyInArray(List<DigitalKeysMobileKey> digitalKeysMobileKeyArrayList, DigitalKeysMobileKey mobileKey) {
        boolean isFound = false;
        for (DigitalKeysMobileKey key : digitalKeysMobileKeyArrayList) {
            if(key.getLabel() != null && mobileKey.getLabel() != null && key.getLabel().equalsIgnoreCase(mobileKey.getLabel())) {
                isFound = true;
                break;
            }
        }

        return isFound;
    }

    /**
     * Appends the key's label on a new line when both the key and its label are present, so "Scan"
     * with label "Room 101" gives "Scan" and "Room 101" on two lines; otherwise the message comes
     * back unchanged.
     */
    public String getScanButtonLabel(String currentMessage, DigitalKeysMobileKey lastKeyFoundWithinParameters) {

        if (lastKeyFoundWithinParameters != null) {

            if ((lastKeyFoundWithinParameters.getLabel() != null)) {
                currentMessage += "\n" + lastKeyFoundWithinParameters.getLabel();
            }

        }

        return currentMessage;
    }

    /**
     * Passes the device name as the log message and the serial number in log's second argument
     * position.
     */
    public void logKeyData(String deviceName, String serialNumber) {
        log(deviceName, serialNumber, 0L);
    }

    /**
     * Reports the endpoint as set up in every case, whatever authorization the framework holds.
     */
    @Override
    public boolean isEndpointSetup() {
        return true;
    }
}
