package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * <p>Requests to conduct a primary open based on the parameters specified.
 * <p>
 * Back reads are enabled for this request. A primary open requires user pin authentication.
 */
public class DKPrimaryOpenRequest extends DKOperationRequest {

    boolean updateRtc;

    /**
     * Constructs a primary open request.
     *
     * @param device device for performing the operation
     * @param auth The authenticationObject to use.
     * @param updateRtc whether the RTC should be updated if needed
     */
    public DKPrimaryOpenRequest(TRDevice device, DKOperationAuthentication auth, boolean updateRtc) {
        super(device, auth);
        // Must follow super(), whose initDefaults sets shouldDoBackreads to false.
        shouldDoBackreads = true;
        this.updateRtc = updateRtc;
    }

    /**
     * Used only by deserialization. The implicit super() still applies initDefaults.
     */
    private DKPrimaryOpenRequest() {
    }

    /**
     * @return true if the RTC on the activation module will be updated if needed.
     */
    public boolean isUpdateRtcIfNeeded() {
        return updateRtc;
    }

    //region Parcelable

    @Override
    protected void fillFromJsonObject(JSONObject json) {
        super.fillFromJsonObject(json);
        // A missing key means no RTC update.
        updateRtc = JsonUtil.optBoolean(json, "updateRtc", false);
    }

    @Override
    protected JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        JsonUtil.put(json, "updateRtc", updateRtc);
        return json;
    }

    /**
     * Base checks run first, so device and format errors take priority over the user pin
     * requirement. Module code authentication is rejected here.
     */
    @Override
    protected TRError validateInputs() {
        TRError trError = super.validateInputs();
        if (trError != null) {
            return trError;
        }

        if (!authentication.isUserPin()) {
            return TRError.invalidParam("authenticationCode", "Primary open requires user pin authentication.");
        }

        return null;
    }

    /**
     * A separate serializer so a parcel round trip yields a DKPrimaryOpenRequest with updateRtc.
     * The base serializer would build a plain request.
     */
    static final JsonSerializer jsonSerializer2 = new JsonSerializer<DKPrimaryOpenRequest>() {

        @Override
        JSONObject toJson(DKPrimaryOpenRequest obj) {
            return obj.toJsonObject();
        }

        @Override
        DKPrimaryOpenRequest fromJson(JSONObject json) {
            DKPrimaryOpenRequest r = new DKPrimaryOpenRequest();
            r.fillFromJsonObject(json);
            return r;
        }
    };

    public static final Parcelable.Creator<DKPrimaryOpenRequest> CREATOR
            = new Parcelable.Creator<DKPrimaryOpenRequest>() {
        public DKPrimaryOpenRequest createFromParcel(Parcel in) {
            return (DKPrimaryOpenRequest) jsonSerializer2.readFromParcel(in);
        }

        public DKPrimaryOpenRequest[] newArray(int size) {
            return new DKPrimaryOpenRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Overridden so the matching serializer writes the parcel that CREATOR reads back.
        jsonSerializer2.writeToParcel(this, dest, flags);
    }

    //endregion
}
