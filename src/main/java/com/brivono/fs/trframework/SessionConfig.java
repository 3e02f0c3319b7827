package com.brivono.fs.trframework;

import android.content.Context;

import org.json.JSONObject;

/**
 * Session configuration object.
 */
class SessionConfig {

    // The Android Context.
    final Context context;

    // The total time allotment for a connection.
    long connectionTimeout = 60000L;

    // The time allotment for a single BLE read/write operation.
    long bleTimeout = 10000L;

    long fetchTimeout = 30000L;

    long retryTimeout = 30000L;

    long bleRetryTimeout = 10000L;

    // The delay before making contact to the peripheral
    long sleepBeforeConnect = 500L;

    // The number of connection attempts made during a session
    int connectionAttempts = 5;

    long postConnectionSleep = 500L;

    // The number of extra attempts an SDK operation can try.
    int retries = 2;

    int tetheringTimeout = 120;

    // An optional location provider.
    TRLocationProvider locationProvider = null;

    // The target device.
    TRDevice device;

    OperationType state = OperationType.None;
    CommandPhase phase = CommandPhase.None;

    Integer mode = null;

    DKOperationRequest operationRequest;

    /**
     * Creates a new SessionConfig instance.
     *
     * @param context   The associated {@link Context}.
     */
    SessionConfig(Context context) {
        this.context = context;
    }

    /**
     * Gets a copy of this SessionConfig instance.
     *
     * @return A copy of this session configuration object.
     */
    SessionConfig copy() {
        SessionConfig sessionCopy = new SessionConfig(this.context);
        sessionCopy.bleTimeout = this.bleTimeout;
        sessionCopy.connectionTimeout = this.connectionTimeout;
        sessionCopy.fetchTimeout = this.fetchTimeout;
        sessionCopy.retryTimeout = this.retryTimeout;
        sessionCopy.locationProvider = this.locationProvider;
        sessionCopy.device = this.device;
        sessionCopy.state = this.state;
        sessionCopy.phase = this.phase;
        sessionCopy.mode = this.mode;
        sessionCopy.sleepBeforeConnect = this.sleepBeforeConnect;
        sessionCopy.connectionAttempts = this.connectionAttempts;
        sessionCopy.postConnectionSleep = this.postConnectionSleep;
        sessionCopy.retries = this.retries;
        sessionCopy.tetheringTimeout = this.tetheringTimeout;
        sessionCopy.operationRequest = this.operationRequest;
        return sessionCopy;
    }

    void reset() {
    }

    /**
     * Serializes this configuration object into JSON.
     *
     * @return The serialized JSON object.
     */
    JSONObject toJson() {
        JSONObject result = new JSONObject();
        JsonUtil.put(result, (Object) "connTO", (Object) this.connectionTimeout);
        JsonUtil.put(result, (Object) "bleTO", (Object) this.bleTimeout);
        JsonUtil.put(result, (Object) "connAT", (Object) this.connectionAttempts);
        JsonUtil.put(result, (Object) "postConnSlp", (Object) this.postConnectionSleep);
        JsonUtil.put(result, (Object) "tethTO", (Object) this.tetheringTimeout);
        return result;
    }
}
