/*
 * Maps logical database and table ids to the names, indexes, keys and record objects that a
 * storage format uses. PluginDatabaseManager holds one instance, LegacyFormatV23 in secure mode
 * and FormatV24 otherwise, and asks it for every name and record it passes to its RecordStore
 * objects. Only the database names are fixed here, and everything else comes from the subclass.
 */
package com.telmerex.mobile.sdk.plugindb;

import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.database.RecordStore;
import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.storage3.PlainRecord;
import com.telmerex.mobile.sdk.storage3.ProtectedRecord;

public abstract class PluginTableAdapter {

    public enum DatabaseId {
        DB_PLUGIN_CONFIG(0),
        DB_PLUGIN_FILES(1);
        private int value;
        DatabaseId(int value) {
            this.value = value;
        }
    }

    public enum TableId {
        TABLE_PLUGIN_CONFIG(0),
        TABLE_PLUGIN_FILES(1);
        private int value;
        TableId(int value) {
            this.value = value;
        }
    }

    abstract String getTableName(TableId tableId) throws PluginDatabaseException;

    /**
     * Both formats share these database names; every current constant has a case, so the exception
     * matters only if a constant is added.
     */
    String getDatabaseName(DatabaseId databaseId) throws PluginDatabaseException {
        switch (databaseId) {
            case DB_PLUGIN_CONFIG:
                return "FHEH";
            case DB_PLUGIN_FILES:
                return "FIZF";
            default:
                throw new PluginDatabaseException("ID not found");
        }
    }

    /**
     * getTableIndex is the default category for config reads and writes, getConfigIndex locates a
     * row when secure mode is off, and getKeyName locates it when secure mode is on.
     */
    abstract int getTableIndex(TableId tableId);
    abstract int getConfigIndex(FieldId id) throws PluginDatabaseException;
    abstract String getConfigKey(FieldId id) throws PluginDatabaseException;

    abstract ProtectedRecord createRecord(
            FileIdentifier fileIdentifier,
            FileIdentifier mainIdentifier,
            byte[] data) throws PluginDatabaseException;

    abstract ProtectedRecord createFileRecord(long counter,
                                              FileIdentifier fileId,
                                              FileIdentifier mainIdentifier,
                                              byte[] data) throws PluginDatabaseException;

    abstract PlainRecord createConfigRecord(FieldId id,byte[] data) throws PluginDatabaseException;

    /**
     * The manager applies protectRecord on the cached write path and unprotectRecord on the cached
     * read path.
     */
    abstract void protectRecord(Payload record) throws PluginDatabaseException;
    abstract void unprotectRecord(Payload record) throws PluginDatabaseException;
    abstract void attachTable(SecureChannel pluginContext, RecordStore table);

    abstract String getKeyName(FieldId id) throws PluginDatabaseException;

    /**
     * getFileIndex supplies the channel category for string config values, and getPluginIndex does
     * so for secure int values.
     */
    abstract int getFileIndex(FieldId id);
    abstract int getPluginIndex(FieldId id);
}
