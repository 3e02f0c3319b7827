/*
 * Ends the chain started by the authorization callback: both success and failure of the endpoint
 * update are only logged, the failure with the exception's message, and nothing further is
 * triggered.
 */
package com.seltetor.managers.DigitalKeys.Onity.OnityCallbacks;

import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;

public class OnityUpdateEndpointCallback extends BaseDigitalKeysManager implements DigitalKeysCallback {
    @Override
    public void handleMobileKeysTransactionCompleted() {
        log("", "Onity updateEndpointCompleted", 0);
    }

    @Override
    public void handleMobileKeysTransactionFailed(Exception e) {
        log(e.getMessage(), "Onity updateEndpointFail", 0);
    }
}
