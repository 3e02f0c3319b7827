/*
 * Extends a debug log record with an upload_state integer column on top of the columns
 * TRDebugLogV1 defines. getColumnTypes and getColumnNames each copy the parent's array and add the
 * new entry last, so the two arrays stay aligned by index. toContentValues and readFromCursor then
 * write and read that column by name alongside the parent's values.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

class DebugLogRecord extends TRDebugLogV1 {

    /**
     * Null means unset, in which case toContentValues writes no upload_state value.
     */
    private Integer uploadState = null;

    public DebugLogRecord() {
    }

    public void setUploadState(Integer uploadState) {
        this.uploadState = uploadState;
    }

    @Override
    public String[] getColumnTypes(){
        String[] columnTypes = super.getColumnTypes();

        ArrayList<String> cols = new ArrayList<String>();

        for (String col: columnTypes) {
            cols.add(col);
        }

        // Added last so it lines up with "upload_state" at the same index in getColumnNames.
        cols.add("INTEGER(4)");

        String[] typesArray = new String[cols.size()];

        for (int i = 0;i<typesArray.length;i++) {
            typesArray[i] = cols.get(i);
        }

        return typesArray;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();

        ContentValuesUtil.putIntegerIfNotNull(cv, "upload_state", this.getUploadState());

        return cv;
    }

    @Override
    public String[] getColumnNames(){
        String[] columnNames = super.getColumnNames();

        ArrayList<String> cols = new ArrayList<String>();

        for (String col: columnNames) {
            cols.add(col);
        }

        cols.add("upload_state");

        String[] namesArray = new String[cols.size()];

        for (int i = 0;i<namesArray.length;i++) {
            namesArray[i] = cols.get(i);
        }

        return namesArray;
    }

    public Integer getUploadState() {
        return uploadState;
    }

    public void resetUploadState() {
        // Resets the state to 0, the value written for a reset record.
        this.setUploadState(0);
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        super.readFromCursor(cursor);

        // Looks the column up by name, so its position in the query does not matter.
        this.setUploadState(cursor.getInt(cursor.getColumnIndex("upload_state")));
    }
}
