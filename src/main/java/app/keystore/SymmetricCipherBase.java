/*
 * Bundles an encryption key, a MAC key, a legacy-mode flag and an IV behind SymmetricCipher.
 * encrypt and decrypt both hand off to the encryption key, passing the stored iv and legacyMode on
 * every call, while computeCmac uses the MAC key.
 */
package app.keystore;

import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.internal.util.ArrayUtils;

public abstract class SymmetricCipherBase implements SymmetricCipher {

    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final boolean legacyMode;
    private final byte[] iv;

    public SymmetricCipherBase(SymmetricKey encryptionKey, SymmetricKey macKey, boolean legacyMode, byte[] iv) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.legacyMode = legacyMode;
        // Stores whatever ArrayUtils.copy returns for iv; that same array is then passed to every
        // encrypt and decrypt call.
        this.iv = ArrayUtils.copy(iv);
    }

    public byte[] computeCmac(byte[] message) {
        return macKey.cmac(message);
    }

    public SymmetricKey getMacKey() {
        return macKey;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return encryptionKey.encrypt(data, iv, legacyMode);
    }

    public SymmetricKey getEncryptionKey() {
        return encryptionKey;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return encryptionKey.decrypt(data, iv, legacyMode);
    }

}
