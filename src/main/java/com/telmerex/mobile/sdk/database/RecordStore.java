/*
 * Declares the storage operations used on record tables: reading and writing record blobs by id,
 * soft-deleting and purging records, managing tables, indexes and attached databases, and
 * controlling transactions. Every operation that touches data reports failure as StorageException.
 * SqliteRecordStore implements it over an SQLiteDatabase that must be supplied through setDatabase
 * before other calls.
 */
package com.telmerex.mobile.sdk.database;

import android.database.sqlite.SQLiteDatabase;

import com.telmerex.mobile.sdk.storage3.PlainRecord;
import com.telmerex.mobile.sdk.storage3.ProtectedRecord;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.Payload;

import java.util.List;

public interface RecordStore {
    /**
     * SqliteRecordStore throws StorageException here on every call, as it does for getEntry.
     */
    long countRecords(String tableName, FileIdentifier fileIdentifier, FileIdentifier mainFileIdentifier) throws StorageException;

    ProtectedRecord getRecord(String tableName, FileIdentifier fileIdentifier) throws StorageException;

    PlainRecord getEntry(String tableName, int entryNumber) throws StorageException;

    PlainRecord getRecordBlob(String tableName, String id) throws StorageException;

    /**
     * In SqliteRecordStore, commit marks the transaction opened by beginTransaction as successful
     * and ends it, while endTransaction alone ends it without that mark.
     */
    void commit() throws StorageException;

    /**
     * Must be called before any data operation; until then SqliteRecordStore fails each operation
     * with StorageException.
     */
    void setDatabase(SQLiteDatabase database);

    void clearTable(String tableName) throws StorageException;

    void updateRecord(String tableName, ProtectedRecord record) throws StorageException;

    void saveRecord(String tableName, Payload payload) throws StorageException;

    void createIndex(String _tableTmp, String _indexName, String forColumn) throws StorageException;

    void updateId(String table, String targetTable, String oldId, String newId) throws StorageException;

    void enableAutoVacuum() throws StorageException;

    void executeMigration(String query) throws StorageException;

    void attachDatabase(String _path, String name) throws StorageException;

    void insertRecord(String tableName, ProtectedRecord record) throws StorageException;

    /**
     * Sets the deletion flag on the identified record and on every record whose mainfile equals
     * it; the rows stay in the table until purgeMarkedRecords.
     */
    void markRecordsDeleted(String tableName, FileIdentifier fileIdentifier) throws StorageException;

    void disableBusyTimeout() throws StorageException;

    /**
     * Physically deletes the rows that markRecordsDeleted flagged.
     */
    void purgeMarkedRecords(String tableName) throws StorageException;

    void beginTransaction() throws StorageException;

    void detachDatabase(String name) throws StorageException;

    void endTransaction() throws StorageException;

    boolean tableExists(String tableName) throws StorageException;

    String getDatabasePath();

    /**
     * Returns a raw list; SqliteRecordStore fills it with the id strings of every row, flagged
     * rows included.
     */
    List getRecordIds(String tableName) throws StorageException;

    void createTable(String _tableTmp) throws StorageException;

    void dropTable(String _tableTmp) throws StorageException;

    List getMainFileIds(String _secTable) throws StorageException;

    void createBasicTable(String _tableMoTmp) throws StorageException;
}
