/*
 * Static helpers shared across the app: persisting member, reservation, digital-key, location and
 * permission state; applying screen and video background settings to views; and small device,
 * keyboard, network and navigation tasks. Much of the storage goes through the SharePersistent
 * singleton. Reservation lookups, permission flags and the encrypted member cookies use the
 * activity's private preferences instead, so those calls need a MainActivity, often reached
 * through MainActivity.mainActivityInstance. Login state is derived rather than stored: a
 * non-blank TOKEN means a member login, and otherwise a stored confirmation number plus last name
 * means a reservation-lookup login. The only static state held here is the lazily loaded
 * Properties cache.
 */
package com.seltetor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.biometric.BiometricManager;

import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.models.Analytics.ScreenUsageComponent;
import com.seltetor.models.Analytics.SurveyInfo;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.HomeScreenLayout;
import com.seltetor.models.LoginType;
import com.seltetor.models.MemberCookie;
import com.seltetor.models.MemberDetail;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.AppAnalyticsAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Utils {

    /**
     * Cache for config.properties, set only after a load succeeds in getProperties. It stays null
     * after a failed load, so the next call tries again.
     */
    private static Properties properties = null;

    /**
     * Opens the URL with ACTION_VIEW so the system picks a handler; null or empty URLs are
     * ignored. startActivity throws if no app can handle the URI, and a non-Activity context would
     * also need FLAG_ACTIVITY_NEW_TASK, which is not set here.
     */
    public static void goToWebsite(Context context, String url) {
        if (StringUtils.isEmpty(url))
            return;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Hides the keyboard for whichever view currently has focus. With nothing focused there is no
     * window token to pass, so the call is skipped.
     */
    public static void hideSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Toggles the keyboard from a posted message rather than directly, so the toggle runs after
     * the work already queued on the calling thread. The no-argument Handler binds to the calling
     * thread's Looper, so this must be called from a thread that has one, such as the main thread.
     */
    public static void toggleSoftInput(final Context context) {
        Handler handler = new Handler() {
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        InputMethodManager i = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Show flags are 0 and the hide flag is HIDE_NOT_ALWAYS, so if this toggle
                        // hides the keyboard it leaves one the user opened explicitly in place.
                        i.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        break;
                }
            }
        };
        handler.sendEmptyMessage(0);
    }

    public static void showSoftInput(Context context, EditText editText) {
        InputMethodManager i = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        i.showSoftInputFromInputMethod(editText.getWindowToken(), 0);
    }

    /**
     * Unlike the Activity overload, the token comes from the given view, so the view must be
     * attached to a window for the call to have any effect.
     */
    public static void hideSoftInput(Context context, View view) {
        InputMethodManager i = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        i.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs the same check as isNetworkAvailableWithoutPrompt but also shows a short toast when
     * offline, so use it only where a visible message is wanted.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (isNetworkAvailableWithoutPrompt(context)) {
            return true;
        } else {
            Toast.makeText(context, "The Internet is not access.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Returns true as soon as any network known to the ConnectivityManager reports CONNECTED. A
     * missing service or a null array both count as offline. The service is looked up through the
     * application context.
     */
    public static boolean isNetworkAvailableWithoutPrompt(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Both login checks derive from activeLoginType, so they can never both be true at once.
     */
    public static boolean isMemberLogin(Context context) {
        return activeLoginType(context) == LoginType.Member;
    }

    public static boolean isReservationLookupLogin(Context context) {
        return activeLoginType(context) == LoginType.ReservationLookup;
    }

    /**
     * Decides the login type with a fixed priority: a non-blank TOKEN wins, so a member login
     * hides any stored reservation lookup. Only when there is no token is the reservation read,
     * and the context is then cast to MainActivity, so callers without a token must pass a
     * MainActivity. A lookup counts only if both the confirmation number and the last name are
     * non-empty. For example, a stored confirmation number with an empty last name yields Unknown.
     */
    public static LoginType activeLoginType(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        String token = sp.get(context, "TOKEN");
        if (!StringUtils.isBlank(token)) {
            return LoginType.Member;
        }
        ReservationLookupData data = GetExistingReservationLookup((MainActivity) context);
        if (data != null && !data.getConfirmationNumber().isEmpty() && data.getLastName() != null && !data.getLastName().isEmpty()) {
            return LoginType.ReservationLookup;
        }
        return LoginType.Unknown;
    }

    /**
     * Builds a MemberInfo from the keys written by saveMember and saveMemberDetails. The nested
     * MemberDetail reads FIRST_NAME and LAST_NAME again, so it matches the top-level names read in
     * the same call. Cookies come from the encrypted store, not from SharePersistent.
     */
    public static MemberInfo getMember(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        MemberInfo ret = new MemberInfo();
        ret.setMemberEmail(sp.get(context, "EMIAL"));
        ret.setMemberName(sp.get(context, "USER_NAME"));
        ret.setMemberFirstName(sp.get(context, "FIRST_NAME"));
        ret.setMemberLastName(sp.get(context, "LAST_NAME"));
        ret.setMemberToken(sp.get(context, "TOKEN"));
        ret.setMemberPortalLink(sp.get(context, "MEMBER_PORTAL_LINK"));
        ret.setMemberBookingLink(sp.get(context, "MEMBER_BOOKING_LINK"));
        ret.setMemberReference(sp.get(context, "MEMBER_REFERENCE"));
        ret.setMemberAuthToken(sp.get(context, "MEMBER_AUTH_TOKEN"));
        ret.setMemberAuthTokenExpiration(sp.get(context, "MEMBER_AUTH_TOKEN_EXPIRATION"));
        ret.setMemberDetail(new MemberDetail(sp.get(context, "FIRST_NAME"), sp.get(context, "LAST_NAME"), sp.get(context, "LOYALTY_LEVEL"), sp.get(context, "LOYALTY_AMOUNT"), sp.get(context, "EDIT_LINK")));
        // getMemberCookies reads through MainActivity.mainActivityInstance, not the passed
        // context. If that instance is unset, the failure is caught and the member gets an empty
        // cookie list.
        ret.setMemberCookies(getMemberCookies());
        ret.setNonMemberAccount(sp.getBoolean(context, "NON_MEMBER_ACCOUNT"));
        ret.setMemberPhotoUrl(sp.get(context, "MEMBER_PHOTO_URL"));
        ret.setDemoMember(sp.getBoolean(context, "DEMO_MEMBER"));
        ret.setMemberExternalId(sp.get(context, "MEMBER_EXTERNAL_ID"));
        return ret;
    }

    /**
     * Writes each member field under the key getMember reads. It also writes
     * LAST_LOGGED_IN_MEMBER_REFERENCE, which clearMember does not remove, and MEMBER_IDENTITY as
     * the enum constant's name. The cookies are saved last, so an exception from an earlier line,
     * such as a null identity, stops them from being stored.
     */
    public static void saveMember(Context context, MemberInfo member) {
        SharePersistent sp = SharePersistent.getInstance();
        sp.put(context, "TOKEN", member.getMemberToken());
        sp.put(context, "USER_NAME", member.getMemberName());
        sp.put(context, "FIRST_NAME", member.getMemberFirstName());
        sp.put(context, "LAST_NAME", member.getMemberLastName());
        sp.put(context, "EMIAL", member.getMemberEmail());
        sp.put(context, "MEMBER_PORTAL_LINK", member.getMemberPortalLink());
        sp.put(context, "MEMBER_BOOKING_LINK", member.getMemberBookingLink());
        sp.put(context, "MEMBER_MESSAGE_CENTER_LINK", member.getMemberMessageCenterLink());
        sp.put(context, "MEMBER_REFERENCE", member.getMemberReference());
        sp.put(context, "MEMBER_AUTH_TOKEN", member.getMemberAuthToken());
        sp.put(context, "MEMBER_AUTH_TOKEN_EXPIRATION", member.getMemberAuthTokenExpiration());
        sp.put(context, "LAST_LOGGED_IN_MEMBER_REFERENCE", member.getMemberReference());
        sp.putBoolean(context, "NON_MEMBER_ACCOUNT", member.isNonMemberAccount());
        sp.put(context, "MEMBER_PHOTO_URL", member.getMemberPhotoUrl());
        sp.putBoolean(context, "DEMO_MEMBER", member.isDemoMember());
        sp.put(context, "MEMBER_EXTERNAL_ID", member.getMemberExternalId());
        sp.put(context, "MEMBER_IDENTITY", member.LoggedInMemberIdentity().name());
        saveMemberCookies(member.getMemberCookies());
    }

    /**
     * Updates only the profile and loyalty keys that getMember folds into its MemberDetail. The
     * token and the other login keys are left untouched.
     */
    public static void saveMemberDetails(Context context, MemberDetail memberDetail) {
        SharePersistent sp = SharePersistent.getInstance();
        sp.put(context, "FIRST_NAME", memberDetail.getMemberFirstName());
        sp.put(context, "LAST_NAME", memberDetail.getMemberLastName());
        sp.put(context, "LOYALTY_LEVEL", memberDetail.getMemberLoyaltyLevel());
        sp.put(context, "LOYALTY_AMOUNT", memberDetail.getMemberLoyaltyAmount());
        sp.put(context, "EDIT_LINK", memberDetail.getMemberEditLink());
    }

    /**
     * Serializes the cookie list to JSON and encrypts it with an AES/CBC key held in the Android
     * Keystore under MEMBER_COOKIES_KEYSTORE, creating that key on first use. The ciphertext and
     * its IV are stored Base64-encoded in MainActivity's private preferences, and getMemberCookies
     * needs both to decrypt. Any failure, including an unset mainActivityInstance, is caught and
     * leaves the previously stored values as they were.
     */
    public static void saveMemberCookies(List<MemberCookie> memberCookies) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(memberCookies);

            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            SecretKey secretKey;
            // Reusing the existing key keeps ciphertext from earlier saves readable by
            // getMemberCookies.
            if (keyStore.containsAlias("MEMBER_COOKIES_KEYSTORE")) {
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry("MEMBER_COOKIES_KEYSTORE", null);
                secretKey = secretKeyEntry.getSecretKey();
            }
            else {
                final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(
                        new KeyGenParameterSpec.Builder("MEMBER_COOKIES_KEYSTORE",
                                KeyProperties.PURPOSE_ENCRYPT |
                                        KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .build());
                secretKey = keyGenerator.generateKey();
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // No IV is passed, so the cipher generates a fresh random one for each save. It must
            // be read back with getIV() and stored, because decryption fails without the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] cipherText = cipher.doFinal(json.getBytes());
            String encryptedCookies = Base64.encodeToString(cipherText, Base64.DEFAULT);

            // Uses the same preferences file that getMemberCookies reads. getPreferences is scoped
            // to the activity class, so both sides must go through MainActivity.
            SharedPreferences sharedPref = MainActivity.mainActivityInstance.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("MEMBER_COOKIES", encryptedCookies);
            editor.putString("MEMBER_COOKIES_ENCRYPTION_IV", Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
            // Ciphertext and IV are written in one edit, so they are replaced together. commit()
            // blocks until the write finishes.
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Reverses saveMemberCookies: it loads the Keystore key, Base64-decodes the stored IV and
     * ciphertext, decrypts them, and parses the JSON into a list. An empty list comes back when no
     * IV was ever saved, when the ciphertext is empty, or on any failure such as a missing key, a
     * mismatched IV or unparsable JSON.
     */
    public static List<MemberCookie> getMemberCookies() {
        try {
            // Get Keystore
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            final SecretKey key = (SecretKey) keyStore.getKey("MEMBER_COOKIES_KEYSTORE", null);

            // Get InitVector
            SharedPreferences sharedPref = MainActivity.mainActivityInstance.getPreferences(Context.MODE_PRIVATE);
            String encryptedCookies = sharedPref.getString("MEMBER_COOKIES", "");
            String encryptionIV = sharedPref.getString("MEMBER_COOKIES_ENCRYPTION_IV", "");
            // With no stored IV nothing has been saved, so decryption is skipped entirely.
            if (encryptionIV.length() == 0)
                return new ArrayList<>();

            byte[] iv = Base64.decode(encryptionIV, Base64.DEFAULT);
            AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
            // The stored IV is wrapped in AES AlgorithmParameters, because a CBC decrypt must be
            // initialized with the same IV that the encrypt produced.
            params.init(new IvParameterSpec(iv));

            // Decrypt
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, params);

            if (encryptedCookies != null && encryptedCookies.length() > 0) {
                byte[] cipherText = Base64.decode(encryptedCookies, Base64.DEFAULT);
                byte[] clearText = cipher.doFinal(cipherText);
                String json = new String(clearText);

                // Parse cookies
                Gson gson = new Gson();
                // The anonymous TypeToken subclass captures ArrayList<MemberCookie>, so Gson
                // builds MemberCookie objects instead of generic maps.
                Type collectionType = new TypeToken<ArrayList<MemberCookie>>() {}.getType();
                return gson.fromJson(json, collectionType);
            }
        }
        catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * Removes the member login keys so activeLoginType no longer sees a token. It then clears the
     * reservation lookup and the geofence regions, which ends in LoginType.Unknown. Both of those
     * calls cast the context to MainActivity, so a MainActivity must be passed. The encrypted
     * cookies are overwritten with an encrypted empty list rather than deleted, so
     * getMemberCookies afterwards returns an empty list.
     */
    public static void clearMember(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        sp.clear(context, "TOKEN");
        sp.clear(context, "EMIAL");
        sp.clear(context, "USER_NAME");
        sp.clear(context, "FIRST_NAME");
        sp.clear(context, "LAST_NAME");
        sp.clear(context, "MEMBER_PORTAL_LINK");
        sp.clear(context, "MEMBER_REFERENCE");
        sp.clear(context, "MEMBER_AUTH_TOKEN");
        sp.clear(context, "MEMBER_AUTH_TOKEN_EXPIRATION");
        sp.clear(context, "MEMBER_COOKIES");
        saveMemberCookies(new ArrayList<>());
        sp.clear(context, "MEMBER_PHOTO_URL");
        sp.clear(context, "MEMBER_IDENTITY");
        Utils.clearReservationLookup((MainActivity)context);
        Utils.clearGeofenceRegions(context);
    }

    /**
     * Asks the GeofenceManager singleton bound to this activity to remove its monitored regions.
     * The context must be a MainActivity.
     */
    public static void clearGeofenceRegions(Context context) {
        GeofenceManager geofenceManager = GeofenceManager.getInstance((MainActivity) context);
        geofenceManager.removeMonitoredRegions();
    }

    /**
     * Navigates to a message's link through a synthetic MenuItem; a message with no link does
     * nothing. A link in the "/go-to-website?url=" form is unwrapped, so "/go-to-website?url=X"
     * becomes "X". A gated link whose target starts with "http" is sent as custom content: the
     * address moves to customContentTargetUrl, linkTarget is emptied, and gating and the delayed
     * transition are forced on.
     */
    public static void goToMessageCenterLink(com.seltetor.models.Message message) {
        if (message.getLink() != null && message.getLink().length() != 0) {
            MenuItem item = new MenuItem();

            String url = message.getLink();
            if (message.getLink() != null && message.getLink().startsWith("/go-to-website?url=")) {
                // split takes a regex, so the question mark is escaped; index 1 holds the text
                // after the marker.
                url = message.getLink().split("/go-to-website\\?url=")[1];
            }

            item.setLinkTarget(url);
            item.setIsGated(message.getGatedLink());
            item.setDelayedTransition(message.getDelayedTransition());
            if (message.getGatedLink()
                    && url != null
                    && url.startsWith("http")) {
                item.setIsCustomContent(true);
                item.setLinkTarget("");
                item.setIsGated(true);
                item.setDelayedTransition(true);
                item.setCustomContentTargetUrl(url);
            }

            MainActivity.mainActivityInstance.navigate(item);
        }
    }

    public static String getToken(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        return sp.get(context, "TOKEN");
    }

    /**
     * These thin wrappers spare callers from fetching the SharePersistent singleton. Each typed
     * value must be read back with the matching typed getter.
     */
    public static void saveSharePersistent(Context context, String key, String value) {
        SharePersistent sp = SharePersistent.getInstance();
        sp.put(context, key, value);
    }

    public static void clearSharePersistent(Context context, String key) {
        SharePersistent sp = SharePersistent.getInstance();
        sp.clear(context, key);
    }

    public static void saveSharePersistentLong(Context context, String key, long value) {
        SharePersistent sp = SharePersistent.getInstance();
        sp.putLong(context, key, value);
    }

    public static void saveSharePersistentInt(Context context, String key, int value) {
        SharePersistent sp = SharePersistent.getInstance();
        sp.putInt(context, key, value);
    }

    public static void saveSharePersistentBoolean(Context context, String key, boolean value) {
        SharePersistent sp = SharePersistent.getInstance();
        sp.putBoolean(context, key, value);
    }

    public static void saveSharePersistentFloat(Context context, String key, float value) {
        SharePersistent sp = SharePersistent.getInstance();
        sp.putFloat(context, key, value);
    }

    /**
     * Stores the model as a JSON string under the key; read it back with getSharePersistentObject
     * and the concrete class. Serialization errors are caught, and the previous value then stays.
     */
    public static <T> void saveSharePersistentObject(Context context, String key, T model) {
        try {
            SharePersistent sp = SharePersistent.getInstance();
            final Type modelType = new TypeToken<T>() {}.getType();
            String modelJson = new Gson().toJson(model, modelType);

            sp.put(context, key, modelJson);
        } catch (Exception e) {

        }

    }

    /**
     * Works like saveSharePersistentObject but for lists and without a catch, so serialization
     * errors reach the caller. The JSON is also written to the debug log under the tag "tags
     * json".
     */
    public static <T> void saveSharePersistentList(Context context, String key, List<T> list) {
        SharePersistent sp = SharePersistent.getInstance();
        final Type modelType = new TypeToken<List<T>>() {}.getType();
        String json = new Gson().toJson(list, modelType);
        Log.d("tags json", json);

        sp.put(context, key, json);
    }

    /**
     * Keeps one reservation per confirmation number, as JSON in MainActivity's preferences, apart
     * from the single-lookup keys used by saveReservationLookup. Saving the same number again
     * overwrites the entry. apply() writes to disk asynchronously, but the new value is readable
     * at once.
     */
    public static void saveMultiAppReservationLookup(MainActivity activity, String confirmNumber, ReservationLookupData data) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(confirmNumber, new Gson().toJson(data));
        editor.apply();
    }

    /**
     * Returns null when nothing was saved for that confirmation number. A stored value that Gson
     * cannot parse makes fromJson throw out of this method.
     */
    public static ReservationLookupData getMultiAppReservationLookup(MainActivity activity, String confirmNumber) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        if (sharedPref.contains(confirmNumber)) {
            String details = sharedPref.getString(confirmNumber, "");
            ReservationLookupData existingRes = new Gson().fromJson(details, ReservationLookupData.class);
            return existingRes;
        }
        else {
            return null;
        }
    }

    public static String getSharePersistent(Context context, String key) {
        SharePersistent sp = SharePersistent.getInstance();
        return sp.get(context, key);
    }

    /**
     * Returns the stored long. If reading the key as a long throws ClassCastException, the entry
     * is deleted and 0 is returned, so later reads see whatever the store gives for a missing key.
     */
    public static Long getSharePersistentLong(Context context, String key) {
        SharePersistent sp = SharePersistent.getInstance();

        try {
            return sp.getLong(context, key);
        }
        catch (ClassCastException e) {
            // key is not of long class type
            sp.clear(context, key);
            return 0L;
        }
    }

    public static boolean getSharePersistentBoolean(Context context, String key) {
        SharePersistent sp = SharePersistent.getInstance();
        return sp.getBoolean(context, key);
    }

    public static int getSharePersistentInt(Context context, String key) {
        SharePersistent sp = SharePersistent.getInstance();
        return sp.getInt(context, key);
    }

    public static float getSharePersistentFloat(Context context, String key) {
        SharePersistent sp = SharePersistent.getInstance();
        return sp.getFloat(context, key);
    }

    /**
     * Parses the stored JSON string into the given class. It returns null on any parse error, and
     * Gson also yields null when the stored string is null or empty.
     */
    public static <T> T getSharePersistentObject(Context context, String key, Class<T> type) {
        try {
            String object = Utils.getSharePersistent(context, key);
            T obj = new GsonBuilder().create().fromJson(object, type);
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns only the language part of the default locale, for example "en"; any region is
     * dropped.
     */
    public static String getLanguage() {
        Locale current = Locale.getDefault();
        return current.getLanguage();
    }

    /**
     * Rounds the miles to two decimals. For 5000 m: multiplied by the factor gives 3.106855, times
     * 100 gives 310.6855, Math.round makes it 311, and dividing by 100 returns 3.11. The round
     * result is cast to double before the division, so the fraction is kept.
     */
    public static double getDistanceMile(double lat1, double lng1, double lat2, double lng2) {
        double distance = getDistanceMetre(lat1, lng1, lat2, lng2);
        // The conversion factor is 0.000621371
        distance = 0.000621371 * distance;
        distance = (double) Math.round(distance * 100) / 100;
        return distance;
    }

    public static double getDistanceMetre(double lat1, double lng1, double lat2, double lng2) {
        return DistanceUtils.getDistance(lat1, lng1, lat2, lng2);
    }

    /**
     * Blocks the calling thread. On interrupt it prints the stack trace and returns early without
     * rethrowing.
     */
    public static void sleep(long mis) {
        try {
            Thread.sleep(mis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole string must match: one or more word characters, dots or hyphens, an "@", more of
     * the same, then a final dot and word characters. "a.b@c-d.org" passes, while "a@b" fails for
     * lack of a dot after the "@". A null email throws from matcher. The pattern is compiled anew
     * on every call.
     */
    public static boolean validEmail(String email) {
        Pattern pattern = Pattern.compile(
                "[\\w[.-]]+@[\\w[.-]]+\\.[\\w]+");
        Matcher mc = pattern.matcher(email);
        if (mc.matches()) {
            return true;
        }
        return false;
    }

    /**
     * Loads config.properties from the classpath on first use and caches it. If loading fails, the
     * Properties object is returned without caching, possibly empty, so later calls try again. A
     * missing resource stream also lands in the catch.
     */
    public static Properties getProperties() {
        if (properties == null) {
            Properties loaded = new Properties();
            try {
                loaded.load(Utils.class.getResourceAsStream("/assets/config.properties"));
                properties = loaded;
            } catch (Exception e) {
                e.printStackTrace();
                return loaded;
            }
        }
        return properties;
    }

    /**
     *
     * @return String of versionName attribute in AndroidManifest.xml
     */
    public static String getAppVersionName(Context context) {
        // Falls back to StringUtils.EMPTY if the package lookup throws.
        String versionName = StringUtils.EMPTY;
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return versionName;
    }

    /**
     *
     * @return int of versionCode attribute in AndroidManifest.xml
     */
    public static int getAppVersionCode(Context context) {
        // Returns 0 if the package lookup throws.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Rebuilds the single reservation lookup from this activity's preferences. getPreferences
     * files are per activity class, so pass the same activity class that saved it. The
     * "confirmationNumber" key is the only presence marker, so once clearReservationLookup removes
     * it this returns null even though other fields remain. Missing fields default to empty
     * strings, 0 and false, except digitalKeyLiveCall, which defaults to true.
     */
    public static ReservationLookupData GetExistingReservationLookup(Activity activity) {
        ReservationLookupData existingRes = new ReservationLookupData();
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        if (!sharedPref.contains("confirmationNumber")) {
            return null;
        }
        existingRes.setFirstName(sharedPref.getString("firstName", ""));
        existingRes.setLastName(sharedPref.getString("lastName", ""));
        existingRes.setConfirmationNumber(sharedPref.getString("confirmationNumber", ""));
        existingRes.setDepartureDate(sharedPref.getString("departureDate", ""));
        existingRes.setArrivalDate(sharedPref.getString("arrivalDate", ""));
        existingRes.setEmail(sharedPref.getString("email", ""));
        existingRes.setPhone(sharedPref.getString("phone", ""));
        existingRes.setRoomId(sharedPref.getInt("roomId", 0));
        existingRes.setRoomNumber(sharedPref.getString("roomNumber", ""));
        existingRes.setDoorLockNumber(sharedPref.getString("doorLockNumber", ""));
        existingRes.setIsDigitalKeyAdmin(sharedPref.getBoolean("isDigitalKeyAdmin", false));
        existingRes.setDigitalKeyValidationType(sharedPref.getInt("digitalKeyValidationType", 0));
        existingRes.setDigitalKeyLiveCall(sharedPref.getBoolean("digitalKeyLiveCall", true));
        existingRes.setDisplayedRoomNumber(sharedPref.getString("displayedRoomNumber", ""));

        return existingRes;
    }

    /**
     * Writes the keys GetExistingReservationLookup reads, in one asynchronous apply(). In a hybrid
     * app the toolbar items are then rebuilt and the sliding view is switched to the
     * reservation-lookup login; non-hybrid apps skip this UI step.
     */
    public static void saveReservationLookup(MainActivity activity, ReservationLookupData reservationLookupData) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("firstName", reservationLookupData.getFirstName());
        editor.putString("lastName", reservationLookupData.getLastName());
        editor.putString("confirmationNumber", reservationLookupData.getConfirmationNumber());
        editor.putString("departureDate", reservationLookupData.getDepartureDate());
        editor.putString("arrivalDate", reservationLookupData.getArrivalDate());
        editor.putString("email", reservationLookupData.getEmail());
        editor.putString("phone", reservationLookupData.getPhone());
        editor.putInt("roomId", reservationLookupData.getRoomId());
        editor.putString("roomNumber", reservationLookupData.getRoomNumber());
        editor.putString("doorLockNumber", reservationLookupData.getDoorLockNumber());
        editor.putBoolean("isDigitalKeyAdmin", reservationLookupData.getIsDigitalKeyAdmin());
        editor.putInt("digitalKeyValidationType", reservationLookupData.getDigitalKeyValidationType());
        editor.putBoolean("digitalKeyLiveCall", reservationLookupData.getDigitalKeyLiveCall());
        editor.putString("displayedRoomNumber", reservationLookupData.getDisplayedRoomNumber());
        editor.apply();

        if (SingleAppConfig.getInstance().isHybridApp()) {
            activity.getTabMenu().getToolbarItems(activity, true);
            activity.getSlidingView().switchReservationLookupLogin();
        }
    }

    /**
     * Removing confirmationNumber is enough to end the lookup login, because
     * GetExistingReservationLookup returns null without it. lastName is removed as well, and the
     * other fields stay stored. Hybrid apps then rebuild the toolbar and switch the sliding view
     * to logout.
     */
    public static void clearReservationLookup(MainActivity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("lastName");
        editor.remove("confirmationNumber");
        editor.apply();

        if (SingleAppConfig.getInstance().isHybridApp()) {
            activity.getTabMenu().getToolbarItems(activity, true);
            activity.getSlidingView().switchReservationLookupLogout();
        }
    }

    public static ScreenConfig applyScreenSettings(MainActivity activity, View layout, String androidFragment) {
        ScreenConfig screenCfg = SingleAppConfig.getInstance().getScreenConfig();
        List<Screen> screens = SingleAppConfig.getInstance().getScreens();

        String imageUrl = "";
        double imageOpacity = 0;
        boolean hasTransparentTiles = false;
        int tilePresentation = 0;

        if (screenCfg != null) {
            if (screenCfg.getHasLowerLevelBackgroundImage() && screenCfg.getLowerLevelBackgroundImageUrl().length() > 0 && screenCfg.getLowerLevelBackgroundImageUrl().startsWith("https://")) {
                imageUrl = screenCfg.getLowerLevelBackgroundImageUrl();
                // A global opacity of zero or less leaves imageOpacity at 0.
                if (screenCfg.getImageBackgroundOpacity() > 0) {
                    imageOpacity = screenCfg.getImageBackgroundOpacity();
                }
            }
            hasTransparentTiles = screenCfg.getHasTransparentTiles();
            tilePresentation = screenCfg.getTilePresentation();
        }

        Screen screen = null;
        if (screens != null && screens.size() > 0) {
            for (int i = 0; i < screens.size(); i++) {
                if (screens.get(i).getAndroidFragment().equals(androidFragment)) {
                    screen = screens.get(i);
                    break;
                }
            }

            // Example: the global config has an image, but the matching active screen has
            // hasImageBackground false. imageUrl then becomes "" and the default drawable is
            // shown. The screen's opacity is taken as it is, with no greater-than-zero check.
            if (screen != null && screen.getScreenConfigDetails() != null && screen.getScreenConfigDetails().getIsActive()) {
                if (screen.getScreenConfigDetails().getHasImageBackground() && screen.getScreenConfigDetails().getImageBackgroundUrl().length() > 0 && screen.getScreenConfigDetails().getImageBackgroundUrl().startsWith("https://")) {
                    imageUrl = screen.getScreenConfigDetails().getImageBackgroundUrl();
                }
                else {
                    imageUrl = "";
                }
                imageOpacity = screen.getScreenConfigDetails().getImageBackgroundOpacity();
                hasTransparentTiles = screen.getScreenConfigDetails().getHasTransparentTiles();
                tilePresentation = screen.getScreenConfigDetails().getTilePresentation();
            }
        }

        // Image loading is handed to ImageUtils with the URL and opacity bundled in
        // BackgroundImageOptions. The bundled palm-trees drawable is used only when no URL
        // resulted and layout is non-null.
        if (imageUrl.length() > 0) {
            BackgroundImageOptions imageOptions = new BackgroundImageOptions();
            imageOptions.setBackgroundImageUrl(imageUrl);
            imageOptions.setBackgroundImageOpacity(imageOpacity);
            ImageUtils.LoadBackgroundImageFromUrl(activity, layout, imageOptions);
        }
        else if (layout != null) {
            layout.setBackgroundResource(R.drawable.bg_palm_trees);
        }

        ScreenConfig config = new ScreenConfig();
        config.setHasTransparentTiles(hasTransparentTiles);
        config.setTilePresentation(tilePresentation);

        return config;
    }

    /**
     * Heuristic: returns true if any of several Build values carries a marker typical of emulator
     * images, such as a fingerprint starting with "generic" or a Genymotion manufacturer. A false
     * result does not prove a physical device.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.DEVICE.equals("emu64x")
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * A non-blank stored invite code is taken to mean the digital key endpoint is set up;
     * saveDigitalKeyInviteCode stores it.
     */
    public static boolean isDigitalKeyEndpointSetup(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        String inviteCode = sp.get(context, "DIGITAL_KEY_INVITE_CODE");
        if (!StringUtils.isBlank(inviteCode)) {
            return true;
        }
        return false;
    }

    /**
     * The digital key values below are plain SharePersistent keys, and each getter pairs with the
     * saver that follows it.
     */
    public static String getDigitalKeyInviteCode(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        return sp.get(context, "DIGITAL_KEY_INVITE_CODE");
    }

    public static void saveDigitalKeyInviteCode(Context context, String inviteCode) {
        saveSharePersistent(context, "DIGITAL_KEY_INVITE_CODE", inviteCode);
    }

    public static boolean getDigitalKeyPropertyWasSelected(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        return sp.getBoolean(context, "DIGITAL_KEY_PROPERTY_WAS_SELECTED");
    }

    public static void saveDigitalKeyPropertyWasSelected(Context context, boolean hasPropertySelectionScreen) {
        Utils.saveSharePersistentBoolean(context, "DIGITAL_KEY_PROPERTY_WAS_SELECTED", hasPropertySelectionScreen);
    }

    public static int getDigitalKeyPropertyInitialSelection(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        return sp.getInt(context, "DIGITAL_KEY_PROPERTY_INITIAL_SELECTION");
    }

    public static void saveDigitalKeyPropertyInitialSelection(Context context, int initialSelection) {
        Utils.saveSharePersistentInt(context, "DIGITAL_KEY_PROPERTY_INITIAL_SELECTION", initialSelection);
    }

    public static String getDigitalKeySelectedDoor(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        return sp.get(context, "DIGITAL_KEY_PROPERTY_SELECTED_DOOR");
    }

    public static void saveDigitalKeySelectedDoor(Context context, String selectedDoor) {
        saveSharePersistent(context, "DIGITAL_KEY_PROPERTY_SELECTED_DOOR", selectedDoor);
    }

    /**
     * Permission-denied flags go to the activity's own preferences with a synchronous commit(),
     * not to SharePersistent. They must be read back through MainActivity's getPreferences. The
     * notification flag at the next method can only be set to true.
     */
    public static void saveLocationPermissionsDenied(MainActivity activity, boolean isDenied) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("LOCATION_PERMISSIONS_DENIED", isDenied);
        editor.commit();
    }

    public static void saveBackgroundLocationPermissionsDenied(MainActivity activity, boolean isDenied) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("BACKGROUND_LOCATION_PERMISSIONS_DENIED", isDenied);
        editor.commit();
    }

    public static void saveNotificationPermissionsDenied(MainActivity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("NOTIFICATION_PERMISSIONS_DENIED", true);
        editor.commit();
    }

    /**
     * Each coordinate is stored as the raw IEEE bits of the double in a long. getUserLatitude and
     * getUserLongitude reverse this with longBitsToDouble, so the values round-trip exactly; a
     * stored 0 decodes to 0.0.
     */
    public static void saveUserLocation(MainActivity activity, double latitude, double longitude) {
        saveSharePersistentLong(activity, "LOCATION_LATITUDE", Double.doubleToRawLongBits(latitude));
        saveSharePersistentLong(activity, "LOCATION_LONGITUDE", Double.doubleToRawLongBits(longitude));
    }

    /**
     * Saves only the day, formatted "MM/dd/yyyy", so the time of day is dropped. apply() writes
     * asynchronously.
     */
    public static void saveGeofenceLocationPromptClosedDate(MainActivity activity, Date now) {
        String dateStr = DateUtils.getDateString(now, "MM/dd/yyyy");
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("LOCATION_ACCESS_VIEW_CONTROLLER_CLOSED_DATE", dateStr);
        editor.apply();
    }

    public static double getUserLatitude(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        return Double.longBitsToDouble(sp.getLong(context, "LOCATION_LATITUDE"));
    }

    public static double getUserLongitude(Context context) {
        SharePersistent sp = SharePersistent.getInstance();
        return Double.longBitsToDouble(sp.getLong(context, "LOCATION_LONGITUDE"));
    }

    /**
     * Copies the root view's drawing cache into a new Bitmap before disabling the cache, because
     * turning caching off releases the cached bitmap. The PNG is named by the current milliseconds
     * and written to the public Pictures directory. A media-scan broadcast follows so gallery apps
     * list it. Any Throwable, such as missing storage access, is logged and reported by a toast.
     */
    public static void takeScreenshot(MainActivity activity) {
        View v1 = activity.getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

        File imagepath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        String filename = System.currentTimeMillis() + ".png";
        File imageFile = new File(imagepath, filename);
        try {
            if (!imagepath.exists()){
                imagepath.mkdirs();
            }
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(imageFile.getAbsolutePath());
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            // The broadcast and the toasts go through mainActivityInstance rather than the
            // activity argument.
            MainActivity.mainActivityInstance.sendBroadcast(mediaScanIntent);
            Toast.makeText(MainActivity.mainActivityInstance, "Screenshot taken", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Log.w("ExternalStorage", "Error writing " + imageFile, t);
            Toast.makeText(MainActivity.mainActivityInstance, "Error writing file to external storage", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records screen usage through AppAnalyticsAPI. A survey is shown only if the returned
     * SurveyInfo asks for one and a survey URL is configured for the current app mode. The survey
     * opens in a non-cancelable dialog holding a JavaScript-enabled WebView, which only the Close
     * button dismisses. Request failures are ignored.
     */
    public static void showSurvey(ScreenUsageComponent component, String confirmationNumber) {
        try {
            AppAnalyticsAPI api = new AppAnalyticsAPI(MainActivity.mainActivityInstance);
            api.screenUsageSave(component, new HttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    SurveyInfo model = (SurveyInfo) result.getObj();

                    // Lower-casing lets "True" or "TRUE" select the multi-property config; any
                    // other value selects the single-app config.
                    String isMultiProp = Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase();

                    String surveyUrl = isMultiProp.equals("true") ? MultiAppConfig.getInstance().getSurveyUrl() : SingleAppConfig.getInstance().getSurveyUrl();

                    if (model == null || !model.isShowSurvey() || surveyUrl == null || surveyUrl.length() <= 0) return;

                    // Example: component value 0 with no confirmation number gives surveyUrl +
                    // "?appscreen=Home&propertyname=" + client name + "&confirmationnumber=".
                    // Value 1 maps to DigitalKey, and any other value to an empty appscreen.
                    String fullSurveyUrl = surveyUrl + "?appscreen=" + (component.getValue() == 0 ? "Home" : component.getValue() == 1 ? "DigitalKey" : "") + "&propertyname=" + AppConfig.getInstance().getClientName() + "&confirmationnumber=" + (confirmationNumber != null ? confirmationNumber : "");

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert);
                    alertDialogBuilder.setCancelable(false);
                    WebView web = new WebView(MainActivity.mainActivityInstance);
                    web.loadUrl(fullSurveyUrl);
                    // Returning true after loading the request keeps every followed link inside
                    // the dialog's WebView instead of handing it to a browser.
                    web.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            view.loadUrl(request.getUrl().toString());
                            return true;
                        }
                    });
                    web.getSettings().setJavaScriptEnabled(true);
                    alertDialogBuilder.setView(web);

                    alertDialogBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialogBuilder.show();
                }

                @Override
                public void onFailure(int errorCode, String msg) {
                }
            });
        }
        catch (Exception e) {}
    }

    /**
     * Starts an immediate Play update when the config enables forceUpdate and the installed
     * version is below forceUpdateMaxVersion. Both versions are reduced to the major and minor
     * numbers joined as one integer, then compared. Example: installed "1.4.2" becomes 14 and max
     * "1.5" becomes 15, so 14 < 15 starts the flow. Any parse or lookup error ends the check
     * silently.
     */
    public static void shouldForceUpdate(boolean isMultiApp) {
        try {
            boolean forceUpdate = isMultiApp ? MultiAppConfig.getInstance().getForceUpdate() : SingleAppConfig.getInstance().getForceUpdate();
            String forceUpdateMaxVersion = isMultiApp ? MultiAppConfig.getInstance().getForceUpdateMaxVersion() : SingleAppConfig.getInstance().getForceUpdateMaxVersion();

            if (forceUpdate && forceUpdateMaxVersion != null && forceUpdateMaxVersion.length() > 0) {
                MainActivity mainActivityInstance = MainActivity.mainActivityInstance;
                // App version
                String appVer = getAppVersionName(mainActivityInstance);
                String[] appVerSplit = appVer.split("[.]");
                // A version with no minor part gets "0" appended, so "2" becomes 20. A patch
                // number or any later part is ignored.
                appVer = appVerSplit[0] + (appVerSplit.length > 1 ? appVerSplit[1] : "0");
                String[] maxVerSplit = forceUpdateMaxVersion.split("[.]");
                String maxVer = maxVerSplit[0] + (maxVerSplit.length > 1 ? maxVerSplit[1] : "0");

                // Compare versions as concatenated major and minor numbers ("x.y" to "xy")
                int appVerVal = Integer.parseInt(appVer);
                int maxVerVal = Integer.parseInt(maxVer);

                // Check if an update is needed. If so, start the update flow
                if (appVerVal < maxVerVal) {
                    AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(mainActivityInstance);
                    Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
                    // The listener runs asynchronously after this method has returned. It starts
                    // the flow only when an update is available and the IMMEDIATE type is allowed.
                    appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                try {
                                    appUpdateManager.startUpdateFlowForResult(
                                            appUpdateInfo,
                                            AppUpdateType.IMMEDIATE,
                                            mainActivityInstance,
                                            11111);
                                } catch (IntentSender.SendIntentException e) {}
                            }
                        }
                    });

                    appUpdateInfoTask.addOnFailureListener(e -> {});
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Matches GBP case-insensitively and returns its symbol; every other code, including null,
     * falls back to "$".
     */
    public static String getCurrencySymbol(String currencyCode) {
        if (currencyCode != null && currencyCode.equalsIgnoreCase("GBP")) {
            return "\u00a3";
        }
        else {
            // Default to USD
            return "$";
        }
    }

    /**
     * Returns true after redirecting to login, which happens when a gated item is chosen without a
     * member login; the caller should then not open the item itself. A reservation-lookup login
     * counts as not logged in here.
     */
    public static boolean checkGatedTile(MainActivity activity, MenuItem item) {
        if (!Utils.isMemberLogin(activity) && item.getIsGated()) {
            Utils.redirectToLogin(activity, item);
            return true;
        }
        return false;
    }

    /**
     * The item is handed to startFragment directly and also serialized as JSON under the
     * "redirectItem" Bundle key.
     */
    public static void redirectToLogin(MainActivity activity, MenuItem redirectItem) {
        // Save redirect menu item
        Gson gson = new GsonBuilder().create();
        Bundle bundle = new Bundle();
        bundle.putString("redirectItem", gson.toJson(redirectItem));

        activity.startFragment(new LoginFragment(), "Login", redirectItem, bundle, null);
    }

    public static void saveSlidingScrollViewOverlap(MainActivity activity, int amount) {
        saveSharePersistentInt(activity, "SLIDING_SCROLL_VIEW_OVERLAP", amount);
    }

    /**
     * Checks the BIOMETRIC_WEAK authenticator class. Only BIOMETRIC_SUCCESS returns true; any
     * other status, such as no hardware or nothing enrolled, gives false.
     */
    public static boolean hasBiometricAuthentication(MainActivity activity) {
        BiometricManager biometricManager = BiometricManager.from(activity);
        boolean canAuthenticate =
                    biometricManager.canAuthenticate(
                            BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
        return canAuthenticate;
    }

    /**
     * For each configured URL alias, sets a "DeviceID=" cookie carrying ANDROID_ID in the shared
     * CookieManager. It also enables first- and third-party cookies for the WebView, so requests
     * to those hosts carry the device id. With no aliases nothing changes, and any exception is
     * ignored.
     */
    public static void setDeviceIdCookies(WebView webView) {
        try {
            List<String> urlAliases = SingleAppConfig.getInstance().getUrlAliases();
            if (urlAliases == null || urlAliases.size() == 0) return;
            String id = Settings.Secure.getString(MainActivity.mainActivityInstance.getContentResolver(), Settings.Secure.ANDROID_ID);
            String cookie = "DeviceID=" + id;
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            for (String alias: urlAliases) {
                cookieManager.setCookie(alias, cookie);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns true only when a settings screen config exists and is active.
     */
    public static boolean hasSettingsScreen() {
        return SingleAppConfig.getInstance().getSettingsScreenConfig() != null
                && SingleAppConfig.getInstance().getSettingsScreenConfig().isActive();
    }

    /**
     * Sends the logout request with the stored token, and the outcome arrives through the
     * callback. This method does not clear local member data.
     */
    public static void memberLogout(HttpCallback callback, Context context) {
        MembersAPI api = new MembersAPI(context);
        api.logout(Utils.getToken(context), callback);
    }

    /**
     * Reads the isTablet boolean resource through mainActivityInstance, which must already be set.
     */
    public static Boolean isTablet() {
        return MainActivity.mainActivityInstance.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Returns true if the configured HomeScreenLayout is widgets and either a member is logged in
     * or widgets are allowed without a member login.
     * @param context App context
     * @return boolean
     */
    public static boolean isWidgetLayout(Context context) {
        // A null screen config counts as not allowing widgets without a member login.
        boolean allowWidgetsUnloggedMember = SingleAppConfig.getInstance().getScreenConfig() != null
                && SingleAppConfig.getInstance().getScreenConfig().isWidgetsNoMemberLogin();

        return SingleAppConfig.getInstance().HomeScreenLayout() == HomeScreenLayout.Widgets &&
                (Utils.isMemberLogin(context) || allowWidgetsUnloggedMember);
    }

    /**
     * Example: 16 dp at a density of 2.0 gives 32.0. The cast truncates any fraction toward zero.
     */
    public static int dpToPixels(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * This function calculates the height value (in pixels) of the specified percentage input based on the total screen height in pixels
     * @param context App context
     * @param percentageOfScreen Percentage value (in float)
     * @param fullScreen Boolean value to specify if the fullScreen value is needed. If this value is set to true, then the status bar and navigation bar heights will be excluded
     * @return Pixel value of the calculation
     */
    public static int calculateHeightPercentageOfScreen(Context context, float percentageOfScreen, boolean fullScreen) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }

        // Example: heightPixels 2000 with system bars totalling 150 and 50 percent gives (2000 -
        // 150) * 0.5 = 925. The bars are subtracted only when fullScreen is set on API 30 or
        // newer. On older devices, or when the insets lookup throws (for example because context
        // is not a MainActivity), the full height is used.
        int statusAndNavigationBarHeight = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        if (fullScreen) {
            //Update for API level 30 and newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                try {
                    // The cast to MainActivity is needed to reach getWindowManager. Insets are
                    // taken ignoring visibility, so hidden bars still count.
                    Insets statusAndNavBarSizes = ((MainActivity)context).getWindowManager()
                            .getCurrentWindowMetrics().getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    statusAndNavigationBarHeight = statusAndNavBarSizes.top + statusAndNavBarSizes.bottom;
                }
                catch (Exception e) {
                }
            }
        }

        return (int) ((metrics.heightPixels - statusAndNavigationBarHeight) * (percentageOfScreen / 100f));
    }

    public static Boolean isSmallWidthScreen(Context context) {
        return context.getResources().getBoolean(R.bool.isSmallScreen);
    }

    /**
     * Returns true when the default display's heightPixels is below 2150, and false when there is
     * no WindowManager. The threshold is in physical pixels, not dp, so the outcome depends on
     * screen density.
     */
    public static Boolean isSmallHeightScreenPx(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return false;
        }
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;

        if (height < 2150) {
            return true;
        }

        return false;
    }

    /**
     * Uses the configured label when it is non-empty, and otherwise "Message Center".
     */
    public static String getMessageCenterLabel() {
        String name;
        if (SingleAppConfig.getInstance().getMessageCenterLabel() != null && !SingleAppConfig.getInstance().getMessageCenterLabel().isEmpty()) {
            name = SingleAppConfig.getInstance().getMessageCenterLabel();
        }
        else {
            name = "Message Center";
        }
        return name;
    }

    /**
     * Decides whether a menu item is shown. Non-hybrid apps show every item. In a hybrid app an
     * item shows in four cases: it is neither gated nor hotel-only; a member is logged in and it
     * is not hotel-only; a reservation lookup is active and it is hotel-only; or no one is logged
     * in and it is not hotel-only. Example: a hotel-only item with only a member login returns
     * false. A gated, non-hotel item with no login returns true from the last branch.
     */
    public static boolean filterItem(MenuItem item, Context context) {
        if (!SingleAppConfig.getInstance().isHybridApp()) {
            return true;
        }
        else if ((!item.getIsGated() && !item.isHotelOnly()) ||
                Utils.isMemberLogin(context) && !item.isHotelOnly() ||
                Utils.isReservationLookupLogin(context) && item.isHotelOnly()) {
            return true;
        }
        else if (!Utils.isMemberLogin(context) && !Utils.isReservationLookupLogin(context) && !item.isHotelOnly()) {
            return true;
        }

        return false;
    }

    /**
     * Plays a cached, looping home background video when the config has a video URL starting with
     * "http". It is skipped when the widget layout is active and configured for a disappearing
     * video background. On success the image background is hidden when changeBackgroundOnVideoLoad
     * is set, and onVideoLoadBgView is made visible.
     */
    public static void setUpVideoBackground(MainActivity activity, ScreenConfig config, boolean changeBackgroundOnVideoLoad, VideoView videoBg, HorizontalScrollView imageBg, View onVideoLoadBgView) {
        if (config.getHasHomeBackgroundVideo() && config.getHomeBackgroundVideoUrl() != null && !config.getHomeBackgroundVideoUrl().isEmpty() && config.getHomeBackgroundVideoUrl().startsWith("http")) {

            if (!Utils.isWidgetLayout(activity) || !SingleAppConfig.getInstance().getScreenConfig().getHasWidgetsDisappearingVideoBackground()) {
                // Cache the video and get its local uri
                FileUtils.cacheVideoWithUri(activity, config.getHomeBackgroundVideoUrl(), uri -> {
                    // The cache callback may arrive off the main thread, so all view work is
                    // posted to the UI thread. A null URI or any setup exception hands off to
                    // onVideoBackgroundError.
                    activity.runOnUiThread(() -> {
                        try
                        {
                            if (uri == null) {
                                onVideoBackgroundError(changeBackgroundOnVideoLoad, videoBg, imageBg);
                                return;
                            }
                            videoBg.setVideoURI(uri);
                            videoBg.setVisibility(View.VISIBLE);
                            videoBg.setOnPreparedListener(mp -> {
                                // Scales the view to cover its bounds. A 1920x1080 video (1.78) in
                                // a 1080x1920 view (0.5625) gives a scale of 3.16, so the width is
                                // stretched by that factor. When the ratio is below 1, the height
                                // is stretched by its inverse instead.
                                float videoProportion = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
                                float screenProportion = (float) videoBg.getWidth() / (float) videoBg.getHeight();
                                float scale = videoProportion / screenProportion;
                                if (scale >= 1.0f) {
                                    videoBg.setScaleX(scale);
                                } else {
                                    videoBg.setScaleY(1.0f / scale);
                                }
                                videoBg.start();
                            });

                            videoBg.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                            // Passing 0 tells VideoView to request no audio focus, so the
                            // background video does not interrupt audio from other apps.
                            videoBg.setAudioFocusRequest(0);
                            // Returning true marks the error as handled, which suppresses
                            // VideoView's default error dialog. The listener tries once to reload
                            // and start the same URI directly on the MediaPlayer.
                            videoBg.setOnErrorListener((mp, what, extra) ->
                            {
                                try
                                {
                                    mp.setDataSource(activity, uri);
                                    mp.prepare();
                                    mp.start();
                                }
                                catch(Exception e) {}
                                return true;
                            });

                            // Resetting the same URI and starting again on completion makes the
                            // video loop.
                            videoBg.setOnCompletionListener(mp -> {
                                videoBg.setVideoURI(uri);
                                videoBg.start();
                            });

                            if (changeBackgroundOnVideoLoad)
                            {
                                imageBg.setVisibility(View.GONE);
                            }

                            if (onVideoLoadBgView != null && onVideoLoadBgView.getVisibility() != View.VISIBLE)
                            {
                                onVideoLoadBgView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            // Problem setting up video background. Hide the VideoView and show the image background
                            onVideoBackgroundError(changeBackgroundOnVideoLoad, videoBg, imageBg);
                        }
                    });
                });
            }
        }
    }

    /**
     * Tolerates null views. The image background is restored only when the caller asked for it to
     * be swapped out on video load.
     */
    private static void onVideoBackgroundError(boolean changeBackgroundOnVideoLoad, VideoView videoBg, HorizontalScrollView imageBg) {
        if (videoBg != null) {
            videoBg.setVisibility(View.GONE);
        }
        if (changeBackgroundOnVideoLoad && imageBg != null) {
            imageBg.setVisibility(View.VISIBLE);
        }
    }
}
