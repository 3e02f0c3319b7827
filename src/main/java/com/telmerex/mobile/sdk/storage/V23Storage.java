/*
 * Supplies the fixed V2.3 storage layout to CertificateStore: each DataField maps to a five-letter
 * string alias, each Table to a string name and a version number, and each table's version and
 * magic-word fields resolve to that same number. writeCertificate turns a field into a
 * TaggedRecord identified by its alias. The SdkFile and LcMessage methods serialize to UTF-8 JSON
 * and wrap the bytes in a KeyedRecord or a SerialRecord. Numeric tags and the Payload hooks play
 * no part: the tag lookup always throws and both hooks return without touching the payload.
 * Unknown fields or tables end in a GENERAL_ERROR ReaderException, or in 10000 for the number
 * lookups.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.file.LcMessage;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.records.KeyedRecord;
import com.telmerex.mobile.sdk.records.SerialRecord;
import com.telmerex.mobile.sdk.records.TaggedRecord;

final class V23Storage extends CertificateStore
{
   @Override int getCertificateLength(DataField certificate) throws ReaderException
   {
      // V2.3 identifies fields by the string alias below rather than a number, so any caller
      // asking for a tag gets a GENERAL_ERROR ReaderException.
      throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not implemented in V2.3"));
   }


   @Override String getCertificateAlias(DataField certificate) throws ReaderException
   {
      // writeCertificate uses the returned alias as the record tag, so changing an alias changes
      // how that field's records are identified.
      switch (certificate)
      {
         case kLcMessageDataKeyVersion: { return "ZGUKU"; }
         case kLcMessageDataIv: { return "NJSGS"; }
         case kLcMessageDataKey: { return "MVPPR"; }
         case kLcMessageDataMagicWord: { return "ZXTAF"; }
         case kLcMessageDataVersion: { return "YBTKZ"; }
         case kFileDataKeyVersion: { return "OYRDM"; }
         case kFileDataIv: { return "GNMUQ"; }
         case kFileDataKey: { return "HLZGL"; }
         case kFileDataMagicWord: { return "VVZMW"; }
         case kFileDataVersion: { return "TSRIU"; }
         case kBleConfigDataKeyVersion: { return "DBIYD"; }
         case kBleConfigDataIv: { return "YBHEY"; }
         case kBleConfigDataKey: { return "SSCVY"; }
         case kBleConfigDataMagicWord: { return "YMKXY"; }
         case kBleConfigDataVersion: { return "YONUT"; }
         case kDeviceInfoDataKeyVersion: { return "YZIRQ"; }
         case kDeviceInfoDataIv: { return "OMXXQ"; }
         case kDeviceInfoDataKey: { return "EATIO"; }
         case kDeviceInfoDataMagicWord: { return "QTJQP"; }
         case kDeviceInfoDataVersion: { return "ZNWRW"; }
         case kSdkConfigDataKeyVersion: { return "FSKSV"; }
         case kSdkConfigDataIv: { return "VZZGG"; }
         case kSdkConfigDataKey: { return "FNCXI"; }
         case kSdkConfigDataMagicWord: { return "TOLYM"; }
         case kSdkConfigDataVersion: { return "CDVHX"; }
         case kCertDataKeyVersion: { return "ZZATF"; }
         case kCertDataIv: { return "XLMUM"; }
         case kCertDataKey: { return "FILCM"; }
         case kCertDataMagicWord: { return "TYVEI"; }
         case kCertDataVersion: { return "BOFAJ"; }
         case kRegistrationDataKeyVersion: { return "FFHBZ"; }
         case kRegistrationDataIv: { return "GBDEJ"; }
         case kRegistrationDataKey: { return "LDDAB"; }
         case kRegistrationDataMagicWord: { return "NJRLJ"; }
         case kRegistrationDataVersion: { return "WSMMZ"; }
         case kCurrentSecurityCategory: { return "FEFLA"; }
         case kIsRegistered : { return "FBOAO"; }
         case kDeviceId : { return "RZCGT"; }
         case kMobileInstanceId : { return "UWXTR"; }
         case kPushType : { return "QBQDJ"; }
         case kPushToken : { return "HUEJX"; }
         case kCertSlot1 : { return "UZWEW"; }
         case kCertSlot2 : { return "AOSMK"; }
         case kCertSlot3 : { return "FCMCZ"; }
         case kCertSlot4 : { return "FIYJZ"; }
         case kCertSlot5 : { return "CEASO"; }
         case kCertSlot6 : { return "KMQUI"; }
         case kDeviceInfoSecurityCategory: { return "TQMPA"; }
         case kBleSupported: { return "UEJZW"; }
         case kHceSupported: { return "XXAHE"; }
         case kOsType: { return "LXQNF"; }
         case kBleRegistered: { return "HLSJL"; }
         case kHceRegistered: { return "IKOZH"; }
         case kMobileAppId: { return "TXXGD"; }
         case kOsVersion: { return "NIAPE"; }
         case kPhoneModel: { return "FPUIB"; }
         case kPhoneVendor: { return "TQSCU"; }
         case kBlePowerLevel: { return "CDTRZ"; }
         case kRSSI: { return "CCWFM"; }
         case kBleRole: { return "FHZOD"; }
         case kMetadataVersion: { return "STOCO"; }
         case kSdkVersion: { return "IGSPQ"; }
         // Fields with no alias end here, for example every table-secret field such as
         // kLcMessageDataTableSecret.
         default:
            throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error"));
      }
   }


   /**
    * Returns the version of the table that owns a version field. Each number equals
    * getTableVersion for that table, so the two switches must change together:
    * kBleConfigDataVersion and TABLE_BLE_CONFIG both give 5.
    */
   @Override int getCertificateSize(DataField table)
   {
      switch (table)
      {
         case kLcMessageDataVersion:
            return 7;
         case kDeviceInfoDataVersion:
            return 6;
         case kFileDataVersion:
            return 3;
         case kRegistrationDataVersion:
            return 2;
         case kBleConfigDataVersion:
            return 5;
         case kCertDataVersion:
            return 4;
         case kSdkConfigDataVersion:
            return 1;
         default:
            // Any other field, including every non-version field, gets 10000, far above any real
            // version here.
            return 10000;
      }
   }


   /**
    * Same per-table numbers as getCertificateSize, keyed by the magic-word fields instead:
    * kCertDataMagicWord gives 4, like TABLE_CERT_DATA.
    */
   @Override int getCertificateStatus(DataField table)
   {
      switch (table)
      {
         case kLcMessageDataMagicWord:
            return 7;
         case kDeviceInfoDataMagicWord:
            return 6;
         case kFileDataMagicWord:
            return 3;
         case kRegistrationDataMagicWord:
            return 2;
         case kBleConfigDataMagicWord:
            return 5;
         case kSdkConfigDataMagicWord:
            return 1;
         case kCertDataMagicWord:
            return 4;
         default:
            return 10000;
      }
   }


   /**
    * In this layout each of the seven tables has a name of its own.
    */
   @Override String getTableName(Table table) throws ReaderException
   {
      switch (table)
      {
         case TABLE_REGISTRATION:
            return "LHTEG";
         case TABLE_BLE_CONFIG:
            return "HVGAO";
         case TABLE_CERT_DATA:
            return "JPXBG";
         case TABLE_SDK_CONFIG:
            return "JDRJK";
         case TABLE_DEVICE_INFO:
            return "RUNWC";
         case TABLE_FILES:
            return "TPBYN";
         case TABLE_LC_MESSAGES:
            return "OWPAC";
      }
      // Reached only for a Table constant with no case above, since the switch has no default; a
      // null table throws NullPointerException at the switch instead.
      throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "table not found"));

   }


   @Override int getTableVersion(Table table)
   {
      switch (table)
      {
         case TABLE_REGISTRATION:
            return 2;
         case TABLE_BLE_CONFIG:
            return 5;
         case TABLE_CERT_DATA:
            return 4;
         case TABLE_SDK_CONFIG:
            return 1;
         case TABLE_DEVICE_INFO:
            return 6;
         case TABLE_FILES:
            return 3;
         case TABLE_LC_MESSAGES:
            return 7;
         default:
            // Unknown tables get the same 10000 sentinel as the field lookups.
            return 10000;
      }
   }


   /**
    * Only the seven magic-word fields have a hash string; every other field throws.
    */
   @Override String getCertificateHash(DataField table) throws ReaderException
   {
      switch (table)
      {
         case kLcMessageDataMagicWord:
            return "FJEAI";
         case kDeviceInfoDataMagicWord:
            return "BEXKM";
         case kFileDataMagicWord:
            return "HHPHM";
         case kRegistrationDataMagicWord:
            return "RYIBO";
         case kBleConfigDataMagicWord:
            return "YNCRK";
         case kSdkConfigDataMagicWord:
            return "WMJYL";
         case kCertDataMagicWord:
            return "IXPZN";
         default:
            throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "error"));
      }
   }


   /**
    * V2.3 leaves payloads exactly as they are, whereas V24Storage uses this hook to extend them.
    */
   @Override void mergeFrom(Payload payload)
   {
      // no implementation
   }


   @Override void toRequest(Payload payload)
   {
      // no implementation
   }


   @Override TaggedRecord writeCertificate(DataField table, byte[] bytes) throws ReaderException
   {
      // For fields without an alias, getCertificateAlias throws, and that ReaderException reaches
      // the caller unwrapped.
      String alias = getCertificateAlias(table);
      return new TaggedRecord(alias,bytes);
   }


   @Override KeyedRecord mergeFrom(SdkFile file) throws ReaderException
   {
      try
      {
         // Runs before serialization and before getStringId is read, so both the JSON and the
         // record key are taken after the refresh.
         file.refreshStringId();
         // getBytes with a charset name declares UnsupportedEncodingException; the catch below
         // wraps it together with any other failure.
         byte[] bytes = SdkFile.toJson(file).toString().getBytes("UTF-8");
         KeyedRecord lcFile = new KeyedRecord(file.getStringId(), bytes);
         return lcFile;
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
         byte[] bytes = LcMessage.toJson(file).toString().getBytes("UTF-8");
         // Uses row id 0 and an empty trailing array, where V24Storage puts a sequence value and a
         // session challenge; the length is the UTF-8 byte count.
         SerialRecord lcMessage = new SerialRecord(0, bytes.length, bytes, new byte[0]);
         return lcMessage;
      }
      catch (Exception e)
      {
         throw new ReaderException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e), e);
      }
   }

}
