package app.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Locale;

/**
 * The device's facts sent to the endpoint server and the endpoint state kept for it (tokens, endpoint id,
 * checksum of the last properties sent), in the SDK's preference file.
 */
public class DevicePreferences implements DeviceInfo {
    private static final String LEGACY_TIMESTAMP = "legacyTimestamp";
    private static final String SESSION_TOKEN = "sessionToken";
    private static final String FALLBACK_SESSION_TOKEN = "fallbackSessionToken";
    private static final String AUTH_TOKEN = "authToken";
    private static final String ENABLED = "enabled";
    private static final String DEVICE_ID = "deviceId";
    private static final String DEVICE_NAME = "deviceName";
    private static final String USER_ID = "userId";
    private static final String PUBLIC_KEY = "publicKey";
    private static final String CERTIFICATE_CHAIN = "certificateChain";
    private static final String SEOS_ID = "seosId";
    private static final String SEOS_ID_TIME = "seosIdTime";
    private static final String LAST_SYNC = "lastSync";
    private static final String DIRECT_DOWNLOAD_URL = "directDownloadUrl";
    private static final String CHECKSUM = "checksum";
    private static final String HANDLE = "handle";

    private final Context context;
    private final SharedPreferences preferences;

    public DevicePreferences(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = PreferencesProvider.fromContext(this.context);
    }

    private String string(String key) {
        return preferences.getString(key, null);
    }

    private void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private boolean hasFeature(String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    @Override
    @Deprecated
    public long getLegacyTimestamp() {
        return preferences.getLong(LEGACY_TIMESTAMP, -1L);
    }

    @Override
    public String getSessionToken() {
        return string(SESSION_TOKEN);
    }

    @Override
    public boolean isActive() {
        return preferences.getBoolean(ENABLED, true);
    }

    @Override
    public boolean isLocked() {
        return !isActive();
    }

    @Override
    public String getKeyAlias() {
        return context.getPackageName();
    }

    @Override
    public boolean isRegistered() {
        return string(SEOS_ID) != null;
    }

    @Override
    public String getAccessToken() {
        return string(AUTH_TOKEN);
    }

    @Override
    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean(ENABLED, enabled).apply();
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }

    @Override
    public String getName() {
        return Build.DEVICE;
    }

    @Override
    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getDeviceId() {
        return string(DEVICE_ID);
    }

    @Override
    public String getDeviceName() {
        return string(DEVICE_NAME);
    }

    @Override
    public void setDeviceId(String deviceId) {
        put(DEVICE_ID, deviceId);
    }

    @Override
    public void setDeviceName(String deviceName) {
        put(DEVICE_NAME, deviceName);
    }

    @Override
    public String getRegion() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getUserId() {
        return string(USER_ID);
    }

    @Override
    public void setUserId(String userId) {
        put(USER_ID, userId);
    }

    @Override
    public long getLastUpdated() {
        return preferences.getLong(LAST_SYNC, -1L);
    }

    @Override
    public String getPublicKey() {
        return string(PUBLIC_KEY);
    }

    @Override
    public String getCertificateChain() {
        return string(CERTIFICATE_CHAIN);
    }

    @Override
    public boolean isDebug() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public String getServerUrl() {
        return string(DIRECT_DOWNLOAD_URL);
    }

    @Override
    public long getLong(String key) {
        return preferences.getLong(key, -1L);
    }

    @Override
    public boolean isSynced() {
        return getLastUpdated() != -1L;
    }

    @Override
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public boolean isInitialized() {
        return isRegistered();
    }

    @Override
    public String osVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String pushProvider() {
        return "FCM";
    }

    @Override
    public boolean bleCapable() {
        return hasFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public boolean hceCapable() {
        return hasFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    @Override
    public String openMobileApi() {
        return Boolean.toString(hasFeature(PackageManager.FEATURE_SE_OMAPI_UICC) || hasFeature(PackageManager.FEATURE_SE_OMAPI_ESE));
    }

    @Override
    public String deviceManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String deviceModel() {
        return Build.MODEL;
    }

    @Override
    public String simOperator() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? null : telephony.getSimOperatorName();
    }

    @Override
    public boolean rootDetected() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String mobileSdkVersion() {
        return Build.VERSION.SDK_INT + "";
    }

    @Override
    public String accessToken() {
        return getAccessToken();
    }

    @Override
    public String deviceInfo() { // the direct-download URL of the endpoint server, where the endpoint update goes
        return Constants.environments().get(Constants.PRODUCTION).url() + "/endpoint";
    }

    @Override
    public String getProduct() {
        return Build.PRODUCT;
    }

    @Override
    public String getBrand() {
        return Build.BRAND;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public boolean isRooted() {
        return rootDetected();
    }

    @Override
    public long getHandle() {
        return preferences.getLong(HANDLE, -1L);
    }

    @Override
    public String getFallbackSessionToken() {
        return string(FALLBACK_SESSION_TOKEN);
    }

    @Override
    public String getStoredChecksum() {
        return string(CHECKSUM);
    }

    @Override
    public void setStoredChecksum(String checksum) {
        put(CHECKSUM, checksum);
    }

    @Override
    public void setLastSync(String seosId, long timestamp) {
        preferences.edit().putString(SEOS_ID, seosId).putLong(LAST_SYNC, timestamp).apply();
    }

    @Override
    public void setSeosId(String seosId, long timestamp) {
        preferences.edit().putString(SEOS_ID, seosId).putLong(SEOS_ID_TIME, timestamp).apply();
    }

    @Override
    public void setDirectDownloadUrl(String url) {
        put(DIRECT_DOWNLOAD_URL, url);
    }

    @Override
    public void setAuthToken(String token) {
        put(AUTH_TOKEN, token);
    }

    @Override
    public void setTimestamp(String key, long timestamp) {
        putLong(key, timestamp);
    }

    /** The old Adler-32 handle gives way to the digest of the properties. */
    @Override
    public void saveDigest(String digest) {
        preferences.edit().putString(CHECKSUM, digest).remove(HANDLE).apply();
    }

    /** How long the endpoint has been set up. */
    @Override
    public long durationMillis() {
        long since = preferences.getLong(SEOS_ID_TIME, -1L);
        return since == -1L ? 0L : System.currentTimeMillis() - since;
    }
}
