package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.JsonReader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The framework's store: settings and tokens (tr_config), the credential cookies downloaded at sync,
 * owners, device names, and the queues of tracking, debug and beacon records waiting for upload.
 * Opened with the framework code as the database password.
 */
class TRDatabase extends SqlCipherObjectDatabase
{
    static final String DATABASE_NAME = "trframework.db";
    private static final int VERSION = 1;
    private static final String COOKIES = "tr_cookie";
    private static final String AUTHORIZED_SELECTION = "type IN (51, 52) OR protobuf_type = 5";

    private static final Class[] TABLES = {TRConfig.class, CookieRecord.class, MetaEntry.class, ClientMetaData.class,
            OwnerData.class, OwnerImageSource.class, BeaconDeviceRecord.class, BeaconEntry.class, TrackingRecord.class,
            DebugLogRecord.class, EnvironmentKeyRecord.class, FirmwareSet.class, FirmwareImage.class,
            RemoteProgrammingCookie.class, RemoteProgrammingCompletionRecord.class, DeviceEntityRecord.class,
            TimedAccessRecord.class};

    private static TRDatabase self;

    private TRDatabase(Context context, String password)
    {
        super(context, DATABASE_NAME, VERSION, password, TABLES);
    }

    static synchronized TRDatabase sharedInstance()
    {
        return self;
    }

    /** Opens the database; fails when it cannot be opened with this password. */
    static synchronized void open(Context context, String password)
    {
        if (self == null)
        {
            TRDatabase db = new TRDatabase(context, password);
            db.getDatabase();
            self = db;
        }
    }

    /** Closes the database and deletes its file. */
    static synchronized void reset(Context context)
    {
        if (self != null)
        {
            self.close();
            self = null;
        }
        context.deleteDatabase(DATABASE_NAME);
    }

    //------------------------------------------------------------------ tr_config

    private TRConfig config(String key)
    {
        return querySingleObject(TRConfig.class, "id = ?", new String[]{key});
    }

    private void saveConfig(TRConfig value)
    {
        insert(value);
    }

    private void removeConfig(String key)
    {
        delete("tr_config", "id = ?", new String[]{key});
    }

    private String getString(String key)
    {
        TRConfig c = config(key);
        return c != null ? c.getStringValue() : null;
    }

    private void putString(String key, String value)
    {
        if (value == null)
        {
            removeConfig(key);
        }
        else
        {
            saveConfig(new TRConfig(key, value));
        }
    }

    private byte[] getBlob(String key)
    {
        TRConfig c = config(key);
        return c != null ? c.getBlobValue() : null;
    }

    private void putBlob(String key, byte[] value)
    {
        if (value == null)
        {
            removeConfig(key);
        }
        else
        {
            saveConfig(new TRConfig(key, value));
        }
    }

    private long getLong(String key, long defaultValue)
    {
        TRConfig c = config(key);
        return c != null ? c.getLongValue() : defaultValue;
    }

    private int getInt(String key, int defaultValue)
    {
        TRConfig c = config(key);
        return c != null ? c.getIntValue() : defaultValue;
    }

    private Boolean getBoolean(String key)
    {
        TRConfig c = config(key);
        return c != null ? c.getBooleanValue() : null;
    }

    private float getFloat(String key, float defaultValue)
    {
        TRConfig c = config(key);
        return c != null ? c.getFloatValue() : defaultValue;
    }

    // Server, authorization and keys

    String getDns()
    {
        return getString("dns");
    }

    void saveDns(String dns)
    {
        putString("dns", dns);
    }

    String getInventoryDns()
    {
        String dns = getString("inventory_dns");
        return dns != null ? dns : getDns();
    }

    long getSyncTimeout()
    {
        return getLong("sync_timeout", 60000L);
    }

    byte[] getAuthorizationId()
    {
        return getBlob("authorization_id");
    }

    void saveAuthorizationId(byte[] value)
    {
        putBlob("authorization_id", value);
    }

    byte[] getEncryptionKey()
    {
        return getBlob("encryption_key");
    }

    void saveEncryptionKey(byte[] value)
    {
        putBlob("encryption_key", value);
    }

    byte[] getKPinToken()
    {
        return getBlob("kpin_token");
    }

    void saveKPinToken(byte[] value)
    {
        putBlob("kpin_token", value);
    }

    byte[] getKPinEncrypted()
    {
        return getBlob("kpin_encrypted");
    }

    void saveKPinEncrypted(byte[] value)
    {
        putBlob("kpin_encrypted", value);
    }

    long getKeySerialNumber()
    {
        return getLong("key_serial_number", -1L);
    }

    void saveKeySerialNumber(long value)
    {
        saveConfig(new TRConfig("key_serial_number", value));
    }

    String getSyncToken()
    {
        return getString("sync_token");
    }

    void saveSyncToken(String value)
    {
        putString("sync_token", value);
    }

    void saveServerApiVersion(int value)
    {
        saveConfig(new TRConfig("server_api_version", value));
    }

    String getPendingUserPin()
    {
        return getString("pending_user_pin");
    }

    void savePendingUserPin(String pin)
    {
        putString("pending_user_pin", pin);
    }

    byte[] getPhonePublicKey()
    {
        return getBlob("phone_public_key");
    }

    void savePhonePublicKey(byte[] value)
    {
        putBlob("phone_public_key", value);
    }

    boolean hasPhonePublicKey()
    {
        return getPhonePublicKey() != null;
    }

    byte[] getPhonePrivateKey()
    {
        return getBlob("phone_private_key");
    }

    void savePhonePrivateKey(byte[] value)
    {
        putBlob("phone_private_key", value);
    }

    boolean hasPhonePrivateKey()
    {
        return getPhonePrivateKey() != null;
    }

    /** An authorization code has been given: requests can be made. */
    boolean hasClientBeenAuthorized()
    {
        return getAuthorizationId() != null;
    }

    /** The server has accepted the authorization code and issued the KPIN token. */
    boolean hasAuthorizedWithServer()
    {
        return getKPinToken() != null;
    }

    boolean isPhoneTimeTrusted()
    {
        return StringUtil.booleanOrDefault(getBoolean("phone_time_trusted"), true);
    }

    void savePhoneTimeTrusted(boolean value)
    {
        saveConfig(new TRConfig("phone_time_trusted", value));
    }

    int getNumBackReads()
    {
        return getInt("num_back_reads", 0);
    }

    void saveNumBackReads(int value)
    {
        saveConfig(new TRConfig("num_back_reads", value));
    }

    void saveDebugLoggingEnabled(boolean value)
    {
        saveConfig(new TRConfig("debug_logging_enabled", value));
    }

    boolean isPinCodeReleaseShackleEnabled()
    {
        return StringUtil.booleanOrFalse(getBoolean("pin_code_release_shackle"));
    }

    // Discovery defaults

    TRBeaconLoggingMode getBeaconLoggingMode()
    {
        String mode = getString("beacon_logging_mode");
        return mode != null ? TRBeaconLoggingMode.valueOf(mode) : TRDiscoveryRequest.DEFAULT_BEACON_LOGGING_MODE;
    }

    void setBeaconLoggingMode(TRBeaconLoggingMode mode)
    {
        putString("beacon_logging_mode", mode != null ? mode.name() : null);
    }

    boolean getDefaultFilterByPermission()
    {
        return StringUtil.booleanOrDefault(getBoolean("default_filter_by_permission"), TRDiscoveryRequest.DEFAULT_FILTER_BY_PERMISSION);
    }

    void setDefaultFilterByPermission(boolean value)
    {
        saveConfig(new TRConfig("default_filter_by_permission", value));
    }

    Boolean getDefaultIncludeOwnerPermissions()
    {
        Boolean value = getBoolean("default_include_owner_permissions");
        return value != null ? value : TRDiscoveryRequest.DEFAULT_INCLUDE_OWNER_PERMISSIONS;
    }

    void setDefaultIncludeOwnerPermissions(Boolean value)
    {
        if (value == null)
        {
            removeConfig("default_include_owner_permissions");
        }
        else
        {
            saveConfig(new TRConfig("default_include_owner_permissions", value));
        }
    }

    float getDefaultIntentToOpenRssi()
    {
        return getFloat("default_intent_to_open_rssi", TRDiscoveryRequest.DEFAULT_INTENT_TO_OPEN_RSSI);
    }

    void setDefaultIntentToOpenRssi(float value)
    {
        saveConfig(new TRConfig("default_intent_to_open_rssi", (double) value));
    }

    float getDefaultIntentToOpenTime()
    {
        return getFloat("default_intent_to_open_time", TRDiscoveryRequest.DEFAULT_INTENT_TO_OPEN_TIME);
    }

    void setDefaultIntentOpenTime(float value)
    {
        saveConfig(new TRConfig("default_intent_to_open_time", (double) value));
    }

    float getDefaultOutOfRangeTimeout()
    {
        return getFloat("default_out_of_range_timeout", TRDiscoveryRequest.DEFAULT_OUT_OF_RANGE_TIMEOUT);
    }

    void setDefaultOutOfRangeTimeout(float value)
    {
        saveConfig(new TRConfig("default_out_of_range_timeout", (double) value));
    }

    float getDefaultRssiAverageParam()
    {
        return getFloat("default_rssi_average_param", TRDiscoveryRequest.DEFAULT_RSSI_AVG_PARAM);
    }

    void setDefaultRssiAverageParam(float value)
    {
        saveConfig(new TRConfig("default_rssi_average_param", (double) value));
    }

    int getDefaultRssiFilterLevel()
    {
        return getInt("default_rssi_filter_level", TRDiscoveryRequest.DEFAULT_RSSI_FILTER_LEVEL);
    }

    void setDefaultRssiFilterLevel(int value)
    {
        saveConfig(new TRConfig("default_rssi_filter_level", value));
    }

    int getDefaultRssiOutOfRangeFilterLevel()
    {
        return getInt("default_rssi_out_of_range_filter_level", TRDiscoveryRequest.DEFAULT_RSSI_OUT_OF_RANGE_FILTER_LEVEL);
    }

    void setDefaultRssiOutOfRangeFilterLevel(int value)
    {
        saveConfig(new TRConfig("default_rssi_out_of_range_filter_level", value));
    }

    float getDefaultScanRestartWatchdogTimeout()
    {
        return getFloat("default_scan_restart_watchdog_timeout", TRDiscoveryRequest.DEFAULT_SCAN_RESTART_WATCHDOG_TIMEOUT);
    }

    void setDefaultScanRestartWatchdogTimeout(float value)
    {
        saveConfig(new TRConfig("default_scan_restart_watchdog_timeout", (double) value));
    }

    float getDefaultUpdateFrequency()
    {
        return getFloat("default_update_frequency", TRDiscoveryRequest.DEFAULT_UPDATE_FREQUENCY);
    }

    void setDefaultUpdateFreqency(float value)
    {
        saveConfig(new TRConfig("default_update_frequency", (double) value));
    }

    HashMap<String, String> getAllClientMetaData()
    {
        HashMap<String, String> result = new HashMap<>();
        Cursor cursor = getDatabase().rawQuery("SELECT * FROM tr_client_meta_data", null);
        try
        {
            while (cursor.moveToNext())
            {
                result.put(cursor.getString(0), cursor.getString(1));
            }
        }
        finally
        {
            IoUtils.closeQuietly(cursor);
        }
        return result;
    }

    /** Forgets the authorization, its keys and everything synced with it. */
    void clearAuthorization()
    {
        for (String table : new String[]{"tr_config", COOKIES, "tr_cookie_meta_data", "tr_owner_data", "tr_owner_photo", "tr_device_name",
                "dk_environment_key"})
        {
            truncateTable(table);
        }
        clearDktTables();
    }

    //------------------------------------------------------------------ credential cookies

    /** Replaces the stored credential cookies with the JSON array the reader is on. */
    void bulkInsertCookiesFromJsonReader(JsonReader reader)
    {
        ArrayList<CookieRecord> cookies = new ArrayList<>();
        try
        {
            reader.beginArray();
            while (reader.hasNext())
            {
                CookieRecord cookie = new CookieRecord();
                cookie.fillFromJsonReader(reader);
                cookie.loadData(cookie.getData());
                cookies.add(cookie);
            }
            reader.endArray();
        }
        catch (Exception ex)
        {
            Logger2.logException(TRDatabase.class, "bulkInsertCookiesFromJsonReader", ex);
            return;
        }
        truncateTable(COOKIES);
        bulkInsert(CookieRecord.class, cookies);
    }

    private ArrayList<CookieRecord> cookies(String selection, String... args)
    {
        return queryMultipleObjects(CookieRecord.class, selection, args.length > 0 ? args : null, "row_id", null);
    }

    /** The cookies that authorize the phone on a device: key device and key owner permissions. */
    ArrayList<CookieRecord> listDeviceAuthorizationCookies()
    {
        return cookies(AUTHORIZED_SELECTION);
    }

    long countDeviceAuthorizationCookies()
    {
        return countRecordsInTable(COOKIES, AUTHORIZED_SELECTION, null);
    }

    ArrayList listLegacyKeyDevicePermissionCookiesForKeyboxSerialNumber(long serial)
    {
        return cookies("protobuf_type IS NULL AND type = 52 AND serial_number = ?", String.valueOf(serial));
    }

    ArrayList listLegacyKeyOwnerPermissionCookies(long systemCode)
    {
        return cookies("protobuf_type IS NULL AND type = 51 AND system_code = ?", String.valueOf(systemCode));
    }

    ArrayList listProtobufKeyDevicePermissionCookiesForKeyboxSerialNumber(long serial)
    {
        return cookies("protobuf_type = 5 AND protobuf_auth_type = 53 AND serial_number = ?", String.valueOf(serial));
    }

    ArrayList listProtobufKeyOwnerPermissionCookies(long systemCode)
    {
        return cookies("protobuf_type = 5 AND protobuf_auth_type = 54 AND system_code = ?", String.valueOf(systemCode));
    }

    Boolean hasSystemAuthCookie(long systemCode)
    {
        return countRecordsInTable(COOKIES, "system_code = ?", new String[]{String.valueOf(systemCode)}) > 0;
    }

    Long lookupOwnerSystemCodeByModuleSerial(long serial)
    {
        ArrayList<CookieRecord> list = cookies("serial_number = ? AND system_code IS NOT NULL", String.valueOf(serial));
        return list.isEmpty() ? null : list.get(0).getSystemCode();
    }

    byte[] getFirstRawCookieOfLegacyType(int type)
    {
        ArrayList<CookieRecord> list = cookies("protobuf_type IS NULL AND type = ?", String.valueOf(type));
        return list.isEmpty() ? null : list.get(0).getData();
    }

    byte[] getFirstRawCookieOfProtobufType(NextGenCredential.CredentialType type)
    {
        ArrayList<CookieRecord> list = cookies("protobuf_type = ?", String.valueOf(type.getNumber()));
        return list.isEmpty() ? null : list.get(0).getData();
    }

    byte[] fetchEnvironmentKey(int version)
    {
        EnvironmentKeyRecord record = querySingleObject(EnvironmentKeyRecord.class, "environment_key_version = ?", new String[]{String.valueOf(version)});
        return record != null ? record.getData() : null;
    }

    /** Replaces the environment public keys (the key server's, by version) locks prove they belong to. */
    void saveEnvironmentKeys(ArrayList<EnvironmentKeyRecord> keys)
    {
        truncateTable("dk_environment_key");
        bulkInsert(EnvironmentKeyRecord.class, keys);
    }

    /** The newest environment key, which the legacy protocol uses as PDA encryption key. */
    byte[] fetchLegacyPdaEncryptionKey(long time)
    {
        ArrayList<EnvironmentKeyRecord> list = queryMultipleObjects(EnvironmentKeyRecord.class, null, null, "environment_key_version DESC", "1");
        return list.isEmpty() ? null : list.get(0).getData();
    }

    //------------------------------------------------------------------ owners and device names

    ArrayList<OwnerData> listAllOwnerData()
    {
        return queryMultipleObjects(OwnerData.class, null, null, null, null);
    }

    /** Owners the phone holds credentials or data of. */
    ArrayList<Long> listOwnerIds()
    {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("SELECT DISTINCT owner_id FROM tr_cookie WHERE owner_id IS NOT NULL "
                + "UNION SELECT id FROM tr_owner_data WHERE id IS NOT NULL", null);
        try
        {
            while (cursor.moveToNext())
            {
                ids.add(cursor.getLong(0));
            }
        }
        finally
        {
            IoUtils.closeQuietly(cursor);
        }
        return ids;
    }

    /** Gives the protobuf cookies the id of the owner whose system code they carry. */
    void updateProtobufOwnerIds()
    {
        for (OwnerData owner : listAllOwnerData())
        {
            Long systemCode = NumberParser2.parseHexLongOrDefault(owner.getSystemCode(), null);
            if (systemCode != null && owner.getOwnerId() != null)
            {
                ContentValues values = new ContentValues();
                values.put("owner_id", owner.getOwnerId());
                getDatabase().update(COOKIES, values, "protobuf_type IS NOT NULL AND system_code = ?", new String[]{String.valueOf(systemCode)});
            }
        }
    }

    TROwner findOwnerByName(String name)
    {
        for (OwnerData owner : listAllOwnerData())
        {
            if (name != null && name.equals(owner.getName()))
            {
                return new TROwner(owner);
            }
        }
        return null;
    }

    /** The inventory owner: the owner this phone's key belongs to. */
    TROwner getLocalDeviceOwner()
    {
        for (OwnerData owner : listAllOwnerData())
        {
            if (StringUtil.booleanOrFalse(owner.getIsInventoryOwner()))
            {
                return new TROwner(owner);
            }
        }
        return null;
    }

    void invalidateOwnerLogo(long ownerId)
    {
        ContentValues values = new ContentValues();
        values.put("last_logo_update", 0L);
        getDatabase().update("tr_owner_data", values, "id = ?", new String[]{String.valueOf(ownerId)});
    }

    void invalidateOwnerImage(long ownerId, String imageFile)
    {
        for (OwnerData owner : listAllOwnerData())
        {
            if (owner.getOwnerId() != null && owner.getOwnerId() == ownerId && owner.images != null)
            {
                for (Object image : owner.images)
                {
                    OwnerImageSource source = (OwnerImageSource) image;
                    if (imageFile != null && imageFile.equals(source.getImageFileName()))
                    {
                        source.lastUpdate = 0L;
                        insert(source);
                    }
                }
            }
        }
    }

    void deleteDeviceNamesForOwner(long ownerId)
    {
        delete("tr_device_name", "owner_id = ?", new String[]{String.valueOf(ownerId)});
    }

    void replaceFirmwareSets(ArrayList<FirmwareSet> sets, long ownerId)
    {
        truncateTable("tr_firmware_set");
        truncateTable("tr_firmware_image");
        bulkInsert(FirmwareSet.class, sets);
        for (FirmwareSet set : sets)
        {
            bulkInsert(FirmwareImage.class, set.getImages());
        }
    }

    //------------------------------------------------------------------ DKT (pin code release shackle) tables

    ArrayList<DeviceEntityRecord> listAllDeviceEntities()
    {
        return queryMultipleObjects(DeviceEntityRecord.class, null, null, null, null);
    }

    void deleteDeviceEntity(DeviceEntityRecord entity)
    {
        deleteRecord(entity);
    }

    void deleteRemoteProgrammingCompletionList(ArrayList<RemoteProgrammingCompletionRecord> list)
    {
        deleteList(list);
    }

    void clearDktTables()
    {
        for (String table : new String[]{"tr_remote_programming_cookie", "tr_remote_programming_completion", "dk_timed_access"})
        {
            truncateTable(table);
        }
        truncateTable(newRecord(DeviceEntityRecord.class).getTableName());
    }

    //------------------------------------------------------------------ upload queues

    TrackingRecord addTrackingFromBrokerAction(DeviceErrorInfo sessionRecord)
    {
        TrackingRecord record = new TrackingRecord();
        record.populateFrom(sessionRecord);
        insert(record);
        return record;
    }

    ArrayList<TrackingRecord> listOldestTrackings(int count)
    {
        return queryMultipleObjects(TrackingRecord.class, null, null, "id", String.valueOf(count));
    }

    void deleteTrackingList(ArrayList<TrackingRecord> list)
    {
        deleteList(list);
    }

    void logDebug(String category, String action, long duration, int severity, String message, Object otherContext)
    {
        if (!StringUtil.booleanOrFalse(getBoolean("debug_logging_enabled")))
        {
            return;
        }
        DebugLogRecord record = new DebugLogRecord();
        record.setTimestamp(System.currentTimeMillis());
        record.setCategory(category);
        record.setAction(action);
        record.setActionDuration(duration);
        record.setLogMessage(message);
        record.setOtherContext(otherContext != null ? otherContext.toString() : null);
        record.setUploadState(0);
        insert(record);
    }

    void markAllDebugLogsPending()
    {
        ContentValues values = new ContentValues();
        values.put("upload_state", 1);
        getDatabase().update("tr_debug_log", values, null, null);
    }

    ArrayList<DebugLogRecord> listOldestPendingDebugLog(int count)
    {
        return queryMultipleObjects(DebugLogRecord.class, "upload_state = 1", null, "id", String.valueOf(count));
    }

    void deleteDebugLogList(ArrayList<DebugLogRecord> list)
    {
        deleteList(list);
    }

    void logBeacon(BeaconEntry beacon)
    {
        insert(beacon);
    }

    ArrayList<BeaconEntry> listOldestBeacondLogs(int count, long beforeTimestamp)
    {
        return queryMultipleObjects(BeaconEntry.class, "timestamp < ?", new String[]{String.valueOf(beforeTimestamp)}, "id", String.valueOf(count));
    }

    void deleteBeaconLogList(ArrayList<BeaconEntry> list)
    {
        deleteList(list);
    }
}
