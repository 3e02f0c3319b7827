package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  The DKModuleSession class is the primary class for creating a command session with an AD DeviceKey.
 *
 * <pre>{@code
 *   //Create operation authentication. See DKOperationAuthentication
 *   DKOperationAuthentication auth = DKOperationAuthentication.userPin("1234");
 *
 *   //Create new session
 *   DKModuleSession session = new DKModuleSession(mDevice);
 *
 *   //Implement the delegates inside your activity
 *   session.setSessionStartedDelegate(this);
 *   session.setSessionEndedDelegate(this);
 *   session.start(auth);
 * }</pre>
 */
public class DKModuleSession {
    //region Private Members
    private static final HashMap sessionRegistry = new HashMap();
    private final TRDevice device;
    private final CommandPhase hostSession = CommandPhase.HostSession;
    private boolean active;
    private TRBrokerSession brokerSession;
    private DKModuleSessionEndedDelegate sessionEndedDelegate;
    private DKModuleSessionStartedDelegate sessionStartedDelegate;
    //endregion

    /**
     * Create a new DKModuleSession object with a reference to a TRDevice object.
     *
     * @param device - a reference to a TRDevice object
     */
    public DKModuleSession(TRDevice device) {
        this.device = device;
        this.active = false;
    }

    /**
     * Called by {@link #start(DKOperationAuthentication)} to create the internal broker session.
     */
    protected TRBrokerSession createInternalModuleSession(BrokerPeripheral peripheral, DKOperationRequest request) {
        return SessionRegistry.obtainSession(peripheral, request);
    }

    /**
     * End the active session for a given reference to a DKModuleSession object.
     */
    public void endSession() {
        if (brokerSession != null) {
            brokerSession.endSession();
        }
    }

    /**
     * Returns the connection mode currently used by the session.
     * @return The connection mode, or null if there is no session.
     */
    public Integer getConnectionMode() {
        if (brokerSession != null) {
            DeviceErrorInfo sessionState = brokerSession.sessionState;
            if (sessionState != null) {
                return sessionState.connectionMode;
            }
        }

        return null;
    }

    /**
     * Returns a reference to the AD DeviceKey used to create the session.
     *
     * @return TRDevice - the device this session was created with
     */
    public TRDevice getDevice() {
        return device;
    }

    /**
     * @return A reference to the DKModuleSessionEndedDelegate delegate.
     */
    public DKModuleSessionEndedDelegate getSessionEndedDelegate() {
        return sessionEndedDelegate;
    }

    /**
     * @return A reference to the DKModuleSessionStartedDelegate object.
     */
    public DKModuleSessionStartedDelegate getSessionStartedDelegate() {
        return sessionStartedDelegate;
    }

    /**
     * A flag to indicate that the session has been started and authenticated.
     *
     * @return indicates if the session has been started
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Send an arbitrary DeviceKey host command to an open command session with an AD DeviceKey.
     *
     * @param data The complete command and any data appropriate for the DeviceKey command
     * @param delegate Callback object invoked with the result and data of the operation.
     */
    public void sendHostCommand(final byte[] data, final DKErrorDataDelegate delegate) {
        if (brokerSession == null) {
            DKErrorDataDelegate.safeNotifyOnMainThread(delegate,
                    TRError.invalidApiCall("sendCommand",
                            "Session is not connected. Call startSession first."), null);
            return;
        }

        if (data == null) {
            DKErrorDataDelegate.safeNotifyOnMainThread(delegate,
                    TRError.invalidParam("data", "Data must not be null"), null);
            return;
        }

        brokerSession.sendHostCommand(data,
                (trError, response) -> DKErrorDataDelegate.safeNotifyOnMainThread(delegate, trError, response));
    }

    /**
     * Alias for {@link #sendPrimaryOpen(DKErrorDelegate)}.
     */
    @Deprecated
    public void sendOpen(DKErrorDelegate delegate) {
        sendPrimaryOpen(delegate);
    }

    /**
     * Sends a primary open over the session.
     * @param delegate The callback to be invoked.
     */
    public void sendPrimaryOpen(final DKErrorDelegate delegate) {
        if (brokerSession == null) {
            DKErrorDelegate.safeNotifyOnMainThread(delegate,
                    TRError.invalidApiCall("sendOpen",
                            "Session is not connected. Call startSession first."));
            return;
        }

        final TRBrokerSession session = brokerSession;
        session.obtainKeyAndNotify((trError, result) -> {
            DKErrorDelegate.safeNotifyOnMainThread(delegate, trError);
            session.sessionStarting = true;
        });
    }

    /**
     * Send an arbitrary raw command to an open command session with an AD DeviceKey.
     *
     * @param data The complete command and any data appropriate for the DeviceKey command
     * @param delegate Callback object invoked with the result and data of the operation.
     */
    public void sendRawCommand(final byte[] data, final DKErrorDataDelegate delegate) {
        if (brokerSession == null) {
            DKErrorDataDelegate.safeNotifyOnMainThread(delegate,
                    TRError.invalidApiCall("sendRawCommand",
                            "Session is not connected. Call startSession first."), null);
            return;
        }

        if (data == null) {
            DKErrorDataDelegate.safeNotifyOnMainThread(delegate,
                    TRError.invalidParam("data", "Data must not be null"), null);
            return;
        }

        brokerSession.sendHostCommand(data,
                (trError, response) -> DKErrorDataDelegate.safeNotifyOnMainThread(delegate, trError, response));
    }

    /**
     * Sends a secondary open over the session.
     * @param delegate The callback to be invoked.
     */
    public void sendSecondaryOpen(final DKErrorDelegate delegate) {
        if (brokerSession == null) {
            DKErrorDelegate.safeNotifyOnMainThread(delegate,
                    TRError.invalidApiCall("sendOpen",
                            "Session is not connected. Call startSession first."));
            return;
        }

        final TRBrokerSession session = brokerSession;
        session.notifySecondaryOpen((trError, result) -> {
            DKErrorDelegate.safeNotifyOnMainThread(delegate, trError);
            session.sessionStarting = true;
        });
    }

    /**
     * Assign a reference to the function to be invoked when the session has ended.
     *
     * @param sessionEndedDelegate Callback to be invoked when the session has ended
     */
    public void setSessionEndedDelegate(DKModuleSessionEndedDelegate sessionEndedDelegate) {
        this.sessionEndedDelegate = sessionEndedDelegate;
    }

    /**
     * Assign a reference to the function to be invoked when the session has started.
     *
     * @param sessionStartedDelegate Callback to be invoked when the session has started
     */
    public void setSessionStartedDelegate(DKModuleSessionStartedDelegate sessionStartedDelegate) {
        this.sessionStartedDelegate = sessionStartedDelegate;
    }

    /**
     * Starts a new command session with the device.
     *
     * @param authenticationObject An authentication object to be presented during authentication.
     */
    public void start(DKOperationAuthentication authenticationObject) {
        if (this.device == null) {
            return;
        }

        BrokerPeripheral peripheral = this.device.getPeripheral();
        if (peripheral == null) {
            return;
        }

        DKOperationRequest req = new DKOperationRequest(this.device, authenticationObject);
        TRBrokerSession auth = this.createInternalModuleSession(peripheral, req);
        if (auth.sessionLocked) {
            TRError err = TRError.fromCodeWithMap(39464);
            if (err != null) {
                this.endWithError(err);
            }
            return;
        }
        auth.sessionLocked = true;
        this.brokerSession = auth;
        register(this);

        auth.sessionStartListener = session -> session.authenticate(req);
        auth.sessionAuthenticatedListener = session -> {
            session.startHostSession();
            notifyStarted();
        };
        auth.sessionEndedListener = (session, keyboxStateCode) -> {
            endWithError(TRError.fromKeyboxState(keyboxStateCode));
            DeviceScanner deviceScanner = TRFramework.getDeviceScanner();
            if (deviceScanner != null) {
                deviceScanner.handleSessionEnded(session, keyboxStateCode);
            }
        };

        auth.finishSessionSetup();
        if (auth.state == ConnectionMode.Authenticated) {
            notifyStarted();
        } else if (auth.state == ConnectionMode.Connected) {

            auth.sessionStartListener.onSessionStart(auth);
        } else {
            TRFramework framework = TRFramework.sharedInstance();
            if (framework != null) {

                SessionConfig config = framework.createBrokerSessionConfig();
                config.phase = this.hostSession;
                config.mode = auth.state.value;
                config.device = this.device;
                config.operationRequest = req;
                auth.startSession(config);
            }
        }
    }

    /**
     * Write a new value to the RTC (Real-Time-Clock) of an AD DeviceKey.
     *
     * @param rtc the new RTC value
     * @param delegate The callback to be invoked.
     */
    public void writeRtc(Long rtc, DKErrorDelegate delegate) {

        if (brokerSession == null) {
            DKErrorDelegate.safeNotifyOnMainThread(delegate,
                    TRError.invalidApiCall("writeRtc", "Session is not connected. Call startSession first."));
            return;
        }

        final TRBrokerSession session = brokerSession;
        session.writeRtcAndNotify(rtc, (trError, result) -> {
            DKErrorDelegate.safeNotifyOnMainThread(delegate, trError);
            session.sessionStarting = true;
        });
    }

    private void notifyStarted() {
        active = true;
        try {
            DKModuleSessionStartedDelegate.safeNotifyOnMainThread(sessionStartedDelegate, this);
            DeviceScanner deviceScanner = TRFramework.getDeviceScanner();
            if (deviceScanner != null) {
                deviceScanner.startRssiPolling(brokerSession);
            }

        } catch (Exception ignored) {
        }
    }

    private void endWithError(TRError trError) {
        active = false;
        unregister(this);
        brokerSession = null;
        DKModuleSessionEndedDelegate.safeNotifyOnMainThread(sessionEndedDelegate, this, trError);
    }

    private static void unregister(DKModuleSession s) {
        try {
            synchronized (sessionRegistry) {
                sessionRegistry.remove(s.brokerSession.peripheral.getIdentifier());
            }
        } catch (Exception ignored) {
        }
    }

    static ArrayList getSessions() {
        synchronized (sessionRegistry) {
            return new ArrayList<DKModuleSession>(sessionRegistry.values());
        }
    }

    private static void register(DKModuleSession s) {
        try {
            synchronized (sessionRegistry) {
                sessionRegistry.put(s.brokerSession.peripheral.getIdentifier(), s);
            }
        } catch (Exception ignored) {
        }
    }
}
