/*
 * Maps an environment key, a version number plus a byte blob, to a database row and fills it from
 * JSON. Rows are keyed by version: getWhereClause and getWhereArgs select on the version column.
 * toContentValues, getColumnNames and getColumnTypes list version and then data, in the same
 * order. fillFromJson and fillFromJsonReader read the same properties, and fillFromCursor reads a
 * stored row.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;
import android.util.JsonReader;

import java.util.Locale;

import org.json.JSONObject;

final class EnvironmentKeyRecord implements TableRecord, JsonSerializable {

    private static final String COL_VERSION = "environment_key_version";

    private static final String COL_DATA = "data";

    private Integer version;
    private byte[] data;

    public EnvironmentKeyRecord() {
    }

    /**
     * Called before streaming so that properties absent from the input end up null rather than
     * keeping old values.
     */
    private void clear() {
        version = null;
        data = null;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public String[] getColumnTypes() {
        // Types are in the same order as getColumnNames: version, then data.
        return new String[] {"INTEGER(4)", "BLOB"};
    }

    @Override
    public String getTableName() {
        return "dk_environment_key";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        ContentValuesUtil.putIntegerIfNotNull(values, COL_VERSION, this.getVersion());
        ContentValuesUtil.putBytesIfNotNull(values, COL_DATA, this.getData());

        return values;
    }

    @Override
    public String getVersionColumnName() {
        return COL_VERSION;
    }

    @Override
    public String getWhereClause() {
        // The single placeholder is bound by getWhereArgs to the record's version.
        return String.format("%s = ?", COL_VERSION);
    }

    @Override
    public void fillFromJson(JSONObject obj) {
        // Base64 String.
        this.setData(JsonUtil.safeGetBase64Bytes(obj, "Data"));
        this.setVersion(JsonUtil.safeGetInt(obj, "Version"));
    }

    @Override
    public void fillFromJsonReader(JsonReader reader) {
        // Any exception is logged and swallowed, leaving the record filled only up to the property
        // that failed.
        try {
            clear();

            if (reader != null) {
                reader.beginObject();

                while (reader.hasNext()) {
                    String propertyName = reader.nextName();

                    switch (propertyName) {
                        case "Version":
                            this.setVersion(reader.nextInt());
                            break;

                        case "Data":
                            String data = reader.nextString();

                            if (data != null) {
                                // A malformed Base64 string throws here, and the exception is
                                // caught below.
                                this.setData(Base64.decode(data, Base64.NO_WRAP));
                            }
                            break;

                        default:
                            // Unknown properties are skipped so that the reader stays positioned
                            // at the next name.
                            reader.skipValue();
                            break;
                    }
                }

                reader.endObject();
            }
        } catch (Exception e) {
            Logger2.logError(EnvironmentKeyRecord.class, "fillFromJsonReader", e);
        }
    }

    @Override
    public String[] getColumnNames() {
        return new String[] {COL_VERSION, COL_DATA};
    }

    public byte[] getData() {
        return data;
    }

    public Integer getVersion() {
        return version;
    }

    @Override
    public String toString() {
        try {
            // A null version is formatted as "null" rather than throwing.
            return String.format(Locale.US, "version=%d, data=%s", this.version, ArgumentValidator.bytesToHex(this.data));
        } catch (Exception e) {
            return super.toString();
        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String[] getWhereArgs() {
        // A null version becomes the literal string "null" through String.valueOf.
        return new String[] {String.valueOf(this.getVersion())};
    }

    @Override
    public void fillFromCursor(Cursor c) {
        // Columns are looked up by name, so the cursor must include both of them.
        this.setVersion(c.getInt(c.getColumnIndex(COL_VERSION)));
        this.setData(c.getBlob(c.getColumnIndex(COL_DATA)));
    }
}
