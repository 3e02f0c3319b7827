/*
 * Firebase messaging service that keeps the app's push token registered with the backend and turns
 * incoming messages into system notifications. A refreshed token is sent to two backend APIs,
 * saved in shared preferences under both registration keys, and announced with a configureKeys
 * broadcast. On creation the service also registers a legacy token that has no Firebase
 * counterpart. A message with an http image URL first has the image loaded by Picasso on the main
 * thread. Every message path then ends in processOnMessageReceived, which either runs a silent
 * action or posts a notification that opens MainActivity with the message's link extras.
 */
package com.seltetor.google.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DeviceToken;
import com.seltetor.models.PushNotifications.PushNotification;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DeviceTokenAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.NotificationAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GcmManager extends FirebaseMessagingService {


    public GcmManager() {

    }

    /**
     * Runs on each creation of the service, so the legacy-token check repeats until a Firebase key
     * has been stored.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        checkForOldToken();
    }

    /**
     * Legacy registration key. saveDeviceToken sends its stored value as the guest token.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_REG_ID_FIREBASE = "registration_id_firebase";
    /**
     * Every notification is posted with this one id, so a new message replaces the one still
     * shown.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationManager mNotificationManager;
    /**
     * Initialised to the service itself and used for every preference read and API constructor
     * below.
     */
    private Context context = this;
    /**
     * Keeps each pending Picasso Target strongly reachable until its load succeeds or fails and it
     * removes itself; being static, the set is shared by all messages in the process.
     */
    private static final Set<Target> pendingTargets = new HashSet<>();

    /**
     * saveDeviceToken runs before storeRegistrationId, so the guest token it reads from
     * preferences is still the previous registration id; swapping these calls would send the
     * refreshed token as both guest and new token.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        saveDeviceToken(refreshedToken);
        storeRegistrationId(refreshedToken);
        sendRegistrationToServer(refreshedToken);
        Intent newConfig = new Intent();
        newConfig.setAction("configureKeys");
        sendBroadcast(newConfig);
    }

    /**
     * Stores the registration ID in the application's {@code SharedPreferences}.
     */
    private void storeRegistrationId(String regid) {
        // Both keys receive the same value, so after any refresh getRegistrationId returns the
        // same id whichever key it reads.
        Utils.saveSharePersistent(context, PROPERTY_REG_ID, regid);
        Utils.saveSharePersistent(context, PROPERTY_REG_ID_FIREBASE, regid);

    }

    /**
     * Gets the current registration id, preferring the Firebase one when it is stored.
     */
    public String getRegistrationId() {
        // Only null falls back to the legacy key, and the Firebase key is written only by
        // storeRegistrationId.
        String firebaseKey = getFirebaseRegistrationId();
        if (firebaseKey != null) {
            return firebaseKey;
        }

        return Utils.getSharePersistent(context, PROPERTY_REG_ID);

    }

    private String getFirebaseRegistrationId() {
        return Utils.getSharePersistent(context, PROPERTY_REG_ID_FIREBASE);
    }

    /**
     * With no stored DEVICE_TOKEN, the backend is asked to create one from the guest and new
     * tokens, and the returned value is saved so later refreshes take the update branch. With a
     * stored one, updateToken is sent and its response ignored.
     */
    private void saveDeviceToken(final String registrationId) {
        String deviceToken = Utils.getSharePersistent(context, "DEVICE_TOKEN");
        String guestToken = Utils.getSharePersistent(context, PROPERTY_REG_ID);
        if (StringUtils.isEmpty(deviceToken)) {
            DefaultHttpCallback httpCallback = new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult response) {
                    DeviceToken deviceToken = (DeviceToken) response.getObj();
                    if (deviceToken != null) {
                        Utils.saveSharePersistent(context, "DEVICE_TOKEN", deviceToken.getDeviceToken());
                    }


                }
            };

            new DeviceTokenAPI(context).deviceToken(httpCallback, guestToken, registrationId);
        } else {
            new DeviceTokenAPI(context).updateToken(new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult response) {

                }
            }, guestToken, registrationId);
        }
    }

    /**
     * Registers the device token with the notification API.
     */
    private void sendRegistrationToServer(String registrationId) {

        // Passing null as the callback means the outcome of the registration is not observed here.
        new NotificationAPI(context).registerDevice(null, Utils.getToken(context), registrationId);

    }

    /**
     * Handles a device that holds a legacy key but no Firebase key by fetching the current
     * Firebase token and registering it via saveDeviceToken. Neither key is stored here, so the
     * condition stays true on later creations; a failed task or any thrown exception is dropped
     * silently.
     */
    private void checkForOldToken() {
        try {

            String pushKey = Utils.getSharePersistent(context, PROPERTY_REG_ID);
            final String firebaseKey = getFirebaseRegistrationId();
            if (!StringUtils.isEmpty(pushKey) && StringUtils.isEmpty(firebaseKey)) {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String firebaseToken = task.getResult().getToken();
                        saveDeviceToken(firebaseToken);
                    }
                });
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {

        final Map<String, String> data = message.getData();
        try {
            // The image is fetched only when the value is present, non-empty and starts with http;
            // a relative path such as img/a.png goes straight to a notification without a picture.
            if (data.size() > 0 && data.containsKey("image") && data.get("image") != null && data.get("image").length() > 0 && data.get("image").startsWith("http")) {
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        pendingTargets.remove(this);
                        processOnMessageReceived(message, bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        pendingTargets.remove(this);
                        processOnMessageReceived(message, null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                // Picasso's into() must be called on the main thread, while this callback runs on
                // a background one, so the Target is registered and the load started from a
                // main-looper post.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    pendingTargets.add(target);
                    Picasso.get().load(data.get("image")).into(target);
                });
            } else {
                processOnMessageReceived(message, null);
            }
        } catch (Exception e) {
            // Any exception while checking or scheduling the image still delivers the message,
            // just without a picture.
            processOnMessageReceived(message, null);
        }
    }

    private void processOnMessageReceived(RemoteMessage message, Bitmap image) {
        String link = "";
        boolean gatedLink = false;
        boolean delayedTransition = false;
        String title = "";
        String body = "";
        String silentPushType = "";
        final Map<String, String> data = message.getData();
        if (data.size() > 0) {
            if (data.containsKey("to")) {
                link = data.get("to");
            }

            if (data.containsKey("gatedLink")) {
                gatedLink = Boolean.parseBoolean(data.get("gatedLink"));
            }

            if (data.containsKey("delayedTransition")) {
                delayedTransition = Boolean.parseBoolean(data.get("delayedTransition"));
            }

            if (data.containsKey("messageTitle")) {
                title = data.get("messageTitle");
            }

            if (data.containsKey("messageBody")) {
                body = data.get("messageBody");
            }

            if (data.containsKey("silentPushType")) {
                silentPushType = data.get("silentPushType");

                // A DigitalKey push only asks the live MainActivity, if there is one, to
                // reconfigure digital keys; other types do nothing here.
                switch (silentPushType) {
                    case "DigitalKey": {
                        if (MainActivity.mainActivityInstance != null) {
                            MainActivity.mainActivityInstance.ConfigureDigitalKeys();
                        }
                        break;
                    }

                }
            }
        }

        // A notification payload's body overrides any messageBody from the data map, while the
        // title still comes only from messageTitle.
        if (message.getNotification() != null) {
            body = message.getNotification().getBody();
        }

        // Only an absent, empty or None silent type shows a notification. For example,
        // silentPushType DigitalKey has length 10, so nothing is posted.
        if (silentPushType.length() == 0 || silentPushType.equals("None")) {
            PushNotification pushNotification = new PushNotification(title, body, link, gatedLink, delayedTransition, image);
            sendNotification(pushNotification);

        }

    }

    private void sendNotification(PushNotification pushNotification) {

        Intent intentMain = new Intent(this, MainActivity.class);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        String link = pushNotification.getLink();
        boolean gatedLink = pushNotification.isGatedLink();
        boolean delayedTransition = pushNotification.isDelayedTransition();
        String title = pushNotification.getTitle();
        String message = pushNotification.getBody();
        Bitmap image = pushNotification.getImage();
        // Splits an embedded URL off the link, taking the URL to start five characters after the
        // first '?'. For 'page?url=' followed by an http address, the '?' is at index 4 and the
        // substring from 9 is the address, so the link becomes 'page' and the address goes in the
        // url extra. If the remainder does not start with http, the link is kept whole.
        if (!StringUtils.isEmpty(link) && link.contains("?")) {
            try {
                int index = link.indexOf("?");
                String url = link.substring(index + 5);
                if (url.startsWith("http")) {
                    link = link.substring(0, index);
                    intentMain.putExtra("url", url);
                }
            } catch (Exception e) {

            }
        }

        intentMain.putExtra("link", link);
        intentMain.putExtra("gatedLink", gatedLink);
        intentMain.putExtra("delayedTransition", delayedTransition);
        // A random request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not rewrite the extras of one already shown.
        PendingIntent intent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(), intentMain, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "gd_channel_01")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title == null || title.length() == 0 ? this.getString(R.string.app_name) : title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message).setAutoCancel(true);

        // An image replaces the big-text style with a big-picture style, so the expanded view
        // shows the picture instead of the full text.
        if (image != null) {
            builder.setLargeIcon(image);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
        }

        NotificationChannel mChannel = null;
        {
            // The channel is created before every notify with the same id the builder uses, so it
            // exists even for the first message.
            mChannel = new NotificationChannel("gd_channel_01", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);
        }

        builder.setContentIntent(intent);
        builder.setChannelId("gd_channel_01");
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

}
