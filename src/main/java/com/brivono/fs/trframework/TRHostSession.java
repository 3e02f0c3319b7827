package com.brivono.fs.trframework;

/**
 * Legacy host session built on DKModuleSession.
 */
@Deprecated
public final class TRHostSession extends DKModuleSession {
    /**
     * @param device the device to use for this session.
     */
    @Deprecated
    public TRHostSession(TRDevice device) {
        super(device);
    }

    /**
     * Sends a host command or datatype.
     *
     * @param command  the command or datatype.
     * @param delegate the service to call for results or error notification.
     */
    @Deprecated
    public void sendCommand(byte[] command, DKErrorDataDelegate delegate) {
        sendHostCommand(command, delegate);
    }

    /**
     * Sets the object to delegate the handling of the following events: <ul>
     * <li>Start of session start </li>
     * <li>Session end </li></ul>
     *
     * @param delegate   the object for callback to receive session notifications
     */
    @Deprecated
    public void setSessionDelegate(final SessionDelegate delegate) {
        // Both callbacks pass this wrapper rather than the lambda's session argument, so the
        // delegate receives a TRHostSession.
        super.setSessionStartedDelegate((dkmoduleSession) -> {
            // A null delegate still installs callbacks; they just do nothing.
            if(delegate != null) delegate.onSessionStarted(this);
        });
        super.setSessionEndedDelegate((dkModuleSession, dkError) ->{
            // The end callback forwards the session error unchanged; per the interface contract it
            // is null when the session ended without error.
            if(delegate != null) delegate.onSessionEnded(this, dkError);
        });
    }

    /**
     * @param pin pin used to start the session.
     */
    @Deprecated
    public void startSession(String pin) {
        // The pin is passed through as user-PIN authentication with no checks here.
        start(DKOperationAuthentication.userPin(pin));
    }

    /**
     * The delegate for session notifications.
     */
    @Deprecated
    public interface SessionDelegate {

        /**
         * Called when the session starts.
         *
         * @param hostSession the affected session.
         */
        @Deprecated
        void onSessionStarted(TRHostSession hostSession);

        /**
         * Called when the session ends.
         *
         * @param hostSession the affected session.
         * @param error containing the reason the session ended. Null if no error.
         */
        @Deprecated
        void onSessionEnded(TRHostSession hostSession, TRError error);
    }
}
