/*
 * An abstract persistence base whose subclasses supply the actual storage. It embeds six fixed
 * certificate strings, which getCertificate hands out by DataField slot, and it maps each Database
 * constant to a fixed storage name. Table names, table versions, certificate attributes and the
 * conversions between records, files, messages and payloads are left abstract. Every failure in
 * the concrete lookups is raised as a ReaderException that wraps an SdkStatus2 built by
 * ErrorFactory with GENERAL_ERROR. onSettingsChanged is a hook that does nothing by default;
 * subclasses can override it to react to a change between two Storage settings under a
 * CryptoSession.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.crypto.CryptoSession;
import com.telmerex.mobile.sdk.file.LcMessage;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.records.KeyedRecord;
import com.telmerex.mobile.sdk.records.SerialRecord;
import com.telmerex.mobile.sdk.records.TaggedRecord;
import com.telmerex.mobile.sdk.storage2.Storage;

//! Persistency. Subclass has to implement a storage solution for data of
//! various kind.
public abstract class CertificateStore {
    /**
     * getCertificate returns this text unchanged for kCertSlot1. Because it is a static final
     * String, every call for that slot returns the same String instance.
     */
    static final String slot1Certificate = "MIIDxTCCAq2gAwIBAgIQAqxcJmoLQJuPC3nyrkYldzANBgkqhkiG9w0BAQUF"
        + "ADBsMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDV"
        + "QQLExB3d3cuZGlnaWNlcnQuY29tMSswKQYDVQQDEyJEaWdpQ2VydCBIaWdoIE"
        + "Fzc3VyYW5jZSBFViBSb290IENBMB4XDTA2MTExMDAwMDAwMFoXDTMxMTExMDA"
        + "wMDAwMFowbDELMAkGA1UEBhMCVVMxFTATBgNVBAoTDERpZ2lDZXJ0IEluYzEZ"
        + "MBcGA1UECxMQd3d3LmRpZ2ljZXJ0LmNvbTErMCkGA1UEAxMiRGlnaUNlcnQgS"
        + "GlnaCBBc3N1cmFuY2UgRVYgUm9vdCBDQTCCASIwDQYJKoZIhvcNAQEBBQADgg"
        + "EPADCCAQoCggEBAMbM5XPm+9S75S0tMqbf5YE/yc0lSbZxKsPVlDRnogocsF9"
        + "ppkCxxLeyj9CYpKlBWTrT3JTWPNt0OKRKzE0lgvdKpVMSOO7zSW1xkX5jtqum"
        + "X8OkhPhPYlG++MXs2ziS4wblCJEMxChBVfvLWokVfnHoNb9Ncgk9vjo4UFt3M"
        + "RuNs8ckRZqnrG0AFFoEt7oT61EKmEFBIk5lYYeBQVCmeVyJ3hlKV9Uu5l0cUy"
        + "x+mM0aBhakaHPQNAQTXKFx01p8VdteZOE3hzBWBOURtCmAEvF5OYiiAhF8J2a"
        + "3iLd48soKqDirCmTCv2ZdlYTBoSUeh10aUAsgEsxBu24LUTi4S8sCAwEAAaNjM"
        + "GEwDgYDVR0PAQH/BAQDAgGGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFL"
        + "E+w2kD+L9HAdSYJhoIAu9jZCvDMB8GA1UdIwQYMBaAFLE+w2kD+L9HAdSYJhoI"
        + "Au9jZCvDMA0GCSqGSIb3DQEBBQUAA4IBAQAcGgaX3NecnzyIZgYIVyHbIUf4K"
        + "meqvxgydkAQV8GK83rZEWWONfqe/EW1ntlMMUu4kehDLI6zeM7b41N5cdblIZ"
        + "QB2lWHmiRk9opmzN6cN82oNLFpmyPInngiK3BD41VHMWEZ71jFhS9OMPagMRY"
        + "jyOfiZRYzy78aG6A9+MpeizGLYAiJLQwGXFK3xPkKmNEVX58Svnw2Yzi9RKR/"
        + "5CYrCsSXaQ3pjOLAEFe4yHYSkVXySGnYvCoCWw9E1CAx2/S6cCZdkGCevEsXC"
        + "S+0yx5DaMkHJ8HSXPfqIbloEpw8nL+e/IBcm2PN7EeqJSdnoDfzAIJ9VNep+O"
        + "kuE6N36B9K";

    /**
     * Returned for kCertSlot2. getCertificate is concrete, so subclasses receive this value unless
     * they override that method.
     */
    static final String slot2Certificate = "MIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4"
        + "GA1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2Jh"
        + "bFNpZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNM"
        + "jkwMzE4MTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLS"
        + "BSMzETMBEGA1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjC"
        + "CASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aE"
        + "yiie/QV2EcWtiHL8RgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPg"
        + "j0MK66X17YUhhB5uzsTgHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3r"
        + "DI6SYOgxXG71uL0gRgykmmKPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C"
        + "7v/U9AOEGM+iCK65TpjoWc4zdQQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZg"
        + "dbKfd/+RFO+uIEn8rUAVSNECMWEZXriX7613t2Saer9fwRPvm2L7DWzgVGkWq"
        + "QPabumDk3F2xmmFghcCAwEAAaNCMEAwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEw"
        + "EB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+oLkUkrk1Q+mOai97i3Ru8MA0GCSqGS"
        + "Ib3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZURUm7lgAJQayzE4aGKAczymvmdLm"
        + "6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMpjjM5RcOO5LlXbKr8EpbsU8Yt5"
        + "CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK6fBdRoyV3XpYKBovHd7NAD"
        + "dBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQXmcIfeg7jLQitChws/zy"
        + "rVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecsMx86OyXShkDOOyyG"
        + "eMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpHWD9f";

    /**
     * Returned for kCertSlot3. Editing the text changes what every caller of getCertificate
     * receives for that slot.
     */
    static final String slot3Certificate = "MIIDQTCCAimgAwIBAgITBmyfz5m/jAo54vB4ikPmljZbyjANBgkqhkiG9w0BAQ"
        + "sFADA5MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExB"
        + "BbWF6b24gUm9vdCBDQSAxMB4XDTE1MDUyNjAwMDAwMFoXDTM4MDExNzAwMDAw"
        + "MFowOTELMAkGA1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQ"
        + "W1hem9uIFJvb3QgQ0EgMTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCgg"
        + "EBALJ4gHHKeNXjca9HgFB0fW7Y14h29Jlo91ghYPl0hAEvrAIthtOgQ3pOsqT"
        + "QNroBvo3bSMgHFzZM9O6II8c+6zf1tRn4SWiw3te5djgdYZ6k/oI2peVKVuRF"
        + "4fn9tBb6dNqcmzU5L/qwIFAGbHrQgLKm+a/sRxmPUDgH3KKHOVj4utWp+UhnM"
        + "JbulHheb4mjUcAwhmahRWa6VOujw5H5SNz/0egwLX0tdHA114gk957EWW67c4"
        + "cX8jJGKLhD+rcdqsq08p8kDi1L93FcXmn/6pUCyziKrlA4b9v7LWIbxcceVOF"
        + "34GfID5yHI9Y/QCB/IIDEgEw+OyQmjgSubJrIqg0CAwEAAaNCMEAwDwYDVR0"
        + "TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0OBBYEFIQYzIU07LwM"
        + "lJQuCFmcx7IQTgoIMA0GCSqGSIb3DQEBCwUAA4IBAQCY8jdaQZChGsV2USggN"
        + "iMOruYou6r4lK5IpDB/G/wkjUu0yKGX9rbxenDIU5PMCCjjmCXPI6T53iHTfI"
        + "UJrU6adTrCC2qJeHZERxhlbI1Bjjt/msv0tadQ1wUsN+gDS63pYaACbvXy8MW"
        + "y7Vu33PqUXHeeE6V/Uq2V8viTO96LXFvKWlJbYK8U90vvo/ufQJVtMVT8QtPH"
        + "Rh8jrdkPSHCa2XV4cdFyQzR1bldZwgJcJmApzyMZFo6IQ6XU5MsI+yMRQ+hDK"
        + "XJioaldXgjUkK642M4UwtBV8ob2xJNDd2ZhwLnoQdeXeGADbkpyrqXRfboQno"
        + "ZsG4q5WTP468SQvvG5";

    /**
     * Returned for kCertSlot4. It is split into concatenated literals only for line length;
     * getCertificate returns the joined string.
     */
    static final String slot4Certificate = "MIIFQTCCAymgAwIBAgITBmyf0pY1hp8KD+WGePhbJruKNzANBgkqhkiG9w0BAQ"
        + "wFADA5MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExB"
        + "BbWF6b24gUm9vdCBDQSAyMB4XDTE1MDUyNjAwMDAwMFoXDTQwMDUyNjAwMDAw"
        + "MFowOTELMAkGA1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQ"
        + "W1hem9uIFJvb3QgQ0EgMjCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCgg"
        + "IBAK2Wny2cSkxKgXlRmeyKy2tgURO8TW0G/LAIjd0ZEGrHJgw12MBvIITplLG"
        + "bhQPDW9tK6Mj4kHbZW0/jTOgGNk3Mmqw9DJArktQGGWCsN0R5hYGCrVo34A3M"
        + "naZMUnbqQ523BNFQ9lXg1dKmSYXpN+nKfq5clU1Imj+uIFptiJXZNLhSGkOQs"
        + "L9sBbm2eLfq0OQ6PBJTYv9K8nu+NQWpEjTj82R0Yiw9AElaKP4yRLuH3WUnAn"
        + "E72kr3H9rN9yFVkE8P7K6C4Z9r2UXTu/Bfh+08LDmG2j/e7HJV63mjrdvdfLC"
        + "6HM783k81ds8P+HgfajZRRidhW+mez/CiVX18JYpvL7TFz4QuK/0NURBs+18b"
        + "vBt+xa47mAExkv8LV/SasrlX6avvDXbR8O70zoan4G7ptGmh32n2M8ZpLpcTn"
        + "qWHsFcQgTfJU7O7f/aS0ZzQGPSSbtqDT6ZjmUyl+17vIWR6IF9sZIUVyzfpYg"
        + "wLKhbcAS4y2j5L9Z469hdAlO+ekQiG+r5jqFoz7Mt0Q5X5bGlSNscpb/xVA1w"
        + "f+5+9R+vnSUeVC06JIglJ4PVhHvG/LopyboBZ/1c6+XUyo05f7O0oYtlNc/LM"
        + "gRdg7c3r3NunysV+Ar3yVAhU/bQtCSwXVEqY0VThUWcI0u1ufm8/0i2BWSlmy"
        + "5A5lREedCf+3euvAgMBAAGjQjBAMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PA"
        + "QH/BAQDAgGGMB0GA1UdDgQWBBSwDPBMMPQFWAJI/TPlUq9LhONmUjANBgkqhk"
        + "iG9w0BAQwFAAOCAgEAqqiAjw54o+Ci1M3m9Zh6O+oAA7CXDpO8Wqj2LIxyh6mx"
        + "/H9z/WNxeKWHWc8w4Q0QshNabYL1auaAn6AFC2jkR2vHat+2/XcycuUY+gn0o"
        + "JMsXdKMdYV2ZZAMA3m3MSNjrXiDCYZohMr/+c8mmpJ5581LxedhpxfL86kSk5"
        + "Nrp+gvU5LEYFiwzAJRGFuFjWJZY7attN6a+yb3ACfAXVU3dJnJUH/jWS5E4yw"
        + "l7uxMMne0nxrpS10gxdr9HIcWxkPo1LsmmkVwXqkLN1PiRnsn/eBG8om3zEK2"
        + "yygmbtmlyTrIQRNg91CMFa6ybRoVGld45pIq2WWQgj9sAq+uEjonljYE1x2ig"
        + "GOpm/HlurR8FLBOybEfdF849lHqm/osohHUqS0nGkWxr7JOcQ3AWEbWaQbLU8"
        + "uz/mtBzUF+fUwPfHJ5elnNXkoOrJupmHN5fLT0zLm4BwyydFy4x2+IoZCn9Kr"
        + "5v2c69BoVYh63n749sSmvZ6ES8lgQGVMDMBu4Gon2nL2XA46jCfMdiyHxtN/k"
        + "HNGfZQIG6lzWE7OE76KlXIx3KadowGuuQNKotOrN8I1LOJwZmhsoVLiJkO/Kd"
        + "YE+HvJkJMcYr07/R54H9jVlpNMKVv/1F2Rs76giJUmTtt8AF9pYfl3uxRuw0d"
        + "FfIRDH+fO6AgonB8Xx1sfT4PsJYGw=";

    /**
     * Returned for kCertSlot5. Like the other slot strings, it is package-private, so code in the
     * same package can also read it directly without going through getCertificate.
     */
    static final String slot5Certificate = "MIIBtjCCAVugAwIBAgITBmyf1XSXNmY/Owua2eiedgPySjAKBggqhkjOPQQDAj"
        + "A5MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF"
        + "6b24gUm9vdCBDQSAzMB4XDTE1MDUyNjAwMDAwMFoXDTQwMDUyNjAwMDAwMFow"
        + "OTELMAkGA1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1he"
        + "m9uIFJvb3QgQ0EgMzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCmXp8ZBf8"
        + "ANm+gBG1bG8lKlui2yEujSLtf6ycXYqm0fc4E7O5hrOXwzpcVOho6AF2hiRVd"
        + "9RFgdszflZwjrZt6jQjBAMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQD"
        + "AgGGMB0GA1UdDgQWBBSrttvXBp43rDCGB5Fwx5zEGbF4wDAKBggqhkjOPQQDA"
        + "gNJADBGAiEA4IWSoxe3jfkrBqWTrBqYaGFy+uGh0PsceGCmQ5nFuMQCIQCcAu"
        + "/xlJyzlvnrxir4tiz+OpAUFteMYyRIHN8wfdVoOw==";

    /**
     * Returned for kCertSlot6, the last slot handled by getCertificate; any other DataField value
     * falls through to that method's error branch.
     */
    static final String slot6Certificate = "MIIB8jCCAXigAwIBAgITBmyf18G7EEwpQ+Vxe3ssyBrBDjAKBggqhkjOPQQDAz"
        + "A5MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF"
        + "6b24gUm9vdCBDQSA0MB4XDTE1MDUyNjAwMDAwMFoXDTQwMDUyNjAwMDAwMFow"
        + "OTELMAkGA1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1he"
        + "m9uIFJvb3QgQ0EgNDB2MBAGByqGSM49AgEGBSuBBAAiA2IABNKrijdPo1MN/s"
        + "GKe0uoe0ZLY7Bi9i0b2whxIdIA6GO9mif78DluXeo9pcmBqqNbIJhFXRbb/eg"
        + "QbeOc4OO9X4Ri83BkM6DLJC9wuoihKqB1+IGuYgbEgds5bimwHvouXKNCMEAw"
        + "DwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0OBBYEFNPsx"
        + "zplbszh2naaVvuc84ZtV+WBMAoGCCqGSM49BAMDA2gAMGUCMDqLIfG9fhGt0O"
        + "9Yli/W651+kI0rz2ZVwyzjKKlwCkcO8DdZEv8tmZQoTipPNU0zWgIxAOp1AE4"
        + "7xDqUEpHJWEadIRNyp4iciuRMStuW1KyLa2tJElMzrdfkviT8tQp21KW8EA==";

    /**
     * Names the logical tables passed to the abstract getTableName and getTableVersion. The codes
     * run 0 to 6 in declaration order, so each code equals the constant's ordinal(). Inserting a
     * constant in the middle breaks that match unless the following codes are renumbered.
     */
    public enum Table {
        TABLE_SDK_CONFIG(0),

        TABLE_REGISTRATION(1),

        TABLE_FILES(2),

        TABLE_BLE_CONFIG(3),

        TABLE_DEVICE_INFO(4),

        TABLE_CERT_DATA(5),

        TABLE_LC_MESSAGES(6);

        /**
         * Numeric identifier fixed per constant at construction; for example, TABLE_CERT_DATA
         * holds 5.
         */
        private int code;

        // Constructor
        Table(int code) {
            this.code = code;
        }
    }

    // Databases supported
    public enum Database {
        /**
         * Maps to code 0 and to the first name returned by getDatabaseName.
         */
        DB_SDK(0),
        DB_LC_MESSAGES(1);

        /**
         * Fixed per constant at construction; for example, DB_LC_MESSAGES holds 1.
         */
        private int code;

        // Constructor
        Database(int code) {
            this.code = code;
        }
    }

    //! Gets a certificate's attribute.
    abstract int getCertificateStatus(DataField certificate);

    //! Gets a certificate's attribute.
    abstract int getCertificateSize(DataField certificate);

    //! Gets a certificate's attribute.
    abstract String getCertificateHash(DataField certificate) throws ReaderException;

    //! Gets the storage name of a table.
    abstract String getTableName(Table table) throws ReaderException;

    /**
     * Unlike getTableName, this mapping is concrete and shared by all subclasses. Each Database
     * constant has a fixed string, so the same constant always yields the same name. A null
     * argument makes the switch throw NullPointerException rather than ReaderException.
     */
    String getDatabaseName(Database database) throws ReaderException {
        switch (database) {
            case DB_SDK:
                return "ARFAD";
            case DB_LC_MESSAGES:
                return "HFGRT";
            // Both current constants have a case, so this branch is reached only if a constant is
            // added to Database without a matching case here.
            default: {
                // The message text is carried in the SdkStatus2 that ErrorFactory creates with
                // GENERAL_ERROR. Callers see it only through the thrown ReaderException.
                SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "table not found");
                throw new ReaderException(status);
            }
        }
    }

    /**
     * Resolves a DataField slot to one of the six embedded strings through a switch. For example,
     * kCertSlot3 returns slot3Certificate. A null certificate throws NullPointerException from the
     * switch itself.
     */
    String getCertificate(DataField certificate) throws ReaderException {
        switch (certificate) {
            case kCertSlot1:
                return slot1Certificate;
            case kCertSlot2:
                return slot2Certificate;
            case kCertSlot3:
                return slot3Certificate;
            case kCertSlot4:
                return slot4Certificate;
            case kCertSlot5:
                return slot5Certificate;
            case kCertSlot6:
                return slot6Certificate;
            // Any DataField value other than the six slot constants ends here, so callers must
            // catch ReaderException when the slot comes from outside input.
            default: {
                SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "certificate not found");

                throw new ReaderException(status);
            }
        }
    }

    /**
     * A subclass hook that yields a KeyedRecord for the given SdkFile or signals failure with a
     * ReaderException. It is overloaded by mergeFrom(Payload), which returns nothing.
     */
    abstract KeyedRecord mergeFrom(SdkFile file) throws ReaderException;

    /**
     * A subclass hook that yields a SerialRecord for an LcMessage. Problems are reported only
     * through ReaderException.
     */
    abstract SerialRecord toJson(LcMessage message) throws ReaderException;

    /**
     * Takes a certificate slot and raw bytes and returns a TaggedRecord from the subclass. This
     * differs from getCertificate, which only reads the embedded text.
     */
    abstract TaggedRecord writeCertificate(DataField certificate, byte[] data) throws ReaderException;

    //! Gets a certificate's attribute.
    abstract int getCertificateLength(DataField certificate) throws ReaderException;

    //! Gets a certificate's attribute.
    abstract String getCertificateAlias(DataField certificate) throws ReaderException;

    /**
     * Returns nothing, so callers learn of failure only through the thrown ReaderException.
     */
    abstract void toRequest(Payload request) throws ReaderException;

    /**
     * The Payload overload of mergeFrom. Unlike the SdkFile overload, it produces no record, so
     * any outcome rests on the subclass implementation.
     */
    abstract void mergeFrom(Payload record) throws ReaderException;

    //! Gets current version of table object.
    abstract int getTableVersion(Table table);

    /*! Called when the storage settings change.
     * @param crypto
     * @param oldStore Settings before the change
     * @param newStore Settings after the change
     */
    void onSettingsChanged(final CryptoSession crypto, final Storage oldStore, final Storage newStore)
    {
        // Default implementation does nothing.
    }
}
