/*
 * Derives per-payload keys and runs a payload's footer through an AES crypto engine, leaving
 * storage of each id's key bytes to subclasses through getKeyBytes. setFile and deleteFile both
 * derive a 16-byte key from the payload body and that id's key bytes, then call the engine's
 * decrypt or encrypt respectively and write the result back with setPayload. initEngine must run
 * first, because the engine field is null until then and setFile, deleteFile and processCommand
 * use it. Checked failures are rethrown as SecureChannelException.
 */
package com.telmerex.mobile.sdk.keystore2;

import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.channel.SecureChannelException;
import com.telmerex.mobile.sdk.crypto2.AesCryptoEngine;
import com.telmerex.mobile.sdk.crypto2.CryptoException;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

abstract public class BaseKeyStoreCipher implements SecureChannel {
    /**
     * Static, so a single value is shared by every instance; the static block sets a default and
     * setKeyStoreTag overwrites it for all instances at once.
     */
    private static String keyStoreTag;

    /**
     * Null until initEngine has run.
     */
    private AesCryptoEngine cryptoEngine;

    /**
     * Package-private so that a subclass can record the protection level it was set up with.
     */
    SecurityCategory2 protectionLevel;


    // First 16 bytes of the SHA-256 over the payload body followed by the stored key bytes.
    private byte[] deriveFileKey(final int id, final Payload payload) throws SecureChannelException {
        // Example: a 10-byte body and 32 stored key bytes give a 42-byte combined array, a 32-byte
        // SHA-256 digest and a 16-byte result; the same id and body always yield the same key, and
        // a change to either gives a different one.
        try {
            final byte[] body = payload.getBody();
            // Only CryptoException is caught here, so a SecureChannelException from getKeyBytes,
            // such as an unknown id, passes straight through to the caller.
            final byte[] keyBytes = this.getKeyBytes(id);
            final byte[] combined = new byte[body.length + keyBytes.length];
            System.arraycopy(body, 0, combined, 0, body.length);
            System.arraycopy(keyBytes, 0, combined, body.length, keyBytes.length);
            final byte[] sha256 = this.cryptoEngine.sha256(combined);
            final byte[] derivedKey = new byte[16];
            System.arraycopy(sha256, 0, derivedKey, 0, 16);
            return derivedKey;
        } catch (CryptoException e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    public void setFile(final int id, final Payload payload) throws SecureChannelException {
        try {
            final byte[] fileKey = this.deriveFileKey(id, payload);
            // The footer, the derived key and the header go to the engine's decrypt, and its
            // output replaces the payload content.
            payload.setPayload(this.cryptoEngine.decryptWithKey(payload.getFooter(), fileKey, payload.getHeader()));
        } catch (CryptoException e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    public void deleteFile(final int id, final Payload payload) throws SecureChannelException {
        try {
            final byte[] fileKey = this.deriveFileKey(id, payload);
            // Mirrors setFile with the engine's encrypt, using the same derived key for the same
            // id and body.
            payload.setPayload(this.cryptoEngine.encryptWithKey(payload.getFooter(), fileKey, payload.getHeader()));
        } catch (CryptoException e) {
            throw new SecureChannelException(e);
        }
    }

    void initEngine() throws SecureChannelException {
        try {
            this.cryptoEngine = new AesCryptoEngine();
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    public byte[] getChallenge() throws SecureChannelException {
        // Each call returns 16 fresh random bytes; this works before initEngine because
        // randomBytes uses the engine's static method.
        return this.randomBytes(16);
    }

    @Override
    public byte[] processCommand(byte[] data) throws SecureChannelException {
        try {
            // The result is always a 32-byte SHA-256 digest; any exception, including one from an
            // engine not yet set by initEngine, is wrapped.
            data = this.cryptoEngine.sha256(data);
            return data;
        } catch (Exception ex) {
            throw new SecureChannelException(ex);
        }
    }

    static {
        BaseKeyStoreCipher.keyStoreTag = "KeyStoreScBase";
    }

    protected byte[] randomBytes(final int length) throws SecureChannelException {
        try {
            return AesCryptoEngine.randomBytes(length);
        } catch (CryptoException e) {
            throw new SecureChannelException(e);
        }
    }

    protected void setKeyStoreTag(final String keyStoreTag) {
        // Because the tag is static, this changes it for every instance, not just the caller.
        BaseKeyStoreCipher.keyStoreTag = keyStoreTag;
    }

    /**
     * Subclasses return the key bytes stored for the id, or throw when there are none.
     */
    protected abstract byte[] getKeyBytes(final int p0) throws SecureChannelException;
}
