package com.assaabloy.mobilekeys.api;

/** Told when an asynchronous mobile-keys transaction has ended. */
public interface MobileKeysCallback {
    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException exception);
}
