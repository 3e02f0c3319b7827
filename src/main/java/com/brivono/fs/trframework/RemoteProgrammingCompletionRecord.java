package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Remote Programming Completion Object.
 * This object acts as a record of a completed remote programming of a device.
 */
class RemoteProgrammingCompletionRecord implements TableRecord, JsonSerializable {

    private Long deviceSerialNumber;
    private Long id;
    private Long programmedDate;
    private Long programmedOwnerId;
    private Long programmedSystemCode;

    void setDeviceSerialNumber(Long deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    void setId(Long id) {
        this.id = id;
    }

    void setProgrammedDate(Long programmedDate) {
        this.programmedDate = programmedDate;
    }

    void setProgrammedSystemCode(Long programmedSystemCode) {
        this.programmedSystemCode = programmedSystemCode;
    }

    Long getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    Long getId() {
        return id;
    }

    Long getProgrammedDate() {
        return programmedDate;
    }

    Long getProgrammedOwnerId() {
        return programmedOwnerId;
    }

    Long getProgrammedSystemCode() {
        return programmedSystemCode;
    }

    @Override
    public void populateFromCursor(Cursor cursor) {
        setId(CursorUtil.getLong(cursor,"id"));
        setDeviceSerialNumber(CursorUtil.getLong(cursor,"device_serial_number"));
        setProgrammedOwnerId(CursorUtil.getLong(cursor,"programmed_owner_id"));
        setProgrammedSystemCode(CursorUtil.getLong(cursor,"programmed_system_code"));
        setProgrammedDate(CursorUtil.getLong(cursor,"programmed_date"));
    }

    @Override
    public String[] getColumnNames() {
        return new String[] {
                "id",
                "device_serial_number",
                "programmed_owner_id",
                "programmed_system_code",
                "programmed_date"
        };
    }

    @Override
    public String[] getColumnTypes() {
        return new String[] {
                "INTEGER PRIMARY KEY AUTOINCREMENT",
                "INTEGER(8)",
                "INTEGER(8)",
                "INTEGER(8)",
                "INTEGER(8)"
        };
    }

    @Override
    public final String getTableName() {
        return "tr_remote_programming_completion";
    }

    @Override
    public final String idWhereClause() {
        return String.format("%s = ?", "id");
    }

    @Override
    public final String[] getWhereArgs() {
        return new String[] { String.valueOf(getId()) };
    }

    @Override
    public final String getOrderBy() {
        return null;
    }

    void setProgrammedOwnerId(Long programmedOwnerId) {
        this.programmedOwnerId = programmedOwnerId;
    }

    @Override
    public final JSONObject toJsonObject() {
        JSONObject retVal = new JSONObject();
        JsonUtil.put(retVal, (Object) "DeviceSerialNumber", (Object) deviceSerialNumber);
        JsonUtil.put(retVal, (Object) "ProgrammedDate", (Object) DateFormatter.formatDefault(programmedDate));
        JsonUtil.put(retVal, (Object) "ProgrammedOwner_ID", (Object) programmedOwnerId);
        JsonUtil.put(retVal, (Object) "ProgrammedSystemCode",
                (Object) String.format(Locale.US,"%08X", programmedSystemCode));
        return retVal;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        ContentValuesUtil.putObject(values, (Object) "id", (Object) getId());
        ContentValuesUtil.putObject(values, (Object) "device_serial_number", (Object) getDeviceSerialNumber());
        ContentValuesUtil.putObject(values, (Object) "programmed_owner_id", (Object) getProgrammedOwnerId());
        ContentValuesUtil.putObject(values, (Object) "programmed_system_code", (Object) getProgrammedSystemCode());
        ContentValuesUtil.putObject(values, (Object) "programmed_date", (Object) getProgrammedDate());
        return values;
    }

    @Override
    public String toString() {
        try {
            return String.format(Locale.US,"deviceSerial: %d, updatedSystemCode: %X",
                    deviceSerialNumber, programmedSystemCode);
        } catch (Exception ignored) {
            return super.toString();
        }
    }
}
