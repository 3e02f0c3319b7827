/*
 * Implements the V2.3 table layout: tables have their own short names, config records are
 * addressed by string key names instead of numeric indexes, and records carry neither random bytes
 * nor a checksum. attachTable ignores its arguments, so no method here depends on a SecureChannel
 * or RecordStore. Plug-in, file and table indexes use the same values as V2.4.
 */
package com.telmerex.mobile.sdk.plugindb;

import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.storage3.PlainRecord;
import com.telmerex.mobile.sdk.storage3.ProtectedRecord;
import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.database.RecordStore;

// V2.3 plug-in data format
class LegacyFormatV23 extends PluginTableAdapter {
    @Override
    void attachTable(SecureChannel cipher, RecordStore signer) {
        // not used
    }

     @Override
    int getPluginIndex(FieldId id) {
        switch (id) {
            case kDbConfigDataVersion:
                return 10;
            case kPluginFilesDataVersion:
                return 11;
            default:
                return 10000;
        }
    }

    @Override
    int getFileIndex(FieldId id) {
        switch (id) {
            // magic word
            case kDbConfigMagicWord:
                return 10;
            case kPluginFilesMagicWord:
                return 11;
            default:
                return 10000;
        }
    }

    @Override
    int getTableIndex(TableId id) {
        switch (id) {
            case TABLE_PLUGIN_CONFIG:
                return 10;
            case TABLE_PLUGIN_FILES:
                return 11;
            default:
                return 10000;
        }
    }

    @Override
    String getTableName(TableId id) throws PluginDatabaseException {
        // Table names differ from the V2.4 ones, so each format reads its own tables.
        switch (id) {
            case TABLE_PLUGIN_CONFIG:
                return "ROURI";
            case TABLE_PLUGIN_FILES:
                return "XUVNB";
            default:
                throw new PluginDatabaseException("ID not found");
        }
    }

    @Override
    String getKeyName(FieldId id) throws PluginDatabaseException {
        // Ten of the twelve fields have key names; both table-secret IDs fall through to the
        // exception.
        switch (id) {
            case kDbConfigDataVersion:
                return "XPOVP";
            case kPluginFilesDataVersion:
                return "LACQJ";
            case kDbConfigMagicWord:
                return "YTVCU";
            case kPluginFilesMagicWord:
                return "YFYVS";
            case kDbConfigIv:
                return "PGDEI";
            case kDbConfigKey:
                return "DBVTH";
            case kDbConfigKeyVersion:
                return "LHBLY";
            case kPluginFilesIv:
                return "UADKL";
            case kPluginFilesKey:
                return "ONANV";
            case kPluginFilesKeyVersion:
                return "FIJPS";
            default:
                throw new PluginDatabaseException("ID not found");
        }
    }

    @Override
    int getConfigIndex(FieldId id) throws PluginDatabaseException {
        // Always throws, since V2.3 records are not indexed; createConfigRecord goes through
        // getKeyName instead.
        throw new PluginDatabaseException(" Not implemented in V2.3");
    }

    @Override
    String getConfigKey(FieldId id) throws PluginDatabaseException {
        // Magic-word keys differ from the V2.4 values; other IDs throw.
        switch (id) {
            case kDbConfigMagicWord:
                return "SIPFU";
            case kPluginFilesMagicWord:
                return "LTOZB";
            default:
                throw new PluginDatabaseException("ID not found");
        }
    }

    @Override
    PlainRecord createConfigRecord(FieldId id, byte[] value) throws PluginDatabaseException {
        // Not wrapped in a try, so the PluginDatabaseException for a field without a key name,
        // such as a table secret, reaches the caller as thrown.
        String key = getKeyName(id);
        return new PlainRecord(key, value);
    }

        @Override
    ProtectedRecord createFileRecord(long fileNumber, FileIdentifier id, FileIdentifier secondary, byte[] content) {
        // No random bytes are generated, which is why this works without an attached channel.
        return new ProtectedRecord(fileNumber, id, secondary, content);
    }

    @Override
    ProtectedRecord createRecord(FileIdentifier id, FileIdentifier secondary, byte[] contant) {
        // The file number is always 0 here, whereas V2.4 numbers new records by counting existing
        // ones.
        return new ProtectedRecord(0, id, secondary, contant);
    }

    // no checksum in the V2.3 format
    @Override
    void protectRecord(Payload record)  {
    }

    /**
     * Leaves the record untouched, since there is no trailing checksum to verify or strip.
     */
    @Override
    void unprotectRecord(Payload leipFile) {
    }
}
