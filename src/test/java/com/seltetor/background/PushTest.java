package com.seltetor.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.seltetor.AppStart;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.explore.ExploreAreaFragment;
import com.seltetor.google.gcm.GcmManager;
import com.seltetor.utils.Utils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Push (GcmManager, the FirebaseMessagingService): a new token registers the device, a message posts a notification that opens its link. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        AppStart.stopBackend();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The service as Android creates it; Firebase's machinery then calls onNewToken / onMessageReceived on it. */
    private GcmManager service() {
        FirebaseApp.initializeApp(app);
        return Robolectric.buildService(GcmManager.class).create().get();
    }

    private Map<String, String> written(String path, String token) {
        return AppStart.backend.writes(path).stream().filter(w -> token.equals(w.get("RegistrationId"))).findFirst().orElse(null);
    }

    private Notification send(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        service().onMessageReceived(new RemoteMessage(bundle));
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GcmManager.NOTIFICATION_ID);
    }

    @Test
    public void newTokenRegistersTheDeviceThenUpdatesIt() {
        GcmManager gcm = service();
        gcm.onNewToken("fcm-1");
        AppStart.run(8000, () -> written("/notifications/register-device", "fcm-1") != null && Utils.getSharePersistent(app, "DEVICE_TOKEN").startsWith("DT-"));
        assertTrue(written("/device-token/create", "fcm-1") != null);
        assertTrue(written("/notifications/register-device", "fcm-1") != null);
        assertTrue(Utils.getSharePersistent(app, "DEVICE_TOKEN").startsWith("DT-"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "configureKeys".equals(i.getAction())));

        // with a device token kept, a refreshed token updates it
        gcm.onNewToken("fcm-2");
        AppStart.run(8000, () -> written("/device-token/update", "fcm-2") != null);
        assertEquals(Utils.getSharePersistent(app, "DEVICE_TOKEN"), written("/device-token/update", "fcm-2").get("DeviceToken"));
        assertEquals("fcm-1", written("/device-token/update", "fcm-2").get("GuestToken")); // the old id, not the new one
    }

    @Test
    public void messageNotificationOpensMainActivityOnItsLink() {
        Notification n = send("to", "/explore-area", "messageTitle", "Pool party", "messageBody", "Tonight at 8");
        assertEquals("Pool party", shadowOf(n).getContentTitle().toString());
        assertEquals("Tonight at 8", shadowOf(n).getContentText().toString());
        assertEquals("gd_channel_01", n.getChannelId());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/explore-area", tap.getStringExtra("link"));
        Utils.saveSharePersistentBoolean(app, "welcomed", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppStart.run(10000, () -> AppStart.top(activity) instanceof ExploreAreaFragment);
        assertTrue(String.valueOf(AppStart.top(activity)), AppStart.top(activity) instanceof ExploreAreaFragment);
    }

    @Test
    public void silentPushPostsNothingAndAWebLinkCarriesItsUrl() {
        assertNull(send("silentPushType", "DigitalKey", "messageBody", "keys"));

        Intent tap = shadowOf(send("to", "/go-to-website?url=https://example.org/spa", "gatedLink", "true").contentIntent).getSavedIntent();
        assertEquals("/go-to-website", tap.getStringExtra("link"));
        assertEquals("https://example.org/spa", tap.getStringExtra("url"));
        assertTrue(tap.getBooleanExtra("gatedLink", false));
    }
}
