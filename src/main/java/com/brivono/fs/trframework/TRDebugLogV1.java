/*
 * Represents one debug log record as a row of the tr_debug_log table and converts it to the other
 * forms the framework uses: a TRLogEntry, a JSON object, ContentValues for insertion and a
 * one-line text. Severity is a Level whose integer value, not its name, is stored in the severity
 * column, and intToLevel turns stored integers back into levels. The id column is an autoincrement
 * primary key that toContentValues omits while id is null. getIdWhereClause with getWhereArgs
 * selects a row by that id. getColumnNames and getColumnTypes are parallel arrays of twelve
 * entries each.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

class TRDebugLogV1 implements TableRecord, JsonSerializable {

    //region Constants
    public enum Level {
        /**
         * The numbers in parentheses are what the severity column stores and what toLogEntry
         * copies out, so changing one misreads earlier rows.
         */
        All(0),
        Error(1),
        Warning(2),
        Info(3),
        Debug(4);

        private int value;

        Level(int value) {
            this.value = value;
        }

        /**
         * Maps stored integers back to levels, for example 2 to Warning. Any number outside 0 to
         * 4, such as 7 or -1, falls through to Debug instead of failing.
         */
        public static Level intToLevel(int logLevel) {
            switch (logLevel) {
                case 0:
                    return All;
                case 1:
                    return Error;
                case 2:
                    return Warning;
                case 3:
                    return Info;
                case 4:
                    return Debug;
            }
            return Level.Debug;
        }

        public final int intVal() {
            return value;
        }
    }
    //endregion Constants

    //region Column Names
    private Long id; //primary key
    private Long timestamp;         //UTC timestamp in milliseconds
    private Level severity;             //Severity, see above
    private String app;                  //String denoting the application
    private String category;             //String denoting the log event category
    private String action;               //String denoting the log event action
    private String logMessage;           //Free-text of the log event
    private Long keySerial;                //Serial number of the key involved, if applicable
    private Long deviceSerial;             //Serial number of the device involved, if applicable
    private String otherContext;         //Optional context text
    private String machineName;          //Device name of the phone
    private Long actionDuration;           //For certain actions, record how long it took
    //endregion Column Names

    public void setAction(String action) {
        this.action = action;
    }

    public void setSeverity(Level severity) {
        this.severity = severity;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setOtherContext(String otherContext) {
        this.otherContext = otherContext;
    }

    public String getAction() {
        return action;
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{
                "id",
                "timestamp",
                "severity",
                "app",
                "category",
                "action",
                "log_message",
                "key_serial",
                "device_serial",
                "other_context",
                "machine_name",
                "action_duration"
        };
    }

    public Long getActionDuration() {
        return actionDuration;
    }

    public String getApp() {
        return app;
    }

    public String getCategory() {
        return category;
    }

    public Long getDeviceSerial() {
        return deviceSerial;
    }

    public Long getId() {
        return id;
    }

    public Long getKeySerial() {
        return keySerial;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getOtherContext() {
        return otherContext;
    }

    public Level getSeverity() {
        return severity;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    //region Log
    public static final String levelToString(Level level) {
        // Produces the short severity tag used in toString, so Warning gives W; All alone is
        // spelled out in full.
        String retVal;
        switch (level) {
            case All:
                retVal = "All";
                break;
            case Error:
                retVal = "E";
                break;
            case Warning:
                retVal = "W";
                break;
            case Info:
                retVal = "I";
                break;
            case Debug:
                retVal = "D";
                break;
            default:
                retVal = String.valueOf(level.intVal());
        }
        return retVal;
    }

    public final TRLogEntry toLogEntry() {
        TRLogEntry entry = new TRLogEntry();
        entry.timestamp = timestamp;
        // Copies the level's integer, widened to long, rather than the enum.
        entry.severity = (long) severity.intVal();
        entry.app = app;
        entry.category = category;
        entry.action = action;
        entry.logMessage = logMessage;
        entry.keySerialNumber = keySerial;
        entry.deviceSerialNumber = deviceSerial;
        entry.otherContext = otherContext;
        entry.machineName = machineName;
        entry.actionDuration = actionDuration;
        // The formatted line is the same text toString produces, so it shares that format and its
        // fallback.
        entry.formattedLogLine = toString();
        return entry;
    }

    @Override
    public final JSONObject toJsonObject() {
        JSONObject record = new JSONObject();
        // JSON keys are PascalCase names that differ from the column names. The timestamp is sent
        // as text from DateFormatter.formatDefault instead of as milliseconds.
        JsonUtil.put(record, "EntryDate", DateFormatter.formatDefault(getTimestamp()));
        JsonUtil.put(record, "Severity", getSeverity());
        JsonUtil.put(record, "App", getApp());
        JsonUtil.put(record, "Category", getCategory());
        JsonUtil.put(record, "Action", getAction());
        JsonUtil.put(record, "LogMessage", getLogMessage());
        JsonUtil.put(record, "KeySerialNumber", getKeySerial());
        JsonUtil.put(record, "DeviceSerialNumber", getDeviceSerial());
        JsonUtil.put(record, "OtherContext", getOtherContext());
        JsonUtil.put(record, "MachineName", getMachineName());
        JsonUtil.put(record, "ActionDuration", getActionDuration());
        return record;
    }

    @Override
    public String toString() {
        try {
            // Shows local time in the device's default time zone with millisecond precision,
            // giving lines shaped like timestamp, W/category:action, message.
            String timestampDate = DateFormatter.formatDate(new Date(timestamp), "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getDefault());
            return String.format(Locale.US, "%s, %s/%s:%s, %s", timestampDate, levelToString(severity), category, action, logMessage);
        } catch (Exception ignored) {
            // Any exception here, such as from unboxing a null timestamp, falls back to Object's
            // text, so toString itself returns a string.
            return super.toString();
        }
    }
    //endregion Log

    public void setActionDuration(Long actionDuration) {
        this.actionDuration = actionDuration;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    //region TableRecord Interface
    @Override
    public final String getTableName() {
        return "tr_debug_log";
    }

    @Override
    public final String getIdColumn() {
        return null;
    }

    @Override
    public final String getIdWhereClause() {
        // Names the id column directly; the single placeholder is filled by getWhereArgs with the
        // id as text.
        return String.format("%s = ?", "id");
    }

    public void setDeviceSerial(Long deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setKeySerial(Long keySerial) {
        this.keySerial = keySerial;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The id is only put when set, so inserting a new record without one lets the
        // AUTOINCREMENT primary key assign it.
        ContentValuesUtil.putLongIfNotNull(cv, "id", getId());
        ContentValuesUtil.putLongIfNotNull(cv, "timestamp", getTimestamp());
        // Severity is written as its integer level, matching the INTEGER(4) column and intToLevel
        // on the way back.
        ContentValuesUtil.putIntegerIfNotNull(cv, "severity", getSeverity().intVal());
        ContentValuesUtil.putStringIfNotNull(cv, "app", getApp());
        ContentValuesUtil.putStringIfNotNull(cv, "category", getCategory());
        ContentValuesUtil.putStringIfNotNull(cv, "action", getAction());
        ContentValuesUtil.putStringIfNotNull(cv, "log_message", getLogMessage());
        ContentValuesUtil.putLongIfNotNull(cv, "key_serial", getKeySerial());
        ContentValuesUtil.putLongIfNotNull(cv, "device_serial", getDeviceSerial());
        ContentValuesUtil.putStringIfNotNull(cv, "other_context", getOtherContext());
        ContentValuesUtil.putStringIfNotNull(cv, "machine_name", getMachineName());
        ContentValuesUtil.putLongIfNotNull(cv, "action_duration", getActionDuration());
        return cv;
    }

    @Override
    public String[] getColumnTypes() {
        // Index by index these types belong to the names in getColumnNames. id is the
        // autoincrement key; timestamp, both serials and duration are 8-byte integers; severity is
        // 4-byte; the rest are text.
        return new String[]{
                "INTEGER PRIMARY KEY AUTOINCREMENT",
                "INTEGER(8)",
                "INTEGER(4)",
                "TEXT",
                "TEXT",
                "TEXT",
                "TEXT",
                "INTEGER(8)",
                "INTEGER(8)",
                "TEXT",
                "TEXT",
                "INTEGER(8)"
        };
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        // Each column is located by name, so the order of columns in the query does not matter.
        setId(cursor.getLong(cursor.getColumnIndex("id")));
        setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        // Goes through intToLevel, so a stored number it does not know reads as Debug.
        setSeverity(Level.intToLevel(cursor.getInt(cursor.getColumnIndex("severity"))));
        setApp(cursor.getString(cursor.getColumnIndex("app")));
        setCategory(cursor.getString(cursor.getColumnIndex("category")));
        setAction(cursor.getString(cursor.getColumnIndex("action")));
        setLogMessage(cursor.getString(cursor.getColumnIndex("log_message")));
        setKeySerial(cursor.getLong(cursor.getColumnIndex("key_serial")));
        setDeviceSerial(cursor.getLong(cursor.getColumnIndex("device_serial")));
        setOtherContext(cursor.getString(cursor.getColumnIndex("other_context")));
        setMachineName(cursor.getString(cursor.getColumnIndex("machine_name")));
        setActionDuration(cursor.getLong(cursor.getColumnIndex("action_duration")));
    }

    @Override
    public final String[] getWhereArgs() {
        // Supplies the id as text for the id = ? placeholder built by getIdWhereClause.
        return new String[]{
                String.valueOf(getId())
        };
    }
    //endregion TableRecord Interface

    //region Constructors
    public TRDebugLogV1() {
    }
    //endregion Constructors
}
