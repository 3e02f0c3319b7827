/*
 * Stores records as blobs in SQLite tables keyed by a text id, over a single SQLiteDatabase handed
 * in through setDatabase. Most operations run under a lock object supplied by the caller, so
 * stores sharing that object never run statements at the same time, and each first checks that a
 * database is set. Full tables also carry a mainfile column linking a record to its main file and
 * a val4 flag: markRecordsDeleted sets the flag on a main file and its dependents, and
 * purgeMarkedRecords later deletes the flagged rows. Callers group work with beginTransaction
 * followed by commit, or by endTransaction to roll back. SQLite and lookup failures are wrapped in
 * StorageException.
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

public class SqliteRecordStore implements RecordStore {
    /**
     * Null until setDatabase is called; checkOpen and queryRecordColumns reject calls while it is
     * null.
     */
    private SQLiteDatabase database;
    /**
     * Monitor supplied by the caller; Java monitors are reentrant, so a method holding it may call
     * another method that synchronizes on it.
     */
    private final Object lock;

    public SqliteRecordStore(Object lock) {
        this.lock = lock;
    }

    /**
     * Removes every row whose val4 flag is 1, the flag set by markRecordsDeletedById. The table
     * name sits inside single quotes in the SQL text, not as a bound parameter.
     */
    private void deleteMarkedRecords(String tableName) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement statement = this.database.compileStatement("DELETE FROM '" + tableName + "' WHERE val4=1");
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("Error while delete marked records" + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public void executeMigration(String qry) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                stmt = this.database.compileStatement(qry);
                stmt.execute();
            } catch (Exception e) {
                throw new StorageException("unable to migrate data", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    @Override
    public void purgeMarkedRecords(String tableName) throws StorageException {
        deleteMarkedRecords(tableName);
    }

    @Override
    public void detachDatabase(String attachToName) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // The alias is appended unquoted, so it must be a plain identifier matching the
                // name given to attachDatabase.
                stmt = this.database.compileStatement("DETACH DATABASE " + attachToName);
                stmt.execute();
            } catch (Exception e) {
                throw new StorageException("unable to detach database", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    @Override
    public boolean tableExists(String tableName) throws StorageException {
        boolean exists;
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                // sqlite_master lists a table's indexes under the same tbl_name, so DISTINCT
                // collapses them into one row. Only the main schema is searched, not attached
                // databases. A null name becomes the string "null" through String.valueOf.
                cursor = this.database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
                exists = cursor != null && cursor.getCount() > 0;
            } catch (Exception e) {
                throw new StorageException("error while check if database table is existing", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return exists;
    }

    @Override
    public List getRecordIds(String tableName) throws StorageException {
        ArrayList ids;
        synchronized (this.lock) {
            Cursor cursor = null;
            ids = new ArrayList();
            try {
                checkOpen();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(tableName);
                cursor = queryBuilder.query(this.database, new String[]{"id"}, null, null, null, null, null);
                // An empty cursor skips the loop; otherwise moveToFirst positions the cursor and
                // rows are read until it passes the last one.
                if (cursor.getCount() > 0) {
                    int columnIndex = cursor.getColumnIndex("id");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ids.add(cursor.getString(columnIndex));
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
        }
        return ids;
    }

    @Override
    public void createTable(String tableName) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // Full schema: id is the primary key, val4 is the deletion flag defaulting to 0,
                // record holds the blob and mainfile the linked main-file id (NULL by default).
                // val0 to val3 are never read or written in this class. Without IF NOT EXISTS, an
                // existing table makes this throw.
                stmt = this.database.compileStatement("CREATE TABLE '" + tableName + "' (id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , val4 INTEGER DEFAULT 0, record BLOB, mainfile TEXT DEFAULT NULL)");
                stmt.execute();
            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    @Override
    public void dropTable(String tableName) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // Fails, and throws StorageException, if the table does not exist.
                stmt = this.database.compileStatement("DROP TABLE '" + tableName + "'");
                stmt.execute();
            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    @Override
    public List getMainFileIds(String tableName) throws StorageException {
        ArrayList ids;
        synchronized (this.lock) {
            Cursor cursor = null;
            ids = new ArrayList();
            try {
                checkOpen();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(tableName);
                // Keeps only rows whose id equals their own mainfile. Example: with A(mainfile A)
                // and B(mainfile A), only A is returned; rows whose mainfile is NULL never match.
                queryBuilder.appendWhere("id=mainfile");
                cursor = queryBuilder.query(this.database, new String[]{"id"}, null, null, null, null, null);
                if (cursor.getCount() > 0) {
                    int colIdx = cursor.getColumnIndex("id");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ids.add(cursor.getString(colIdx));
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
        }
        return ids;
    }

    @Override
    public void createBasicTable(String tableName) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // Basic tables lack val4 and mainfile, so insertRecord, getRecord,
                // markRecordsDeleted and purgeMarkedRecords fail on them, while saveRecord,
                // updateRecord and getRecordBlob work.
                stmt = this.database.compileStatement("CREATE TABLE '" + tableName + "' (id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)");
                stmt.execute();
            } catch (Exception e) {
                throw new StorageException("error while create database table", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    @Override
    public void createIndex(String tblName, String indexName, String ColName) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                // The index name is the table and index names joined by an underscore:
                // createIndex("files", "main", "mainfile") creates files_main on files(mainfile).
                // All three parts are unquoted identifiers.
                SQLiteStatement statement = this.database.compileStatement("CREATE INDEX " + tblName + "_" + indexName + " ON " + tblName + "(" + ColName + ")");
                statement.execute();
            } catch (Exception e) {
                throw new StorageException("Error while create index", e);
            }
        }
    }

    @Override
    public void disableBusyTimeout() throws StorageException {
        SQLiteDatabase db = this.database;
        if (db == null) {
            throw new StorageException("Unable to disable busy timeout");
        }
        Cursor cursor = db.rawQuery("PRAGMA busy_timeout = 0;", null);
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public long countRecords(String _tableName, FileIdentifier filter, FileIdentifier mainFileIdentifier) throws StorageException {
        throw new StorageException("Not Implemented in V2.3");
    }

    @Override
    public void saveRecord(String tableName, Payload payload) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement statement = this.database.compileStatement("UPDATE '" + tableName + "' SET record=? WHERE id=?");
                statement.bindBlob(1, payload.getFooter());
                statement.bindString(2, payload.getName());
                // No existing row was updated, so insert a new one
                if (statement.executeUpdateDelete() <= 0) {
                    insertRecordRaw(tableName, payload.getName(), payload.getFooter());
                }
            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void enableAutoVacuum() throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // Value 1 requests FULL auto-vacuum; SQLite applies a mode change only before the
                // first table is created or after a VACUUM.
                stmt = this.database.compileStatement("PRAGMA auto_vacuum = '1';");
                stmt.execute();
            } catch (Exception e) {
                throw new StorageException("unable to set auto_vacuum", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Tests only for null; a closed but non-null database passes this check.
     */
    private void checkOpen() throws StorageException {
        if (this.database == null) {
            throw new StorageException("Unable to open database");
        }
    }

    @Override
    public void beginTransaction() throws StorageException {
        synchronized (this.lock) {
            checkOpen();
            this.database.beginTransactionNonExclusive();
        }
    }

    @Override
    public PlainRecord getEntry(String tableName, int entryNumber) throws StorageException {
        throw new StorageException("Not Implemented in V2.3");
    }

    @Override
    public PlainRecord getRecordBlob(String tableName, String idToLoad) throws StorageException {
        PlainRecord plainRecord;
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                cursor = queryRecordColumns(tableName, idToLoad, new String[]{"record"});
                int count = cursor.getCount();
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                } else if (count == 1) {
                    cursor.moveToFirst();
                    plainRecord = new PlainRecord(idToLoad, cursor.getBlob(cursor.getColumnIndex("record")));
                } else {
                    plainRecord = null;
                }
            } catch (Exception e) {
                throw new StorageException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return plainRecord;
    }

    @Override
    public void endTransaction() throws StorageException {
        synchronized (this.lock) {
            checkOpen();
            this.database.endTransaction();
        }
    }

    @Override
    public void insertRecord(String tableName, ProtectedRecord record) throws StorageException {
        try {
            String id = record.getName();
            String mainfile = record.getSecondaryId().getEncodedName();
            synchronized (this.lock) {
                try {
                    checkOpen();
                    SQLiteStatement statement = this.database.compileStatement("INSERT OR REPLACE INTO " + tableName + " (id, record, mainfile) VALUES(?, ?, ?)");
                    statement.bindString(1, id);
                    statement.bindBlob(2, record.getFooter());
                    statement.bindString(3, mainfile);
                    if (statement.executeInsert() == -1) {
                        throw new StorageException("Error while inserting data");
                    }
                } catch (Exception e) {
                    throw new StorageException("Error while inserting data", e);
                }
            }
        } catch (FileIdException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public String getDatabasePath() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            return db.getPath();
        }
        return "";
    }

    @Override
    public void updateRecord(String tableName, ProtectedRecord record) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement statement = this.database.compileStatement("UPDATE '" + tableName + "' SET record=? WHERE id=?");
                statement.bindBlob(1, record.getFooter());
                statement.bindString(2, record.getName());
                if (statement.executeUpdateDelete() <= 0) {
                    throw new StorageException("No rows modified");
                }
            } catch (Exception e) {
                throw new StorageException("Error while updating data " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void markRecordsDeleted(String tableName, FileIdentifier fileIdentifier) throws StorageException {
        try {
            checkOpen();
            String id = fileIdentifier.getEncodedName();
            markRecordsDeletedById(tableName, id, id);
        } catch (FileIdException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public void attachDatabase(String _path, String name) throws StorageException {
        synchronized (this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                // The path is quoted and the alias is not. SQLite refuses ATTACH inside an open
                // transaction, so this must run outside beginTransaction and commit.
                stmt = this.database.compileStatement("ATTACH DATABASE '" + _path + "' AS " + name);
                stmt.execute();
            } catch (Exception e) {
                throw new StorageException("unable to attach database", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    @Override
    public ProtectedRecord getRecord(String _tableName, FileIdentifier _EncoertTypeId) throws StorageException {
        ProtectedRecord protectedRecord;
        synchronized (this.lock) {
            Cursor cursor = null;
            try {
                checkOpen();
                cursor = this.database.rawQuery("SELECT record, mainfile FROM " + _tableName + " WHERE id=?", new String[]{_EncoertTypeId.getEncodedName()});
                int count = cursor.getCount();
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                } else if (count == 1) {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex("record");
                    String mainfile = cursor.getString(cursor.getColumnIndex("mainfile"));
                    byte[] data = cursor.getBlob(idx);
                    FileIdentifier secId = null;
                    if (mainfile != null) {
                        secId = FileIdentifier.fromBase64(mainfile);
                    }
                    protectedRecord = new ProtectedRecord(0L, data, _EncoertTypeId, secId, new byte[0]);
                } else {
                    protectedRecord = null;
                }
            } catch (Exception ex) {
                throw new StorageException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return protectedRecord;
    }

    // Soft delete: flags the record itself and every record whose mainfile points to it
    private void markRecordsDeletedById(String tableName, String id, String secId) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement statement = this.database.compileStatement("UPDATE '" + tableName + "' SET val4=1 WHERE id=? OR mainfile=?");
                statement.bindString(1, id);
                statement.bindString(2, secId);
                // Zero matches count as a failure, so marking an id that is absent from both
                // columns throws.
                if (statement.executeUpdateDelete() <= 0) {
                    throw new StorageException("Error while mark records as deleted, no records found");
                }
            } catch (Exception e) {
                throw new StorageException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void clearTable(String tableName) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement statement = this.database.compileStatement("DELETE FROM '" + tableName + "'");
                statement.execute();
            } catch (Exception ex) {
                throw new StorageException("Error while deleting data", ex);
            }
        }
    }

    @Override
    public void commit() throws StorageException {
        synchronized (this.lock) {
            checkOpen();
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
        }
    }

    @Override
    public void updateId(String table, String targetTable, String oldId, String _newId) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement statement = this.database.compileStatement("UPDATE " + targetTable + " SET id=? where id=?");
                statement.bindString(1, _newId);
                statement.bindString(2, oldId);
                if (statement.executeUpdateDelete() == -1) {
                    throw new StorageException("Error while updating data");
                }
            } catch (Exception ex) {
                throw new StorageException("Error while inserting data", ex);
            }
        }
    }

    /**
     * Plain INSERT that sets only id and record; an id already present violates the primary key
     * and ends in StorageException.
     */
    private void insertRecordRaw(String _tableName, String idRecord, byte[] data) throws StorageException {
        synchronized (this.lock) {
            try {
                checkOpen();
                SQLiteStatement statement = this.database.compileStatement("INSERT INTO '" + _tableName + "' (id, record) VALUES(?, ?)");
                statement.bindString(1, idRecord);
                statement.bindBlob(2, data);
                if (statement.executeInsert() == -1) {
                    throw new StorageException("Error while inserting data");
                }
            } catch (Exception ex) {
                throw new StorageException("Error while inserting data", ex);
            }
        }
    }

    private Cursor queryRecordColumns(String tableName, String idToLoad, String[] columns) throws StorageException {
        // Repeats checkOpen's null test because it builds the query itself; getRecordBlob calls it
        // while already holding the lock.
        if (this.database == null) {
            throw new StorageException("Unable to open database");
        }
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);
        if (idToLoad != null) {
            queryBuilder.appendWhere("id=");
            // appendWhereEscapeString wraps the id in a quoted SQL literal, so quotes inside the
            // id cannot end the clause.
            queryBuilder.appendWhereEscapeString(idToLoad);
        }
        return queryBuilder.query(this.database, columns, null, null, null, null, null);
    }
}
