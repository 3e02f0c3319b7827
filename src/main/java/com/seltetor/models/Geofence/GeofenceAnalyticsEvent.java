/*
 * Enum of geofence analytics event kinds, each tied to a fixed integer code.
 */
package com.seltetor.models.Geofence;

public enum GeofenceAnalyticsEvent {
    Unknown(0),
    LocationPermissionUpdate(1),
    LocationPermissionAlertButtonTapped(2);

    /**
     * Set once per constant; Unknown is 0.
     */
    private final int value;

    GeofenceAnalyticsEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
