/*
 * Supplies the V2.4 storage layout to CertificateStore: DataFields are identified by numeric tags,
 * the seven tables collapse onto three table names, and records carry a challenge from a
 * CryptoSession. onSettingsChanged injects that session and two Storage objects. Until it runs
 * they are null, and every method that uses them fails with a ReaderException wrapping the
 * resulting NullPointerException. writeCertificate tags raw bytes; the SdkFile path takes a row id
 * from the counter store and the LcMessage path a value from the sequence store, and both attach a
 * fresh challenge. One Payload hook appends decrypted footer data; the other checks a 32-byte
 * trailer against a decryption.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.crypto.CryptoSession;
import com.telmerex.mobile.sdk.file.LcMessage;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.records.Codec;
import com.telmerex.mobile.sdk.records.KeyedRecord;
import com.telmerex.mobile.sdk.records.RecordException;
import com.telmerex.mobile.sdk.records.SerialRecord;
import com.telmerex.mobile.sdk.records.TaggedRecord;
import com.telmerex.mobile.sdk.storage2.Storage;

import java.util.Arrays;

final class V24Storage extends CertificateStore
{
   /**
    * getTableName returns these names. fileTable also names the counter-store table that receives
    * file rows, and messageTable is the key read from the sequence store. defaultTable is shared
    * by the other five tables.
    */
   private static String fileTable = "NRIVT";
   private static String messageTable = "WZBXN";
   private static String defaultTable = "AFSPV";
   /**
    * These three are set only by onSettingsChanged and stay null until then.
    */
   private Storage counterStore = null;
   private Storage sequenceStore = null;
   private CryptoSession cipher = null;


   /**
    * Must be called before any record or payload method; a later call replaces all three
    * references together.
    */
   @Override void onSettingsChanged(CryptoSession session, Storage counterStore, Storage sequenceStore)
   {
      this.cipher = session;
      this.counterStore = counterStore;
      this.sequenceStore = sequenceStore;
   }


   /**
    * Tags come in blocks of five per table, in the order Iv, Version, Key, MagicWord, KeyVersion:
    * SDK config takes 100 to 104 (kSdkConfigDataIv 100 up to kSdkConfigDataKeyVersion 104),
    * registration 105 to 109, and so on up to LC messages at 130 to 134. writeCertificate stores
    * these numbers as record tags, so two fields sharing a number would yield records with the
    * same tag.
    */
   @Override int getCertificateLength(DataField certificate) throws ReaderException
   {
      switch (certificate)
      {
         case kLcMessageDataKey: { return 132; }
         case kLcMessageDataVersion: { return 131; }
         case kLcMessageDataIv: { return 130; }
         case kCertDataKey: { return 127; }
         case kCertDataVersion: { return 126; }
         case kCertDataIv: { return 125; }
         case kDeviceInfoDataKey: { return 122; }
         case kDeviceInfoDataVersion: { return 121; }
         case kDeviceInfoDataIv: { return 120; }
         case kBleConfigDataKey: { return 117; }
         case kBleConfigDataVersion: { return 116; }
         case kBleConfigDataIv: { return 115; }
         case kFileDataKey: { return 112; }
         case kFileDataVersion: { return 111; }
         case kFileDataIv: { return 110; }
         case kRegistrationDataKey: { return 107; }
         case kRegistrationDataVersion: { return 106; }
         case kRegistrationDataIv: { return 105; }
         case kSdkConfigDataKey: { return 102; }
         case kSdkConfigDataVersion: { return 101; }
         case kSdkConfigDataIv: { return 100; }
         case kLcMessageDataKeyVersion: { return 134; }
         case kLcMessageDataMagicWord: { return 133; }
         case kCertDataKeyVersion: { return 129; }
         case kCertDataMagicWord: { return 128; }
         case kDeviceInfoDataKeyVersion: { return 124; }
         case kDeviceInfoDataMagicWord: { return 123; }
         case kBleConfigDataKeyVersion: { return 119; }
         case kBleConfigDataMagicWord: { return 118; }
         case kFileDataKeyVersion: { return 114; }
         case kFileDataMagicWord: { return 113; }
         case kRegistrationDataKeyVersion: { return 109; }
         case kRegistrationDataMagicWord: { return 108; }
         case kSdkConfigDataKeyVersion: { return 104; }
         case kSdkConfigDataMagicWord: { return 103; }
         // Table-secret fields, which have no alias in V23Storage, get tags 137 to 143 here, with
         // kLcMessageDataTableSecret at 143.
         case kLcMessageDataTableSecret: { return 143; }
         case kCertDataTableSecret: { return 142; }
         // Scalar fields use separate ranges: 200 to 206, 300 to 302, 400 to 409, and 500 to 505
         // for the six certificate slots.
         case kIsRegistered: { return 200; }
         case kMobileInstanceId: { return 203; }
         case kMobileAppId: { return 204; }
         case kOsVersion: { return 402; }
         case kPhoneModel: { return 401; }
         case kPhoneVendor: { return 400; }
         case kBlePowerLevel: { return 302; }
         case kRSSI: { return 301; }
         case kHceRegistered: { return 202; }
         case kBleRegistered: { return 201; }
         case kDeviceId: { return 205; }
         case kMetadataVersion: { return 206; }
         case kBleRole: { return 300; }
         case kSdkVersion: { return 403; }
         case kPushType: { return 404; }
         case kPushToken: { return 405; }
         case kBleSupported: { return 406; }
         case kHceSupported: { return 407; }
         case kOsType: { return 408; }
         case kDeviceInfoSecurityCategory: { return 409; }
         case kCurrentSecurityCategory: { return 135; }
         case kSdkConfigDataTableSecret: { return 137; }
         case kRegistrationDataTableSecret: { return 138; }
         case kFileDataTableSecret: { return 139; }
         case kBleConfigDataTableSecret: { return 140; }
         case kDeviceInfoDataTableSecret: { return 141; }
         case kCertSlot1 : { return 500; }
         case kCertSlot2 : { return 501; }
         case kCertSlot3 : { return 502; }
         case kCertSlot4 : { return 503; }
         case kCertSlot5 : { return 504; }
         case kCertSlot6 : { return 505; }
         default:
            // Any field without a tag lands here; when reached through writeCertificate, this
            // error is wrapped once more.
            throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error"));
      }
   }


   @Override String getCertificateAlias(DataField certificate) throws ReaderException
   {
      // V2.4 has no string aliases, so this always fails; fields are addressed by
      // getCertificateLength tags instead.
      throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not implemented in V2.4"));
   }


   /**
    * Version numbers per table, matching getTableVersion. Only LC messages (7) and files (3)
    * differ from 1, and they are the two tables with names of their own.
    */
   @Override int getCertificateSize(DataField table)
   {
      switch (table)
      {
         case kLcMessageDataVersion:
            return 7;
         case kDeviceInfoDataVersion:
            return 1;
         case kFileDataVersion:
            return 3;
         case kRegistrationDataVersion:
            return 1;
         case kBleConfigDataVersion:
            return 1;
         case kCertDataVersion:
            return 1;
         case kSdkConfigDataVersion:
            return 1;
         default:
            return 10000;
      }
   }


   /**
    * The same numbers keyed by magic-word field; the three cases that share one return all give 1.
    */
   @Override int getCertificateStatus(DataField table)
   {
      switch (table)
      {
         case kLcMessageDataMagicWord:
            return 7;
         case kFileDataMagicWord:
            return 3;
         case kRegistrationDataMagicWord:
            return 1;
         case kSdkConfigDataMagicWord:
            return 1;
         case kBleConfigDataMagicWord:
         case kDeviceInfoDataMagicWord:
         case kCertDataMagicWord:
            return 1;
         default:
            return 10000;
      }
   }


   /**
    * Five of the seven tables share defaultTable; only LC messages and files map to a separate
    * name.
    */
   @Override String getTableName(Table table) throws ReaderException
   {
      switch (table)
      {
         case TABLE_SDK_CONFIG:
            return defaultTable;
         case TABLE_LC_MESSAGES:
            return messageTable;
         case TABLE_DEVICE_INFO:
            return defaultTable;
         case TABLE_FILES:
            return fileTable;
         case TABLE_REGISTRATION:
            return defaultTable;
         case TABLE_BLE_CONFIG:
            return defaultTable;
         case TABLE_CERT_DATA:
            return defaultTable;
      }
      // Reached for any Table constant with no case above, since the switch has no default.
      throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "table not found"));
   }


   @Override int getTableVersion(Table table)
   {
      switch (table)
      {
         case TABLE_SDK_CONFIG:
            return 1;
         case TABLE_LC_MESSAGES:
            return 7;
         case TABLE_REGISTRATION:
            return 1;
         case TABLE_FILES:
            return 3;
         case TABLE_DEVICE_INFO:
            return 1;
         case TABLE_BLE_CONFIG:
         case TABLE_CERT_DATA:
            return 1;
         default:
            return 10000;
      }
   }


   /**
    * Hashes exist only for the LC message, file and SDK config magic words, one for each distinct
    * name getTableName returns. The registration, BLE, device-info and cert magic words throw
    * here, although V23Storage covers them.
    */
   @Override String getCertificateHash(DataField table) throws ReaderException
   {
      switch (table)
      {
         case kLcMessageDataMagicWord:
            return "FJEAI";
         case kFileDataMagicWord:
            return "HHPHM";
         case kSdkConfigDataMagicWord:
            return "WMJYL";
         default:
            throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error"));
      }
   }


   /**
    * Builds the new payload as the footer followed by the session's decryption of that footer. For
    * example, a 48-byte footer whose decryption yields 32 bytes gives an 80-byte payload.
    */
   @Override void mergeFrom(Payload payload) throws ReaderException
   {
      try
      {
         byte[] footer = payload.getFooter();
         byte[] junk = this.cipher.decrypt(footer);
         byte[] ciphertext = new byte[footer.length + junk.length];
         System.arraycopy(footer, 0, ciphertext, 0, footer.length);
         System.arraycopy(junk, 0, ciphertext, footer.length, junk.length);
         payload.setPayload(ciphertext);
      }
      catch (Exception e)
      {
         // The caught exception is passed as the cause but not to ErrorFactory.create, unlike the
         // record methods below.
         throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error"), e);
      }
   }


   /**
    * Treats the footer as a body followed by a 32-byte trailer and accepts it only if decrypting
    * the body gives exactly the trailer; on success the payload becomes the body alone.
    */
   @Override void toRequest(Payload payload) throws ReaderException
   {
      try
      {
         byte[] bytes = payload.getFooter();
         byte[] junk = new byte[32];
         // For an 80-byte footer the body is bytes 0 to 47 and the trailer bytes 48 to 79. A
         // footer shorter than 32 bytes gives a negative array size here, and the catch below
         // wraps the NegativeArraySizeException.
         byte[] crypto = new byte[bytes.length - 32];
         System.arraycopy(bytes, 0, crypto, 0, bytes.length - 32);
         System.arraycopy(bytes, crypto.length, junk, 0, 32);
         byte[] tmp = this.cipher.decrypt(crypto);
         // Arrays.equals also compares lengths, so a decryption of any length other than 32 fails
         // the check.
         if (!Arrays.equals(tmp, junk))
         {
            // The catch below also catches this INVALID_STORAGE_DATA error, and it reaches the
            // caller as the cause of a GENERAL_ERROR ReaderException.
            throw new RecordException(ErrorFactory.create(ErrorCode.INVALID_STORAGE_DATA, "Error"));
         }
         payload.setPayload(crypto);
      }
      catch (Exception e)
      {
         throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error"), e);
      }
   }


   @Override TaggedRecord writeCertificate(DataField table, byte[] bytes) throws ReaderException
   {
      try
      {
         // The numeric tag stands in place of the string alias V23Storage uses; an unknown field
         // makes this call throw, and the catch below wraps that error again.
         int tag = getCertificateLength(table);
         byte[] challenge = this.cipher.getChallenge();
         return new TaggedRecord(tag, bytes, challenge);
      }
      catch (Exception e)
      {
         throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e), e);
      }
   }


   @Override KeyedRecord mergeFrom(SdkFile file) throws ReaderException
   {
      try
      {
         byte[] cipherText = Codec.stringToBytes(SdkFile.toJson(file).toString());
         // The JSON is built before this insert and before setNumericId, so the serialized bytes
         // reflect the file as passed in. The returned row id then becomes both the file's numeric
         // id and the record key.
         long rowId = this.counterStore.insertRow(fileTable, file);
         String idType;
         String idValue;
         byte[] challenge = refreshStringId();
         file.setNumericId(rowId);
         // Files with a file id are keyed by type FILE and that id's name; all others fall back to
         // DEF and the hash of the file definition id, so such files must carry a definition id.
         if (file.hasFileId())
         {
            idType = "FILE";
            idValue = file.getFileId().getName();
         }
         else
         {
            idType = "DEF";
            idValue = file.getFileDefinitionId().getHash();
         }
         return new KeyedRecord(rowId, cipherText, idType, idValue, challenge);
      }
      catch (Exception e)
      {
         throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e), e);
      }
   }


   @Override SerialRecord toJson(LcMessage file) throws ReaderException
   {
      try
      {
         byte[] cipherText = Codec.stringToBytes(LcMessage.toJson(file).toString());
         long length = cipherText.length;
         // The record id is the value currently stored under messageTable; this method only reads
         // it and writes nothing back.
         long rowId = this.sequenceStore.getLong(messageTable);
         byte[] challenge = refreshStringId();
         return new SerialRecord(rowId, length, cipherText, challenge);
      }
      catch (Exception e)
      {
         throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e), e);
      }
   }


   /**
    * Wraps any failure of getChallenge, including a null session, in a ReaderException with the
    * cause attached.
    */
   private byte[] refreshStringId() throws ReaderException
   {
      try
      {
         return this.cipher.getChallenge();
      }
      catch (Exception e)
      {
         throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e), e);
      }
   }

}
