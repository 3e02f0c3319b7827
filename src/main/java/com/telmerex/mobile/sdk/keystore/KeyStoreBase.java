/*
 * Implements the shared half of a CryptoSession on top of an AesCipher engine, and leaves the
 * per-record key to subclasses through loadKey. setKeyData and updateKeyData both derive a 16-byte
 * tag from the payload body plus that key. Each passes the tag, with the payload's footer and
 * header, to the engine's decrypt or encrypt call and writes the result back into the payload.
 * initEngine must run before any engine use, because engine starts null. getKeyInfo reports the
 * device's protection level by probing the Android keystore through KeyStoreCipher.
 */
package com.telmerex.mobile.sdk.keystore;

import com.telmerex.mobile.sdk.crypto.CryptoException;
import com.telmerex.mobile.sdk.crypto.CryptoSession;
import com.telmerex.mobile.sdk.crypto3.AesCipher;
import com.telmerex.mobile.sdk.model2.EmulatorDetector;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

abstract public class KeyStoreBase implements CryptoSession {
    /**
     * Static, so setKeyStoreAlias on any instance changes it for every instance.
     */
    private static String keyStoreAlias = "KeyStoreScBase";
    SecurityCategory2 protection;
    private AesCipher engine;

    /**
     * Appends the key after the body and keeps the first 16 bytes of their hash. For example, a
     * 10-byte body and a 32-byte key give a 42-byte input with the key starting at offset 10. The
     * hash must be at least 16 bytes or the arraycopy throws.
     */
    private byte[] computeTag(int uid, Payload payload) throws CryptoException {
        try {
            byte[] footer = payload.getBody();
            byte[] key = loadKey(uid);

            byte[] temp = new byte[footer.length + key.length];
            System.arraycopy(footer, 0, temp, 0, footer.length);
            System.arraycopy(key, 0, temp, footer.length, key.length);

            byte[] hash = engine.hash(temp);
            byte[] tag = new byte[16];
            System.arraycopy(hash, 0, tag, 0, 16);

            return tag;
        } catch (com.telmerex.mobile.sdk.crypto3.CryptoException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] encryptedData) throws CryptoException {
        try {
            return engine.hash(encryptedData);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public void setKeyData(int uid, Payload payload) throws CryptoException {
        try {
            byte[] tag = computeTag(uid, payload);
            payload.setPayload(engine.decryptWithKeyAndIv(payload.getFooter(), tag, payload.getHeader()));
        } catch (com.telmerex.mobile.sdk.crypto3.CryptoException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public byte[] getChallenge() throws CryptoException {
        return randomBytes(16);
    }

    /**
     * Emulators return NO_PROTECTION at once. Otherwise a CryptoException from the keystore probe
     * is swallowed and leaves the SW_PROTECTION default.
     */
    @Override
    public SecurityCategory2 getKeyInfo() {
        // Is running on an emulator?
        if (EmulatorDetector.isEmulator())
            return SecurityCategory2.NO_PROTECTION;

        SecurityCategory2 protection = SecurityCategory2.SW_PROTECTION;

        try {
            KeyStoreCipher keystore = new KeyStoreCipher();
            protection = keystore.detectProtection();
        } catch (CryptoException ignored) {
        }

        return protection;
    }

    protected byte[] randomBytes(int bytes) throws CryptoException {
        try {
            return AesCipher.generateRandomBytes(bytes);
        } catch (com.telmerex.mobile.sdk.crypto3.CryptoException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public void updateKeyData(int uid, Payload payload) throws CryptoException {
        try {
            byte[] tag = computeTag(uid, payload);
            payload.setPayload(engine.encryptWithKeyAndIv(payload.getFooter(), tag, payload.getHeader()));
        } catch (com.telmerex.mobile.sdk.crypto3.CryptoException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Creates a fresh AesCipher on each call, replacing any earlier engine.
     */
    void initEngine() throws CryptoException {
        try {
            engine = new AesCipher();
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    protected abstract byte[] loadKey(int uid) throws CryptoException;

    protected void setKeyStoreAlias(String alias) {
        keyStoreAlias = alias;
    }
}
