package com.assaabloy.seos.access.auth;

/** The keyset a session selects the applet with; its key reference goes into the selection command. */
public interface PrivacyKeyset {
    byte keyReference();
}
