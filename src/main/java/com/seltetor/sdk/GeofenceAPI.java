/*
 * Wraps four geofence endpoints, and every call builds its parameters with getInitParams(false).
 * Saving a region, logging and saving analytics first read the stored MEMBER_REFERENCE, and they
 * return without any request when it is null or empty. Fetching the config does no such check.
 * Logging and analytics pass no callback, so their outcome reaches no caller.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.google.gson.Gson;
import com.seltetor.models.Geofence.GeofenceAnalyticsEvent;
import com.seltetor.models.Geofence.GeofenceConfig;
import com.seltetor.models.Geofence.GeofenceLocationPermissionLevel;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.models.Geofence.RegionEvent;
import com.seltetor.utils.Utils;

import java.util.Map;

public class GeofenceAPI extends BaseAPI {
    private static final String GET_GEOFENCE_CONFIG_URL = "/geofence/geofence-config/";
    private static final String SAVE_MEMBER_REGION_URL = "/geofence/save-member-region/";
    private static final String GEOFENCE_LOGGING_URL = "/geofence/geofence-log/";
    private static final String SAVE_GEOFENCE_ANALYTICS_URL = "/geofence/save-geofence-analytics/";

    public GeofenceAPI(Context appContext) {
        super(appContext);
    }

    /**
     * Return geofence config
     *
     * @param responseCallback  http response callback
     */
    public void getGeofenceConfig(HttpCallback responseCallback) {
        // Unlike the other three methods, this one sends even when no member reference is stored.
        execute(GET_GEOFENCE_CONFIG_URL, 0, getInitParams(false), 1,
                GeofenceConfig.class, null, responseCallback);
    }

    /**
     * Save member region
     *
     * @param context  context used to read the stored member reference
     * @param regionId  region id
     * @param event  region event
     * @param responseCallback  http response callback
     */
    public void saveMemberRegion(Context context, String regionId, RegionEvent event, HttpCallback responseCallback) {
        // The parameters are built before the member check, so an early return simply discards
        // them.
        Map<String, String> params = getInitParams(false);
        // Skip when no member reference is stored.
        String sharingCode = Utils.getSharePersistent(context, "MEMBER_REFERENCE");
        // A null reference is treated as empty, so both cases take the early return below.
        if (sharingCode == null) {
            sharingCode = "";
        }
        if (sharingCode.length() == 0) {
            // The early return never calls responseCallback, so a caller waiting on it gets
            // neither success nor failure.
            return;
        }
        params.put("RegionId", regionId);
        params.put("RegionEvent", event.toString());
        params.put("MemberReference", sharingCode);
        execute(SAVE_MEMBER_REGION_URL, 1, params, 2, null, null, responseCallback);
    }

    /** Log geofence process.
     *
     * @param step  step
     * @param regionEvent region event
     * @param regions regions
     * @param additionalData additional data
     */
    public void logGeofenceProcess(String step, String regionEvent, GeofenceRegion[] regions, String additionalData) {
        // This reads through the inherited context field rather than a parameter, unlike
        // saveMemberRegion.
        String sharingCode = Utils.getSharePersistent(context, "MEMBER_REFERENCE");
        if (sharingCode == null) {
            sharingCode = "";
        }

        if (sharingCode.length() == 0) {
            return;
        }

        // Regions is sent as an empty string for a null or zero-length array, and otherwise as the
        // Gson JSON array of the regions.
        String geofenceRegions = "";
        if (regions != null && regions.length > 0) {
            Gson gson = new Gson();
            geofenceRegions = gson.toJson(regions);
        }

        Map<String, String> params = getInitParams(false);
        params.put("MemberReference", sharingCode);
        params.put("Step", step);
        params.put("RegionEvent", regionEvent);
        params.put("AdditionalData", additionalData);
        params.put("Regions", geofenceRegions);

        // With a null callback, whatever result or failure comes back is not reported to any
        // caller.
        execute(GEOFENCE_LOGGING_URL, 1, params, 2, null, null, null);
    }

    /** Save Geofence Analytics.
     *
     * @param locationPermissionLevel permission level
     * @param analyticsEvent analytics event
     */
    public void saveGeofenceAnalytics(GeofenceLocationPermissionLevel locationPermissionLevel, GeofenceAnalyticsEvent analyticsEvent) {
        String sharingCode = Utils.getSharePersistent(context, "MEMBER_REFERENCE");
        if (sharingCode == null) {
            sharingCode = "";
        }

        if (sharingCode.length() == 0) {
            return;
        }

        // name() gives the enum constant's name; a null argument throws here, but only after the
        // member check has passed.
        String event = analyticsEvent.name();
        String permissionLevel = locationPermissionLevel.name();

        Map<String, String> params = getInitParams(false);
        params.put("MemberReference", sharingCode);
        params.put("LocationPermissionLevel", permissionLevel);
        params.put("AnalyticsEvent", event);

        // This is also fire-and-forget: no callback is passed.
        execute(SAVE_GEOFENCE_ANALYTICS_URL, 1, params, 2, null, null, null);
    }
}
