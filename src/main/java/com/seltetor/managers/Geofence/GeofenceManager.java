/*
 * Registers circular geofences for master regions with the platform geofencing client and forwards
 * each transition broadcast to GeofenceService. setUpGeofence is the entry point. It clears
 * earlier registrations, checks the feature flag, member login and that the manifest requests
 * background location, then fetches the region config. It then walks the user through fine and
 * background location permission before setUpRegions registers the fences. One cached
 * PendingIntent that targets this class ties registration, removal and delivery together. The
 * activity held by the singleton serves every API, preference and dialog call.
 */
package com.seltetor.managers.Geofence;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.geofence.GeofenceLocationPrompt;
import com.seltetor.models.Geofence.GeofenceConfig;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.GeofenceUtils;
import com.seltetor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class GeofenceManager extends BroadcastReceiver {
    private static GeofenceManager instance;
    /**
     * A fixed request code, together with the cached field, keeps the PendingIntent the same
     * across calls, so removeGeofences matches earlier registrations.
     */
    private static final int GEOFENCE_PENDING_INTENT_REQUEST_CODE = 999;
    private PendingIntent pendingIntent;
    private GeofenceConfig GeofenceConfig;
    public GeofenceConfig getGeofenceConfig() { return GeofenceConfig; }
    public void setGeofenceConfig(GeofenceConfig geofenceConfig) { GeofenceConfig = geofenceConfig;  }
    private MainActivity mainActivity;
    /**
     * Set after the first displayLocationPrompt call whether or not the prompt was shown, so one
     * instance shows the prompt at most once.
     */
    private boolean GeofenceAlertDisplayed = false;
    public boolean isGeofenceAlertDisplayed() { return GeofenceAlertDisplayed;}
    public void setGeofenceAlertDisplayed(boolean isGeofenceAlertDisplayed) { GeofenceAlertDisplayed = isGeofenceAlertDisplayed;}

    /**
     * The no-argument form lets Android build the receiver when a geofence broadcast arrives. Such
     * an instance has no activity, and onReceive uses only the context it is given.
     */
    public GeofenceManager() {

    }
    public GeofenceManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Creates the singleton on the first call and afterwards swaps in any non-null activity.
     * Passing null keeps the previous activity, and a null on the first call leaves it null.
     */
    public static GeofenceManager getInstance(MainActivity mainActivity) {
        if(instance == null) {
            instance = new GeofenceManager(mainActivity);
        } else if (mainActivity != null) {
            instance.mainActivity = mainActivity;
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Retargets the received intent, extras included, at GeofenceService. The static flag is
        // set before the start, so a broadcast arriving while the service runs is dropped instead
        // of starting it again.
        intent.setClass(context, GeofenceService.class);
        if (!GeofenceService.isServiceRunning()) {
            GeofenceService.setIsServiceRunning(true);
            context.startForegroundService(intent);
        }
    }

    public void setUpGeofence(){
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
        geofenceAPI.logGeofenceProcess("Android SetUpGeofence","",null,"");
        // Existing fences are removed before any check, so if a later check fails, no fences stay
        // registered.
        removeMonitoredRegions();
        if(SingleAppConfig.getInstance().getHasGeofence()
                && Utils.isMemberLogin(mainActivity)
                && allowBackgroundLocationUpdatesSafely()) {
            geofenceAPI.getGeofenceConfig(new HttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    GeofenceConfig responseData = (GeofenceConfig)result.getObj();
                    //API FOR DEMO PURPOSES
                    if(Utils.getSharePersistentBoolean(mainActivity, "GEOFENCE_DEMO_MODE")){
                        // Demo mode replaces the server response with fixed local data, even when
                        // the response was null.
                        responseData = populateFakeRegionData(responseData);
                    }
                    if(responseData == null) {
                        return;
                    }
                    geofenceAPI.logGeofenceProcess("Android GeofenceConfigCall","",responseData.getRegions(),"");
                    // A zero client id means there is nothing to act on, and the stored config
                    // stays unchanged.
                    if(responseData.getClientId() != 0) {
                        setGeofenceConfig(responseData);
                        // Without fine location only the prompt path runs and registration stops
                        // until this flow runs again.
                        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            displayLocationPrompt();
                            return;
                        }

                        Utils.saveLocationPermissionsDenied(mainActivity, false);
                        // From Android 10 (Q), background location is a separate runtime
                        // permission. On older versions setup proceeds directly once fine location
                        // is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                setUpRegions();
                            }else{
                                SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
                                Boolean permissionsDenied = sharedPreferences.getBoolean("BACKGROUND_LOCATION_PERMISSIONS_DENIED", false);
                                // True once the user chose "Deny and don't show again"; after that
                                // the background dialog is not offered again.
                                if (!permissionsDenied) {
                                    //ASK FOR BACKGROUND LOCATION
                                    askPermissionForBackgroundUsage();
                                }
                            }
                        } else {
                            setUpRegions();
                        }
                    }
                }
                @Override
                public void onFailure(int code, String errorMessage) {
                    // Only logged; earlier fences have already been removed.
                    geofenceAPI.logGeofenceProcess("Android GeofenceConfigCall - failure","",null, "{\"code\":"+code+",\"errorMessage\":"+errorMessage+"}");
                }
            });
        }else{
            geofenceAPI.logGeofenceProcess("Android HasGeofenceCheck","",null, "{\"isLoggedIn\":"+Utils.isMemberLogin(mainActivity)+",\"hasGeofence\":"+ SingleAppConfig.getInstance().getHasGeofence()+"}");
        }
    }

    private void displayLocationPrompt(){
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
        SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
        String locationAccessViewControllerClosedDateStr = sharedPreferences.getString("LOCATION_ACCESS_VIEW_CONTROLLER_CLOSED_DATE", "");
        // -1 means the prompt was never closed, which always allows it.
        long deltaDaysBetweenDate = -1;
        if (!locationAccessViewControllerClosedDateStr.isEmpty()) {
            Date locationAccessViewControllerClosedDate = DateUtils.getDateFromString(locationAccessViewControllerClosedDateStr, "MM/dd/yyyy");
            if (locationAccessViewControllerClosedDate != null) {
                Date currentDate = new Date();
                long diff = currentDate.getTime() - locationAccessViewControllerClosedDate.getTime();
                // Whole days, truncated. Closed 45 days ago gives 45 and allows the prompt; 29.9
                // days gives 29 and suppresses it. An unparsable date stays at -1 and is treated
                // as never closed.
                deltaDaysBetweenDate = diff / (long)(1000 * 60 * 60 * 24);
            }
        }
        boolean locationPermissionsDenied = sharedPreferences.getBoolean("LOCATION_PERMISSIONS_DENIED", false);
        if (!isGeofenceAlertDisplayed() && !locationPermissionsDenied && (deltaDaysBetweenDate == -1 || deltaDaysBetweenDate >= 30)) {
            //SHOW ALERT
            geofenceAPI.logGeofenceProcess("Android ShowLocationPromptAlert", "", null, "");
            GeofenceLocationPrompt geofenceLocationPrompt = GeofenceLocationPrompt.newInstance();
            geofenceLocationPrompt.show(mainActivity.getSupportFragmentManager(), "geofence_location_prompt");
        }
        setGeofenceAlertDisplayed(true);
    }

    public void askForFineLocationPermission() {
        // The result goes to the activity's permission result handler with request code 4.
        ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
    }

    public void askPermissionForBackgroundUsage() {
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity,android.R.style.Theme_Material_Dialog_Alert);
        // The dialog cannot be cancelled, so one of three buttons must be chosen. Settings
        // requests the permission (code 5), Deny stores a refusal, and Cancel stores nothing, so
        // the dialog returns on the next setup.
        alertDialogBuilder.setTitle("")
        .setMessage("Enhance your club experience by granting 'Allow all the time' location access. This allows us to provide you with valuable updates even when your app is not in use.")
        .setPositiveButton("Go to Settings", (dialog, id) -> {
            dialog.dismiss();
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 5);
        })
        .setNegativeButton("Deny and don't show again", (dialog, id) -> {
            dialog.dismiss();
            Utils.saveBackgroundLocationPermissionsDenied(mainActivity, true);

        })
        .setNeutralButton("Cancel", (dialog, id) -> dialog.dismiss())
        .setCancelable(false)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
        // show() does not block, so this logs that the dialog appeared, not the user's choice.
        geofenceAPI.logGeofenceProcess("Android AskPermissionForBackgroundUsage", "", null, "");
    }

    public void setUpRegions() {
        StringBuilder debugStr = new StringBuilder();
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
        int locationStatus = ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Only on Android 10 and later does a missing background permission stop registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && locationStatus != PackageManager.PERMISSION_GRANTED) {
            debugStr.append(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            //DEBUG LOG HERE
            geofenceAPI.logGeofenceProcess("Android LocationPermissionDenied", "", null, debugStr.toString());
            return;
        }

        // Needs the config saved earlier by setUpGeofence, with at least one region.
        if (getGeofenceConfig() == null || getGeofenceConfig().getRegions() == null || getGeofenceConfig().getRegions().length == 0) {
            return;
        }

        PendingIntent pendingIntent = getPendingIntent();
        if (pendingIntent == null) {
            return;
        }

        GeofenceRegion[] allRegions = getGeofenceConfig().getRegions();
        // Only master regions become fences; if there are none, nothing is saved or registered.
        GeofenceRegion[] regions = Arrays.stream(allRegions)
            .filter(x -> x.isMasterRegion())
            .toArray(GeofenceRegion[]::new);

        if (regions == null || regions.length == 0) {
            return;
        }

        // All regions, master or not, are stored before registration.
        GeofenceUtils.saveGeofenceRegions(mainActivity, allRegions);
        List<Geofence> fences = new ArrayList<>();
        List<String> monitoredRegionStrings = new ArrayList<>();
        for (GeofenceRegion region : regions) {
            Geofence.Builder builder = new Geofence.Builder();
            // The request id is the region id as text, which lets a triggered fence be matched to
            // its region.
            builder.setRequestId("" + region.getId());
            builder.setCircularRegion(region.getCenterLatitude(), region.getCenterLongitude(), region.getRadius());
            // Fires on both entry and exit and never expires, so a fence stays until it is
            // removed; the responsiveness is 1000 ms.
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            builder.setNotificationResponsiveness(1000);
            Geofence region1 = builder.build();
            fences.add(region1);
            monitoredRegionStrings.add(Integer.toString(region.getId()));
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Fires an enter event at once for any fence the device is already inside.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(fences);
        GeofencingRequest request = builder.build();

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(mainActivity);
        // Asynchronous: success starts the one-time club area check, and failure is only logged.
        geofencingClient.addGeofences(request, pendingIntent)
        .addOnSuccessListener(mainActivity, aVoid -> {
            geofenceAPI.logGeofenceProcess("Android AddGeofences Success", "", null, "");
            oneTimeClubAreaCheck();
        })
        .addOnFailureListener(mainActivity, e -> geofenceAPI.logGeofenceProcess("Android AddGeofences Failure", "", null, ""));

        // Runs right after the request is issued, before its outcome is known.
        geofenceAPI.logGeofenceProcess("Android SetUpGeofenceRegions", "", allRegions,"Monitored RegionIds:"+String.join(",",monitoredRegionStrings));
    }

    public PendingIntent getPendingIntent(){
        // When an earlier creation failed the field is still null, so creation is tried again.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        // An explicit intent to this class, so the broadcasts arrive at onReceive.
        Intent intent = new Intent(mainActivity, GeofenceManager.class);
        try {
            // From Android 12 (S) a mutability flag is required, and the geofencing client writes
            // transition data into the intent. FLAG_UPDATE_CURRENT keeps one PendingIntent for
            // this request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int FLAG_MUTABLE = 0x02000000;
                pendingIntent = PendingIntent.getBroadcast(mainActivity, GEOFENCE_PENDING_INTENT_REQUEST_CODE, intent, FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else {
                pendingIntent = PendingIntent.getBroadcast(mainActivity, GEOFENCE_PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        catch (Exception e) { }
        // Null when creation threw; both callers treat null as a reason to stop.
        return pendingIntent;
    }

    public void removeMonitoredRegions(){
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
        PendingIntent pendingIntent = getPendingIntent();
        if (pendingIntent == null) {
            return;
        }
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(mainActivity);
        // Removes every fence registered with this PendingIntent, whatever its region id.
        geofencingClient.removeGeofences(pendingIntent);
        geofenceAPI.logGeofenceProcess("Android RemoveMonitoredGeofenceRegions", "", null, "");
    }

    public void oneTimeClubAreaCheck() {
        // A receiver instance built by the system has no activity and returns here.
        if (mainActivity == null) {
            return;
        }
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
        geofenceAPI.logGeofenceProcess("Android OneTimeClubAreaCheckScheduled",  "", null, "");
        Intent intent = new Intent(mainActivity, GeofenceService.class);
        intent.putExtra("OneTimeClubAreaCheck", "1");
        if(Utils.getSharePersistentBoolean(mainActivity, "GEOFENCE_DEMO_MODE")){
            intent.putExtra("GeofenceDemoNotification", "1");
        }
        // If the service is already running the intent is not sent, so the check is skipped rather
        // than queued.
        if (!GeofenceService.isServiceRunning()) {
            GeofenceService.setIsServiceRunning(true);
            mainActivity.startForegroundService(intent);
        }
    }

    /**
     * Checks only that the manifest declares background location, not that it is granted. A
     * missing list or any lookup exception gives false.
     */
    private boolean allowBackgroundLocationUpdatesSafely() {
        try {
            PackageInfo info = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String perm : info.requestedPermissions) {
                    if (perm.equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {}
        return false;
    }

    //API FOR DEMO PURPOSES
    private GeofenceConfig populateFakeRegionData(GeofenceConfig responseData) {
        // Builds a fixed config with client id 123, which passes the non-zero check, and one
        // master region with id 1000 and a 10000 metre radius, which becomes a single fence.
        GeofenceConfig regionObj = new GeofenceConfig();
        regionObj.setClientId(123);
        regionObj.setLocationPromptTitle("How will geolocation supercharge your experience?");
        regionObj.setLocationPromptContent("Notify club staff upon your arrival and get updated to what\u2019s happening in the club.");
        regionObj.setLocationPromptButtonColor("#ff585d");
        regionObj.setLocationPromptIcon("&#xe39f;");
        regionObj.setRegions(new GeofenceRegion[1]);
        GeofenceRegion regionItem = new GeofenceRegion();
        regionItem.setId(1000);
        regionItem.setName("Club Area");
        regionItem.setMasterRegion(true);
        regionItem.setCenterLatitude(12.3434);
        regionItem.setCenterLongitude(12.333);
        regionItem.setRadius(10000);
        regionObj.getRegions()[0] = regionItem;
        return regionObj;
    }
}
