/*
 * Runs as a foreground service that decides whether the device is inside a stored club region and
 * reports region entry and exit to the server through GeofenceAPI. onStartCommand handles three
 * kinds of start: a geofencing transition intent, a one-time area check, or a demo welcome dialog.
 * Location results from the fused provider all go to a single shared LocationCallback. That
 * callback matches each location against small regions before master regions, stores the current
 * region in local storage, posts Enter or Exit, and then keeps, restarts or stops location updates
 * and the service. Nearly every step is also logged to the server with logGeofenceProcess.
 */
package com.seltetor.managers.Geofence;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.models.Geofence.RegionEvent;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.GeofenceUtils;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * Each start replaces serviceId and geofenceAPI, but keeps the callback built on the first start,
 * so every start shares its state with earlier ones.
 */
public class GeofenceService extends Service{
   public static final String GEOFENCE_NOTIFICATION_CHANNEL_NAME = "GeofenceServiceNotifications";
   public static final String GEOFENCE_NOTIFICATION_CHANNEL_ID = "GEOFENCE_NOTIFICATION_CHANNEL_ID";
   /**
    * Intent extra key; its presence alone selects the one-time area check instead of reading a
    * geofencing event.
    */
   public static final String GEOFENCE_ONE_TIME_CLUB_AREA_CHECK = "OneTimeClubAreaCheck";
   /**
    * Intent extra key; only the value "1", compared ignoring case, turns a one-time check start
    * into the demo dialog.
    */
   public static final String GEOFENCE_DEMO_NOTIFICATION = "GeofenceDemoNotification";

   /**
    * Assigned both by startManualLocationUpdates and by triggerOneTimeClubAreaCheck;
    * stopManualLocationUpdates needs it to be non-null to remove updates.
    */
   private FusedLocationProviderClient fusedLocationClient = null;
   /**
    * Created lazily once per service instance, so the same object is passed to
    * requestLocationUpdates and removeLocationUpdates and updates can be removed by reference.
    */
   private LocationCallback locationCallback = null;
   private GeofenceAPI geofenceAPI = null;

   /**
    * Start id of the most recent onStartCommand, later passed to stopSelf.
    */
   private int serviceId = 0;
   /**
    * True only between a one-time check request and its first location result, which is then
    * treated as a single reading.
    */
   private boolean oneTimeCheck;

   /**
    * Guards startManualLocationUpdates so repeated enters or success callbacks do not register the
    * callback more than once.
    */
   private boolean manualDetectionRunning;
   /**
    * Static, so it is shared by all instances; onDestroy clears it and the public setter is the
    * only other writer.
    */
   private static boolean isServiceRunning;

   public GeofenceService() {

   }

   @Override
   public IBinder onBind(Intent intent) {
      // Returning null means the service cannot be bound and runs only through start intents.
      return null;
   }


   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);

      // Overwritten on every start, so stopService later stops against the newest start id.
      serviceId = startId;

      // build notification

      final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // IMPORTANCE_MIN keeps the required foreground notification as unobtrusive as the system
      // permits.
      final NotificationChannel notificationChannel = new NotificationChannel(GEOFENCE_NOTIFICATION_CHANNEL_ID, GEOFENCE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
      notificationManager.createNotificationChannel(notificationChannel);

      final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, GEOFENCE_NOTIFICATION_CHANNEL_ID);
      notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
      notificationBuilder.setContentTitle("Exclusive Club Area Check");
      notificationBuilder.setContentText("We are currently checking your location to confirm your presence within the Club area.");
      notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("We are currently checking your location to confirm your presence within the Club area."));
      Notification notification = notificationBuilder.build();
      // nextInt(1000) yields 0 to 999, so the id is 1 to 1000; startForeground does not accept 0,
      // and the +1 guarantees that.
      startForeground((new Random()).nextInt(1000) + 1, notification);

      // ends

      oneTimeCheck = false;

      final GeofenceService service = this;

      Gson gson = new Gson();
      geofenceAPI = new GeofenceAPI(this);

      // log geofence service start
      String xIntent = "null";
      if (intent != null)
         xIntent = intent.toUri(Intent.URI_INTENT_SCHEME);

      // The intent is logged as a URI string, or the text "null" when the system restarts the
      // service without one.
      geofenceAPI.logGeofenceProcess("Android GeofenceService onStartCommand", "", null, "{\"serviceId\":"+ serviceId + ",\"intent\":" + "\"" + xIntent + "\"}");

      // location callback

      if (this.locationCallback == null) this.locationCallback = new LocationCallback() {
         @Override
         public void onLocationResult(LocationResult locationResult) {
            // A null result changes nothing; updates, if any, keep running.
            if (locationResult != null) {
               // user location changes while inside Small or Master region

               final boolean wasOneTimeCheck = oneTimeCheck;
               // The first result of a one-time check removes the updates so that only one reading
               // is acted on; wasOneTimeCheck keeps the fact for the stop decisions below.
               if (oneTimeCheck) {
                  stopManualLocationUpdates();
                  oneTimeCheck = false;
               }

               // load geofence regions from local storage

               final List<GeofenceRegion> geofenceRegions = GeofenceUtils.getGeofenceRegions(service);
               // With no stored regions there is nothing to match, so the whole service stops.
               if (geofenceRegions == null || geofenceRegions.isEmpty()) {
                  stopService();
                  return;
               }

               // do the location matching here

               for (Location location : locationResult.getLocations()) {
                  // get last saved region id, this could be small or master region (user membership state)
                  // savedRegionId is 0 when no region is saved

                  final int savedRegionId;
                  // Read again for each location, so a region saved by an earlier location in the
                  // same batch counts as already saved.
                  GeofenceRegion savedRegion = GeofenceUtils.getCurrentRegion(service);
                  if (savedRegion != null)
                     savedRegionId = savedRegion.getId();
                  else
                     savedRegionId = 0;

                  // check for Small and Master regions
                  final GeofenceRegion currentSmallRegion = isUserInRegion(geofenceRegions, location, false);
                  // Both kinds are computed, but a small-region match wins; the master match is
                  // used only when no small region contains the location.
                  final GeofenceRegion currentMasterRegion = isUserInRegion(geofenceRegions, location, true);

                  // small region check

                  if (currentSmallRegion != null) {
                     // enter or floating mode

                     if (currentSmallRegion.getId() != savedRegionId) {
                        // log the user small region entrance
                        geofenceAPI.logGeofenceProcess("Android Enter Small Region", "Enter", new GeofenceRegion[]{currentSmallRegion}, "");

                        // Saved locally before the server answers, so a failed post still leaves
                        // the region marked as current and it is not posted again while the user
                        // stays inside.
                        GeofenceUtils.saveCurrentRegion(service, currentSmallRegion);

                        // Updates start only after the server accepts the entry; this also
                        // restarts tracking that a one-time check stopped just above.
                        HttpCallback callback = new HttpCallback() {
                           @Override
                           public void onSuccess(ModelResult result) {
                              // log the user small region entrance success to the server
                              geofenceAPI.logGeofenceProcess("Android Save Small Region Success", "Enter", new GeofenceRegion[]{currentSmallRegion}, "");

                              // if entered small region, start manual location updates and detect exit from small region
                              startManualLocationUpdates();
                           }

                           @Override
                           public void onFailure(int errorCode, String errorMessage) {
                              geofenceAPI.logGeofenceProcess("Android Save Small Region Failure", "Enter", new GeofenceRegion[]{currentSmallRegion}, "");
                           }
                        };

                        // The region id is sent as a decimal string with the Enter event.
                        geofenceAPI.saveMemberRegion(service, Integer.toString(currentSmallRegion.getId()), RegionEvent.Enter, callback);
                     } else if (wasOneTimeCheck) {
                        // Unchanged region during a one-time check: nothing to report, so the
                        // service stops; without a one-time check tracking simply continues.
                        stopService();
                     }

                     // Skips the master check and the exit path for this location.
                     continue;
                  }

                  // master region check

                  if (currentMasterRegion != null) {
                     // enter or floating mode

                     if (currentMasterRegion.getId() != savedRegionId) {
                        // log the user master region entrance
                        geofenceAPI.logGeofenceProcess("Android Enter Master Region", "Enter", new GeofenceRegion[]{currentMasterRegion}, "");

                        // Same save-before-post order as for small regions.
                        GeofenceUtils.saveCurrentRegion(service, currentMasterRegion);

                        HttpCallback callback = new HttpCallback() {
                           @Override
                           public void onSuccess(ModelResult result) {
                              // log the user master region entrance success to the server
                              geofenceAPI.logGeofenceProcess("Android Save Master Region Success", "Enter", new GeofenceRegion[]{currentMasterRegion}, "");

                              // if entered master region, start manual location updates and detect exit from small or master region
                              startManualLocationUpdates();
                           }

                           @Override
                           public void onFailure(int errorCode, String errorMessage) {
                              geofenceAPI.logGeofenceProcess("Android Save Master Region Failure", "Enter", new GeofenceRegion[]{currentMasterRegion}, "");
                           }
                        };

                        // Posted only when the master region differs from the saved one, for
                        // example after leaving a small region that lies inside it.
                        geofenceAPI.saveMemberRegion(service, Integer.toString(currentMasterRegion.getId()), RegionEvent.Enter, callback);
                     } else if (wasOneTimeCheck) {
                        // Same stop rule as the small-region branch.
                        stopService();
                     }

                     continue;
                  }

                  // user exited small or master region

                  // clear the saved region

                  GeofenceUtils.saveCurrentRegion(service, null);

                  // Inside no region: a saved region means an exit to report, and the service
                  // stops whether the post succeeds or fails.
                  if (savedRegion != null) {
                     // a previously saved region means the user has just left it

                     HttpCallback callback = new HttpCallback() {
                        @Override
                        public void onSuccess(ModelResult result) {
                           // log the user club area exit success to the server
                           geofenceAPI.logGeofenceProcess("Android Club Exit Success", "Exit", new GeofenceRegion[]{savedRegion}, "");

                           // stop manual location updates and service

                           stopManualLocationUpdates();
                           // Success and failure end in the same way, so a failed exit post is
                           // logged but not retried.
                           stopService();
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                           // log the user club area exit failure to the server
                           geofenceAPI.logGeofenceProcess("Android Club Exit Failure", "Exit", new GeofenceRegion[]{savedRegion}, "");

                           // stop manual location updates and service

                           stopManualLocationUpdates();
                           stopService();
                        }
                     };

                     // The Exit event carries the id of the region that was saved before this
                     // location.
                     geofenceAPI.saveMemberRegion(service, Integer.toString(savedRegion.getId()), RegionEvent.Exit, callback);
                  } else {
                     // Outside every region with nothing saved, there is nothing to track, so the
                     // service stops.
                     stopService();
                  }
               }
            }
         }
      };

      // A one-time or demo start returns before the geofencing event is read.
      if (intent != null && intent.hasExtra(GEOFENCE_ONE_TIME_CLUB_AREA_CHECK)) {

         // Demo path: no location is read; the dialog appears after a delay and stopService
         // follows it.
         if (intent.hasExtra(GEOFENCE_DEMO_NOTIFICATION) && intent.getStringExtra(GEOFENCE_DEMO_NOTIFICATION).equalsIgnoreCase("1")){
            // Created on the thread running onStartCommand, the main thread, so the runnable runs
            // there and can show a dialog.
            final Handler handler = new Handler();

            // The Runnable object that will display a message
            final Runnable showMessageRunnable = () -> {
               // Build the AlertDialog
               AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert);
               builder.setTitle("Welcome Back to the Club!");
               builder.setMessage("We're glad to have you back. Enjoy your visit and explore the latest events and offers while you're here!");
               builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                  // User clicked OK, dismiss the dialog
                  dialog.dismiss();
               });
               builder.setIcon(android.R.drawable.star_big_on);

               // Create and show the AlertDialog
               AlertDialog alert = builder.create();
               alert.show();
               // Stops right after the dialog is shown; the dialog is left for the user to dismiss
               // with OK.
               stopService();
            };

            // Schedule the task to run after 3.5 seconds
            handler.postDelayed(showMessageRunnable, 3500);

            // START_NOT_STICKY: if the system kills the service, it is not recreated without a new
            // intent.
            return START_NOT_STICKY;
         }

         // one time check of the club area
         oneTimeCheck = true;

         // The flag is set before the request so the first callback knows to treat its result as a
         // single reading.
         triggerOneTimeClubAreaCheck();

         return START_NOT_STICKY;
      }else {
         // geofencing event receiver on geofence enter or exit

         GeofencingEvent event = GeofencingEvent.fromIntent(intent);
         // The event is serialized only so it can be sent with the log calls below.
         String json = gson.toJson(event);

         // Erroneous events are logged and end the service without any location request.
         if (event.hasError()) {
            geofenceAPI.logGeofenceProcess("Android GeofencingEvent Error", "", null, json);
            // error occurred
            stopService();
            return START_NOT_STICKY;
         }

         // Enter and exit both start continuous updates; the callback decides which region, if
         // any, the user is in by measuring distance, not by the transition type.
         int transition = event.getGeofenceTransition();
         if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // user inside the specific geofence region
            geofenceAPI.logGeofenceProcess("Android GeofencingEvent Transition", "Enter", null, json);
            startManualLocationUpdates();
         }else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // user outside the specific geofence regions
            geofenceAPI.logGeofenceProcess("Android GeofencingEvent Transition", "Exit", null, json);
            startManualLocationUpdates();
         }else {
            // log unknown geofencing event type

            geofenceAPI.logGeofenceProcess("Android GeofencingEvent Unknown", "", null, json);
            // Only enter and exit are handled; any other transition stops the service.
            stopService();
            return START_NOT_STICKY;
         }
      }

      return START_NOT_STICKY;
   }

   /**
    * The flag is set before the permission check, so a later call does nothing even if no request
    * was made.
    */
   private void startManualLocationUpdates() {
      if (!manualDetectionRunning) {
         manualDetectionRunning = true;

         fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
         // Example: high accuracy, results at most every 10000 ms, and only after moving at least
         // 10 metres.
         final LocationRequest locationRequest = new LocationRequest()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setSmallestDisplacement(10)
            .setInterval(10000); // 10 seconds

         // Without fine location permission no request is made and the callback never runs from
         // this method.
         if (ContextCompat.checkSelfPermission(this,
                 Manifest.permission.ACCESS_FINE_LOCATION)
                 == PackageManager.PERMISSION_GRANTED) {
            // when the user location changes, fire the locationCallBack
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
         }
      }
   }

   /**
    * Clears the flag first so a later success callback can start updates again.
    */
   private void stopManualLocationUpdates() {
      manualDetectionRunning = false;

      if (fusedLocationClient != null && locationCallback != null) {
         fusedLocationClient.removeLocationUpdates(locationCallback);
      }
   }

   /**
    * stopSelf(startId) stops only if no newer start has come in since, so a stop from an earlier
    * event does not end a newer one.
    */
   private void stopService() {
      geofenceAPI.logGeofenceProcess("Android GeofenceService Stop", "", null, "startId: " + serviceId);

      if (serviceId > 0) {
         stopSelf(serviceId);
      } else {
         stopSelf();
      }
   }

   @Override
   public void onDestroy() {
      // Removes location updates so the callback is not kept running after the service is gone.
      stopManualLocationUpdates();
      isServiceRunning = false;

      super.onDestroy();
   }

   /**
    * Requests updates with high priority only; the callback removes them after the first result,
    * which turns the request into one reading.
    */
   private void triggerOneTimeClubAreaCheck() {
      Gson gson = new Gson();

      // we check the user location once if the user is in the club Geofence
      geofenceAPI.logGeofenceProcess("Android OneTimeCheckTriggered", "", null, "");

      fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
      final LocationRequest locationRequest = new LocationRequest()
         .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

         // On API 29 (Q) and later the check is for background location, and on earlier versions
         // for fine location; if it is not granted, the service stops without reading a location.
         if (checkSelfPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            geofenceAPI.logGeofenceProcess("Android OneTimeCheck RequestLocationUpdates", "", null, gson.toJson(locationRequest));
         } else {
            stopService();
         }
   }

   /**
    * Returns the first region of the requested kind, in list order, whose centre lies within its
    * radius of the location, or null when none does.
    */
   private GeofenceRegion isUserInRegion(List<GeofenceRegion> regions, Location location, boolean isMaster) {
      if (regions == null)
         return null;

      // Example: with regions [small A, master B] and isMaster true, only B is tested.
      final List<GeofenceRegion> results = regions.stream()
         .filter(nextRegion -> nextRegion.isMasterRegion() == isMaster) // master or small regions
         .collect(Collectors.toList());

      double lat = location.getLatitude();
      double lon = location.getLongitude();

      for(GeofenceRegion nextRegion : results) {
         final float[] calculatedDistance = new float[1];
         // distanceBetween writes the distance in metres into element 0 of the array.
         Location.distanceBetween(lat, lon, nextRegion.getCenterLatitude(), nextRegion.getCenterLongitude(), calculatedDistance);

         // Example: at 80 m from the centre, a region of radius 100 matches; at exactly 100 m it
         // still matches because the test is less-than-or-equal.
         if (calculatedDistance[0] <= nextRegion.getRadius())
            return nextRegion;
      }

      // the user is not inside any region of the requested kind
      return null;
   }

   /**
    * Reports the static flag, which is true only after an outside call to
    * setIsServiceRunning(true) and is cleared when the service is destroyed.
    */
   public static boolean isServiceRunning() {
      return isServiceRunning;
   }

   public static void setIsServiceRunning(boolean isServiceRunning) {
      GeofenceService.isServiceRunning = isServiceRunning;
   }

}
