package com.seltetor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.models.Analytics.ScreenUsageComponent;
import com.seltetor.models.Analytics.SurveyInfo;
import com.seltetor.models.CallResult;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.DeviceToken;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceRegistration;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceValidation;
import com.seltetor.models.DigitalKeys.DigitalKeyReconcileResponse;
import com.seltetor.models.EmailParameters;
import com.seltetor.models.FolioChargesResult;
import com.seltetor.models.Geofence.GeofenceConfig;
import com.seltetor.models.GetReservationLookupsResult;
import com.seltetor.models.ListingItem;
import com.seltetor.models.MemberDetail;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Message;
import com.seltetor.models.MessageResult;
import com.seltetor.models.MultiHomeMenuConfig;
import com.seltetor.models.MultiProperty;
import com.seltetor.models.MultiPropertyCategory;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationResult;
import com.seltetor.models.Weather;
import com.seltetor.models.Widgets.BottomSheetConfig;
import com.seltetor.models.Widgets.QuickLinksConfig;
import com.seltetor.stubbackend.StubBackend;
import com.seltetor.utils.Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The app's API classes reach stubs/backend (its URL set as ApiBaseUrl) and hand their callers the parsed models. */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {

    private static StubBackend backend;
    private Context context;

    /** What an API call handed to its callback. */
    private static class Calls extends DefaultHttpCallback {
        final List<ModelResult> results = new ArrayList<>();
        int failureStatus = -1;
        String failureBody;

        @Override
        public void onSuccess(ModelResult result) {
            results.add(result);
        }

        @Override
        public void onFailure(int statusCode, String errorString) {
            failureStatus = statusCode;
            failureBody = errorString;
        }

        Object obj() {
            assertEquals("one reply, no failure (" + failureStatus + " " + failureBody + ")", 1, results.size());
            return results.get(0).getObj();
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = StubBackend.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void pointAppAtBackend() {
        Utils.getProperties().setProperty("ApiBaseUrl", backend.getUrl());
        context = RuntimeEnvironment.getApplication();
    }

    /** Makes the request and runs the main looper until the callback has been called {@code count} times (or maxMillis). */
    private Calls call(int count, int maxMillis, Consumer<HttpCallback> request) throws InterruptedException {
        Calls calls = new Calls();
        request.accept(calls);
        for (int i = 0; i < maxMillis / 10 && calls.results.size() + (calls.failureStatus >= 0 ? 1 : 0) < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return calls;
    }

    private Calls call(Consumer<HttpCallback> request) throws InterruptedException {
        return call(1, 10000, request);
    }

    private MemberInfo login(String email, String password) throws InterruptedException {
        MemberInfo member = (MemberInfo) call(cb -> new MembersAPI(context).login(email, password, cb)).obj();
        Utils.saveMember(context, member);
        return member;
    }

    @Test
    public void loginChecksPasswordAndLogoutEndsTheSession() throws Exception {
        Calls wrong = call(cb -> new MembersAPI(context).login("ann.lee@mail.example", "wrong", cb));
        assertEquals(401, wrong.failureStatus);
        assertEquals("The email or password is incorrect.", new Gson().fromJson(wrong.failureBody, MemberInfo.class).getUserMessage());

        MemberInfo member = login("ann.lee@mail.example", "harbour1");
        assertEquals("MREF-1001", member.getMemberReference());
        MemberDetail detail = (MemberDetail) call(cb -> new MembersAPI(context).memberDetails(member.getMemberToken(), true, cb)).obj();
        assertEquals("Gold", detail.getMemberLoyaltyLevel());

        assertTrue(((CallResult) call(cb -> new MembersAPI(context).logout(member.getMemberToken(), cb)).obj()).isSuccess());
        assertEquals(401, call(cb -> new MembersAPI(context).memberDetails(member.getMemberToken(), cb)).failureStatus);
    }

    @Test
    public void reservationLookupMatchesLastNameAndConfirmationNumber() throws Exception {
        assertEquals(404, call(cb -> new ReservationsAPI(context).reservationRetrieval("Patel", "48213", "", cb)).failureStatus);

        ReservationDetail detail = (ReservationDetail) call(cb -> new ReservationsAPI(context).reservationRetrieval("lee", "48213", "", cb)).obj();
        assertEquals("Ann", detail.getFirstName());
        assertEquals("412", detail.getRoomNumber());

        new ReservationsAPI(context).reservationLookupSave(detail);
        for (int i = 0; i < 500 && backend.writes("/reservations/reservation-lookup-save").isEmpty(); i++) Thread.sleep(10);
        GetReservationLookupsResult lookups = (GetReservationLookupsResult) call(cb -> new ReservationsAPI(context).reservationLookupsRetrieval(cb)).obj();
        assertEquals("48213", lookups.getReservationLookups().get(0).getConfirmationNumber());
    }

    @Test
    public void memberReservationsNeedAValidToken() throws Exception {
        assertEquals(401, call(cb -> new ReservationsAPI(context).reservationList("MT-unknown", "", "", cb)).failureStatus);

        MemberInfo member = login("ann.lee@mail.example", "harbour1");
        ReservationResult result = (ReservationResult) call(cb -> new ReservationsAPI(context).reservationList(member.getMemberToken(), "", "", cb)).obj();
        assertEquals(2, result.getReservations().size());

        BottomSheetConfig sheet = (BottomSheetConfig) call(cb -> new WidgetsAPI(context).getBottomSheetConfig(null, cb, false)).obj();
        assertEquals("Harbour King #48213", sheet.getBottomSheetItems().get(0).getTitle());
    }

    @Test
    public void messageCenterKeepsReadAndDeletedStatePerDevice() throws Exception {
        DeviceToken token = (DeviceToken) call(cb -> new DeviceTokenAPI(context).deviceToken(cb, null, "reg-1")).obj();
        Utils.saveSharePersistent(context, "DEVICE_TOKEN", token.getDeviceToken());
        assertTrue(((CallResult) call(cb -> new DeviceTokenAPI(context).updateToken(cb, null, "reg-2")).obj()).isSuccess());

        List<Message> messages = ((MessageResult) call(cb -> new NotificationAPI(context).getNotificationsList(cb)).obj()).getMessages();
        assertEquals(2, messages.size());
        assertFalse(messages.get(0).getIsRead());
        messages.get(0).setIsRead(true);
        call(cb -> new NotificationAPI(context).updateNotification(messages.get(0), cb)).obj();
        call(cb -> new NotificationAPI(context).deleteNotification(messages.get(1).getMessageGuid(), cb)).obj();

        List<Message> after = ((MessageResult) call(cb -> new NotificationAPI(context).getNotificationsList(cb)).obj()).getMessages();
        assertEquals(1, after.size());
        assertTrue(after.get(0).getIsRead());
    }

    @Test
    public void executeWithCacheDeliversCachedCopyThenOnlyAChangedReply() throws Exception {
        Calls first = call(cb -> new PropertyAPI(context).dataBasicWithCache(cb));
        assertEquals("Seltetor Harbour Hotel", ((PropertyBasicInfo) first.obj()).getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the reply is cached after 1 s
        File[] cached = context.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("propertydatabasic"));
        assertEquals(1, cached.length);
        Files.write(cached[0].toPath(), "{\"Name\":\"Old name\"}".getBytes(StandardCharsets.UTF_8));

        Calls changed = call(2, 10000, cb -> new PropertyAPI(context).dataBasicWithCache(cb));
        assertEquals("Old name", ((PropertyBasicInfo) changed.results.get(0).getObj()).getName());
        assertEquals("Seltetor Harbour Hotel", ((PropertyBasicInfo) changed.results.get(1).getObj()).getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Calls unchanged = call(2, 1500, cb -> new PropertyAPI(context).dataBasicWithCache(cb)); // the reply comes in well within 1.5 s
        assertEquals(1, unchanged.results.size());
        assertEquals("Seltetor Harbour Hotel", ((PropertyBasicInfo) unchanged.results.get(0).getObj()).getName());
    }

    @Test
    public void contentCallsReturnTheirModels() throws Exception {
        List<?> dining = call(cb -> new PageContentAPI(context).localInfoListingData(ListingItem.LISTING_TYPE_DINING, 1, cb)).results.get(0).getList();
        assertEquals(2, dining.size());
        assertEquals("Harbour Grill", ((ListingItem) dining.get(0)).getName());
        assertNull(((CustomPageContent) call(cb -> new PageContentAPI(context).customPageContent(5, null, cb)).obj()).getFeedContent());

        assertEquals("68", ((Weather) call(cb -> new WeatherAPI(context).weather(cb)).obj()).getTemperature());
        assertEquals(2, ((QuickLinksConfig) call(cb -> new WidgetsAPI(context).getQuickLinksConfig(3, cb)).obj()).getQuickLinkItems().size());
        assertEquals(2, ((MultiHomeMenuConfig) call(cb -> new MultiAppComponentsAPI(context).homeMenuItems(cb, true)).obj()).getBackgroundImages().size());

        Calls share = call(cb -> new ShareAPI(context).getShareData("All", "UnitTypes", 1, 0, cb));
        assertEquals("Harbour King at Seltetor Harbour Hotel", share.results.get(0).getMap().get("Email").getSubject());
    }

    @Test
    public void multiPropertyCallsFilterAndSortProperties() throws Exception {
        MultiPropertyCategory categories = (MultiPropertyCategory) call(cb -> new MultiPropertyCategoriesAPI(context).categories(0, cb)).obj();
        assertEquals(2, categories.getCategories().get(0).getSubCategories().size());

        // from Kennebunkport the Lighthouse Inn comes first
        MultiProperty near = (MultiProperty) call(cb -> new MultiPropertyCategoriesAPI(context).properties(0, 43.36, -70.48, "", cb)).obj();
        assertEquals("Seltetor Lighthouse Inn", near.getProperties().get(0).getName());
        MultiProperty found = (MultiProperty) call(cb -> new MultiPropertyCategoriesAPI(context).properties(2, 0, 0, "harbour", cb)).obj();
        assertEquals(1, found.getProperties().size());
    }

    @Test
    public void digitalKeyIsIssuedToAValidatedDeviceAndRevokedWithIt() throws Exception {
        Utils.saveSharePersistent(context, "DEVICE_TOKEN", "dev-test");
        DigitalKeysAPI api = new DigitalKeysAPI(context);
        assertTrue(((DigitalKeyDeviceRegistration) call(cb -> api.registerDevice(cb)).obj()).getSuccess());
        assertFalse(((DigitalKeyCreateResponse) call(cb -> api.createDigitalKey("48213", "", "", "", cb)).obj()).getKeyCreated());

        assertTrue(((DigitalKeyDeviceValidation) call(cb -> api.sendDeviceValidation("48213", "Lee", "Email", 1, "", "ann.lee@mail.example", cb)).obj()).getSuccess());
        assertFalse(((DigitalKeyDeviceValidation) call(cb -> api.confirmDeviceValidation("48213", "wrong", "", "", cb)).obj()).getSuccess());
        List<java.util.Map<String, String>> sent = backend.writes("outbox");
        String code = sent.get(sent.size() - 1).get("Code");
        assertTrue(((DigitalKeyDeviceValidation) call(cb -> api.confirmDeviceValidation("48213", code, "", "", cb)).obj()).getSuccess());

        DigitalKeyCreateResponse key = (DigitalKeyCreateResponse) call(cb -> api.createDigitalKey("48213", "", "", "", cb)).obj();
        assertTrue(key.getKeyCreated());
        assertEquals("412", key.getRoomNumbersForDevice());
        call(cb -> api.deleteDeviceForReservation("48213", "dev-test", cb));
        assertTrue(((DigitalKeyReconcileResponse) call(cb -> api.reconcileDigitalKeys("48213", "", key.getKeyReference(), "", cb)).obj()).isRevoked());
    }

    @Test
    public void configFolioEmailGeofenceAndAnalyticsCallsReturnTheirModels() throws Exception {
        assertEquals("Seltetor Harbour Hotel", ((SingleAppConfig) call(cb -> new AppConfigAPI(context).SingleAppConfig(cb)).obj()).getHotelName());
        for (Object item : call(cb -> new AppComponentsAPI(context).settingsItems(false, cb)).results.get(0).getList())
            assertFalse("/logout".equals(((MenuItem) item).getLinkTarget()));

        assertEquals(404, call(cb -> new FolioChargesAPI(context).getFolioCharges("48213", "Patel", cb)).failureStatus);
        assertEquals(3, ((FolioChargesResult) call(cb -> new FolioChargesAPI(context).getFolioCharges("48213", "Lee", cb)).obj()).getFolioCharges().size());

        EmailParameters email = new EmailParameters();
        email.setEmailType(EmailApi.EMAIL_TYPE_CONTACT_US);
        email.setEmailAddress("guest@mail.example");
        assertTrue(((EmailApi.EmailResponse) call(cb -> new EmailApi(context).sendEmail(email, cb)).obj()).isSuccess());
        assertEquals("guest@mail.example", backend.writes("/email").get(0).get("EmailAddress"));

        assertEquals(2, ((GeofenceConfig) call(cb -> new GeofenceAPI(context).getGeofenceConfig(cb)).obj()).getRegions().length);
        assertNotNull((SurveyInfo) call(cb -> new AppAnalyticsAPI(context).screenUsageSave(ScreenUsageComponent.ScreenUsageComponentDigitalKeySuccess, cb)).obj());
    }
}
