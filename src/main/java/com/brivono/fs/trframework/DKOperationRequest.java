/*
 * Carries the inputs for one device operation and checks them before use: the device, the
 * authentication, flags for back reads and config reads, connection tuning values, a correlation
 * id, an intent type and whether discovery pauses. Constructors seed the tuning values from
 * DKFrameworkConfig, and validateInputs runs an ordered chain of checks that stops at the first
 * error. The request crosses process boundaries as a Parcel holding JSON, built by toJsonObject
 * and rebuilt by fillFromJsonObject on a no-argument instance; DKPrimaryOpenRequest extends both
 * methods and supplies its own serializer.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Contains all the required fields needed to form a proper operation request.
 *
 * @see DKPrimaryOpenRequest
 */
public class DKOperationRequest implements Parcelable {
    /**
     * The maximum length allowed for the {@link #setIntentType(String)} parameter.
     */
    public static final int INTENT_TYPE_MAX_LENGTH = 15;

    DKOperationRequest(TRDevice device) {
        this.device = device;
        initDefaults();
    }

    /**
     * Chains to the device constructor, so defaults are already in place when the authentication
     * is attached.
     */
    DKOperationRequest(TRDevice device, DKOperationAuthentication authentication) {
        this(device);
        this.authentication = authentication;
    }

    /**
     * Used by the JSON serializers, which then overwrite every field through fillFromJsonObject.
     */
    DKOperationRequest() {
        initDefaults();
    }

    /**
     * Back reads and config reads start off, and subclasses turn them on after super runs, as
     * DKPrimaryOpenRequest does for back reads. MTU size, connection mode and BLE busy timeout are
     * read from DKFrameworkConfig here, once, when the request is built.
     */
    private void initDefaults() {
        this.shouldDoBackreads = false;
        this.shouldReadConfig = false;
        this.desiredMtuSize = DKFrameworkConfig.getDefaultMtuSize();
        this.connectionMode = DKFrameworkConfig.getDefaultConnectionMode();
        this.bleBusyTimeout = DKFrameworkConfig.getDefaultBleBusyTimeout();
    }

    //region Public

    DKOperationAuthentication authentication;

    protected boolean shouldDoBackreads;

    protected boolean shouldReadConfig;

    boolean useTethering;

    Integer desiredMtuSize;

    EncryptionMode connectionMode;

    Double bleBusyTimeout;

    /**
     * The device to conduct the operation on.
     */
    TRDevice device;

    /**
     * The field initializer runs before any constructor body, so every new request gets an id;
     * deserialization then overwrites it with the stored value, which can be null.
     */
    String correlationId = ArgumentValidator.generateId();
    /**
     * @return whether shackle is enabled for the installation.
     */
    boolean isShackleEnabled() {
        // Reports false when no shared database instance exists.
        TRDatabase db = TRDatabase.sharedInstance();
        return db != null && db.isPinCodeReleaseShackleEnabled();
    }

    /**
     * Rejects an access code on a module without access code support, and module code
     * authentication where the module lacks it. Assumes authentication is non-null, which
     * validateInputs checks first.
     */
    protected TRError validateCapabilities(DeviceCapabilities caps) {
        if ((!caps.accessCodeSupported) && (authentication.hasAccessCode())) {
            return TRError.invalidParam("accessCode", "Module does not support access code.");
        }

        if (!caps.moduleCodeAuthenticationSupported && authentication.isModuleCode()) {
            return TRError.invalidParam("authenticationCode",
                    "Module does not support module code authentication.");
        }

        return null;
    }

    /**
     * Returns the first failing check, or null when all pass: authentication present, validateKey
     * hook, a device obtained from scanning, capabilities, permission, intent type length, then
     * the authentication's own format checks. Capability errors win over format errors, so a
     * 5-digit access code on a module without access code support reports the capability error.
     */
    protected TRError validateInputs() {
        if (authentication == null) {
            return TRError.invalidParam("authentication", "Authentication must not be nil.");
        }

        // Returns null in this class; a subclass can override it to add key checks.
        TRError trError = validateKey(authentication);
        if (trError != null) {
            return trError;
        }

        BrokerPeripheral brokerPeripheral = null;
        if (device != null) {
            brokerPeripheral = device.getPeripheral();
        }

        if (brokerPeripheral == null) {
            return TRError.invalidParam("device", "Must obtain device object from scanning.");
        }

        // When no capabilities are known for the peripheral, the capability checks are skipped
        // rather than failing.
        DeviceCapabilities caps = DeviceCapabilities.forSession(brokerPeripheral);
        if (caps != null) {
            trError = validateCapabilities(caps);
            if (trError != null) {
                return trError;
            }
        }

        if (!device.hasPermission()) {
            return TRError.invalidParam("authCookie", "No permission for this device.");
        }

        // A null intent type passes; with the limit of 15, a 16-character value fails and a
        // 15-character value passes.
        if (intentType != null && intentType.length() > INTENT_TYPE_MAX_LENGTH) {
            return TRError.invalidParam("intentType", String.format(Locale.US, "intentType must not be greater than %d characters",
                    INTENT_TYPE_MAX_LENGTH));
        }

        return authentication.validate();
    }

    @Override
    public String toString() {
        return String.format("Device: %s\nAuthentication: %s", device.getSerialNumber(),
                authentication.toString());
    }

    protected TRError validateKey(DKOperationAuthentication authentication) {
        return null;
    }
    /**
     * @return the correlation id used to identify this operation during its lifecycle.
     */
    public String getCorrelationId() {
        return StringUtil.stringOrEmpty(correlationId);
    }

    /**
     * Sets the correlationId for use by the operation.
     */
    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * @see #setPauseDiscovery(boolean)
     */
    public boolean shouldPauseDiscovery() {
        return pauseDiscovery;
    }

    /**
     * @param pauseDiscovery When true, scanning is paused during an operation.
     *                       Otherwise, scanning continues. Defaults to true.
     */
    public void setPauseDiscovery(boolean pauseDiscovery) {
        this.pauseDiscovery = pauseDiscovery;
    }


    /**
     *
     * @return The current authentication object.
     */
    public DKOperationAuthentication getAuthentication() {
        return authentication;
    }

    /**
     * @return The parameter passed via {@link #setIntentType(String)}.
     */
    public String getIntentType() {
        return intentType;
    }

    /**
     * Allows application to set custom parameter for use during an operation.
     * <p>
     * The max length for this field is {@value #INTENT_TYPE_MAX_LENGTH}
     *
     * @param intentType An app-defined value.
     */
    public void setIntentType(String intentType) {
        this.intentType = intentType;
    }

    String intentType = null;
    //endregion

    boolean pauseDiscovery = true;
    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        jsonSerializer.writeToParcel(this, dest, flags);
    }


    /**
     * Always builds a base DKOperationRequest, so a subclass needs its own serializer to keep its
     * type and extra fields, as DKPrimaryOpenRequest does.
     */
    static final JsonSerializer jsonSerializer = new JsonSerializer<DKOperationRequest>() {

        @Override
        JSONObject toJson(DKOperationRequest obj) {
           return obj.toJsonObject();
        }

        @Override
        DKOperationRequest fromJson(JSONObject json) {
            DKOperationRequest r = new DKOperationRequest();
            r.fillFromJsonObject(json);
            return r;
        }
    };

    /**
     * Every field is overwritten, so absent keys do not fall back to DKFrameworkConfig: missing
     * MTU size, connection mode, correlation id, intent type or busy timeout become null, the
     * flags become false and pauseDiscovery becomes true. Authentication stays null when its key
     * is absent.
     */
    protected void fillFromJsonObject(JSONObject json) {

        device = (TRDevice) TRDevice.fromJsonKeyed(json, "device");
        JSONObject auth_json = (JSONObject) JsonUtil.optObject(JSONObject.class, json, "authentication");
        if (auth_json != null) {
            authentication = (DKOperationAuthentication) DKOperationAuthentication.jsonSerializer.fromJson(auth_json);

        }
        desiredMtuSize = JsonUtil.optInteger(json, "desiredMtuSize", (Integer) null);
        connectionMode = EncryptionMode.fromValue(JsonUtil.optInteger(json, "desiredConnectionMode", (Integer) null));
        shouldReadConfig = JsonUtil.optBoolean(json, "shouldReadConfig", false);
        // The key is spelled shouldDoBackReads with a capital R in both directions; both methods
        // must keep the same spelling.
        shouldDoBackreads = JsonUtil.optBoolean(json, "shouldDoBackReads", false);
        correlationId = JsonUtil.optString(json, "correlationId", (String) null);
        useTethering = JsonUtil.optBoolean(json, "useTethering", false);
        pauseDiscovery = JsonUtil.optBoolean(json, "pauseDiscovery", true);
        intentType = JsonUtil.optString(json, "intentType", (String) null);
        bleBusyTimeout = JsonUtil.optDouble(json, "bleBusyTimeout", (Double)null);
    }

    /**
     * Needs a non-null device. Authentication and connection mode are written only when set, and
     * fillFromJsonObject reads them back as null otherwise; subclasses call super and add their
     * own keys.
     */
    protected JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "device", device.toJsonObject());
        DKOperationAuthentication auth=getAuthentication();
        if (auth!=null) {
            JsonUtil.put(json, "authentication", DKOperationAuthentication.jsonSerializer.toJson(getAuthentication()));
        }
        JsonUtil.put(json, "desiredMtuSize", desiredMtuSize);
        if (connectionMode!= null) JsonUtil.put(json, "desiredConnectionMode", connectionMode.value);
        JsonUtil.put(json, "shouldDoBackReads", this.shouldDoBackreads);
        JsonUtil.put(json, "shouldReadConfig", this.shouldReadConfig);
        JsonUtil.put(json, "correlationId", this.correlationId);
        JsonUtil.put(json, "useTethering", this.useTethering);
        JsonUtil.put(json, "pauseDiscovery", this.pauseDiscovery);
        JsonUtil.put(json, "intentType", this.intentType);
        JsonUtil.put(json, "bleBusyTimeout", bleBusyTimeout);
        return json;
    }

    public static final Parcelable.Creator<DKOperationRequest> CREATOR
            = new Parcelable.Creator<DKOperationRequest>() {
        public DKOperationRequest createFromParcel(Parcel in) {
            return (DKOperationRequest ) jsonSerializer.readFromParcel(in);
        }

        public DKOperationRequest[] newArray(int size) {
            return new DKOperationRequest [size];
        }
    };

    //endregion

    /**
     * @return the associated device
     */
    public TRDevice getDevice() {
        return device;
    }
}
