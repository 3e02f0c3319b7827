/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (net.zetetic:android-database-sqlcipher).
 * The real class needs its native library, which cannot load on the JVM (Robolectric). This one keeps only
 * the members the Onity SDK (com.brivono.fs.trframework) calls and hands each on to the framework's
 * android.database.sqlite.SQLiteDatabase. The database is NOT encrypted: passwords are accepted and ignored.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;

public class SQLiteDatabase
{
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    /** Factory of cursors; only null is passed here. */
    public interface CursorFactory
    {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db)
    {
        this.db = db;
    }

    public void execSQL(String sql)
    {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args)
    {
        db.execSQL(sql, args);
    }

    public Cursor rawQuery(String sql, Object[] args)
    {
        String[] strings = null;
        if (args != null)
        {
            strings = new String[args.length];
            for (int i = 0; i < args.length; i++)
            {
                strings[i] = args[i] == null ? null : args[i].toString();
            }
        }
        return db.rawQuery(sql, strings);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit)
    {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm)
    {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction()
    {
        db.beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        db.setTransactionSuccessful();
    }

    public void endTransaction()
    {
        db.endTransaction();
    }
}
