/*
 * Holds per-session device state and error details, and moves a subset of it through JSON and a
 * Parcel. writeToParcel stores toJsonObject as one string, and the Parcel constructor parses it
 * back through fillFromJson, so only the scalar fields, rawBatteryStatus and metrics survive the
 * round trip. archiveErrors snapshots the current error fields into a history that
 * getExitCodeHexStrings reads. rawBatteryStatus feeds the battery getters. The metrics and
 * locationHolder fields must be set before finalizeTracking or captureLocation is called.
 */
package com.brivono.fs.trframework;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class DeviceErrorInfo implements Parcelable, JsonSerializable {
    long keytime;
    double adjustedTicks;
    long brokerReferenceTime;
    long brokerTime;
    int flags;
    byte[] payload;
    Metrics metrics;
    OperationType state = OperationType.None;
    SessionConfig locationHolder;
    int mtu;
    Location location;
    int lastCommand;
    BrokerPeripheral sessionInfo;
    int counter;
    int connectionMode;
    short firmwareVersion;
    short familyCode;
    short productCode;

    int exitCode;
    long lastSyncTime;
    long lastUpdateTime;
    /**
     * One map per archiveErrors call, kept in call order; getExitCodeHexStrings reads the exitCode
     * entry of each.
     */
    private final ArrayList<HashMap<String, Object>> errorHistory = new ArrayList<>();
    byte[] deviceData;
    int bleStatus;
    String name;
    Long startTime;
    TRError startSessionError;
    String sessionId;
    ArrayList<DKTracking> trackingList;
    ArrayList<DKAuditLogRecord> auditLogRecords;
    /**
     * Holds lists by key; errorsToJson skips any key whose list is empty.
     */
    final HashMap<Object, ArrayList<Object>> errorsByKey = new HashMap<>();
    ErrorInfo serviceDiscoveryError;
    ErrorInfo characteristicNotifyStateSetupError;
    ErrorInfo characteristicNotifyStateTeardownError;
    ErrorInfo disconnectError;
    DKTracking tracking;
    /**
     * Byte 0 is read unsigned as the level, and byte 1 is read signed as the voltage in tenths.
     */
    byte[] rawBatteryStatus;
    byte[] rawPayload;
    long serialNumber;
    long systemCode;
    long connectSetupTime;

    DeviceErrorInfo() {
        // Only this constructor assigns sessionId; the Parcel constructor does not, and sessionId
        // is not part of the JSON form.
        sessionId = ArgumentValidator.generateId();
    }

    float getBatteryVoltage() {
        if (rawBatteryStatus != null) {
            // The signed byte is scaled by tenths: 37 gives 3.7, and a byte of 0x85 reads as -123
            // and so gives -12.3.
            return (ByteUtil.readInt8(rawBatteryStatus, 1)) / 10.0f;
        }

        // Without raw status the result is 0, which looks the same as a real zero reading.
        return 0;
    }

    void archiveErrors() {
        // The map holds the error objects by reference, so clearing the fields afterwards does not
        // empty the snapshot.
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("exitCode", exitCode);
        obj.put("startSessionError", startSessionError);
        obj.put("serviceDiscoveryError", serviceDiscoveryError);
        obj.put("characteristicNotifyStateSetupError", characteristicNotifyStateSetupError);
        obj.put("characteristicNotifyStateTeardownError", characteristicNotifyStateTeardownError);
        obj.put("disconnectError", disconnectError);
        errorHistory.add(obj);

        // Clear our local error values after archiving.
        exitCode = 0;
        startSessionError = null;
        serviceDiscoveryError = null;
        characteristicNotifyStateSetupError = null;
        characteristicNotifyStateTeardownError = null;
        disconnectError = null;
    }

    void finalizeTracking() {
        // metrics and locationHolder must be non-null; startSession runs before both resets.
        metrics.startSession();
        locationHolder.reset();
        metrics.reset();
    }

    JSONObject errorsToJson() {
        try {
            // Nothing to report.
            if (errorsByKey.isEmpty()) {
                // Returns null both here and on any exception; if every list is empty, an empty
                // object is returned instead.
                return null;
            }

            JSONObject errorsMap = new JSONObject();

            for (Map.Entry<Object, ArrayList<Object>> entry : errorsByKey.entrySet()) {
                // make sure it has data
                ArrayList<Object> listValues = entry.getValue();

                if (!listValues.isEmpty()) {
                    JsonUtil.safePut(errorsMap, entry.getKey(), listValues);
                }
            }

            return errorsMap;
        } catch (Exception ex) {
            return null;
        }
    }

    int getBatteryLevel() {
        if (rawBatteryStatus != null) {
            return ByteUtil.readUInt8(rawBatteryStatus, 0);
        }

        return 0;
    }

    /**
     * Formats each archived exit code as uppercase hex without a prefix, e.g. 255 gives "FF" and
     * -1 gives "FFFFFFFF".
     */
    ArrayList<String> getExitCodeHexStrings() {
        ArrayList<String> errorCodes = new ArrayList<>();

        for (int i = 0; i < errorHistory.size(); i++) {
            HashMap<String, Object> nextError = errorHistory.get(i);
            Object exitCodeObj = nextError.get("exitCode");

            // archiveErrors boxes exitCode as an Integer, so the entries it adds always pass this
            // check.
            if (exitCodeObj instanceof Integer) {
                int errorCode = (Integer) exitCodeObj;
                errorCodes.add(String.format(Locale.US, "%X", errorCode));
            }
        }

        return errorCodes;
    }

    @Override
    public void fillFromJson(JSONObject obj) {
        keytime = JsonUtil.safeGetLong(obj, "keytime");
        adjustedTicks = JsonUtil.safeGetDouble(obj, "adjustedTicks");
        brokerReferenceTime = JsonUtil.safeGetLong(obj, "brokerReferenceTime");
        brokerTime = JsonUtil.safeGetLong(obj, "brokerTime");
        mtu = JsonUtil.safeGetInt(obj, "mtu");
        exitCode = JsonUtil.safeGetInt(obj, "exitCode");
        lastCommand = JsonUtil.safeGetInt(obj, "lastCommand");
        connectionMode = JsonUtil.safeGetInt(obj, "connectionMode");
        // The int is narrowed to a short, so 70000 becomes 4464.
        firmwareVersion = (short) JsonUtil.safeGetInt(obj, "firmwareVersion");
        familyCode = (short) JsonUtil.safeGetInt(obj, "familyCode");
        productCode = (short) JsonUtil.safeGetInt(obj, "productCode");

        String rawBatteryStatusString = JsonUtil.safeGetString(obj, "rawBatteryStatus", (String)null);

        // An absent key leaves the existing rawBatteryStatus in place, unlike metrics, which is
        // cleared first.
        if (rawBatteryStatusString != null) {
            rawBatteryStatus = ArgumentValidator.hexToBytes(rawBatteryStatusString);
        }

        // Cleared first so that a missing metrics object leaves this field null rather than stale.
        metrics = null;

        JSONObject metricsObj = (JSONObject) JsonUtil.safeGetObject(JSONObject.class, obj, "metrics");

        if (metricsObj != null) {
            metrics = new Metrics();
            metrics.fillFromJson(metricsObj);
        }
    }

    void resetMetrics() {
        // Replaces any existing Metrics and starts its session timer.
        metrics = new Metrics();
        metrics.startSessionTimer();
    }

    void captureLocation() {
        // locationHolder must be set; when it has no provider, location keeps its previous value.
        TRLocationProvider locationProvider = locationHolder.locationProvider;

        if (locationProvider != null) {
            location = locationProvider.getLocation();
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        JsonUtil.safePut(obj, (Object) "keytime", (Object) keytime);
        JsonUtil.safePut(obj, (Object) "adjustedTicks", (Object) adjustedTicks);
        JsonUtil.safePut(obj, (Object) "brokerReferenceTime", (Object) brokerReferenceTime);
        JsonUtil.safePut(obj, (Object) "brokerTime", (Object) brokerTime);
        JsonUtil.safePut(obj, (Object) "metrics", (Object) (metrics != null ? metrics.toJsonObject() : null));
        JsonUtil.safePut(obj, (Object) "mtu", (Object) mtu);
        JsonUtil.safePut(obj, (Object) "exitCode", (Object) exitCode);
        JsonUtil.safePut(obj, (Object) "lastCommand", (Object) lastCommand);
        JsonUtil.safePut(obj, (Object) "connectionMode", (Object) connectionMode);
        JsonUtil.safePut(obj, (Object) "firmwareVersion", (Object) firmwareVersion);
        JsonUtil.safePut(obj, (Object) "familyCode", (Object) familyCode);
        JsonUtil.safePut(obj, (Object) "productCode", (Object) productCode);
        JsonUtil.safePut(obj, (Object) "rawBatteryStatus", (Object) ArgumentValidator.bytesToHex(rawBatteryStatus));

        return obj;
    }

    // Parcelable Implementation
    public static final Parcelable.Creator<DeviceErrorInfo> CREATOR = new Creator<DeviceErrorInfo>() {
        @Override
        public DeviceErrorInfo createFromParcel(Parcel in) {
            return new DeviceErrorInfo(in);
        }

        @Override
        public DeviceErrorInfo[] newArray(int size) {
            return new DeviceErrorInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel carries the JSON form as one string, which the Parcel constructor reads back;
     * flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only fill in what we need.
        dest.writeString(toJsonObject().toString());
    }

    void addAuditLogRecord(DKAuditLogRecord record) {
        // The list stays null until the first record is added.
        if (this.auditLogRecords == null) {
            this.auditLogRecords = new ArrayList<>();
        }

        this.auditLogRecords.add(record);
    }

    void addTracking(DKTracking tracking) {
        // Created on first use, like auditLogRecords.
        if (this.trackingList == null) {
            this.trackingList = new ArrayList<>();
        }

        this.trackingList.add(tracking);
    }

    private DeviceErrorInfo(Parcel in) {
        // If the string does not parse to an object, every field keeps its default and sessionId
        // stays null.
        JSONObject obj = JsonUtil.parseJsonObject(in.readString());

        if (obj != null) {
            fillFromJson(obj);
        }
    }
}
