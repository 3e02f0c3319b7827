/*
 * Stores opaque byte records in SQLite tables behind the Storage interface, turning each operation
 * into one SQL statement or query against the handle last installed by useDatabase or
 * useAlternateDatabase. Every public method that touches the database holds the shared lock,
 * checks that a handle is set, and turns any failure into a DbStore whose status comes from
 * createStatus. Tables have a text id or, for OWPAC, an integer id and a val4 column, and val1
 * acts as a flag: getIntOrDefault marks the oldest rows, queryList reads the marked rows and
 * getInt deletes them. Keyed writes go through doUpdate, which updates in place and falls back to
 * insertRecord.
 */
package com.telmerex.mobile.sdk.storage2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.records.KeyedRecord;
import com.telmerex.mobile.sdk.records.SerialRecord;
import com.telmerex.mobile.sdk.records.TaggedRecord;

import java.util.ArrayList;
import java.util.List;

public class SqliteRecordStore implements Storage {
    /**
     * Null until useDatabase or useAlternateDatabase runs; until then every operation fails with
     * "Unable to open database".
     */
    private SQLiteDatabase database;
    /**
     * Supplied by the caller, so any other code that synchronizes on the same object is serialized
     * with these database operations.
     */
    private final Object lock;

    public SqliteRecordStore(final Object object) {
        this.lock = object;
    }

    /**
     * Starts a non-exclusive transaction on the current handle, which must later be ended either
     * by commitTransaction to keep the changes or by clear to drop them.
     */
    @Override
    public void open() throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                this.database.beginTransactionNonExclusive();
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    @Override
    public void commitTransaction() throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                // Marking success before endTransaction is what makes SQLite commit;
                // endTransaction alone rolls back.
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    @Override
    public void commit() throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                // Switches the current database's auto_vacuum mode to 1 through a compiled
                // statement; no tables or rows are touched.
                final SQLiteStatement compileStatement = database.compileStatement("PRAGMA auto_vacuum = '1';");
                compileStatement.execute();
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    @Override
    public void clear() throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                // Calling endTransaction without setTransactionSuccessful rolls back the
                // transaction opened by open, discarding its pending writes.
                this.database.endTransaction();
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    @Override
    public void delete(final String str) throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                // Drops the named table; because there is no IF EXISTS, a missing table makes
                // SQLite raise an error, which is reported as DbStore.
                final SQLiteStatement compileStatement = database.compileStatement( "DROP TABLE '" + str + "'");
                compileStatement.execute();
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    /**
     * Looks up the single row whose id equals s2 in table s and returns its record blob, or null
     * when no row matches.
     */
    @Override
    public TaggedRecord findItem(final String s, final String s2) throws DbStore {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                assertDatabaseOpen();
                cursor = runQuery(s, s2);
                final int count = cursor.getCount();
                // Several rows with one id are reported as an error rather than resolved by
                // picking one of them.
                if (count > 1) {
                    throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                            "Error while loading record, more found as expected, count:" + count));
                }
                if (count == 1) {
                    cursor.moveToFirst();
                    // Only the record column is selected, so the returned record carries the
                    // requested id s2 rather than one read back from the row.
                    final int n = cursor.getColumnIndex("record");
                    final byte[] blob = cursor.getBlob(n);
                    return new TaggedRecord(s2, blob);
                }
                // With a null s2, runQuery applies no filter, so this path is reached only when
                // the table is empty, and a single-row table returns that row under a null id.
                return null;
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Builds SELECT record FROM table, with WHERE id='...' when an id is given, ordered by id
     * descending; appendWhereEscapeString turns the id into a quoted SQL string literal. A null id
     * selects every row, which is how count uses it.
     */
    private Cursor runQuery(final String table, final String id) throws DbStore {
        if (this.database == null) {
            throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
        final SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table);
        if (id != null) {
            sqLiteQueryBuilder.appendWhere("id=");
            sqLiteQueryBuilder.appendWhereEscapeString(id);
        }
        return sqLiteQueryBuilder.query(this.database, new String[]{"record"}, null, null, null, null, "id DESC");
    }

    @Override
    public TaggedRecord loadItem(final String s, final int n) throws DbStore {
        throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    /**
     * Returns the rows flagged with val1=1 by getIntOrDefault as SerialRecords built from id, val4
     * and record, each with an empty trailing byte array; no ORDER BY is given, so the order is
     * whatever SQLite returns.
     */
    @Override
    public List queryList(final String str) throws DbStore {
        synchronized (lock) {
            final ArrayList list = new ArrayList();
            Cursor cursor = null;
            try {
                assertDatabaseOpen();
                // The single string "id, val4, record" is placed verbatim into the SELECT list, so
                // three columns come back; val4 exists only in the OWPAC layout created by remove,
                // and on other tables the query fails.
                cursor = this.database.query(str, new String[]{"id, val4, record"}, "val1=1", null, null, null, null);
                // An empty result gives an empty list, never null.
                if (cursor.getCount() <= 0) {
                    return list;
                }
                final int columnIndex = cursor.getColumnIndex("id");
                final int columnIndex2 = cursor.getColumnIndex("val4");
                final int columnIndex3 = cursor.getColumnIndex("record");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(new SerialRecord(cursor.getInt(columnIndex), cursor.getLong(columnIndex2), cursor.getBlob(columnIndex3), new byte[0]));
                    cursor.moveToNext();
                }
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }
    }

    /**
     * Collects val4 from every row, oldest id first, reading each value with getInt.
     */
    @Override
    public List loadList(final String str) throws DbStore {
        synchronized (lock) {
            final ArrayList list = new ArrayList();
            Cursor cursor = null;
            try {
                assertDatabaseOpen();
                cursor = this.database.query(str, new String[]{"val4"}, null, null, null, null, "id ASC");
                if (cursor.getCount() <= 0) {
                    return list;
                }
                final int columnIndex = cursor.getColumnIndex("val4");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(cursor.getInt(columnIndex));
                    cursor.moveToNext();
                }
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }
    }

    /**
     * Counts all rows by fetching the record column of the whole table through runQuery with a
     * null id.
     */
    @Override
    public int count(final String s) throws DbStore {
        synchronized (lock) {
            Cursor runQuery = null;
            try {
                assertDatabaseOpen();
                runQuery = runQuery(s, null);
                return runQuery.getCount();
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            } finally {
                if (runQuery != null) {
                    runQuery.close();
                }
            }
        }
    }

    @Override
    public long getLong(final String s) throws DbStore {
        throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    public void putLong(final String s, final long n) throws DbStore {
        throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    /**
     * Creates the table. OWPAC gets an INTEGER PRIMARY KEY, which SQLite fills in when
     * putItemState inserts without an id, plus val4 for the timestamp; other tables are keyed by
     * the text ids that doUpdate writes. Because there is no IF NOT EXISTS, an existing table
     * makes this fail.
     */
    @Override
    public void remove(final String str) throws DbStore {
        synchronized (lock) {
            // The OWPAC table uses integer ids and an extra val4 column
            final boolean equals = str.equals("OWPAC");
            try {
                assertDatabaseOpen();
                SQLiteStatement compileStatement;
                if (equals) {
                    compileStatement = this.database.compileStatement("CREATE TABLE '" + str + "'(id INTEGER PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB, val4 INTEGER DEFAULT 0, record BLOB)");
                } else {
                    compileStatement = this.database.compileStatement("CREATE TABLE '" + str + "'(id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)");
                }
                compileStatement.execute();
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    /**
     * Checks sqlite_master for a table of this name through a bound parameter; String.valueOf
     * turns a null name into the text "null".
     */
    @Override
    public boolean exists(final String str) throws DbStore {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                assertDatabaseOpen();
                cursor = this.database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(str)});
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
                return false;
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Deletes the row whose id is s from table str; a missing id is reported as a failure by
     * deleteRow.
     */
    @Override
    public void putString(final String str, final String s) throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                this.deleteRow(str, s);
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    /**
     * Creates an index named table_suffix on one column; for example putEntry("T", "byTs", "val4")
     * runs CREATE INDEX T_byTs on T (val4), and fails if that index already exists.
     */
    @Override
    public void putEntry(final String str, final String str2, final String str3) throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                final SQLiteStatement compileStatement = database.compileStatement("CREATE INDEX " + str + "_" + str2 + " on " + str + " (" + str3 + ")");
                compileStatement.execute();
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    /**
     * Upserts the payload, using its name as the row id and its footer bytes as the record.
     */
    @Override
    public void putPayload(final String s, final Payload payload) throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                this.doUpdate(s, payload.getName(), payload.getFooter());
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    /**
     * Same upsert as putPayload, keyed by the record's name, with its footer bytes stored.
     */
    @Override
    public void putKeyedRecord(final String s, final KeyedRecord keyedRecord) throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                this.doUpdate(s, keyedRecord.getName(), keyedRecord.getFooter());
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    /**
     * Deletes every row flagged with val1=1 and returns how many were removed; after
     * getIntOrDefault flags two rows, this returns 2 and queryList is then empty.
     */
    @Override
    public int getInt(final String str) throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                final SQLiteStatement compileStatement = database.compileStatement("DELETE FROM '" + str + "' where val1=1");
                return compileStatement.executeUpdateDelete();
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    @Override
    public int getIntOrDefault(final String str, final int n) throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                // Flags the n oldest rows with val1=1
                final String string = "UPDATE '" + str + "' set val1=1" + " WHERE id IN (select id from '" + str + "' " + "ORDER BY id ASC LIMIT ?)";
                final SQLiteStatement compileStatement = database.compileStatement(string);
                // The count is bound as the LIMIT parameter. For example, with ids 3, 7, 9 and 12
                // and n=2, ids 3 and 7 are flagged and 2 is returned. Rows already flagged still
                // count toward n, and an n larger than the table flags every row.
                compileStatement.bindLong(1, n);
                return compileStatement.executeUpdateDelete();
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    /**
     * Returns every row as a KeyedRecord of its id read as text and its record blob, newest id
     * first; on OWPAC the integer ids come back in their textual form.
     */
    @Override
    public ArrayList queryAll(final String s) throws DbStore {
        synchronized (lock) {
            final ArrayList list = new ArrayList();
            Cursor cursor = null;
            try {
                assertDatabaseOpen();
                cursor = this.queryIdsAndRecords(s);
                if (cursor.getCount() <= 0) {
                    return list;
                }
                final int columnIndex = cursor.getColumnIndex("id");
                final int columnIndex2 = cursor.getColumnIndex("record");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final String string = cursor.getString(columnIndex);
                    final byte[] blob = cursor.getBlob(columnIndex2);
                    list.add(new KeyedRecord(string, blob));
                    cursor.moveToNext();
                }
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }
    }

    /**
     * Same query as runQuery with no filter, but it selects id as well as record, ordered by id
     * descending.
     */
    private Cursor queryIdsAndRecords(final String table) throws DbStore {
        if (this.database == null) {
            throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
        final SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table);
        return sqLiteQueryBuilder.query(this.database, new String[]{"id, record"}, null, null, null, null, "id DESC");
    }

    @Override
    public long insertRow(final String s, final SdkFile sdkFile) throws DbStore {
        throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    /**
     * Appends a row with the record's footer and timestamp in val4 and no explicit id; in the
     * OWPAC layout SQLite assigns the integer id, normally one above the current largest, so id
     * order follows insertion order for loadList and getIntOrDefault.
     */
    @Override
    public void putItemState(final String str, final SerialRecord serialRecord) throws DbStore {
        synchronized (lock) {
            try {
                assertDatabaseOpen();
                final SQLiteStatement compileStatement = database.compileStatement("INSERT INTO '" + str + "' (record, val4) VALUES(?, ?)");
                compileStatement.bindBlob(1, serialRecord.getFooter());
                compileStatement.bindLong(2, serialRecord.getTimestamp());
                // executeInsert returns -1 when SQLite inserted no row.
                if (compileStatement.executeInsert() == -1L) {
                    throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while inserting data"));
                }
            } catch (final Exception ex) {
                throw new DbStore(createStatus(ex));
            }
        }
    }

    /**
     * Replaces the handle without taking the lock; later operations use the new handle, while a
     * transaction begun by open stays on the handle it was started on.
     */
    @Override
    public void useAlternateDatabase(final DatabaseHelper databaseHelper) {
        this.database = databaseHelper.getAlternateDatabase();
    }

    @Override
    public void useDatabase(final DatabaseHelper databaseHelper) {
        this.database = databaseHelper.getDatabase();
    }

    /**
     * Checks only that a handle has been installed, not that the database is still open.
     */
    private void assertDatabaseOpen() throws DbStore {
        if (this.database == null) {
            throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
    }

    private void deleteRow(final String table, final String id) throws DbStore {
        if (this.database == null) {
            throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
        try {
            final String s = "DELETE FROM '" + table + "' WHERE id=?";
            final SQLiteStatement compileStatement = this.database.compileStatement(s);
            compileStatement.bindString(1, id);
            // Zero affected rows means no row had this id, which is treated as an error.
            if (compileStatement.executeUpdateDelete() <= 0) {
                throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while removing data"));
            }
        } catch (final Exception ex) {
            throw new DbStore(createStatus(ex));
        }
    }

    /**
     * Used only as the fallback in doUpdate; the inserted row's other columns take their defaults,
     * so val0 and val1 start at 0 and the row is unflagged.
     */
    private void insertRecord(final String s, final String s2, final byte[] array) throws DbStore {
        if (this.database == null) {
            throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
        try {
            final SQLiteStatement compileStatement = this.database.compileStatement("INSERT INTO '" + s + "' (id, record) VALUES(?, ?)");
            compileStatement.bindString(1, s2);
            compileStatement.bindBlob(2, array);
            if (compileStatement.executeInsert() == -1L) {
                throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while inserting data"));
            }
        } catch (final Exception ex) {
            throw new DbStore(createStatus(ex));
        }
    }

    /**
     * Upsert: an UPDATE that replaces only the record blob and leaves val0 and val1 as they are;
     * if no row has the id, the row is inserted instead. For example, writing id "a" twice gives
     * one row holding the second blob.
     */
    private void doUpdate(final String str, final String s, final byte[] blob) throws DbStore {
        if (this.database == null) {
            throw new DbStore(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
        try {
            final SQLiteStatement compileStatement = this.database.compileStatement("UPDATE '" + str + "' SET record=? WHERE id=?");
            compileStatement.bindBlob(1, blob);
            compileStatement.bindString(2, s);
            // No existing row with this id: insert it instead
            if (compileStatement.executeUpdateDelete() <= 0) {
                this.insertRecord(str, s, blob);
            }
        } catch (final Exception ex) {
            throw new DbStore(createStatus(ex));
        }
    }

    /**
     * Maps SQLiteFullException to DEVICE_STORAGE_FULL so callers can tell a full disk from other
     * failures; every other exception becomes GENERAL_ERROR with the cause attached.
     */
    private SdkStatus2 createStatus(final Exception ex) {
        final SdkStatus2 error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", ex);
        if (ex instanceof SQLiteFullException) {
            return ErrorFactory.create(ErrorCode.DEVICE_STORAGE_FULL, "Disk full", ex);
        }
        return error;
    }
}
