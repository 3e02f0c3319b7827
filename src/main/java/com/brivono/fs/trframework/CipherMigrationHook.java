package com.brivono.fs.trframework;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

class CipherMigrationHook implements SQLiteDatabaseHook {

    @Override
    public void postKey(SQLiteDatabase database) {
        long startMs = System.currentTimeMillis();
        String count = queryFirstString(database, "PRAGMA cipher_migrate");
        try {
            Integer.parseInt(count);
        } catch (NumberFormatException ex) {
            // migration status unavailable
        }
        long endMs = System.currentTimeMillis();
    }

    @Override
    public void preKey(SQLiteDatabase database) {
    }

    private static void closeCursor(Cursor cursor) {
        try {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    private static String queryFirstString(SQLiteDatabase database, String query) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } catch (Exception ex) {
            // ignore
        } finally {
            // Closing in finally releases the cursor on success and failure alike. closeCursor
            // skips a null or already closed cursor and swallows errors.
            closeCursor(cursor);
        }
        return result;
    }
}
