package com.brivono.fs.trframework;

/**
 * A callback to notify the client when the session starts.
 *
 * @see DKModuleSessionEndedDelegate
 */
public interface DKModuleSessionStartedDelegate {

    /**
     * Called when the session starts successfully.
     * <p>
     * The session can be used to send commands after this delegate is called.
     *
     * @param session - The {@link DKModuleSession} object which has started.
     */
    void onComplete(DKModuleSession session);

    /**
     * A null delegate is ignored. onComplete is scheduled on the main thread, and scheduling
     * exceptions are swallowed so callers never see them.
     */
    static void safeNotifyOnMainThread(final DKModuleSessionStartedDelegate delegate,
                                          final DKModuleSession session) {
        if (delegate != null) {
            try {
                MainThreadExecutor.runOnMainThread(() -> delegate.onComplete(session));
            } catch (Exception ignored) {
            }
        }
    }
}
