/*
 * Manages the SQLite file for audit records and keeps one writable handle between open and close.
 * The same routine builds the audit_log table on create and on every upgrade.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDb extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    public LogDb(Context context) {
        super(context,
                "log_db.db",
                null,
                1);
    }

    /**
     * Null until open has been called, and again after close.
     */
    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void open() {
        db = getWritableDatabase();
    }

    @Override
    public void close() {
        // Clearing the field turns repeated close calls into no-ops and makes getDatabase return
        // null afterwards.
        if(db != null) {
            db.close();
            db = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping first lets creation and upgrade share one routine; on a new file the table is
        // absent, the drop fails and the error is ignored. Any upgrade therefore discards stored
        // log rows.
        try {
            db.execSQL("drop table audit_log");
        }
        catch(Exception ignored) {
        }

        db.execSQL(String.format("create table audit_log (%s)",
                "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",date INTEGER"
                + ",room_type INTEGER(1)"
                + ",battery INTEGER(1)"
                + ",ng_count INTEGER(1)"
                + ",dead_status INTEGER(1)"
                + ",room INTEGER"
                + ",error INTEGER(1)"));
    }
}
