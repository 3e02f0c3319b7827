/*
 * Stores a device's timed access slot in dk_timed_access: the owning device row, the slot number,
 * start and end times, and one flag per weekday. A single version-keyed schema map supplies both
 * the column names and the types, so the two arrays stay in the same order. toContentValues and
 * readFromCursor convert the fields to and from a row when the schema version is at least 1. A row
 * is selected by its id, which the database assigns on insert.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a device timed access record.
 */
class TimedAccessRecord implements TableRecord, JsonSerializable {

    //region Fields

    Long id;

    /**
     * Row id of the owning device record, stored as INTEGER(8).
     */
    Long deviceRowId;

    Integer timeSlot;

    Integer startTime;

    Integer endTime;

    /**
     * Each weekday flag is stored in an INTEGER(4) column; a null flag leaves its column out of
     * the written values.
     */
    Boolean sundayEnabled;

    Boolean mondayEnabled;

    Boolean tuesdayEnabled;

    Boolean wednesdayEnabled;

    Boolean thursdayEnabled;

    Boolean fridayEnabled;

    Boolean saturdayEnabled;

    //endregion

    //region Schema

    private static String[] columnTypesFor(int version) {

        // Built from the same map as columnNamesFor, so the type at each index belongs to the
        // column name at that index.
        return SchemaHelper.columnTypes(columnSchemaFor(version));
    }

    private static Map columnSchemaFor(int version){

        // LinkedHashMap keeps insertion order, which fixes the column order of both the names and
        // types arrays; a plain HashMap would break that pairing.
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();

        // Versions below 1 yield an empty map and so no columns.
        if (version >= 1) {

            result.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            result.put("device_row_id", "INTEGER(8)");
            result.put("time_slot", "INTEGER(4)");
            result.put("start_time", "INTEGER(4)");
            result.put("end_time", "INTEGER(4)");
            result.put("sunday_enabled", "INTEGER(4)");
            result.put("monday_enabled", "INTEGER(4)");
            result.put("tuesday_enabled", "INTEGER(4)");
            result.put("wednesday_enabled", "INTEGER(4)");
            result.put("thursday_enabled", "INTEGER(4)");
            result.put("friday_enabled", "INTEGER(4)");
            result.put("saturday_enabled", "INTEGER(4)");

        }

        return result;
    }

    //endregion

    //region TableRecord Support

    @Override
    public String getTableName() {
        return "dk_timed_access";
    }

    @Override
    public String getPrimaryKey() {
        // No primary key name is given here; the schema declares id itself as INTEGER PRIMARY KEY
        // AUTOINCREMENT.
        return null;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // getSchemaVersion returns 1, so this branch is taken.
        if (this.getSchemaVersion() >= 1) {
            // A null id is left out, letting SQLite assign the next autoincrement value on insert.
            ContentValuesUtil.putLongIfNotNull(values, "id", this.id);
            ContentValuesUtil.putLongIfNotNull(values, "device_row_id", this.deviceRowId);
            ContentValuesUtil.putIntegerIfNotNull(values, "time_slot", this.timeSlot);
            ContentValuesUtil.putIntegerIfNotNull(values, "start_time", this.startTime);
            ContentValuesUtil.putIntegerIfNotNull(values, "end_time", this.endTime);
            ContentValuesUtil.putBooleanIfNotNull(values, "sunday_enabled", sundayEnabled);
            ContentValuesUtil.putBooleanIfNotNull(values, "monday_enabled", mondayEnabled);
            ContentValuesUtil.putBooleanIfNotNull(values, "tuesday_enabled", tuesdayEnabled);
            ContentValuesUtil.putBooleanIfNotNull(values, "wednesday_enabled", wednesdayEnabled);
            ContentValuesUtil.putBooleanIfNotNull(values, "thursday_enabled", thursdayEnabled);
            ContentValuesUtil.putBooleanIfNotNull(values, "friday_enabled", fridayEnabled);
            ContentValuesUtil.putBooleanIfNotNull(values, "saturday_enabled", saturdayEnabled);

        }

        return values;
    }

    @Override
    public String getWhereClause() {
        return String.format("%s = ?", "id");
    }

    @Override
    public String[] getColumnNames() {
        return columnNamesFor(1);
    }

    private static String[] columnNamesFor(int version) {
        return SchemaHelper.columnNames(columnSchemaFor(version));
    }

    @Override
    public String[] getWhereArgs() {
        // id must already be set, for example by readFromCursor, for the clause to match a row;
        // the value is passed as text.
        return new String[]{String.valueOf(id)};
    }

    @Override
    public void readFromCursor(Cursor cursor) {

        // Each column is looked up by its name, so the column order of the cursor does not matter
        // here.
        if (getSchemaVersion() >= 1) {
            id = CursorUtil.getLongObject(cursor, "id");
            deviceRowId = CursorUtil.getLongObject(cursor, "device_row_id");
            timeSlot = CursorUtil.getInteger(cursor, "time_slot");
            startTime = CursorUtil.getInteger(cursor, "start_time");
            endTime = CursorUtil.getInteger(cursor, "end_time");
            sundayEnabled = CursorUtil.getBooleanObject(cursor, "sunday_enabled");
            mondayEnabled = CursorUtil.getBooleanObject(cursor, "monday_enabled");
            tuesdayEnabled = CursorUtil.getBooleanObject(cursor, "tuesday_enabled");
            wednesdayEnabled = CursorUtil.getBooleanObject(cursor, "wednesday_enabled");
            thursdayEnabled = CursorUtil.getBooleanObject(cursor, "thursday_enabled");
            fridayEnabled = CursorUtil.getBooleanObject(cursor, "friday_enabled");
            saturdayEnabled = CursorUtil.getBooleanObject(cursor, "saturday_enabled");

        }

    }

    @Override
    public String[] getColumnTypes() {
        return columnTypesFor(1);
    }

    //endregion

    //region Constructors

    /**
     * Initializes a new instance.
     */
    public TimedAccessRecord() {
    }

    //endregion

    /**
     * Returns the schema version.
     *
     * @return The schema version of the object.
     */
    public int getSchemaVersion() {
        // Fixed at 1; every version check in this class compares against this value.
        return 1;
    }





}
