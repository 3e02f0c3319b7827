/*
 * Stores one tracking event as a row of the SQLite table tr_tracking and turns it into JSON for
 * upload. populateFrom fills the fields from a DeviceErrorInfo session record. toContentValues and
 * fillFromCursor move the fields to and from the database by column name. buildJson renders the
 * upload form and reads several values back out of the JSON text kept in additionalNotes. The
 * static migration builders return lists of schema commands that either add columns in place or
 * rebuild the table through a renamed backup; the rebuild maps grow from 21 to 48 columns, and
 * intent_type is only ever added in place, giving the 49 columns listed.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable holder whose fields are all reference types, so null means a value was never set. Each
 * field pairs with one column-name constant and, for most fields, a package or private getter and
 * setter. The class serves both as a database row through TableRecord and as a JSON payload
 * through JsonSerializable.
 */
@SuppressWarnings("CanBeFinal")
final class TrackingRecord implements TableRecord, JsonSerializable
{
    /**
     * Row id held in the AUTOINCREMENT primary key. It stays null until set or loaded from a
     * cursor, and the update and delete where clause matches on it.
     */
    private Long recordId;
    /**
     * Rendered in JSON as an uppercase hex string padded to two digits; populateFrom leaves it
     * untouched.
     */
    private Integer operationCode;
    private Long keySerial;
    private Long deviceSerial;
    /**
     * Seeded by populateFrom from the session record and replaced by the session info's system
     * code when the serial fallback runs.
     */
    private Long deviceSystemCode;
    private Long activityTimestamp;
    private Long keyTimestamp;
    /**
     * Raw bytes copied from the session record. With two or more bytes, the battery level is read
     * as an int from offset 0; otherwise the beacon data is the source.
     */
    private byte[] deviceBatteryStatus;
    /**
     * Latitude, longitude, accuracy and location timestamp are set together, and only when the
     * session record carries a location.
     */
    private Double latitude;
    private Double longitude;
    private Double locationAccuracy;
    private Long locationTimestamp;
    private String operationReason;
    private String optField0;
    private String optField1;
    private Long remoteProgrammingId;
    /**
     * Filled from the session time's duration and sent as OperationTotalDurationMS.
     */
    private Long actionDuration;
    private Long keyboxCommDuration;
    private String keyholderInfo;
    /**
     * Preset by the constructor to the Tracking type; a cursor load overwrites it with the stored
     * value.
     */
    private Integer downloadType;
    /**
     * Copied from the session record and sent as the formatted HostEventDate.
     */
    private Long brokerReferenceTime;
    private Long connectRetries;
    private Long keyboxErrorCode;
    /**
     * Set to 0 by populateFrom and replaced only when the session exit code is non-zero.
     */
    private Long trErrorCode;
    private Long lastCommandId;
    private Long rxMissedPacketRequestCount;
    private Long rxTotalPackets;
    private Long txMissedPacketRequestCount;
    private Long txRetryPackets;
    private Long txTotalPackets;
    private Long brokerTimeAdjustment;
    /**
     * Holds the session id string that populateFrom copies in.
     */
    private String logTag;
    /**
     * Holds the session state value; getKbActionName and addDiagnostics turn it into an operation
     * name.
     */
    private Long kbAction;
    /**
     * Filled from the session record's name and sent as hsId in diagnostics.
     */
    private String hostSessionId;
    private Long connectDuration;
    private Long userIntentDuration;
    /**
     * Filled from the metrics total time and sent as OperationDurationMS.
     */
    private Long activeDuration;
    /**
     * Sent in diagnostics as hex, and used as the battery-level source when the battery status has
     * fewer than two bytes.
     */
    private byte[] beaconMfgData;
    /**
     * Filled from the session record's counter field and sent as rssi in diagnostics.
     */
    private Integer deviceRssiLevel;
    private String sessionIntent;
    private String sessionStateOnIntent;
    /**
     * Holds JSON object text built at the end of populateFrom. getNoteString, getNoteLong and
     * appendAdditionalNotes parse it again on every call.
     */
    private String additionalNotes;
    /**
     * Serialized to JSON as 1 only when true; null and false both give 0. Only setInstallEvent or
     * a cursor load sets it.
     */
    private Boolean installEvent;
    private Integer checksum;
    private Long keySystemCode;
    /**
     * Reset to an empty string by populateFrom and replaced only when the session carries an
     * operation request.
     */
    private String correlationId;
    /**
     * Unlike correlationId and authType, populateFrom does not reset this field; it is assigned
     * only when an operation request is present.
     */
    private String intentType;

    /**
     * Three states: null when no authentication was supplied, otherwise whether the access code
     * was non-empty. JSON renders null and false alike as 0.
     */
    private Boolean accessCodeUsed;

    /**
     * Set to "pin" when the authentication code type is 0, "module" for any other type, and an
     * empty string when no authentication exists.
     */
    private String authType;

    /**
     * Column names shared by the schema arrays, ContentValues, cursor reads and every migration.
     * Renaming one changes the database column, and rows stored under the old name would no longer
     * be read.
     */
    private static final String COL_ID = "id";
    private static final String COL_OP_CODE = "operation_code";
    private static final String COL_KEY_SERIAL = "key_serial";
    private static final String COL_DEVICE_SERIAL = "device_serial";
    private static final String COL_DEVICE_SYS_CODE = "device_system_code";
    private static final String COL_ACT_TIME = "activity_timestamp";
    private static final String COL_KEY_TIME = "key_timestamp";
    private static final String COL_BATTERY_STATUS = "device_battery_status";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";
    private static final String COL_LOC_ACCURACY = "location_accuracy";
    private static final String COL_LOC_TIME = "location_timestamp";
    private static final String COL_OP_REASON = "operation_reason";
    private static final String COL_OPT_FIELD0 = "opt_field0";
    private static final String COL_OPT_FIELD1 = "opt_field1";
    private static final String COL_REMOTE_PROG_ID = "remote_programming_id";
    private static final String COL_ACTION_DUR = "action_duration";
    private static final String COL_KEYBOX_COMM_DUR = "keybox_comm_duration";
    private static final String COL_KEYHOLDER_INFO = "keyholder_info";
    private static final String COL_DOWNLOAD_TYPE = "download_type";
    private static final String COL_BROKER_REF_TIME = "broker_reference_time";
    private static final String COL_CONNECT_RETRIES = "connect_retries";
    private static final String COL_KEYBOX_ERROR_CODE = "keybox_error_code";
    private static final String COL_TR_ERROR_CODE = "tr_error_code";
    private static final String COL_LAST_CMD_ID = "last_command_id";
    private static final String COL_RX_MISSED_PKT_REQ = "rx_missed_packet_request_count";
    private static final String COL_RX_TOTAL_PKTS = "rx_total_packets";
    private static final String COL_TX_MISSED_PKT_REQ = "tx_missed_packet_request_count";
    private static final String COL_TX_RETRY_PKTS = "tx_retry_packets";
    private static final String COL_TX_TOTAL_PKTS = "tx_total_packets";
    private static final String COL_BROKER_TIME_ADJ = "broker_time_adjustment";
    private static final String COL_LOG_TAG = "log_tag";
    private static final String COL_KB_ACTION = "kb_action";
    private static final String COL_HOST_SESSION_ID = "host_session_id";
    private static final String COL_CONNECT_DURATION = "connect_duration";
    private static final String COL_USER_INTENT_DUR = "user_intent_duration";
    private static final String COL_ACTIVE_DURATION = "active_duration";
    private static final String COL_BEACON_MFG_DATA = "beacon_mfg_data";
    private static final String COL_RSSI_LEVEL = "device_rssi_level";
    private static final String COL_SESSION_INTENT = "session_intent";
    private static final String COL_SESSION_STATE_INT = "session_state_on_intent";
    private static final String COL_ADDT_NOTES = "additional_notes";
    private static final String COL_INSTALL_EVENT = "install_event";
    private static final String COL_CHECKSUM = "checksum";
    private static final String COL_KEY_SYS_CODE = "key_system_code";
    private static final String COL_CORRELATION_ID = "correlation_id";
    private static final String COL_ACCESS_CODE_USED = "access_code_used";
    private static final String COL_AUTH_TYPE = "auth_type";
    private static final String COL_INTENT_TYPE = "intent_type";

    /**
     * Also the stem of the backup table names used while a rebuild migration runs.
     */
    private static final String TABLE_NAME = "tr_tracking";

    /**
     * SQL type strings used for CREATE TABLE and ADD COLUMN. SQLite gives any declared type
     * containing INT integer affinity, so the (4), (8) and (1) sizes do not limit the stored
     * values.
     */
    private static final String COLUMN_TYPE_INT4 = "INTEGER(4)";
    private static final String COLUMN_TYPE_INT8 = "INTEGER(8)";
    /**
     * A column declared INTEGER PRIMARY KEY aliases the rowid. With AUTOINCREMENT, SQLite assigns
     * an id larger than any used before when an insert leaves the column out.
     */
    private static final String COLUMN_TYPE_INT8_PK = "INTEGER PRIMARY KEY AUTOINCREMENT";
    private static final String COLUMN_TYPE_BLOB = "BLOB";
    private static final String COLUMN_TYPE_DOUBLE = "REAL";
    private static final String COLUMN_TYPE_TEXT = "TEXT";
    private static final String COLUMN_TYPE_BOOL = "INTEGER(1)";

    /**
     * New records start as the Tracking download type; every other field stays null until
     * populateFrom, fillFromCursor or a setter runs.
     */
    TrackingRecord() {
        setDownloadType(DKDownloadType.Tracking.getValue());
    }

    /**
     * Lists the 49 current columns. Position i must line up with position i of getColumnTypes, so
     * a new column goes into both arrays at the same index, and existing databases also need a
     * migration that adds it.
     */
    @Override
    public String[] getColumnNames()
    {
        String[] names = {
                COL_ID,  // 0
                COL_OP_CODE,  // 1
                COL_KEY_SERIAL,  // 2
                COL_DEVICE_SERIAL,  // 3
                COL_DEVICE_SYS_CODE,  // 4
                COL_ACT_TIME,  // 5
                COL_KEY_TIME,  // 6
                COL_BATTERY_STATUS,  // 7
                COL_LATITUDE,  // 8
                COL_LONGITUDE,  // 9
                COL_LOC_ACCURACY,  // 10
                COL_LOC_TIME,  // 11
                COL_OP_REASON,  // 12
                COL_OPT_FIELD0,  // 13
                COL_OPT_FIELD1,  // 14
                COL_REMOTE_PROG_ID,  // 15
                COL_ACTION_DUR,  // 16
                COL_KEYBOX_COMM_DUR,  // 17
                COL_KEYHOLDER_INFO, // 18
                COL_DOWNLOAD_TYPE, // 19
                COL_BROKER_REF_TIME, // 20
                COL_CONNECT_RETRIES, // 21
                COL_KEYBOX_ERROR_CODE, // 22
                COL_TR_ERROR_CODE, // 23
                COL_LAST_CMD_ID, // 24
                COL_RX_MISSED_PKT_REQ, // 25
                COL_RX_TOTAL_PKTS, // 26
                COL_TX_MISSED_PKT_REQ, // 27
                COL_TX_RETRY_PKTS, // 28
                COL_TX_TOTAL_PKTS, // 29
                COL_BROKER_TIME_ADJ, // 30
                COL_LOG_TAG, // 31
                COL_KB_ACTION, // 32
                COL_HOST_SESSION_ID, // 33
                COL_CONNECT_DURATION, // 34
                COL_USER_INTENT_DUR, // 35
                COL_ACTIVE_DURATION, // 36
                COL_BEACON_MFG_DATA, // 37
                COL_RSSI_LEVEL, // 38
                COL_SESSION_INTENT, // 39
                COL_SESSION_STATE_INT, // 40
                COL_ADDT_NOTES, // 41
                COL_INSTALL_EVENT, // 42
                COL_CHECKSUM, // 43
                COL_KEY_SYS_CODE, // 44
                COL_CORRELATION_ID, // 45
                COL_ACCESS_CODE_USED, // 46
                COL_AUTH_TYPE, // 47
                COL_INTENT_TYPE // 48
        };
        return names;
    }

    /**
     * Returns null, so no column is named as a version column for this table.
     */
    @Override
    public final String getVersionColumnName()
    {
        return null;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }


    /**
     * Maps each field to its column for an insert or update, keyed by the same constants that
     * fillFromCursor reads. Fields with getters go through them. Those without getters
     * (correlation id, access-code flag, auth type, intent type, install event) are read directly.
     */
    @Override
    public final ContentValues toContentValues()
    {
        ContentValues cv = new ContentValues();
        ContentValuesUtil.putLongIfNotNull(cv, COL_ID, getRecordIdValue());
        ContentValuesUtil.putIntegerIfNotNull(cv, COL_OP_CODE, getOperationCode());
        ContentValuesUtil.putLongIfNotNull(cv, COL_KEY_SERIAL, getKeySerial());
        ContentValuesUtil.putLongIfNotNull(cv, COL_DEVICE_SERIAL, getDeviceSerial());
        ContentValuesUtil.putLongIfNotNull(cv, COL_DEVICE_SYS_CODE, getDeviceSystemCode());
        ContentValuesUtil.putLongIfNotNull(cv, COL_ACT_TIME, getActivityTimestamp());
        ContentValuesUtil.putLongIfNotNull(cv, COL_KEY_TIME, getKeyTimestamp());
        ContentValuesUtil.putBytesIfNotNull(cv, COL_BATTERY_STATUS, getDeviceBatteryStatus());
        ContentValuesUtil.putDoubleIfNotNull(cv, COL_LATITUDE, getLatitudeValue());
        ContentValuesUtil.putDoubleIfNotNull(cv, COL_LONGITUDE, getLongitude());
        ContentValuesUtil.putDoubleIfNotNull(cv, COL_LOC_ACCURACY, getLocationAccuracy());
        ContentValuesUtil.putLongIfNotNull(cv, COL_LOC_TIME, getLocationTimestamp());
        ContentValuesUtil.putStringIfNotNull(cv, COL_OP_REASON, getOperationReason());
        ContentValuesUtil.putStringIfNotNull(cv, COL_OPT_FIELD0, getOptField0());
        ContentValuesUtil.putStringIfNotNull(cv, COL_OPT_FIELD1, getOptField1());
        ContentValuesUtil.putLongIfNotNull(cv, COL_REMOTE_PROG_ID, getRemoteProgrammingId());
        ContentValuesUtil.putLongIfNotNull(cv, COL_ACTION_DUR, getActionDuration());
        ContentValuesUtil.putLongIfNotNull(cv, COL_KEYBOX_COMM_DUR, getKeyboxCommDuration());
        ContentValuesUtil.putStringIfNotNull(cv, COL_KEYHOLDER_INFO, getKeyholderInfo());

        ContentValuesUtil.putIntegerIfNotNull(cv, COL_DOWNLOAD_TYPE, getDownloadType());
        ContentValuesUtil.putLongIfNotNull(cv, COL_BROKER_REF_TIME, getBrokerReferenceTime());
        ContentValuesUtil.putLongIfNotNull(cv, COL_CONNECT_RETRIES, getConnectRetriesValue());
        ContentValuesUtil.putLongIfNotNull(cv, COL_KEYBOX_ERROR_CODE, getKeyboxErrorCode());
        ContentValuesUtil.putLongIfNotNull(cv, COL_TR_ERROR_CODE, getTrErrorCode());
        ContentValuesUtil.putLongIfNotNull(cv, COL_LAST_CMD_ID, getLastCommandId());
        ContentValuesUtil.putLongIfNotNull(cv, COL_RX_MISSED_PKT_REQ, getRxMissedPacketRequestCount());
        ContentValuesUtil.putLongIfNotNull(cv, COL_RX_TOTAL_PKTS, getRxTotalPackets());
        ContentValuesUtil.putLongIfNotNull(cv, COL_TX_MISSED_PKT_REQ, getTxMissedPacketRequestCount());
        ContentValuesUtil.putLongIfNotNull(cv, COL_TX_RETRY_PKTS, getTxRetryPackets());
        ContentValuesUtil.putLongIfNotNull(cv, COL_TX_TOTAL_PKTS, getTxTotalPackets());
        ContentValuesUtil.putLongIfNotNull(cv, COL_BROKER_TIME_ADJ, getBrokerTimeAdjustmentValue());
        ContentValuesUtil.putStringIfNotNull(cv, COL_LOG_TAG, getLogTag());
        ContentValuesUtil.putLongIfNotNull(cv, COL_KB_ACTION, getKbAction());
        ContentValuesUtil.putStringIfNotNull(cv, COL_HOST_SESSION_ID, getHostSessionId());
        ContentValuesUtil.putLongIfNotNull(cv, COL_CONNECT_DURATION, getConnectDuration());
        ContentValuesUtil.putLongIfNotNull(cv, COL_USER_INTENT_DUR, getUserIntentDuration());
        ContentValuesUtil.putLongIfNotNull(cv, COL_ACTIVE_DURATION, getActiveDuration());
        ContentValuesUtil.putBytesIfNotNull(cv, COL_BEACON_MFG_DATA, getBeaconMfgDataValue());
        ContentValuesUtil.putIntegerIfNotNull(cv, COL_RSSI_LEVEL, getDeviceRssiLevel());
        ContentValuesUtil.putStringIfNotNull(cv, COL_SESSION_INTENT, getSessionIntent());
        ContentValuesUtil.putStringIfNotNull(cv, COL_SESSION_STATE_INT, getSessionStateOnIntent());
        ContentValuesUtil.putStringIfNotNull(cv, COL_ADDT_NOTES, getAdditionalNotesValue());
        // Goes through putBoolean rather than an IfNotNull variant, unlike access_code_used a few
        // lines below. What a null installEvent produces is therefore decided by that helper.
        ContentValuesUtil.putBoolean(cv, COL_INSTALL_EVENT, installEvent);
        ContentValuesUtil.putIntegerIfNotNull(cv, COL_CHECKSUM, getChecksumValue());
        ContentValuesUtil.putLongIfNotNull(cv, COL_KEY_SYS_CODE, getKeySystemCode());
        ContentValuesUtil.putStringIfNotNull(cv, COL_CORRELATION_ID, correlationId);
        ContentValuesUtil.putBooleanIfNotNull(cv, COL_ACCESS_CODE_USED, accessCodeUsed);
        ContentValuesUtil.putStringIfNotNull(cv, COL_AUTH_TYPE, authType);
        ContentValuesUtil.putStringIfNotNull(cv, COL_INTENT_TYPE, intentType);

        return cv;
    }

    /**
     * Uses the packed form: diagnostics and notes are serialized into the single Notes string
     * rather than spread over top-level keys.
     */
    @Override
    public JSONObject toJsonObject()
    {
        return buildJson(true);
    }

    /**
     * Builds the upload JSON from the fields: timestamps become formatted dates, error codes
     * become hex, and the OS version, library version and permission id are read back out of the
     * notes JSON. When securityInt is true, the diagnostics go in as one string under Notes; when
     * false, the same keys are added straight into the returned object. Each call parses
     * additionalNotes three times through the note getters, plus once more when the notes are
     * appended to the diagnostics.
     */
    public JSONObject buildJson(boolean securityInt)
    {
        JSONObject jo = new JSONObject();
        JsonUtil.put(jo, "DeviceSerial", getDeviceSerial());
        JsonUtil.put(jo, "KeySerial", getKeySerial());
        // formatTimestamp passes a null field through as null, so an unset time yields a null date
        // value rather than a formatted epoch.
        JsonUtil.put(jo, "ActivityDate", formatTimestamp(getActivityTimestamp()));
        JsonUtil.put(jo, "OperationCode", getOperationCodeHex());
        JsonUtil.put(jo, "DownloadType", getDownloadType());
        // Decimal string from getDeviceBatteryLevel; it is "0" when neither the battery status nor
        // the beacon data is available.
        JsonUtil.put(jo, "DeviceBatteryLevel", getDeviceBatteryLevel());
        JsonUtil.put(jo, "KeyholderInfo", getKeyholderInfo());
        // The system code is rendered through ArgumentValidator.toHexId rather than formatHex.
        JsonUtil.put(jo, "SystemCode", ArgumentValidator.toHexId(getDeviceSystemCode()));
        JsonUtil.put(jo, "KeyTime", formatTimestamp(getKeyTimestamp()));
        JsonUtil.put(jo, "Opt1", getOptField0());
        JsonUtil.put(jo, "Opt2", getOptField1());
        JsonUtil.put(jo, "GpsLatitude", getLatitudeValue());
        JsonUtil.put(jo, "GpsLongitude", getLongitude());
        JsonUtil.put(jo, "GpsAccuracy", getLocationAccuracy());
        JsonUtil.put(jo, "GpsDate", formatTimestamp(getLocationTimestamp()));
        JsonUtil.put(jo, "OperationReason", getOperationReason());
        JsonUtil.put(jo, "RemoteProgrammingCommandID", getRemoteProgrammingId());
        // Duration keys do not follow the field names: OperationDurationMS takes activeDuration,
        // and OperationTotalDurationMS takes actionDuration.
        JsonUtil.put(jo, "OperationDurationMS", getActiveDuration());
        JsonUtil.put(jo, "OperationCommDurationMS", getKeyboxCommDuration());
        JsonUtil.put(jo, "OperationConnectDurationMS", getConnectDuration());
        JsonUtil.put(jo, "OperationTotalDurationMS", getActionDuration());
        JsonUtil.put(jo, "OperationUserIntentDurationMS", getUserIntentDuration());
        JsonUtil.put(jo, "HostEventDate", formatTimestamp(getBrokerReferenceTime()));
        // Uses the clock at serialization, not a stored field, so two calls on the same record can
        // give different KeyEntryDate values.
        JsonUtil.put(jo, "KeyEntryDate", formatTimestamp(System.currentTimeMillis()));
        // Unpadded uppercase hex, for example 255 becomes "FF"; null stays null.
        JsonUtil.put(jo, "KeyboxErrorCode", formatHex(getKeyboxErrorCode()));
        JsonUtil.put(jo, "FrameworkErrorCode", formatHex(getTrErrorCode()));
        JsonUtil.put(jo, "SessionStartReason", getSessionIntent());
        JsonUtil.put(jo, "SessionStateOnIntent", getSessionStateOnIntent());
        // Booleans are sent as 1 or 0, with null counted as 0.
        JsonUtil.put(jo, "InstallEvent", (installEvent != null && installEvent) ? 1 : 0);
        JsonUtil.put(jo, "CorrelationId", correlationId);
        JsonUtil.put(jo, "AuthType", authType);
        JsonUtil.put(jo, "AccessCodeUsed", (accessCodeUsed != null && accessCodeUsed) ? 1 : 0);
        // Read from the pId note, which populateFrom fills from the session record's startTime.
        // The value is null when the notes are missing or lack that key.
        JsonUtil.put(jo, "PermissionId", getNoteLong("pId"));
        JsonUtil.put(jo, "IntentType", intentType);
        JsonUtil.put(jo, "LastCommand", formatHex(getLastCommandId()));
        JsonUtil.put(jo, "OSVersion", getNoteString("osv"));
        JsonUtil.put(jo, "LibraryVersion", getNoteString("fwv"));



        // Both branches run addDiagnostics; they differ only in whether its keys end up nested in
        // a string or at the top level.
        if (securityInt)
        {
            JsonUtil.put(jo, "Notes", formatNotes());
        } else {
            addDiagnostics(jo);
        }
        return jo;
    }

    /**
     * Shows the ContentValues form for logging. If building it throws, the method falls back to
     * the default Object representation, so toString itself does not throw.
     */
    @Override
    public String toString()
    {
        String retString;
        try
        {
            retString = toContentValues().toString();
        } catch (Exception ex)
        {
            retString = super.toString();
        }
        return retString;
    }


    /**
     * Reads every current column by name from the cursor's current row, so the cursor must already
     * be positioned on a row. Fields without setters are assigned directly. Only the location
     * timestamp uses getNullableLong. The two boolean columns use different readers: getBoolean
     * for install_event and getBooleanObject for access_code_used.
     */
    @Override
    public void fillFromCursor(Cursor c)
    {
        setRecordId(CursorUtil.getLong(c, COL_ID));
        setOperationCode(CursorUtil.getInt(c, COL_OP_CODE));
        setKeySerial(CursorUtil.getLong(c, COL_KEY_SERIAL));
        setDeviceSerial(CursorUtil.getLong(c, COL_DEVICE_SERIAL));
        setDeviceSystemCode(CursorUtil.getLong(c, COL_DEVICE_SYS_CODE));
        setActivityTimestamp(CursorUtil.getLong(c, COL_ACT_TIME));
        setKeyTimestamp(CursorUtil.getLong(c, COL_KEY_TIME));
        setDeviceBatteryStatus(CursorUtil.getBlob(c, COL_BATTERY_STATUS));
        setLatitude(CursorUtil.getDouble(c, COL_LATITUDE));
        setLongitude(CursorUtil.getDouble(c, COL_LONGITUDE));
        setLocationAccuracy(CursorUtil.getDouble(c, COL_LOC_ACCURACY));
        setLocationTimestamp(CursorUtil.getNullableLong(c, COL_LOC_TIME));
        setOperationReason(CursorUtil.getString(c, COL_OP_REASON));
        setOptField0(CursorUtil.getString(c, COL_OPT_FIELD0));
        setOptField1(CursorUtil.getString(c, COL_OPT_FIELD1));
        setRemoteProgrammingId(CursorUtil.getLong(c, COL_REMOTE_PROG_ID));
        setActionDuration(CursorUtil.getLong(c, COL_ACTION_DUR));
        setKeyboxCommDuration(CursorUtil.getLong(c, COL_KEYBOX_COMM_DUR));
        setKeyholderInfoValue(CursorUtil.getString(c, COL_KEYHOLDER_INFO));
        // Replaces the Tracking default set by the constructor with whatever the row holds.
        setDownloadType(CursorUtil.getInt(c, COL_DOWNLOAD_TYPE));
        setBrokerReferenceTime(CursorUtil.getLong(c, COL_BROKER_REF_TIME));
        setConnectRetries(CursorUtil.getLong(c, COL_CONNECT_RETRIES));
        setKeyboxErrorCode(CursorUtil.getLong(c, COL_KEYBOX_ERROR_CODE));
        setTrErrorCode(CursorUtil.getLong(c, COL_TR_ERROR_CODE));
        setLastCommandId(CursorUtil.getLong(c, COL_LAST_CMD_ID));
        setRxMissedPacketRequestCount(CursorUtil.getLong(c, COL_RX_MISSED_PKT_REQ));
        setRxTotalPackets(CursorUtil.getLong(c, COL_RX_TOTAL_PKTS));
        setTxMissedPacketRequestCount(CursorUtil.getLong(c, COL_TX_MISSED_PKT_REQ));
        setTxRetryPackets(CursorUtil.getLong(c, COL_TX_RETRY_PKTS));
        setTxTotalPackets(CursorUtil.getLong(c, COL_TX_TOTAL_PKTS));
        setBrokerTimeAdjustment(CursorUtil.getLong(c, COL_BROKER_TIME_ADJ));
        setLogTag(CursorUtil.getString(c, COL_LOG_TAG));
        setKbAction(CursorUtil.getLong(c, COL_KB_ACTION));
        setHostSessionId(CursorUtil.getString(c, COL_HOST_SESSION_ID));
        setConnectDuration(CursorUtil.getLong(c, COL_CONNECT_DURATION));
        setUserIntentDuration(CursorUtil.getLong(c, COL_USER_INTENT_DUR));
        setActiveDuration(CursorUtil.getLong(c, COL_ACTIVE_DURATION));
        setBeaconMfgData(CursorUtil.getBlob(c, COL_BEACON_MFG_DATA));
        setDeviceRssiLevel(CursorUtil.getInt(c, COL_RSSI_LEVEL));
        setSessionIntent(CursorUtil.getString(c, COL_SESSION_INTENT));
        setSessionStateOnIntent(CursorUtil.getString(c, COL_SESSION_STATE_INT));
        setAdditionalNotes(CursorUtil.getString(c, COL_ADDT_NOTES));
        installEvent = CursorUtil.getBoolean(c, COL_INSTALL_EVENT);
        setChecksum(CursorUtil.getInt(c, COL_CHECKSUM));
        setKeySystemCode(CursorUtil.getLong(c, COL_KEY_SYS_CODE));
        correlationId = CursorUtil.getString(c, COL_CORRELATION_ID);
        accessCodeUsed = CursorUtil.getBooleanObject(c, COL_ACCESS_CODE_USED);
        authType = CursorUtil.getString(c, COL_AUTH_TYPE);
        intentType = CursorUtil.getString(c, COL_INTENT_TYPE);
    }

    /**
     * Matches a single row by id; getWhereArgs supplies the bound value for the one placeholder.
     */
    @Override
    public String getWhereClause()
    {
        return String.format("%s = ?", COL_ID);
    }

    /**
     * Binds the record id as text, so the id must be set first. String.valueOf turns a null Long
     * into the string "null".
     */
    @Override
    public String[] getWhereArgs()
    {
        return new String[]
                {
                    String.valueOf(getRecordIdValue())
                };
    }

    /**
     * Parallel to getColumnNames index by index: 49 SQL types, with index 0 as the autoincrement
     * key.
     */
    @Override
    public String[] getColumnTypes() {
        String[] types = {
                COLUMN_TYPE_INT8_PK,  // 0
                COLUMN_TYPE_INT4,  // 1
                COLUMN_TYPE_INT8,  // 2
                COLUMN_TYPE_INT8,  // 3
                COLUMN_TYPE_INT8,  // 4
                COLUMN_TYPE_INT8,  // 5
                COLUMN_TYPE_INT8,  // 6
                COLUMN_TYPE_BLOB,  // 7
                COLUMN_TYPE_DOUBLE,  // 8
                COLUMN_TYPE_DOUBLE,  // 9
                COLUMN_TYPE_DOUBLE,  // 10
                COLUMN_TYPE_INT8,  // 11
                COLUMN_TYPE_TEXT,  // 12
                COLUMN_TYPE_TEXT,  // 13
                COLUMN_TYPE_TEXT,  // 14
                COLUMN_TYPE_INT8,  // 15
                COLUMN_TYPE_INT8,  // 16
                COLUMN_TYPE_INT8,  // 17
                COLUMN_TYPE_TEXT,  // 18
                COLUMN_TYPE_INT4, // 19
                COLUMN_TYPE_INT8,  // 20
                COLUMN_TYPE_INT8,  // 21
                COLUMN_TYPE_INT8,  // 22
                COLUMN_TYPE_INT8,  // 23
                COLUMN_TYPE_INT8,  // 24
                COLUMN_TYPE_INT8,  // 25
                COLUMN_TYPE_INT8,  // 26
                COLUMN_TYPE_INT8,  // 27
                COLUMN_TYPE_INT8,  // 28
                COLUMN_TYPE_INT8,  // 29
                COLUMN_TYPE_INT8,  // 30
                COLUMN_TYPE_INT8,  // 31
                COLUMN_TYPE_TEXT,  // 32
                COLUMN_TYPE_TEXT,  // 33
                COLUMN_TYPE_INT8,  // 34
                COLUMN_TYPE_INT8,  // 35
                COLUMN_TYPE_INT8,  // 36
                COLUMN_TYPE_BLOB,  // 37
                COLUMN_TYPE_INT4,  // 38
                COLUMN_TYPE_TEXT,  // 39
                COLUMN_TYPE_TEXT,  // 40
                COLUMN_TYPE_TEXT,  // 41
                COLUMN_TYPE_BOOL,  // 42
                COLUMN_TYPE_INT4,  // 43
                COLUMN_TYPE_INT8,  // 44
                COLUMN_TYPE_TEXT,  // 45
                COLUMN_TYPE_BOOL,  // 46
                COLUMN_TYPE_TEXT,  // 47
                COLUMN_TYPE_TEXT  // 48
        };

        return types;
    }

    Long getRecordIdValue()
    {
        return recordId;
    }

    void setRecordId(Long value)
    {
        recordId = value;
    }

    Integer getOperationCode()
    {
        return operationCode;
    }

    void setOperationCode(Integer value)
    {
        operationCode = value;
    }

    Long getKeySerial()
    {
        return keySerial;
    }


    void setKeySerial(Long value)
    {
        keySerial = value;
    }

    Long getDeviceSerial()
    {
        return deviceSerial;
    }


    void setDeviceSerial(Long value)
    {
        deviceSerial = value;
    }


    Long getDeviceSystemCode()
    {
        return deviceSystemCode;
    }

    /**
     * Private: code outside this class sets the system code only through populateFrom or a cursor
     * load.
     */
    private void setDeviceSystemCode(Long value)
    {
        deviceSystemCode = value;
    }

    Long getActivityTimestamp()
    {
        return activityTimestamp;
    }

    void setActivityTimestamp(Long value)
    {
        activityTimestamp = value;
    }

    Long getKeyTimestamp()
    {
        return keyTimestamp;
    }

    void setKeyTimestamp(Long value)
    {
        keyTimestamp = value;
    }

    byte[] getDeviceBatteryStatus()
    {
        return deviceBatteryStatus;
    }

    private void setDeviceBatteryStatus(byte[] value)
    {
        deviceBatteryStatus = value;
    }

    Double getLatitudeValue()
    {
        return latitude;
    }

    private void setLatitude(Double value)
    {
        latitude = value;
    }

    Double getLongitude()
    {
        return longitude;
    }

    private void setLongitude(Double value)
    {
        longitude = value;
    }

    Double getLocationAccuracy()
    {
        return locationAccuracy;
    }

    private void setLocationAccuracy(Double value)
    {
        locationAccuracy = value;
    }

    Long getLocationTimestamp()
    {
        return locationTimestamp;
    }

    private void setLocationTimestamp(Long value)
    {
        locationTimestamp = value;
    }

    String getOperationReason()
    {
        return operationReason;
    }

    private void setOperationReason(String value)
    {
        operationReason = value;
    }

    private String getOptField0()
    {
        return optField0;
    }

    private void setOptField0(String value)
    {
        optField0 = value;
    }

    private String getOptField1()
    {
        return optField1;
    }

    private void setOptField1(String value)
    {
        optField1 = value;
    }

    Long getRemoteProgrammingId()
    {
        return remoteProgrammingId;
    }

    private void setRemoteProgrammingId(Long value)
    {
        remoteProgrammingId = value;
    }

    private Long getActionDuration()
    {
        return actionDuration;
    }

    private void setActionDuration(Long value)
    {
        actionDuration = value;
    }

    private Long getKeyboxCommDuration()
    {
        return keyboxCommDuration;
    }

    private void setKeyboxCommDuration(Long value)
    {
        keyboxCommDuration = value;
    }

    String getKeyholderInfo()
    {
        return keyholderInfo;
    }

    void setKeyholderInfoValue(String value)
    {
        keyholderInfo = value;
    }

    Integer getDownloadType()
    {
        return downloadType;
    }

    /**
     * Also called from the constructor, so it depends on no other field.
     */
    void setDownloadType(Integer value) {
        downloadType = value;
    }

    Long getBrokerReferenceTime() {
        return brokerReferenceTime;
    }

    void setBrokerReferenceTime(Long value) {
        brokerReferenceTime = value;
    }

    private Long getConnectRetriesValue() {
        return connectRetries;
    }

    private void setConnectRetries(Long value)
    {
        connectRetries = value;
    }

    private Long getKeyboxErrorCode() {

        return keyboxErrorCode;
    }

    private void setKeyboxErrorCode(Long value)
    {
        keyboxErrorCode = value;
    }

    private Long getTrErrorCode()
    {
        return trErrorCode;
    }

    private void setTrErrorCode(Long value)
    {
        trErrorCode = value;
    }

    private Long getLastCommandId() {
        return lastCommandId;
    }

    private void setLastCommandId(Long value)
    {
        lastCommandId = value;
    }

    private Long getRxMissedPacketRequestCount() {
        return rxMissedPacketRequestCount;
    }

    private void setRxMissedPacketRequestCount(Long value)
    {
        rxMissedPacketRequestCount = value;
    }

    private Long getRxTotalPackets() {
        return rxTotalPackets;
    }

    private void setRxTotalPackets(Long value)
    {
        rxTotalPackets = value;
    }

    private Long getTxMissedPacketRequestCount() {
        return txMissedPacketRequestCount;
    }

    private void setTxMissedPacketRequestCount(Long value)
    {
        txMissedPacketRequestCount = value;
    }

    private Long getTxRetryPackets() {
        return txRetryPackets;
    }

    private void setTxRetryPackets(Long value)
    {
        txRetryPackets = value;
    }

    private Long getTxTotalPackets() {
        return txTotalPackets;
    }

    private void setTxTotalPackets(Long value)
    {
        txTotalPackets = value;
    }

    private Long getBrokerTimeAdjustmentValue() {
        return brokerTimeAdjustment;
    }

    private void setBrokerTimeAdjustment(Long value)
    {
        brokerTimeAdjustment = value;
    }

    String getLogTag()
    {
        return logTag;
    }

    private void setLogTag(String value)
    {
        logTag = value;
    }

    private Long getKbAction()
    {
        return kbAction;
    }

    private void setKbAction(Long value)
    {
        kbAction = value;
    }

    /**
     * Returns "Unknown" while kbAction is null. Otherwise it narrows the long to int and looks the
     * name up through getOperationName, which gives "Unknown-" plus the value for an unlisted
     * operation type.
     */
    String getKbActionName()
    {
        if (kbAction != null) {
            return getOperationName(kbAction.intValue());
        }
        return "Unknown";
    }

    private String getHostSessionId()
    {
        return hostSessionId;
    }

    private void setHostSessionId(String value)
    {
        hostSessionId = value;
    }

    private Long getConnectDuration()
    {
        return connectDuration;
    }

    private void setConnectDuration(Long value)
    {
        connectDuration = value;
    }

    private Long getUserIntentDuration()
    {
        return userIntentDuration;
    }

    private void setUserIntentDuration(Long value)
    {
        userIntentDuration = value;
    }

    private Long getActiveDuration()
    {
        return activeDuration;
    }

    private void setActiveDuration(Long value)
    {
        activeDuration = value;
    }

    private byte[] getBeaconMfgDataValue()
    {
        return beaconMfgData;
    }

    private void setBeaconMfgData(byte[] value)
    {
        beaconMfgData = value;
    }

    private Integer getDeviceRssiLevel()
    {
        return deviceRssiLevel;
    }

    private void setDeviceRssiLevel(Integer value)
    {
        deviceRssiLevel = value;
    }

    private String getSessionIntent()
    {
        return sessionIntent;
    }

    private void setSessionIntent(String value)
    {
        sessionIntent = value;
    }
    private String getSessionStateOnIntent()
    {
        return sessionStateOnIntent;
    }

    private void setSessionStateOnIntent(String value)
    {
        sessionStateOnIntent = value;
    }

    private String getAdditionalNotesValue()
    {
        return additionalNotes;
    }

    private void setAdditionalNotes(String value)
    {
        additionalNotes = value;
    }

    /**
     * Takes a primitive, so it can only store true or false; a null installEvent comes only from
     * the initial state or a cursor load.
     */
    void setInstallEvent(boolean value) {
        installEvent = value;
    }

    Integer getChecksumValue()
    {
        return checksum;
    }

    void setChecksum(Integer value)
    {
        checksum = value;
    }

    Long getKeySystemCode()
    {
        return keySystemCode;
    }

    void setKeySystemCode(Long value)
    {
        keySystemCode = value;
    }

    /**
     * Columns that the first rebuild copies from the backup: the 21 base columns, the same set as
     * the keys of buildBaseColumnsMap.
     */
    private static String[] getColumnNamesV1()
    {
        String[] names =
                {
                        COL_ID,
                        COL_OP_CODE,
                        COL_KEY_SERIAL,
                        COL_DEVICE_SERIAL,
                        COL_DEVICE_SYS_CODE,
                        COL_ACT_TIME,
                        COL_KEY_TIME,
                        COL_BATTERY_STATUS,
                        COL_LATITUDE,
                        COL_LONGITUDE,
                        COL_LOC_ACCURACY,
                        COL_LOC_TIME,
                        COL_OP_REASON,
                        COL_OPT_FIELD0,
                        COL_OPT_FIELD1,
                        COL_REMOTE_PROG_ID,
                        COL_ACTION_DUR,
                        COL_KEYBOX_COMM_DUR,
                        COL_KEYHOLDER_INFO,
                        COL_DOWNLOAD_TYPE,
                        COL_BROKER_REF_TIME
                };
        return names;
    }

    /**
     * Columns that the second rebuild copies: 33 names, the base set plus the twelve connection
     * and packet columns of buildColumnsMapV2.
     */
    private static String[] getColumnNamesV2()
    {
        String[] names =
        {
            COL_ID,
            COL_OP_CODE,
            COL_KEY_SERIAL,
            COL_DEVICE_SERIAL,
            COL_DEVICE_SYS_CODE,
            COL_ACT_TIME,
            COL_KEY_TIME,
            COL_BATTERY_STATUS,
            COL_LATITUDE,
            COL_LONGITUDE,
            COL_LOC_ACCURACY,
            COL_LOC_TIME,
            COL_OP_REASON,
            COL_OPT_FIELD0,
            COL_OPT_FIELD1,
            COL_REMOTE_PROG_ID,
            COL_ACTION_DUR,
            COL_KEYBOX_COMM_DUR,
            COL_KEYHOLDER_INFO,
            COL_DOWNLOAD_TYPE,
            COL_BROKER_REF_TIME,
            COL_CONNECT_RETRIES,
            COL_KEYBOX_ERROR_CODE,
            COL_TR_ERROR_CODE,
            COL_LAST_CMD_ID,
            COL_RX_MISSED_PKT_REQ,
            COL_RX_TOTAL_PKTS,
            COL_TX_MISSED_PKT_REQ,
            COL_TX_RETRY_PKTS,
            COL_TX_TOTAL_PKTS,
            COL_BROKER_TIME_ADJ,
            COL_LOG_TAG,
            COL_KB_ACTION
        };
        return names;
    }

    /**
     * Columns that the third rebuild copies: 34 names, the V2 set plus host_session_id.
     */
    private static String[] getColumnNamesV3()
    {
        String[] names =
        {
            COL_ID,  // 0
            COL_OP_CODE,  // 1
            COL_KEY_SERIAL,  // 2
            COL_DEVICE_SERIAL,  // 3
            COL_DEVICE_SYS_CODE,  // 4
            COL_ACT_TIME,  // 5
            COL_KEY_TIME,  // 6
            COL_BATTERY_STATUS,  // 7
            COL_LATITUDE,  // 8
            COL_LONGITUDE,  // 9
            COL_LOC_ACCURACY,  // 10
            COL_LOC_TIME,  // 11
            COL_OP_REASON,  // 12
            COL_OPT_FIELD0,  // 13
            COL_OPT_FIELD1,  // 14
            COL_REMOTE_PROG_ID,  // 15
            COL_ACTION_DUR,  // 16
            COL_KEYBOX_COMM_DUR,  // 17
            COL_KEYHOLDER_INFO, // 18
            COL_DOWNLOAD_TYPE, // 19
            COL_BROKER_REF_TIME, // 20
            COL_CONNECT_RETRIES, // 21
            COL_KEYBOX_ERROR_CODE, // 22
            COL_TR_ERROR_CODE, // 23
            COL_LAST_CMD_ID, // 24
            COL_RX_MISSED_PKT_REQ, // 25
            COL_RX_TOTAL_PKTS, // 26
            COL_TX_MISSED_PKT_REQ, // 27
            COL_TX_RETRY_PKTS, // 28
            COL_TX_TOTAL_PKTS, // 29
            COL_BROKER_TIME_ADJ, // 30
            COL_LOG_TAG, // 31
            COL_KB_ACTION, // 32
            COL_HOST_SESSION_ID // 33
        };
        return names;
    }

    /**
     * Columns that the fourth rebuild copies: 41 names, adding the three durations, beacon data,
     * RSSI level and the two session-intent columns.
     */
    private static String[] getColumnNamesV4()
    {
        String[] names =
        {
            COL_ID,  // 0
            COL_OP_CODE,  // 1
            COL_KEY_SERIAL,  // 2
            COL_DEVICE_SERIAL,  // 3
            COL_DEVICE_SYS_CODE,  // 4
            COL_ACT_TIME,  // 5
            COL_KEY_TIME,  // 6
            COL_BATTERY_STATUS,  // 7
            COL_LATITUDE,  // 8
            COL_LONGITUDE,  // 9
            COL_LOC_ACCURACY,  // 10
            COL_LOC_TIME,  // 11
            COL_OP_REASON,  // 12
            COL_OPT_FIELD0,  // 13
            COL_OPT_FIELD1,  // 14
            COL_REMOTE_PROG_ID,  // 15
            COL_ACTION_DUR,  // 16
            COL_KEYBOX_COMM_DUR,  // 17
            COL_KEYHOLDER_INFO, // 18
            COL_DOWNLOAD_TYPE, // 19
            COL_BROKER_REF_TIME, // 20
            COL_CONNECT_RETRIES, // 21
            COL_KEYBOX_ERROR_CODE, // 22
            COL_TR_ERROR_CODE, // 23
            COL_LAST_CMD_ID, // 24
            COL_RX_MISSED_PKT_REQ, // 25
            COL_RX_TOTAL_PKTS, // 26
            COL_TX_MISSED_PKT_REQ, // 27
            COL_TX_RETRY_PKTS, // 28
            COL_TX_TOTAL_PKTS, // 29
            COL_BROKER_TIME_ADJ, // 30
            COL_LOG_TAG, // 31
            COL_KB_ACTION, // 32
            COL_HOST_SESSION_ID, // 33
            COL_CONNECT_DURATION, // 34
            COL_USER_INTENT_DUR, // 35
            COL_ACTIVE_DURATION, // 36
            COL_BEACON_MFG_DATA, // 37
            COL_RSSI_LEVEL, // 38
            COL_SESSION_INTENT, // 39
            COL_SESSION_STATE_INT // 40
        };
        return names;
    }

    /**
     * Columns that the fifth rebuild copies: 42 names, the V4 set plus additional_notes.
     */
    private static String[] getColumnNamesV5()
    {
        String[] names =
        {
            COL_ID,  // 0
            COL_OP_CODE,  // 1
            COL_KEY_SERIAL,  // 2
            COL_DEVICE_SERIAL,  // 3
            COL_DEVICE_SYS_CODE,  // 4
            COL_ACT_TIME,  // 5
            COL_KEY_TIME,  // 6
            COL_BATTERY_STATUS,  // 7
            COL_LATITUDE,  // 8
            COL_LONGITUDE,  // 9
            COL_LOC_ACCURACY,  // 10
            COL_LOC_TIME,  // 11
            COL_OP_REASON,  // 12
            COL_OPT_FIELD0,  // 13
            COL_OPT_FIELD1,  // 14
            COL_REMOTE_PROG_ID,  // 15
            COL_ACTION_DUR,  // 16
            COL_KEYBOX_COMM_DUR,  // 17
            COL_KEYHOLDER_INFO, // 18
            COL_DOWNLOAD_TYPE, // 19
            COL_BROKER_REF_TIME, // 20
            COL_CONNECT_RETRIES, // 21
            COL_KEYBOX_ERROR_CODE, // 22
            COL_TR_ERROR_CODE, // 23
            COL_LAST_CMD_ID, // 24
            COL_RX_MISSED_PKT_REQ, // 25
            COL_RX_TOTAL_PKTS, // 26
            COL_TX_MISSED_PKT_REQ, // 27
            COL_TX_RETRY_PKTS, // 28
            COL_TX_TOTAL_PKTS, // 29
            COL_BROKER_TIME_ADJ, // 30
            COL_LOG_TAG, // 31
            COL_KB_ACTION, // 32
            COL_HOST_SESSION_ID, // 33
            COL_CONNECT_DURATION, // 34
            COL_USER_INTENT_DUR, // 35
            COL_ACTIVE_DURATION, // 36
            COL_BEACON_MFG_DATA, // 37
            COL_RSSI_LEVEL, // 38
            COL_SESSION_INTENT, // 39
            COL_SESSION_STATE_INT, // 40
            COL_ADDT_NOTES // 41
        };
        return names;
    }

    /**
     * Columns that the sixth rebuild copies: 43 names, the V5 set plus install_event.
     */
    private static String[] getColumnNamesV6()
    {
        String[] names =
        {
            COL_ID,  // 0
            COL_OP_CODE,  // 1
            COL_KEY_SERIAL,  // 2
            COL_DEVICE_SERIAL,  // 3
            COL_DEVICE_SYS_CODE,  // 4
            COL_ACT_TIME,  // 5
            COL_KEY_TIME,  // 6
            COL_BATTERY_STATUS,  // 7
            COL_LATITUDE,  // 8
            COL_LONGITUDE,  // 9
            COL_LOC_ACCURACY,  // 10
            COL_LOC_TIME,  // 11
            COL_OP_REASON,  // 12
            COL_OPT_FIELD0,  // 13
            COL_OPT_FIELD1,  // 14
            COL_REMOTE_PROG_ID,  // 15
            COL_ACTION_DUR,  // 16
            COL_KEYBOX_COMM_DUR,  // 17
            COL_KEYHOLDER_INFO, // 18
            COL_DOWNLOAD_TYPE, // 19
            COL_BROKER_REF_TIME, // 20
            COL_CONNECT_RETRIES, // 21
            COL_KEYBOX_ERROR_CODE, // 22
            COL_TR_ERROR_CODE, // 23
            COL_LAST_CMD_ID, // 24
            COL_RX_MISSED_PKT_REQ, // 25
            COL_RX_TOTAL_PKTS, // 26
            COL_TX_MISSED_PKT_REQ, // 27
            COL_TX_RETRY_PKTS, // 28
            COL_TX_TOTAL_PKTS, // 29
            COL_BROKER_TIME_ADJ, // 30
            COL_LOG_TAG, // 31
            COL_KB_ACTION, // 32
            COL_HOST_SESSION_ID, // 33
            COL_CONNECT_DURATION, // 34
            COL_USER_INTENT_DUR, // 35
            COL_ACTIVE_DURATION, // 36
            COL_BEACON_MFG_DATA, // 37
            COL_RSSI_LEVEL, // 38
            COL_SESSION_INTENT, // 39
            COL_SESSION_STATE_INT, // 40
            COL_ADDT_NOTES, // 41
            COL_INSTALL_EVENT // 42
        };
        return names;
    }

    /**
     * Columns that the seventh rebuild copies: 45 names, adding checksum and key_system_code.
     */
    private static String[] getColumnNamesV7()
    {
        String[] names =
        {
            COL_ID,  // 0
            COL_OP_CODE,  // 1
            COL_KEY_SERIAL,  // 2
            COL_DEVICE_SERIAL,  // 3
            COL_DEVICE_SYS_CODE,  // 4
            COL_ACT_TIME,  // 5
            COL_KEY_TIME,  // 6
            COL_BATTERY_STATUS,  // 7
            COL_LATITUDE,  // 8
            COL_LONGITUDE,  // 9
            COL_LOC_ACCURACY,  // 10
            COL_LOC_TIME,  // 11
            COL_OP_REASON,  // 12
            COL_OPT_FIELD0,  // 13
            COL_OPT_FIELD1,  // 14
            COL_REMOTE_PROG_ID,  // 15
            COL_ACTION_DUR,  // 16
            COL_KEYBOX_COMM_DUR,  // 17
            COL_KEYHOLDER_INFO, // 18
            COL_DOWNLOAD_TYPE, // 19
            COL_BROKER_REF_TIME, // 20
            COL_CONNECT_RETRIES, // 21
            COL_KEYBOX_ERROR_CODE, // 22
            COL_TR_ERROR_CODE, // 23
            COL_LAST_CMD_ID, // 24
            COL_RX_MISSED_PKT_REQ, // 25
            COL_RX_TOTAL_PKTS, // 26
            COL_TX_MISSED_PKT_REQ, // 27
            COL_TX_RETRY_PKTS, // 28
            COL_TX_TOTAL_PKTS, // 29
            COL_BROKER_TIME_ADJ, // 30
            COL_LOG_TAG, // 31
            COL_KB_ACTION, // 32
            COL_HOST_SESSION_ID, // 33
            COL_CONNECT_DURATION, // 34
            COL_USER_INTENT_DUR, // 35
            COL_ACTIVE_DURATION, // 36
            COL_BEACON_MFG_DATA, // 37
            COL_RSSI_LEVEL, // 38
            COL_SESSION_INTENT, // 39
            COL_SESSION_STATE_INT, // 40
            COL_ADDT_NOTES, // 41
            COL_INSTALL_EVENT, // 42
            COL_CHECKSUM, // 43
            COL_KEY_SYS_CODE // 44
        };
        return names;
    }

    /**
     * Columns that the eighth rebuild copies: 48 names, adding correlation_id, access_code_used
     * and auth_type; intent_type is not among them.
     */
    private static String[] getColumnNamesV8()
    {
        String[] names =
        {
            COL_ID,  // 0
            COL_OP_CODE,  // 1
            COL_KEY_SERIAL,  // 2
            COL_DEVICE_SERIAL,  // 3
            COL_DEVICE_SYS_CODE,  // 4
            COL_ACT_TIME,  // 5
            COL_KEY_TIME,  // 6
            COL_BATTERY_STATUS,  // 7
            COL_LATITUDE,  // 8
            COL_LONGITUDE,  // 9
            COL_LOC_ACCURACY,  // 10
            COL_LOC_TIME,  // 11
            COL_OP_REASON,  // 12
            COL_OPT_FIELD0,  // 13
            COL_OPT_FIELD1,  // 14
            COL_REMOTE_PROG_ID,  // 15
            COL_ACTION_DUR,  // 16
            COL_KEYBOX_COMM_DUR,  // 17
            COL_KEYHOLDER_INFO, // 18
            COL_DOWNLOAD_TYPE, // 19
            COL_BROKER_REF_TIME, // 20
            COL_CONNECT_RETRIES, // 21
            COL_KEYBOX_ERROR_CODE, // 22
            COL_TR_ERROR_CODE, // 23
            COL_LAST_CMD_ID, // 24
            COL_RX_MISSED_PKT_REQ, // 25
            COL_RX_TOTAL_PKTS, // 26
            COL_TX_MISSED_PKT_REQ, // 27
            COL_TX_RETRY_PKTS, // 28
            COL_TX_TOTAL_PKTS, // 29
            COL_BROKER_TIME_ADJ, // 30
            COL_LOG_TAG, // 31
            COL_KB_ACTION, // 32
            COL_HOST_SESSION_ID, // 33
            COL_CONNECT_DURATION, // 34
            COL_USER_INTENT_DUR, // 35
            COL_ACTIVE_DURATION, // 36
            COL_BEACON_MFG_DATA, // 37
            COL_RSSI_LEVEL, // 38
            COL_SESSION_INTENT, // 39
            COL_SESSION_STATE_INT, // 40
            COL_ADDT_NOTES, // 41
            COL_INSTALL_EVENT, // 42
            COL_CHECKSUM, // 43
            COL_KEY_SYS_CODE, // 44
            COL_CORRELATION_ID, // 45
            COL_ACCESS_CODE_USED, // 46
            COL_AUTH_TYPE // 47
        };
        return names;
    }

    /**
     * Maps each of the 21 original column names to its SQL type. A HashMap keeps no insertion
     * order, so the map gives each column's type but not its position. Each later builder starts
     * from the map of the previous one, so a change here flows into every rebuild.
     */
    static Map buildBaseColumnsMap()
    {
        Map<String, String> values = new HashMap<>();
        values.put(COL_ID, COLUMN_TYPE_INT8_PK);
        values.put(COL_OP_CODE, COLUMN_TYPE_INT4);
        values.put(COL_KEY_SERIAL, COLUMN_TYPE_INT8);
        values.put(COL_DEVICE_SERIAL, COLUMN_TYPE_INT8);
        values.put(COL_DEVICE_SYS_CODE, COLUMN_TYPE_INT8);
        values.put(COL_ACT_TIME, COLUMN_TYPE_INT8);
        values.put(COL_KEY_TIME, COLUMN_TYPE_INT8);
        values.put(COL_BATTERY_STATUS, COLUMN_TYPE_BLOB);
        values.put(COL_LATITUDE, COLUMN_TYPE_DOUBLE);
        values.put(COL_LONGITUDE, COLUMN_TYPE_DOUBLE);
        values.put(COL_LOC_ACCURACY, COLUMN_TYPE_DOUBLE);
        values.put(COL_LOC_TIME, COLUMN_TYPE_INT8);
        values.put(COL_OP_REASON, COLUMN_TYPE_TEXT);
        values.put(COL_OPT_FIELD0, COLUMN_TYPE_TEXT);
        values.put(COL_OPT_FIELD1, COLUMN_TYPE_TEXT);
        values.put(COL_REMOTE_PROG_ID, COLUMN_TYPE_INT8);
        values.put(COL_ACTION_DUR, COLUMN_TYPE_INT8);
        values.put(COL_KEYBOX_COMM_DUR, COLUMN_TYPE_INT8);
        values.put(COL_KEYHOLDER_INFO, COLUMN_TYPE_TEXT);
        values.put(COL_DOWNLOAD_TYPE, COLUMN_TYPE_INT4);
        values.put(COL_BROKER_REF_TIME, COLUMN_TYPE_INT8);
        return values;
    }

    /**
     * Adds the twelve connection, error and packet-counter columns to the base map, giving 33
     * entries.
     */
    private static Map buildColumnsMapV2()
    {
        Map<String, String> values = buildBaseColumnsMap();
        values.put(COL_CONNECT_RETRIES, COLUMN_TYPE_INT8);
        values.put(COL_KEYBOX_ERROR_CODE, COLUMN_TYPE_INT8);
        values.put(COL_TR_ERROR_CODE, COLUMN_TYPE_INT8);
        values.put(COL_LAST_CMD_ID, COLUMN_TYPE_INT8);
        values.put(COL_RX_MISSED_PKT_REQ, COLUMN_TYPE_INT8);
        values.put(COL_RX_TOTAL_PKTS, COLUMN_TYPE_INT8);
        values.put(COL_TX_MISSED_PKT_REQ, COLUMN_TYPE_INT8);
        values.put(COL_TX_RETRY_PKTS, COLUMN_TYPE_INT8);
        values.put(COL_TX_TOTAL_PKTS, COLUMN_TYPE_INT8);
        values.put(COL_BROKER_TIME_ADJ, COLUMN_TYPE_INT8);
        values.put(COL_LOG_TAG, COLUMN_TYPE_INT8);
        values.put(COL_KB_ACTION, COLUMN_TYPE_TEXT);
        return values;
    }

    /**
     * Adds host_session_id to the V2 map, giving 34 entries.
     */
    private static Map buildHostSessionMap()
    {
        Map<String, String> values = buildColumnsMapV2();
        values.put(COL_HOST_SESSION_ID, COLUMN_TYPE_TEXT);
        return values;
    }

    /**
     * Adds the seven duration, beacon, RSSI and session-intent columns, giving 41 entries.
     */
    private static Map buildDurationMap()
    {
        Map<String, String> values = buildHostSessionMap();
        values.put(COL_CONNECT_DURATION, COLUMN_TYPE_INT8);
        values.put(COL_USER_INTENT_DUR, COLUMN_TYPE_INT8);
        values.put(COL_ACTIVE_DURATION, COLUMN_TYPE_INT8);
        values.put(COL_BEACON_MFG_DATA, COLUMN_TYPE_BLOB);
        values.put(COL_RSSI_LEVEL, COLUMN_TYPE_INT4);
        values.put(COL_SESSION_INTENT, COLUMN_TYPE_TEXT);
        values.put(COL_SESSION_STATE_INT, COLUMN_TYPE_TEXT);
        return values;
    }

    /**
     * Adds additional_notes, giving 42 entries.
     */
    private static Map buildNotesMap()
    {
        Map<String, String> values = buildDurationMap();
        values.put(COL_ADDT_NOTES, COLUMN_TYPE_TEXT);
        return values;
    }

    /**
     * Adds install_event as a one-byte integer boolean, giving 43 entries.
     */
    private static Map buildInstallEventMap()
    {
        Map<String, String> values = buildNotesMap();
        values.put(COL_INSTALL_EVENT, COLUMN_TYPE_BOOL);
        return values;
    }

    /**
     * Adds checksum and key_system_code, giving 45 entries.
     */
    private static Map buildChecksumMap()
    {
        Map<String, String> values = buildInstallEventMap();
        values.put(COL_CHECKSUM, COLUMN_TYPE_INT4);
        values.put(COL_KEY_SYS_CODE, COLUMN_TYPE_INT8);
        return values;
    }

    /**
     * Adds the three authentication columns, giving 48 entries: every current column except
     * intent_type.
     */
    private static Map buildAuthColumnsMap()
    {
        Map<String, String> values = buildChecksumMap();
        values.put(COL_CORRELATION_ID, COLUMN_TYPE_TEXT);
        values.put(COL_ACCESS_CODE_USED, COLUMN_TYPE_BOOL);
        values.put(COL_AUTH_TYPE, COLUMN_TYPE_TEXT);
        return values;
    }

    /**
     * Rebuild migration. The four commands must run in this order: the rename frees the table name
     * for the create, the copy needs both tables to exist, and the drop removes the backup only
     * after its rows are copied. The method only builds the list; running the commands is left to
     * the caller.
     */
    static ArrayList createMigrationsV1()
    {
        // The backup name must not belong to an existing table when the rename runs.
        String oldTable = TABLE_NAME + "_old";
        ArrayList cmds = new ArrayList<>();

        // Rename the existing tr_tracking table to the backup table
        cmds.add(SchemaHelper.renameTable(TABLE_NAME, oldTable));

        // Create new tr_tracking table with all the updated columns
        cmds.add(SchemaHelper.createTable(TABLE_NAME, buildBaseColumnsMap(), null));

        // Populate the new table with the old data
        cmds.add(SchemaHelper.copyTable(oldTable, TABLE_NAME, getColumnNamesV1()));

        //... and drop the old table.
        cmds.add(SchemaHelper.dropTable(oldTable));

        return  cmds;
    }

    /**
     * Same four-step rebuild, creating the 33-column V2 table and copying the 33 V2 columns out of
     * the backup.
     */
    static ArrayList createMigrationsV2()
    {
        String oldTable = TABLE_NAME + "_old_v2";
        ArrayList cmds = new ArrayList<>();

        // Rename the existing tr_tracking table to the backup table
        cmds.add(SchemaHelper.renameTable(TABLE_NAME, oldTable));

        // Create new tr_tracking table with all the updated columns
        cmds.add(SchemaHelper.createTable(TABLE_NAME, buildColumnsMapV2(), null));

        // Populate the new table with the old data
        cmds.add(SchemaHelper.copyTable(oldTable, TABLE_NAME, getColumnNamesV2()));

        //... and drop the old table.
        cmds.add(SchemaHelper.dropTable(oldTable));

        return  cmds;
    }

    /**
     * Same rebuild, creating the 34-column table that adds host_session_id and copying the V3
     * list.
     */
    static ArrayList createMigrationsV3()
    {
        String oldTable = TABLE_NAME + "_old_v3";
        ArrayList cmds = new ArrayList<>();

        // Rename the existing tr_tracking table to the backup table
        cmds.add(SchemaHelper.renameTable(TABLE_NAME, oldTable));

        // Create new tr_tracking table with all the updated columns
        cmds.add(SchemaHelper.createTable(TABLE_NAME, buildHostSessionMap(), null));

        // Populate the new table with the old data
        cmds.add(SchemaHelper.copyTable(oldTable, TABLE_NAME, getColumnNamesV3()));

        //... and drop the old table.
        cmds.add(SchemaHelper.dropTable(oldTable));

        return  cmds;
    }

    /**
     * In-place route to the V2 column set: one ADD COLUMN command for each of the twelve columns
     * that buildColumnsMapV2 adds, without renaming or copying the table.
     */
    static ArrayList createConnectionColumnsMigration()
    {
        ArrayList cmds = new ArrayList<>();
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_CONNECT_RETRIES, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_KEYBOX_ERROR_CODE, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_TR_ERROR_CODE, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_LAST_CMD_ID, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_RX_MISSED_PKT_REQ, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_RX_TOTAL_PKTS, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_TX_MISSED_PKT_REQ, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_TX_RETRY_PKTS, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_TX_TOTAL_PKTS, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_BROKER_TIME_ADJ, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_LOG_TAG, COLUMN_TYPE_TEXT));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_KB_ACTION, COLUMN_TYPE_INT8));
        return cmds;
    }

    /**
     * In-place step that adds the single column buildHostSessionMap puts on top of the V2 map.
     */
    static ArrayList createHostSessionMigration()
    {
        ArrayList cmds = new ArrayList<>();
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_HOST_SESSION_ID, COLUMN_TYPE_TEXT));
        return cmds;
    }

    /**
     * In-place step that adds the seven columns buildDurationMap adds.
     */
    static ArrayList createDurationMigration()
    {
        ArrayList cmds = new ArrayList<>();
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_CONNECT_DURATION, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_USER_INTENT_DUR, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_ACTIVE_DURATION, COLUMN_TYPE_INT8));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_BEACON_MFG_DATA, COLUMN_TYPE_BLOB));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_RSSI_LEVEL, COLUMN_TYPE_INT4));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_SESSION_INTENT, COLUMN_TYPE_TEXT));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_SESSION_STATE_INT, COLUMN_TYPE_TEXT));
        return cmds;
    }

    /**
     * In-place step that adds additional_notes, the column buildNotesMap adds.
     */
    static ArrayList createNotesMigration()
    {
        ArrayList cmds = new ArrayList<>();
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_ADDT_NOTES, COLUMN_TYPE_TEXT));
        return cmds;
    }

    /**
     * Rebuild to the 41-column duration schema, copying the V4 list out of the backup.
     */
    static ArrayList createMigrationsV4()
    {
        String oldTable = TABLE_NAME + "_old_v4";
        ArrayList cmds = new ArrayList<>();

        // Rename the existing tr_tracking table to the backup table
        cmds.add(SchemaHelper.renameTable(TABLE_NAME, oldTable));

        // Create new tr_tracking table with all the updated columns
        cmds.add(SchemaHelper.createTable(TABLE_NAME, buildDurationMap(), null));

        // Populate the new table with the old data
        cmds.add(SchemaHelper.copyTable(oldTable, TABLE_NAME, getColumnNamesV4()));

        //... and drop the old table.
        cmds.add(SchemaHelper.dropTable(oldTable));

        return  cmds;
    }

    /**
     * Rebuild to the 42-column notes schema. It uses the same backup name as createMigrationsV4,
     * so that table must already be gone when this runs; the V4 list drops it as its last step.
     */
    static ArrayList createMigrationsV5()
    {
        String oldTable = TABLE_NAME + "_old_v4";
        ArrayList cmds = new ArrayList<>();

        // Rename the existing tr_tracking table to the backup table
        cmds.add(SchemaHelper.renameTable(TABLE_NAME, oldTable));

        // Create new tr_tracking table with all the updated columns
        cmds.add(SchemaHelper.createTable(TABLE_NAME, buildNotesMap(), null));

        // Populate the new table with the old data
        cmds.add(SchemaHelper.copyTable(oldTable, TABLE_NAME, getColumnNamesV5()));

        //... and drop the old table.
        cmds.add(SchemaHelper.dropTable(oldTable));

        return  cmds;
    }

    /**
     * In-place step that adds install_event, matching buildInstallEventMap.
     */
    static ArrayList createInstallEventMigration()
    {
        ArrayList cmds = new ArrayList<>();
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_INSTALL_EVENT, COLUMN_TYPE_BOOL));
        return cmds;
    }

    /**
     * Rebuild to the 43-column install-event schema, copying the V6 list.
     */
    static ArrayList createMigrationsV6()
    {
        String oldTable = TABLE_NAME + "_old_v6";
        ArrayList cmds = new ArrayList<>();

        // Rename the existing tr_tracking table to the backup table
        cmds.add(SchemaHelper.renameTable(TABLE_NAME, oldTable));

        // Create new tr_tracking table with all the updated columns
        cmds.add(SchemaHelper.createTable(TABLE_NAME, buildInstallEventMap(), null));

        // Populate the new table with the old data
        cmds.add(SchemaHelper.copyTable(oldTable, TABLE_NAME, getColumnNamesV6()));

        //... and drop the old table.
        cmds.add(SchemaHelper.dropTable(oldTable));

        return  cmds;
    }

    /**
     * In-place step that adds checksum and key_system_code, matching buildChecksumMap.
     */
    static ArrayList createChecksumMigration()
    {
        ArrayList cmds = new ArrayList<>();
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_CHECKSUM, COLUMN_TYPE_INT4));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_KEY_SYS_CODE, COLUMN_TYPE_INT8));
        return cmds;
    }

    /**
     * Rebuild to the 45-column checksum schema, copying the V7 list.
     */
    static ArrayList createMigrationsV7()
    {
        String oldTable = TABLE_NAME + "_old_v7";
        ArrayList cmds = new ArrayList<>();

        // Rename the existing tr_tracking table to the backup table
        cmds.add(SchemaHelper.renameTable(TABLE_NAME, oldTable));

        // Create new tr_tracking table with all the updated columns
        cmds.add(SchemaHelper.createTable(TABLE_NAME, buildChecksumMap(), null));

        // Populate the new table with the old data
        cmds.add(SchemaHelper.copyTable(oldTable, TABLE_NAME, getColumnNamesV7()));

        //... and drop the old table.
        cmds.add(SchemaHelper.dropTable(oldTable));

        return  cmds;
    }

    /**
     * In-place step that adds the three authentication columns of buildAuthColumnsMap.
     */
    static ArrayList createAuthColumnsMigration()
    {
        ArrayList cmds = new ArrayList<>();
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_CORRELATION_ID, COLUMN_TYPE_TEXT));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_ACCESS_CODE_USED, COLUMN_TYPE_BOOL));
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_AUTH_TYPE, COLUMN_TYPE_TEXT));
        return cmds;
    }

    /**
     * Rebuild to the 48-column schema. intent_type is not in its map, so a table rebuilt here
     * still needs createIntentTypeMigration to reach the 49 columns of getColumnNames.
     */
    static ArrayList createMigrationsV8()
    {
        String oldTable = TABLE_NAME + "_old_v8";
        ArrayList cmds = new ArrayList<>();

        // Rename the existing tr_tracking table to the backup table
        cmds.add(SchemaHelper.renameTable(TABLE_NAME, oldTable));

        // Create new tr_tracking table with all the updated columns
        cmds.add(SchemaHelper.createTable(TABLE_NAME, buildAuthColumnsMap(), null));

        // Populate the new table with the old data
        cmds.add(SchemaHelper.copyTable(oldTable, TABLE_NAME, getColumnNamesV8()));

        //... and drop the old table.
        cmds.add(SchemaHelper.dropTable(oldTable));

        return  cmds;
    }

    /**
     * The only builder that adds intent_type; no rebuild map includes it.
     */
    static ArrayList createIntentTypeMigration()
    {
        ArrayList cmds = new ArrayList<>();
        cmds.add(SchemaHelper.addColumn(TABLE_NAME, COL_INTENT_TYPE, COLUMN_TYPE_TEXT));
        return cmds;
    }

    /**
     * Uppercase hex with no padding and no prefix: 26 gives "1A", and -1 gives sixteen F digits
     * because Long.toHexString treats the value as unsigned. Null stays null.
     */
    private String formatHex(Long value)
    {
        String result = null;
        if (value != null)
        {
            result = Long.toHexString(value).toUpperCase();
        }
        return result;
    }

    /**
     * Null stays null; any other tick is formatted by DateFormatter.formatDefault.
     */
    private String formatTimestamp(Long tick)
    {
        String result = null;
        if (tick != null)
        {
            result = DateFormatter.formatDefault(tick);
        }
        return result;
    }

    /**
     * Uppercase hex left-padded with '0' to two characters, for example 10 gives "A" and then
     * "0A".
     */
    private String getOperationCodeHex() {
        return ArgumentValidator.padLeft(Integer.toHexString(operationCode).toUpperCase(), '0', 2);
    }

    /**
     * Gives display names for the listed operation types, with ObtainKey shown as "Open Device". A
     * value with no matching type, or a type outside the switch, becomes "Unknown-" plus the
     * number, formatted with Locale.US so the digits stay ASCII.
     */
    private static String getOperationName(int operationCode)
    {
        OperationType ot = OperationType.fromValue(operationCode);
        if (ot != null)
        {
            switch (ot)
            {
                case None: return "None";
                case ObtainKey: return "Open Device";
                case SecondaryOpen : return "Secondary Open";
                case ReadBrokerConfig: return "Read Broker Config";
                case WriteBrokerConfig: return "Write Broker Config";
                case ProgramBroker: return "Program Broker";
                case RemoteRtcUpdate: return "Remote RTC Update";
                case StartHostSession: return "Start Host Session";
                case EndHostSession: return "End Host Session";
                case HostCommand: return "Host Command";
                case FlashFirmware: return "Flash Firmware";
                case ReadOneVersion: return "Read One Version";
                case ReadAllVersions: return "Read All Versions";
                case RemoteProgram: return "Remote Program";
                case WriteRtc: return "Write RTC";
                case VerifyAuthPermission: return "Verify Auth Permission";
                default:
                    break;
            }
        }
        return String.format(Locale.US, "Unknown-%d", operationCode);

    }
    /**
     * Translates a session state into the tracking code that resolveErrorCode uses for a zero exit
     * code. ReadAuditLog shares 2 with ReadBrokerConfig, ProgramBroker shares 3 with
     * WriteBrokerConfig, and any unlisted type gives -1.
     */
    private static int mapOperationToCode(OperationType ot)
    {
        int result = -1;
        switch (ot)
        {
            case ObtainKey:
                result = 0;
                break;
            case RemoteRtcUpdate:
                result = 48;
                break;
            case StartHostSession:
                result = 49;
                break;
            case EndHostSession:
                result = 50;
                break;
            case HostCommand:
                result = 51;
                break;
            case ReadBrokerConfig:
            case ReadAuditLog:
                result = 2;
                break;
            case WriteBrokerConfig:
            case ProgramBroker:
                result = 3;
                break;
            case SecondaryOpen:
                result = 1;
                break;
        }
        return result;
    }

    /**
     * Prefers the raw battery status when it has at least two bytes and reads an int from offset
     * 0. An empty or one-byte status falls through to parsing the beacon data with
     * VendorDataParser. With neither source, the result is "0".
     */
    private String getDeviceBatteryLevel()
    {
        int level = 0;
        if (deviceBatteryStatus != null && deviceBatteryStatus.length > 1)
        {
            level = ByteUtil.readInt(deviceBatteryStatus, 0);
        } else if (beaconMfgData != null)
        {
            level = VendorDataParser.parseSupraValue(beaconMfgData);
        }
        return String.valueOf(level);
    }

    /**
     * Serializes the diagnostics and appended notes into one JSON string and logs its length and
     * content before returning it as the Notes value.
     */
    private String formatNotes()
    {
        JSONObject jo = new JSONObject();
        addDiagnostics(jo);
        String result = jo.toString();
        Logger2.log(TrackingRecord.class, "formatNotesForUpload",
            String.format(Locale.US, "Notes for upload (%d) - %s", result.length(), result));

        return result;
    }

    /**
     * Fills the record from a finished session. sessionRecord, its metrics object and its
     * locationHolder must all be non-null, because fields are read from each without a check.
     * Later steps rely on earlier ones: the error code starts at 0 before the exit-code check, and
     * the key timestamp is set before the serial fallback reads it. The notes JSON built at the
     * end feeds PermissionId, OSVersion and LibraryVersion in buildJson.
     */
    void populateFrom(DeviceErrorInfo sessionRecord)
    {
        setDeviceBatteryStatus(sessionRecord.rawBatteryStatus);
        // The device serial and system code are seeded from the record's lastUpdateTime and
        // lastSyncTime fields; a zero or null serial is replaced further down.
        setDeviceSerial(sessionRecord.lastUpdateTime);
        setDeviceSystemCode(sessionRecord.lastSyncTime);
        setActivityTimestamp(sessionRecord.brokerTime);
        setActionDuration(sessionRecord.metrics.sessionTime.getDuration());
        setKeyboxCommDuration(sessionRecord.metrics.getBrokerCommandTime());
        setActiveDuration(sessionRecord.metrics.getTotalTime());
        setUserIntentDuration(sessionRecord.metrics.userIntentTime.getDuration());
        setConnectDuration(sessionRecord.metrics.getConnectionTime());
        setBrokerReferenceTime(sessionRecord.brokerReferenceTime);
        // The casts widen the int counters from the metrics to the long that the Long setters
        // take.
        setConnectRetries((long) sessionRecord.metrics.getAdjustedConnectAttempts());
        setTxMissedPacketRequestCount((long) sessionRecord.metrics.txMissedPacketRequestCount);
        setTxRetryPackets((long) sessionRecord.metrics.txRetryPackets);
        setTxTotalPackets((long) sessionRecord.metrics.txTotalPackets);
        setRxMissedPacketRequestCount((long) sessionRecord.metrics.rxMissedPacketRequestCount);
        setRxTotalPackets((long) sessionRecord.metrics.rxTotalPackets);
        setBrokerTimeAdjustment((long)sessionRecord.adjustedTicks);
        setKeyboxErrorCode((long)sessionRecord.exitCode);
        setLastCommandId((long)sessionRecord.lastCommand);
        setKbAction((long)sessionRecord.state.value);
        setLogTag(sessionRecord.sessionId);
        // Starts at 0 and is overwritten below only for a non-zero exit code.
        setTrErrorCode(0L);
        setHostSessionId(sessionRecord.name);
        setBeaconMfgData(sessionRecord.payload);
        setDeviceRssiLevel(sessionRecord.counter);
        setSessionIntent(sessionRecord.locationHolder.phase.toString());
        // Stores the connection mode's name, or "None" when the mode is null or unknown.
        setSessionStateOnIntent(describeOperation(sessionRecord.locationHolder.mode));
        // Key time is the current clock. It must be set before the serial fallback below, which
        // copies it into the activity timestamp.
        setKeyTimestamp(System.currentTimeMillis());
        // Reset before the request is inspected, so values from an earlier call do not survive
        // when the new session has no request or no authentication.
        correlationId = "";
        authType = "";
        accessCodeUsed = null;
        if (sessionRecord.locationHolder != null) {
            DKOperationRequest operationRequest = sessionRecord.locationHolder.operationRequest;
            if (operationRequest != null) {
                correlationId = operationRequest.correlationId;
                DKOperationAuthentication authentication = operationRequest.authentication;
                if (authentication != null) {
                    // True when the access code is non-empty; an empty or null code gives false.
                    accessCodeUsed = !ArgumentValidator.isNullOrEmpty(authentication.getAccessCode());
                    // Code type 0 maps to "pin" and any other value to "module".
                    authType = sessionRecord.locationHolder.operationRequest.authentication.codeType == 0 ? "pin" : "module";
                }
                intentType = sessionRecord.locationHolder.operationRequest.intentType;
            }
        }
        // Prefers the start-session error's code when that error and its code exist. Otherwise it
        // converts the exit code through TRError.frameworkErrorForCode. With exit code 0 the value
        // stays 0.
        if (sessionRecord.exitCode != 0)
        {
            if (sessionRecord.startSessionError != null &&  sessionRecord.startSessionError.getErrorCode() != null)
            {
                setTrErrorCode((long)sessionRecord.startSessionError.getErrorCode().intVal());
            } else
            {
                setTrErrorCode((long) TRError.frameworkErrorForCode(sessionRecord.exitCode).intVal());
            }
        }

        // When no serial came from the session record, the serial and system code are taken from
        // the session info if it exists. In either case, the key timestamp is reused as the
        // activity time.
        if (deviceSerial == null || deviceSerial == 0)
        {
            if (sessionRecord.sessionInfo != null)
            {
                deviceSerial = sessionRecord.sessionInfo.getModuleSerial();
                deviceSystemCode = sessionRecord.sessionInfo.getSystemCode();
            }
            setActivityTimestamp(getKeyTimestamp());
        }
        if (sessionRecord.location != null)
        {
            setLatitude(sessionRecord.location.getLatitude());
            setLongitude(sessionRecord.location.getLongitude());
            // The accuracy from getAccuracy is cast to double for the Double field.
            setLocationAccuracy((double)sessionRecord.location.getAccuracy());
            setLocationTimestamp(sessionRecord.location.getTime());
        }
        // Starts from the location holder's own JSON and adds the platform, OS version, library
        // version, start time (later read back as PermissionId), connection mode, MTU and retry
        // exit codes.
        JSONObject notesJson = sessionRecord.locationHolder.toJson();
        JsonUtil.put(notesJson, "plat", DeviceInfo.getDeviceModel());
        JsonUtil.put(notesJson, "osv", DeviceInfo.getOsVersion());
        JsonUtil.put(notesJson, "fwv", TRFramework.VERSION_STRING);
        JsonUtil.put(notesJson, "pId", sessionRecord.startTime);
        JsonUtil.put(notesJson, "connMode", sessionRecord.connectionMode);
        JsonUtil.put(notesJson, "mtu", sessionRecord.mtu);
        ArrayList<String> exitCodes = sessionRecord.getExitCodeHexStrings();
        JSONArray exitArray = new JSONArray();
        for(String exitCode : exitCodes)
        {
            exitArray.put(exitCode);
        }
        // retryErrors is always written, even as an empty array, whereas cmdRetries is added only
        // when errorsToJson returns a map.
        JsonUtil.put(notesJson, "retryErrors", exitArray);
        JSONObject errorMap = sessionRecord.errorsToJson();
        if (errorMap != null)
        {
            JsonUtil.put(notesJson, "cmdRetries", errorMap);
        }
        // Stored as text, so every later reader parses it again.
        setAdditionalNotes(notesJson.toString());
    }

    // Maps a non-zero session exit code to the tracking operation code reported for it
    private static int mapErrorCode(int brokerErrorCode)
    {
        // Any exit code not listed falls back to 40. For example, 36940 gives 37, 39447 gives 35,
        // and an unlisted 12345 gives 40.
        int result = 40;
        switch (brokerErrorCode)
        {
            case 39457:
            case 39466:
            case 39468:
            case 39469:
            case 39470:
                result = 34;
                break;
            case 39447:
                result = 35;
                break;
            case 36901:
            case 36903:
            case 36982:
            case 36983:
            case 36984:
            case 36985:
            case 36986:
            case 36989:
                result = 36;
                break;
            case 36940:
                result = 37;
                break;
            case 36977:
            case 36978:
            case 36979:
                result = 38;
                break;
            case 36992:
                result = 39;
                break;

        }
        return result;
    }

    /**
     * Returns -1 when the location holder has no mode, and the location holder itself must be
     * non-null. Otherwise a zero exit code maps the session state through mapOperationToCode, for
     * example StartHostSession gives 49. A non-zero exit code goes through mapErrorCode, for
     * example 39447 gives 35.
     */
    static int resolveErrorCode(DeviceErrorInfo record)
    {
        int code = -1;
        if (record.locationHolder.mode != null) {
            int exitCode = record.exitCode;
            if (exitCode == 0) {
                code = mapOperationToCode(record.state);
            } else {
                code = mapErrorCode(exitCode);
            }
        }
        return code;
    }

    /**
     * Copies every top-level key of the parsed notes into the target object. If the notes are
     * absent or unparseable, nothing is added. Any exception is logged and swallowed, so
     * serialization continues with the keys copied so far.
     */
    private void appendAdditionalNotes(JSONObject activityDataJson)
    {
        try
        {
            JSONObject joNotes = JsonUtil.parseObject(additionalNotes);
            if (joNotes != null)
            {
                Iterator<String> keysIter = joNotes.keys();
                while (keysIter.hasNext())
                {
                    String noteKey = keysIter.next();
                    JsonUtil.put(activityDataJson, noteKey, joNotes.get(noteKey));
                }
            }
        } catch (Exception ex)
        {
            Logger2.logException(TrackingRecord.class, "appendAdditionalNotes", ex);
        }
    }

    /**
     * Writes the compact diagnostic keys: packet counters, last command in hex, operation name,
     * identifiers, RSSI, beacon hex and authentication details. The notes keys are appended after
     * them, which is why both buildJson branches carry the notes.
     */
    private void addDiagnostics(JSONObject jo)
    {
        JsonUtil.put(jo, "connRetry", getConnectRetriesValue());
        JsonUtil.put(jo, "txTot", getTxTotalPackets());
        JsonUtil.put(jo, "rxTot", getRxTotalPackets());
        JsonUtil.put(jo, "txMiss", getTxMissedPacketRequestCount());
        JsonUtil.put(jo, "rxMiss", getRxMissedPacketRequestCount());
        JsonUtil.put(jo, "txRetry", getTxRetryPackets());
        JsonUtil.put(jo, "lastCmd", formatHex(getLastCommandId()));
        // The key is omitted entirely when kbAction is null, unlike getKbActionName, which returns
        // "Unknown".
        if (kbAction != null)
        {
            JsonUtil.put(jo, "kbAction", getOperationName(kbAction.intValue()));
        }
        JsonUtil.put(jo, "logTag", getLogTag());
        JsonUtil.put(jo, "hsId", hostSessionId);
        JsonUtil.put(jo, "rssi", getDeviceRssiLevel());
        JsonUtil.put(jo, "bcn", ArgumentValidator.bytesToHex(getBeaconMfgDataValue()));
        JsonUtil.put(jo, "acUsed", (accessCodeUsed != null && accessCodeUsed) ? 1 : 0);
        JsonUtil.put(jo, "corId", correlationId);
        JsonUtil.put(jo, "auth", authType);
        JsonUtil.put(jo, "intent", intentType);
        appendAdditionalNotes(jo);
    }

    /**
     * Despite its name, it maps the value through ConnectionMode. It returns "None" for a null
     * value or one that fromValue does not recognise, and otherwise returns the mode's toString.
     */
    private String describeOperation(Integer operation)
    {
        String result = "None";
        if (operation != null)
        {
            ConnectionMode mode = ConnectionMode.fromValue(operation);
            if (mode != null)
            {
                result = mode.toString();
            }
        }
        return result;
    }

    /**
     * Parses additionalNotes on every call and returns the string under the key. It returns null
     * when the notes are missing, the parse yields nothing, or any exception is caught and logged.
     */
    private String getNoteString(String key)
    {
        String result = null;
        try
        {
            JSONObject notesJson = JsonUtil.parseObject(additionalNotes);
            if (notesJson != null)
            {
                result = JsonUtil.getString(notesJson, key);
            }

        } catch (Exception ex)
        {
            Logger2.logException(TrackingRecord.class, "getStringFromNotes", ex);
        }
        return result;
    }

    /**
     * Same as getNoteString but reads a Long; buildJson uses it for the pId note.
     */
    private Long getNoteLong(String key)
    {
        Long result = null;
        try
        {
            JSONObject notesJson = JsonUtil.parseObject(additionalNotes);
            if (notesJson != null)
            {
                result = JsonUtil.getLong(notesJson, key);
            }

        } catch (Exception ex)
        {
            Logger2.logException(TrackingRecord.class, "getLongFromNotes", ex);
        }
        return result;
    }

}
