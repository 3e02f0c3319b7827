/*
 * Enum naming the region transitions Unknown, Enter and Exit.
 */
package com.seltetor.models.Geofence;

public enum RegionEvent {
    Unknown(-1),
    Enter(0),
    Exit(1);

    RegionEvent(int value) {
    }
}
