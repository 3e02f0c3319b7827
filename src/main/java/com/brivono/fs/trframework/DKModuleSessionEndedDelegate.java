package com.brivono.fs.trframework;

/**
 * A callback to notify the client when the session ends.
 *
 * @see DKModuleSessionStartedDelegate
 */
public interface DKModuleSessionEndedDelegate {
    /**
     * Called when the session ends.
     * <p>
     * This notification will only be received if {@link DKModuleSession#setSessionEndedDelegate(DKModuleSessionEndedDelegate)} has been called.
     *
     * @param session The {@link DKModuleSession} object which has ended.
     * @param trError     A {@link TRError} object describing why the session ended.
     */
    void onComplete(DKModuleSession session, TRError trError);

    /**
     * A null delegate is ignored. onComplete is scheduled on the main thread, and exceptions
     * raised while scheduling are swallowed, so ending a session never throws from here.
     */
    static void safeNotifyOnMainThread(final DKModuleSessionEndedDelegate delegate,
                                          final DKModuleSession session,
                                          final TRError error) {
        if (delegate != null) {
            try {
                MainThreadExecutor.runOnMainThread(() -> delegate.onComplete(session, error));
            } catch (Exception ignored) {
            }
        }
    }
}
