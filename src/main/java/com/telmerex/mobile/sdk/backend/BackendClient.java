package com.telmerex.mobile.sdk.backend;

import static com.telmerex.mobile.sdk.json.JsonUtils.newBackendError;
import static com.telmerex.mobile.sdk.json.JsonUtils.statusFromError;

import android.os.Handler;
import android.os.HandlerThread;

import com.telmerex.mobile.sdk.adapter2.SdkAdapter;
import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.json.HttpsTransport;
import com.telmerex.mobile.sdk.model.ConfirmationMethod;
import com.telmerex.mobile.sdk.model.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.model.OsType;
import com.telmerex.mobile.sdk.model.PushType2;
import com.telmerex.mobile.sdk.model.ResultCode;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SdkStatusException;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.requests.DeviceTokenHandler;
import com.telmerex.mobile.sdk.requests.FileHandler;
import com.telmerex.mobile.sdk.requests.FileRequest;
import com.telmerex.mobile.sdk.requests.InstanceRequest;
import com.telmerex.mobile.sdk.requests.LcMessagesRequest;
import com.telmerex.mobile.sdk.requests.RegisterHandler;
import com.telmerex.mobile.sdk.requests.RegistrationRequest;
import com.telmerex.mobile.sdk.requests.StatusHandler;
import com.telmerex.mobile.sdk.requests.SyncRequest;

import java.security.cert.Certificate;
import java.util.List;

import org.json.JSONObject;

/**
 * Client for the SDK's backend calls. The public request methods never throw. A bad argument, a
 * missing initialize call or a failed post goes to that operation's listener with a BACKEND_ERROR
 * status, so callers must watch the listeners rather than catch exceptions.
 */
public final class BackendClient {

    /**
     * Bound to a background thread that the constructor creates. It is passed to the HTTPS
     * transport in initialize.
     */
    private final Handler handler;
    /**
     * Stays null until initialize succeeds, so requests made before that fail in
     * ensureInitialized.
     */
    private com.telmerex.mobile.sdk.json.HttpsTransport backendRequest;

    /**
     * Listener for Registration callback
     */
    private final com.telmerex.mobile.sdk.callback2.RegistrationListener registrationListener;

    /**
     * Listener for NEON sync callback
     */
    private final com.telmerex.mobile.sdk.callback2.NeonSyncListener neonSyncListener;

    /**
     * Listener for LC messages sync callback
     */
    private final com.telmerex.mobile.sdk.callback2.LcMessageListener lcMessageListener;

    /**
     * Listener for Files callback
     */
    private final com.telmerex.mobile.sdk.callback2.FileCallback fileListener;

    /**
     * Listener for Device Information sync callback
     */
    private final com.telmerex.mobile.sdk.callback2.DeviceInfoListener deviceInfoListener;

    /**
     * Last operation status callback
     */
    private final com.telmerex.mobile.sdk.callback2.LastOperationListener lastOperationListener;

    /**
     * storage for NEON files
     */
    private final com.telmerex.mobile.sdk.sync.SyncStore neonFileStore;

    /**
     * storage for LC Messages files
     */
    private final com.telmerex.mobile.sdk.sync.JsonTransformer lcMessageStore;

    /**
     * storage for Device Information
     */
    private final com.telmerex.mobile.sdk.sync.Journal deviceInfoStore;

    /**
     * These are all created together in initialize and are null before it. Each one builds the
     * request body and is also passed as the handler for its own post.
     */
    private InstanceRequest unregisterCommand;
    private RegisterHandler initiateRegistrationCommand;
    private DeviceTokenHandler registerCommand;
    private RegistrationRequest deviceInfoCommand;
    private SyncRequest neonSyncCommand;
    private LcMessagesRequest lcMessagesCommand;
    private FileHandler addFileCommand;
    private FileRequest removeFileCommand;
    private StatusHandler lastOperationCommand;

    /**
     * Instantiates and starts a new backend client
     *
     * @param registrationListener Listener for Registration callback
     * @param neonSyncListener Listener for NEON sync callback
     * @param lcMessageListener Listener for LC messages sync callback
     * @param fileListener Listener for Files callback
     * @param deviceInfoListener Listener for Device Information sync callback
     * @param lastOperationListener Last operation status callback
     * @param neonFileStore storage for NEON files
     * @param lcMessageStore storage for LC Messages files
     * @param deviceInfoStore storage for Device Information
     */
    public BackendClient(com.telmerex.mobile.sdk.callback2.RegistrationListener registrationListener,
                         com.telmerex.mobile.sdk.callback2.NeonSyncListener neonSyncListener,
                         com.telmerex.mobile.sdk.callback2.LcMessageListener lcMessageListener,
                         com.telmerex.mobile.sdk.callback2.FileCallback fileListener,
                         com.telmerex.mobile.sdk.callback2.DeviceInfoListener deviceInfoListener,
                         com.telmerex.mobile.sdk.callback2.LastOperationListener lastOperationListener,
                         com.telmerex.mobile.sdk.sync.SyncStore neonFileStore,
                         com.telmerex.mobile.sdk.sync.JsonTransformer lcMessageStore,
                         com.telmerex.mobile.sdk.sync.Journal deviceInfoStore) {
        // The thread must be started before its looper is read, because HandlerThread.getLooper
        // returns null for a thread that is not alive.
        HandlerThread thread = new HandlerThread("ExampleMobileSdkBackendHandlerThread");
        thread.start();
        handler = new Handler(thread.getLooper());

        this.registrationListener = registrationListener;
        this.neonSyncListener = neonSyncListener;
        this.lcMessageListener = lcMessageListener;
        this.fileListener = fileListener;
        this.deviceInfoListener = deviceInfoListener;
        this.lastOperationListener = lastOperationListener;
        this.neonFileStore = neonFileStore;
        this.lcMessageStore = lcMessageStore;
        this.deviceInfoStore = deviceInfoStore;
        // Null marks the client as not yet initialized.
        this.backendRequest = null;
    }

    /**
     * Initializes the back end client as such
     *
     * @param serverUrl server address
     * @param username Username/tenantId for authentication. Use empty string or null to not use tenant
     * @param password Password/clientId for authentication of user. Use empty string or null to not use user
     * @param useStaging true to use staging service, false for production use
     * @param trustedCertificates certificates of the service provider
     * @param sdkVersion current SDK version
     * @throws SdkAdapter if missing parameters are provided
     */
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    public void initialize(String serverUrl, String username,
                           String password, boolean useStaging, Certificate[] trustedCertificates,
                           String sdkVersion) throws com.telmerex.mobile.sdk.adapter2.SdkAdapter {
        // Nulls become empty strings, so an absent tenant or user is passed on as "". A null URL
        // then fails in normalizeUrl with the same error as an empty one.
        serverUrl = (serverUrl == null) ? "" : serverUrl;
        username = (username == null) ? "" : username;
        password = (password == null) ? "" : password;
        try {
            // sdkVersion is checked before the URL, so when both are bad the reported error names
            // sdkVersion.
            requireNotEmpty(sdkVersion, "sdkVersion");
            String normalizedUrl = normalizeUrl(serverUrl);
            String completeUrl = normalizedUrl + "v5/sdk";
            // Calling initialize again replaces the transport and every command object.
            backendRequest = new HttpsTransport(this.handler, completeUrl, username, password, useStaging, trustedCertificates, sdkVersion);

            // Each command is given this client and its listener. The sync command is also given
            // the transport and both stores.
            this.initiateRegistrationCommand = new RegisterHandler(this, this.registrationListener);
            this.registerCommand = new DeviceTokenHandler(this, this.registrationListener);
            this.unregisterCommand = new InstanceRequest(this, this.registrationListener);
            this.neonSyncCommand = new SyncRequest(this, this.neonSyncListener, this.neonFileStore, this.lcMessageStore, backendRequest);
            this.lcMessagesCommand = new LcMessagesRequest(this, this.lcMessageListener, this.deviceInfoStore);
            this.deviceInfoCommand = new RegistrationRequest(this, this.deviceInfoListener);
            this.addFileCommand = new FileHandler(this, this.fileListener);
            this.removeFileCommand = new FileRequest(this, this.fileListener);
            this.lastOperationCommand = new StatusHandler(this, this.lastOperationListener);

        } catch (ApiException2 e) {
            throw new SdkAdapter(e.getStatus());
        }

    }

    /**
     * Checks and normalizes URL
     *
     * @param serverUrl The url to be checked and normalized
     * @return The normalized url
     * @throws ApiException2 if invalid input is detected
     */
    String normalizeUrl(String serverUrl) throws ApiException2 {
        // The URL is checked both before and after trimming, so null, "" and whitespace-only
        // values all get the same error.
        requireNotEmpty(serverUrl, "exampleServerUrl");

        serverUrl = serverUrl.trim();
        requireNotEmpty(serverUrl, "exampleServerUrl");

        if (!serverUrl.startsWith("https://")) {
            throw newBackendError(ResultCode.INVALID_BACKEND_PARAMETERS,
                    "only https URLs are allowed");
        }

        if (!serverUrl.endsWith("/")) {
            serverUrl = serverUrl + "/";
        }
        return serverUrl;
    }


    /**
     * Synchronizes NEON Project files on MOB device.
     *
     * @param instanceId a unique mobile app instance identifier
     * @param fullSync   true in case of full synchronization
     */
    public void synchronizeNeonFiles(String instanceId, boolean fullSync) {
        try {
            ensureInitialized();
            validateInstanceIdForSync(instanceId);

            JSONObject body = neonSyncCommand.buildSyncBody(instanceId, fullSync, null);

            backendRequest.postJson("synchronizeNeonFiles", body, neonSyncCommand);

        } catch (Exception e) {
            SdkStatus2 status = statusFromError(SdkStatus2.StatusCode.BACKEND_ERROR, e);
            neonSyncListener.reportError(status);
        }
    }
    /**
     * Synchronizes LC messages
     *
     * @param instanceId a unique mobile app instance identifier
     */
    public void synchronizeLcMessages(String instanceId) {
        try {
            ensureInitialized();
            validateInstanceId(instanceId);

            JSONObject body = this.lcMessagesCommand.buildRequest(instanceId);
            backendRequest.postJson("synchronizeLcMessages", body, lcMessagesCommand);

        } catch (Exception e) {
            SdkStatus2 status = statusFromError(SdkStatus2.StatusCode.BACKEND_ERROR, e);
            lcMessageListener.onReaderEvent(status);
        }
    }

    /**
     * Synchronizes the Device Information of a mobile app instance with the backend services.
     *
     * @param instanceId a unique mobile app instance identifier
     */
    public void updateDeviceInfo(String instanceId, final RfInterfaces rfInterfaces,
                                 final String vcp, final PushType2 pushType, final String displayName, final String mobileType,
                                 final String osVersion, final String sdkVersion, final OsType osType,
                                 final SecurityCategory2 securityCategory) {
        try {
            ensureInitialized();
            validateInstanceIdForUpdate(instanceId);

            JSONObject body = this.deviceInfoCommand.buildRequest(instanceId, rfInterfaces, vcp, pushType, displayName, mobileType, osVersion, sdkVersion, osType, securityCategory);

            backendRequest.postJson("updateDeviceInfo", body, deviceInfoCommand);

        } catch (Exception e) {
            SdkStatus2 status = statusFromError(SdkStatus2.StatusCode.BACKEND_ERROR, e);
            deviceInfoListener.notifyWarning(status);
        }

    }

    /**
     * Reports the last operation result to the backend.
     *
     * @param instanceId    a unique mobile app instance identifier
     * @param correlationId a unique app generated identifier
     * @param status        the operation status
     */
    public void reportLastOperation(String instanceId, String correlationId, JSONObject status) {
        try {
            ensureInitialized();
            validateLastOperation(instanceId, correlationId, status);

            JSONObject body = this.lastOperationCommand.buildStatusRequest(instanceId, correlationId, status);
            backendRequest.postJson("lastOperationResult", body, this.lastOperationCommand);

        } catch (Exception e) {
            SdkStatus2 errorStatus = statusFromError(SdkStatus2.StatusCode.BACKEND_ERROR, e);
            lastOperationListener.onLastOperation(errorStatus);
        }
    }


    /**
     * SDK function to unregister a Mobile App Instance at the backend services.
     * @param instanceId a unique mobile app instance identifier
     */
    public void unregister(String instanceId) {
        try {
            ensureInitialized();
            validateInstanceIdForUnregister(instanceId);

            JSONObject body = unregisterCommand.buildRequest(instanceId);

            backendRequest.postJson("unregister", body, unregisterCommand);

        } catch (Exception e) {
            SdkStatus2 status = statusFromError(SdkStatus2.StatusCode.BACKEND_ERROR, e);
            registrationListener.notifyBackendEvent(status);
        }
    }

    /**
     * Initializes the registration process for a new Mobile App Instance.
     *
     * @param projectId              project identifier
     * @param instanceId             a unique mobile app instance identifier
     * @param pushType               type of push token FCM or APN
     * @param pushToken              Google Firebase Cloud Messaging push token, APN push token
     * @param rfInterfaceIdForNeon   RF interfaces supported by the mobile app instance
     * @param confirmationMethod     requested confirmation method to confirm ownership of the mobile device
     * @param sdkVersion             version of the mobile SDK library
     * @param osType                 mobile device operating system type
     * @param deviceName             name of the device
     * @param mobileAppIdentifier    mobile app identifier
     * @param osVersion              current operating system version of the mobile device
     * @param securityCategory       security category of the device
     */
    @SuppressWarnings("SameParameterValue")
    public void initiateRegistration(final long projectId, String instanceId, final PushType2 pushType,
                                     final String pushToken,
                                     final RfInterfaces rfInterfaceIdForNeon, final ConfirmationMethod confirmationMethod,
                                     final String sdkVersion, final OsType osType, final String deviceName,
                                     String mobileAppIdentifier, String osVersion, final SecurityCategory2 securityCategory) {
        try {
            ensureInitialized();
            // Parameters are validated before the ongoing check, so a bad call is reported as
            // invalid even while a registration is running.
            this.validateRegistrationParams(pushType, pushToken, rfInterfaceIdForNeon, confirmationMethod,
                    sdkVersion, osType, securityCategory);

            JSONObject body = this.initiateRegistrationCommand.buildRegisterRequest(projectId, instanceId, pushType,
                    pushToken, rfInterfaceIdForNeon, confirmationMethod,
                    sdkVersion, osType, deviceName, mobileAppIdentifier, osVersion, securityCategory);
            // Only one registration may be in flight. A second call while the flag is set is
            // reported through logFailure and nothing is posted.
            try {
                this.registrationListener.checkNotOngoing();
            } catch (SdkStatusException statusException) {
                throw new ApiException2(statusException.getStatus());
            }
            backendRequest.postJson("initiateRegistration", body, initiateRegistrationCommand);
            // The flag is set only after postJson returns without throwing. If posting throws, the
            // flag keeps its earlier value.
            registrationListener.setOngoing(true);
        } catch (Exception e) {
            SdkStatus2 status = statusFromError(SdkStatus2.StatusCode.BACKEND_ERROR, e);
            if (this.registrationListener != null) {
                this.registrationListener.logFailure(status, false);
            }
        }
    }

    /**
     * Registers the Firebase Cloud messaging token/APN token.
     *
     * @param instanceId a unique mobile app instance identifier
     * @param token      Push token type – FCM or APN push token
     */
    public void register(final String instanceId, final String token) {
        try {
            ensureInitialized();
            // The token is checked only for null, so an empty token is still posted.
            validateRegistration(instanceId, token);

            JSONObject body = this.registerCommand.buildDeviceTokenRequest(instanceId, token);
            backendRequest.postJson("register", body, registerCommand);
        } catch (Exception e) {
            SdkStatus2 status = statusFromError(
                    SdkStatus2.StatusCode.BACKEND_ERROR, e);
            registrationListener.notifyEvent(status);
        }
    }

    /**
     * Requests adding a NEON Project file to the Mobile App Instance.
     *
     * @param instanceId a unique mobile app instance identifier
     * @param fileDefinitionId   unique identifier of a NEON Project file definition
     * @param fileNames  file names
     */
    public void requestAddFile(String instanceId, final FileDefinitionIdentifier fileDefinitionId, List fileNames) {
        try {
            ensureInitialized();
            this.validateAddFile(instanceId, fileDefinitionId, fileNames);
            final JSONObject json = addFileCommand.buildFileRequest(instanceId, fileDefinitionId, fileNames);
            backendRequest.postJson("requestAddFile", json, addFileCommand);

        } catch (Exception e) {
            SdkStatus2 status = statusFromError(
                    SdkStatus2.StatusCode.BACKEND_ERROR, e);
            fileListener.onInfo(status);
        }
    }

    /**
     * Requests removal of a NEON Project file from the MOB device of a Mobile App Instance.
     *
     * @param instanceId a unique mobile app instance identifier
     * @param fileName   unique identifier of a NEON project file
     */
    public void requestRemoveFile(String instanceId, final com.telmerex.mobile.sdk.model2.FileIdentifier fileName) {
        try {
            ensureInitialized();
            this.validateRemoveFile(instanceId, fileName);

            final JSONObject body = this.removeFileCommand.buildRequest(instanceId, fileName);

            backendRequest.postJson("requestRemoveFile", body, removeFileCommand);

        } catch (Exception e) {
            SdkStatus2 status = statusFromError(
                    SdkStatus2.StatusCode.BACKEND_ERROR, e);
            fileListener.onInfoEvent(status);
        }
    }


    /**
     * Ensure back-end is initialized
     *
     * @throws ApiException2 when missing parameters are detected.
     */
    void ensureInitialized() throws ApiException2 {
        // Every request method calls this first, so no body is built before initialize has
        // succeeded.
        if (this.backendRequest == null) {
            throw newBackendError(ResultCode.GENERAL_ERROR, "not initialized");
        }
        if (this.backendRequest.getBaseUrl() ==  null || "/sdk".equals(this.backendRequest.getBaseUrl())) {
            throw newBackendError(ResultCode.INVALID_BACKEND_PARAMETERS,
                    "back-end URL must not be empty or null");
        }
    }

    /**
     * The instance-id validators all apply the same rule: null and "" are rejected.
     */
    void validateInstanceId(final String mobileAppInstanceId) throws ApiException2 {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    void validateInstanceIdForSync(final String mobileAppInstanceId) throws ApiException2 {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    void validateInstanceIdForUpdate(final String mobileAppInstanceId) throws ApiException2 {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    /**
     * The content of status is not inspected; it only has to be non-null.
     */
    void validateLastOperation(String mobileAppInstanceId,
                               String correlationId, JSONObject status) throws ApiException2 {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNotEmpty(correlationId, "correlationId");
        requireNotNull(status, "status");
    }

    void validateInstanceIdForUnregister(String mobileAppInstanceId) throws ApiException2 {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    /**
     * Error messages use the quoted names, so a missing pushToken is reported as
     * "publicRegistrationId". Only pushToken and sdkVersion must also be non-empty; the rest only
     * need to be non-null.
     */
    void validateRegistrationParams(final PushType2 pushType,
                                    final String pushToken,
                                    final RfInterfaces rfInterfaceIdForNeon,
                                    final ConfirmationMethod confirmationMethod,
                                    final String sdkVersion,
                                    final OsType osType,
                                    final SecurityCategory2 securityCategory) throws ApiException2 {
        requireNotNull(pushType, "pushType");
        requireNotEmpty(pushToken, "publicRegistrationId");
        requireNotNull(rfInterfaceIdForNeon, "supportedRfInterfaces");
        requireNotNull(confirmationMethod, "confirmationMethod");
        requireNotEmpty(sdkVersion, "sdkVersion");
        requireNotNull(osType, "osType");
        requireNotNull(securityCategory, "securityCategory");
    }

    void validateRegistration(String mobileAppInstanceId, String token) throws ApiException2 {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNotNull(token, "token");
    }

    void validateAddFile(String instanceId, com.telmerex.mobile.sdk.model.FileDefinitionIdentifier fileDefinitionId, List fileNames) throws ApiException2 {
        requireNotEmpty(instanceId, "mobileAppInstanceId");
        requireNotNull(fileDefinitionId, "fileDefinitionIdentifier");
    }

    void validateRemoveFile(String mobileAppInstanceId,
                            com.telmerex.mobile.sdk.model2.FileIdentifier fileName) throws ApiException2 {
        requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNotNull(fileName, "fileName");
    }

    /**
     * Validate a String parameter is not empty
     *
     * @param parameterValue parameter value
     * @param parameterName  parameter name
     * @throws ApiException2 when parameterValue is empty or null
     */
    void requireNotEmpty(final String parameterValue,
                         final String parameterName) throws ApiException2 {
        // Only null and "" fail. Whitespace such as " " passes, which is why normalizeUrl trims
        // before its second check.
        if (parameterValue == null || "".equals(parameterValue)) {
            throw newBackendError(ResultCode.INVALID_BACKEND_PARAMETERS,
                    "Invalid parameter: " + parameterName +
                            " must not be empty or null");
        }
    }

    /**
     * Validate an parameter is not null
     *
     * @param parameterValue parameter value
     * @param parameterName  parameter name
     * @throws ApiException2 when parameterValue is null
     */
    void requireNotNull(final Object parameterValue, final String parameterName)
            throws ApiException2 {
        // Unlike requireNotEmpty, empty strings pass this check.
        if (parameterValue == null) {
            throw newBackendError(ResultCode.INVALID_BACKEND_PARAMETERS,
                    "Invalid parameter: " + parameterName + " must not be null");
        }
    }
}
