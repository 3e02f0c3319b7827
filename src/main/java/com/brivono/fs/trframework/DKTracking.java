package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a tracking record returned by the device after executing an operation.
 *
 */
public class DKTracking implements Parcelable {
    /**
     * Every field is listed in both serializer methods below. A new field must be added to both,
     * or it is lost across a parcel.
     */
    private long keySerial;
    private int operationCode;
    private long deviceSerial;
    private long keyTimestamp;
    private long deviceSystemCode;
    private double latitude;
    private double longitude;
    private double locationAccuracy;
    private long locationTimestamp;
    private long remoteProgrammingId;
    private String keyInfo;
    private long activityDate;
    private byte[] deviceBatteryStatus;
    private DKDownloadType downloadType;
    private int checksum;
    private long keySystemCode;
    private long brokerReferenceTime;

    /**
     * Default battery status when none is present, so the field is not left null by the shown
     * paths.
     */
    private static final byte[] emptyBytes = {};
    /**
     * Used when the record or JSON has no download type code.
     */
    private static final DKDownloadType defaultDownloadType = DKDownloadType.Extra;

    /**
     * Protected constructor to prevent instantiation.
     */
    protected DKTracking() {
    }

    /**
     * Absent record values become 0, 0.0 or "". operationCode becomes -1, so a missing code is
     * told apart from code 0.
     */
    DKTracking(TrackingRecord record) {
        keySerial =  StringUtil.longOrDefault(record.getKeySerial(),  0L);
        operationCode =  StringUtil.intOrDefault(record.getOperationCode(),  -1);
        deviceSerial =  StringUtil.longOrDefault(record.getDeviceSerial(),  0L);
        keyTimestamp =  StringUtil.longOrDefault(record.getKeyTimestamp(),  0L);
        deviceSystemCode =  StringUtil.longOrDefault(record.getDeviceSystemCode(),  0L);
        latitude =  StringUtil.doubleOrDefault(record.getLatitudeValue(),  0.0);
        longitude =  StringUtil.doubleOrDefault(record.getLongitude(),  0.0);
        locationAccuracy =  StringUtil.doubleOrDefault(record.getLocationAccuracy(),  0.0);
        locationTimestamp =  StringUtil.longOrDefault(record.getLocationTimestamp(),  0L);
        remoteProgrammingId =  StringUtil.longOrDefault(record.getRemoteProgrammingId(),  0L);
        keyInfo =  StringUtil.stringOrDefault(record.getKeyholderInfo(),  "");
        activityDate =  StringUtil.longOrDefault(record.getActivityTimestamp(),  0L);
        deviceBatteryStatus =  StringUtil.bytesOrDefault(record.getDeviceBatteryStatus(), emptyBytes);
        // The type passes through its int code, the same form the JSON uses.
        downloadType =  DKDownloadType.fromCode(StringUtil.intOrDefault(record.getDownloadType(), defaultDownloadType.getCode()));
        checksum =  StringUtil.intOrDefault(record.getChecksumValue(),  0);
        keySystemCode =  StringUtil.longOrDefault(record.getKeySystemCode(),  0L);
        brokerReferenceTime =  StringUtil.longOrDefault(record.getBrokerReferenceTime(),  0L);
    }

    /**
     * Returns the date the key performed the operation.
     */
    public long getActivityDate() {
        return activityDate;
    }

    public long getBrokerReferenceTime() {
        return brokerReferenceTime;
    }

    /**
     * Returns an integer representing the checksum for the tracking record.
     *
     * @return the checksum.
     */
    public int getChecksum() {
        return checksum;
    }

    /**
     * Returns a byte array representing the device battery status as it was read by the
     * authorizing key. Returns an empty array if the value is not available.
     *
     * @return the device battery status, or an empty array.
     */
    public byte[] getDeviceBatteryStatus() {
        return deviceBatteryStatus;
    }

    /**
     * Returns the serial number of the device that performed the operation.
     *
     * @return the device serial number, or zero if the value is not available.
     */
    public long getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Returns the system code of the device that performed the operation.
     *
     * @return the device system code, or zero if the value is not available.
     */
    public long getDeviceSystemCode() {
        return deviceSystemCode;
    }

    /**
     * Returns the download type for this operation.
     *
     * @return the download type.
     */
    public DKDownloadType getDownloadType() {
        return downloadType;
    }

    /**
     * returns information about the key.
     *
     * @return information about the key.
     */
    public String getKeyInfo() {
        return keyInfo;
    }

    /**
     * Returns the serial number of the key used to authorize the operation.
     *
     * @return the key serial number.
     */
    public long getKeySerial() {
        return keySerial;
    }

    /**
     * Returns the system code of the key.
     *
     * @return the key system code, or zero if the value is not available.
     */
    public long getKeySystemCode() {
        return keySystemCode;
    }

    /**
     * Returns the timestamp of the key used to authorize the operation.
     *
     * @return the key timestamp, or zero if the value is not available.
     */
    public long getKeyTimestamp() {
        return keyTimestamp;
    }

    /**
     * Returns the latitude coordinate of the device at the time the operation was performed.
     *
     * @return the latitude value, or zero if the value is not available.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns the estimated accuracy of the device's location provider when the operation was performed.
     *
     * @return the location accuracy, or zero if the value is not available.
     */
    public double getLocationAccuracy() {
        return locationAccuracy;
    }

    /**
     * Returns the timestamp of the location coordinates returned.
     *
     * @return the location timestamp
     */
    public long getLocationTimestamp() {
        return locationTimestamp;
    }

    /**
     * Returns the longitude coordinate of the device at the time the operation was performed.
     *
     * @return the longitude value, or zero if the value is not available.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the operation type.
     *
     * @return the operation type.
     */
    public int getOperationCode() {
        return operationCode;
    }

    /**
     * Returns the remote programming ID of the key used to authorize the operation.
     *
     * @return the remote programming ID, or zero if the value is not available.
     */
    public long getRemoteProgrammingId() {
        return remoteProgrammingId;
    }

    /**
     * Only location, system code and remote programming ID have setters. The other fields are
     * fixed once built.
     */
    public void setDeviceSystemCode(long deviceSystemCode) {
        this.deviceSystemCode = deviceSystemCode;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocationAccuracy(double locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public void setLocationTimestamp(long locationTimestamp) {
        this.locationTimestamp = locationTimestamp;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRemoteProgrammingId(long remoteProgrammingId) {
        this.remoteProgrammingId = remoteProgrammingId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel content is produced by the JSON serializer, so the keys below are the
        // parcelled form.
        serializer.writeToParcel(this, dest, flags);
    }

    /**
     * Key strings must match exactly between toJsonObject and fromJsonObject. A mismatch silently
     * gives the default value on read.
     */
    static final JsonSerializer<DKTracking> serializer = new JsonSerializer<DKTracking>() {

        @Override
        JSONObject toJsonObject(DKTracking obj) {
            JSONObject json = new JSONObject();
            JsonUtil.<Long>put(json, "keySerial", obj.keySerial);
            JsonUtil.<Integer>put(json, "operationCode", obj.operationCode);
            JsonUtil.<Long>put(json, "deviceSerial", obj.deviceSerial);
            JsonUtil.<Long>put(json, "keyTimestamp", obj.keyTimestamp);
            JsonUtil.<Long>put(json, "deviceSystemCode", obj.deviceSystemCode);
            JsonUtil.<Double>put(json, "latitude", obj.latitude);
            JsonUtil.<Double>put(json, "longitude", obj.longitude);
            JsonUtil.<Double>put(json, "locationAccuracy", obj.locationAccuracy);
            JsonUtil.<Long>put(json, "locationTimestamp", obj.locationTimestamp);
            JsonUtil.<Long>put(json, "remoteProgrammingId", obj.remoteProgrammingId);
            JsonUtil.<String>put(json, "keyInfo", obj.keyInfo);
            JsonUtil.<Long>put(json, "activityDate", obj.activityDate);
            JsonUtil.<byte[]>put(json, "deviceBatteryStatus", obj.deviceBatteryStatus);
            // Stored as the int code and turned back through DKDownloadType.fromCode on read.
            JsonUtil.<Integer>put(json, "downloadType", obj.downloadType.getCode());
            JsonUtil.<Integer>put(json, "checksum", obj.checksum);
            JsonUtil.<Long>put(json, "keySystemCode", obj.keySystemCode);
            JsonUtil.<Long>put(json, "brokerReferenceTime", obj.brokerReferenceTime);
            return json;
        }

        @Override
        DKTracking fromJsonObject(JSONObject json) {
            DKTracking obj = new DKTracking();
            obj.keySerial = JsonUtil.get(json, "keySerial", 0L);
            // The -1 default matches the constructor's value for a missing operation code.
            obj.operationCode = JsonUtil.getInt(json, "operationCode", -1);
            obj.deviceSerial = JsonUtil.get(json, "deviceSerial", 0L);
            obj.keyTimestamp = JsonUtil.get(json, "keyTimestamp", 0L);
            obj.deviceSystemCode = JsonUtil.get(json, "deviceSystemCode", 0L);
            obj.latitude = JsonUtil.get(json, "latitude", 0.0);
            obj.longitude = JsonUtil.get(json, "longitude", 0.0);
            obj.locationAccuracy = JsonUtil.get(json, "locationAccuracy", 0.0);
            obj.locationTimestamp = JsonUtil.get(json, "locationTimestamp", 0L);
            obj.remoteProgrammingId = JsonUtil.get(json, "remoteProgrammingId", 0L);
            obj.keyInfo = JsonUtil.get(json, "keyInfo", "");
            obj.activityDate = JsonUtil.get(json, "activityDate", 0L);
            obj.deviceBatteryStatus = JsonUtil.get(json, "deviceBatteryStatus", emptyBytes);
            obj.downloadType = DKDownloadType.fromCode(JsonUtil.getInt(json, "downloadType", defaultDownloadType.getCode()));
            obj.checksum = JsonUtil.getInt(json, "checksum", 0);
            obj.keySystemCode = JsonUtil.get(json, "keySystemCode", 0L);
            obj.brokerReferenceTime = JsonUtil.get(json, "brokerReferenceTime", 0L);
            return obj;
        }

        @Override
        JSONArray toJsonArray(ArrayList<DKTracking> list) {
            JSONArray jsonArray = new JSONArray();
            // Any failure drops every entry and returns an empty array, never a partial one.
            try {
                for (DKTracking obj : list) {
                    JSONObject jsonObj = serializer.toJsonObject(obj);
                    jsonArray.put(jsonObj);
                }
            }
            catch (Exception ex) {
                jsonArray = new JSONArray();
            }
            return jsonArray;
        }

        @Override
        ArrayList<DKTracking> fromJsonArray(JSONArray jsonArray) {
            ArrayList<DKTracking> list = new ArrayList<>();
            if (jsonArray == null) {
                return list;
            }
            try {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Null entries are skipped. Any exception discards the whole list, unlike
                    // DKTimedAccess.fromJsonArray, which keeps what it read.
                    if (jsonObject == null) continue;
                    DKTracking obj = serializer.fromJsonObject(jsonObject);
                    list.add(obj);
                }
            }
            catch (Exception e) {
                return new ArrayList<>();
            }
            return list;
        }
    };

    /**
     * Reads through the same serializer that writeToParcel uses, so both sides stay in step.
     */
    public static final Parcelable.Creator<DKTracking> CREATOR =
            new Parcelable.Creator<DKTracking>() {
                @Override
                public DKTracking createFromParcel(Parcel source) {
                    return serializer.readFromParcel(source);
                }

                @Override
                public DKTracking[] newArray(int size) {
                    return new DKTracking[size];
                }
            };
}
