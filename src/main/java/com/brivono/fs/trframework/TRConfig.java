/*
 * Stores one configuration value under a string key as a row of the tr_config table, whose columns
 * are id for the key, type for the value kind and val for the value. A FieldType tag picks which
 * of five typed fields is live; each typed setter sets the tag before the value, and every
 * constructor goes through those setters. toContentValues writes only the live field into val, and
 * readFromCursor reads val back by the stored type name, parsing Integer, Long and Double from
 * their text. getIdWhereClause and getWhereArgs together select the row by key.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

final class TRConfig implements TableRecord {
    //region Constants
    public enum FieldType {
        /**
         * Constant names are written to the type column with name() and read back with valueOf, so
         * renaming one makes existing rows unreadable.
         */
        Integer,
        Long,
        String,
        Blob,
        Double;
    }
    //endregion Constants

    //region Column Names
    private String key;
    private FieldType fieldType;

    private Integer intValue;
    private Long longValue;
    private String stringValue;
    private byte[] blobValue;
    private Double doubleValue;
    //endregion Column Names

    /////////////////////////////////////////////////////
    //region PUBLIC Methods
    @Override
    public final String getTableName() {
        return "tr_config";
    }

    @Override
    public final String getIdColumn() {
        return "id";
    }

    @Override
    public final String getIdWhereClause() {
        // Yields id = ?, whose single placeholder is filled by getWhereArgs with the key.
        return String.format("%s = ?", getIdColumn());
    }

    public final byte[] getBlobValue() {
        return blobValue;
    }

    @Override
    public final String[] getColumnNames() {
        // Entries line up by position with getColumnTypes, so the two arrays must change together.
        return new String[]{
                getIdColumn(),
                "type",
                "val"
        };
    }

    public final Boolean getBooleanValue() {
        // Tri-state: null when no int is held, true only for exactly 1, and false for any other
        // int such as 0 or 2.
        return intValue == null ? null : intValue == 1;
    }

    /**
     * This method will only call intValue == 1
     *
     * @return the result of (intValue == 1)
     */
    public final boolean isTrue() {
        if (1 == intValue) {
            return true;
        }
        return false;
    }

    public final double getDoubleValue() {
        return doubleValue;
    }

    public final float getFloatValue() {
        // Returns 0 when no double is held; otherwise the value is narrowed, so 0.1 becomes the
        // nearest float.
        return doubleValue == null ? 0 : (float)(double) doubleValue;
    }

    public final int getIntValue() {
        return intValue;
    }

    public final long getLongValue() {
        return longValue;
    }

    public final String getKey() {
        return key;
    }

    public final void setKey(final String key) {
        this.key = key;
    }

    public final void setStringValue(final String stringValue) {
        // Setters change the tag but never clear the other typed fields. After setIntValue(5) and
        // then setStringValue("a"), intValue still holds 5, yet only the string is formatted or
        // written.
        setFieldType(FieldType.String);
        this.stringValue = stringValue;
    }

    @Override
    public final String[] getColumnTypes() {
        return new String[]{
                "TEXT",
                "INTEGER(4)",
                "TEXT"
        };
    }

    public final FieldType getFieldType() {
        return fieldType;
    }
    //endregion PUBLIC Methods

    //region Other Methods
    private String formatValue() {
        // The text is picked by fieldType; toString catches any exception thrown here and falls
        // back to Object's text.
        String retVal = "null";
        switch (fieldType) {
            case Integer:
                retVal = String.valueOf(getIntValue());
                break;
            case Long:
                retVal = String.valueOf(getLongValue());
                break;
            case String:
                retVal = getStringValue();
                break;
            case Blob:
                retVal = ArgumentValidator.bytesToHex(getBlobValue());
                break;
            case Double:
                retVal = String.valueOf(getDoubleValue());
                break;
        }
        return retVal;
    }

    public final String getStringValue() {
        return stringValue;
    }
    //endregion Other Methods

    @Override
    public final void readFromCursor(final Cursor cursor) {
        setKey(cursor.getString(cursor.getColumnIndex(getIdColumn())));
        // valueOf throws IllegalArgumentException if the stored text is not a FieldType name.
        setFieldType(FieldType.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
        // Clears every typed field so that values from a row read earlier into this instance
        // cannot linger beside the new one.
        intValue = null;
        longValue = null;
        stringValue = null;
        blobValue = null;
        doubleValue = null;
        int valueIndex = cursor.getColumnIndex("val");
        switch (fieldType) {
            case Integer:

                // Numbers come back as text and are parsed, so "42" gives 42 and non-numeric text
                // throws NumberFormatException.
                setIntValue(Integer.parseInt(cursor.getString(valueIndex)));
                break;
            case Long:
                setLongValue(Long.parseLong(cursor.getString(valueIndex)));
                break;
            case String:
                setStringValue(cursor.getString(valueIndex));
                break;
            case Blob:
                // Blobs alone are read as raw bytes instead of text.
                setBlobValue(cursor.getBlob(valueIndex));
                break;
            case Double:
                setDoubleValue(Double.parseDouble(cursor.getString(valueIndex)));
                break;
        }
    }

    @Override
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        ContentValuesUtil.putStringIfNotNull(values, getIdColumn(), getKey());
        ContentValuesUtil.putStringIfNotNull(values, "type", getFieldType().name());
        // Only the field matching the tag goes into val, and a null live value leaves val out
        // entirely.
        switch (fieldType) {
            case Integer:
                ContentValuesUtil.putIntegerIfNotNull(values, "val", getIntValue());
                break;
            case Long:
                ContentValuesUtil.putLongIfNotNull(values, "val", getLongValue());
                break;
            case String:
                ContentValuesUtil.putStringIfNotNull(values, "val", getStringValue());
                break;
            case Blob:
                ContentValuesUtil.putBytesIfNotNull(values, "val", getBlobValue());
                break;
            case Double:
                ContentValuesUtil.putDoubleIfNotNull(values, "val", getDoubleValue());
                break;
        }
        return values;
    }

    @Override
    public String toString() {
        try {
            // Renders, for example, field=volume, type=Integer, value=7.
            return String.format("field=%s, type=%s, value=%s", getKey(), getFieldType(), formatValue());
        } catch (Exception ignored) {
            return super.toString();
        }
    }

    public TRConfig(final String key, final String stringValue) {
        setKey(key);
        setStringValue(stringValue);
    }

    public TRConfig(final String key, final int intValue) {
        setKey(key);
        setIntValue(intValue);
    }

    public final void setIntValue(final int intValue) {
        setFieldType(FieldType.Integer);
        this.intValue = intValue;
    }

    public TRConfig(final String key, final long longValue) {
        setKey(key);
        setLongValue(longValue);
    }

    public final void setLongValue(final long longValue) {
        setFieldType(FieldType.Long);
        this.longValue = longValue;
    }

    public final void setBooleanValue(boolean booleanValue) {
        // Booleans are kept as Integer 1 or 0, so the stored type is Integer and getBooleanValue
        // reads them back.
        setIntValue(booleanValue ? 1 : 0);
    }

    public final void setBlobValue(final byte[] blobValue) {
        setFieldType(FieldType.Blob);
        this.blobValue = blobValue;
    }

    public final void setDoubleValue(final double doubleValue) {
        setFieldType(FieldType.Double);
        this.doubleValue = doubleValue;
    }

    public final void setFieldType(final FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public TRConfig(final String key, final double doubleValue) {
        setKey(key);
        setDoubleValue(doubleValue);
    }

    //region Constructors
    public TRConfig() {
    }

    public TRConfig(final String key, final byte[] blobValue) {
        setKey(key);
        setBlobValue(blobValue);
    }

    public TRConfig(final String key, final boolean booleanValue) {
        setKey(key);
        setBooleanValue(booleanValue);
    }
    //endregion Constructors

    @Override
    public final String[] getWhereArgs() {
        return new String[]{
                getKey()
        };
    }
}
