package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * One logged broker advertisement (table tr_beacon), uploaded to the server as broker health.
 */
class BeaconEntry implements TableRecord, JsonSerializable
{
    private static final String[] COLUMNS = {"id", "scan_id", "mac", "rssi", "beacon_data", "serial_number", "system_code",
            "full_beacon", "timestamp", "app_backgrounded", "phone_locked", "version_string", "client_app_id", "client_app_version"};
    private static final String[] TYPES = {"INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT", "TEXT", "INTEGER(4)", "BLOB", "INTEGER(8)", "INTEGER(8)",
            "INTEGER(1)", "INTEGER(8)", "INTEGER(1)", "INTEGER(1)", "TEXT", "TEXT", "TEXT"};

    Long id;
    private String scanId;
    private String mac;
    private int rssi;
    private byte[] beaconData;
    private long serialNumber;
    private long systemCode;
    private boolean fullBeacon;
    long timestamp;
    private boolean appBackgrounded;
    private boolean phoneLocked;
    private String versionString;
    private String clientAppId;
    private String clientAppVersion;

    BeaconEntry()
    {
    }

    BeaconEntry(BrokerPeripheral peripheral)
    {
        mac = peripheral.getAddress();
        rssi = peripheral.getRssi();
        beaconData = peripheral.scanRecord;
        serialNumber = peripheral.getModuleSerial();
        systemCode = peripheral.getSystemCode();
        fullBeacon = peripheral.isFullBeacon();
        timestamp = System.currentTimeMillis();
        appBackgrounded = TRAppLifecycleObserver.isInBackground();
        phoneLocked = TRAppLifecycleObserver.isDeviceLocked();
    }

    void setScanId(String scanId)
    {
        this.scanId = scanId;
    }

    void setVersionString(String versionString)
    {
        this.versionString = versionString;
    }

    void setClientAppId(String clientAppId)
    {
        this.clientAppId = clientAppId;
    }

    void setClientAppVersion(String clientAppVersion)
    {
        this.clientAppVersion = clientAppVersion;
    }

    @Override
    public String getTableName()
    {
        return "tr_beacon";
    }

    @Override
    public String[] getColumnNames()
    {
        return COLUMNS;
    }

    @Override
    public String[] getColumnTypes()
    {
        return TYPES;
    }

    @Override
    public String getWhereClause()
    {
        return "id = ?";
    }

    @Override
    public String[] getWhereArgs()
    {
        return new String[]{String.valueOf(id)};
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        ContentValuesUtil.putLongIfNotNull(values, "id", id);
        values.put("scan_id", scanId);
        values.put("mac", mac);
        values.put("rssi", rssi);
        values.put("beacon_data", beaconData);
        values.put("serial_number", serialNumber);
        values.put("system_code", systemCode);
        values.put("full_beacon", fullBeacon);
        values.put("timestamp", timestamp);
        values.put("app_backgrounded", appBackgrounded);
        values.put("phone_locked", phoneLocked);
        values.put("version_string", versionString);
        values.put("client_app_id", clientAppId);
        values.put("client_app_version", clientAppVersion);
        return values;
    }

    @Override
    public void readFromCursor(Cursor cursor)
    {
        id = CursorUtil.getLong(cursor, "id");
        scanId = CursorUtil.getString(cursor, "scan_id");
        mac = CursorUtil.getString(cursor, "mac");
        rssi = StringUtil.intOrZero(CursorUtil.getInteger(cursor, "rssi"));
        beaconData = CursorUtil.getBlob(cursor, "beacon_data");
        serialNumber = StringUtil.longOrZero(CursorUtil.getLong(cursor, "serial_number"));
        systemCode = StringUtil.longOrZero(CursorUtil.getLong(cursor, "system_code"));
        fullBeacon = StringUtil.booleanOrFalse(CursorUtil.getBooleanObject(cursor, "full_beacon"));
        timestamp = StringUtil.longOrZero(CursorUtil.getLong(cursor, "timestamp"));
        appBackgrounded = StringUtil.booleanOrFalse(CursorUtil.getBooleanObject(cursor, "app_backgrounded"));
        phoneLocked = StringUtil.booleanOrFalse(CursorUtil.getBooleanObject(cursor, "phone_locked"));
        versionString = CursorUtil.getString(cursor, "version_string");
        clientAppId = CursorUtil.getString(cursor, "client_app_id");
        clientAppVersion = CursorUtil.getString(cursor, "client_app_version");
    }

    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "ScanId", scanId);
        JsonUtil.put(json, "MacAddress", mac);
        JsonUtil.put(json, "Rssi", rssi);
        JsonUtil.put(json, "BeaconData", beaconData);
        JsonUtil.put(json, "SerialNumber", serialNumber);
        JsonUtil.put(json, "SystemCode", systemCode);
        JsonUtil.put(json, "FullBeacon", fullBeacon);
        JsonUtil.put(json, "Timestamp", DateFormatter.formatDefault(timestamp));
        JsonUtil.put(json, "AppBackgrounded", appBackgrounded);
        JsonUtil.put(json, "PhoneLocked", phoneLocked);
        JsonUtil.put(json, "FrameworkVersion", versionString);
        JsonUtil.put(json, "OsVersion", clientAppId);
        JsonUtil.put(json, "Platform", clientAppVersion);
        return json;
    }
}
