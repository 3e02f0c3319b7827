/*
 * Routes digital key operations to the lock vendor chosen in the app's digital key config. Each
 * operation reads the configured interface type and either calls the matching vendor manager
 * singleton or answers directly for vendors that need no work. For asynchronous work the service
 * stores the caller's callback in a field, hands itself to the manager as the callback, and relays
 * the manager's result. In the endpoint flow, updateEndpoint stores the caller, and once the
 * manager reports a completed transaction a revoke check runs and its status goes to that stored
 * callback. When a scan completes, the service also posts the unlock attempt and its duration to
 * the server.
 */
package com.seltetor.managers.DigitalKeys;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.AssaAbloy.AssaDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.Dormakaba.DormakabaDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.Miwa.MiwaDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.Onity.OnityDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.Salto.SaltoDigitalKeysManager;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyReconcileResponse;
import com.seltetor.models.DigitalKeys.KeyRevokeStatus;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.BaseVO;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DigitalKeysService extends BaseVO implements DigitalKeysScanningCallback, DigitalKeysCallback, UpdateEndpointCallback, DiscoverNearbyLocksCallback {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share the stored callbacks and scan times.
     */
    private static DigitalKeysService ourInstance = new DigitalKeysService();

    /**
     * Callback of the latest startScanning call; a new scan replaces it, so only the newest caller
     * hears the completion.
     */
    private DigitalKeysScanningCallback          _digitalKeysScanningCallback;
    /**
     * Callback of the latest updateEndpoint call; both transaction failures and revoke check
     * results are relayed to it.
     */
    private UpdateEndpointCallback               _updateEndpointCallback;
    /**
     * Callback of the latest discoverNearbyLocks call, replaced on each call.
     */
    private DiscoverNearbyLocksCallback          _discoverNearbyLocksCallback;
    private MainActivity mainActivity;
    /**
     * Set by startScanning; zero means no scan has started, which makes saveUnlockAttempt skip
     * posting. It is not reset after a scan, so a later completion is timed from the latest start.
     */
    private long scanStartTime = 0;
    /**
     * Filled when a scan completes and used only for the duration arithmetic.
     */
    private long scanEndTime = 0;

    public static DigitalKeysService getInstance() {
        return ourInstance;
    }

    private DigitalKeysService() {
    }

    /**
     * Only the AssaAbloy, Onity and Dormakaba managers have a start step; for Salto, Miwa or any
     * other type this does nothing.
     */
    public void start() {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy: AssaDigitalKeysManager.getInstance().start(); break;
            case Onity: OnityDigitalKeysManager.getInstance().start(); break;
            case Dormakaba: DormakabaDigitalKeysManager.getInstance().start(); break;
        }
    }

    /**
     * Salto and Miwa keep no endpoint state here, so they count as set up; a type matching no case
     * returns false.
     */
    public boolean isEndpointSetup() {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy: return AssaDigitalKeysManager.getInstance().isEndpointSetup();
            case Onity: return OnityDigitalKeysManager.getInstance().isEndpointSetup();
            case Dormakaba: return DormakabaDigitalKeysManager.getInstance().isEndpointSetup();
            case Salto: return true;
            case Miwa: return true;
        }
        return false;
    }

    /**
     * The stored callback gets the result later through handleUpdateEndpointSuccess or
     * handleMobileKeysTransactionFailed, since each manager is given this service rather than the
     * caller.
     */
    public void updateEndpoint(DigitalKeyCreateResponse model, UpdateEndpointCallback callback) {
        _updateEndpointCallback = callback;

        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy: AssaDigitalKeysManager.getInstance().updateEndpoint(model, this); break;
            case Onity: OnityDigitalKeysManager.getInstance().updateEndpoint(model, this); break;
            case Dormakaba: DormakabaDigitalKeysManager.getInstance().updateEndpoint(model, this); break;
            case Salto: SaltoDigitalKeysManager.getInstance().updateEndpoint(model, this); break;
            case Miwa: MiwaDigitalKeysManager.getInstance().updateEndpoint(model, this); break;
        }
    }

    /**
     * The start time is recorded before dispatch so the duration posted on completion covers the
     * vendor's whole scan. AssaAbloy and Dormakaba scan without a key argument, while Onity, Salto
     * and Miwa receive mobileKey.
     */
    public void startScanning(DigitalKeysMobileKey mobileKey, DigitalKeysScanningCallback callback) {
        scanStartTime = System.nanoTime();
        _digitalKeysScanningCallback = callback;

        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy: AssaDigitalKeysManager.getInstance().startScanning(this); break;
            case Onity: OnityDigitalKeysManager.getInstance().startScanning(mobileKey, this); break;
            case Dormakaba: DormakabaDigitalKeysManager.getInstance().startScanning(this); break;
            case Salto: SaltoDigitalKeysManager.getInstance().startScanning(mobileKey, this); break;
            case Miwa: MiwaDigitalKeysManager.getInstance().startScanning(mobileKey, this); break;
        }
    }

    /**
     * Salto has no stop call here, so stopping is a no-op for it.
     */
    public void stopScanning() {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy: AssaDigitalKeysManager.getInstance().stopScanning(); break;
            case Onity: OnityDigitalKeysManager.getInstance().stopScanning(); break;
            case Dormakaba: DormakabaDigitalKeysManager.getInstance().stopScanning(); break;
            case Miwa: MiwaDigitalKeysManager.getInstance().stopScanning(); break;
        }
    }

    /**
     * reservationLookupData is used only by Dormakaba, Salto and Miwa; AssaAbloy and Onity list
     * keys without it. A type matching no case gets a new empty list.
     */
    public List<DigitalKeysMobileKey> listMobileKeys(ReservationLookupData reservationLookupData) {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy: return AssaDigitalKeysManager.getInstance().listMobileKeys();
            case Onity: return OnityDigitalKeysManager.getInstance().listMobileKeys();
            case Dormakaba: return DormakabaDigitalKeysManager.getInstance().listMobileKeys(reservationLookupData);
            case Salto: return SaltoDigitalKeysManager.getInstance().listMobileKeys(reservationLookupData);
            case Miwa: return MiwaDigitalKeysManager.getInstance().listMobileKeys(reservationLookupData);
        }

        return new ArrayList<>();
    }

    /**
     * Reports a KeyRevokeStatus through callback.handleUpdateEndpointSuccess on every path shown,
     * even after a failed request, so callers never get an error from this method. The default
     * status is not revoked, with an empty message.
     */
    public void checkRevokedKey(UpdateEndpointCallback callback) {
        KeyRevokeStatus keyRevokeStatus = new KeyRevokeStatus();
        keyRevokeStatus.setRevoked(false);
        keyRevokeStatus.setUserMessage("");

        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy:
                // Without a stored reservation there is nothing to reconcile, so the default
                // status is reported synchronously and the method returns.
                ReservationLookupData reservationLookupData = Utils.GetExistingReservationLookup(MainActivity.mainActivityInstance);
                if (reservationLookupData == null) {
                    callback.handleUpdateEndpointSuccess(keyRevokeStatus);
                    return;
                }

                // The server receives the labels of the keys the device holds, together with the
                // reservation's confirmation number and email and the persisted member reference.
                String keysLabels = AssaDigitalKeysManager.getInstance().getAvailableKeysLabels();
                DigitalKeysAPI api = new DigitalKeysAPI(MainActivity.mainActivityInstance);
                api.reconcileDigitalKeys(reservationLookupData.getConfirmationNumber(), reservationLookupData.getEmail(), keysLabels, Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE"), new HttpCallback() {
                    @Override
                    public void onSuccess(ModelResult modelResult) {
                        DigitalKeyReconcileResponse digitalKeyReconcileResponse = (DigitalKeyReconcileResponse) modelResult.getObj();

                        // A null response object keeps the default, so the caller sees the key as
                        // not revoked.
                        if (digitalKeyReconcileResponse != null) {
                            keyRevokeStatus.setRevoked(digitalKeyReconcileResponse.isRevoked());
                            keyRevokeStatus.setUserMessage(digitalKeyReconcileResponse.getUserMessage());
                        }

                        callback.handleUpdateEndpointSuccess(keyRevokeStatus);
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        // A failed request is still reported as success with the default status,
                        // so a network error never marks a key revoked.
                        callback.handleUpdateEndpointSuccess(keyRevokeStatus);
                    }
                });
                break;
            // Onity, Salto and Miwa do no reconcile and report the default status synchronously.
            case Onity: callback.handleUpdateEndpointSuccess(keyRevokeStatus); break;
            case Dormakaba:
                // reservationLookupData, keysLabels and api were declared in the AssaAbloy case;
                // switch cases share one scope, so they are assigned here rather than declared
                // again.
                reservationLookupData = Utils.GetExistingReservationLookup(MainActivity.mainActivityInstance);
                if (reservationLookupData == null) {
                    callback.handleUpdateEndpointSuccess(keyRevokeStatus);
                    return;
                }

                // Unlike AssaAbloy, Dormakaba builds the labels from the reservation; the
                // reconcile call and its result handling are otherwise the same.
                keysLabels = DormakabaDigitalKeysManager.getInstance().getAvailableKeysLabels(reservationLookupData);
                api = new DigitalKeysAPI(MainActivity.mainActivityInstance);
                api.reconcileDigitalKeys(reservationLookupData.getConfirmationNumber(), reservationLookupData.getEmail(), keysLabels, Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE"), new HttpCallback() {
                    @Override
                    public void onSuccess(ModelResult modelResult) {
                        DigitalKeyReconcileResponse digitalKeyReconcileResponse = (DigitalKeyReconcileResponse) modelResult.getObj();

                        if (digitalKeyReconcileResponse != null) {
                            keyRevokeStatus.setRevoked(digitalKeyReconcileResponse.isRevoked());
                            keyRevokeStatus.setUserMessage(digitalKeyReconcileResponse.getUserMessage());
                        }

                        callback.handleUpdateEndpointSuccess(keyRevokeStatus);
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        callback.handleUpdateEndpointSuccess(keyRevokeStatus);
                    }
                });
                break;
            case Salto: callback.handleUpdateEndpointSuccess(keyRevokeStatus); break;
            case Miwa: callback.handleUpdateEndpointSuccess(keyRevokeStatus); break;
        }
    }

    /**
     * Posts the scan result with its duration; both HTTP callbacks ignore the server's answer, so
     * posting never changes the scan completion relayed to the caller.
     */
    private void saveUnlockAttempt(StartScanningStatus startScanningStatus) {
        scanEndTime = System.nanoTime();

        if (scanStartTime == 0)
            return;

        // TimeUnit conversion truncates, so a scan of 2,700,000,000 ns is sent as 2 seconds, and
        // any scan under one second is sent as 0.
        long durationSeconds = TimeUnit.SECONDS.convert((scanEndTime - scanStartTime), TimeUnit.NANOSECONDS);
        DigitalKeysAPI api = new DigitalKeysAPI(MainActivity.mainActivityInstance);
        api.saveUnlockAttempt(startScanningStatus, durationSeconds, new HttpCallback() {

            @Override
            public void onSuccess(ModelResult modelResult) {
                // Do nothing
            }

            @Override
            public void onFailure(int i, String s) {
                // Do nothing
            }
        });
    }

    // Discover Near By Locks
    public void discoverNearbyLocks(List<DigitalKeysMobileKey> mobileKeys, DiscoverNearbyLocksCallback callback) {
        // Stored before the switch because the default branch calls it synchronously.
        _discoverNearbyLocksCallback = callback;

        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case Onity: OnityDigitalKeysManager.getInstance().discoverNearbyLocks(mobileKeys, this); break;
            // Vendors other than Onity need no discovery, so the given list is passed back
            // unchanged before this method returns.
            default: _discoverNearbyLocksCallback.discoveryCompleted(mobileKeys); break;
        }
    }

    public void stopDiscoveryOfNearbyLocks() {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            // Onity discovery runs through its scanner, so stopping discovery reuses the scan stop
            // call; other types do nothing.
            case Onity: OnityDigitalKeysManager.getInstance().stopScanning(); break;
        }
    }

    public String getScanButtonLabel(String label, DigitalKeysMobileKey digitalKeysMobileKey) {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            // Only Onity may rewrite the label for the chosen key; every other type returns label
            // unchanged.
            case Onity: return OnityDigitalKeysManager.getInstance().getScanButtonLabel(label, digitalKeysMobileKey);
            default: return label;
        }
    }

    public boolean getShowSelectDoorScreen() {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            // Only Onity asks the user to select a door; every other type returns false.
            case Onity: return true;
            default: return false;
        }
    }

    public void logKeyData(String defaultMsg, String keyId) {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            // Key data logging exists only for Onity; other types ignore the call.
            case Onity: OnityDigitalKeysManager.getInstance().logKeyData(defaultMsg, keyId); break;
        }
    }

    //==============================================================================================
    // Callbacks
    //==============================================================================================
    @Override
    public void handleMobileKeysTransactionCompleted() {
        // A completed manager transaction triggers a revoke check with this service as its
        // callback, so the status reaches the caller stored by updateEndpoint through
        // handleUpdateEndpointSuccess.
        checkRevokedKey(this);
    }

    @Override
    public void handleMobileKeysTransactionFailed(Exception ex) {
        // Relies on updateEndpoint having stored a callback first.
        _updateEndpointCallback.handleMobileKeysTransactionFailed(ex);
    }

    @Override
    public void handleScanningCompleted(StartScanningStatus status) {
        // The attempt is posted before the caller is notified.
        saveUnlockAttempt(status);
        _digitalKeysScanningCallback.handleScanningCompleted(status);
    }

    @Override
    public void handleUpdateEndpointSuccess(KeyRevokeStatus keyRevokeStatus) {
        // Forwards both direct manager successes and revoke check results to the updateEndpoint
        // caller.
        _updateEndpointCallback.handleUpdateEndpointSuccess(keyRevokeStatus);
    }

    @Override
    public void discoveryCompleted(List<DigitalKeysMobileKey> digitalKeysMobileKeys) {
        // Relays Onity's discovery result to the caller stored by discoverNearbyLocks.
        _discoverNearbyLocksCallback.discoveryCompleted(digitalKeysMobileKeys);
    }

}
