/*
 * Implements the V2.4 table layout: fields and tables map to fixed numeric indexes and short table
 * names, and config records are addressed by index with fresh random bytes. Record payloads are
 * sealed by appending a 32-byte checksum. The checksum and the random bytes both come from the
 * SecureChannel, and file numbering comes from the RecordStore, so attachTable must run before any
 * create, protect or unprotect call. Key names are not part of this format, so getKeyName always
 * throws.
 */
package com.telmerex.mobile.sdk.plugindb;

import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.storage3.PlainRecord;
import com.telmerex.mobile.sdk.storage3.ProtectedRecord;
import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.database.RecordStore;

import java.util.Arrays;

// V2.4 plug-in data format, records carry a 32-byte checksum
class FormatV24 extends PluginTableAdapter {

    /**
     * Both stay null until attachTable; calls made before that fail with a NullPointerException,
     * which the surrounding catch blocks rewrap as PluginDatabaseException.
     */
    private SecureChannel cipher = null;
    private RecordStore signer = null;

    @Override
    void attachTable(SecureChannel cipher, RecordStore signer) {
        this.cipher = cipher;
        this.signer = signer;
    }

    private static String configTableName = "ZKZNF";

    /**
     * Also the table that createRecord counts existing records in.
     */
    private static String filesTableName = "OAJCO";

    @Override
    String getKeyName(FieldId id) throws PluginDatabaseException {
        throw new PluginDatabaseException(" Not implemented in V2.4");
    }

    @Override
    int getPluginIndex(FieldId id) {
        // Only the two data-version fields have plug-in indexes; every other ID gets the fallback
        // 10000 rather than an exception.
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
        // Only the two magic-word fields have file indexes; other IDs fall back to 10000.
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
        // Unlike the index lookups, an unknown table ID throws.
        switch (id) {
            case TABLE_PLUGIN_CONFIG:
                return configTableName;
            case TABLE_PLUGIN_FILES:
                return filesTableName;
            default:
                throw new PluginDatabaseException("ID not found");
        }
    }

    @Override
    void protectRecord(Payload record) throws PluginDatabaseException {
        try {
            byte[] input = record.getFooter();
            // The checksum covers the footer bytes only; the output is footer followed by
            // checksum, e.g. a 100-byte footer and a 32-byte checksum give a 132-byte payload.
            byte[] checksum = cipher.processCommand(input);
            byte[] output = new byte[input.length + checksum.length];
            System.arraycopy(input, 0, output, 0, input.length);
            System.arraycopy(checksum, 0, output, input.length, checksum.length);
            record.setPayload(output);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    @Override
    void unprotectRecord(Payload leipFile) throws PluginDatabaseException {
        try {
            // The last 32 bytes are taken as the stored checksum and the rest is checked again,
            // e.g. 132 bytes split into 100 data bytes and 32 checksum bytes; a footer shorter
            // than 32 bytes makes the array size negative and throws.
            final int MAC_SIZE = 32;
            byte[] content = leipFile.getFooter();
            byte[] checksum = new byte[MAC_SIZE];
            byte[] reference = new byte[content.length - MAC_SIZE];
            System.arraycopy(content, 0, reference, 0, content.length - MAC_SIZE);
            System.arraycopy(content, reference.length, checksum, 0, MAC_SIZE);
            byte[] response = cipher.processCommand(reference);
            // Matches only if processCommand returns exactly the same bytes; on success the
            // checksum is stripped from the payload.
            boolean signatureValid = Arrays.equals(response, checksum);
            if (signatureValid) {
                leipFile.setPayload(reference);
            } else {
                // This exception is caught by the block below and rewrapped, so callers see it as
                // the cause of another PluginDatabaseException.
                throw new PluginDatabaseException("Invalid checksum");
            }
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    @Override
    String getConfigKey(FieldId id) throws PluginDatabaseException {
        // Only the magic-word fields have config keys; every other ID throws.
        switch (id) {
            case kDbConfigMagicWord:
                return "IYCAM";
            case kPluginFilesMagicWord:
                return "DNBKP";
            default:
                throw new PluginDatabaseException("ID not found");
        }
    }

    @Override
    int getConfigIndex(FieldId id) throws PluginDatabaseException {
        // All twelve FieldId constants map to distinct indexes from 100 to 111, so the default
        // branch throws only for a constant outside this set.
        switch (id) {
            case kDbConfigDataVersion:
                return 100;
            case kPluginFilesDataVersion:
                return 101;
            case kDbConfigMagicWord:
                return 110;
            case kPluginFilesMagicWord:
                return 111;
            // table secret
            case kDbConfigTableSecret:
                return 102;
            case kkPluginFilesTableSecret:
                return 103;
            case kDbConfigIv:
                return 104;
            case kDbConfigKey:
                return 105;
            case kDbConfigKeyVersion:
                return 106;
            case kPluginFilesIv:
                return 107;
            case kPluginFilesKey:
                return 108;
            case kPluginFilesKeyVersion:
                return 109;

            default:
                throw new PluginDatabaseException("ID not found");
        }
    }

    @Override
    PlainRecord createConfigRecord(FieldId id, byte[] value) throws PluginDatabaseException {
        try {
            int index = getConfigIndex(id);
            // Each config record gets fresh bytes from the channel's challenge; any failure,
            // including an unknown ID, is wrapped once more.
            byte[] iv = generateRandomBytes();
            return new PlainRecord(index, value, iv);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    private byte[] generateRandomBytes() throws PluginDatabaseException {
        try {
            return this.cipher.getChallenge();
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    @Override
    ProtectedRecord createFileRecord(long fileNumber, FileIdentifier id, FileIdentifier secondary, byte[] content) throws PluginDatabaseException {
        try {
            // Random bytes are drawn per record and passed in a different argument order than the
            // V2.3 format, which supplies none.
            return new ProtectedRecord(fileNumber, content, id, secondary, generateRandomBytes());
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    @Override
    ProtectedRecord createRecord(FileIdentifier id, FileIdentifier secondary, byte[] anyData) throws PluginDatabaseException {
        try {
            // The new file number is the count of existing records for this ID pair in the files
            // table, so with 3 such records the new one gets number 3.
            long index = this.signer.countRecords(filesTableName, id, secondary);
            return createFileRecord(index, id, secondary, anyData);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }
}
