/*
 * Keeps up to four shared SQLiteOpenHelper instances, one per role (primary, secondary, tertiary,
 * read-only), each created on the first call to its getter. Later calls return the same helper and
 * ignore the context, name and version they pass. The instance accessors read the static fields
 * rather than this, so any helper returns the database held by that role.
 */
package com.telmerex.mobile.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper primary;
    private static DatabaseHelper readOnly;
    private static DatabaseHelper secondary;
    private static DatabaseHelper tertiary;

    /**
     * Synchronized on the class so two threads racing on the first call cannot build two helpers
     * for the same role.
     */
    public static synchronized DatabaseHelper getPrimary(Context context, String name, int version) {
        if (primary == null) {
            primary = new DatabaseHelper(context, name, version);
        }
        return primary;
    }

    public static synchronized DatabaseHelper getSecondary(Context context, String name, int version) {
        if (secondary == null) {
            secondary = new DatabaseHelper(context, name, version);
        }
        return secondary;
    }

    public static synchronized DatabaseHelper getReadOnly(Context context, String name, int version) {
        if (readOnly == null) {
            readOnly = new DatabaseHelper(context, name, version);
        }
        return readOnly;
    }

    public static synchronized DatabaseHelper getTertiary(Context context, String name, int version) {
        if (tertiary == null) {
            tertiary = new DatabaseHelper(context, name, version);
        }
        return tertiary;
    }

    private DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * Both lifecycle hooks are empty, so tables are never created or migrated here; callers build
     * the schema through the record store.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Throws NullPointerException if getPrimary was never called, because the static field is
     * still null; the other three accessors behave the same way for their roles.
     */
    public SQLiteDatabase primaryDatabase() {
        return primary.getWritableDatabase();
    }

    public SQLiteDatabase secondaryDatabase() {
        return secondary.getWritableDatabase();
    }

    public SQLiteDatabase readOnlyDatabase() {
        // The read-only role opens through getReadableDatabase, while the other three roles use
        // getWritableDatabase.
        return readOnly.getReadableDatabase();
    }

    public SQLiteDatabase tertiaryDatabase() {
        return tertiary.getWritableDatabase();
    }
}
