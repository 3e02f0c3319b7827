/*
 * Alv2Key subclass that loads one alv2_key row by id, decrypts its byte blocks and exposes them as
 * raw arrays.
 */
package com.zallania.alv2core.ble;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.data.Alv2Key;

class BleKeyRecord extends Alv2Key {

    public BleKeyRecord(Cursor c) {
        super(c);
    }

    /**
     * keyid指定でalv2鍵情報を検索する。<br>
     * @param db DB
     * @param id alv2鍵情報ID
     * @return alv2鍵情報(Byte配列のまま)
     */
    public static BleKeyRecord findById(SQLiteDatabase db, long id) {

        // Returns null when no row has this id; the cursor is closed on both paths.
        Cursor c = db.query("alv2_key", null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
        BleKeyRecord record = null;
        if (c.moveToNext()) {
            record = new BleKeyRecord(c);
            record.decryptKey(db);
        }
        c.close();
        return record;
    }

    /**
     * These getters return the held arrays themselves, so a caller's changes reach this record.
     */
    public byte[] getBasic() {
        return basic;
    }

    public byte[] getExt1() {
        return ext1;
    }

    public byte[] getExt2() {
        return ext2;
    }

    @Override
    public byte[] getPos() {
        return pos;
    }

    public byte[] getFree() {
        return free;
    }
}
