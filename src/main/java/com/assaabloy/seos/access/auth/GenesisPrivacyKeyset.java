package com.assaabloy.seos.access.auth;

/** The keyset of an applet that has not been personalized yet. */
public class GenesisPrivacyKeyset implements PrivacyKeyset {
    @Override
    public byte keyReference() {
        return 0x01;
    }
}
