/*
 * Persists the SDK's configuration, registration and device values, file records and LC messages
 * in two stores: a main store and an LC-message store. Each store has a plain and a secure
 * variant, and setSecureMode picks which variant is active. Calls must run in this order:
 * constructor, then initialize, then setSecureMode and setCipherProvider. The store and table
 * fields stay null until initialize runs, and setCipherProvider hands the cipher only to the
 * tables active at that moment. Typed setters encode a value with Codec, let the active
 * CertificateStore wrap it in a record for its DataField, and pass it to writeEntry, which may
 * encrypt it before storing. Getters run readEntry and decryptEntry the other way and decode the
 * result with Codec. Most public methods turn failures into a ReaderException carrying an
 * ErrorFactory status.
 */
package com.telmerex.mobile.sdk.storage;

import android.content.Context;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.crypto.CryptoException;
import com.telmerex.mobile.sdk.crypto.CryptoSession;
import com.telmerex.mobile.sdk.records.Codec;
import com.telmerex.mobile.sdk.records.KeyedRecord;
import com.telmerex.mobile.sdk.records.SerialRecord;
import com.telmerex.mobile.sdk.records.TaggedRecord;
import com.telmerex.mobile.sdk.file.LcMessage;
import com.telmerex.mobile.sdk.file.OsType;
import com.telmerex.mobile.sdk.file.PushProvider;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.model.RoutingMapper;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.storage2.DatabaseHelper;
import com.telmerex.mobile.sdk.storage2.DbStore;
import com.telmerex.mobile.sdk.storage2.SqliteRecordStore;
import com.telmerex.mobile.sdk.storage2.SqliteStore;
import com.telmerex.mobile.sdk.storage2.Storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local storage management for sdk data
 */
public class StorageManager {
    /**
     * Used only by openDatabases to obtain the DatabaseHelper instances.
     */
    private Context context;
    /**
     * Set only by setSecureMode. Besides choosing the active store set, it makes readEntry find
     * entries by alias string instead of numeric index, and makes storeFile write the string id
     * instead of the numeric one.
     */
    private boolean secureMode;
    /**
     * Main-store variant for plain mode, built in initialize as a SqliteStore and attached to
     * sdkDatabase by openDatabases.
     */
    private Storage plainStore;
    /**
     * Main-store variant for secure mode, a SqliteRecordStore that shares plainLock and
     * sdkDatabase with plainStore.
     */
    private Storage secureStore;
    /**
     * LC-message store for plain mode; it shares secureLock and lcDatabase with secureLcStore.
     */
    private Storage plainLcStore;
    private Storage secureLcStore;
    /**
     * Built as V24Storage in initialize and used while secure mode is off; it is also the source
     * of the database names in openDatabases.
     */
    private CertificateStore plainTables;
    /**
     * Built as V23Storage; hasSdkConfig takes its table name from this object in either mode.
     */
    private CertificateStore secureTables;
    /**
     * Supplies table and database names, per-table and per-field versions, record wrapping and the
     * hooks called around encryption; it always points at plainTables or secureTables.
     */
    private CertificateStore activeTables;
    /**
     * Null until initialize. setSecureMode reassigns it together with activeLcStore and
     * activeTables, and every store call in this class goes through one of these two references.
     */
    private Storage activeStore;
    private Storage activeLcStore;
    /**
     * Set by setCipherProvider. decryptEntry and encryptAndStore call it whenever
     * encryptionEnabled is true, so any encrypted read or write needs it set first.
     */
    private CryptoSession cipherProvider;
    /**
     * Opened in openDatabases with 1 passed as version; the plain and secure variant of each store
     * share the same helper.
     */
    private DatabaseHelper sdkDatabase;
    private DatabaseHelper lcDatabase;
    /**
     * Created in the constructor. initialize hands plainLock to plainStore and secureStore, and
     * secureLock to both LC stores, so each lock is shared by the two variants that sit on one
     * database.
     */
    private Object plainLock;
    private Object secureLock;
    /**
     * Starts true and no method here changes it. Most typed accessors pass it as their encrypted
     * flag; if it were false, decryptEntry and encryptAndStore would pass payloads through
     * untouched.
     */
    private boolean encryptionEnabled = true;

    /**
     * Clears only the active main store and leaves the LC store as it is. replaceFiles makes the
     * same clear() call after a failed write.
     */
    public void resetPrimaryStore() throws ReaderException {
        try {
            activeStore.clear();
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Calls commit() on the LC store, whereas flush and the replace methods call
     * commitTransaction(); these are two separate Storage methods.
     */
    public void syncLcStore() throws ReaderException {
        try {
            activeLcStore.commit();
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Setters here follow three steps: encode the value with Codec, let activeTables wrap it into
     * a TaggedRecord for the field, then writeEntry it with the table's default version. A
     * ReaderException from writeEntry is caught by the broad catch and wrapped again as
     * INVALID_STORAGE_DATA.
     */
    public void storeCertData(DataField field, String value) throws ReaderException {
        try {
            byte[] data = Codec.stringToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(field, data);
            writeEntry(CertificateStore.Table.TABLE_CERT_DATA, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Must pass the same encrypted flag the setter used, because only the encrypted branch of
     * readEntry runs decryptEntry; otherwise the stored footer bytes come back as they are.
     */
    public String getCertData(DataField field) throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_CERT_DATA, field, encryptionEnabled);
            return Codec.bytesToString(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Stored in the device-info table under kPhoneModel; getPhoneModel reads the same table and
     * field back.
     */
    public void setPhoneModel(String value) throws ReaderException {
        try {
            byte[] data = Codec.stringToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kPhoneModel, data);
            writeEntry(CertificateStore.Table.TABLE_DEVICE_INFO, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Reads unencrypted, as setCurrentSecurityCategory writes with false rather than
     * encryptionEnabled. SecurityCategory2.fromValue maps the decoded int back to a category.
     */
    public SecurityCategory2 getCurrentSecurityCategory() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_SDK_CONFIG, DataField.kCurrentSecurityCategory, false);
            return SecurityCategory2.fromValue(Codec.bytesToInt(bytes));
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Counts rows of the LC-message table in the active LC store. A DbStore failure keeps its own
     * status instead of being turned into GENERAL_ERROR.
     */
    public int getLcMessageCount() throws ReaderException {
        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_LC_MESSAGES);
            return activeLcStore.count(tableName);
        } catch (DbStore e) {
            throw new ReaderException(e.getStatus());
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Writes the key/value pair into the active LC store whatever table is passed; only the table
     * name comes from activeTables.
     */
    public void updateEntry(CertificateStore.Table table, String key, String value) throws ReaderException {
        try {
            String tableName = activeTables.getTableName(table);
            activeLcStore.putEntry(tableName, key, value);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * The field's getCertificateStatus value, taken before the record is built, is the version
     * passed for encryption instead of the table default. loadConfigString reads with the same
     * value, so the two lookups must stay in step.
     */
    public void storeConfigString(DataField type, String value) throws ReaderException {
        try {
            int version = activeTables.getCertificateStatus(type);
            byte[] data = Codec.stringToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(type, data);
            writeCipherEntry(CertificateStore.Table.TABLE_SDK_CONFIG, rec, encryptionEnabled, version);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Loads all files from the files table of the active store; entries that fail to decode are skipped.
     * @return arraylist of sdk files
     * @throws ReaderException
     */
    public ArrayList<SdkFile> listFiles() throws ReaderException {
        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_FILES);
            ArrayList<SdkFile> out = new ArrayList<>();

            List<KeyedRecord> rows = activeStore.queryAll(tableName);
            for (int i = 0; i < rows.size(); i++) {
                KeyedRecord item = rows.get(i);

                try {
                    // Passes the fixed value 3 as the key argument of decryptEntry for every row,
                    // not the table version that readEntryDefault would use.
                    byte[] byted = decryptEntry(item, 3);

                    JSONObject jsonObj = new JSONObject(Codec.bytesToString(byted));
                    // The row's counter and name come from the stored record itself; the remaining
                    // fields come from its decoded JSON body.
                    SdkFile file = SdkFile.fromJson(item.getCounter(), item.getName(), jsonObj);
                    out.add(file);
                } catch (Exception ex) {
                }
            }
            // An empty table gives an empty list. Rows keep the order queryAll returned them in.
            return out;
        } catch (DbStore e) {
            throw new ReaderException(e.getStatus());
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Passes the file's string id in secure mode, its numeric id otherwise.
     * @param file The file
     * @throws ReaderException
     */
    public void storeFile(SdkFile file) throws ReaderException {
        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_FILES);
            // Only an identifier is handed to the store here; the KeyedRecord built from the whole
            // file is written by replaceFiles.
            if (secureMode) {
                activeStore.putString(tableName, file.getStringId());
            } else {
                activeStore.putLong(tableName, file.getNumericId());
            }
        } catch (DbStore e) {
            throw new ReaderException(e.getStatus());
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Decodes the flag with Codec.bytesToBoolean; setRegistered writes it to the same table with
     * the same encryption flag.
     */
    public boolean isRegistered() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_REGISTRATION, DataField.kIsRegistered, encryptionEnabled);
            return Codec.bytesToBoolean(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Commits only the active main store's transaction. The LC store is committed by syncLcStore
     * or inside replaceLcMessages.
     */
    public void flush() throws ReaderException {
        try {
            activeStore.commitTransaction();

        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Stored as a string in the device-info table; getSdkVersion decodes it with
     * Codec.bytesToString.
     */
    public void setSdkVersion(String value) throws ReaderException {
        try {
            byte[] data = Codec.stringToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kSdkVersion, data);
            writeEntry(CertificateStore.Table.TABLE_DEVICE_INFO, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public String getSdkVersion() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_DEVICE_INFO, DataField.kSdkVersion, encryptionEnabled);
            return Codec.bytesToString(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Like the other device-info setters, a null vendor goes straight to Codec.stringToBytes,
     * unlike setPushToken, which maps null to an empty string first.
     */
    public void setPhoneVendor(String vendor) throws ReaderException {
        try {
            byte[] arr = Codec.stringToBytes(vendor);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kPhoneVendor, arr);
            writeEntry(CertificateStore.Table.TABLE_DEVICE_INFO, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public String getPhoneVendor() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_DEVICE_INFO, DataField.kPhoneVendor, encryptionEnabled);
            return Codec.bytesToString(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * The stored int is the code written by setOsType; OsType.fromCode maps it back to the type.
     */
    public OsType getOsType() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_DEVICE_INFO, DataField.kOsType, encryptionEnabled);
            return OsType.fromCode(Codec.bytesToInt(bytes));
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * value must not be null; calling getCode on null throws, and the catch reports it as
     * INVALID_STORAGE_DATA.
     */
    public void setOsType(OsType value) throws ReaderException {
        try {
            int code = value.getCode();
            byte[] arr = Codec.intToBytes(code);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kOsType, arr);
            writeEntry(CertificateStore.Table.TABLE_DEVICE_INFO, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public String getPhoneModel() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_DEVICE_INFO, DataField.kPhoneModel, encryptionEnabled);
            return Codec.bytesToString(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }


    /**
     * Returns the hash that activeTables gives for the field; this method makes no call on
     * activeStore or activeLcStore.
     */
    public String readString(DataField type) throws ReaderException {
        try {
            return activeTables.getCertificateHash(type);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Does the same unencrypted SDK-config read as loadConfigBytes and loadConfigBytesChecked, and
     * differs only in error handling. This method reports GENERAL_ERROR, the checked one
     * INVALID_STORAGE_DATA, and loadConfigBytes lets readEntry's ReaderException through without
     * wrapping it again.
     */
    public byte[] readBytes(DataField type) throws ReaderException {
        try {
            return readEntryDefault(CertificateStore.Table.TABLE_SDK_CONFIG, type, false);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Returns activeTables.getCertificate for the field with no store call here.
     */
    public String readPlainText(DataField type) throws ReaderException {
        try {
            return activeTables.getCertificate(type);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    public byte[] loadConfigBytes(DataField type) throws ReaderException {
        return readEntryDefault(CertificateStore.Table.TABLE_SDK_CONFIG, type, false);
    }

    public byte[] loadConfigBytesChecked(DataField type) throws ReaderException {
        try {
            return readEntryDefault(CertificateStore.Table.TABLE_SDK_CONFIG, type, false);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Reads with encryptionEnabled as the flag and with getCertificateStatus as the version,
     * matching what storeConfigString wrote.
     */
    public String loadConfigString(DataField type) throws ReaderException {
        try {
            int size = activeTables.getCertificateStatus(type);
            byte[] bytes = readEntry(CertificateStore.Table.TABLE_SDK_CONFIG, type, encryptionEnabled, size);
            return Codec.bytesToString(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Uses getCertificateSize for the version, as storeConfigInt does; an int written with
     * storeConfigIntPlain is not read back correctly here while encryption is on.
     */
    public int loadConfigInt(DataField type) throws ReaderException {
        try {
            int size = activeTables.getCertificateSize(type);
            byte[] bytes = readEntry(CertificateStore.Table.TABLE_SDK_CONFIG, type, encryptionEnabled, size);
            return Codec.bytesToInt(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Writes the bytes unencrypted with the table's default version. storeConfigBytesPlain does
     * the identical write, and storeRawBytes differs only in reporting GENERAL_ERROR.
     */
    public void storeConfigBytes(DataField type, byte[] data) throws ReaderException {
        try {
            TaggedRecord rec = activeTables.writeCertificate(type, data);
            writeEntry(CertificateStore.Table.TABLE_SDK_CONFIG, rec, false);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public void storeRawBytes(DataField type, byte[] data) throws ReaderException {
        try{
            TaggedRecord item = activeTables.writeCertificate(type, data);
            writeEntry(CertificateStore.Table.TABLE_SDK_CONFIG, item, false);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Uses getCertificateSize as the encryption version, fetched before writeCertificate builds
     * the record; loadConfigInt must use the same value to read it back.
     */
    public void storeConfigInt(DataField type, int value) throws ReaderException {
        try {
            int version = activeTables.getCertificateSize(type);
            byte[] bytes = Codec.intToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(type, bytes);
            writeCipherEntry(CertificateStore.Table.TABLE_SDK_CONFIG, rec, encryptionEnabled, version);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Writes the encoded int without encryption, so it belongs with the plain readers such as
     * readBytes, whose bytes the caller decodes, rather than with loadConfigInt.
     */
    public void storeConfigIntPlain(DataField type, int value) throws ReaderException {
        try {
            byte[] bytes = Codec.intToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(type, bytes);
            writeEntry(CertificateStore.Table.TABLE_SDK_CONFIG, rec, false);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public void storeConfigBytesPlain(DataField type, byte[] value) throws ReaderException {
        try {
            TaggedRecord ch = activeTables.writeCertificate(type, value);
            writeEntry(CertificateStore.Table.TABLE_SDK_CONFIG, ch, false);
        } catch (Exception ce) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", ce);
            throw new ReaderException(status);
        }
    }

    /**
     * Stored in the registration table, not device info; getDeviceId reads the same table.
     */
    public void setDeviceId(String value) throws ReaderException {
        try {
            byte[] data = Codec.stringToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kDeviceId, data);
            writeEntry(CertificateStore.Table.TABLE_REGISTRATION, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public String getDeviceId() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_REGISTRATION, DataField.kDeviceId, encryptionEnabled);
            return Codec.bytesToString(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public void setMobileInstanceId(String value) throws ReaderException {
        try {
            byte[] arr = Codec.stringToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kMobileInstanceId, arr);
            writeEntry(CertificateStore.Table.TABLE_REGISTRATION, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public String getMobileInstanceId() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_REGISTRATION, DataField.kMobileInstanceId, encryptionEnabled);
            return Codec.bytesToString(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Encoded with Codec.longToBytes; getMobileAppId decodes with bytesToLong, so both sides use
     * the same long encoding.
     */
    public void setMobileAppId(long value) throws ReaderException {
        try {
            byte[] arr = Codec.longToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kMobileAppId, arr);
            writeEntry(CertificateStore.Table.TABLE_REGISTRATION, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public long getMobileAppId() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_REGISTRATION, DataField.kMobileAppId, encryptionEnabled);
            return Codec.bytesToLong(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Same long encoding and registration table as setMobileAppId; getMetadataVersion decodes it
     * with bytesToLong.
     */
    public void setMetadataVersion(long value) throws ReaderException {
        try {
            byte[] data = Codec.longToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kMetadataVersion, data);
            writeEntry(CertificateStore.Table.TABLE_REGISTRATION, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public long getMetadataVersion() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_REGISTRATION, DataField.kMetadataVersion, encryptionEnabled);
            return Codec.bytesToLong(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * value must not be null; getCode on null is reported as INVALID_STORAGE_DATA.
     */
    public void setPushType(PushProvider value) throws ReaderException {
        try {
            int code = value.getCode();
            byte[] arr = Codec.intToBytes(code);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kPushType, arr);
            writeEntry(CertificateStore.Table.TABLE_DEVICE_INFO, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public PushProvider getPushType() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_DEVICE_INFO, DataField.kPushType, encryptionEnabled);
            return PushProvider.fromCode(Codec.bytesToInt(bytes));
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * A null token is stored as an empty string so Codec never receives null. getPushToken maps
     * null bytes back to an empty string, so callers see "" rather than null in both cases.
     */
    public void setPushToken(String value) throws ReaderException {
        try {
            String str = (value == null) ? "" : value;
            byte[] arr = Codec.stringToBytes(str);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kPushToken, arr);
            writeEntry(CertificateStore.Table.TABLE_DEVICE_INFO, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public String getPushToken() throws ReaderException {
        try {
            byte[] byteData = readEntryDefault(CertificateStore.Table.TABLE_DEVICE_INFO, DataField.kPushToken, encryptionEnabled);
            return (byteData == null) ? "" : Codec.bytesToString(byteData);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Only two flags are stored, so the BLE flag fills the first three RfInterfaces arguments. For
     * example, stored BLE true and HCE false come back as RfInterfaces(true, true, true, false).
     */
    public RfInterfaces getCapabilities() throws ReaderException {
        try {
            byte[] ble = readEntryDefault(CertificateStore.Table.TABLE_DEVICE_INFO, DataField.kBleSupported, encryptionEnabled);
            boolean bleBoolean = Codec.bytesToBoolean(ble);

            byte[] hce = readEntryDefault(CertificateStore.Table.TABLE_DEVICE_INFO, DataField.kHceSupported, encryptionEnabled);
            boolean hceBoolean = Codec.bytesToBoolean(hce);

            return new RfInterfaces(bleBoolean, bleBoolean, bleBoolean, hceBoolean);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Stores only the BLE and HCE hardware flags, as two separate entries with no transaction
     * around them. The BLE entry is written first, so if the HCE write fails, the BLE entry
     * already holds the new value.
     */
    public void setCapabilities(RfInterfaces value) throws ReaderException {
        try {
            boolean ble = value.getBleHardware();
            boolean hce = value.getHceHardware();

            byte[] bleArr = Codec.booleanToBytes(ble);
            TaggedRecord bleRec = activeTables.writeCertificate(DataField.kBleSupported, bleArr);
            writeEntry(CertificateStore.Table.TABLE_DEVICE_INFO, bleRec, encryptionEnabled);

            byte[] hceArr = Codec.booleanToBytes(hce);
            TaggedRecord hceRec = activeTables.writeCertificate(DataField.kHceSupported, hceArr);
            writeEntry(CertificateStore.Table.TABLE_DEVICE_INFO, hceRec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Reads the string written by setOsVersion from the device-info table.
     */
    public String getOsVersion() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_DEVICE_INFO, DataField.kOsVersion, encryptionEnabled);
            return Codec.bytesToString(bytes);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public void setOsVersion(String value) throws ReaderException {
        try{
            byte[] data = Codec.stringToBytes(value);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kOsVersion, data);
            writeEntry(CertificateStore.Table.TABLE_DEVICE_INFO, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Kept in the device-info table with encryption per encryptionEnabled. It is separate from the
     * current category, which setCurrentSecurityCategory keeps unencrypted in the SDK config
     * table.
     */
    public void setDeviceInfoCategory(SecurityCategory2 value) throws ReaderException {
        try {
            int code = value.getValue();
            byte[] arr = Codec.intToBytes(code);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kDeviceInfoSecurityCategory, arr);
            writeEntry(CertificateStore.Table.TABLE_DEVICE_INFO, rec, encryptionEnabled);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public SecurityCategory2 getDeviceInfoCategory() throws ReaderException {
        try {
            byte[] bytes = readEntryDefault(CertificateStore.Table.TABLE_DEVICE_INFO, DataField.kDeviceInfoSecurityCategory, encryptionEnabled);
            return SecurityCategory2.fromValue(Codec.bytesToInt(bytes));
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Writes with encrypted false, which is what getCurrentSecurityCategory expects when it reads
     * without decryption.
     */
    public void setCurrentSecurityCategory(SecurityCategory2 value) throws ReaderException{
        try{
            int code = value.getValue();
            byte[] arr = Codec.intToBytes(code);
            TaggedRecord rec = activeTables.writeCertificate(DataField.kCurrentSecurityCategory, arr);
            writeEntry(CertificateStore.Table.TABLE_SDK_CONFIG, rec, false);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    public void replaceLcMessages(LcMessage value) throws ReaderException {
        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_LC_MESSAGES);
            // The LC store is opened before the write and committed with commitTransaction at the
            // end; any failure in between lands in the catch below.
            activeLcStore.open();

            SerialRecord jsonRec = activeTables.toJson(value);

            // Passes 7 as the key, the same value getLcMessages passes to decryptEntry; the two
            // must match.
            encryptAndStore(jsonRec, 7);

            activeLcStore.putItemState(tableName, jsonRec);

            activeLcStore.commitTransaction();
        } catch (Exception e) {
            // On failure the whole active LC store is cleared. A DbStore thrown by clear() is
            // ignored, so the reported error is the original one, as GENERAL_ERROR.
            try {
                activeLcStore.clear();
            } catch (DbStore layer){

            }
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new ReaderException(status);
        }
    }

    public void replaceFiles(SdkFile value) throws ReaderException {
        try {
            // Opens the main store before the write; commitTransaction follows only if building,
            // encrypting and storing all succeed.
            activeStore.open();

            // activeTables.mergeFrom builds the keyed record from the file. writeRecord then
            // encrypts it with the files table's default version when encryptionEnabled is true.
            KeyedRecord rec = activeTables.mergeFrom(value);
            writeRecord(CertificateStore.Table.TABLE_FILES, rec, encryptionEnabled);

            activeStore.commitTransaction();
        } catch (Exception e) {
            // Clears the whole active main store, not just the files table. A DbStore from clear()
            // is dropped, so the first error is the one reported, as INVALID_STORAGE_DATA.
            try {
                activeStore.clear();
            } catch (DbStore layer) {

            }

            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Stored through Codec.booleanToBytes so isRegistered can decode it with bytesToBoolean.
     */
    public void setRegistered(boolean state) throws ReaderException {
        try{
            byte[] boolEncoded = Codec.booleanToBytes(state);
            TaggedRecord part = activeTables.writeCertificate(DataField.kIsRegistered, boolEncoded);
            writeEntry(CertificateStore.Table.TABLE_REGISTRATION, part, encryptionEnabled);
        } catch (Exception e){
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Counts how many leading entries of the list fit within maxSize in total. For example, with a
     * list of [40, 30, 50] and maxSize 100, the running totals are 40 and 70, then 120 > 100 stops
     * the loop, so toRemove is 2.
     */
    public int trimLcMessages(int maxSize) throws ReaderException {
        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_LC_MESSAGES);
            List<Integer> indices = activeLcStore.loadList(tableName);

            long i = 0;
            int toRemove = 0;

            Iterator<Integer> iterator = indices.iterator();
            while (iterator.hasNext()) {
                int perItem = iterator.next();
                // perItem plus the long running total is computed in long arithmetic, so the sum
                // cannot overflow int however many items are counted.
                long applied = perItem + i;

                // The test is strictly greater, so an item that brings the total to exactly
                // maxSize is still counted.
                if (applied > maxSize) {
                    break;
                }

                toRemove++;
                i += perItem;
            }

            // If the list is empty or the first item alone exceeds maxSize, no store call is made
            // and 0 is returned; otherwise the result of getIntOrDefault for the counted prefix is
            // returned.
            if (toRemove > 0) {
                return activeLcStore.getIntOrDefault(tableName, toRemove);
            } else {
                return 0;
            }
        } catch (DbStore e) {
            throw new ReaderException(e.getStatus());
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new ReaderException(status);
        }
    }

    public JSONArray getLcMessages() throws ReaderException {
        JSONArray out = new JSONArray();

        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_LC_MESSAGES);
            List<SerialRecord> rows = activeLcStore.queryList(tableName);

            for (int i = 0; i < rows.size(); i++) {
                SerialRecord item = rows.get(i);

                try {
                    // Decrypts with key 7 to match what replaceLcMessages encrypted with.
                    byte[] byted = decryptEntry(item, 7);

                    // Decodes the bytes as UTF-8 directly instead of through Codec.bytesToString,
                    // as the other readers do.
                    JSONObject jsonObj = new JSONObject(new String(byted, "UTF-8"));
                    // Each message is reshaped by RoutingMapper before it is added. A row that
                    // fails to decrypt, parse or map is dropped, and the remaining rows are still
                    // returned.
                    JSONObject obj = RoutingMapper.toRoutingJson(jsonObj);

                    out.put(obj);
                } catch (Exception ignore){

                }
            }

            // An empty table gives an empty array. An outer failure throws instead of returning
            // the rows collected so far.
            return out;
        } catch (DbStore e) {
            throw new ReaderException(e.getStatus());
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Only the LC-message table is checked in the LC store; every other table is checked in the
     * main store.
     */
    public boolean hasEntry(CertificateStore.Table type) throws ReaderException {
        try {
            String tableName = activeTables.getTableName(type);
            if (type == CertificateStore.Table.TABLE_LC_MESSAGES) {
                return activeLcStore.exists(tableName);
            } else {
                return activeStore.exists(tableName);
            }
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Returns the int that activeLcStore.getInt gives for the LC-message table; no other store
     * call is made here.
     */
    public int purgeLcMessages() throws ReaderException {
        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_LC_MESSAGES);
            int size = activeLcStore.getInt(tableName);
            return size;
        } catch (DbStore e) {
            throw new ReaderException(e.getStatus());
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Removes the named table from the LC store, whichever table is passed; clearPrimaryTable
     * makes the same call on the main store.
     */
    public void clearTable(CertificateStore.Table type) throws ReaderException {
        try {
            String tableName = activeTables.getTableName(type);
            activeLcStore.remove(tableName);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    public void clearPrimaryTable(CertificateStore.Table type) throws ReaderException {
        try {
            String tableName = activeTables.getTableName(type);
            activeStore.remove(tableName);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * The table name always comes from secureTables, even in plain mode, while the existence check
     * goes to whichever main store is active.
     */
    public boolean hasSdkConfig() throws ReaderException {
        try {
            String tableName = secureTables.getTableName(CertificateStore.Table.TABLE_SDK_CONFIG);
            return activeStore.exists(tableName);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Deletes each of the six main-store tables and the LC-message table in its own try block, so
     * one failed delete does not stop the rest. Errors are swallowed and nothing is reported to
     * the caller.
     */
    public void clearAllTables() {
        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_SDK_CONFIG);
            activeStore.delete(tableName);
        } catch (Exception ex1){
        }

        try{
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_REGISTRATION);
            activeStore.delete(tableName);
        } catch (Exception ex1){

        }

        try{
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_FILES);
            activeStore.delete(tableName);
        } catch (Exception ex1){

        }

        try{
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_BLE_CONFIG);
            activeStore.delete(tableName);
        } catch (Exception ex1){

        }

        try{
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_DEVICE_INFO);
            activeStore.delete(tableName);
        } catch (Exception ex1){

        }

        try{
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_CERT_DATA);
            activeStore.delete(tableName);
        } catch (Exception ex1){

        }

        try{
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_LC_MESSAGES);
            activeLcStore.delete(tableName);
        } catch (Exception ex1){

        }

    }

    /**
     * Removes only the files, registration and LC-message tables; SDK config, BLE config, device
     * info and certificate data are left in place.
     */
    public void clearTablesQuietly() {
        // Each table is cleared on its own; failures are ignored.

        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_FILES);
            activeStore.delete(tableName);
        } catch (Exception ex1) {

        }

        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_REGISTRATION);
            activeStore.delete(tableName);
        } catch (Exception ex) {

        }

        try {
            String tableName = activeTables.getTableName(CertificateStore.Table.TABLE_LC_MESSAGES);
            activeLcStore.delete(tableName);
        } catch (Exception ex1) {

        }
    }

    /**
     * Database names come from activeTables, which initialize has just pointed at plainTables, so
     * both modes use the plain tables' names. Each helper is attached to both variants of its
     * store, so a later setSecureMode needs no reopen.
     */
    private void openDatabases() throws ReaderException {
        try {
            String dbName = activeTables.getDatabaseName(CertificateStore.Database.DB_SDK);
            sdkDatabase = DatabaseHelper.getAlternateInstance(this.context, dbName, 1);

            String lcDbName = activeTables.getDatabaseName(CertificateStore.Database.DB_LC_MESSAGES);
            lcDatabase = DatabaseHelper.getInstance(this.context, lcDbName, 1);

            plainStore.useAlternateDatabase(sdkDatabase);
            secureStore.useAlternateDatabase(sdkDatabase);
            plainLcStore.useDatabase(lcDatabase);
            secureLcStore.useDatabase(lcDatabase);
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    public void initialize() throws ReaderException {
        try {
            // activeTables must be set before openDatabases runs, because openDatabases reads the
            // database names from it.
            plainTables = new V24Storage();
            secureTables = new V23Storage();
            activeTables = plainTables;

            plainStore = new SqliteStore(plainLock);
            plainLcStore = new SqliteStore(secureLock);
            secureStore = new SqliteRecordStore(plainLock);
            secureLcStore = new SqliteRecordStore(secureLock);

            // Starts in plain mode; setSecureMode(true) switches to the secure set afterwards.
            activeStore = plainStore;
            activeLcStore = plainLcStore;
            openDatabases();
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Opens only the active main store; the LC store is opened inside replaceLcMessages.
     */
    public void openStore() throws ReaderException{
        try {
            activeStore.open();
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * In secure mode the entry is found by the field's alias string; otherwise it is loaded by the
     * number getCertificateLength gives. The encrypted flag then decides whether decryptEntry runs
     * with version as its key or the footer is returned as stored. A DbStore keeps its status;
     * anything else, including a ReaderException from decryptEntry, becomes INVALID_STORAGE_DATA.
     */
    private byte[] readEntry(CertificateStore.Table type, DataField dataField, boolean encrypted, int version) throws ReaderException {
        try {
            String tableName = activeTables.getTableName(type);
            TaggedRecord ch;

            if (secureMode) {
                String indexName = activeTables.getCertificateAlias(dataField);
                ch = activeStore.findItem(tableName, indexName);
            } else {
                int idx = activeTables.getCertificateLength(dataField);
                ch = activeStore.loadItem(tableName, idx);
            }

            if (encrypted) {
                return decryptEntry(ch, version);
            } else {
                return ch.getFooter();
            }
        } catch (DbStore e) {
            throw new ReaderException(e.getStatus());
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "Error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Uses the table's default version from activeTables as the key, the same value writeEntry
     * uses for writing.
     */
    private byte[] readEntryDefault(CertificateStore.Table type, DataField dataField, boolean encrypted) throws ReaderException {
        return readEntry(type, dataField, encrypted, activeTables.getTableVersion(type));
    }

    private void writeEntry(CertificateStore.Table type, TaggedRecord ch, boolean encrypted) throws ReaderException {
        writeCipherEntry(type, ch, encrypted, activeTables.getTableVersion(type));
    }

    /**
     * The same record object is encrypted first and then given to putPayload, so the store
     * receives it in whatever state encryptAndStore leaves it. With encrypted false, it is stored
     * as activeTables built it.
     */
    private void writeCipherEntry(CertificateStore.Table type, TaggedRecord ch, boolean encrypted, int version) throws ReaderException {
        try {
            String tableName = activeTables.getTableName(type);
            if (encrypted) {
                encryptAndStore(ch, version);
            }

            activeStore.putPayload(tableName, ch);
        } catch (DbStore e) {
            throw new ReaderException(e.getStatus());
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "Error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * Same flow as writeCipherEntry for KeyedRecord rows, always with the table's default version
     * and stored through putKeyedRecord.
     */
    private void writeRecord(CertificateStore.Table type, KeyedRecord ch, boolean encrypted) throws ReaderException {
        try {
            String tableName = activeTables.getTableName(type);
            int defaultVersion = activeTables.getTableVersion(type);

            if (encrypted) {
                encryptAndStore(ch, defaultVersion);
            }

            activeStore.putKeyedRecord(tableName, ch);
        } catch (DbStore e) {
            throw new ReaderException(e.getStatus());
        } catch (Exception e) {
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "Error", e);
            throw new ReaderException(status);
        }
    }

    /**
     * When encryptionEnabled is false, the footer is returned as it is and key is ignored.
     * Otherwise cipherProvider.setKeyData and activeTables.toRequest run on the payload in that
     * order before its footer is read. ReaderException and CryptoException map to
     * INVALID_STORAGE_DATA; any other exception maps to GENERAL_ERROR, with the cause attached.
     */
    private byte[] decryptEntry(Payload payload, int key) throws ReaderException {
        try {
            if (!encryptionEnabled) {
                return payload.getFooter();
            }

            cipherProvider.setKeyData(key, payload);
            activeTables.toRequest(payload);

            return payload.getFooter();
        } catch (ReaderException | CryptoException e){
            SdkStatus2 status = ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "Error", e);
            throw new ReaderException(status);
        } catch (Exception r){
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
            throw new ReaderException(status, r);
        }
    }

    /**
     * Does nothing when encryptionEnabled is false, even if the caller asked for encryption.
     * Otherwise activeTables.mergeFrom runs before cipherProvider.updateKeyData, the reverse of
     * decryptEntry's order, where the cipher is called first. Any failure becomes GENERAL_ERROR.
     */
    private void encryptAndStore(Payload payload, int key) throws ReaderException {
        try {
            if (encryptionEnabled) {
                activeTables.mergeFrom(payload);
                cipherProvider.updateKeyData(key, payload);
            }
        } catch (Exception r){
            SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
            throw new ReaderException(status, r);
        }
    }

    /**
     * Only stores the context and creates the two locks; initialize must run before any other
     * method.
     */
    public StorageManager(Context c) {
        context = c;
        plainLock = new Object();
        secureLock = new Object();
    }

    /**
     * Notifies only the currently active CertificateStore, together with the currently active
     * stores. If setSecureMode is called afterwards, it switches to tables that this call did not
     * notify. Before initialize, activeTables is null and this throws.
     */
    public void setCipherProvider(CryptoSession sessionProvider){
        cipherProvider = sessionProvider;
        activeTables.onSettingsChanged(cipherProvider, activeStore, activeLcStore);
    }

    /**
     * Swaps the main store, LC store and tables as one set so they never mix modes. Called before
     * initialize, it would assign null stores.
     */
    public void setSecureMode(boolean state) {
        secureMode = state;

        if (state) {
            activeStore = secureStore;
            activeLcStore = secureLcStore;
            activeTables = secureTables;
        } else {
            activeStore = plainStore;
            activeLcStore = plainLcStore;
            activeTables = plainTables;
        }
    }
}
