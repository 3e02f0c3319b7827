/*
 * Maps one row of the aes_key table, keyed by a MAC string, to an object holding a key blob, a
 * check-out time and a creation time. Rows are read through findByMac or the Cursor constructor
 * and written with insert or update, both of which store the times as epoch milliseconds.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class AesKey {
    public static final int ZERO = 0;
    private String mac;
    private byte[] key;
    private Date checkOut;
    private Date created;


    /**
     * New keys are stamped now and given a check-out exactly one day later: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms after created.
     */
    public AesKey() {
        created = new Date();
        checkOut = new Date(created.getTime() + (long)24 * (long)60 * (long)60 * (long)1000);
    }

    public AesKey(Cursor cursor) {
        // The _id column is read but its value is not kept.
        cursor.getLong(cursor.getColumnIndex("_id"));
        mac = cursor.getString(cursor.getColumnIndex("mac"));
        key = cursor.getBlob(cursor.getColumnIndex("key"));
        checkOut = new Date(cursor.getLong(cursor.getColumnIndex("co")));
        created = new Date(cursor.getLong(cursor.getColumnIndex("created")));
    }

    /**
     * Returns an object built from the first matching row, or null when no row has this MAC; the
     * cursor is closed in both cases.
     */
    public static AesKey findByMac(SQLiteDatabase db, String mac) {
        Cursor cursor = db.query("aes_key", null, "mac=?", new String[]{ mac }, null, null, null);
        AesKey key = null;
        if(cursor.moveToNext()) {
            key = new AesKey(cursor);
        }
        cursor.close();
        return key;
    }

    public Date getCreated() {
        return created;
    }

    public void insert(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("mac", mac);
        cv.put("key", key);
        cv.put("co", checkOut.getTime());
        cv.put("created", created.getTime());
        db.insert("aes_key", null, cv);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setCheckOut(Date checkOut) {
        this.checkOut = checkOut;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * Rows are matched on the current mac, so after setMac the row that was loaded under the old
     * MAC is no longer the one updated.
     */
    public void update(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("mac", mac);
        cv.put("key", key);
        cv.put("co", checkOut.getTime());
        cv.put("created", created.getTime());
        db.update("aes_key", cv, "mac=?", new String[]{ mac });
    }

    public byte[] getKey() {
        return key;
    }

    public String getMac() {
        return mac;
    }
}
