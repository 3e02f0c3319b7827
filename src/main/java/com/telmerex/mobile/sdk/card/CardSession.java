/*
 * Declares the operations a card session offers: resetting it, opening it for a token and reader,
 * sending single or batched card commands for a file definition, removing files, selecting an
 * application by AID, enabling or disabling it, setting trusted certificates, and locking,
 * unlocking, erasing or deleting keys by path. Failures surface as CardException.
 */
package com.telmerex.mobile.sdk.card;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.model.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.model.ConfirmationMethod;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.file.PushProvider;
import com.telmerex.mobile.sdk.types.DeviceInfo;

import java.security.cert.Certificate;
import java.util.List;

public interface CardSession
{
    void reset() throws CardException;

    void open(long tokenID, String readerIdentifier,
              PushProvider pushProvider, String appId,
              RfInterfaces rfInterfaces, ConfirmationMethod confMethod)
            throws CardException;

    void send(FileDefinitionIdentifier fileDef)
            throws CardException;

    void sendBatch(FileDefinitionIdentifier fileDef, List cardCmds)
            throws CardException;

    void removeFile(FileIdentifier eventId)
            throws CardException;


    void onEvent(SdkCore sdkCore);
    void updateDeviceInfo(DeviceInfo deviceInfo) throws CardException;

    void select(String aid) throws CardException;
    void setEnabled(boolean enabled) throws CardException;
    void setTrustedCertificates(boolean didConnectToLISC, Certificate[] certificates) throws CardException;

    /**
     * Alone among these methods, disconnect may also throw SdkDetailedException, so callers must
     * handle both types.
     */
    void disconnect() throws CardException, com.telmerex.mobile.sdk.core.SdkDetailedException;


    void lockKey(String keyPath) throws CardException;
    void unlockKey(String keyPath) throws CardException;
    void eraseKey(String keyPath) throws CardException;
    void deleteKey(String keyPath) throws CardException;

}
