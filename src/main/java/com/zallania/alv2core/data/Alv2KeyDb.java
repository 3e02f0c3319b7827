/*
 * Owns the SQLite file holding access keys, per-MAC AES keys and a key-encryption key, and brings
 * its schema up to version 16. A fresh database runs the upgrade path from version 0, so creation
 * and upgrade share one sequence of steps. Each step runs only when the stored version is below
 * its threshold, so one call can apply several steps in order.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.Locale;

public class Alv2KeyDb extends SQLiteOpenHelper {
    private static final String TAG = "Utility";
    private static final String FILE = "alv2_key_db.db";
    private static final int VERSION = 16;


    public Alv2KeyDb(Context context) {
        super(context, FILE, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passing 0 as the old version makes every step below run: the full alv2_key table, then
        // aes_key, then key_encryption_key.
        onUpgrade(db, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;

        // Version 0 builds alv2_key with the room2_1 to room2_5 columns already present, and the
        // else-if keeps the column-copy migration from running on a new table.
        if(oldVersion == 0) {
            sql = String.format(
                    "create table alv2_key (%s)",
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "basic BLOB,ext1 " +
                            " BLOB,ext2 " +
                            " BLOB,free " +
                            " BLOB,pos  " +
                            " BLOB,room INTEGER,"
                            + "room2_1 INTEGER,room2_2 INTEGER,room2_3 INTEGER,room2_4 INTEGER,room2_5 INTEGER,"
                            + "ci INTEGER,co INTEGER,tz INTEGER,"
                            + "key_name TEXT,created INTEGER");
            db.execSQL(sql);
        }
        else if(oldVersion < 12) {
            db.execSQL("alter table alv2_key add column room2_1 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_2 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_3 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_4 INTEGER default 0");
            db.execSQL("alter table alv2_key add column room2_5 INTEGER default 0");
            Cursor src = db.query("alv2_key", new String[]{"_id"}, null, null, null, null, null);
            while(src.moveToNext()) {
                long id = src.getLong(src.getColumnIndex("_id"));
                Cursor room = db.query("room2", new String[]{"alv2_key_id", "room"}, "alv2_Key_id=?", new String[]{String.valueOf(id)}, null, null, null);
                // Unfilled slots stay 0, matching the column default; rows beyond the fifth are
                // read but skipped.
                long[] rooms = new long[5];
                int i = 0;
                while(room.moveToNext()) {
                    if(i < 5) {
                        rooms[i] = room.getLong(room.getColumnIndex("room"));
                        i++;
                    }
                }
                db.execSQL(
                        String.format(Locale.US, "update alv2_key set room2_1=?, room2_2=?, room2_3=?, room2_4=?, room2_5=? where %s=?", "_id")
                        , new String[]{String.valueOf(rooms[0]), String.valueOf(rooms[1]), String.valueOf(rooms[2]), String.valueOf(rooms[3]), String.valueOf(rooms[4]), String.valueOf(id)});
                room.close();
            }
            src.close();
            db.execSQL("drop table room2");
        }

        if(oldVersion < 14) {
            sql = String.format(
                    "create table aes_key (%s)",
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT,mac TEXT,key BLOB,co INTEGER,created INTEGER");
            db.execSQL(sql);
            // The index serves AesKey, which finds and updates rows by mac.
            db.execSQL("create index mac_index on aes_key (mac)");
        }

        if(oldVersion < 16) {
            sql = String.format(
                    "create table key_encryption_key (%s)",
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT,key BLOB,initialVector BLOB");
            db.execSQL(sql);
            // Existing rows are loaded with listRaw, passed through encryptKey and written back
            // with update, after the key_encryption_key table has been created above.
            List<Alv2Key> list = Alv2Key.listRaw(db);
            for(Alv2Key key: list) {
                key.encryptKey(db);
                key.update(db);
            }
        }
    }
}
