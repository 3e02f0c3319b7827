/*
 * Adapts registration callbacks onto SdkCore and keeps one flag that marks a registration request
 * in progress. checkNotOngoing lets a caller refuse a second request while the flag is set.
 * reportFailure always clears the flag, and logFailure clears it only when asked. Within this
 * class the flag becomes true only through setOngoing, so the caller must set it when a request
 * starts.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.callback2.RegistrationListener;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SdkStatusException;
import com.telmerex.mobile.sdk.model2.StatusDetail;

public class RegistrationAdapter implements RegistrationListener {

    private final SdkCore session;
    /**
     * Starts false, so the first checkNotOngoing passes.
     */
    private boolean ongoing;

    public RegistrationAdapter(SdkCore session) {
        this.session = session;
        ongoing = false;
    }

    @Override
    public void reportErrorMessage(SdkStatus2 sdkStatus2, String message) throws SdkStatusException {
        try {
            // Core initialization errors are rethrown with their own status and with the original
            // exception as the cause.
            session.finishInitialization(sdkStatus2, message);
        } catch (SdkDetailedException e) {
            throw new SdkStatusException(e.getStatus(), e);
        }
    }

    @Override
    public void checkNotOngoing() throws SdkStatusException {
        // While the flag is true this throws GENERAL_ERROR with detail 1; when it is false the
        // method returns with no effect.
        if (ongoing) {
            StatusDetail detail = new StatusDetail(1, "Ongoing initiateRegistrationWithBackend request");
            SdkStatus2 status2 = new SdkStatus2(SdkStatus2.StatusCode.GENERAL_ERROR, detail);
            throw new SdkStatusException(status2);
        }
    }

    @Override
    public void notifyBackendEvent(SdkStatus2 sdkStatus2) {
        session.notifyBackendEvent(sdkStatus2);
    }

    @Override
    public void reportFailure(SdkStatus2 sdkStatus2, String message) {
        // Clears the flag before notifying, so a retry started from the pending notification
        // passes checkNotOngoing.
        setOngoing(false);
        session.notifyRegistrationPending(sdkStatus2, message);
    }

    @Override
    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    @Override
    public void logFailure(SdkStatus2 sdkStatus2, boolean callSetOngoing) {
        // With false the flag stays as it was; the done notification is sent in either case.
        if (callSetOngoing) {
            setOngoing(false);
        }
        session.notifyInfoEventDone(sdkStatus2);
    }

    @Override
    public void notifyEvent(SdkStatus2 sdkStatus2) {
        session.notifyEvent(sdkStatus2);
    }
}
