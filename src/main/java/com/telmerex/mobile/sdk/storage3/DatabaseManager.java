/*
 * Opens a plugin database protected by a key store chosen from a security category and exposes
 * file-record operations on it. configure must run first, because it sets protection and database,
 * which the other methods use. Inside one transaction, ensureSchema either writes fresh IVs, keys
 * and magic words for the config and files tables or loads the stored key material back into
 * protection. It then checks the magic words and migrates. If that fails, configure clears the
 * tables and tries once more, and the remaining public methods each forward one call to
 * PluginDatabaseManager.
 */
package com.telmerex.mobile.sdk.storage3;

import android.content.Context;

import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.channel.SecureChannelException;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.errors.ByteUtils2;
import com.telmerex.mobile.sdk.keystore2.KeyStoreCipher;
import com.telmerex.mobile.sdk.keystore2.KeyStoreNone;
import com.telmerex.mobile.sdk.keystore2.KeyStoreSw;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.KeystoreUsage;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.plugindb.FieldId;
import com.telmerex.mobile.sdk.plugindb.PluginDatabaseException;
import com.telmerex.mobile.sdk.plugindb.PluginDatabaseManager;
import com.telmerex.mobile.sdk.plugindb.PluginTableAdapter;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    /**
     * Kept only to build the PluginDatabaseManager in configure.
     */
    private Context context;
    /**
     * Starts true and stays true only for the NONE category; configure hands it to
     * database.initialize.
     */
    private boolean plainStorage;
    /**
     * Null until configure runs, so every other public method needs configure first.
     */
    private PluginDatabaseManager database;
    /**
     * Key store chosen by configure. The database also receives it through setPluginContext, and
     * readConfig and writeConfig use it to produce or load each table's key material.
     */
    private SecureChannel protection;

    public DatabaseManager(Context context) {
        this.context = context;
        this.plainStorage = true;
    }

    /**
     * Writes a table's magic word, which is the field's own name so that checkMagicWords can
     * compare it later. It also writes the table's data version, 1 for the files table and 2 for
     * the config table. Every failure, including an unknown table, reaches the caller as
     * StorageException.
     */
    private void initTable(PluginTableAdapter.TableId pluginTableAdapter) throws StorageException {

        try {

            switch (pluginTableAdapter) {

                case TABLE_PLUGIN_FILES: {

                    FieldId id;
                    id = FieldId.kPluginFilesMagicWord;
                    database.storeConfigString(id, database.getFieldName(id));
                    id = FieldId.kPluginFilesDataVersion;
                    database.storeConfigIntSecure(id, 1);

                    break;
                }

                case TABLE_PLUGIN_CONFIG: {

                    FieldId id;
                    id = FieldId.kDbConfigMagicWord;
                    database.storeConfigString(id, database.getFieldName(id));
                    id = FieldId.kDbConfigDataVersion;
                    database.storeConfigIntSecure(id, 2);

                    break;
                }

                default:
                    throw new StorageException("Error");

            }

        } catch (Exception ex) {
            throw new StorageException(ex);
        }

    }

    /**
     * Loads one table's stored key material back into protection. The per-table constant, 11 for
     * files and 10 for config, must match the one writeConfig used for that table.
     */
    private void readConfig(PluginTableAdapter.TableId pluginTableAdapter) throws StorageException {

        try {

            FieldId ivId;
            FieldId keyId;
            FieldId versionId;
            FieldId certificateId;
            int constant;

            switch (pluginTableAdapter) {

                case TABLE_PLUGIN_FILES:
                    ivId = FieldId.kPluginFilesIv;
                    keyId = FieldId.kPluginFilesKey;
                    versionId = FieldId.kPluginFilesKeyVersion;
                    certificateId = FieldId.kkPluginFilesTableSecret;
                    constant = 11;
                    break;

                case TABLE_PLUGIN_CONFIG:
                    ivId = FieldId.kDbConfigIv;
                    keyId = FieldId.kDbConfigKey;
                    versionId = FieldId.kDbConfigKeyVersion;
                    certificateId = FieldId.kDbConfigTableSecret;
                    constant = 10;
                    break;

                default:
                    throw new StorageException("Error");

            }

            byte[] vector = database.readConfigDirect(ivId);
            // A connected key store uses an empty signature instead of the stored secret, matching
            // writeConfig, which stores no MAC on its unlocked path when connected.
            byte[] signature = protection.isConnected() ? new byte[0] : database.getConfigBytes(certificateId);

            // A locked key store gets only the constant, signature and IV. No key is read, just as
            // writeConfig stores no key on its locked path.
            if (protection.isLocked()) {
                protection.setKey(constant, signature, vector);
                return;
            }

            database.readConfigInt(versionId);

            byte[] key = database.readConfigRaw(keyId);

            protection.setKeyWithSignature(constant, signature, vector, key);

        } catch (Exception ex) {
            throw new StorageException(ex);
        }

    }

    /**
     * Creates and persists one table's key material, starting with a fresh IV from getChallenge.
     * When protection is locked, it then stores a transformed signature. Otherwise it stores the
     * key from getStatus with key version 1 and, when not connected, a MAC over the constant, IV
     * and key.
     */
    private void writeConfig(PluginTableAdapter.TableId pluginTableAdapter) throws StorageException {

        try {

            FieldId ivId;
            FieldId keyId;
            FieldId versionId;
            FieldId certificateId;
            int constant;

            switch (pluginTableAdapter) {

                case TABLE_PLUGIN_FILES:
                    ivId = FieldId.kPluginFilesIv;
                    keyId = FieldId.kPluginFilesKey;
                    versionId = FieldId.kPluginFilesKeyVersion;
                    certificateId = FieldId.kkPluginFilesTableSecret;
                    constant = 11;
                    break;

                case TABLE_PLUGIN_CONFIG:
                    ivId = FieldId.kDbConfigIv;
                    keyId = FieldId.kDbConfigKey;
                    versionId = FieldId.kDbConfigKeyVersion;
                    certificateId = FieldId.kDbConfigTableSecret;
                    constant = 10;
                    break;

                default:
                    throw new StorageException("Error");
            }

            // generate iv and persist

            byte[] vector = protection.getChallenge();
            // The IV is stored before branching, so each table's signature or MAC is saved next to
            // the IV it was computed from.
            database.storeConfigBytes(ivId, vector);

            if (protection.isLocked()) {
                byte[] signature = protection.transformData(constant, vector);
                database.storeConfigDirect(certificateId, signature);
            } else {

                byte[] key = protection.getStatus();

                // persist key

                database.storeConfig(keyId, key);
                database.storeConfigInt(versionId, 1);

                if (!protection.isConnected()) {
                    byte[] signature = protection.computeMac(constant, vector, key);
                    database.storeConfigDirect(certificateId, signature);
                }

            }

        } catch (Exception ex) {
            throw new StorageException(ex);
        }

    }

    /**
     * Clears every table; configure calls it between its two ensureSchema attempts, and shutdown
     * calls it directly.
     */
    private void closeDatabase() {

        database.clearTables();

    }

    /**
     * Returns true only when the transaction commits and migrateDatabase reports success. Any
     * exception, including a magic-word mismatch, is swallowed, a rollback is attempted and false
     * is returned, which tells configure to clear the tables and retry.
     */
    private boolean ensureSchema() {

        try {

            database.beginTransaction();

            // A missing config table is treated as a new database: key material for both tables is
            // written before initTable stores the magic words and versions.
            if (!database.hasTable(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG)) {
                database.truncateTable(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG);

                writeConfig(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG);
                writeConfig(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);

                initTable(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG);
                initTable(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);

            } else {
                // For existing tables, the key material is loaded into protection before
                // checkMagicWords reads config values.
                readConfig(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG);
                readConfig(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);
            }

            // A missing files table is dropped, cleared and seeded with three index rows. Insert
            // failures are ignored, so seeding never aborts the setup.
            if (!database.hasTable(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES)) {

                database.dropTable(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);
                database.clearTable(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);

                try {
                    database.insertRecord(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES, "index0", "val0");
                    database.insertRecord(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES, "index1", "val2");
                    database.insertRecord(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES, "index2", "val0,val1");
                } catch (Exception ex) {}

            }

            if (!checkMagicWords()) {
                throw new StorageException("Error");
            }

            database.commitTransaction();

            return database.migrateDatabase();

        } catch (Exception ex) {}

        try {
            database.rollbackTransaction();
        } catch (Exception ex) {}

        return false;

    }

    /**
     * Compares each table's stored magic word with its field name, as written by initTable. The
     * config word is checked first, and the first mismatch returns false.
     */
    private boolean checkMagicWords() throws PluginDatabaseException {

        FieldId id;

        id = FieldId.kDbConfigMagicWord;
        if (!database.getConfigString(id).equals(database.getFieldName(id))) {
            return false;
        }

        id = FieldId.kPluginFilesMagicWord;
        if (!database.getConfigString(id).equals(database.getFieldName(id))) {
            return false;
        }

        return true;

    }

    /**
     * Chooses the key store and authenticates it for the reader plugin with the matching category.
     * NONE gives KeyStoreNone with plain storage, NO_PROTECTION and SW_PROTECTION give KeyStoreSw,
     * and OS_PROTECTION and HW_PROTECTION give KeyStoreCipher. An unknown value ends as
     * StorageException, and a null category throws NullPointerException from the switch.
     */
    public void configure(PluginSecurityCategory secret) throws StorageException {

        try {

            switch (secret) {

                case NONE: {
                    protection = new KeyStoreNone();
                    protection.authenticate(SecurityCategory2.NONE, KeystoreUsage.READER_PLUGIN);
                    this.plainStorage = true;
                    break;
                }

                case NO_PROTECTION: {
                    protection = new KeyStoreSw();
                    protection.authenticate(SecurityCategory2.NO_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    this.plainStorage = false;
                    break;
                }

                case SW_PROTECTION: {
                    protection = new KeyStoreSw();
                    protection.authenticate(SecurityCategory2.SW_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    this.plainStorage = false;
                    break;
                }

                case OS_PROTECTION: {
                    protection = new KeyStoreCipher();
                    protection.authenticate(SecurityCategory2.OS_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    this.plainStorage = false;
                    break;
                }

                case HW_PROTECTION: {
                    protection = new KeyStoreCipher();
                    protection.authenticate(SecurityCategory2.HW_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    this.plainStorage = false;
                    break;
                }

                default:
                    throw new SecureChannelException("Error");

            }

        } catch (SecureChannelException ex) {
            throw new StorageException(ex);
        }

        // The database is built only after the key store exists, because initialize needs
        // plainStorage and setPluginContext needs protection. Each call replaces any earlier
        // database.
        this.database = new PluginDatabaseManager(context);
        database.initialize(plainStorage);
        database.setPluginContext(protection);

        // At most two attempts are made: after a failed first attempt the tables are cleared, and
        // a second failure throws StorageException.
        if (!ensureSchema()) {

            closeDatabase();

            if (!ensureSchema()) {
                throw new StorageException("Database not readable..abort");
            }

        }

    }

    /**
     * Turns each stored name into bytes with ByteUtils2.stringToBytes and wraps them in a
     * FileIdentifier, keeping the database's order. No files gives an empty list, and any failure
     * is wrapped in StorageException.
     */
    public ArrayList listFiles() throws StorageException {

        try {

            List<String> names = database.listFiles();

            ArrayList files = new ArrayList(names.size());

            for(String name : names) {
                byte[] blob = ByteUtils2.stringToBytes(name);
                files.add(new FileIdentifier(blob));
            }

            return files;

        } catch (Exception ex) {
            throw new StorageException(ex);
        }

    }

    /**
     * Each method from here on forwards a single call to database, and that call, not the method
     * name, decides the effect. For example, open commits the file transaction, beginTransaction
     * clears the file index and clearAll begins a file transaction.
     */
    public void shutdown() throws PluginDatabaseException {
        closeDatabase();
    }

    public void open() throws PluginDatabaseException {
        database.commitFileTransaction();
    }

    public void release() {
        database.clearFileTable();
    }

    public void beginTransaction() throws PluginDatabaseException {
        database.clearFileIndex();
    }

    public void flush() throws PluginDatabaseException {
        database.clearKeys();
    }

    public void saveEntry(FileIdentifier primaryId, FileIdentifier secondaryId, byte[] keyBuffer) throws PluginDatabaseException {
        database.storeFileRecord(primaryId, secondaryId, keyBuffer);
    }

    public ProtectedRecord getEntry(FileIdentifier primaryId) throws PluginDatabaseException {
        return database.getFileRecord(primaryId);
    }

    /**
     * Takes the same arguments as updateEntry but stores through storeFileInFileTable instead of
     * storeFile.
     */
    public void saveEntryWithId(long entryId, FileIdentifier primaryId, FileIdentifier secondaryId, byte[] keyBuffer) throws PluginDatabaseException {
        database.storeFileInFileTable(entryId, primaryId, secondaryId, keyBuffer);
    }

    public void updateEntry(long entryId, FileIdentifier primaryId, FileIdentifier secondaryId, byte[] keyBuffer) throws PluginDatabaseException {
        database.storeFile(entryId, primaryId, secondaryId, keyBuffer);
    }

    public void deleteEntry(FileIdentifier primaryId) throws PluginDatabaseException {
        database.removeFile(primaryId);
    }

    public void clearAll() throws PluginDatabaseException {
        database.beginFileTransaction();
    }

}
