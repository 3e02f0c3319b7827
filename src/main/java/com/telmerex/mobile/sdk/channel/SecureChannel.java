/*
 * Declares a contract for exchanging files, keys, commands and data over a secure channel. Every
 * operation except the connection and lock queries reports failure by throwing the checked
 * SecureChannelException, so callers must handle it.
 */
package com.telmerex.mobile.sdk.channel;

import com.telmerex.mobile.sdk.model2.KeystoreUsage;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

public interface SecureChannel {
    void setFile(int fileId, Payload payload) throws SecureChannelException; 
    void setKey(int keyId, byte[] key, byte[] signature) throws SecureChannelException;
    void setKeyWithSignature(int keyId, byte[] key, byte[] publicKey, byte[] signature) throws SecureChannelException;
    void authenticate(SecurityCategory2 category, KeystoreUsage type) throws SecureChannelException;
    byte[] getChallenge() throws SecureChannelException;
    byte[] transformData(int keyId, byte[] data) throws SecureChannelException;
    byte[] processCommand(byte[] command) throws SecureChannelException;

    void deleteFile(int fileId, Payload payload) throws SecureChannelException;
    /**
     * isConnected and isLocked declare no checked exception, so they can be polled without a try
     * block.
     */
    boolean isConnected();
    byte[] computeMac(int keyId, byte[] data, byte[] additionalData) throws SecureChannelException;
    boolean isLocked();

    byte[] getStatus() throws SecureChannelException;
}
