package com.assaabloy.seos.access.crypto;

/** A secret block-cipher key: CBC encryption/decryption and CMAC. */
public interface SymmetricKey {
    EncryptionAlgorithm algorithm();

    byte[] cmac(byte[] data);

    /** CBC encryption with the given IV; with {@code pad} the data gets ISO 7816-4 padding first. */
    byte[] encrypt(byte[] data, byte[] iv, boolean pad);

    /** CBC decryption with the given IV; with {@code pad} the ISO 7816-4 padding is removed. */
    byte[] decrypt(byte[] data, byte[] iv, boolean pad);
}
