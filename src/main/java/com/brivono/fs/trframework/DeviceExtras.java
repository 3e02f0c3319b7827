/*
 * Keeps a process-wide map of pending broker requests, each holding the session state, the
 * connection context and an expiry time. put registers an entry keyed by the decimal text of the
 * session's last update time. get looks an entry up by a device serial number and drops it from
 * the map once expired. complete records the exit code, stores a tracking record and evicts the
 * entry; all map access is synchronized on the map itself.
 */
package com.brivono.fs.trframework;

import java.util.HashMap;
import java.util.Locale;

/**
 * Binds a request token to a device serial number.
 *
 */
class DeviceExtras{

    private static final HashMap sessions = new HashMap();

    long requestId;
    String token;
    long expiresAt;
    CryptoState callback;
    DeviceErrorInfo request;

    //region Static Methods

    static void put(TRBrokerSession connection){

        DeviceExtras extras = new DeviceExtras();

        extras.requestId = connection.sessionState.lastUpdateTime;
        extras.token = ArgumentValidator.bytesToHex(connection.sessionState.deviceData);
        // The timeout is in seconds, so a value of 30 sets the expiry 30000 ms after now.
        extras.expiresAt = System.currentTimeMillis() + (connection.sessionState.locationHolder.tetheringTimeout * 1000L );
        extras.callback = connection.connectionContext;
        extras.request = connection.sessionState;

        synchronized (sessions){
            // Locale.US keeps the key in plain ASCII digits whatever the device locale.
            sessions.put(String.format(Locale.US, "%d", extras.requestId), extras);
        }
    }

    static DeviceExtras get(TRDevice device){

        DeviceExtras result;

        synchronized (sessions){

            result = (DeviceExtras)sessions.get(device.getSerialNumber());

            if(result != null){
                long now = System.currentTimeMillis();

                if(result.expiresAt < now){
                    // The expired entry is removed under the same lock as the lookup.
                    sessions.remove(device.getSerialNumber());
                }
            }
        }

        return result;
    }

    static void remove(TRDevice device){

        DeviceExtras extras = get(device);

        if(extras != null){
            evict(extras);
        }
    }

    private static void evict(DeviceExtras extras){

        synchronized (sessions){
            sessions.remove(String.format(Locale.US, "%d", extras.requestId));
        }
    }

    //endregion

    //region Public Methods

    /**
     * Sets the exit/completion status code for the request and persists the data.
     * @param exitCode The exit code of the request.
     */
    void complete(int exitCode){

        this.request.exitCode = exitCode;
        // The tracking is attached only when the database call returns a record; eviction happens
        // either way.
        TrackingRecord result = TRDatabase.sharedInstance().addTrackingFromBrokerAction(request);

        if(result != null){
            DKTracking tracking = new DKTracking(result);
            this.request.tracking = tracking;
        }

        evict(this);
    }

    //endregion
}
