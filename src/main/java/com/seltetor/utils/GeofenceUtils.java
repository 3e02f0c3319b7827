package com.seltetor.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.seltetor.models.Geofence.GeofenceRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the geofence regions and the region the member is in, for GeofenceService.
 */
public class GeofenceUtils {

    private static final String GEOFENCE_REGIONS = "GEOFENCE_REGIONS";
    private static final String GEOFENCE_CURRENT_REGION = "GEOFENCE_CURRENT_REGION";

    public static void saveGeofenceRegions(Context context, GeofenceRegion[] regions) {
        SharePersistent.getInstance().put(context, GEOFENCE_REGIONS, new Gson().toJson(regions));
    }

    public static List<GeofenceRegion> getGeofenceRegions(Context context) {
        String json = SharePersistent.getInstance().get(context, GEOFENCE_REGIONS);
        if (StringUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        GeofenceRegion[] regions = new Gson().fromJson(json, GeofenceRegion[].class);
        return regions == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(regions));
    }

    public static void saveCurrentRegion(Context context, GeofenceRegion region) {
        if (region == null) {
            SharePersistent.getInstance().clear(context, GEOFENCE_CURRENT_REGION);
        } else {
            SharePersistent.getInstance().put(context, GEOFENCE_CURRENT_REGION, new Gson().toJson(region));
        }
    }

    public static GeofenceRegion getCurrentRegion(Context context) {
        String json = SharePersistent.getInstance().get(context, GEOFENCE_CURRENT_REGION);
        return StringUtils.isEmpty(json) ? null : new Gson().fromJson(json, GeofenceRegion.class);
    }
}
