package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/** Something whose keys are wrapped with a key-encryption key pair. */
public interface KekProtected {
    void protect(SymmetricKeyPair keyPair);
}
