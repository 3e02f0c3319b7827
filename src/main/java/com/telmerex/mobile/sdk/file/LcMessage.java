/*
 * Holds one message between parties, with its two versions, source and destination, the file it
 * concerns, app id and instance id, transport and a byte payload, and writes it to JSON. The
 * constructor clones the payload and the payload getter hands out clones, so the stored bytes
 * can't be changed from outside. Each getter returns the field shown in its body, whatever its
 * name suggests, and toJson reads every field through them. Equality and hashing use the same six
 * fields and leave out both versions and the transport.
 */
package com.telmerex.mobile.sdk.file;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkErrorException;
import com.telmerex.mobile.sdk.types.TransportType;

public final class LcMessage {
    private int storageVersion;
    private Party source;
    private byte[] data;
    private int lcMessageVersion;
    String mobileAppInstanceId;
    FileName fileInfo;
    TransportType rfInterface;
    private Endpoint destination;
    private long mobileAppId;

    /**
     * Keys used by toJson; each field is written under the key of the same name.
     */
    private static  String STORAGE_VERSION_KEY = "storageVersion";
    private static String LC_MESSAGE_VERSION_KEY = "lcMessageVersion";
    private static String SOURCE_KEY = "source";
    private static String DESTINATION_KEY = "destination";
    private static String DATA_KEY = "data";
    private static String FILE_INFO_KEY = "fileInfo";
    private static String FILE_NAME_KEY = "fileName";
    private static String MOBILE_APP_ID_KEY = "mobileAppId";
    private static String MOBILE_APP_INSTANCE_ID_KEY = "mobileAppInstanceId";
    private static String RF_INTERFACE_KEY = "rfInterface";

    public static JSONObject toJson(LcMessage instance) throws JSONException {
        JSONObject json = new JSONObject();
        // Key to getter pairing: storageVersion from getStringId, lcMessageVersion from
        // getFileStatus, source from getFileIdHash, destination from getNumericId, mobileAppId
        // from getFileDefinitionHash, instance id from getMetadata.
        json.put(STORAGE_VERSION_KEY, instance.getStringId());
        json.put(LC_MESSAGE_VERSION_KEY, instance.getFileStatus());
        json.put(SOURCE_KEY, instance.getFileIdHash());
        json.put(DESTINATION_KEY, instance.getNumericId());
        json.put(MOBILE_APP_ID_KEY, instance.getFileDefinitionHash());
        json.put(MOBILE_APP_INSTANCE_ID_KEY, instance.getMetadata());
        String rfInterfaceString;
        // Switching on a null transport throws a NullPointerException. Any constant not listed
        // below is written as UNKNOWN, and BLE_PERIPHERAL is written as plain BLE.
        switch(instance.getFileId()) {
            case BLE_PERIPHERAL: rfInterfaceString = "BLE";
                break;
            case BLE_CENTRAL: rfInterfaceString = "BLE_CENTRAL";
                break;
            case HCE: rfInterfaceString = "HCE";
                break;
            default: rfInterfaceString = "UNKNOWN";
        }
        json.put(RF_INTERFACE_KEY, rfInterfaceString);
        // The fileName object is nested inside fileInfo, so a message without a file has no
        // fileInfo key at all.
        if (instance.getFileDefinitionId() != null) {
            JSONObject fileNameJson = FileName.toJson(instance.getFileDefinitionId());
            JSONObject fileInfoJson = new JSONObject();
            fileInfoJson.put(FILE_NAME_KEY, fileNameJson);
            json.put(FILE_INFO_KEY, fileInfoJson);
        }
        // The payload goes last, as Base64 text; an encoding failure becomes a JSONException with
        // the SDK status.
        byte[] data = instance.refreshStringId();
        if (data == null) {
            throw new JSONException("Data must not be null");
        }
        try {
            String tmp = ErrorFactory.encodeBase64(data);
            json.put(DATA_KEY, tmp);
        } catch (SdkErrorException e) {
            throw new JSONException(e.getStatus().toString());
        }
        return json;
    }

    public LcMessage(int storageVersion, int lcMessageVersion, Party source, Endpoint destination, FileName fileInfo, long mobileAppid, String mobileAppInstanceId, TransportType rfInterface, byte[] data) {
        this.storageVersion = storageVersion;
        this.lcMessageVersion = lcMessageVersion;
        this.source = source;
        this.destination = destination;
        this.fileInfo = fileInfo;
        this.mobileAppId = mobileAppid;
        this.mobileAppInstanceId = mobileAppInstanceId;
        // Cloning makes a null payload throw here, so every constructed message holds a byte
        // array.
        this.data = data.clone();
        this.rfInterface = rfInterface;
    }

    /**
     * Returns a fresh copy of the payload on each call.
     */
    public byte[] refreshStringId() {
        return data.clone();
    }

    public Endpoint getNumericId() {
        return destination;
    }

    public FileName getFileDefinitionId() {
        return fileInfo;
    }

    public long getFileDefinitionHash() {
        return mobileAppId;
    }

    public String getMetadata() {
        return mobileAppInstanceId;
    }

    public int getFileStatus() {
        return lcMessageVersion;
    }

    public TransportType getFileId() {
        return rfInterface;
    }

    public Party getFileIdHash() {
        return source;
    }

    public int getStringId() {
        return storageVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || LcMessage.class != o.getClass()) return false;

        LcMessage other = (LcMessage) o;

        // Enums compare by identity, so != is enough for source and destination.
        if(this.source != other.getFileIdHash()) {
            return false;
        }
        if(this.destination != other.getNumericId()) {
            return false;
        }
        if(!Arrays.equals(this.data, other.refreshStringId())) {
            return false;
        }
        // A null fileInfo matches only another null; otherwise FileName.equals decides by project
        // id and file id contents.
        if (fileInfo == null) {
            if (other.getFileDefinitionId() != null) {
                return false;
            }
        } else if (!fileInfo.equals(other.getFileDefinitionId())) {
            return false;
        }

        if(this.mobileAppId != other.getFileDefinitionHash()) {
            return false;
        }

        if (this.mobileAppInstanceId == null ? other.getMetadata() != null : !this.mobileAppInstanceId.equals(other.getMetadata())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        // Calls hashCode on source and destination directly, so both must be non-null; data,
        // fileInfo and the instance id fall back to 0 when null.
        int result = this.source.hashCode();

        result = result + 11129;
        result = prime * result + this.destination.hashCode();
        result = prime * result + ((this.data == null) ? 0 : Arrays.hashCode(this.data));
        result = prime * result + ((this.fileInfo == null) ? 0 : this.fileInfo.hashCode());
        result = prime * result + Long.valueOf(this.mobileAppId).hashCode();
        result = prime * result + ((this.mobileAppInstanceId == null) ? 0 : this.mobileAppInstanceId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints only the payload length and the two parties' labels, not the bytes themselves.
        return "LC Message with " + this.data.length + " bytes" + ", source: " + this.source + " / destination: " + this.destination;
    }
}
