package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stores and loads TableRecord objects in the framework's SQLCipher database.
 */
class SqlCipherObjectDatabase implements DatabaseDefinition
{
    private final DatabaseHelper helper;
    private final String password;
    private final Class[] tables;
    private final String name;
    private final int version;

    SqlCipherObjectDatabase(Context context, String name, int version, String password, Class[] tables)
    {
        this.name = name;
        this.version = version;
        this.password = password;
        this.tables = tables;
        this.helper = new DatabaseHelper(context, this, true);
    }

    //------------------------------------------------------------------ DatabaseDefinition

    @Override
    public String getDatabaseName()
    {
        return name;
    }

    @Override
    public Vector getTableDefinitions()
    {
        Vector definitions = new Vector();
        for (Class table : tables)
        {
            definitions.add(newRecord(table));
        }
        return definitions;
    }

    @Override
    public int getVersion()
    {
        return version;
    }

    @Override
    public void handlePostCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void handlePostOpen(SQLiteDatabase db)
    {
    }

    @Override
    public void handleUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    //------------------------------------------------------------------ objects

    SQLiteDatabase getDatabase()
    {
        return helper.getWritableDatabase(password);
    }

    void close()
    {
        helper.close();
    }

    static <T> T newRecord(Class<T> type)
    {
        try
        {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot create " + type.getName(), ex);
        }
    }

    void insert(TableRecord record)
    {
        ContentValues values = record.toContentValues();
        getDatabase().insertWithOnConflict(record.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    <T> void bulkInsert(Class<T> type, ArrayList<T> records)
    {
        if (records == null || records.isEmpty())
        {
            return;
        }
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try
        {
            for (T record : records)
            {
                insert((TableRecord) record);
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    void update(TableRecord record)
    {
        getDatabase().update(record.getTableName(), record.toContentValues(), record.getWhereClause(), record.getWhereArgs());
    }

    void deleteRecord(TableRecord record)
    {
        getDatabase().delete(record.getTableName(), record.getWhereClause(), record.getWhereArgs());
    }

    void deleteList(ArrayList records)
    {
        if (records == null)
        {
            return;
        }
        for (Object record : records)
        {
            deleteRecord((TableRecord) record);
        }
    }

    void delete(String table, Object whereClause, Object whereArgs)
    {
        getDatabase().delete(table, (String) whereClause, (String[]) whereArgs);
    }

    void truncateTable(String table)
    {
        delete(table, null, null);
    }

    long countRecordsInTable(String table, String selection, String[] selectionArgs)
    {
        Cursor cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM " + table + (selection != null ? " WHERE " + selection : ""), selectionArgs);
        try
        {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
        finally
        {
            IoUtils.closeQuietly(cursor);
        }
    }

    /** Rows of the record type matching the selection, in the given order, at most limit rows (null = all). */
    <T> ArrayList<T> queryMultipleObjects(Class<T> type, Object selection, Object selectionArgs, Object orderBy, String limit)
    {
        TableRecord prototype = (TableRecord) newRecord(type);
        ArrayList<T> result = new ArrayList<>();
        Cursor cursor = getDatabase().query(prototype.getTableName(), null, (String) selection, (String[]) selectionArgs,
                null, null, orderBy != null ? (String) orderBy : prototype.getOrderBy(), limit);
        try
        {
            while (cursor.moveToNext())
            {
                T item = newRecord(type);
                ((TableRecord) item).readFromCursor(cursor);
                result.add(item);
            }
        }
        finally
        {
            IoUtils.closeQuietly(cursor);
        }
        return result;
    }

    <T> T querySingleObject(Class<T> type, String selection, String[] selectionArgs)
    {
        ArrayList<T> list = queryMultipleObjects(type, selection, selectionArgs, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
