/*
 * Requests a key update from the vault connection. When the network is available, it stamps the
 * request time and passes a new UpdateCallback, built from the vault connection and this handler,
 * to the scheduler's onError. Otherwise it attaches itself to the AppInfo and waits for onReady,
 * which schedules the update and detaches. triggerUpdate always requests, while triggerUpdateIfDue
 * skips the request within the retry interval after the last stamp.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures that a key update request is executed when the time is right
 */
public class KeyUpdateRequestHandler implements Listener, MobileKeysCallback {
    private static final long RETRY_INTERVAL_MS = 5 * 1000;
    private static final Logger log = LoggerFactory.getLogger(KeyUpdateRequestHandler.class);

    private final SeosSeConnection keyVaultService;
    private final ConnectionListener2 scheduler;
    private final AppInfo pendingCheck;

    /**
     * Zero means no request is recorded, so the next retry-window check sees a huge elapsed time
     * and lets a request through.
     */
    private long lastRequestTime = 0;

    public KeyUpdateRequestHandler(ConnectionListener2 connectionListener,
                                   AppInfo appInfo, SeosSeConnection keyVaultService) {
        this.scheduler = connectionListener;
        this.pendingCheck = appInfo;
        this.keyVaultService = keyVaultService;
    }

    private void scheduleUpdate() {
        try {
            // Stamped before handing off the callback; if onError throws, the stamp is reset to
            // zero so a failed attempt does not block the next due check.
            lastRequestTime = currentTime();
            scheduler.onError(new UpdateCallback(keyVaultService, this));
        } catch (Exception e) {
            lastRequestTime = 0;
        }


    }

    /**
     * Example: with a stamp at 10000 ms, a check at 13000 gives 3000 < 5000 and suppresses the
     * request, while a check at 15000 gives 5000 and lets it through.
     */
    private boolean isWithinRetryWindow() {
        return (currentTime() - lastRequestTime) < RETRY_INTERVAL_MS;
    }

    private void requestUpdate() {
        if (pendingCheck.isNetworkAvailable()) {
            scheduleUpdate();
        } else {
            // Deferred: onReady finishes the request once the AppInfo signals readiness.
            pendingCheck.attach(this);
        }
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
        // Ignore
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
        // Ignore
    }

    /**
     * Public and non-final, so a subclass can substitute its own clock for the retry window.
     */
    public long currentTime() {
        return System.currentTimeMillis();
    }

    public void triggerUpdate() {
        requestUpdate();
    }

    // Requests an update unless one was started within the retry interval
    public void triggerUpdateIfDue() {
        if (!isWithinRetryWindow()) {
            requestUpdate();
        }
    }

    @Override
    public void onReady() {
        // Schedules without checking the retry window or the network, then stops listening for
        // readiness.
        scheduleUpdate();
        pendingCheck.detach();
    }
}
