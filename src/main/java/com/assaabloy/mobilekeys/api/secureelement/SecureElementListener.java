package com.assaabloy.mobilekeys.api.secureelement;

/** Told when the secure element's content changed. */
public interface SecureElementListener {
    void onSecureElementChange();
}
