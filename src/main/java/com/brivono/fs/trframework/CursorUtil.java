package com.brivono.fs.trframework;

import android.database.Cursor;

/**
 * Reads columns by name; a missing column or an SQL NULL gives null.
 */
final class CursorUtil
{
    private CursorUtil()
    {
    }

    private static int index(Cursor cursor, String column)
    {
        int index = cursor.getColumnIndex(column);
        return (index >= 0 && !cursor.isNull(index)) ? index : -1;
    }

    static String getString(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return i < 0 ? null : cursor.getString(i);
    }

    static Long getLong(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return i < 0 ? null : cursor.getLong(i);
    }

    static Long getLongObject(Cursor cursor, String column)
    {
        return getLong(cursor, column);
    }

    static Long getNullableLong(Cursor cursor, String column)
    {
        return getLong(cursor, column);
    }

    static Integer getInteger(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return i < 0 ? null : cursor.getInt(i);
    }

    static Integer getInt(Cursor cursor, String column)
    {
        return getInteger(cursor, column);
    }

    static Byte getByte(Cursor cursor, String column)
    {
        Integer value = getInteger(cursor, column);
        return value == null ? null : value.byteValue();
    }

    static Boolean getBooleanObject(Cursor cursor, String column)
    {
        Integer value = getInteger(cursor, column);
        return value == null ? null : value != 0;
    }

    static Boolean getBoolean(Cursor cursor, String column)
    {
        return getBooleanObject(cursor, column);
    }

    static Double getDouble(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return i < 0 ? null : cursor.getDouble(i);
    }

    static byte[] getBlob(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return i < 0 ? null : cursor.getBlob(i);
    }
}
