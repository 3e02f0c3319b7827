/*
 * Sets up and serves an encrypted local record store for the SDK. initialize opens a
 * StorageManager and picks a security category, from storage or a fallback. It builds a matching
 * CryptoSession, installs it as the database cipher provider, then creates or unlocks each table's
 * secrets and checks each stored magic word against its expected value. Category NONE takes the
 * plain path (registration, BLE, device-info, cert and other tables); any other category takes the
 * protected path (SDK config, files, LC messages). A table's secrets are always handled before its
 * defaults are stored. After setup, the public accessors delegate straight to the database, so
 * initialize must run first.
 */
package com.telmerex.mobile.sdk.records;

import android.content.Context;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.crypto.CryptoException;
import com.telmerex.mobile.sdk.crypto.CryptoSession;
import com.telmerex.mobile.sdk.types.DeviceInfo;
import com.telmerex.mobile.sdk.file.LcMessage;
import com.telmerex.mobile.sdk.file.OsType;
import com.telmerex.mobile.sdk.file.PushProvider;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.keystore.KeyStoreCipher;
import com.telmerex.mobile.sdk.keystore.NoneKeyStore;
import com.telmerex.mobile.sdk.keystore.ProtectedKeyStore;
import com.telmerex.mobile.sdk.model2.KeystoreUsage;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.storage.CertificateStore.Table;
import com.telmerex.mobile.sdk.storage.DataField;
import com.telmerex.mobile.sdk.storage.ReaderException;
import com.telmerex.mobile.sdk.storage.StorageManager;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SdkManager {

    /**
     * Host SDK: supplies device details through getLastCommand when defaults are seeded, and is
     * told to release its plugin when the first key store setup fails.
     */
    private final SdkCore sdkHost;
    /**
     * Category in effect, NONE until initialize assigns it. The default writers copy it into SDK
     * config, so it must be set before ensureDatabaseReady runs.
     */
    private SecurityCategory2 protectionLevel;
    /**
     * Created in initialize; every accessor assumes it is non-null.
     */
    private StorageManager database;
    /**
     * Set by initKeyStore. Its locked and authenticated flags decide which branch readTableSecrets
     * and writeTableSecrets take.
     */
    private CryptoSession keyStore;
    private final Context context;

    /**
     * Only keeps references; no storage or key store work happens until initialize.
     */
    public SdkManager(Context context, SdkCore host) {
        this.context = context;
        this.sdkHost = host;
        this.protectionLevel = SecurityCategory2.NONE;
    }

    // Each table is created and seeded when missing, otherwise its secrets are loaded
    private boolean initProtectedTables() throws RecordException {
        // Used for every category except NONE. A table missing its entry has its primary table
        // cleared before new secrets and defaults go in, so seeding starts from an empty table.
        if (!database.hasEntry(Table.TABLE_SDK_CONFIG)) {
            database.clearPrimaryTable(Table.TABLE_SDK_CONFIG);
            writeTableSecrets(Table.TABLE_SDK_CONFIG);
            setTableDefaults(Table.TABLE_SDK_CONFIG);
        } else {
            readTableSecrets(Table.TABLE_SDK_CONFIG);
        }

        if (!database.hasEntry(Table.TABLE_FILES)) {
            database.clearPrimaryTable(Table.TABLE_FILES);
            writeTableSecrets(Table.TABLE_FILES);
            setTableDefaults(Table.TABLE_FILES);
        } else {
            readTableSecrets(Table.TABLE_FILES);
        }

        if (!database.hasEntry(Table.TABLE_LC_MESSAGES)) {
            // The LC messages table is reset with syncLcStore and clearTable rather than
            // clearPrimaryTable.
            database.syncLcStore();
            database.clearTable(Table.TABLE_LC_MESSAGES);
            // Any exception from this update is swallowed, so a failure here never stops the
            // table's secrets and defaults from being written.
            try {
                database.updateEntry(Table.TABLE_LC_MESSAGES, "index0", "val2");
            } catch (Exception e) {
            }
            writeTableSecrets(Table.TABLE_LC_MESSAGES);
            setTableDefaults(Table.TABLE_LC_MESSAGES);
        } else {
            readTableSecrets(Table.TABLE_LC_MESSAGES);
        }

        // The result goes back to initializeDatabase; false there makes ensureDatabaseReady wipe
        // and retry.
        return verifyMagicWords();
    }

    /**
     * Table setup for category NONE. It creates and seeds only registration, files and LC
     * messages, and loads secrets for every other table it touches. Version fields are filled in
     * and upgraded last.
     */
    private boolean initPlainTables() throws RecordException {
        // SDK config secrets are only read here, never created. If reading fails, the
        // RecordException reaches initializeDatabase, which resets the primary store and reports
        // failure.
        readTableSecrets(Table.TABLE_SDK_CONFIG);
        if (!database.hasEntry(Table.TABLE_REGISTRATION)) {
            database.clearPrimaryTable(Table.TABLE_REGISTRATION);
            writeTableSecrets(Table.TABLE_REGISTRATION);
            // On this path, fresh secrets are read back into the key store straight after writing,
            // before writeTableDefaults stores anything.
            readTableSecrets(Table.TABLE_REGISTRATION);
            writeTableDefaults(Table.TABLE_REGISTRATION);
        } else {
            readTableSecrets(Table.TABLE_REGISTRATION);
        }

        if (!database.hasEntry(Table.TABLE_FILES)) {
            database.clearPrimaryTable(Table.TABLE_FILES);
            writeTableSecrets(Table.TABLE_FILES);
            readTableSecrets(Table.TABLE_FILES);
            writeTableDefaults(Table.TABLE_FILES);
        } else {
            readTableSecrets(Table.TABLE_FILES);
        }

        // These three tables only ever have secrets loaded on this path. writeTableSecrets has no
        // case for them and would throw.
        readTableSecrets(Table.TABLE_BLE_CONFIG);
        readTableSecrets(Table.TABLE_DEVICE_INFO);
        readTableSecrets(Table.TABLE_CERT_DATA);

        if (!database.hasEntry(Table.TABLE_LC_MESSAGES)) {
            database.syncLcStore();
            database.clearTable(Table.TABLE_LC_MESSAGES);
            writeTableSecrets(Table.TABLE_LC_MESSAGES);
            readTableSecrets(Table.TABLE_LC_MESSAGES);
            try {
                database.updateEntry(Table.TABLE_LC_MESSAGES, "index0", "val2");
            } catch (Exception e) {
            }
            writeTableDefaults(Table.TABLE_LC_MESSAGES);
        } else {
            readTableSecrets(Table.TABLE_LC_MESSAGES);
        }

        // Any of the seven magic word mismatches stops setup before the version fields are
        // touched.
        if (!verifyRegistrationMagicWords()) {
            return false;
        }

        // A load that throws is treated as an absent field, and version 1 is stored in its place.
        try {
            database.loadConfigInt(DataField.kCertDataVersion);
        } catch (Exception e) {
            database.storeConfigInt(DataField.kCertDataVersion, 1);
        }

        try {
            database.loadConfigInt(DataField.kDeviceInfoDataVersion);
        } catch (Exception e) {
            database.storeConfigInt(DataField.kDeviceInfoDataVersion, 1);
        }

        // Upgrade device info data from version 1 to 2
        if (database.loadConfigInt(DataField.kDeviceInfoDataVersion) == 1) {
            // OS type is reset first and the version bumped after, so the step runs once. For
            // example, a missing device-info version is stored as 1 above, upgraded here to 2, and
            // skipped on the next initialize.
            setDeviceType(OsType.UNKNOWN);
            database.storeConfigInt(DataField.kDeviceInfoDataVersion, 2);
        }

        return true;
    }

    /**
     * NONE gives NoneKeyStore; NO_PROTECTION and SW_PROTECTION give ProtectedKeyStore;
     * OS_PROTECTION and HW_PROTECTION give KeyStoreCipher. Every other value, UNKNOWN included,
     * throws CryptoException. The store is authenticated for core usage before it is returned.
     */
    private CryptoSession createKeyStore(SecurityCategory2 category) throws CryptoException {
        CryptoSession store;

        switch (category) {
            case NONE:
                store = new NoneKeyStore();
                break;
            case NO_PROTECTION:
            case SW_PROTECTION:
                store = new ProtectedKeyStore();
                break;
            case OS_PROTECTION:
            case HW_PROTECTION:
                store = new KeyStoreCipher();
                break;
            default:
                throw new CryptoException("Unable to init keystore");
        }

        store.authenticate(category, KeystoreUsage.CORE);
        return store;
    }

    /**
     * Turns a CryptoException into a RecordException with GENERAL_ERROR. The database cipher
     * provider is set only after the key store was built without error.
     */
    private void initKeyStore(SecurityCategory2 category) throws RecordException {
        try {
            keyStore = createKeyStore(category);
        } catch (CryptoException e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to init keystore");
            throw new RecordException(status);
        }
        database.setCipherProvider(keyStore);
    }

    /**
     * Fallback category, taken from a fresh NoneKeyStore's key info. initialize uses it only when
     * no SDK config is stored.
     */
    private SecurityCategory2 defaultProtectionLevel() {
        NoneKeyStore store = new NoneKeyStore();
        return store.getKeyInfo();
    }

    /**
     * Order matters. The storage comes first, then the category, then the key store, then the
     * tables, then the cert slots. Each step depends on the state left by the one before.
     */
    public void initialize() throws RecordException {
        database = new StorageManager(context);
        database.initialize();

        // Whether an SDK config already exists drives both secure mode and which fallback category
        // is chosen.
        boolean storedConfig = database.hasSdkConfig();
        database.setSecureMode(storedConfig);

        boolean keyAvailable = false;
        boolean categoryLoaded;
        SecurityCategory2 category;

        try {
            category = readProtectionLevel();
            categoryLoaded = true;
        } catch (Exception e) {
            // With stored config present but its category unreadable, the fallback is NONE; with
            // no config, it is defaultProtectionLevel.
            category = storedConfig ? SecurityCategory2.NONE : defaultProtectionLevel();
            categoryLoaded = false;
        }

        try {
            initKeyStore(category);
            // True only when the category came from storage and its key store built; any other
            // outcome makes the category get written back below.
            keyAvailable = categoryLoaded;
        } catch (Exception e) {
            // Key store unusable: wipe stored data and start over with a fresh category
            commitTransaction();
            sdkHost.releasePlugin();
            category = storedConfig ? SecurityCategory2.NONE : defaultProtectionLevel();
            // This second attempt is not guarded, so a failure here leaves initialize with a
            // RecordException. keyAvailable stays false.
            initKeyStore(category);
        }

        if (category == SecurityCategory2.NONE) {
            // For NONE, SDK config and registration secrets are loaded before the tables are set
            // up; initPlainTables reads SDK config again itself.
            readTableSecrets(Table.TABLE_SDK_CONFIG);
            readTableSecrets(Table.TABLE_REGISTRATION);
        }

        // Assigned before ensureDatabaseReady because the default writers store protectionLevel
        // into SDK config.
        protectionLevel = category;
        ensureDatabaseReady(category);
        if (!keyAvailable) {
            database.setCurrentSecurityCategory(category);
        }
        // Runs only once the database is ready, since it reads and writes cert slots through the
        // installed cipher.
        refreshCertificateSlots();
    }

    /**
     * Returns the LC message count from storage.
     */
    public int getDatabaseVersion() throws ReaderException {
        return database.getLcMessageCount();
    }

    /**
     * Stored through setMobileInstanceId, the same field getServerUrl reads.
     */
    public void setSerialNumber(String serialNumber) throws ReaderException {
        database.setMobileInstanceId(serialNumber);
    }

    /**
     * Makes at most two attempts. Between them, every table is wiped so the second attempt
     * rebuilds from scratch. A second false result becomes a RecordException.
     */
    public void ensureDatabaseReady(SecurityCategory2 category) throws RecordException {
        if (!initializeDatabase(category)) {
            commitTransaction();
            if (!initializeDatabase(category)) {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to init database");
                throw new RecordException(status);
            }
        }
    }

    public void closeDatabase() {
        database.clearTablesQuietly();
    }

    public void setAppName(String appName) throws ReaderException {
        // Stored as the push token, which getAppVersion returns.
        database.setPushToken(appName);
    }

    public void setDeviceSerial(String serial) throws ReaderException {
        // Stored as the phone model, which getSerialNumber returns.
        database.setPhoneModel(serial);
    }

    public void setDeviceModel(String model) throws ReaderException {
        // Stored as the OS version, which getLicenseKey returns.
        database.setOsVersion(model);
    }

    /**
     * Seeding for the protected path. SDK config here also receives the registration, device-info
     * and cert slot values that the plain path keeps in separate tables. Every failure, including
     * the default case and device-info errors, is caught below and rethrown as "Unable to set
     * default values" without its cause.
     */
    private void setTableDefaults(Table table) throws RecordException {
        try {
            switch (table) {
                case TABLE_SDK_CONFIG:
                    // The expected magic word is copied into stored config, so verifyMagicWords
                    // compares matching values on later starts.
                    database.storeConfigString(DataField.kSdkConfigDataMagicWord,
                            database.readString(DataField.kSdkConfigDataMagicWord));
                    database.storeConfigInt(DataField.kSdkConfigDataVersion, 1);
                    database.setCurrentSecurityCategory(protectionLevel);
                    setTrusted(false);
                    setSerialNumber("NOT SET");
                    setExpiryTime(-1);
                    setLicenseKey("AAAAAAAAAAA=");
                    setLastSyncTime(0);
                    setSessionInfo(Defaults.defaultState);
                    setAppName("");
                    setDeviceType(Defaults.defaultMode);
                    DeviceInfo info;
                    try {
                        info = sdkHost.getLastCommand();
                    } catch (SdkDetailedException e) {
                        SdkStatus2 status = ErrorFactory.createWithCause(ErrorCode.GENERAL_ERROR,
                                "Error fetching device infos", e);
                        throw new RecordException(status);
                    }
                    setAppKey(info.getManufacturer());
                    setDeviceSerial(info.getSerialNumber());
                    setDeviceModel(info.getModel());
                    setAppVersion(info.getOsVersion());
                    // The device type set from Defaults above is overwritten with the host's OS
                    // type, which is the value that remains.
                    setDeviceType(info.getOsType());

                    // Each of the six cert slots is seeded from the matching readPlainText value.
                    database.storeCertData(DataField.kCertSlot1,
                            database.readPlainText(DataField.kCertSlot1));
                    database.storeCertData(DataField.kCertSlot2,
                            database.readPlainText(DataField.kCertSlot2));
                    database.storeCertData(DataField.kCertSlot3,
                            database.readPlainText(DataField.kCertSlot3));
                    database.storeCertData(DataField.kCertSlot4,
                            database.readPlainText(DataField.kCertSlot4));
                    database.storeCertData(DataField.kCertSlot5,
                            database.readPlainText(DataField.kCertSlot5));
                    database.storeCertData(DataField.kCertSlot6,
                            database.readPlainText(DataField.kCertSlot6));
                    return;
                case TABLE_FILES:
                    database.storeConfigString(DataField.kFileDataMagicWord,
                            database.readString(DataField.kFileDataMagicWord));
                    database.storeConfigInt(DataField.kFileDataVersion, 1);
                    return;
                case TABLE_LC_MESSAGES:
                    database.storeConfigString(DataField.kLcMessageDataMagicWord,
                            database.readString(DataField.kLcMessageDataMagicWord));
                    database.storeConfigInt(DataField.kLcMessageDataVersion, 1);
                    return;
                default:
                    SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                    throw new RecordException(status);
            }
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to set default values");
            throw new RecordException(status);
        }
    }

    /**
     * Plain path counterpart of setTableDefaults, with one case per table. It has the same
     * catch-all that replaces any inner error with "Unable to set default values".
     */
    private void writeTableDefaults(Table table) throws RecordException {
        try {
            switch (table) {
                case TABLE_SDK_CONFIG:
                    database.storeConfigString(DataField.kSdkConfigDataMagicWord,
                            database.readString(DataField.kSdkConfigDataMagicWord));
                    database.storeConfigInt(DataField.kSdkConfigDataVersion, 1);
                    database.setCurrentSecurityCategory(protectionLevel);
                    return;
                case TABLE_REGISTRATION:
                    database.storeConfigString(DataField.kRegistrationDataMagicWord,
                            database.readString(DataField.kRegistrationDataMagicWord));
                    database.storeConfigInt(DataField.kRegistrationDataVersion, 1);
                    setTrusted(false);
                    setSerialNumber("NOT SET");
                    setExpiryTime(-1);
                    setLicenseKey("AAAAAAAAAAA=");
                    setLastSyncTime(0);
                    return;
                case TABLE_FILES:
                    database.storeConfigString(DataField.kFileDataMagicWord,
                            database.readString(DataField.kFileDataMagicWord));
                    database.storeConfigInt(DataField.kFileDataVersion, 1);
                    return;
                case TABLE_LC_MESSAGES:
                    database.storeConfigString(DataField.kLcMessageDataMagicWord,
                            database.readString(DataField.kLcMessageDataMagicWord));
                    database.storeConfigInt(DataField.kLcMessageDataVersion, 1);
                    return;
                case TABLE_BLE_CONFIG:
                    database.storeConfigString(DataField.kBleConfigDataMagicWord,
                            database.readString(DataField.kBleConfigDataMagicWord));
                    database.storeConfigInt(DataField.kBleConfigDataVersion, 1);
                    return;
                case TABLE_DEVICE_INFO:
                    database.storeConfigString(DataField.kDeviceInfoDataMagicWord,
                            database.readString(DataField.kDeviceInfoDataMagicWord));
                    // Written as 2 directly, the version the upgrade step in initPlainTables
                    // targets, so a table seeded here skips that step.
                    database.storeConfigInt(DataField.kDeviceInfoDataVersion, 2);

                    setSessionInfo(Defaults.defaultState);
                    setAppName("");
                    setDeviceType(Defaults.defaultMode);
                    DeviceInfo info;
                    try {
                        info = sdkHost.getLastCommand();
                    } catch (SdkDetailedException e) {
                        SdkStatus2 status = ErrorFactory.createWithCause(ErrorCode.GENERAL_ERROR,
                                "Error fetching device infos", e);
                        throw new RecordException(status);
                    }
                    setAppKey(info.getManufacturer());
                    setDeviceSerial(info.getSerialNumber());
                    setDeviceModel(info.getModel());
                    setAppVersion(info.getOsVersion());
                    setDeviceType(info.getOsType());
                    return;
                case TABLE_CERT_DATA:
                    database.storeConfigString(DataField.kCertDataMagicWord,
                            database.readString(DataField.kCertDataMagicWord));
                    database.storeConfigInt(DataField.kCertDataVersion, 1);

                    database.storeCertData(DataField.kCertSlot1,
                            database.readPlainText(DataField.kCertSlot1));
                    database.storeCertData(DataField.kCertSlot2,
                            database.readPlainText(DataField.kCertSlot2));
                    database.storeCertData(DataField.kCertSlot3,
                            database.readPlainText(DataField.kCertSlot3));
                    database.storeCertData(DataField.kCertSlot4,
                            database.readPlainText(DataField.kCertSlot4));
                    database.storeCertData(DataField.kCertSlot5,
                            database.readPlainText(DataField.kCertSlot5));
                    database.storeCertData(DataField.kCertSlot6,
                            database.readPlainText(DataField.kCertSlot6));
                    return;
                default:
                    SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                    throw new RecordException(status);
            }
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to set default values");
            throw new RecordException(status);
        }
    }

    /**
     * Stored as the registered flag, which isActivated returns.
     */
    public void setTrusted(boolean trusted) throws ReaderException {
        database.setRegistered(trusted);
    }

    /**
     * Creates new secrets for SDK config (id 1), registration (2), files (3) or LC messages (7);
     * any other table throws. Each failure, including that one, is wrapped with its cause in a
     * RecordException.
     */
    private void writeTableSecrets(Table table) throws RecordException {
        try {
            DataField ivField;
            DataField keyField;
            DataField recordVersionField;
            DataField recordKeyField;
            int tableId;

            switch (table) {
                case TABLE_LC_MESSAGES:
                    tableId = 7;
                    ivField = DataField.kLcMessageDataIv;
                    keyField = DataField.kLcMessageDataKey;
                    recordVersionField = DataField.kLcMessageDataKeyVersion;
                    recordKeyField = DataField.kLcMessageDataTableSecret;
                    break;
                case TABLE_REGISTRATION:
                    tableId = 2;
                    ivField = DataField.kRegistrationDataIv;
                    keyField = DataField.kRegistrationDataKey;
                    recordVersionField = DataField.kRegistrationDataKeyVersion;
                    recordKeyField = DataField.kRegistrationDataTableSecret;
                    break;
                case TABLE_FILES:
                    tableId = 3;
                    ivField = DataField.kFileDataIv;
                    keyField = DataField.kFileDataKey;
                    recordVersionField = DataField.kFileDataKeyVersion;
                    recordKeyField = DataField.kFileDataTableSecret;
                    break;
                case TABLE_SDK_CONFIG:
                    tableId = 1;
                    ivField = DataField.kSdkConfigDataIv;
                    keyField = DataField.kSdkConfigDataKey;
                    recordVersionField = DataField.kSdkConfigDataKeyVersion;
                    recordKeyField = DataField.kSdkConfigDataTableSecret;
                    break;
                default:
                    SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                    throw new RecordException(status);
            }

            // The key store challenge becomes the table IV. It is stored raw before any key work,
            // so readTableSecrets can load it from the same field.
            byte[] iv = keyStore.getChallenge();
            database.storeRawBytes(ivField, iv);
            // Unlocked: a key is generated and stored in plain form with key version 1. Locked:
            // the record secret comes from decryptRecord and no key is stored.
            if (!keyStore.isLocked()) {
                byte[] key = keyStore.generateKey();
                database.storeConfigBytesPlain(keyField, key);
                database.storeConfigIntPlain(recordVersionField, 1);
                // An authenticated store gets no encrypted record secret. readTableSecrets matches
                // this by passing an empty array in that case.
                if (!keyStore.isAuthenticated()) {
                    byte[] challenge = keyStore.encryptRecord(tableId, iv, key);
                    database.storeConfigBytes(recordKeyField, challenge);
                }
            } else {
                byte[] challenge = keyStore.decryptRecord(tableId, iv);
                database.storeConfigBytes(recordKeyField, challenge);
            }
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.createWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new RecordException(status, e);
        }
    }

    /**
     * Stored as the device id, which getDeviceName returns.
     */
    public void setLicenseKey(String licenseKey) throws ReaderException {
        database.setDeviceId(licenseKey);
    }

    public void setSessionInfo(PushProvider pushType) throws ReaderException {
        database.setPushType(pushType);
    }

    public void setActivationState(RfInterfaces interfaces) throws ReaderException {
        database.setCapabilities(interfaces);
    }

    public void setDeviceType(OsType deviceType) throws ReaderException {
        database.setOsType(deviceType);
    }

    public void setCredentials(SdkFile file) throws ReaderException {
        // Delegates to replaceFiles; updateCredentials below uses storeFile instead.
        database.replaceFiles(file);
    }

    public void updateCredentials(SdkFile file) throws ReaderException {
        database.storeFile(file);
    }

    public void setServerConfig(LcMessage serverConfigData) throws ReaderException {
        database.replaceLcMessages(serverConfigData);
    }

    public int readIntSetting(int count) throws ReaderException {
        // Returns the result of trimLcMessages for the given count.
        return database.trimLcMessages(count);
    }

    public void setLastSyncTime(long lastSyncTime) throws ReaderException {
        // Stored as the metadata version, which getExpiryTime returns and initializeDatabase
        // defaults to 1.
        database.setMetadataVersion(lastSyncTime);
    }

    /**
     * Loads a table's secrets into the key store for all seven tables, ids 1 to 7. It must mirror
     * writeTableSecrets: same IV field, same authenticated and locked branches. Otherwise, stored
     * data would not match what the key store expects.
     */
    private void readTableSecrets(Table table) throws RecordException {
        try {
            DataField ivField;
            DataField keyField;
            DataField recordKeyField;
            int tableId;

            switch (table) {
                case TABLE_LC_MESSAGES:
                    tableId = 7;
                    ivField = DataField.kLcMessageDataIv;
                    keyField = DataField.kLcMessageDataKey;
                    recordKeyField = DataField.kLcMessageDataTableSecret;
                    break;
                case TABLE_REGISTRATION:
                    tableId = 2;
                    ivField = DataField.kRegistrationDataIv;
                    keyField = DataField.kRegistrationDataKey;
                    recordKeyField = DataField.kRegistrationDataTableSecret;
                    break;
                case TABLE_FILES:
                    tableId = 3;
                    ivField = DataField.kFileDataIv;
                    keyField = DataField.kFileDataKey;
                    recordKeyField = DataField.kFileDataTableSecret;
                    break;
                case TABLE_BLE_CONFIG:
                    tableId = 5;
                    ivField = DataField.kBleConfigDataIv;
                    keyField = DataField.kBleConfigDataKey;
                    recordKeyField = DataField.kBleConfigDataTableSecret;
                    break;
                case TABLE_DEVICE_INFO:
                    tableId = 6;
                    ivField = DataField.kDeviceInfoDataIv;
                    keyField = DataField.kDeviceInfoDataKey;
                    recordKeyField = DataField.kDeviceInfoDataTableSecret;
                    break;
                case TABLE_CERT_DATA:
                    tableId = 4;
                    ivField = DataField.kCertDataIv;
                    keyField = DataField.kCertDataKey;
                    recordKeyField = DataField.kCertDataTableSecret;
                    break;
                case TABLE_SDK_CONFIG:
                    tableId = 1;
                    ivField = DataField.kSdkConfigDataIv;
                    keyField = DataField.kSdkConfigDataKey;
                    recordKeyField = DataField.kSdkConfigDataTableSecret;
                    break;
                default:
                    SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                    throw new RecordException(status);
            }

            byte[] iv = database.loadConfigBytes(ivField);
            // Authenticated stores take an empty record secret instead of reading one.
            byte[] challenge = keyStore.isAuthenticated() ?
                    new byte[0] :
                    database.readBytes(recordKeyField);
            // Unlocked stores get the plain key through writeRecord; locked ones get updateRecord
            // without a key.
            if (!keyStore.isLocked()) {
                byte[] key = database.loadConfigBytesChecked(keyField);
                keyStore.writeRecord(tableId, challenge, iv, key);
            } else {
                keyStore.updateRecord(tableId, challenge, iv);
            }
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.createWithCause(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new RecordException(status, e);
        }
    }

    /**
     * Checks the three protected-path tables in order and returns false at the first mismatch. A
     * read error propagates to initializeDatabase, which treats it as failure.
     */
    private boolean verifyMagicWords() throws ReaderException {
        if (!database.loadConfigString(DataField.kSdkConfigDataMagicWord)
                .equals(database.readString(DataField.kSdkConfigDataMagicWord))) {
            return false;
        }

        if (!database.loadConfigString(DataField.kFileDataMagicWord)
                .equals(database.readString(DataField.kFileDataMagicWord))) {
            return false;
        }

        if (!database.loadConfigString(DataField.kLcMessageDataMagicWord)
                .equals(database.readString(DataField.kLcMessageDataMagicWord))) {
            return false;
        }

        return true;
    }

    // Rewrites each certificate slot whose stored value differs from the bundled one
    private void refreshCertificateSlots() {
        // Each slot is read and compared on its own, with errors swallowed per slot. One
        // unreadable slot never stops the others or makes initialize fail.
        String cert1 = "";
        String cert2 = "";
        String cert3 = "";
        String cert4 = "";
        String cert5 = "";
        String cert6 = "";

        try {
            cert1 = database.getCertData(DataField.kCertSlot1);
        } catch (Exception ignored) {
        }
        try {
            cert2 = database.getCertData(DataField.kCertSlot2);
        } catch (Exception ignored) {
        }
        try {
            cert3 = database.getCertData(DataField.kCertSlot3);
        } catch (Exception ignored) {
        }
        try {
            cert4 = database.getCertData(DataField.kCertSlot4);
        } catch (Exception ignored) {
        }
        try {
            cert5 = database.getCertData(DataField.kCertSlot5);
        } catch (Exception ignored) {
        }
        try {
            cert6 = database.getCertData(DataField.kCertSlot6);
        } catch (Exception ignored) {
        }

        try {
            String fallback1 = database.readPlainText(DataField.kCertSlot1);
            // Stores only when the values differ, so unchanged slots are not rewritten on every
            // start.
            if (!cert1.equals(fallback1)) {
                database.storeCertData(DataField.kCertSlot1, fallback1);
            }
        } catch (Exception ignored) {
        }

        try {
            String fallback2 = database.readPlainText(DataField.kCertSlot2);
            if (!cert2.equals(fallback2)) {
                database.storeCertData(DataField.kCertSlot2, fallback2);
            }
        } catch (Exception ignored) {
        }

        try {
            String fallback3 = database.readPlainText(DataField.kCertSlot3);
            if (!cert3.equals(fallback3)) {
                database.storeCertData(DataField.kCertSlot3, fallback3);
            }
        } catch (Exception ignored) {
        }

        try {
            String fallback4 = database.readPlainText(DataField.kCertSlot4);
            if (!cert4.equals(fallback4)) {
                database.storeCertData(DataField.kCertSlot4, fallback4);
            }
        } catch (Exception ignored) {
        }

        try {
            String fallback5 = database.readPlainText(DataField.kCertSlot5);
            if (!cert5.equals(fallback5)) {
                database.storeCertData(DataField.kCertSlot5, fallback5);
            }
        } catch (Exception ignored) {
        }

        try {
            String fallback6 = database.readPlainText(DataField.kCertSlot6);
            if (!cert6.equals(fallback6)) {
                database.storeCertData(DataField.kCertSlot6, fallback6);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks all seven plain-path tables in order; the first mismatch returns false and later ones
     * are not read.
     */
    private boolean verifyRegistrationMagicWords() throws ReaderException {
        if (!database.loadConfigString(DataField.kSdkConfigDataMagicWord)
                .equals(database.readString(DataField.kSdkConfigDataMagicWord))) {
            return false;
        }

        if (!database.loadConfigString(DataField.kRegistrationDataMagicWord)
                .equals(database.readString(DataField.kRegistrationDataMagicWord))) {
            return false;
        }

        if (!database.loadConfigString(DataField.kFileDataMagicWord)
                .equals(database.readString(DataField.kFileDataMagicWord))) {
            return false;
        }

        if (!database.loadConfigString(DataField.kBleConfigDataMagicWord)
                .equals(database.readString(DataField.kBleConfigDataMagicWord))) {
            return false;
        }

        if (!database.loadConfigString(DataField.kDeviceInfoDataMagicWord)
                .equals(database.readString(DataField.kDeviceInfoDataMagicWord))) {
            return false;
        }

        if (!database.loadConfigString(DataField.kCertDataMagicWord)
                .equals(database.readString(DataField.kCertDataMagicWord))) {
            return false;
        }

        return database.loadConfigString(DataField.kLcMessageDataMagicWord)
                .equals(database.readString(DataField.kLcMessageDataMagicWord));
    }

    /**
     * Clears every table. Both initialize and ensureDatabaseReady use it to start over after a
     * failure.
     */
    private void commitTransaction() {
        database.clearAllTables();
    }

    public void setAppKey(String appKey) throws ReaderException {
        // Stored as the phone vendor, which getAppId returns.
        database.setPhoneVendor(appKey);
    }

    public void setProtectionLevel(SecurityCategory2 category) throws ReaderException {
        // Stored as the device-info category, which readCachedProtectionLevel returns.
        database.setDeviceInfoCategory(category);
    }

    public JSONArray getFileRecords() throws ReaderException {
        // Returns the LC messages as a JSON array.
        return database.getLcMessages();
    }

    public void setAppVersion(String appVersion) throws ReaderException {
        // Stored as the SDK version, which getRegistrationCode returns.
        database.setSdkVersion(appVersion);
    }

    public ArrayList getPendingRecords() throws ReaderException {
        // Returns the raw list from listFiles.
        return database.listFiles();
    }

    /**
     * Builds the array in slot order 1 through 6. Unlike refreshCertificateSlots, a failed slot
     * read throws here instead of being skipped.
     */
    public Certificate[] getCertificates() throws ReaderException {
        List<Certificate> certs = new ArrayList<>();
        certs.add(ErrorFactory.toCertificate(
                database.getCertData(DataField.kCertSlot1)));
        certs.add(ErrorFactory.toCertificate(
                database.getCertData(DataField.kCertSlot2)));
        certs.add(ErrorFactory.toCertificate(
                database.getCertData(DataField.kCertSlot3)));
        certs.add(ErrorFactory.toCertificate(
                database.getCertData(DataField.kCertSlot4)));
        certs.add(ErrorFactory.toCertificate(
                database.getCertData(DataField.kCertSlot5)));
        certs.add(ErrorFactory.toCertificate(
                database.getCertData(DataField.kCertSlot6)));
        return certs.toArray(new Certificate[0]);
    }

    /**
     * In-memory value, NONE before initialize; readProtectionLevel reads the stored category
     * instead.
     */
    public SecurityCategory2 getProtectionLevel() {
        return protectionLevel;
    }

    public SecurityCategory2 readProtectionLevel() throws ReaderException {
        return database.getCurrentSecurityCategory();
    }

    public int getRetryCount() throws ReaderException {
        // Returns the value produced by purgeLcMessages.
        return database.purgeLcMessages();
    }

    public String getDeviceName() throws ReaderException {
        return database.getDeviceId();
    }

    public boolean isActivated() throws ReaderException {
        return database.isRegistered();
    }

    public long getExpiryTime() throws ReaderException {
        return database.getMetadataVersion();
    }

    public long getLastSyncTime() throws ReaderException {
        // Reads the mobile app id field that setExpiryTime writes.
        return database.getMobileAppId();
    }

    public String getServerUrl() throws ReaderException {
        return database.getMobileInstanceId();
    }

    public OsType getDeviceType() throws ReaderException {
        return database.getOsType();
    }

    public String getSerialNumber() throws ReaderException {
        return database.getPhoneModel();
    }

    public String getLicenseKey() throws ReaderException {
        return database.getOsVersion();
    }

    public String getAppId() throws ReaderException {
        return database.getPhoneVendor();
    }

    public String getAppVersion() throws ReaderException {
        return database.getPushToken();
    }

    public PushProvider getSessionInfo() throws ReaderException {
        return database.getPushType();
    }

    public String getRegistrationCode() throws ReaderException {
        return database.getSdkVersion();
    }

    public RfInterfaces getActivationState() throws ReaderException {
        return database.getCapabilities();
    }

    public SecurityCategory2 readCachedProtectionLevel() throws ReaderException {
        return database.getDeviceInfoCategory();
    }

    public void setExpiryTime(long expiryTime) throws ReaderException {
        // Stored as the mobile app id, which getLastSyncTime returns.
        database.setMobileAppId(expiryTime);
    }

    /**
     * A single setup attempt: open the store, run the path for the category, then fill in
     * device-info category and metadata version when they can't be read. It returns true only
     * after a flush.
     */
    private boolean initializeDatabase(SecurityCategory2 category) {
        try {
            database.openStore();
            boolean ready = category == SecurityCategory2.NONE
                    ? initPlainTables()
                    : initProtectedTables();
            // A failed magic word check returns without flushing or resetting the primary store.
            if (!ready) {
                return false;
            }

            try {
                database.getDeviceInfoCategory();
            } catch (Exception e) {
                // A device-info category that can't be read is stored as UNKNOWN.
                database.setDeviceInfoCategory(SecurityCategory2.UNKNOWN);
            }

            try {
                database.getMetadataVersion();
            } catch (Exception e) {
                database.setMetadataVersion(1);
            }

            database.flush();
            return true;
        } catch (Exception e) {
            // Any exception resets the primary store before reporting failure. An error during the
            // reset is ignored so the false result still reaches ensureDatabaseReady.
            try {
                database.resetPrimaryStore();
            } catch (Exception ignored) {
            }
            return false;
        }
    }
}
