package com.seltetor.managers.DigitalKeys;

import android.util.Log;

import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.sdk.DigitalKeysAPI;

import java.util.List;

/**
 * What the lock managers share: the defaults of the manager calls and the log of each step to the backend.
 */
public class BaseDigitalKeysManager {

    private static final String TAG = "DigitalKeys";

    public void start() {
    }

    public boolean isEndpointSetup() {
        return false;
    }

    /**
     * Without a discovery of its own, a manager reports every key as nearby.
     */
    public void discoverNearbyLocks(List<DigitalKeysMobileKey> locks, DiscoverNearbyLocksCallback callback) {
        callback.discoveryCompleted(locks);
    }

    /**
     * Logs a step of the key handling locally and to the backend (digital keys log).
     *
     * @param message     what happened
     * @param step        the manager and step, e.g. "Assa updateEndpointFail"
     * @param timeSeconds how long the step took
     */
    protected void log(String message, String step, long timeSeconds) {
        Log.d(TAG, step + ": " + message);
        if (MainActivity.mainActivityInstance != null) {
            new DigitalKeysAPI(MainActivity.mainActivityInstance).logDigitalKeyData(message, step, timeSeconds, null);
        }
    }
}
