package com.brivono.fs.trframework;

import android.location.Location;

/**
 * Supplies the location and radius for a geo-located cookie sync.
 */
public interface TRSyncGeoLocationProvider
{
    Location getLocation();

    Integer getSyncRadius();
}
