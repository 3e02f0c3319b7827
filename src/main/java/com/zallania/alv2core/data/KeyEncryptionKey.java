/*
 * Holds a 16-byte key and a 16-byte initial vector kept in the key_encryption_key table, creating
 * and saving them the first time they are needed.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.ble.Utility;

public class KeyEncryptionKey {
    private byte[] key;
    private byte[] initialVector;

    /**
     * Reads the row with _id 1; if there is none, or its key is null or empty, it generates a
     * random key and IV of 0x10 bytes each and inserts them as a new row. On an empty table the
     * first inserted row gets _id 1, so later calls find it.
     */
    static KeyEncryptionKey loadOrCreate(SQLiteDatabase db) {
        KeyEncryptionKey kek = null;
        Cursor cursor = db.query("key_encryption_key", null, "_id=?", new String[]{ "1" }, null, null, null);
        if(cursor.moveToNext()) {
            kek = new KeyEncryptionKey(cursor);
        }
        cursor.close();
        if(kek == null || kek.key == null || kek.key.length == 0) {
            if(kek == null) kek = new KeyEncryptionKey();
            kek.key = Utility.makeRandomBytes(0x10);
            kek.initialVector = Utility.makeRandomBytes(0x10);
            ContentValues values = new ContentValues();
            values.put("key", kek.key);
            values.put("initialVector", kek.initialVector);
            db.insert("key_encryption_key", null, values);
        }

        return kek;
    }

    public KeyEncryptionKey() {

    }

    public KeyEncryptionKey(Cursor cursor) {
        // The _id is read and dropped.
        cursor.getLong(cursor.getColumnIndex("_id"));
        key = cursor.getBlob(cursor.getColumnIndex("key"));
        initialVector = cursor.getBlob(cursor.getColumnIndex("initialVector"));
    }

    public byte[] getInitialVector() {
        return initialVector;
    }

    public byte[] getKey() {
        return key;
    }
}
