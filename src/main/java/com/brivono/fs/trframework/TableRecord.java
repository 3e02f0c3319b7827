package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of a framework table: its schema and how it is read and written.
 * <p>
 * The record classes name the same parts differently (readFromCursor / fillFromCursor / fromCursor /
 * populateFromCursor, getWhereClause / getIdWhereClause / getIdSelection ...). Each group is one chain of
 * default methods: a record overrides one name of a group and the database reaches it through the first.
 */
interface TableRecord
{
    String getTableName();

    String[] getColumnNames();

    ContentValues toContentValues();

    // Column types
    default String[] getColumnTypes() { return getColumnDefinitions(); }

    default String[] getColumnDefinitions() { return getCreateSql(); }

    default String[] getCreateSql() { return getProjection(); }

    default String[] getProjection() { return null; }

    // Primary key column(s)
    default String getPrimaryKey() { return getIdColumn(); }

    default String getIdColumn() { return getIdColumnName(); }

    default String getIdColumnName() { return getPrimaryKeyColumn(); }

    default String getPrimaryKeyColumn() { return getVersionColumnName(); }

    default String getVersionColumnName() { return null; }

    // Selection of this row
    default String getWhereClause() { return getIdWhereClause(); }

    default String getIdWhereClause() { return getIdSelection(); }

    default String getIdSelection() { return idWhereClause(); }

    default String idWhereClause() { return getPrimaryKeyWhereClause(); }

    default String getPrimaryKeyWhereClause() { return null; }

    default String[] getWhereArgs() { return getIdArgs(); }

    default String[] getIdArgs() { return getPrimaryKeyArgs(); }

    default String[] getPrimaryKeyArgs() { return null; }

    // Reading a row
    default void readFromCursor(Cursor cursor) { fillFromCursor(cursor); }

    default void fillFromCursor(Cursor cursor) { fromCursor(cursor); }

    default void fromCursor(Cursor cursor) { populateFromCursor(cursor); }

    default void populateFromCursor(Cursor cursor) { }

    default String getOrderBy() { return null; }

    default String getTableSuffix() { return ""; }
}
