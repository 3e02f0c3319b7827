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

    long getLong(String key);

    boolean isSynced();

    void putLong(String key, long value);

    boolean isInitialized();
}
