/*
 * Maps a beacon device to a row of the tr_device_name table, converting to and from the database
 * and filling itself from a server JSON object. getTableName, getColumnNames and getColumnTypes
 * describe the table, and getWhereClause with getWhereArgs select one row by id. toContentValues
 * hands each field to a ContentValuesUtil put helper under the column name at the same index.
 * fromCursor reads the fields back by column name, and fillFromJson fills every field except id
 * from server keys.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Locale;

import org.json.JSONObject;

class BeaconDeviceRecord implements TableRecord, JsonSerializable {

    private Long id;
    private Long accessCategoryId;
    private Long ownerId;
    private Integer beaconPeriodMs;
    private Integer beaconTxPower;
    private String description;
    private String deviceName;
    private Long deviceNameId;
    private Double gpsLatitude;
    private Double gpsLongitude;
    private Boolean iBeaconEnabled;
    private String eventDataEnabled;
    private byte[] iBeaconUuid;
    private Integer iBeaconMajor;
    private Integer iBeaconMinor;
    private Byte iBeaconPower;

    @Override
    public final String getTableName() {
        return ("tr_device_name");
    }

    @Override
    public final String getWhereClause() {
        // Selects exactly one row by id. The single ? is bound by getWhereArgs.
        return (String.format("%s = ?", "id"));
    }

    @Override
    public final String getOrderBy() { return null; }

    @Override
    public final String[] getWhereArgs() {
        // String.valueOf turns the id into the text bound to that placeholder; a null id becomes
        // the text "null".
        String[] args = {String.valueOf(getId())};
        return args;
    }

    @Override
    public String[] getColumnTypes() {
        // These types are parallel to getColumnNames: entry i is the type of column i, so both
        // arrays must be edited together and kept at the same 16 entries. Only id is the
        // autoincrementing key. The UUID is stored as a BLOB and the enabled flag as a one-byte
        // integer.
        return new String[]{
                "INTEGER PRIMARY KEY AUTOINCREMENT",
                "INTEGER(8)",
                "INTEGER(8)",
                "INTEGER(4)",
                "INTEGER(4)",
                "TEXT",
                "TEXT",
                "INTEGER(8)",
                "REAL",
                "REAL",
                "INTEGER(1)",
                "TEXT",
                "BLOB",
                "INTEGER(4)",
                "INTEGER(4)",
                "INTEGER(4)"
        };
    }

    @Override
    public String[] getColumnNames() {
        // toContentValues picks column keys by index from this array, so the order matters; index
        // 12 must stay ibeacon_uuid.
        return new String[]{
                "id",
                "access_category_id",
                "owner_id",
                "beacon_period_ms",
                "beacon_tx_power",
                "desc",
                "device_name",
                "device_name_id",
                "gps_latitude",
                "gps_longitude",
                "ibeacon_enabled",
                "event_data_enabled",
                "ibeacon_uuid",
                "ibeacon_major",
                "ibeacon_minor",
                "ibeacon_power"
        };
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        ContentValuesUtil.putLongIfNotNull(values, getColumnNames()[0], getId());
        ContentValuesUtil.putLongIfNotNull(values, getColumnNames()[1], getAccessCategoryId());
        ContentValuesUtil.putLongIfNotNull(values, getColumnNames()[2], getOwnerId());
        ContentValuesUtil.putIntegerIfNotNull(values, getColumnNames()[3], getBeaconPeriodMs());
        ContentValuesUtil.putIntegerIfNotNull(values, getColumnNames()[4], getBeaconTxPower());
        ContentValuesUtil.putStringIfNotNull(values, getColumnNames()[5], getDescription());
        ContentValuesUtil.putStringIfNotNull(values, getColumnNames()[6], getDeviceName());
        ContentValuesUtil.putLongIfNotNull(values, getColumnNames()[7], getDeviceNameId());
        ContentValuesUtil.putDoubleIfNotNull(values, getColumnNames()[8], getGpsLatitude());
        ContentValuesUtil.putDoubleIfNotNull(values, getColumnNames()[9], getGpsLongitude());
        // The Boolean flag is stored as 1 or 0 to match the INTEGER(1) column and the == 1 test in
        // fromCursor. It is unboxed here, so iBeaconEnabled must not be null when this runs.
        ContentValuesUtil.putIntegerIfNotNull(values, getColumnNames()[10], getIBeaconEnabled() ? 1 : 0);
        ContentValuesUtil.putStringIfNotNull(values, getColumnNames()[11], getEventDataEnabled());
        ContentValuesUtil.putBytesIfNotNull(values, getColumnNames()[12], getIBeaconUuid());
        ContentValuesUtil.putIntegerIfNotNull(values, getColumnNames()[13], getIBeaconMajor());
        ContentValuesUtil.putIntegerIfNotNull(values, getColumnNames()[14], getIBeaconMinor());
        // Power is kept as a Byte and given to a byte-specific helper, matching the narrowing done
        // in fillFromJson.
        ContentValuesUtil.putByteIfNotNull(values, getColumnNames()[15], getIBeaconPower());
        return values;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        // Columns are found by name, not by position, so these reads do not depend on the order of
        // getColumnNames.
        setId(cursor.getLong(cursor.getColumnIndex("id")));
        setAccessCategoryId(cursor.getLong(cursor.getColumnIndex("access_category_id")));
        setOwnerId(cursor.getLong(cursor.getColumnIndex("owner_id")));
        setBeaconPeriodMs(cursor.getInt(cursor.getColumnIndex("beacon_period_ms")));
        setBeaconTxPower(cursor.getInt(cursor.getColumnIndex("beacon_tx_power")));
        setDescription(cursor.getString(cursor.getColumnIndex("desc")));
        setDeviceName(cursor.getString(cursor.getColumnIndex("device_name")));
        setDeviceNameId(cursor.getLong(cursor.getColumnIndex("device_name_id")));
        setGpsLatitude(cursor.getDouble(cursor.getColumnIndex("gps_latitude")));
        setGpsLongitude(cursor.getDouble(cursor.getColumnIndex("gps_longitude")));
        // Any value other than 1 in the column, 0 included, reads as false.
        setIBeaconEnabled(cursor.getInt(cursor.getColumnIndex("ibeacon_enabled")) == 1);
        setEventDataEnabled(cursor.getString(cursor.getColumnIndex("event_data_enabled")));
        setIBeaconUuid(cursor.getBlob(cursor.getColumnIndex("ibeacon_uuid")));
        setIBeaconMajor(cursor.getInt(cursor.getColumnIndex("ibeacon_major")));
        setIBeaconMinor(cursor.getInt(cursor.getColumnIndex("ibeacon_minor")));
        // Read through CursorUtil by column name, since Cursor has no byte getter.
        setIBeaconPower(CursorUtil.getByte(cursor, "ibeacon_power"));
    }

    @Override
    public final void fillFromJson(JSONObject json) {
        setAccessCategoryId(JsonUtil.getLong(json, "AccessCategory_ID"));
        setOwnerId(JsonUtil.getLong(json, "OwnerID"));
        setBeaconPeriodMs(JsonUtil.getInt(json, "BeaconPeriodMs"));
        setBeaconTxPower(JsonUtil.getInt(json, "BeaconTransmitPowerPercentage"));
        setDescription(JsonUtil.getString(json, "Description"));
        setDeviceName(JsonUtil.getString(json, "DeviceName"));
        setDeviceNameId(JsonUtil.getLong(json, "DeviceName_ID"));
        setGpsLatitude(JsonUtil.getDouble(json, "GPSLatitude"));
        setGpsLongitude(JsonUtil.getDouble(json, "GPSLongitude"));
        setIBeaconEnabled(JsonUtil.getBoolean(json, "iBeaconEnabled"));
        setEventDataEnabled(JsonUtil.getString(json, "EventDataEnabled"));
        // The UUID arrives as a hex string and hexToBytes turns it into bytes, so "0A0B" becomes
        // {0x0A, 0x0B}. Text that is not hex leaves the field null.
        setIBeaconUuid(ArgumentValidator.hexToBytes(JsonUtil.getString(json, "iBeaconUUID")));
        // Major and minor use the zero-defaulting getter, unlike the other integer keys.
        setIBeaconMajor(JsonUtil.getIntOrZero(json, "iBeaconMajorVer"));
        setIBeaconMinor(JsonUtil.getIntOrZero(json, "iBeaconMinorVer"));
        // The cast keeps only the low 8 bits, so 200 is stored as -56 and 256 as 0.
        setIBeaconPower((byte) JsonUtil.getInt(json, "iBeaconPower"));
    }

    Long getAccessCategoryId() {
        return accessCategoryId;
    }

    Integer getBeaconPeriodMs() {
        return beaconPeriodMs;
    }

    Integer getBeaconTxPower() {
        return beaconTxPower;
    }

    String getDescription() {
        return description;
    }

    String getDeviceName() {
        return deviceName;
    }

    Long getDeviceNameId() {
        return deviceNameId;
    }

    String getEventDataEnabled() {
        return eventDataEnabled;
    }

    Double getGpsLatitude() {
        return gpsLatitude;
    }

    Double getGpsLongitude() {
        return gpsLongitude;
    }

    Boolean getIBeaconEnabled() {
        return iBeaconEnabled;
    }

    Integer getIBeaconMajor() {
        return iBeaconMajor;
    }

    Integer getIBeaconMinor() {
        return iBeaconMinor;
    }

    Byte getIBeaconPower() {
        return iBeaconPower;
    }

    byte[] getIBeaconUuid() {
        return iBeaconUuid;
    }

    Long getId() {
        return id;
    }

    Long getOwnerId() {
        return ownerId;
    }

    void setAccessCategoryId(Long accessCategoryId) {
        this.accessCategoryId = accessCategoryId;
    }

    void setBeaconPeriodMs(Integer beaconPeriodMs) {
        this.beaconPeriodMs = beaconPeriodMs;
    }

    void setBeaconTxPower(Integer beaconTxPower) {
        this.beaconTxPower = beaconTxPower;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    void setDeviceNameId(Long deviceNameId) {
        this.deviceNameId = deviceNameId;
    }

    void setEventDataEnabled(String eventDataEnabled) {
        this.eventDataEnabled = eventDataEnabled;
    }

    void setGpsLatitude(Double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    void setGpsLongitude(Double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    void setIBeaconEnabled(Boolean iBeaconEnabled) {
        this.iBeaconEnabled = iBeaconEnabled;
    }

    void setIBeaconMajor(Integer iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    void setIBeaconMinor(Integer iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    void setIBeaconPower(Byte iBeaconPower) {
        this.iBeaconPower = iBeaconPower;
    }

    void setIBeaconUuid(byte[] iBeaconUuid) {
        this.iBeaconUuid = iBeaconUuid;
    }

    void setId(Long id) {
        this.id = id;
    }

    void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public String toString() {
        try {
            // With Locale.US and %d a null Long prints as "null", e.g. "id: 5, name: Door,
            // deviceNameId: null". Any formatting failure falls back to Object.toString.
            return String.format(Locale.US, "id: %d, name: %s, deviceNameId: %d", id, deviceName, deviceNameId);
        } catch (Exception ex) {
            // ignore
        }
        return super.toString();
    }
}
