/*
 * Enum of four location permission levels, each tied to a fixed integer code from 0 to 3 and
 * returned by getValue.
 */
package com.seltetor.models.Geofence;

public enum GeofenceLocationPermissionLevel {
    NotDetermined(0),
    Denied(1),
    AuthorizedAlways(2),
    AuthorizedWhenInUse(3);

    private final int value;

    GeofenceLocationPermissionLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
