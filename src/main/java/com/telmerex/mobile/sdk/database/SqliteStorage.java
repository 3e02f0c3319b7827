/*
 * Keeps records in SQLite tables of one fixed shape, an integer id plus columns val0 to val7, and
 * implements RecordStore over a single SQLiteDatabase. That database must be supplied through
 * setDatabase before use; until then checkOpen makes operations throw StorageException. Most
 * methods synchronize on a lock object given by the caller, so any code sharing that object
 * serializes its database work with this store. Rows are found by integer id, which matches the
 * counter of Payload and ProtectedRecord, or by encoded SID in val0, with the encoded filename in
 * val1. Deletion is two-step: markRecordsDeleted sets val2 to 1 and purgeMarkedRecords deletes the
 * flagged rows.
 */
package com.telmerex.mobile.sdk.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.storage3.PlainRecord;
import com.telmerex.mobile.sdk.storage3.ProtectedRecord;
import com.telmerex.mobile.sdk.model2.FileIdException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.Payload;

import java.util.ArrayList;
import java.util.List;

public class SqliteStorage implements RecordStore {

    /**
     * Null until setDatabase is called; checkOpen and queryById test only this reference, not
     * whether the handle is still open.
     */
    private SQLiteDatabase database;
    /**
     * The monitor for every synchronized block in this class. It comes from the caller, so code
     * elsewhere that locks the same object is serialized with this store.
     */
    private final Object lock;

    /**
     * The given object becomes the lock. A null here would make the first synchronized block throw
     * NullPointerException.
     */
    public SqliteStorage(Object object) {
        this.lock = object;
    }

    @Override
    public void setDatabase(SQLiteDatabase pInstance) {
        // The handle is replaced without taking the lock, and the previous handle, if any, is left
        // as it was.
        this.database = pInstance;
    }

    @Override
    public void executeMigration(String pStatement) throws StorageException {
        // The string is compiled as one statement and executed. A missing database is also
        // reported through the catch below, so it arrives wrapped as "unable to migrate data".
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();

                statement = this.database.compileStatement(pStatement);
                statement.execute();

            } catch (Exception e) {
                throw new StorageException("unable to migrate data", e);
            } finally {
                // Closing in finally releases the compiled statement even when execute throws.
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public void purgeMarkedRecords(String pTable) throws StorageException {
        // Removes every row whose val2 is 1, which is the flag set by markRecordsDeleted.
        deleteMarked(pTable);
    }

    @Override
    public void detachDatabase(String pFileName) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();

                // DETACH takes a schema name, so the value passed here must be the alias given as
                // pAlias to attachDatabase, not a file path.
                String sql = "DETACH DATABASE " + pFileName;
                statement = this.database.compileStatement(sql);

                statement.execute();

            } catch (Exception e) {
                throw new StorageException("unable to detach database", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public boolean tableExists(String pTable) throws StorageException {
        synchronized (this.lock) {
            boolean result = false;
            Cursor cursor = null;
            try {
                checkOpen();

                // sqlite_master has one row for each table, index, view or trigger, and an index
                // row carries its table's name in tbl_name. DISTINCT folds those into one row.
                // Only the main schema is searched, so tables in attached databases are not found.
                String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                cursor = this.database.rawQuery(sql, new String[]{pTable});

                // At least one row means the table exists. The cursor is closed here and set to
                // null so the finally block does not close it a second time.
                if (cursor != null && cursor.getCount() > 0) {
                    result = true;
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e) {
                throw new StorageException("error while check database", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Stays false when no row matched.
            return result;
        }
    }

    @Override
    public List getRecordIds(String pTableName) throws StorageException {
        synchronized (this.lock) {
            Cursor cursor = null;
            // Returned as an empty list when the table has no rows. Integer ids are read as text,
            // so id 42 becomes "42".
            List<String> ids = new ArrayList();
            try {
                checkOpen();

                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(pTableName);

                // No selection and no order, so all rows come back in the order SQLite chooses. A
                // missing table makes this throw, and the catch below wraps it.
                cursor = builder.query(this.database, new String[]{"id"}, null, null, null, null, null);

                // moveToFirst then moveToNext until isAfterLast visits each row once.
                if (cursor.getCount() > 0) {
                    int index = cursor.getColumnIndex("id");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ids.add(cursor.getString(index));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                throw new StorageException("Error while loading records", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ids;
        }
    }

    @Override
    public void createTable(String pTable) throws StorageException {
        // Builds the same fixed-column table as createBasicTable.
        createBasicTable(pTable);
    }

    /**
     * dropTable
     *
     * @param pTable table to drop
     * @throws StorageException on database errors
     */
    @Override
    public void dropTable(String pTable) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();

                // The name is placed in single quotes, which SQLite accepts as an identifier.
                // Without IF EXISTS, a table that does not exist makes execute fail, and that
                // failure surfaces as StorageException.
                String sql = "DROP TABLE '" + pTable + "'";
                statement = this.database.compileStatement(sql);
                statement.execute();

            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public List getMainFileIds(String pTableName) throws StorageException {
        synchronized (this.lock) {
            Cursor cursor = null;
            List<String> ids = new ArrayList();
            try {
                checkOpen();

                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(pTableName);

                // Only rows whose val0 text equals their val1 text are kept. A NULL in either
                // column drops the row, because NULL=NULL is not true in SQL.
                cursor = builder.query(this.database, new String[]{"val0"}, "val0=val1", null, null, null, null);

                if (cursor.getCount() > 0) {
                    int index = cursor.getColumnIndex("val0");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ids.add(cursor.getString(index));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                throw new StorageException("Error while loading records", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ids;
        }
    }

    /**
     * createBasicTable
     *
     * @param pTable table to create
     * @throws StorageException on database errors
     */
    @Override
    public void createBasicTable(String pTable) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();

                // id INTEGER PRIMARY KEY is SQLite's rowid, so insertRow gets a fresh id without
                // supplying one. In this class val0 holds the encoded SID, val1 the encoded
                // filename, val2 the delete flag (default 0), val5 the footer and val6 the header.
                // Without IF NOT EXISTS, a second call for the same name fails.
                String sql = "CREATE TABLE '" + pTable + "' (id INTEGER PRIMARY KEY, val0 TEXT DEFAULT NULL, val1 TEXT DEFAULT NULL, val2 INTEGER DEFAULT 0, val3 INTEGER DEFAULT 0, val4 INTEGER DEFAULT 0, val5 BLOB DEFAULT NULL, val6 BLOB DEFAULT NULL, val7 BLOB DEFAULT NULL)";
                statement = this.database.compileStatement(sql);

                statement.execute();
            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * checkOpen
     *
     * @throws StorageException if no database is set
     */
    private void checkOpen() throws StorageException {
        // Only detects a database that was never set; a closed handle passes this check.
        if (this.database == null) {
            throw new StorageException("Unable to open database");
        }
    }

    /**
     * Create index
     *
     * @param pTable table
     * @param pName  name
     * @param pField fields
     * @throws StorageException on database errors
     */
    @Override
    public void createIndex(String pTable, String pName, String pField) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();

                // The index name joins the table and name with an underscore, so table files, name
                // sid and field val0 give "CREATE INDEX files_sid ON files(val0)". pField can list
                // several columns separated by commas.
                String sql = "CREATE INDEX " + pTable + "_" + pName + " ON " + pTable + "(" + pField + ")";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("Error while create index", e);
            }
        }
    }

    /**
     * disableBusyTimeout
     *
     * @throws StorageException if no database is set
     */
    @Override
    public void disableBusyTimeout() throws StorageException {
        // Runs without the lock. A missing database throws directly here, not through a catch.
        if (this.database != null) {
            // Sets SQLite's busy_timeout to zero, so a locked database is not waited on.
            String pragma = "PRAGMA busy_timeout = 0;";
            Cursor cursor = this.database.rawQuery(pragma, null);
            cursor.close();
        } else {
            throw new StorageException("Unable to disable busy timeout");
        }
    }

    /**
     * Returns the id of the row stored for the given SID, inserting a new row if none exists.
     *
     * @param pTable    table
     * @param pSid      SID
     * @param pFilename FILENAME
     * @return long
     * @throws StorageException on database errors
     */
    @Override
    public long countRecords(String pTable, FileIdentifier pSid, FileIdentifier pFilename) throws StorageException {
        // Only the SID is checked here. A null filename matters only when a row must be inserted,
        // and then getEncodedName throws NullPointerException from insertRow.
        if (pSid == null) {
            throw new StorageException("Filename is null");
        }
        synchronized (this.lock) {
            // The lock is held across the lookup and the insert, so two callers sharing it cannot
            // both insert a row for the same SID. Java monitors are reentrant, so the nested locks
            // in getRecord and insertRow do not block.
            ProtectedRecord record = getRecord(pTable, pSid);
            // An existing row yields its record's counter. Otherwise the new row's id is returned:
            // in an empty table the first insert gets id 1, and 1 is returned.
            return (record != null) ? record.getCounter() : insertRow(pTable, pSid, pFilename);
        }
    }

    /**
     * saveRecord
     * <p>
     * Insert or update given blob
     *
     * @param pTable   table
     * @param pPayload record
     * @throws StorageException on database errors
     */
    @Override
    public void saveRecord(String pTable, Payload pPayload) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();

                // Update-then-insert keyed on the payload counter used as id. The footer goes to
                // val5 and the header to val6.
                String sql = "UPDATE '" + pTable + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.bindBlob(1, pPayload.getFooter());
                statement.bindBlob(2, pPayload.getHeader());
                statement.bindLong(3, pPayload.getCounter());

                // A result of zero means no row has that id, so the row is added through
                // insertRecord.
                if (statement.executeUpdateDelete() <= 0) {
                    insertRecord(pTable, pPayload);
                }
            } catch (Exception e) {
                // A StorageException from the insert path is wrapped again, and its message is
                // appended to this one.
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * enableAutoVacuum
     *
     * @throws StorageException on database errors
     */
    @Override
    public void enableAutoVacuum() throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();

                // In SQLite, auto_vacuum applies without a VACUUM only if it is set before the
                // first table is created, so call this early.
                String sql = "PRAGMA auto_vacuum = '1';";
                statement = database.compileStatement(sql);
                statement.execute();

            } catch (Exception e) {
                throw new StorageException("unable to set auto_vacuum", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * beginTransaction
     *
     * @throws StorageException if no database is set
     */
    @Override
    public void beginTransaction() throws StorageException {
        synchronized (this.lock) {
            checkOpen();
            // The lock is released once this returns, so it is not held for the life of the
            // transaction. Pair the call with commit or endTransaction on the same thread, since
            // Android ties transactions to the calling thread.
            database.beginTransactionNonExclusive();
        }
    }

    /**
     * endTransaction
     *
     * @throws StorageException if no database is set
     */
    @Override
    public void endTransaction() throws StorageException {
        synchronized (this.lock) {
            checkOpen();
            // Ending without setTransactionSuccessful rolls back the work done since
            // beginTransaction.
            database.endTransaction();
        }
    }

    @Override
    public PlainRecord getEntry(String pTableName, int pId) throws StorageException {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                // The single string "id, val5, val6" becomes three columns once the builder writes
                // it into the select list.
                cursor = queryById(pTableName, pId, new String[]{"id, val5, val6"});

                int count = cursor.getCount();
                // The exception thrown here is caught by the catch below and replaced by the
                // generic loading error, which carries no cause.
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                } else if (count == 1) {
                    cursor.moveToFirst();
                    int idColumn = cursor.getColumnIndex("id");
                    int footerColumn = cursor.getColumnIndex("val5");
                    int headerColumn = cursor.getColumnIndex("val6");

                    // Arguments are id, val5 as footer and val6 as header, matching the columns
                    // saveRecord writes.
                    return new PlainRecord(cursor.getLong(idColumn), cursor.getBlob(footerColumn), cursor.getBlob(headerColumn));
                }
            } catch (Exception e) {
                throw new StorageException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Returned when no row has the requested id.
            return null;
        }
    }

    /**
     * markRecordsDeleted
     *
     * @param pTableName table
     * @param pSID       SID
     * @throws StorageException on database errors
     */
    @Override
    public void markRecordsDeleted(String pTableName, FileIdentifier pSID) throws StorageException {
        try {
            // Outside markDeleted's try, so a missing database reaches the caller unwrapped.
            checkOpen();

            // getEncodedName can throw FileIdException, which is mapped below. The same encoded
            // SID is passed for both arguments, so rows are flagged where val0 or val1 equals it:
            // the SID's own row and any row whose filename column holds that identifier.
            String stringSID = pSID.getEncodedName();
            markDeleted(pTableName, stringSID, stringSID);
        } catch (FileIdException fileIdException) {
            throw new StorageException(fileIdException);
        }
    }

    /**
     * attachDatabase
     *
     * @param pFileName fileName
     * @param pAlias    alias
     * @throws StorageException on database errors
     */
    @Override
    public void attachDatabase(String pFileName, String pAlias) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement statement = null;
            try {
                checkOpen();

                // The file path is quoted and the alias is not; the alias becomes the schema name
                // that detachDatabase expects. SQLite rejects ATTACH inside a transaction.
                String sql = "ATTACH DATABASE '" + pFileName + "' AS " + pAlias;
                statement = this.database.compileStatement(sql);

                statement.execute();

            } catch (Exception e) {
                throw new StorageException("unable to attach database", e);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public String getDatabasePath() {
        // Gives an empty string, not null, when no database is set, and does not take the lock.
        String result = "";
        if (this.database != null) {
            result = this.database.getPath();
        }
        return result;
    }

    /**
     * updateRecord in table
     *
     * @param pTable   table
     * @param pPayload record
     * @throws StorageException on database errors
     */
    @Override
    public void updateRecord(String pTable, ProtectedRecord pPayload) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();

                // Update only. executeUpdateDelete returns the number of rows changed, so an id
                // with no row passes silently here, unlike the ProtectedRecord insertRecord.
                String sql = "UPDATE " + pTable + "  SET val5=?, val6=? where id=?";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.bindBlob(1, pPayload.getFooter());
                statement.bindBlob(2, pPayload.getHeader());
                statement.bindLong(3, pPayload.getCounter());

                if (statement.executeUpdateDelete() == -1) {
                    throw new StorageException("Error while inserting data");
                }
            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    /**
     * Update an existing row in table; fails if no row was modified
     *
     * @param pTable  table
     * @param pRecord record
     * @throws StorageException on database errors
     */
    @Override
    public void insertRecord(String pTable, ProtectedRecord pRecord) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();

                String sql = "UPDATE '" + pTable + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.bindBlob(1, pRecord.getFooter());
                statement.bindBlob(2, pRecord.getHeader());
                statement.bindLong(3, pRecord.getCounter());

                // Zero rows changed is treated as failure. The catch below rewraps it with "No
                // rows modified" in the message.
                if (statement.executeUpdateDelete() <= 0) {
                    throw new StorageException("No rows modified");
                }
            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * insertRecord
     *
     * @param pTable   table
     * @param pPayload record
     * @throws StorageException on database errors
     */
    private void insertRecord(String pTable, Payload pPayload) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();

                // The id is supplied from the payload counter instead of being generated. An id
                // already present breaks the primary key and the insert throws, which is wrapped
                // below.
                String sql = "INSERT INTO '" + pTable + "' (id, val5, val6) VALUES(?, ?, ?)";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.bindLong(1, pPayload.getCounter());
                statement.bindBlob(2, pPayload.getFooter());
                statement.bindBlob(3, pPayload.getHeader());
                if (statement.executeInsert() == -1) {
                    throw new StorageException("Error while inserting data");
                }
            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    /**
     * getRecordBlob
     *
     * @param pTableName table
     * @param pSID       SID
     * @return PlainRecord
     * @throws StorageException always, as this is not implemented
     */
    @Override
    public PlainRecord getRecordBlob(String pTableName, String pSID) throws StorageException {
        // Always throws; no lookup by string SID exists here.
        throw new StorageException("Not Implemented in V2.4");
    }

    /**
     * getRecord
     *
     * @param pTableName table
     * @param pSID       SID
     * @return record
     * @throws StorageException on database errors
     */
    @Override
    public ProtectedRecord getRecord(String pTableName, FileIdentifier pSID) throws StorageException {
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                checkOpen();

                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(pTableName);
                // Looks up by the encoded SID in val0, bound as an argument, so no quoting is
                // needed.
                String selection = "val0=?";
                String[] selectionArgs = new String[]{pSID.getEncodedName()};
                cursor = builder.query(this.database, new String[]{"id", "val1", "val5", "val6"}, selection, selectionArgs, null, null, null);

                int count = cursor.getCount();
                if (count > 1) {
                    // Like getEntry, this is caught below and reported without the count.
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                } else if (count == 1) {
                    cursor.moveToFirst();
                    int idColumn = cursor.getColumnIndex("id");
                    int sidColumn = cursor.getColumnIndex("val1");
                    int footerColumn = cursor.getColumnIndex("val5");
                    int headerColumn = cursor.getColumnIndex("val6");
                    int id = cursor.getInt(idColumn);
                    String stringSid = cursor.getString(sidColumn);
                    byte[] footer = cursor.getBlob(footerColumn);
                    byte[] header = cursor.getBlob(headerColumn);

                    FileIdentifier sid = null;
                    // A null val1 leaves sid null. Otherwise val1 is parsed with fromBase64, and a
                    // parse failure is reported as a loading error.
                    if (stringSid != null) {
                        sid = FileIdentifier.fromBase64(stringSid);
                    }
                    // The caller's pSID is used as given rather than re-read from val0.
                    return new ProtectedRecord(id, footer, pSID, sid, header);
                }
            } catch (Exception e) {
                throw new StorageException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Returned when no row has that SID.
            return null;
        }
    }

    /**
     * insertRow
     *
     * @param pTableName table
     * @param pSID       sid
     * @param pFileNmae  filename
     * @return id of the inserted row
     * @throws StorageException on database errors
     */
    private long insertRow(String pTableName, FileIdentifier pSID, FileIdentifier pFileNmae) throws StorageException {
        try {
            // Both identifiers are encoded before the lock is taken. A FileIdException from either
            // call reaches the outer catch, and failures inside the lock are wrapped by the inner
            // catch.
            String sid = pSID.getEncodedName();
            String filename = pFileNmae.getEncodedName();
            synchronized (this.lock) {
                try {
                    checkOpen();

                    // Only val0 and val1 are set. The id comes from the rowid and val2 defaults to
                    // 0, so the new row is not marked deleted.
                    String sql = "INSERT INTO " + pTableName + " (val0, val1) VALUES(?, ?)";
                    SQLiteStatement statement = this.database.compileStatement(sql);
                    statement.bindString(1, sid);
                    statement.bindString(2, filename);
                    long result = statement.executeInsert();
                    // The rowid of the new row is returned, which is the id other lookups use.
                    if (result != -1L) {
                        return result;
                    } else {
                        throw new StorageException("Error while inserting data");
                    }
                } catch (Exception e) {
                    throw new StorageException("Error while inserting data", e);
                }
            }
        } catch (FileIdException fileIdException) {
            throw new StorageException(fileIdException);
        }
    }

    /**
     * markDeleted
     * <p>
     * Sets the val2 flag on matching rows; flagged rows are removed by deleteMarked.
     *
     * @param pTable table
     * @param pSid   SID
     * @param pId    ID
     * @throws StorageException on database errors
     */
    private void markDeleted(String pTable, String pSid, String pId) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();

                // The OR can flag several rows at once. The value 1 in val2 is what deleteMarked
                // deletes.
                String sql = "UPDATE '" + pTable + "' SET val2=1 WHERE val0=? OR val1=?";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.bindString(1, pSid);
                statement.bindString(2, pId);

                // Finding no matching row counts as an error.
                if (statement.executeUpdateDelete() <= 0) {
                    throw new StorageException("Error while mark records as deleted, no records found");
                }
            } catch (Exception e) {
                throw new StorageException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * deleteMarked
     *
     * @param pTable table
     * @throws StorageException on database errors
     */
    private void deleteMarked(String pTable) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();

                // Flagged rows are deleted; a table with none flagged completes without error.
                String sql = "DELETE FROM '" + pTable + "' WHERE val2=1";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.execute();

            } catch (Exception e) {
                throw new StorageException("Error while delete marked records" + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * clearTable
     *
     * @param pTable table
     * @throws StorageException on database errors
     */
    @Override
    public void clearTable(String pTable) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();

                // Every row is deleted and the table itself is kept.
                String sql = "DELETE FROM '" + pTable + "'";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.execute();

            } catch (Exception e) {
                throw new StorageException("Error while deleting data", e);
            }
        }
    }

    /**
     * Mark the transaction as successful and call end transaction
     *
     * @throws StorageException if no database is set
     */
    @Override
    public void commit() throws StorageException {
        synchronized (this.lock) {
            checkOpen();
            // setTransactionSuccessful must come before endTransaction for the work to be kept.
            // With no open transaction on this thread, Android throws IllegalStateException, and
            // that exception is not wrapped here.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * updateId
     * <p>
     * Changes the id of a row; the table updated is the one named by pColumn, pTable is not used.
     *
     * @param pTable  unused
     * @param pColumn table to update
     * @param pOld    old
     * @param pNew    new
     * @throws StorageException on database errors
     */
    @Override
    public void updateId(String pTable, String pColumn, String pOld, String pNew) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();

                // The ids are bound as strings, and the INTEGER id column's affinity turns "7"
                // into 7. A missing old id changes nothing and is not an error. A new id that
                // already exists breaks the primary key, and that failure is wrapped below.
                String sql = "UPDATE " + pColumn + " SET id=? where id=?";
                SQLiteStatement statement = this.database.compileStatement(sql);
                statement.bindString(1, pNew);
                statement.bindString(2, pOld);

                if (statement.executeUpdateDelete() == -1) {
                    throw new StorageException("Error while updating data");
                }
            } catch (Exception e) {
                throw new StorageException("Error while inserting data", e);
            }
        }
    }

    /**
     * queryById
     *
     * @param pTableName table
     * @param pId        ID
     * @param pColumn    columns to fetch
     * @return cursor
     * @throws StorageException if no database is set
     */
    private Cursor queryById(String pTableName, int pId, String[] pColumn) throws StorageException {
        // Checks the database itself instead of calling checkOpen. The caller owns the returned
        // cursor and must close it.
        if (this.database != null) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(pTableName);
            String selection = "id=?";
            // The int id is passed as text, so 5 becomes "5", and it is compared with the integer
            // id through column affinity.
            String selectionArgs[] = new String[]{String.valueOf(pId)};
            return builder.query(this.database, pColumn, selection, selectionArgs, null, null, null);
        } else {
            throw new StorageException("Unable to open database");
        }
    }
}
