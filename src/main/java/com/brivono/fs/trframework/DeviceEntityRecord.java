/*
 * Stores one device's settings as a row of the tr_device_entity table and converts it between
 * SQLite, JSON and broker data. An ordered column map per schema version drives the create SQL,
 * the column name list and the migration statements. toContentValues and readFromCursor move the
 * same column names in and out under the fixed SCHEMA_VERSION of 2. Three factories build records:
 * from a full broker configuration, from its firmware summary alone, or from an install request,
 * and fieldList names the JSON keys each one filled. toJsonObject exports only version 1 fields,
 * without the row id.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class DeviceEntityRecord implements TableRecord, JsonSerializable {
    /**
     * Holds the TimedAccessRecord slots built by fromBrokerConfig, numbered by position; neither
     * toContentValues nor readFromCursor touches this list, so it is not part of this table's row.
     */
    final ArrayList timedAccessList = new ArrayList();
    /**
     * Value of the autoincrement id column; none of the factories set it, so their records carry
     * null here, which getWhereArgs and the timed slots then pick up.
     */
    private Long rowId;
    private Long ownerId;
    private Long serialNumber;
    private Long systemCode;
    private Long deviceNameId;
    private Integer beaconPeriodMs;
    private Integer beaconTxPower;
    private String replacementReason;
    private String firmwareSetVersion;
    private String fieldList;
    private String eventDataEnabled;
    private Boolean ibeaconEnabled;
    private String ibeaconUuid;
    private Integer ibeaconMajor;
    private Integer ibeaconMinor;
    private Byte ibeaconPower;
    private String ibeaconMac;
    private String macAddress;
    private Long upi;

    private String accessCode;
    private Boolean accessCodeRequired;
    private byte[] batteryStatus;
    private Integer burstModeDuration;
    private Integer burstModeRate;
    private Integer burstModeTxPower;
    private Integer familyCode;
    private Integer productCode;
    private Integer lowPowerRate;
    private Integer lowPowerModeTxPower;
    private String moduleCode;
    private Integer normalModeRate;
    private Integer normalModeTxPower;
    private Boolean timedAccessEnabled;

    /**
     * Builds four statements in order: rename the live table to the _old_v2 name, create a fresh
     * table, copy from old to new, then drop the old table. The new table can only take the name
     * once the old one has moved, and the drop has to follow the copy or the rows are lost. Both
     * the create and the copy are given the version 1 column map, which has 19 columns.
     */
    static ArrayList buildMigrationStatements() {
        final int version = 1;
        ArrayList statements = new ArrayList();
        statements.add(SchemaHelper.renameTable(TABLE_NAME, OLD_TABLE_NAME));
        statements.add(SchemaHelper.createTable(TABLE_NAME,
                buildColumnMap(version), null));
        statements.add(SchemaHelper.copyTable(OLD_TABLE_NAME, TABLE_NAME,
                buildAlterSql(version)));
        statements.add(SchemaHelper.dropTable(OLD_TABLE_NAME));
        return statements;
    }

    /**
     * Turns the ordered column map into SchemaHelper's per-column type list; getCreateSql uses it.
     */
    private static String[] buildCreateSql(int version)
    {
        return SchemaHelper.columnTypes(buildColumnMap(version));
    }

    /**
     * Version blocks add up: version 1 gives 19 columns, version 2 adds 14 more for 33, and
     * version 0 or below gives an empty map. LinkedHashMap keeps insertion order, so names and
     * types come out in the same order every time, with id first.
     */
    private static Map buildColumnMap(int version)
    {
        Map columns = new LinkedHashMap();
        if(version >= 1) {
            columns.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            columns.put("owner_id", "INTEGER(8)");
            columns.put("serial_number", "INTEGER(8)");
            columns.put("system_code", "INTEGER(8)");
            columns.put("device_name_id", "INTEGER(8)");
            columns.put("beacon_period_ms", "INTEGER(4)");
            columns.put("beacon_tx_power", "INTEGER(4)");
            columns.put("replacement_reason", "TEXT");
            columns.put("firmware_set_version", "TEXT");
            columns.put("field_list", "TEXT");
            columns.put("event_data_enabled", "TEXT");
            columns.put("ibeacon_enabled", "INTEGER(1)");
            columns.put("ibeacon_uuid", "TEXT");
            columns.put("ibeacon_major", "INTEGER(4)");
            columns.put("ibeacon_minor", "INTEGER(4)");
            columns.put("ibeacon_power", "INTEGER(4)");
            columns.put("ibeacon_mac", "TEXT");
            columns.put("mac_address", "TEXT");
            columns.put("upi", "INTEGER(8)");
        }
        if (version >= 2) {
            columns.put("access_code", "TEXT");
            columns.put("access_code_required", "INTEGER(4)");
            columns.put("battery_status", "BLOB");
            columns.put("burst_mode_duration", "INTEGER(4)");
            columns.put("burst_mode_rate", "INTEGER(4)");
            columns.put("burst_mode_tx_power", "INTEGER(4)");
            columns.put("family_code", "INTEGER(4)");
            columns.put("product_code", "INTEGER(4)");
            columns.put("low_power_rate", "INTEGER(4)");
            columns.put("low_power_mode_tx_power", "INTEGER(4)");
            columns.put("module_code", "TEXT");
            columns.put("normal_mode_rate", "INTEGER(4)");
            columns.put("normal_mode_tx_power", "INTEGER(4)");
            columns.put("timed_access_enabled", "INTEGER(4)");
        }
        return columns;
    }

    /**
     * Gives one add-column statement for each of the 14 columns that version 2 adds, with the same
     * names and types as the version 2 block of buildColumnMap; a column added to one list needs
     * the same entry in the other for the two to agree.
     */
    static ArrayList buildAddColumnStatements() {
        ArrayList statements = new ArrayList();
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "access_code", "TEXT"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "access_code_required", "INTEGER(4)"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "battery_status", "BLOB"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "burst_mode_duration", "INTEGER(4)"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "burst_mode_rate", "INTEGER(4)"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "burst_mode_tx_power", "INTEGER(4)"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "family_code", "INTEGER(4)"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "product_code", "INTEGER(4)"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "low_power_rate", "INTEGER(4)"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "low_power_mode_tx_power", "INTEGER(4)"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "module_code", "TEXT"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "normal_mode_rate", "INTEGER(4)"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "normal_mode_tx_power", "INTEGER(4)"));
        statements.add(SchemaHelper.addColumn(TABLE_NAME, "timed_access_enabled", "INTEGER(4)"));
        return statements;
    }

    @Override
    public final String getTableName()
    {
        return TABLE_NAME;
    }

    /**
     * Writes every column of the current schema under the names buildColumnMap uses, id included;
     * with SCHEMA_VERSION at 2 both blocks run. The version 2 values are read straight from the
     * fields because they have no getters.
     */
    @Override
    public ContentValues toContentValues()
    {
        ContentValues cv = new ContentValues();
        final int version = getSchemaVersion();
        if(version >= 1) {
            ContentValuesUtil.putObject(cv, "id", getRowId());
            ContentValuesUtil.putObject(cv, "owner_id", getOwnerId());
            ContentValuesUtil.putObject(cv, "serial_number", getSerialNumber());
            ContentValuesUtil.putObject(cv, "system_code", getSystemCode());
            ContentValuesUtil.putObject(cv, "device_name_id", getDeviceNameId());
            ContentValuesUtil.putObject(cv, "beacon_period_ms", getBeaconPeriodMs());
            ContentValuesUtil.putObject(cv, "beacon_tx_power", getBeaconTxPower());
            ContentValuesUtil.putObject(cv, "replacement_reason", getReplacementReason());
            ContentValuesUtil.putObject(cv, "firmware_set_version", getFirmwareSetVersion());
            ContentValuesUtil.putObject(cv, "field_list", getFieldList());
            ContentValuesUtil.putObject(cv, "event_data_enabled", getEventDataEnabled());
            ContentValuesUtil.putObject(cv, "ibeacon_enabled", getIbeaconEnabled());
            ContentValuesUtil.putObject(cv, "ibeacon_uuid", getIbeaconUuid());
            ContentValuesUtil.putObject(cv, "ibeacon_major", getIbeaconMajor());
            ContentValuesUtil.putObject(cv, "ibeacon_minor", getIbeaconMinor());
            ContentValuesUtil.putObject(cv, "ibeacon_power", getIbeaconPower());
            ContentValuesUtil.putObject(cv, "ibeacon_mac", getIbeaconMac());
            ContentValuesUtil.putObject(cv, "mac_address", getMacAddress());
            ContentValuesUtil.putObject(cv, "upi", getUpi());
        }
        if(version >= 2) {
            ContentValuesUtil.putObject(cv, "access_code", accessCode);
            ContentValuesUtil.putObject(cv, "access_code_required", accessCodeRequired);
            ContentValuesUtil.putObject(cv, "battery_status", batteryStatus);
            ContentValuesUtil.putObject(cv, "burst_mode_duration", burstModeDuration);
            ContentValuesUtil.putObject(cv, "burst_mode_rate", burstModeRate);
            ContentValuesUtil.putObject(cv, "burst_mode_tx_power", burstModeTxPower);
            ContentValuesUtil.putObject(cv, "family_code", familyCode);
            ContentValuesUtil.putObject(cv, "product_code", productCode);
            ContentValuesUtil.putObject(cv, "low_power_rate", lowPowerRate);
            ContentValuesUtil.putObject(cv, "low_power_mode_tx_power", lowPowerModeTxPower);
            ContentValuesUtil.putObject(cv, "module_code", moduleCode);
            ContentValuesUtil.putObject(cv, "normal_mode_rate", normalModeRate);
            ContentValuesUtil.putObject(cv, "normal_mode_tx_power", normalModeTxPower);
            ContentValuesUtil.putObject(cv, "timed_access_enabled", timedAccessEnabled);
        }
        return cv;
    }

    /**
     * Yields "id = ?", paired with the single argument from getWhereArgs to address this record's
     * row.
     */
    @Override
    public final String getIdWhereClause()
    {
        return String.format("%s = ?", "id");
    }

    Integer getBeaconPeriodMs()
    {
        return beaconPeriodMs;
    }

    /**
     * Always returns SCHEMA_VERSION, currently 2; toContentValues and readFromCursor branch on it,
     * so raising the constant switches on the matching column blocks in both.
     */
    public final int getSchemaVersion()
    {
        return SCHEMA_VERSION;
    }

    /**
     * All column names for SCHEMA_VERSION in map order: 33 names, starting with id.
     */
    @Override
    public String[] getColumnNames()
    {
        return buildAlterSql(SCHEMA_VERSION);
    }

    Integer getBeaconTxPower()
    {
        return beaconTxPower;
    }

    Long getDeviceNameId()
    {
        return deviceNameId;
    }

    String getEventDataEnabled()
    {
        return eventDataEnabled;
    }

    String getFieldList()
    {
        return fieldList;
    }

    String getFirmwareSetVersion()
    {
        return firmwareSetVersion;
    }

    Boolean getIbeaconEnabled()
    {
        return ibeaconEnabled;
    }

    String getIbeaconMac()
    {
        return ibeaconMac;
    }

    Integer getIbeaconMajor()
    {
        return ibeaconMajor;
    }

    Integer getIbeaconMinor()
    {
        return ibeaconMinor;
    }

    Byte getIbeaconPower()
    {
        return ibeaconPower;
    }

    String getIbeaconUuid()
    {
        return ibeaconUuid;
    }

    @Override
    public final String getOrderBy()
    {
        return null;
    }

    Long getRowId()
    {
        return rowId;
    }

    String getMacAddress()
    {
        return macAddress;
    }

    /**
     * Exports version 1 fields under external key names that match the names fromBrokerConfig puts
     * in fieldList. For example, beaconTxPower goes out as BeaconTransmitPowerPercentage and
     * firmwareSetVersion as Version. systemCode is formatted as 8-wide hex, and only when present.
     */
    @Override
    public final JSONObject toJsonObject()
    {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.putValue(jsonObject, "OwnerID", getOwnerId());
        JsonUtil.putValue(jsonObject, "SerialNumber", getSerialNumber());
        if(systemCode != null)
        {
            JsonUtil.putValue(jsonObject, "SystemCode", ArgumentValidator.formatHex(systemCode, 8));
        }
        JsonUtil.putValue(jsonObject, "DeviceName_ID", getDeviceNameId());
        JsonUtil.putValue(jsonObject, "BeaconPeriodMs", getBeaconPeriodMs());
        JsonUtil.putValue(jsonObject, "BeaconTransmitPowerPercentage", getBeaconTxPower());
        JsonUtil.putValue(jsonObject, "ReplacementReason", getReplacementReason());
        JsonUtil.putValue(jsonObject, "Version", firmwareSetVersion);
        JsonUtil.putValue(jsonObject, "FieldList", getFieldList());
        JsonUtil.putValue(jsonObject, "EventDataEnabled", getEventDataEnabled());
        JsonUtil.putValue(jsonObject, "iBeaconEnabled", getIbeaconEnabled());
        JsonUtil.putValue(jsonObject, "iBeaconUUID", getIbeaconUuid());
        JsonUtil.putValue(jsonObject, "iBeaconMajorVer", ArgumentValidator.formatHex(ibeaconMajor, 4));
        JsonUtil.putValue(jsonObject, "iBeaconMinorVer", ArgumentValidator.formatHex(ibeaconMinor, 4));
        JsonUtil.putValue(jsonObject, "iBeaconPower", getIbeaconPower());
        JsonUtil.putValue(jsonObject, "iBeaconMac", getIbeaconMac());
        JsonUtil.putValue(jsonObject, "MACAddress", getMacAddress());
        JsonUtil.putValue(jsonObject, "UPI", getUpi());
        return jsonObject;
    }

    /**
     * Prints id and serial number in decimal and system code in uppercase hex. For example, rowId
     * 5, serialNumber 1234 and systemCode 255 give "id: 5, serialNumber: 1234, systemCode: FF".
     * Null values print as null, and any formatting exception falls back to Object.toString.
     */
    @Override
    public String toString()
    {
        try
        {
            return String.format(Locale.US, "id: %d, serialNumber: %d, systemCode: %X",
                    this.rowId, this.serialNumber, this.systemCode);
        } catch (Exception ignored)
        {
            return super.toString();
        }
    }

    Long getOwnerId()
    {
        return ownerId;
    }

    String getReplacementReason()
    {
        return replacementReason;
    }

    Long getSerialNumber()
    {
        return serialNumber;
    }

    Long getSystemCode()
    {
        return systemCode;
    }

    Long getUpi()
    {
        return upi;
    }

    /**
     * Live table name, used by getTableName and by every SQL builder here.
     */
    private static final String TABLE_NAME = "tr_device_entity";
    /**
     * Temporary name, tr_device_entity_old_v2; migration renames the live table to it, and the
     * last migration statement drops it.
     */
    private static final String OLD_TABLE_NAME = TABLE_NAME + "_old_v2";
    /**
     * Current schema version; it picks the column blocks that getCreateSql, getColumnNames,
     * toContentValues and readFromCursor include.
     */
    private static final int SCHEMA_VERSION = 2;
    /**
     * Returns only the column names of the given version's map, in map order; migration uses them
     * as the copy column list and getColumnNames returns them.
     */
    private static String[] buildAlterSql(int version)
    {
        return SchemaHelper.columnNames(buildColumnMap(version));
    }

    /**
     * Reads each column that toContentValues writes, under the same names and with matching kinds
     * (boolean, byte, blob), so a written row read back restores these fields; timedAccessList is
     * left as it was.
     */
    @Override
    public void readFromCursor(Cursor cursor) {
        final int version = getSchemaVersion();
        if(version >= 1) {
            rowId = CursorUtil.getLongObject(cursor,"id");
            ownerId = CursorUtil.getLongObject(cursor,"owner_id");
            serialNumber = CursorUtil.getLongObject(cursor,"serial_number");
            systemCode = CursorUtil.getLongObject(cursor,"system_code");
            deviceNameId = CursorUtil.getLongObject(cursor,"device_name_id");
            beaconPeriodMs = CursorUtil.getInteger(cursor,"beacon_period_ms");
            beaconTxPower = CursorUtil.getInteger(cursor,"beacon_tx_power");
            replacementReason = CursorUtil.getString(cursor,"replacement_reason");
            firmwareSetVersion = CursorUtil.getString(cursor,"firmware_set_version");
            fieldList = CursorUtil.getString(cursor,"field_list");
            eventDataEnabled = CursorUtil.getString(cursor,"event_data_enabled");
            ibeaconEnabled = CursorUtil.getBooleanObject(cursor,"ibeacon_enabled");
            ibeaconUuid = CursorUtil.getString(cursor,"ibeacon_uuid");
            ibeaconMajor = CursorUtil.getInteger(cursor,"ibeacon_major");
            ibeaconMinor = CursorUtil.getInteger(cursor,"ibeacon_minor");
            ibeaconPower = CursorUtil.getByte(cursor,"ibeacon_power");
            ibeaconMac = CursorUtil.getString(cursor,"ibeacon_mac");
            macAddress = CursorUtil.getString(cursor,"mac_address");
            upi = CursorUtil.getLongObject(cursor,"upi");
        }
        if (version >= 2) {
            accessCode = CursorUtil.getString(cursor,"access_code");
            accessCodeRequired = CursorUtil.getBooleanObject(cursor,"access_code_required");
            batteryStatus = CursorUtil.getBlob(cursor,"battery_status");
            burstModeDuration = CursorUtil.getInteger(cursor,"burst_mode_duration");
            burstModeRate = CursorUtil.getInteger(cursor,"burst_mode_rate");
            burstModeTxPower = CursorUtil.getInteger(cursor,"burst_mode_tx_power");
            familyCode = CursorUtil.getInteger(cursor,"family_code");
            productCode = CursorUtil.getInteger(cursor,"product_code");
            lowPowerRate = CursorUtil.getInteger(cursor,"low_power_rate");
            lowPowerModeTxPower = CursorUtil.getInteger(cursor,"low_power_mode_tx_power");
            moduleCode = CursorUtil.getString(cursor,"module_code");
            normalModeRate = CursorUtil.getInteger(cursor,"normal_mode_rate");
            normalModeTxPower = CursorUtil.getInteger(cursor,"normal_mode_tx_power");
            timedAccessEnabled = CursorUtil.getBooleanObject(cursor,"timed_access_enabled");
        }
    }

    /**
     * Single argument for getIdWhereClause; String.valueOf turns a null rowId into the text
     * "null".
     */
    @Override
    public final String[] getWhereArgs()
    {
        return new String[] {String.valueOf(getRowId())};
    }

    /**
     * Column definitions for the current version, all 33 columns.
     */
    @Override
    public String[] getCreateSql()
    {
        return buildCreateSql(SCHEMA_VERSION);
    }

    /**
     * Copies a broker configuration into a new record with null rowId and systemCode, and records
     * in fieldList the JSON keys it filled. With iBeacon support the list joins to
     * BeaconPeriodMs,BeaconTransmitPowerPercentage,EventDataEnabled,iBeaconEnabled,iBeaconUUID,iBeaconPower,iBeaconMajorVer,iBeaconMinorVer,iBeaconMac,Version.
     * Without it, the list is only BeaconPeriodMs,BeaconTransmitPowerPercentage,Version.
     */
    static DeviceEntityRecord fromBrokerConfig(TRBrokerConfig brokerConfig)
    {
        ArrayList fieldList = new ArrayList();

        DeviceEntityRecord record = new DeviceEntityRecord();
        record.upi = brokerConfig.upi;
        record.systemCode = null;
        record.serialNumber = brokerConfig.serialNumber;
        record.beaconPeriodMs = brokerConfig.getAdvertisingInterval();
        record.beaconTxPower = brokerConfig.txPower;

        fieldList.add("BeaconPeriodMs");
        fieldList.add("BeaconTransmitPowerPercentage");

        // only include the iBeacon config if the device supports it
        if(brokerConfig.ibeaconSupported)
        {
            // Encryption is checked before the event flag, so a config with both set yields
            // Encrypted, and only one with neither yields Disabled.
            if(brokerConfig.isRmsEncryptionEnabled()) {
                record.eventDataEnabled = "Encrypted";
            } else if(brokerConfig.isRmsEventEnabled()){
                record.eventDataEnabled = "Enabled";
            } else {
                record.eventDataEnabled = "Disabled";
            }
            record.ibeaconEnabled = brokerConfig.isIBeaconEnabled();
            record.ibeaconUuid = ArgumentValidator.bytesToHex(brokerConfig.iBeaconProximityUuid);
            record.ibeaconMajor = brokerConfig.iBeaconMajor;
            record.ibeaconMinor = brokerConfig.iBeaconMinor;
            record.ibeaconPower = brokerConfig.iBeaconTxPowerRef;
            record.ibeaconMac = ArgumentValidator.bytesToHex(brokerConfig.iBeaconMacAddress);

            fieldList.add("EventDataEnabled");
            fieldList.add("iBeaconEnabled");
            fieldList.add("iBeaconUUID");
            fieldList.add("iBeaconPower");
            fieldList.add("iBeaconMajorVer");
            fieldList.add("iBeaconMinorVer");
            fieldList.add("iBeaconMac");
        }

        // These version 2 fields are copied whether or not iBeacon is supported, but they add
        // nothing to fieldList.
        record.accessCode = brokerConfig.accessCode;
        record.accessCodeRequired = brokerConfig.isAccessCodeRequired();
        record.batteryStatus = brokerConfig.batteryStatus;
        record.burstModeDuration = brokerConfig.burstModeDuration;
        record.burstModeRate = brokerConfig.burstModeRate;
        record.burstModeTxPower = brokerConfig.burstModeTxPower;
        record.familyCode = brokerConfig.familyCode;
        record.productCode = brokerConfig.productCode;
        record.lowPowerRate = brokerConfig.lowPowerModeRate;
        record.lowPowerModeTxPower = brokerConfig.lowPowerModeTxPower;
        record.moduleCode = brokerConfig.moduleCode;
        record.normalModeRate = brokerConfig.normalModeRate;
        record.normalModeTxPower = brokerConfig.normalModeTxPower;
        record.timedAccessEnabled = brokerConfig.isTimedAccessEnabled();

        record.timedAccessList.clear();
        // Each DKTimedAccess becomes a TimedAccessRecord carrying its start and end times and the
        // seven day flags, in the broker list's order.
        for(DKTimedAccess timedAccess : (ArrayList<DKTimedAccess>) brokerConfig.timedAccessList){
            TimedAccessRecord timeSlot = new TimedAccessRecord();
            timeSlot.startTime = timedAccess.startTime;
            timeSlot.endTime = timedAccess.endTime;
            timeSlot.sundayEnabled = timedAccess.sundayEnabled;
            timeSlot.mondayEnabled = timedAccess.mondayEnabled;
            timeSlot.tuesdayEnabled = timedAccess.tuesdayEnabled;
            timeSlot.wednesdayEnabled = timedAccess.wednesdayEnabled;
            timeSlot.thursdayEnabled = timedAccess.thursdayEnabled;
            timeSlot.fridayEnabled = timedAccess.fridayEnabled;
            timeSlot.saturdayEnabled = timedAccess.saturdayEnabled;

            // Takes the list size before the add as the slot number, so slots come out as 0, 1, 2
            // and so on.
            timeSlot.timeSlot = record.timedAccessList.size();
            // rowId is still null on this new record, so every slot's deviceRowId is null here.
            timeSlot.deviceRowId = record.rowId;

            record.timedAccessList.add(timeSlot);
        }
        // Version is appended last to fieldList, after whatever the iBeacon branch added.
        record.firmwareSetVersion = brokerConfig.getFirmwareVersionSummary();

        fieldList.add("Version");

        record.fieldList = ArgumentValidator.joinStrings(ArgumentValidator.listToArray(fieldList), ",");

        return record;
    }

    /**
     * Builds a record with only the serial number and firmware summary; fieldList "Version" marks
     * that single key as filled.
     */
    static DeviceEntityRecord fromBrokerConfigVersion(TRBrokerConfig brokerConfig)
    {
        DeviceEntityRecord record = new DeviceEntityRecord();
        record.serialNumber = brokerConfig.serialNumber;
        record.firmwareSetVersion = brokerConfig.getFirmwareVersionSummary();

        record.fieldList = "Version";

        return record;
    }

    /**
     * Builds from the install request's configAfterProgram, adding the owner id, replacement
     * reason and an optional device name id. installRequest.owner must be non-null because getId
     * is called on it, while a null deviceName leaves deviceNameId null. fieldList and the iBeacon
     * and version 2 fields stay unset.
     */
    static DeviceEntityRecord fromInstallRequest(TRDeviceInstallRequest installRequest) {
        TRBrokerConfig brokerConfig = installRequest.configAfterProgram;
        DeviceEntityRecord record = new DeviceEntityRecord();
        record.serialNumber = brokerConfig.serialNumber;
        record.ownerId = installRequest.owner.getId();
        record.deviceNameId = null;
        record.replacementReason = installRequest.replacementReason;
        if (installRequest.deviceName != null)
        {
            record.deviceNameId = installRequest.deviceName.getDeviceNameId();
        }
        record.upi = brokerConfig.upi;
        record.firmwareSetVersion = brokerConfig.getFirmwareVersionSummary();
        record.beaconPeriodMs = brokerConfig.getAdvertisingInterval();
        record.beaconTxPower = brokerConfig.txPower;
        return record;
    }
}
