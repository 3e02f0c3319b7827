/*
 * Declares a session over keys and records. It covers authentication by SecurityCategory2 and
 * KeystoreUsage, key data set and updated by key index, and records written, updated, encrypted or
 * decrypted by record id with a mask. The data operations declare CryptoException; the state
 * queries isLocked, isAuthenticated and getKeyInfo do not.
 */
package com.telmerex.mobile.sdk.crypto;

import com.telmerex.mobile.sdk.model2.KeystoreUsage;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

public interface CryptoSession
{

    void updateRecord(int recId, byte[] data, byte[] mask) throws CryptoException;

    void setKeyData(int whichKey, Payload data) throws CryptoException;

    boolean isLocked();

    void authenticate(SecurityCategory2 cat, KeystoreUsage usage) throws CryptoException;

    byte[] decrypt(byte[] data) throws CryptoException;

    void updateKeyData(int whichKey, Payload data) throws CryptoException;

    SecurityCategory2 getKeyInfo();

    byte[] encryptRecord(int recId, byte[] data, byte[] mask) throws CryptoException;

    byte[] getChallenge() throws CryptoException;

    boolean isAuthenticated();

    byte[] decryptRecord(int recId, byte[] mask) throws CryptoException;

    byte[] generateKey() throws CryptoException;

    /**
     * Unlike updateRecord and encryptRecord, this method also takes a nonce alongside the data and
     * mask.
     */
    void writeRecord(int recId, byte[] data, byte[] mask, byte[] nonce) throws CryptoException;
}
