package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Remote Programming Cookie Object.
 * This object acts as a record holding remote programming cookie information.
 */
class RemoteProgrammingCookie implements TableRecord, JsonSerializable {

    private Long number;
    private Long deviceSerialNumber;
    private byte[] data;
    private Long ownerId;
    private Long updatedSystemCode;

    Long getNumber() {
        return number;
    }

    Long getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    Long getOwnerId() {
        return ownerId;
    }

    Long getUpdatedSystemCode() {
        return updatedSystemCode;
    }

    byte[] getData() {
        return data;
    }

    @Override
    public void populateFromCursor(Cursor cursor) {
        this.number = CursorUtil.getLong(cursor,"number");
        this.deviceSerialNumber = CursorUtil.getLong(cursor,"device_serial_number");
        this.data = CursorUtil.getBlob(cursor,"data");
        this.ownerId = CursorUtil.getLong(cursor,"owner_id");
        this.updatedSystemCode = CursorUtil.getLong(cursor,"updated_system_code");
    }

    @Override
    public String[] getColumnNames() {
        return new String[] {
                "number",
                "device_serial_number",
                "data",
                "owner_id",
                "updated_system_code"
        };
    }

    @Override
    public String[] getColumnTypes() {
        return new String[] {
                "INTEGER(8)",
                "INTEGER(8)",
                "BLOB",
                "INTEGER(8)",
                "INTEGER(8)"
        };
    }

    @Override
    public final String getTableName() {
        return "tr_remote_programming_cookie";
    }

    @Override
    public final String getOrderBy() {
        return "number";
    }

    @Override
    public final String idWhereClause() {
        return String.format("%s = ?", "number");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        ContentValuesUtil.putObject(values, (Object) "number", (Object) getNumber());
        ContentValuesUtil.putObject(values, (Object) "device_serial_number", (Object) getDeviceSerialNumber());
        ContentValuesUtil.putObject(values, (Object) "data", (Object) getData());
        ContentValuesUtil.putObject(values, (Object) "owner_id", (Object) getOwnerId());
        ContentValuesUtil.putObject(values, (Object) "updated_system_code", (Object) getUpdatedSystemCode());
        return values;
    }

    @Override
    public final String[] getWhereArgs() {
        return new String[] { String.valueOf(getNumber()) };
    }

    @Override
    public final void fillFromJson(JSONObject json) {
        this.number = JsonUtil.getLong(json,"CookieNum");
        this.deviceSerialNumber = JsonUtil.getLong(json,"DeviceSerialNumber");
        this.data = JsonUtil.getBytes(json,"Data");
        this.ownerId = JsonUtil.getLong(json,"Owner_ID");

        String newSysCode = JsonUtil.getString(json,"NewSystemCode");
        this.updatedSystemCode = Long.parseLong(newSysCode,16);
    }

    @Override
    public String toString() {
        try {
            return String.format(Locale.US,"number: %d, data: %s", number,
                    ArgumentValidator.bytesToHex(data));
        } catch (Exception ignored) {
            return super.toString();
        }
    }
}
