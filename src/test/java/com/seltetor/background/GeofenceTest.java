package com.seltetor.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.seltetor.AppStart;
import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.managers.Geofence.GeofenceService;
import com.seltetor.models.Geofence.GeofenceConfig;
import com.seltetor.models.MemberInfo;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.GeofenceUtils;
import com.seltetor.utils.Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Geofencing: the home screen fetches the config and registers the master regions; a transition starts GeofenceService, whose location matching saves the member's region. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        AppStart.stopBackend();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Field instance = GeofenceManager.class.getDeclaredField("instance"); // the singleton keeps the first MainActivity
        instance.setAccessible(true);
        instance.set(null, null);
        GeofenceService.setIsServiceRunning(false);
    }

    private static List<Map<String, String>> written(String path) {
        return AppStart.backend.writes(path);
    }

    private static List<String> logged() {
        return written("/geofence/geofence-log").stream().map(w -> w.get("Step") + " " + w.get("AdditionalData")).collect(Collectors.toList());
    }

    @Test
    public void homeScreenFetchesConfigAndRegistersMasterRegions() {
        Utils.saveMember(app, (MemberInfo) reply(cb -> new MembersAPI(app).login("ann.lee@mail.example", "harbour1", cb)));
        AppStart.launch(true, null);
        AppStart.run(8000, () -> logged().stream().anyMatch(s -> s.startsWith("Android SetUpGeofenceRegions")));
        assertTrue(logged().toString(), logged().contains("Android SetUpGeofenceRegions Monitored RegionIds:1"));
        assertEquals(2, GeofenceUtils.getGeofenceRegions(app).size());
    }

    @Test
    public void transitionBroadcastStartsTheServiceOnce() {
        Intent transition = new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
        new GeofenceManager().onReceive(app, transition);
        new GeofenceManager().onReceive(app, transition); // while it runs, no second start
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceService.class.getName(), started.getComponent().getClassName());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, started.getIntExtra("com.google.android.location.intent.extra.transition", 0));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private GeofenceService service;

    /** Starts the service for the club-area check GeofenceManager asks for; returns its location callback (Play services' fused client calls it). */
    private LocationCallback startClubAreaCheck() throws Exception {
        GeofenceUtils.saveGeofenceRegions(app, ((GeofenceConfig) reply(cb -> new GeofenceAPI(app).getGeofenceConfig(cb))).getRegions());
        Intent check = new Intent(app, GeofenceService.class).putExtra(GeofenceService.GEOFENCE_ONE_TIME_CLUB_AREA_CHECK, "1");
        service = Robolectric.buildService(GeofenceService.class, check).create().startCommand(0, 1).get();
        Field callback = GeofenceService.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        return (LocationCallback) callback.get(service);
    }

    private Object reply(Consumer<HttpCallback> call) {
        Object[] got = new Object[1];
        call.accept(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                got[0] = result.getObj();
            }
        });
        AppStart.run(8000, () -> got[0] != null);
        return got[0];
    }

    private static LocationResult at(double lat, double lon) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return LocationResult.create(Collections.singletonList(location));
    }

    @Test
    public void enterThenExitSavesTheMemberRegion() throws Exception {
        Utils.saveSharePersistent(app, "MEMBER_REFERENCE", "MREF-1001");
        LocationCallback callback = startClubAreaCheck();
        int before = written("/geofence/save-member-region").size();

        callback.onLocationResult(at(43.0766, -70.7573)); // the hotel: master region 1
        AppStart.run(8000, () -> written("/geofence/save-member-region").size() > before);
        callback.onLocationResult(at(43.2, -70.9)); // far away
        AppStart.run(8000, () -> written("/geofence/save-member-region").size() > before + 1);

        List<Map<String, String>> saved = written("/geofence/save-member-region").subList(before, before + 2);
        assertEquals("1 Enter MREF-1001", saved.get(0).get("RegionId") + " " + saved.get(0).get("RegionEvent") + " " + saved.get(0).get("MemberReference"));
        assertEquals("1 Exit", saved.get(1).get("RegionId") + " " + saved.get(1).get("RegionEvent"));
        AppStart.run(3000, () -> shadowOf(service).isStoppedBySelf()); // the saved exit ends the service
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutMemberReferenceNoRegionIsSaved() throws Exception {
        LocationCallback callback = startClubAreaCheck();
        int before = written("/geofence/save-member-region").size();
        callback.onLocationResult(at(43.0752, -70.759)); // Market Square: small region 2
        AppStart.run(1500, () -> false);
        assertEquals(2, GeofenceUtils.getCurrentRegion(app).getId());
        assertEquals(before, written("/geofence/save-member-region").size());
    }
}
