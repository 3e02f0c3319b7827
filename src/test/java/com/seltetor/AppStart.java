package com.seltetor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;
import com.seltetor.config.AppConfig;
import com.seltetor.fragments.MainActivity;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.seltetor.google.gcm.GcmManager;
import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.managers.Geofence.GeofenceService;
import com.seltetor.managers.DigitalKeys.AssaAbloy.AssaReaderStandIn;
import com.seltetor.managers.DigitalKeys.Dormakaba.DormakabaReaderStandIn;
import com.seltetor.managers.DigitalKeys.Onity.OnityLockStandIn;
import com.seltetor.managers.DigitalKeys.Salto.SaltoLockStandIn;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.models.MenuItem;
import com.seltetor.stubbackend.StubBackend;
import com.seltetor.utils.GeofenceUtils;
import com.seltetor.utils.Utils;
import com.telmerex.mobile.sdk.GattStack;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.SdkException;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The start (the host's part): starts stubs' StubBackend, points the app's ApiBaseUrl setting at it, then the real
 * GDApplication and MainActivity under Robolectric; opens the screen of a link target through MainActivity's own
 * navigation (the deep-link extra "link" that toScreen reads; a target toScreen has no branch for goes through
 * navigate(MenuItem) as a tile tap does), runs the main looper until the replies are in, prints the screen's texts
 * and writes target/screen-&lt;link&gt;.png (a plain picture: view bounds and texts). Not a *Test: run it alone with
 *   mvn -o -B test -Dtest=AppStart -Dlink=/home [-Duser=ann.lee@mail.example -Dpassword=harbour1] [-Dfirst=true]
 * (-Dfirst=true: a first start, which shows the welcome pages; -Duser: logs in on the /login screen first;
 * -Dlast=NAME -Dconfirmation=NUMBER: fills the reservation lookup form the link opens and continues;
 * -Dtap=STEP,STEP...: then taps the view showing TEXT or with that id name, e.g. the menu's Register or
 * forgot_password_link (NAME*N: N quick taps), or types into a field: id=text, id=@code for the code last sent to the guest;
 * -Dvendor=NAME: the stand-in backend serves that lock vendor, see StubBackend; -DforceUpdate=VERSION: the stand-in
 * asks the app to update to VERSION; -Dmulti=true: the multi-property app (IsMultiPropertyMobileApp);
 * -Ddata=URI: MainActivity starts with the ACTION_VIEW intent of a custom-scheme or universal link;
 * -Dpush=LINK [-Dtitle=TEXT -Dbody=TEXT]: a push message, its notification tapped; -Dgeofence=ID: the phone enters that geofence region).
 * After the steps it prints the activities the app started (share sheet, dialer, browser, maps) and the last toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {AssaReaderStandIn.class, GattStack.class}) // device-side stand-ins: ASSA ABLOY's reader (and the other locks' GATT); GattStack: the phone's BLE stack where the shadow has no answer
public class AppStart {

    public static StubBackend backend;
    public static ActivityController<MainActivity> controller;
    private static final List<String> START_TAGS = Arrays.asList("Home", "Welcome"); // MainActivity's start screens

    /** Runs before Robolectric creates GDApplication for the test, so its first fetches reach the stub already. */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = StubBackend.start(0);
        Utils.getProperties().setProperty("ApiBaseUrl", backend.getUrl());
        vendorHost();
    }

    /** The host's part for the served lock vendor (-Dvendor): what the phone and its OS give the vendor's SDK. */
    private static void vendorHost() throws Exception {
        switch (System.getProperty("vendor", "")) {
            case "AssaAbloy": // the phone's Android keystore, and the SDK's server setting pointed at the key server stand-in
                androidkeystore.AndroidKeyStoreProvider.install();
                System.setProperty("mobilekeys.endpoint.url", backend.assa().getUrl());
                assaReader();
                break;
            case "Onity": // the phone trusts the key server's certificate; Android's providers include Bouncy Castle's ciphers
                javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(backend.onity().sslContext().getSocketFactory());
                java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
                onityLock(backend.onity().environmentKey());
                break;
            case "Dormakaba": // the OS trusts the Telmerex backend stand-in's certificate (its trust store)
                System.setProperty("javax.net.ssl.trustStore", backend.telmerex().writeTrustStore(File.createTempFile("telmerex", ".jks")).getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
                dormakabaReader(backend.telmerexProject());
                break;
            case "Salto": // the OS binds the SDK's JustinBleService; Room 412's lock near the phone (a device: SaltoLockStandIn)
                AssaReaderStandIn.devices.put(SaltoLockStandIn.ADDRESS, new SaltoLockStandIn(backend, SaltoLockStandIn.LOCK_NUMBER));
                device = AppStart::saltoHost;
                break;
        }
    }

    private static Application saltoBound; // the app the OS bound JustinBleService for (Robolectric binds a null binder unless told the service)

    /** Salto's host part each turn: JustinBleService ready for the app's bindService, as the OS binds it; the lock answers the phone's scans. */
    private static void saltoHost() {
        Application app = RuntimeEnvironment.getApplication();
        if (saltoBound != app) {
            saltoBound = app;
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JustinBleService.class),
                    Robolectric.buildService(JustinBleService.class).create().get().onBind(new Intent(app, JustinBleService.class)));
        }
        SaltoLockStandIn.answerScans();
    }

    /**
     * Dormakaba's door reader near the phone (a device: DormakabaReaderStandIn) answering its scans as the loop runs: a reader
     * of this project (the hotel's: StubBackend.telmerexProject) with the read-only key the Telmerex backend issued to its site.
     */
    public static DormakabaReaderStandIn dormakabaReader(long project) {
        DormakabaReaderStandIn reader = new DormakabaReaderStandIn(project, backend.telmerex().siteKeys(project)[0]);
        device = reader::answerScans;
        return reader;
    }

    /** ASSA ABLOY's lock reader near the phone (a device: AssaReaderStandIn); it answers the phone's scans as the loop runs. */
    private static void assaReader() {
        device = AssaReaderStandIn::answerScans;
    }

    /** The Onity lock of the guest's room (412, the reservation's DoorLockNumber) near the phone, provisioned in this key environment (null: none in range). */
    public static void onityLock(java.security.KeyPair environment) throws Exception {
        AssaReaderStandIn.devices.remove("00:11:22:33:44:77");
        device = environment == null ? null : new OnityLockStandIn("00:11:22:33:44:77", 412, environment)::answerScans;
    }

    public static Runnable device; // a vendor's device near the phone, given each turn of the loop (a test may take it away)
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /**
     * The OS's part in each turn of the loop: Robolectric only records startService / stopService, so this creates and
     * starts each service the app started (once created, a start only delivers the intent) and destroys each it stopped.
     */
    @SuppressWarnings("unchecked")
    private static void host() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<Service>) ReflectionHelpers.loadClass(AppStart.class.getClassLoader(), name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (device != null) device.run();
    }

    /**
     * The host's part once the app has started the served vendor's SDK: the Telmerex SDK pins its vendor's certificates,
     * a setting of the SDK (as in its example) that the host turns off for the stand-in.
     */
    public static void vendorSdkHost() throws Exception {
        if (!"Dormakaba".equals(System.getProperty("vendor"))) return;
        TelmerexMobileSdkManager sdk = SdkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        run(10000, () -> {
            try {
                return sdk.isStarted();
            } catch (SdkException e) {
                return false;
            }
        });
        sdk.setCertificatePinningActive(false);
    }

    @AfterClass
    public static void stopBackend() {
        // leave the app as the other tests expect it: single-property, its own client
        Utils.getProperties().setProperty("IsMultiPropertyMobileApp", "false");
        AppConfig.getInstance().setClientName(Utils.getProperties().getProperty("MainClientName"));
        device = null; // and no vendor's device near the phone
        AssaReaderStandIn.devices.clear();
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        String link = System.getProperty("link", "/home");
        // push messages on, as the settings' notification switch leaves them (the message centre and its badge need it)
        Utils.saveSharePersistentBoolean(RuntimeEnvironment.getApplication(), "NOTIFICATION", true);
        // the phone's part: Bluetooth LE on and allowed, as the digital-key screens ask (-Dbluetooth=off: turned off)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (!"off".equals(System.getProperty("bluetooth"))) BluetoothAdapter.getDefaultAdapter().enable();
        if (System.getProperty("geofence") != null) // location "all the time", which the app's geofencing asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        boolean login = System.getProperty("user") != null;
        Utils.getProperties().setProperty("IsMultiPropertyMobileApp", String.valueOf(Boolean.getBoolean("multi")));
        // the app starts as a push or deep link starts it: with the "link" extra that toScreen reads, or a link's URI
        Intent intent = System.getProperty("data") != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("data"))) : new Intent(Intent.ACTION_MAIN);
        if (!login && System.getProperty("data") == null) intent.putExtra("link", link);
        MainActivity activity = launch(intent, !Boolean.getBoolean("first"));
        vendorSdkHost();
        if (login) {
            open(activity, "/login");
            View screen = screen(activity);
            ((EditText) screen.findViewById(R.id.email)).setText(System.getProperty("user"));
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.login).performClick();
            run(8000, () -> Utils.isMemberLogin(activity) && screen(activity) != screen);
            open(activity, link);
        } else if (!"/home".equals(link) && System.getProperty("data") == null && START_TAGS.contains(top(activity).getTag())) {
            navigate(activity, link); // a target toScreen has no branch for: as a tile tap
        }
        if (System.getProperty("push") != null) push();
        if (System.getProperty("geofence") != null) geofence(activity, Integer.getInteger("geofence"));
        if (System.getProperty("last") != null) { // a guest without an account: the lookup form's fields, then Continue
            View lookup = screen(activity);
            ((EditText) lookup.findViewById(R.id.last_name)).setText(System.getProperty("last"));
            ((EditText) lookup.findViewById(R.id.confirmation_number)).setText(System.getProperty("confirmation", ""));
            lookup.findViewById(R.id.continue_button).performClick();
            run(8000, () -> screen(activity) != lookup || ShadowDialog.getLatestDialog() != null);
            run(1500, () -> false);
        }
        if (System.getProperty("tap") != null) { // e.g. -Dlink=/login -Dtap=forgot_password_link, or a menu item: -Dtap=Register
            for (String step : System.getProperty("tap").split(",")) tap(activity, step);
        }
        loadPages(activity.getWindow().getDecorView());
        run(1500, () -> false);
        link = System.getProperty("data", System.getProperty("push", link));
        System.out.println("== " + link + " (" + (top(activity) != null ? top(activity).getClass().getSimpleName() : "-") + ")");
        for (String text : texts(activity)) System.out.println(text);
        // what the app handed to other apps or the system
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) continue; // the start's permission prompts
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("[started] " + started.toUri(0) + (inner != null ? " -> " + inner.toUri(0) : ""));
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) // Play core's own report (its update flow, e.g. for -DforceUpdate)
            if (item.tag.startsWith("PlayCore")) System.out.println("[log] " + item.tag + ": " + item.msg);
        String tap = System.getProperty("tap");
        String name = link + (tap != null ? "-" + tap.substring(tap.lastIndexOf(',') + 1) : "");
        String file = ("screen-" + name).replaceAll("[^A-Za-z0-9]+", "-");
        File png = new File("target/" + file.substring(0, Math.min(file.length(), 80)) + ".png");
        draw(activity, png);
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    /**
     * Firebase's part: hands a data message (link, title, body) to the app's messaging service, prints the notification it
     * posts, and the guest taps it: the running (singleTask) MainActivity gets the notification's intent.
     */
    private static void push() {
        Bundle data = new Bundle();
        data.putString("to", System.getProperty("push"));
        data.putString("messageTitle", System.getProperty("title", ""));
        data.putString("messageBody", System.getProperty("body", ""));
        Robolectric.buildService(GcmManager.class).create().get().onMessageReceived(new RemoteMessage(data));
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(GcmManager.NOTIFICATION_ID);
        if (n == null) throw new AssertionError("the app posted no notification");
        System.out.println("[notification] " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        run(3000, () -> false);
    }

    /**
     * Play services' part when the phone enters the geofence config's region id: the enter transition through the
     * PendingIntent the app registered its geofences with, then the phone's location (the region's centre) to the
     * location updates GeofenceService asks for. Prints what the app then sent the backend.
     */
    private static void geofence(MainActivity activity, int id) throws Exception {
        GeofenceRegion region = GeofenceUtils.getGeofenceRegions(activity).stream().filter(r -> r.getId() == id).findFirst()
                .orElseThrow(() -> new AssertionError("the app monitors no region " + id + " (a member's home screen sets them up)"));
        int before = backend.writes("/geofence/save-member-region").size();
        GeofenceManager.getInstance(activity).getPendingIntent().send(activity, 0,
                new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER));
        run(3000, () -> services.containsKey(GeofenceService.class.getName()));
        java.lang.reflect.Field callback = GeofenceService.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        Location location = new Location("fused");
        location.setLatitude(region.getCenterLatitude());
        location.setLongitude(region.getCenterLongitude());
        ((LocationCallback) callback.get(services.get(GeofenceService.class.getName()).get())).onLocationResult(LocationResult.create(List.of(location)));
        run(8000, () -> backend.writes("/geofence/save-member-region").size() > before);
        for (Map<String, String> w : backend.writes("/geofence/save-member-region").subList(before, backend.writes("/geofence/save-member-region").size()))
            System.out.println("[geofence] " + w);
    }

    /**
     * One of the guest's steps: taps the view (of an open dialog, else the window) showing this text or with this id name; "id=text" types the text into
     * that field instead, where "@code" is the code last sent to the guest (the stub's outbox, as the guest reads it).
     */
    public static void tap(MainActivity activity, String step) {
        int times = step.matches(".*\\*\\d+") ? Integer.parseInt(step.substring(step.lastIndexOf('*') + 1)) : 1; // NAME*N: N quick taps
        if (times > 1) step = step.substring(0, step.lastIndexOf('*'));
        int eq = step.indexOf('=');
        String name = eq < 0 ? step : step.substring(0, eq);
        Dialog dialog = ShadowDialog.getLatestDialog(); // an open dialog first
        View target = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), name) : null;
        if (target == null) target = find(activity.getWindow().getDecorView(), name);
        if (target == null) throw new AssertionError("nothing shows " + step + " in\n" + String.join("\n", texts(activity)));
        if (eq >= 0) {
            String text = step.substring(eq + 1);
            if ("@code".equals(text)) text = backend.writes("outbox").get(backend.writes("outbox").size() - 1).get("Code");
            ((EditText) target).setText(text);
            return;
        }
        for (int i = 0; i < times; i++) click(target);
        run(1500, () -> false);
        loadPages(activity.getWindow().getDecorView());
        run(1500, () -> false);
    }

    /** Taps a view: it or its nearest parent that takes taps (a check box toggles itself); a list row as the list's own item click. */
    public static void click(View view) {
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.hasOnClickListeners() || view instanceof android.widget.CompoundButton) {
                view.performClick();
                return;
            }
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("nothing takes the tap");
    }

    /** Starts MainActivity (with a link: the extra a push or deep link carries) and waits for the config and first screen. */
    public static MainActivity launch(boolean welcomed, String link) {
        return launch(link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_MAIN).putExtra("link", link), welcomed);
    }

    /** Starts MainActivity with this intent and waits for the config and first screen. */
    public static MainActivity launch(Intent intent, boolean welcomed) {
        // Android starts the manifest's providers (Firebase, Picasso) before the app; Robolectric starts none
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(PicassoProvider.class);
        Utils.saveSharePersistentBoolean(RuntimeEnvironment.getApplication(), "welcomed", welcomed);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        run(10000, () -> top(activity) != null);
        run(1500, () -> false);
        return activity;
    }

    /** Opens a link target as a push or deep link does (onNewIntent -> toScreen), else as a tile tap (navigate). */
    public static void open(MainActivity activity, String link) {
        Fragment before = top(activity);
        controller.newIntent(new Intent().putExtra("link", link));
        run(1000, () -> top(activity) != before);
        if (top(activity) == before && !"/home".equals(link)) navigate(activity, link);
        run(1500, () -> false);
    }

    /** Opens a link target as a tile tap does (MainActivity.navigate with an item of that target). */
    public static void navigate(MainActivity activity, String link) {
        MenuItem item = new MenuItem();
        item.setLinkTarget(link);
        activity.navigate(item);
        run(1500, () -> false);
    }

    /** Runs the main looper until the condition holds (replies come in on the HTTP threads) or maxMillis pass. */
    public static void run(int maxMillis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + maxMillis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // runs due frames (layout) and posts
            host();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    public static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public static View screen(MainActivity activity) {
        Fragment top = top(activity);
        return top != null ? top.getView() : null;
    }

    /** The window's shown texts: TextViews / Buttons (EditText: its text or hint), then an open dialog's. */
    public static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView && page((WebView) view) != null) texts.add("[web] " + page((WebView) view));
        if (view instanceof TextView) {
            String text = text((TextView) view);
            if (!text.isEmpty()) texts.add((view instanceof Button ? "[" + text + "]" : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static String text(TextView view) {
        CharSequence text = view.getText();
        if ((text == null || text.length() == 0) && view instanceof EditText) {
            // an empty field shows its hint; a field or button the layout gives no words is named by its id
            return "(" + (view.getHint() != null ? view.getHint() : idName(view)) + ")";
        }
        if ((text == null || text.length() == 0) && view instanceof Button) return idName(view);
        // icon-font glyphs (private use area) are not text
        return text == null ? "" : text.toString().replaceAll("[\\uE000-\\uF8FF]", "").trim();
    }

    /** A web view's page: its address, or the HTML it was given. */
    private static String page(WebView view) {
        ShadowWebView web = shadowOf(view);
        return web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
                : web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : null;
    }

    private static final Map<WebView, String> FINISHED = new WeakHashMap<>();

    /** The phone's part for web pages, which Robolectric does not load: each newly given page starts and finishes. */
    public static void loadPages(View view) {
        if (view instanceof WebView && page((WebView) view) != null && shadowOf((WebView) view).getWebViewClient() != null
                && !page((WebView) view).equals(FINISHED.put((WebView) view, page((WebView) view)))) {
            shadowOf((WebView) view).getWebViewClient().onPageStarted((WebView) view, page((WebView) view), null);
            shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, page((WebView) view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) loadPages(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The shown view showing this text, or with this id name, in the tree of root. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || (view.getId() > 0 && text.equals(idName(view)))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException e) { // an id made in code
            return "";
        }
    }

    /** A plain stand-in picture: each shown view's bounds as a rectangle and its text at its place. */
    private static void draw(MainActivity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // as tall as the lowest shown view, since views laid out below the window are shown too
        BufferedImage image = new BufferedImage(Math.max(root.getWidth(), 1), Math.min(Math.max(bottom(root), 1), 8000), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(g.getFont().deriveFont(22f));
        paint(root, g);
        g.dispose();
        png.getParentFile().mkdirs();
        ImageIO.write(image, "png", png);
    }

    private static int bottom(View view) {
        if (view.getVisibility() != View.VISIBLE) return 0;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int bottom = at[1] + view.getHeight();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) bottom = Math.max(bottom, bottom(((ViewGroup) view).getChildAt(i)));
        }
        return bottom;
    }

    private static void paint(View view, Graphics2D g) {
        if (view.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        g.setColor(new Color(0xB0B0B0));
        if (view.getWidth() > 0 && view.getHeight() > 0) g.drawRect(at[0], at[1], view.getWidth() - 1, view.getHeight() - 1);
        if (view instanceof TextView) {
            g.setColor(view instanceof Button ? new Color(0x1F3A5F) : Color.BLACK);
            g.drawString(text((TextView) view), at[0] + 4, at[1] + Math.min(view.getHeight() - 4, 26));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) paint(((ViewGroup) view).getChildAt(i), g);
        }
    }
}
