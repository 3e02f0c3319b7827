/*
 * Adapts a card-session interface onto a backend client. Each override reads an id from the
 * SdkCore passed to onEvent, forwards it to one BackendClient call and rethrows
 * SdkDetailedException as a CardException with the same status. The client exists only after
 * eraseKey builds it from adapters around that SdkCore, so onEvent and then eraseKey must run
 * first. select, unlockKey and lockKey store userId, deviceId and appKey, and
 * setTrustedCertificates stores the certificate policy. Each of these four calls connect, which
 * initializes the client only once all three credentials are non-null.
 */
package com.telmerex.mobile.sdk.backend2;

import com.telmerex.mobile.sdk.adapter.AlertEventAdapter;
import com.telmerex.mobile.sdk.adapter.CommandEncoder;
import com.telmerex.mobile.sdk.adapter.ErrorEventAdapter;
import com.telmerex.mobile.sdk.adapter.EventAdapter2;
import com.telmerex.mobile.sdk.adapter.RegistrationAdapter;
import com.telmerex.mobile.sdk.adapter.ResultEventAdapter;
import com.telmerex.mobile.sdk.adapter.SeInfoAdapter;
import com.telmerex.mobile.sdk.adapter.SessionAdapter;
import com.telmerex.mobile.sdk.adapter.StateEventAdapter;
import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.card.CardException;
import com.telmerex.mobile.sdk.card.CardSession;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.types.DeviceInfo;
import com.telmerex.mobile.sdk.internal.FileParameterPair;
import com.telmerex.mobile.sdk.adapter2.SdkAdapter;
import com.telmerex.mobile.sdk.file.PushProvider;
import com.telmerex.mobile.sdk.model.ConfirmationMethod;
import com.telmerex.mobile.sdk.model.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.model.NameValuePair;
import com.telmerex.mobile.sdk.model.OsType;
import com.telmerex.mobile.sdk.model.PushType2;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

public class BackendSession implements CardSession {

    /**
     * Set by onEvent. Every method that reads an id or builds adapters dereferences it, so it must
     * be set before them.
     */
    private SdkCore session;
    private BackendClient backend;
    /**
     * These three credentials are filled by select, unlockKey and lockKey respectively. connect
     * treats any value that is still null as not ready.
     */
    private String userId = null;
    private String deviceId = null;
    private String appKey = null;
    private String endpoint;
    /**
     * True only after backend.initialize returned without throwing. connect clears it whenever it
     * finds a credential missing.
     */
    private boolean configured = false;
    private boolean checkCertificates = true;
    /**
     * Starts as an empty array so connect can run before setTrustedCertificates has been called.
     * Certificate checking starts switched on.
     */
    private Certificate[] pinnedCertificates = new Certificate[0];

    @Override
    public void onEvent(SdkCore session) {
        this.session = session;
    }

    @Override
    public void deleteKey(String endpoint) throws CardException {
        try {
            // Despite the parameter name, the id sent to register is the device id from the core
            // session, paired with the given endpoint.
            String userId = session.getDeviceId();
            backend.register(userId, endpoint);
        } catch (SdkDetailedException ex) {
            throw new CardException(ex.getStatus(), ex);
        }
    }

    @Override
    public void lockKey(String password) throws CardException {
        // The argument is stored as appKey. connect runs at once and does nothing until userId and
        // deviceId are also set.
        this.appKey = password;
        connect();
    }

    @Override
    public void unlockKey(String userId) throws CardException {
        // The argument becomes deviceId, not userId. connect then tries to initialize as usual.
        this.deviceId = userId;
        connect();
    }

    @Override
    public void eraseKey(String endpoint) throws CardException {
        try {
            // The first two adapters take the SdkCore field directly. From the next line on, the
            // local name session shadows it with a SessionAdapter, so every later adapter must use
            // this.session.
            RegistrationAdapter registration = new RegistrationAdapter(session);
            EventAdapter2 event = new EventAdapter2(session);
            SessionAdapter session = new SessionAdapter(this.session);
            CommandEncoder command = new CommandEncoder(this.session);
            SeInfoAdapter se = new SeInfoAdapter(this.session);
            AlertEventAdapter alert = new AlertEventAdapter(this.session);
            StateEventAdapter state = new StateEventAdapter(this.session);
            ResultEventAdapter result = new ResultEventAdapter(this.session);
            ErrorEventAdapter error = new ErrorEventAdapter(this.session);
            // Replaces any earlier client, so nothing from a previous initialize carries over. The
            // new client is initialized only when a later credential or certificate setter calls
            // connect.
            backend = new BackendClient(registration, alert, state, event, result, error, session, command, se);
            // Stored only after the client was built, and applied by connect when it passes the
            // endpoint to initialize.
            this.endpoint = endpoint;
        } catch (Exception ex) {
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR,
                    "Error while init backend", ex);
            throw new CardException(status);
        }
    }

    @Override
    public void select(String password) throws CardException {
        this.userId = password;
        connect();
    }

    @Override
    public void setTrustedCertificates(boolean checkCertificates, Certificate[] certificates) throws CardException {
        this.checkCertificates = checkCertificates;
        // The array is copied, so later changes by the caller do not reach the stored pins. A null
        // array throws NullPointerException here, before connect runs.
        this.pinnedCertificates = certificates.clone();
        connect();
    }

    // Initializes the backend only once all three credentials have been set.
    private void connect() throws CardException {
        // Example: after select and unlockKey but before lockKey, appKey is null, so this returns
        // with configured false and backend is not touched.
        if (userId == null || deviceId == null || appKey == null) {
            configured = false;
            return;
        }
        try {
            // Needs the client built by eraseKey. backend is null until then.
            backend.initialize(userId, deviceId, appKey, checkCertificates, pinnedCertificates, endpoint);
        } catch (SdkAdapter ex) {
            // Only the status is carried over; the caught exception is not attached. configured
            // keeps its value because the assignment below is skipped.
            throw new CardException(ex.getStatus());
        }
        configured = true;
    }

    @Override
    public void disconnect() throws CardException {
        try {
            // Unregistration is keyed by the core's mobile id, the same id used by the
            // synchronization and file calls below.
            String pushToken = session.getMobileId();
            backend.unregister(pushToken);
        } catch (SdkDetailedException ex) {
            throw new CardException(ex.getStatus(), ex);
        }
    }

    @Override
    public void open(long duration, String dataType, PushProvider pushService, String pushToken,
                     RfInterfaces interfaces, ConfirmationMethod method) throws CardException {
        try {
            // The device description comes from the core session. Its push provider and OS type
            // are converted to backend enums before the registration call.
            DeviceInfo info = session.getLastCommand();

            PushType2 pushServiceEnum = toPushService(pushService);
            OsType pushPlatformEnum = toPushPlatform(info.getOsType());

            backend.initiateRegistration(duration, dataType, pushServiceEnum, pushToken, interfaces, method,
                    info.getSerialNumber(), pushPlatformEnum, info.getOsVersion(), info.getModel(),
                    info.getManufacturer(), info.getSecurityCategory());

        } catch (SdkDetailedException ex) {
            throw new CardException(ex.getStatus(), ex);
        }
    }

    @Override
    public void setEnabled(boolean trigger) throws CardException {
        try {
            String id = session.getMobileId();
            // trigger is passed straight through to the file synchronization.
            backend.synchronizeNeonFiles(id, trigger);
        } catch (SdkDetailedException ex) {
            throw new CardException(ex.getStatus(), ex);
        }
    }

    @Override
    public void reset() throws CardException {
        try {
            String id = session.getMobileId();
            backend.synchronizeLcMessages(id);
        } catch (SdkDetailedException ex) {
            throw new CardException(ex.getStatus(), ex);
        }
    }

    @Override
    public void send(FileDefinitionIdentifier file) throws CardException {
        try {
            String id = session.getMobileId();
            // A null parameter list marks a request with no extra name/value pairs. sendBatch
            // sends the same request with a list.
            backend.requestAddFile(id, file, null);
        } catch (SdkDetailedException ex) {
            throw new CardException(ex.getStatus(), ex);
        }
    }

    @Override
    public void sendBatch(FileDefinitionIdentifier fileDefinitionIdentifier, List list) throws CardException {
        try {
            String id = session.getMobileId();
            // The raw list is cast inside the loop, so an element that is not a FileParameterPair
            // throws ClassCastException, which is not caught here. Order is kept: pairs
            // (a,1),(b,2) become NameValuePairs in that order.
            List<NameValuePair> parameters = new ArrayList<NameValuePair>(list.size());
            for (FileParameterPair pair : (List<FileParameterPair>) list) {
                NameValuePair param = new NameValuePair(pair.getName(), pair.getValue());
                parameters.add(param);
            }
            backend.requestAddFile(id, fileDefinitionIdentifier, parameters);
        } catch (SdkDetailedException ex) {
            throw new CardException(ex.getStatus(), ex);
        }
    }

    @Override
    public void removeFile(FileIdentifier fileIdentifier) throws CardException {
        try {
            String id = session.getMobileId();
            backend.requestRemoveFile(id, fileIdentifier);
        } catch (SdkDetailedException ex) {
            throw new CardException(ex.getStatus(), ex);
        }
    }

    @Override
    public void updateDeviceInfo(DeviceInfo info) throws CardException {
        try {
            String pushToken = session.getMobileId();

            // Nothing is sent unless the info reports a change. The core's mobile id identifies
            // the device, while info.getPushToken() is the token to store.
            if (info.isModified()) {
                PushType2 pushServiceEnum = toPushService(info.getPushProvider());
                OsType pushPlatformEnum = toPushPlatform(info.getOsType());

                backend.updateDeviceInfo(pushToken, info.getRfInterfaces(), info.getPushToken(), pushServiceEnum,
                        info.getSerialNumber(), info.getOsVersion(), info.getModel(), info.getManufacturer(),
                        pushPlatformEnum, info.getSecurityCategory());
            }
        } catch (SdkDetailedException ex) {
            throw new CardException(ex.getStatus(), ex);
        }
    }

    private PushType2 toPushService(PushProvider pushService) {
        // Null and every provider other than FCM map to NONE.
        if (null == pushService)
            return PushType2.NONE;
        switch (pushService) {
            case FCM:
                return PushType2.FCM;
            default:
                return PushType2.NONE;
        }
    }

    private OsType toPushPlatform(com.telmerex.mobile.sdk.file.OsType pushPlatform) {
        // Null and any OS type other than ANDROID or IOS map to NONE. The parameter is the
        // file-package OsType, while the return value is the model OsType.
        if (null == pushPlatform) {
            return OsType.NONE;
        }

        switch (pushPlatform) {
            case ANDROID:
                return OsType.ANDROID;
            case IOS:
                return OsType.IOS;
            default:
                return OsType.NONE;
        }
    }
}
