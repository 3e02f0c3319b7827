package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Represents a request to execute a writeConfig operation on a device.
 *
 */
public class DKWriteConfigRequest extends DKOperationRequest {
    private TRBrokerConfig brokerConfig;

    /**
     * Delegates to the instance methods, whose super calls handle the fields of
     * DKOperationRequest.
     */
    static final JsonSerializer<DKWriteConfigRequest> serializer = new JsonSerializer<DKWriteConfigRequest>() {
        @Override
        JSONObject toJsonObject(DKWriteConfigRequest obj) {
            return obj.toJsonObject();
        }

        @Override
        DKWriteConfigRequest fromJsonObject(JSONObject json) {
            DKWriteConfigRequest obj = new DKWriteConfigRequest();
            obj.fillFromJsonObject(json);
            return obj;
        }
    };

    public static final Parcelable.Creator<DKWriteConfigRequest> CREATOR = new Parcelable.Creator<DKWriteConfigRequest>() {

        @Override
        public DKWriteConfigRequest createFromParcel(Parcel source) {
            return serializer.readFromParcel(source);
        }

        @Override
        public DKWriteConfigRequest[] newArray(int size) {
            return new DKWriteConfigRequest[size];
        }
    };

    /**
     * Constructs an instance.
     *
     * @param device the device this request was built for.
     * @param authentication authentication configuration required by the operation.
     * @param brokerConfig the configuration to be written to the device.
     */
    public DKWriteConfigRequest(TRDevice device, DKOperationAuthentication authentication, TRBrokerConfig brokerConfig) {
        super(device, authentication);
        this.brokerConfig = brokerConfig;
    }

    /**
     * Private constructor used for deserialization.
     */
    private DKWriteConfigRequest() {
    }

    @Override
    protected void fillFromJsonObject(JSONObject json) {
        super.fillFromJsonObject(json);

        // brokerConfig stays null when the key is missing.
        JSONObject brokerConfigJson = JsonUtil.getJsonObject(json, "brokerConfig");
        if (brokerConfigJson != null) {
            brokerConfig = new TRBrokerConfig();
            brokerConfig.fillFromJson(brokerConfigJson);
        }
    }

    /**
     * Returns the configuration to be written to the device.
     *
     * @return the configuration to be written to the device.
     */
    public TRBrokerConfig getBrokerConfig() {
        return brokerConfig;
    }

    /**
     * Sets the configuration to be written to the device.
     *
     * @param brokerConfig the configuration to be written to the device.
     */
    public void setBrokerConfig(TRBrokerConfig brokerConfig) {
        this.brokerConfig = brokerConfig;
    }

    @Override
    protected JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();

        // Requires brokerConfig to be non-null. A request built with null, or read from JSON
        // without "brokerConfig", throws NullPointerException here.
        JsonUtil.<JSONObject>put(json, "brokerConfig", brokerConfig.toJsonObject());

        return json;
    }

    @Override
    protected TRError validateKey(DKOperationAuthentication authentication) {
        // With codeType 0 this operation is allowed only when isShackleEnabled() is true.
        // Otherwise it returns dktOnlyError.
        if (authentication.codeType == 0 && !isShackleEnabled()) return TRError.dktOnlyError("writeConfig");
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels through the JSON serializer, which CREATOR reads back.
        serializer.writeToParcel(this, dest, flags);
    }
}
