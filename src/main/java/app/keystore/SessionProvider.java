/*
 * Creates sessions from the connection and callback it is given when constructed.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class SessionProvider implements SessionFactory2 {

    private final SeosSeConnection sessionConfigFactory;
    private final MobileKeysCallback callback;

    public SessionProvider(SeosSeConnection sessionConfigFactory, MobileKeysCallback callback) {
        this.sessionConfigFactory = sessionConfigFactory;
        this.callback = callback;
    }

    /**
     * Each call first syncs readbacks through the stored connection, then returns a new session
     * that holds the callback.
     */
    @Override
    public Worker createSession() {
        (new ReadbackUpdater(sessionConfigFactory)).syncReadbacks();
        return new SessionImpl(callback);
    }

}
