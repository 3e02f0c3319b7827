/*
 * Declares the device, user, token, key and sync state that one implementation exposes. It covers
 * plain getters, setters for ids, names and tokens, and a long value store addressed by string
 * key. A second group, below, holds the device and endpoint facts sent to the endpoint server.
 * Callers depend only on these signatures, so adding a method here requires every implementation
 * to add it too.
 */
package app.keystore;

public interface DeviceInfo {
    @Deprecated
    long getLegacyTimestamp();

    String getSessionToken();

    boolean isActive();

    boolean isLocked();

    String getKeyAlias();

    boolean isRegistered();

    String getAccessToken();

    void setEnabled(boolean enabled);

    void clear();

    String getName();

    String getVersion();

    String getDeviceId();

    String getDeviceName();

    void setDeviceId(String deviceId);

    void setDeviceName(String deviceName);

    String getRegion();

    String getUserId();

    void setUserId(String userId);

    long getLastUpdated();

    String getPublicKey();

    String getCertificateChain();

    boolean isDebug();

    String getServerUrl();

    /**
     * Reads a long stored under a string key; the counterpart of putLong.
     */
    long getLong(String key);

    boolean isSynced();

    /**
     * Stores a long under a string key, to be read back with getLong.
     */
    void putLong(String key, long value);

    boolean isInitialized();

    // Device and endpoint facts sent to the endpoint server, and the state kept for it.
    String osVersion();

    String pushProvider();

    boolean bleCapable();

    boolean hceCapable();

    String openMobileApi();

    String deviceManufacturer();

    String deviceModel();

    String simOperator();

    boolean rootDetected();

    String mobileSdkVersion();

    String accessToken();

    String deviceInfo();

    String getProduct();

    String getBrand();

    String getManufacturer();

    String getModel();

    boolean isRooted();

    long getHandle();

    String getFallbackSessionToken();

    String getStoredChecksum();

    void setStoredChecksum(String checksum);

    /**
     * Records a timestamp paired with a Seos id.
     */
    void setLastSync(String seosId, long timestamp);

    void setSeosId(String seosId, long timestamp);

    void setDirectDownloadUrl(String url);

    void setAuthToken(String token);

    /**
     * Records a timestamp under a string key, alongside the putLong store.
     */
    void setTimestamp(String key, long timestamp);

    void saveDigest(String digest);

    long durationMillis();
}
