/*
 * Reports whether a mobile key transaction finished or failed with an exception.
 */
package com.seltetor.managers.DigitalKeys;

public interface DigitalKeysCallback {

    public void handleMobileKeysTransactionCompleted();
    public void handleMobileKeysTransactionFailed(Exception ex);
}
