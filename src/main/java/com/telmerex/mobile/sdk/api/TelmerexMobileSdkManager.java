package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.api.exception.SdkException;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.NeonFileParameter;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SecurityCategory;

import java.util.List;

/**
 * Public facade of the Telmerex mobile SDK; obtain it with impl.SdkManagerImpl.getInstance(Context).
 */
public interface TelmerexMobileSdkManager {
    void connectToReader(ReaderFoundReport report, int timeout);

    void registerWithBackend(String displayName);

    List getAllNeonFiles() throws SdkException;

    List getAllNeonFilesWithState(NeonFileState neonFileState) throws SdkException;

    SecurityCategory getCurrentSecurityCategory() throws SdkException;

    int getNumberOfLcMessagesToBackend() throws SdkException;

    String getVersion();

    void handlePushMessage(Object remoteMessage) throws SdkException;

    void initiateRegistrationWithBackend(String organizationName, LcConfirmationMethod lcConfirmationMethod);

    void initiateRegistrationWithBackend(String organizationName, LcConfirmationMethod lcConfirmationMethod, String pushToken, PushType pushType);

    boolean isCertificatePinningActive() throws SdkException;

    boolean isLcProjectAddressingModeActive() throws SdkException;

    boolean isNeonFileDefaultActive(NeonFile neonFile, NeonFileDefaultMode neonFileDefaultMode) throws SdkException;

    boolean isRegisteredToBackend() throws SdkException;

    boolean isRfInterfaceActive(RfInterface rfType) throws SdkException;

    boolean isRfInterfaceHardwareEnabled(RfInterface rfInterface) throws SdkException;

    boolean isRfInterfaceHardwareSupported(RfInterface rfInterface) throws SdkException;

    boolean isStarted() throws SdkException;

    void registerForBackendEvents(BackendEventListener listener) throws SdkException;

    void registerForLcMessageEvents(LcMessageEventListener listener) throws SdkException;

    void registerForNeonFileEvents(NeonFileEventListener listener) throws SdkException;

    void registerForReaderEvents(ReaderEventListener listener) throws SdkException;

    void registerForSdkEvents(SdkEventListener listener) throws SdkException;

    void registerWithBackendRegistrationCode(String registrationCode);

    void requestAddNeonFile(NeonFile neonFile);

    void requestAddNeonFile(NeonFile neonFile, List params);

    void requestRemoveNeonFile(NeonFile neonFile);

    void sendLcMessageToBackendMobileApp(byte[] payload) throws SdkException;

    void sendLcMessageToBackendProject(byte[] payload, NeonFile neonFile) throws SdkException;

    void sendLcMessageToReader(byte[] payload, LcMessageMode messageMode, RfInterface rfInterface) throws SdkException;

    void sendPasswordToReader(byte[] payload, RfInterface rfInterface) throws SdkException;

    void setCertificatePinningActive(boolean active) throws SdkException;

    void setLcProjectAddressingModeActive(boolean active) throws SdkException;

    void setNeonFileActive(NeonFile neonFile, boolean active) throws SdkException;

    void setNeonFileDefaultActive(NeonFile neonFile, NeonFileDefaultMode defaultMode, boolean value) throws SdkException;

    void setPushToken(String token, PushType type) throws SdkException;

    void setRfInterfaceActive(RfInterface rfInterface, boolean active) throws SdkException;

    void start(long organizationId, String applicationId, String region, String organizationName) throws SdkException;

    void synchronizeWithBackend();

    void unregisterAnyEvents(BaseEventListener baseListener);

    void unregisterForBackendEvents(BackendEventListener listener);

    void unregisterForLcMessageEvents(LcMessageEventListener listener);

    void unregisterForNeonFileEvents(NeonFileEventListener listener);

    void unregisterForReaderEvents(ReaderEventListener listener);

    void unregisterForSdkEvents(SdkEventListener listener);

    void unregisterWithBackend();
}
