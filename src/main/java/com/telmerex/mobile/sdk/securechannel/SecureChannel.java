/*
 * Runs a challenge-response handshake over an AES engine, then protects traffic with CBC
 * encryption and truncated CMAC tags that share one chaining value. createChallenge must precede
 * verifyAndDecrypt, which derives session keys and seeds the chain from initV. Afterwards each
 * encryptChained, decryptChained and computeMac call moves chainIv forward, so both ends must run
 * them in the same order.
 */
package com.telmerex.mobile.sdk.securechannel;

import com.telmerex.mobile.sdk.crypto2.AesCryptoEngine;
import com.telmerex.mobile.sdk.crypto2.CryptoException;
import com.telmerex.mobile.sdk.manager.TransportException;

import java.nio.charset.Charset;
import java.util.Arrays;

public class SecureChannel {

    private enum AuthState {
        eCS_file_not_authenticated,
        eCS_file_challenge,
        eCS_file_authenticated
    }

    private AesCryptoEngine cipher;
    private byte[] initV;
    private byte[] chainIv;
    private byte[] keyIvE;
    private byte[] keyIvC;
    private byte[] challenge;
    private AuthState state;

    /**
     * The three 16-byte ASCII constants are the handshake vector and the two values passed to
     * session key derivation.
     */
    public SecureChannel() throws CryptoException {
        initV = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
        keyIvC = "INITVECTOR KEY4C".getBytes(Charset.forName("US-ASCII"));
        keyIvE = "INITVECTOR KEY4E".getBytes(Charset.forName("US-ASCII"));
        cipher = new AesCryptoEngine();
        state = AuthState.eCS_file_not_authenticated;
    }

    /**
     * Restores initV and zeroes challenge and chain in place, so only a new challenge and verify
     * pair re-establishes keys and chain.
     */
    public void reset() {
        initV = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
        state = AuthState.eCS_file_not_authenticated;
        if (challenge != null) {
            Arrays.fill(challenge, (byte) 0);
        }
        if (chainIv != null) {
            Arrays.fill(chainIv, (byte) 0);
        }
        cipher.wipeSessionKeys();
    }

    /**
     * The state drops to unauthenticated before any check, so a failed or repeated response needs
     * a fresh createChallenge.
     */
    public byte[] verifyAndDecrypt(byte[] encrypted) throws TransportException {
        if (state != AuthState.eCS_file_challenge) {
            throw new TransportException((byte) 1);
        }
        state = AuthState.eCS_file_not_authenticated;

        byte[] plaintext;
        try {
            plaintext = cipher.decryptCbc(encrypted, initV);
        } catch (CryptoException e) {
            throw new TransportException((byte) 1, e);
        }
        // first block: data key, second block: echoed challenge
        byte[] dataKey = new byte[16];
        System.arraycopy(plaintext, 0, dataKey, 0, 16);
        byte[] echo = new byte[16];
        System.arraycopy(plaintext, 16, echo, 0, 16);
        // An echo differing from the stored challenge is rejected with code -128, leaving the
        // channel unauthenticated.
        if (!Arrays.equals(challenge, echo)) {
            throw new TransportException((byte) -128);
        }

        byte[] result;
        try {
            // The reply is computed before deriveSessionKeys runs, with the key loaded in
            // createChallenge.
            result = cipher.encryptBlock(dataKey);
        } catch (CryptoException e) {
            throw new TransportException((byte) 1, e);
        }

        try {
            cipher.deriveSessionKeys(dataKey, echo, keyIvC, keyIvE);
        } catch (CryptoException e) {
            throw new TransportException((byte) 1, e);
        }

        // Cloning keeps later chain updates from altering initV.
        if (initV != null) {
            chainIv = initV.clone();
        }
        try {
            cipher.initSession(chainIv);
        } catch (CryptoException e) {
            throw new TransportException((byte) 1, e);
        }

        state = AuthState.eCS_file_authenticated;
        return result;
    }

    /**
     * Decrypts with the current chain, then keeps the last ciphertext block as the next chain; for
     * 48 bytes, bytes 32 to 47. Inputs under 16 bytes are code 1.
     */
    public byte[] decryptChained(byte[] ciphertext) throws TransportException {
        if (ciphertext.length < 16) {
            throw new TransportException((byte) 1);
        }
        try {
            byte[] nextIv = new byte[16];
            System.arraycopy(ciphertext, ciphertext.length - 16, nextIv, 0, 16);
            byte[] previousIv = chainIv;
            byte[] input = ciphertext;
            byte[] plaintext = cipher.decryptCbc(input, previousIv);
            // The chain moves only after decryption succeeds, so a failed call leaves it intact.
            chainIv = nextIv;
            return plaintext;
        } catch (Exception e) {
            throw new TransportException((byte) 1, e);
        }
    }

    /**
     * The last 16 bytes of the produced ciphertext seed the next chained operation.
     */
    public byte[] encryptChained(byte[] plaintext) throws TransportException {
        try {
            byte[] input = plaintext;
            byte[] iv = chainIv;
            byte[] ciphertext = cipher.encryptCbc(input, iv);
            byte[] nextIv = new byte[16];
            System.arraycopy(ciphertext, ciphertext.length - 16, nextIv, 0, 16);
            chainIv = nextIv;
            return ciphertext;
        } catch (Exception e) {
            throw new TransportException((byte) 1, e);
        }
    }

    /**
     * Encrypts a fresh random 16-byte challenge under readerKey and moves to awaiting a response.
     */
    public byte[] createChallenge(byte[] readerKey) throws TransportException {
        try {
            challenge = AesCryptoEngine.randomBytes(16);
            cipher.setDataKey(readerKey);
            byte[] encrypted = cipher.encryptBlock(challenge);
            state = AuthState.eCS_file_challenge;
            return encrypted;
        } catch (CryptoException e) {
            throw new TransportException((byte) 1, e);
        }
    }

    /**
     * CMACs the first length bytes seeded with chainIv and stores the full tag as the new chain,
     * linking MACs and ciphertext in one sequence.
     */
    public byte[] computeMac(byte[] data, int length) throws TransportException {
        byte[] tag;
        try {
            cipher.cmacUpdateWithIv(data, length, chainIv);
            tag = cipher.computeCmac();
            chainIv = tag;
        } catch (CryptoException e) {
            throw new TransportException((byte) -128, e);
        }
        // only the first 8 bytes of the CMAC are transmitted
        byte[] truncated = new byte[8];
        System.arraycopy(tag, 0, truncated, 0, 8);
        return truncated;
    }
}
