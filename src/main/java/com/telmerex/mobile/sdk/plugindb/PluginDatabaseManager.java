/*
 * Stores plugin configuration values and file records in SQLite-backed record stores, choosing one
 * of two store and format implementations in initialize. initialize builds four RecordStore
 * objects and a PluginTableAdapter, and openDatabases binds them to a config database and three
 * handles on the files database; every other method depends on this having run. Config reads and
 * writes go through readTable and writeTable on configTable, while file records use pluginTable,
 * fileTable or keyTable depending on the call. When caching applies, writes pass records through
 * adapter.protectRecord and the SecureChannel before saving, and reads pass them back through the
 * channel and adapter.unprotectRecord. Failures reach callers as PluginDatabaseException.
 */
package com.telmerex.mobile.sdk.plugindb;

import android.content.Context;

import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.database.DatabaseHelper;
import com.telmerex.mobile.sdk.database.RecordStore;
import com.telmerex.mobile.sdk.database.SqliteRecordStore;
import com.telmerex.mobile.sdk.database.SqliteStorage;
import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.storage3.PlainRecord;
import com.telmerex.mobile.sdk.storage3.ProtectedRecord;
import com.telmerex.mobile.sdk.storage3.StorageException;
import com.telmerex.mobile.sdk.errors.ByteUtils2;

import java.util.List;

public class PluginDatabaseManager {

    // used for Primary DB
    private RecordStore configTable = null;
    // used for read-only DB
    private RecordStore keyTable = null;
    // used for Tertiary DB
    private RecordStore pluginTable = null;
    // used for Secondary DB
    private RecordStore fileTable = null;
    // active file table
    private RecordStore activeFileTable;

    /**
     * Android context used only to open the databases.
     */
    private Context context;
    private DatabaseHelper configDatabase;
    private DatabaseHelper pluginDatabase;
    private DatabaseHelper keyDatabase;
    /**
     * Set by setPluginContext and used by cacheRecord and encodeRecord; it stays null until then,
     * and any cached read or write that runs earlier fails with a wrapped NullPointerException.
     */
    private SecureChannel pluginContext;
    /**
     * Chooses how readTable finds a config record: by string key in secure mode, by integer index
     * otherwise.
     */
    private boolean secureMode;

    private DatabaseHelper fileDatabase;
    /**
     * Starts true and nothing in this class changes it, so every branch guarded by it runs.
     */
    private boolean cacheEnabled = true;

    /**
     * Format chosen in initialize; it supplies every table name, index, key and record object used
     * here.
     */
    private PluginTableAdapter adapter;

    /**
     * writeLock is shared by the plugin, file and key stores, while readLock is given only to the
     * config store.
     */
    private Object writeLock;
    private Object readLock;

    /**
     * Only stores the context and creates the lock objects; nothing is opened until initialize
     * runs.
     */
    public PluginDatabaseManager(Context context) {
        this.context = context;
        writeLock = new Object();
        readLock = new Object();
    }

    /**
     * Opens the config database under the config name and three handles on the files database,
     * then binds each RecordStore to its handle; the stores must already exist, which initialize
     * guarantees.
     */
    private void openDatabases() throws PluginDatabaseException {
        try {

            String name = adapter.getDatabaseName(PluginTableAdapter.DatabaseId.DB_PLUGIN_CONFIG);
            configDatabase = DatabaseHelper.getPrimary(context, name, 1);

            // The tertiary, secondary and read-only helpers all receive the same files database
            // name, each at version 1.
            name = adapter.getDatabaseName(PluginTableAdapter.DatabaseId.DB_PLUGIN_FILES);
            pluginDatabase = DatabaseHelper.getTertiary(context, name, 1);

            name = adapter.getDatabaseName(PluginTableAdapter.DatabaseId.DB_PLUGIN_FILES);
            fileDatabase = DatabaseHelper.getSecondary(context, name, 1);

            name = adapter.getDatabaseName(PluginTableAdapter.DatabaseId.DB_PLUGIN_FILES);
            keyDatabase = DatabaseHelper.getReadOnly(context, name, 1);

            // Binding order pairs configTable with the primary handle, pluginTable with the
            // tertiary, fileTable with the secondary and keyTable with the read-only one.
            configTable.setDatabase(configDatabase.primaryDatabase());
            pluginTable.setDatabase(pluginDatabase.tertiaryDatabase());
            fileTable.setDatabase(fileDatabase.secondaryDatabase());
            keyTable.setDatabase(keyDatabase.readOnlyDatabase());

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Must be called before anything else, since the stores and adapter stay null until it runs.
     * Calling it again replaces the stores and adapter and reopens the databases.
     */
    public void initialize(boolean secureModeEnabled) throws PluginDatabaseException {

        try {

            secureMode = secureModeEnabled;
            // Secure mode pairs SqliteRecordStore with LegacyFormatV23; otherwise SqliteStorage is
            // paired with FormatV24.
            if(secureModeEnabled) {

                configTable = new SqliteRecordStore(readLock);
                pluginTable = new SqliteRecordStore(writeLock);
                fileTable = new SqliteRecordStore(writeLock);
                keyTable = new SqliteRecordStore(writeLock);

                adapter = new LegacyFormatV23();

            } else {

                configTable = new SqliteStorage(readLock);
                pluginTable = new SqliteStorage(writeLock);
                fileTable = new SqliteStorage(writeLock);
                keyTable = new SqliteStorage(writeLock);

                adapter = new FormatV24();
            }

            // The active file table is always the same object as fileTable.
            activeFileTable = fileTable;

            // Opening comes after the adapter is set, because openDatabases asks it for the
            // database names.
            openDatabases();

            // The busy timeout is disabled on the three file-side stores; the config store keeps
            // its setting.
            fileTable.disableBusyTimeout();
            pluginTable.disableBusyTimeout();
            keyTable.disableBusyTimeout();

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Starts a transaction on the config store only; end it with commitTransaction or
     * rollbackTransaction.
     */
    public void beginTransaction() throws PluginDatabaseException {
        try {
            configTable.beginTransaction();
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Drops the config table and then the files table, swallowing any error.
     */
    public void clearTables() {
        try {
            configTable.dropTable( adapter.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG));
        } catch (Exception e) {
            // Ignored
        }
        // A separate try lets the files table be dropped even when dropping the config table
        // failed.
        try {
            activeFileTable.dropTable( adapter.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES));
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Calls enableAutoVacuum on the config store for the config id and on the active file store
     * for any other id; no table is dropped.
     */
    public void dropTable(PluginTableAdapter.TableId table) throws PluginDatabaseException {
        try {
            if(table == PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG) {
                configTable.enableAutoVacuum();
            } else  {
                activeFileTable.enableAutoVacuum();
            }
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Commits the transaction opened by beginTransaction on the config store.
     */
    public void commitTransaction() throws PluginDatabaseException {
        try {
            configTable.commit();
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Clears the files table through the active file store and ignores any failure.
     */
    public void clearFileTable() {
        try {
            activeFileTable.clearTable( adapter.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES));
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Write side of the cache path: the record goes through adapter.protectRecord and then
     * pluginContext.deleteFile with the given category before the caller saves it.
     */
    private void cacheRecord(Payload record, int category) throws PluginDatabaseException {

        try {

            if(cacheEnabled) {

                adapter.protectRecord(record);
                pluginContext.deleteFile(category, record);
            }

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Reads the raw bytes of a config value without the channel step, using the config table's
     * default index as category.
     */
    public byte[] getConfigBytes(FieldId id) throws PluginDatabaseException {

        // Config values are never cached
        try {
            return readTable( PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, id, false);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Returns the main file ids from the files table through the read-only handle, as an untyped
     * List.
     */
    public List listFiles() throws PluginDatabaseException {

        try {
            return keyTable.getMainFileIds(adapter.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES));
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Upgrades data version 1 to version 2 and returns true when the version is not 1 or the
     * upgrade succeeds; any failure, including reading the version, returns false. For example, a
     * stored version of 2 skips all work and returns true.
     */
    public boolean migrateDatabase() {

        // A fresh FormatV24 supplies the names, whatever format initialize chose.
        FormatV24 format = new FormatV24();
        try {

            // readConfigSize reads the version through the channel, so setPluginContext must
            // already have been called.
            if(readConfigSize(FieldId.kDbConfigDataVersion) == 1) {
                try {
                    String fileTableName = format.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);
                    String configDbname = format.getDatabaseName(PluginTableAdapter.DatabaseId.DB_PLUGIN_CONFIG);
                    // The file store's database file is attached to the config connection as
                    // filesDb so that one statement can copy rows across.
                    String fileTablePath = fileTable.getDatabasePath();

                    configTable.attachDatabase(fileTablePath, "filesDb");
                    configTable.beginTransaction();

                    // Each stored id is treated as hex and rewritten in place; for example "4142"
                    // becomes the bytes 0x41 0x42 before ByteUtils2 turns them into a string. A
                    // null result aborts the migration.
                    List<String> base64Ids = configTable.getRecordIds(fileTableName);
                    for (String base64Id : base64Ids) {

                        String oldFileName = hexToString(base64Id);
                        if(oldFileName == null) {
                            throw new StorageException("Error during base64 conversion from old file names");
                        }
                        configTable.updateId(configDbname, fileTableName, base64Id, oldFileName);
                    }

                    // Copies every row into the files database, adding val4 as 0 and mainfile
                    // equal to the row's id.
                    String migrationStatement = String.format("INSERT INTO filesDb.%s SELECT id, val0, val1, val2, val3, 0 AS val4, record, id AS mainfile FROM %s", fileTableName, fileTableName);
                    configTable.executeMigration(migrationStatement);

                    // The old table is dropped and the version set to 2 through configTable while
                    // the transaction is still open, before commit.
                    configTable.dropTable(fileTableName);
                    storeConfigIntSecure(FieldId.kDbConfigDataVersion,2);
                    configTable.commit();

                } catch (Exception e) {
                    // On any failure the transaction is ended and the error rethrown, which the
                    // outer catch turns into false.
                    configTable.endTransaction();
                    throw new StorageException("Error during conversion", e);
                } finally {
                    // filesDb is detached whether the migration succeeded or failed.
                    configTable.detachDatabase("filesDb");
                }
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Ends the open transaction on the file store; no keys are touched here.
     */
    public void clearKeys() throws PluginDatabaseException {

        try {
            fileTable.endTransaction();
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Ends the config store's transaction opened by beginTransaction.
     */
    public void rollbackTransaction() throws PluginDatabaseException {

        try {

            configTable.endTransaction();

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Reads a string value through the channel, with the adapter's file index as category, and
     * decodes it as UTF-8; this pairs with storeConfigString.
     */
    public String getConfigString(FieldId id) throws PluginDatabaseException {

        try {
            int subindex = adapter.getFileIndex(id);
            return fromUtf8Bytes(readTable( PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, id, cacheEnabled, subindex));
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Calls createBasicTable on the config store for the named table.
     */
    public void truncateTable(PluginTableAdapter.TableId table) throws PluginDatabaseException {

        try {
            configTable.createBasicTable(adapter.getTableName(table));
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Reads an int without the channel step; this pairs with storeConfigInt, not with
     * storeConfigIntSecure.
     */
    public int readConfigInt(FieldId id) throws PluginDatabaseException {

        // Config values are never cached
        try {
            return bytesToInt( readTable(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, id, false));
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Behaves the same as getConfigBytes and readConfigDirect.
     */
    public byte[] readConfigRaw(FieldId id) throws PluginDatabaseException {

        // Config values are never cached
        try {
            return readTable(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, id, false);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * removeFile only marks records; this calls purgeMarkedRecords on the same fileTable and files
     * table name.
     */
    public void clearFileIndex() throws PluginDatabaseException {

        try {
            String fileTableName = adapter.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);
            fileTable.purgeMarkedRecords(fileTableName);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Saves bytes without the channel step, using the config table's default index;
     * storeConfigDirect and storeConfigBytes behave the same.
     */
    public void storeConfig(FieldId id,byte[] data) throws PluginDatabaseException {
        try {
            PlainRecord record = adapter.createConfigRecord(id,data);
            writeTableDefault(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * The config id is checked on the config store and any other id on the active file store.
     */
    public boolean hasTable(PluginTableAdapter.TableId table) throws PluginDatabaseException {
        try {
            String tableName = adapter.getTableName(table);
            if(table == PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG) {
                return configTable.tableExists(tableName);
            }
            return activeFileTable.tableExists(tableName);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Commits the file store transaction opened by beginFileTransaction.
     */
    public void commitFileTransaction() throws PluginDatabaseException {
        try {
            fileTable.commit();
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Encodes the int with ByteUtils2 and saves it without the channel step; read it back with
     * readConfigInt.
     */
    public void storeConfigInt(FieldId id,int val) throws PluginDatabaseException {
        try {
            byte[] data = intToBytes(val);
            PlainRecord record = adapter.createConfigRecord(id, data);
            writeTableDefault(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Has no try block of its own because readTable already throws PluginDatabaseException.
     */
    public byte[] readConfigDirect(FieldId id) throws PluginDatabaseException {
        return readTable(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, id, false);
    }

    public void storeConfigDirect(FieldId id,byte[] data) throws PluginDatabaseException {
        try {
            PlainRecord record = adapter.createConfigRecord(id,data);
            writeTableDefault(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Returns the adapter's key for the field.
     */
    public String getFieldName(FieldId id) throws PluginDatabaseException {
        try {
            return adapter.getConfigKey(id);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Builds a counter-bearing file record, runs it through the cache path with category 11 and
     * saves it to pluginTable; storeFileInFileTable does the same against fileTable.
     */
    public void storeFile(long id, FileIdentifier fileId, FileIdentifier uniqueFileId, byte[] data) throws PluginDatabaseException {

        try {

            String tableName = adapter.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);
            ProtectedRecord record = adapter.createFileRecord(id,fileId,uniqueFileId,data);

            if(cacheEnabled) {
                cacheRecord(record,11);
            }
            pluginTable.saveRecord(tableName,record);

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Call after initialize: the adapter is used without a null check here, and this method has no
     * try block, so a missing adapter throws NullPointerException directly.
     */
    public void setPluginContext(SecureChannel context) {

        pluginContext = context;
        adapter.attachTable(context,activeFileTable);
    }

    /**
     * Calls createTable on the active file store.
     */
    public void clearTable(PluginTableAdapter.TableId table) throws PluginDatabaseException {

        try {
            activeFileTable.createTable(adapter.getTableName(table));
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Looks the record up through the read-only handle and unprotects it with category 11, the
     * value the file write paths use; returns null when nothing is found.
     */
    public ProtectedRecord getFileRecord(FileIdentifier fileId) throws PluginDatabaseException {

        try {

            String tableName = adapter.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);
            ProtectedRecord result = keyTable.getRecord(tableName,fileId);
            if(result != null) {

                if(cacheEnabled) {
                    encodeRecord(result, 11);
                }
                return result;

            } else {
                return null;
            }

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Calls createIndex on the active file store with the given table, id and hash.
     */
    public void insertRecord(PluginTableAdapter.TableId tableId, String id, String hash) throws PluginDatabaseException {

        try {
            String tableName = adapter.getTableName(tableId);
            activeFileTable.createIndex(tableName, id, hash);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Saves an int through the channel, using the adapter's plugin index as category; read it back
     * with readConfigSize.
     */
    public void storeConfigIntSecure(FieldId id,int value) throws PluginDatabaseException {
        try {
            int categoryIndex = adapter.getPluginIndex(id);
            byte[] data = intToBytes(value);
            PlainRecord record = adapter.createConfigRecord(id, data);
            writeTable(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, record, cacheEnabled, categoryIndex);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * A null value or an encoding failure is rethrown as StorageException.
     */
    private byte[] toUtf8Bytes(String value) throws StorageException {
        try {
            return value.getBytes("UTF-8");
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    private String fromUtf8Bytes(byte[] data) throws StorageException {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    /**
     * Reads an int through the channel with the plugin index as category, so it matches values
     * written by storeConfigIntSecure.
     */
    public int readConfigSize(FieldId id) throws PluginDatabaseException {
        try {
            int categoryIndex = adapter.getPluginIndex(id);
            return bytesToInt(readTable(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, id, cacheEnabled, categoryIndex));
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    public void storeConfigBytes(FieldId id,byte[] data) throws PluginDatabaseException {
        try {
            PlainRecord record = adapter.createConfigRecord(id,data);
            writeTableDefault(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Saves UTF-8 bytes through the channel, using the file index as category; read it back with
     * getConfigString.
     */
    public void storeConfigString(FieldId id,String value) throws PluginDatabaseException {
        try {
            int categoryIndex = adapter.getFileIndex(id);
            byte[] data = toUtf8Bytes(value);
            PlainRecord record = adapter.createConfigRecord(id, data);
            writeTable(PluginTableAdapter.TableId.TABLE_PLUGIN_CONFIG, record, cacheEnabled, categoryIndex);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Builds a record from file and main ids without a counter, passes it through the cache path
     * and calls insertRecord on fileTable rather than saveRecord.
     */
    public void storeFileRecord(FileIdentifier fileId, FileIdentifier mainId, byte[] data) throws PluginDatabaseException {

        try {

            String tableName = adapter.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);
            ProtectedRecord record = adapter.createRecord(fileId, mainId, data);

            if(cacheEnabled) {
                cacheRecord(record, 11);
            }

            fileTable.insertRecord(tableName,record);

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    public void storeFileInFileTable(long id, FileIdentifier fileId, FileIdentifier uniqueFileId, byte[] data) throws PluginDatabaseException {

        try {

            String tableName = adapter.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);
            ProtectedRecord record = adapter.createFileRecord(id,fileId,uniqueFileId,data);

            if(cacheEnabled) {
                cacheRecord(record,11);
            }
            fileTable.saveRecord(tableName,record);

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Only marks the file's records as deleted; clearFileIndex purges them.
     */
    public void removeFile(FileIdentifier fileId) throws PluginDatabaseException {

        try {
            String tableName = adapter.getTableName(PluginTableAdapter.TableId.TABLE_PLUGIN_FILES);
            fileTable.markRecordsDeleted(tableName, fileId);
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    public void beginFileTransaction() throws PluginDatabaseException {
        try {
            fileTable.beginTransaction();
        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Every config write ends here: the optional cache step runs first, then configTable saves the
     * record under the adapter's table name.
     */
    private void writeTable(PluginTableAdapter.TableId tableType, PlainRecord record, boolean cache, int category) throws PluginDatabaseException {

        try {

            String name = adapter.getTableName(tableType);
            if(cache) {
                cacheRecord(record, category);
            }
            configTable.saveRecord(name, record);

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Uses the table's default index as category; with cache false, as in every caller, the
     * category goes unused.
     */
    private void writeTableDefault(PluginTableAdapter.TableId tableType, PlainRecord record, boolean cache) throws PluginDatabaseException {
        int category = adapter.getTableIndex(tableType);
        writeTable(tableType, record, cache, category);
    }

    /**
     * Every config read ends here and returns the record's footer bytes. If the store returns null
     * for a missing record, calling getFooter on it throws, so the caller receives a
     * PluginDatabaseException rather than null.
     */
    private byte[] readTable(PluginTableAdapter.TableId tableType,
                             FieldId fieldId,
                             boolean cache,
                             int subindex) throws PluginDatabaseException {

        try {

            PlainRecord record = null;
            String name = adapter.getTableName(tableType);

            // Secure mode looks up by the adapter's key name, and the other mode by its integer
            // config index.
            if(secureMode) {
                String id = adapter.getKeyName(fieldId);
                record = configTable.getRecordBlob(name, id);
            } else {
                int recordIndex = adapter.getConfigIndex(fieldId);
                record = configTable.getEntry(name, recordIndex);
            }

            // The cache flag picks the channel path, and encodeRecord checks cacheEnabled as well
            // before using the channel.
            if (cache) {
				return encodeRecord( record, subindex );
            } else {
                return record.getFooter();
            }

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    /**
     * Uses the table's default index as the category.
     */
    private byte[] readTable(PluginTableAdapter.TableId tableType,
                             FieldId fieldId,
                             boolean cache) throws PluginDatabaseException {
        return readTable(tableType, fieldId, cache, adapter.getTableIndex(tableType) );
    }

    /**
     * Read side of the cache path: the record goes through pluginContext.setFile and then
     * adapter.unprotectRecord before its footer is returned.
     */
    private byte[] encodeRecord(Payload record, int category) throws PluginDatabaseException {

        try {

            if(cacheEnabled) {
                pluginContext.setFile(category, record);
                adapter.unprotectRecord(record);
                return record.getFooter();
            } else {
                return record.getFooter();
            }

        } catch (Exception e) {
            throw new PluginDatabaseException(e);
        }
    }

    private byte[] intToBytes(int value) throws StorageException {
        try {
            return ByteUtils2.intToBytes(value);
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    /**
     * Any failure in ByteUtils2, such as unsuitable input, is rethrown as StorageException.
     */
    private int bytesToInt(byte[] data) throws StorageException {
        try {
            return ByteUtils2.bytesToInt(data);
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    // Decodes a hex string into bytes and converts them to a string; null on failure
    private String hexToString(String base64) {

        try {

            // An odd-length input makes charAt(i+1) throw on the last pair, so the method returns
            // null.
            int len = base64.length();
            byte[] data = new byte[len / 2];
            // Each pair of characters becomes one byte, the high nibble from the first character.
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(base64.charAt(i), 16) << 4)
                        + Character.digit(base64.charAt(i+1), 16));
            }

            return ByteUtils2.bytesToString(data);

        } catch(Exception e) {
            return null;
        }
    }

}
