/*
 * Persists one key/value pair belonging to a cookie in tr_cookie_meta_data, where the cookie
 * number and key together identify the row. toContentValues and readFromCursor move the three
 * fields to and from the database. getWhereClause and getWhereArgs select the row by both parts of
 * that key.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Represents a row of meta data associated with a
 * cookie row using the cookie number as a
 * foreign key.
 */
final class MetaEntry implements TableRecord {
    private String key;
    private String value;
    private Integer cookieNumber;

    public final void setCookieNumber(Integer cookieNumber) {
        this.cookieNumber = cookieNumber;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    @Override
    public final String getTableName() {
        return "tr_cookie_meta_data";
    }

    @Override
    public final String getPrimaryKey() {
        // Composite key; getWhereClause and getWhereArgs must name the same two columns in the
        // same order.
        return "cookie_number, key";
    }

    @Override
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        ContentValuesUtil.putIntegerIfNotNull(values, "cookie_number", this.getCookieNumber());
        ContentValuesUtil.putStringIfNotNull(values, "key", this.getKey());
        ContentValuesUtil.putStringIfNotNull(values, "value", this.getValue());
        return values;
    }

    @Override
    public final String getWhereClause() {
        return String.format("%s = ? AND %s = ?", "cookie_number", "key");
    }

    public final Integer getCookieNumber() {
        return this.cookieNumber;
    }

    @Override
    public final String[] getColumnNames() {
        return new String[]{"cookie_number", "key", "value"};
    }

    public final String getKey() {
        return this.key;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    @Override
    public final String[] getColumnTypes() {
        // Each entry is the type of the column at the same index in getColumnNames.
        return new String[]{"INTEGER(4)", "TEXT", "TEXT"};
    }

    @Override
    public final void readFromCursor(Cursor cursor) {
        this.setCookieNumber(cursor.getInt(cursor.getColumnIndex("cookie_number")));
        this.setKey(cursor.getString(cursor.getColumnIndex("key")));
        this.setValue(cursor.getString(cursor.getColumnIndex("value")));
    }

    @Override
    public final String[] getWhereArgs() {
        // Order must follow the placeholders in getWhereClause: cookie number first, then key. The
        // number is passed as text, so 7 becomes "7".
        return new String[]{String.valueOf(this.cookieNumber), key};
    }

}
