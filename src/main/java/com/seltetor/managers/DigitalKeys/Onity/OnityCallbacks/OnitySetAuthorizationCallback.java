/*
 * Relays the end of an authorization transaction: on success it logs and chains straight into the
 * manager's updateEndpointAndList, and on failure it only logs the exception's message.
 */
package com.seltetor.managers.DigitalKeys.Onity.OnityCallbacks;

import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.managers.DigitalKeys.Onity.OnityDigitalKeysManager;

public class OnitySetAuthorizationCallback extends BaseDigitalKeysManager implements DigitalKeysCallback {
    @Override
    public void handleMobileKeysTransactionCompleted() {
        log("", "Onity setupEndpointCompleted", 0);
        // The fresh update-endpoint callback ends the chain, because both of its outcomes are only
        // logged.
        OnityDigitalKeysManager.getInstance().updateEndpointAndList(new OnityUpdateEndpointCallback(),null);
    }

    @Override
    public void handleMobileKeysTransactionFailed(Exception e) {
        log(e.getMessage(), "Onity setupEndpointFail", 0);
    }
}
