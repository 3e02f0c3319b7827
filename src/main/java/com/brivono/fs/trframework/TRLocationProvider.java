package com.brivono.fs.trframework;

import android.location.Location;

/**
 * Supplies the phone's location for the tracking records of a session.
 */
public interface TRLocationProvider
{
    Location getLocation();
}
