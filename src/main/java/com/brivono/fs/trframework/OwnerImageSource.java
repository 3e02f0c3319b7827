/*
 * Represents one owner image row in tr_owner_photo, keyed by owner id and image name together.
 * fillFromJson takes the name, bytes and update date but not the owner id, which OwnerData assigns
 * afterwards. Only the id, name and date go into the table row, while the bytes stay in memory for
 * OwnerData to save to a file.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class OwnerImageSource implements TableRecord, JsonSerializable {

    private class ColumnName {
        static final String OWNER_ID = "owner_id";
        static final String NAME = "name";
        static final String LAST_UPDATE = "last_update";
    }

    Long ownerId;
    byte[] binaryData;
    String name;
    long lastUpdate;

    /**
     * Only version 1 yields columns; any other version gives an empty array.
     */
    private String[] buildColumnNames(int version) {
        ArrayList names = new ArrayList();
        if (version == 1) {
            names.addAll(getBaseColumnNames());
        }
        return ArgumentValidator.listToArray(names);
    }

    private static ArrayList getBaseColumnNames() {
        ArrayList names = new ArrayList();

        names.add(ColumnName.OWNER_ID);
        names.add(ColumnName.NAME);
        names.add(ColumnName.LAST_UPDATE);

        return names;
    }

    private String[] buildColumnTypes(int version) {
        ArrayList types = new ArrayList();
        if (version == 1) {
            types.addAll(getBaseColumnTypes());
        }
        return ArgumentValidator.listToArray(types);
    }

    private static ArrayList getBaseColumnTypes() {
        ArrayList types = new ArrayList();

        // Types line up by index with getBaseColumnNames: owner_id INTEGER(8), name TEXT,
        // last_update INTEGER(8).
        types.add("INTEGER(8)");
        types.add("TEXT");
        types.add("INTEGER(8)");

        return types;
    }

    @Override
    public String[] getColumnTypes() {
        return buildColumnTypes(1);
    }

    @Override
    public final String getTableName() {
        return "tr_owner_photo";
    }

    @Override
    public final String getPrimaryKey() {
        // Composite key of owner id and name, so one owner can hold several images with different
        // names.
        return String.format("%s, %s", ColumnName.OWNER_ID, ColumnName.NAME);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        ContentValuesUtil.putLongIfNotNull(values, ColumnName.OWNER_ID, ownerId);
        ContentValuesUtil.putStringIfNotNull(values, ColumnName.NAME, name);
        // binaryData is not part of the row.
        ContentValuesUtil.putLongIfNotNull(values, ColumnName.LAST_UPDATE, lastUpdate);
        return values;
    }

    @Override
    public final String getWhereClause() {
        // Placeholders follow the same order as getWhereArgs: owner id first, then name.
        return String.format("%s = ? AND %s = ?", ColumnName.OWNER_ID, ColumnName.NAME);
    }

    @Override
    public final void fillFromJson(JSONObject json) {
        name = JsonUtil.getString(json, "Name");
        binaryData = JsonUtil.getBytes(json, "BinaryData");
        lastUpdate = JsonUtil.getDate(json, "BinaryUpdateDate");
    }

    String getImageFileName() {
        // Example: owner 42 and name "front" give "OwnerImage_42_front"; ownerId must be set
        // first, or the name embeds "null".
        return String.format(Locale.US, "OwnerImage_%d_%s", ownerId, name);
    }

    @Override
    public String[] getColumnNames() {
        return buildColumnNames(1);
    }

    @Override
    public void fillFromCursor(Cursor cursor) {
        // Unlike fillFromJson, this takes the owner id from the row itself.
        ownerId = cursor.getLong(cursor.getColumnIndex(ColumnName.OWNER_ID));
        name = cursor.getString(cursor.getColumnIndex(ColumnName.NAME));
        lastUpdate = cursor.getLong(cursor.getColumnIndex(ColumnName.LAST_UPDATE));
    }

    @Override
    public final String[] getWhereArgs() {
        return new String[]{ String.valueOf(ownerId), name };
    }

    @Override
    public String toString() {
        try {
            return String.format(Locale.US,
                    "id: %d, ownerId: %d, name: %s, lastUpdate: %s",
                    android.R.attr.id,
                    ownerId,
                    name,
                    DateFormatter.formatUtcMillis(lastUpdate));
        }
        catch (Exception ex) {
            return super.toString();
        }
    }
}
