/*
 * Stores records in SQLite tables that all share one nine-column layout (id plus val0 to val7),
 * behind the Storage interface. The caller supplies the lock object and picks the database with
 * useDatabase or useAlternateDatabase. Most public methods then take that lock, check that a
 * handle is set and run their SQL through the private statement and query helpers. Any failure is
 * turned into a DbStore carrying a status from toStoreError. Rows go through a mark-then-purge
 * cycle: getIntOrDefault flags the oldest rows, queryList reads the flagged rows and getInt
 * deletes them, while open, commitTransaction and clear bracket a transaction around such work.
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

/**
 * Locked methods serialize on the caller's lock object, so two stores built with the same object
 * never run their SQL at the same time.
 */
public class SqliteStore implements Storage {
    /**
     * Null until useDatabase or useAlternateDatabase assigns it, and ensureOpen rejects every
     * locked call until then.
     */
    private SQLiteDatabase database;
    /**
     * The monitor comes from outside, so any other code that synchronizes on the same object is
     * serialized with this store.
     */
    private final Object lock;

    /**
     * sync must be non-null, because synchronizing on a null reference throws NullPointerException
     * at the first locked call.
     */
    public SqliteStore(Object sync) {
        this.lock = sync;
    }

    /**
     * The caller already holds the lock and has run ensureOpen. No row with that id is reported as
     * an error instead of being treated as already deleted.
     */
    private void deleteRowById(String tableName, long rowId) throws DbStore {
        try {
            String sql = "DELETE FROM '" + tableName + "' WHERE id=?";
            SQLiteStatement statement = this.database.compileStatement(sql);
            statement.bindLong(1, rowId);
            int affected = statement.executeUpdateDelete();
            if (affected <= 0) {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while removing data");
                throw new DbStore(status);
            }
        } catch (Exception e) {
            SdkStatus2 status2 = toStoreError(e);
            throw new DbStore(status2);
        }
    }

    /**
     * Only checks that a handle was assigned, not that it is still open. A closed handle fails
     * later inside the SQL call, and that failure still goes through toStoreError.
     */
    private void ensureOpen() throws DbStore {
        if (this.database == null) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database");
            throw new DbStore(status);
        }
    }

    /**
     * Looks up the row whose id equals the file's numeric id, not the hash stored in val1. Returns
     * null when no row matches.
     */
    private KeyedRecord findFileRecord(String tableName, SdkFile sdkFile) throws DbStore {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                try {
                    ensureOpen();
                    // The single projection element carries all five column names. The query
                    // builder writes it into the SELECT list as given, so getColumnIndex below
                    // still finds each name.
                    cursor = queryById(tableName, sdkFile.getNumericId(), new String[]{"id, val0, val1, val5, val6"});
                    int count = cursor.getCount();
                    // id is the INTEGER PRIMARY KEY in tables built by remove, so more than one
                    // match is treated as an error instead of picking one row.
                    if (count > 1) {
                        SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while reading file");
                        throw new DbStore(status);
                    }
                    if (count == 1) {
                        cursor.moveToFirst();
                        int idxId = cursor.getColumnIndex("id");
                        int idxType = cursor.getColumnIndex("val0");
                        int idxCnt = cursor.getColumnIndex("val1");
                        int idxIvBeacon = cursor.getColumnIndex("val5");
                        int idxTimestampBeacon = cursor.getColumnIndex("val6");
                        int rowId = cursor.getInt(idxId);
                        String type = cursor.getString(idxType);
                        String cnt = cursor.getString(idxCnt);
                        byte[] ivBeacon = cursor.getBlob(idxIvBeacon);
                        byte[] mac = cursor.getBlob(idxTimestampBeacon);
                        // The constructor order (id, val5, val0, val1, val6) differs from the
                        // column order, so keep it aligned if either side changes.
                        return new KeyedRecord(rowId, ivBeacon, type, cnt, mac);
                    }
                    return null;
                } catch (Exception e) {
                    SdkStatus2 status2 = toStoreError(e);
                    throw new DbStore(status2);
                }
            } finally {
                // Closing in finally releases the cursor on the null return, the normal return and
                // every thrown path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Leaving id out lets SQLite assign the next rowid, normally one above the largest existing
     * id, and executeInsert returns that value. Writing 0 to val2 and val3 matches the column
     * defaults, so the new row starts unflagged.
     */
    private long insertEmptyRow(String tableName) throws DbStore {
        try {
            String sql = "INSERT INTO " + tableName + " (val2, val3) VALUES(0, 0)";
            SQLiteStatement statement = this.database.compileStatement(sql);
            long id = statement.executeInsert();
            // executeInsert reports a failed insert as -1.
            if (id == -1) {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while inserting data");
                throw new DbStore(status);
            }
            return id;
        } catch (Exception e) {
            // Unlike the other helpers, this catch builds its status without passing e. As a
            // result toStoreError's disk-full mapping does not reach a failure here, and the
            // original exception is not attached.
            SdkStatus2 status2 = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while inserting data");
            throw new DbStore(status2);
        }
    }

    /**
     * SQLite chooses the new id here, not getNumericId. val0 records which key went into val1:
     * 'FILE' with the file id hash when hasFileId is true, otherwise 'DEF' with the definition
     * hash.
     */
    private long insertFileEntry(String tableName, SdkFile sdkFile) throws DbStore {
        try {
            SQLiteStatement statement;
            if (sdkFile.hasFileId()) {
                String sql = "INSERT INTO " + tableName + " (val0, val1) VALUES('FILE', ?)";
                statement = this.database.compileStatement(sql);
                statement.bindString(1, sdkFile.getFileIdHash());
            } else {
                String sql2 = "INSERT INTO " + tableName + " (val0, val1) VALUES('DEF', ?)";
                statement = this.database.compileStatement(sql2);
                statement.bindString(1, sdkFile.getFileDefinitionHash());
            }
            long id = statement.executeInsert();
            if (id == -1) {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while inserting data");
                throw new DbStore(status);
            }
            return id;
        } catch (Exception e) {
            SdkStatus2 status2 = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while inserting data");
            throw new DbStore(status2);
        }
    }

    private void insertPayload(String tableName, Payload packageData) throws DbStore {
        try {
            // Inserts with an explicit id equal to the payload counter, so a later putPayload with
            // the same counter updates this row. If that id already exists, the insert either
            // returns -1 or throws, and both cases end in a DbStore.
            String sql = "INSERT INTO '" + tableName + "' (id, val5, val6) VALUES(?, ?, ?)";
            SQLiteStatement statement = this.database.compileStatement(sql);
            statement.bindLong(1, packageData.getCounter());
            // The footer goes to val5 and the header to val6, the same mapping that putPayload's
            // update and every reader use.
            statement.bindBlob(2, packageData.getFooter());
            statement.bindBlob(3, packageData.getHeader());
            long rowId = statement.executeInsert();
            if (rowId == -1) {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while inserting data");
                throw new DbStore(status);
            }
        } catch (Exception e) {
            SdkStatus2 status2 = toStoreError(e);
            throw new DbStore(status2);
        }
    }

    /**
     * Returns every row with no filter or order. Like the other private query helpers it neither
     * locks nor calls ensureOpen, and the caller must close the returned cursor.
     */
    private Cursor queryTable(String tableName, String[] projection) throws DbStore {
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tableName);
            return builder.query(this.database, projection, null, null, null, null, null);
        } catch (Exception e) {
            SdkStatus2 status = toStoreError(e);
            throw new DbStore(status);
        }
    }

    /**
     * The id is bound as text. Because id is an INTEGER column, SQLite converts the text and
     * matches it numerically.
     */
    private Cursor queryById(String tableName, long rowId, String[] projection) throws DbStore {
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tableName);
            return builder.query(this.database, projection, "id=?", new String[]{String.valueOf(rowId)}, null, null, null);
        } catch (Exception e) {
            SdkStatus2 status = toStoreError(e);
            throw new DbStore(status);
        }
    }

    /**
     * order is inserted as raw ORDER BY text, for example "id ASC".
     */
    private Cursor queryOrdered(String tableName, String[] projection, String order) throws DbStore {
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tableName);
            return builder.query(this.database, projection, null, null, null, null, order);
        } catch (Exception e) {
            SdkStatus2 status = toStoreError(e);
            throw new DbStore(status);
        }
    }

    /**
     * Takes the lock itself even when count already holds it, which Java's reentrant monitors
     * allow. COUNT over the primary key counts every row, and the aggregate always yields exactly
     * one row, holding 0 for an empty table.
     */
    private Cursor queryRowCount(String tableName) throws DbStore {
        Cursor rawQuery;
        synchronized (this.lock) {
            try {
                String sql = "SELECT COUNT(id) as COUNT from " + tableName;
                rawQuery = this.database.rawQuery(sql, null);
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
        return rawQuery;
    }

    /**
     * where is raw SQL with no bound arguments, so it must be a literal condition such as
     * "val2=1".
     */
    private Cursor queryRows(String tableName, String[] projection, String where) throws DbStore {
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tableName);
            return builder.query(this.database, projection, where, null, null, null, null);
        } catch (Exception e) {
            SdkStatus2 status = toStoreError(e);
            throw new DbStore(status);
        }
    }

    /**
     * SQLiteFullException becomes DEVICE_STORAGE_FULL and any other exception becomes
     * GENERAL_ERROR, both with the exception attached. The general status is built first and
     * discarded on the disk-full path.
     */
    private SdkStatus2 toStoreError(Exception ex) {
        SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", ex);
        if (ex instanceof SQLiteFullException) {
            return ErrorFactory.create(ErrorCode.DEVICE_STORAGE_FULL, "Disk full", ex);
        }
        return status;
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void useAlternateDatabase(DatabaseHelper db) {
        // Later calls use the alternate handle until useDatabase switches back. This assignment
        // does not take the lock.
        this.database = db.getAlternateDatabase();
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void useDatabase(DatabaseHelper db) {
        this.database = db.getDatabase();
    }

    // Marks the current transaction as successful and ends it.
    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void commitTransaction() throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void delete(String tableName) throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                String sql = "DROP TABLE '" + tableName + "'";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public List<SerialRecord> queryList(String tableName) throws DbStore {
        synchronized (this.lock) {
            ArrayList<SerialRecord> lcChannels = new ArrayList<>();
            Cursor cursor = null;
            try {
                try {
                    ensureOpen();
                    cursor = queryRows(tableName, new String[]{"id, val3, val5, val6"}, "val2=1");
                    int countRows = cursor.getCount();
                    if (countRows <= 0) {
                        return lcChannels;
                    }
                    int idxId = cursor.getColumnIndex("id");
                    int idxTimestamp = cursor.getColumnIndex("val3");
                    int idxIv = cursor.getColumnIndex("val5");
                    int idxTag = cursor.getColumnIndex("val6");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        long id = cursor.getLong(idxId);
                        long timestamp = cursor.getLong(idxTimestamp);
                        byte[] iv = cursor.getBlob(idxIv);
                        byte[] tag = cursor.getBlob(idxTag);
                        lcChannels.add(new SerialRecord(id, timestamp, iv, tag));
                        cursor.moveToNext();
                    }
                    return lcChannels;
                } catch (Exception e) {
                    SdkStatus2 status = toStoreError(e);
                    throw new DbStore(status);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public List<Integer> loadList(String tableName) throws DbStore {
        synchronized (this.lock) {
            ArrayList<Integer> lcChannels = new ArrayList<>();
            Cursor cursor = null;
            try {
                try {
                    ensureOpen();
                    cursor = queryOrdered(tableName, new String[]{"val3"}, "id ASC");
                    int countRows = cursor.getCount();
                    if (countRows <= 0) {
                        return lcChannels;
                    }
                    int idxTimestamp = cursor.getColumnIndex("val3");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int serial = cursor.getInt(idxTimestamp);
                        lcChannels.add(Integer.valueOf(serial));
                        cursor.moveToNext();
                    }
                    return lcChannels;
                } catch (Exception e) {
                    SdkStatus2 status = toStoreError(e);
                    throw new DbStore(status);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public int count(String table) throws DbStore {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                try {
                    ensureOpen();
                    // queryRowCount locks again on the same monitor, and the cursor it returns is
                    // closed in finally.
                    cursor = queryRowCount(table);
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex("COUNT");
                    return cursor.getInt(idx);
                } catch (Exception e) {
                    SdkStatus2 status = toStoreError(e);
                    throw new DbStore(status);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // Inserts an empty row and returns its id.
    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public long getLong(String tableName) throws DbStore {
        long insertEmptyRow;
        synchronized (this.lock) {
            try {
                // ensureOpen must run first because insertEmptyRow uses the handle directly.
                ensureOpen();
                insertEmptyRow = insertEmptyRow(tableName);
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
        return insertEmptyRow;
    }

    // Creates the table.
    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void remove(String tableName) throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                // Defines the layout every other method relies on. id is the rowid alias and val2
                // is the flag used by getIntOrDefault, queryList and getInt. val3 holds the
                // integer that putItemState writes and loadList and queryList read. val5 and val6
                // hold the footer and header blobs. Creating a table that already exists fails.
                String sql = "CREATE TABLE '" + tableName + "' (id INTEGER PRIMARY KEY, val0 TEXT DEFAULT NULL, val1 TEXT DEFAULT NULL, val2 INTEGER DEFAULT 0, val3 INTEGER DEFAULT 0, val4 INTEGER DEFAULT 0, val5 BLOB DEFAULT NULL, val6 BLOB DEFAULT NULL, val7 BLOB DEFAULT NULL)";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public boolean exists(String tableName) throws DbStore {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                try {
                    ensureOpen();
                    String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                    cursor = this.database.rawQuery(sql, new String[]{String.valueOf(tableName)});
                    if (cursor == null) {
                        return false;
                    }
                    int numRows = cursor.getCount();
                    if (numRows > 0) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    SdkStatus2 status = toStoreError(e);
                    throw new DbStore(status);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // Enables auto vacuum on the database.
    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void commit() throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                // The value 1 selects full auto-vacuum. SQLite applies it only to a database that
                // has no tables yet, or after a VACUUM, so it belongs before the first remove.
                SQLiteStatement statement = this.database.compileStatement("PRAGMA auto_vacuum = '1';");
                statement.execute();
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public ArrayList<KeyedRecord> queryAll(String tableName) throws DbStore {
        synchronized (this.lock) {
            ArrayList<KeyedRecord> keyedRecords = new ArrayList<>();
            Cursor cursor = null;
            try {
                try {
                    ensureOpen();
                    cursor = queryTable(tableName, new String[]{"id, val0, val1, val5, val6"});
                    int rowsCount = cursor.getCount();
                    if (rowsCount <= 0) {
                        return keyedRecords;
                    }
                    int idxId = cursor.getColumnIndex("id");
                    int idxProcessId = cursor.getColumnIndex("val0");
                    int idxProcessApplicationId = cursor.getColumnIndex("val1");
                    int idxIvBeacon = cursor.getColumnIndex("val5");
                    int idxTimestampBeacon = cursor.getColumnIndex("val6");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int id = cursor.getInt(idxId);
                        String processId = cursor.getString(idxProcessId);
                        String processApplicationId = cursor.getString(idxProcessApplicationId);
                        byte[] ivBeacon = cursor.getBlob(idxIvBeacon);
                        byte[] timestampBeacon = cursor.getBlob(idxTimestampBeacon);
                        KeyedRecord knownBeacon = new KeyedRecord(id, ivBeacon, processId, processApplicationId, timestampBeacon);
                        keyedRecords.add(knownBeacon);
                        cursor.moveToNext();
                    }
                    return keyedRecords;
                } catch (Exception e) {
                    SdkStatus2 status = toStoreError(e);
                    throw new DbStore(status);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // Ends the current transaction without marking it successful.
    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void clear() throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                // Ending without setTransactionSuccessful rolls back every change made since open.
                this.database.endTransaction();
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public TaggedRecord findItem(String tableName, String query) throws DbStore {
        SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.4");
        throw new DbStore(status);
    }

    // Marks up to the given number of oldest rows (val2=1) and returns how many were marked.
    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public int getIntOrDefault(String tableName, int value) throws DbStore {
        int countFetched;
        synchronized (this.lock) {
            try {
                ensureOpen();
                String sql = "UPDATE '" + tableName + "' set val2=1 WHERE id IN (select id from '" + tableName + "' ORDER BY id ASC LIMIT ?)";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.bindLong(1, value);
                countFetched = statement.executeUpdateDelete();
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
        return countFetched;
    }

    // Deletes all marked rows (val2=1) and returns how many were deleted.
    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public int getInt(String tableName) throws DbStore {
        int deletedRows;
        synchronized (this.lock) {
            try {
                ensureOpen();
                String sql = "DELETE FROM '" + tableName + "' where val2=1";
                SQLiteStatement statement = this.database.compileStatement(sql);
                deletedRows = statement.executeUpdateDelete();
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
        return deletedRows;
    }

    // Creates an index named <table>_<index> on the given column.
    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void putEntry(String tableName, String indexName, String entryName) throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                String sql = "CREATE INDEX " + tableName + "_" + indexName + " on " + tableName + " (" + entryName + ")";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
    }

    // Deletes the row with the given id.
    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void putLong(String tableName, long rowId) throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                deleteRowById(tableName, rowId);
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void putString(String tableName, String data) throws DbStore {
        SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.4");
        throw new DbStore(status);
    }

    // Begins a non-exclusive transaction.
    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void open() throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                this.database.beginTransactionNonExclusive();
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public long insertRow(String tableName, SdkFile pkg) throws DbStore {
        long id;
        synchronized (this.lock) {
            try {
                ensureOpen();
                if (pkg == null) {
                    SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "SDK file is null");
                    throw new DbStore(status);
                }
                KeyedRecord knownBeacon = findFileRecord(tableName, pkg);
                if (knownBeacon == null) {
                    id = insertFileEntry(tableName, pkg);
                } else {
                    // An existing row is reused as is, and its val0 and val1 are not rewritten.
                    id = knownBeacon.getCounter();
                }
            } catch (Exception e) {
                SdkStatus2 status2 = toStoreError(e);
                throw new DbStore(status2);
            }
        }
        return id;
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void putPayload(String tableName, Payload msgHeader) throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                String sql = "UPDATE '" + tableName + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.bindBlob(1, msgHeader.getFooter());
                statement.bindBlob(2, msgHeader.getHeader());
                statement.bindLong(3, msgHeader.getCounter());
                int affected = statement.executeUpdateDelete();
                if (affected <= 0) {
                    insertPayload(tableName, msgHeader);
                }
            } catch (Exception e) {
                SdkStatus2 status = toStoreError(e);
                throw new DbStore(status);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public TaggedRecord loadItem(String tableName, int rowId) throws DbStore {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                try {
                    ensureOpen();
                    cursor = queryById(tableName, rowId, new String[]{"id, val5, val6"});
                    int countRows = cursor.getCount();
                    if (countRows <= 0) {
                        return null;
                    }
                    if (countRows != 1) {
                        SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while loading record, more found as expected, count:" + countRows);
                        throw new DbStore(status);
                    }
                    cursor.moveToFirst();
                    int idxId = cursor.getColumnIndex("id");
                    int idxIv = cursor.getColumnIndex("val5");
                    int idxTag = cursor.getColumnIndex("val6");
                    long id = cursor.getLong(idxId);
                    byte[] iv = cursor.getBlob(idxIv);
                    byte[] tag = cursor.getBlob(idxTag);
                    return new TaggedRecord(id, iv, tag);
                } catch (Exception e) {
                    SdkStatus2 status2 = toStoreError(e);
                    throw new DbStore(status2);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void putKeyedRecord(String tableName, KeyedRecord item) throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                String sql = "UPDATE '" + tableName + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.bindBlob(1, item.getFooter());
                statement.bindBlob(2, item.getHeader());
                statement.bindLong(3, item.getCounter());
                int affected = statement.executeUpdateDelete();
                if (affected <= 0) {
                    SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while storing file");
                    throw new DbStore(status);
                }
            } catch (Exception e) {
                SdkStatus2 status2 = toStoreError(e);
                throw new DbStore(status2);
            }
        }
    }

    @Override // com.telmerex.mobile.sdk.storage2.Storage
    public void putItemState(String tableName, SerialRecord item) throws DbStore {
        synchronized (this.lock) {
            try {
                ensureOpen();
                String sql = "UPDATE '" + tableName + "' SET val3=?, val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.bindLong(1, item.getTimestamp());
                statement.bindBlob(2, item.getFooter());
                statement.bindBlob(3, item.getHeader());
                statement.bindLong(4, item.getCounter());
                long affected = statement.executeUpdateDelete();
                if (affected <= 0) {
                    SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while storing lc message");
                    throw new DbStore(status);
                }
            } catch (Exception e) {
                SdkStatus2 status2 = toStoreError(e);
                throw new DbStore(status2);
            }
        }
    }
}
