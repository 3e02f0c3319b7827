/*
 * Maps one key/value pair to a row of the tr_client_meta_data table through the TableRecord
 * contract. toContentValues writes the two fields and readFromCursor fills them back.
 * getWhereClause and getWhereArgs pick the row by its key. Column names and types are returned as
 * parallel arrays in the same order.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Provides persistence support for tr_client_meta_data entry.
 */
class ClientMetaData implements TableRecord
{
    private String key;
    private String value;

    //region Accessors and mutators
    final void setKey(String key){
        this.key = key;
    }

    final void setValue(String value){
        this.value = value;
    }

    //endregion

    // region TableRecord Support

    @Override
    public final String getTableName() {
        return "tr_client_meta_data";
    }

    @Override
    public final String getPrimaryKey() {
        return "key";
    }

    @Override
    public final ContentValues toContentValues() {

        ContentValues values = new ContentValues();

        ContentValuesUtil.putStringIfNotNull(values, "key", this.getKey());
        // The value field is stored under the column "val", not "value"; readFromCursor and
        // getColumnNames use the same name. A null field is left out of the values entirely.
        ContentValuesUtil.putStringIfNotNull(values, "val", this.getValue());

        return values;
    }

    @Override
    public final String getWhereClause() {
        // Pairs with getWhereArgs, which supplies the current key for the single placeholder.
        return String.format("%s = ?", "key");
    }

    final String getKey(){
        return this.key;
    }

    @Override
    public final String[] getColumnNames() {
        return new String[]{"key", "val"};
    }

    final String getValue(){
        return this.value;
    }

    public String toString(){
        String result;

        try {
            result = String.format("key=%s, value=%s", this.key, this.value);
        } catch (Exception e) {
            result =  super.toString();
        }

        return result;
    }

    @Override
    public final void readFromCursor(Cursor cursor) {

        this.setKey(cursor.getString(cursor.getColumnIndex("key")));
        this.setValue(cursor.getString(cursor.getColumnIndex("val")));
    }

    @Override
    public final String[] getColumnTypes() {
        return new String[]{"TEXT", "TEXT"};
    }

    @Override
    public final String[] getWhereArgs() {
        return new String[]{this.getKey()};
    }

    // endregion



}
