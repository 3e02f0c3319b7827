/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper. Only the members the Onity SDK calls;
 * it hands on to android.database.sqlite.SQLiteOpenHelper. The password given to getWritableDatabase is
 * ignored (the database is not encrypted) and the keying hook is not called.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper
{
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, SQLiteDatabaseHook hook)
    {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version)
        {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db)
            {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion)
            {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db)
            {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db)
    {
        if (wrapped == null)
        {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password)
    {
        return wrap(helper.getWritableDatabase());
    }

    public synchronized void close()
    {
        helper.close();
        wrapped = null;
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase database)
    {
    }
}
