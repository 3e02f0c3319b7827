/*
 * Bundles the result of an operation: the originating request, an optional error and optional
 * tracking records, with the device read through the request. It crosses process boundaries as a
 * Parcel holding JSON, reusing the request and tracking serializers and carrying the error as a
 * hex string of its own parcel bytes.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used to convey the result of an operation to the caller.
 */
public class DKOperationResponse implements Parcelable {

    DKOperationResponse(DKOperationRequest request, TRDevice device, TRError err) {
        this(request, device, err, null, null);
    }

    /**
     * A non-null device is written into the request itself, so the caller's request object changes
     * and getDevice returns the new device; request must be non-null in that case.
     */
    DKOperationResponse(DKOperationRequest request, TRDevice device, TRError err, DKTracking tracking, ArrayList trackingList) {
        this.request = request;
        this.error = err;
        if (device != null) {
            this.request.device = device;
        }

        this.operationTracking = tracking;
        this.extraTrackings = trackingList;
    }


    /**
     * @return The {@link DKOperationRequest} object that generated this response from an operation.
     */
    public DKOperationRequest getRequest() {
        return request;
    }

    DKOperationRequest request;

    /**
     * @return The error of the operation, if any.
     */
    public TRError getError() {
        return error;
    }

    TRError error;

    /**
     * @return a tracking object.
     */
    public DKTracking getOperationTracking() {
        return operationTracking;
    }

    DKTracking operationTracking;

    /**
     * @return if available, a list tracking objects for the operations involved.
     */
    public ArrayList<DKTracking> getExtraTrackings() {
        return extraTrackings;
    }

    ArrayList extraTrackings;

    /**
     * @return the device
     */
    public TRDevice getDevice() {
        // Reads through the request, so it needs a non-null request.
        return request.device;
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        jsonSerializer.writeToParcel(this,dest,flags);
    }

    static final JsonSerializer jsonSerializer = new JsonSerializer<DKOperationResponse>() {

        @Override
        JSONObject toJson(DKOperationResponse obj) {
            JSONObject json = new JSONObject();

            // The device travels inside the request JSON, since DKOperationRequest.toJsonObject
            // writes it there.
            JsonUtil.put(json, "request", DKOperationRequest.jsonSerializer.toJson(obj.request));

            if (obj.error != null) {
                // The error is stored as its parcel bytes encoded in hex, so it is rebuilt through
                // TRError.CREATOR rather than from JSON fields.
                JsonUtil.put(json, "error", ArgumentValidator.bytesToHex(ParcelUtil.serialize(obj.error)));
            }

            if (obj.operationTracking != null) {
                JsonUtil.put(json, "operationTracking", DKTracking.serializer.toJson(obj.operationTracking));
            }

            if (obj.extraTrackings != null) {
                JsonUtil.put(json, "extraTrackingList", DKTracking.serializer.toJsonArray(obj.extraTrackings));
            }

            return json;
        }

        @Override
        DKOperationResponse fromJson(JSONObject json) {
            JSONObject json_request=  (JSONObject) JsonUtil.optObject(JSONObject.class, json, "request");
            DKOperationRequest req = (DKOperationRequest) DKOperationRequest.jsonSerializer.fromJson(json_request);

            // Reads a top-level device key; when that yields a device, the constructor writes it
            // over the device restored from the request.
            TRDevice device = (TRDevice) TRDevice.fromJsonKeyed(json, "device");

            // Error serialization
            TRError error = (TRError) ParcelUtil.deserialize(TRError.CREATOR, ArgumentValidator.hexToBytes(JsonUtil.optString(json, "error", (String)null)));

            // Operation tracking
            DKTracking operationTracking = null;
            JSONObject opTrackAsJsonObj = JsonUtil.optJsonObject(json, "operationTracking");
            if (opTrackAsJsonObj != null) {
                operationTracking = (DKTracking) DKTracking.serializer.fromJson(opTrackAsJsonObj);
            }

            // Extra tracking list
            ArrayList extraTrackings = null;
            // The key extraTrackingList is shared with toJson; a missing array leaves the list
            // null rather than empty, and a missing operationTracking object likewise leaves the
            // tracking null.
            JSONArray jsonExtraTrackings = JsonUtil.optJsonArray(json, "extraTrackingList");
            if(jsonExtraTrackings != null) {
                extraTrackings = (ArrayList)DKTracking.serializer.fromJsonArray(jsonExtraTrackings);
            }

            return new  DKOperationResponse(req, device, error, operationTracking, extraTrackings);
        }
    };

    public static final Parcelable.Creator<DKOperationResponse> CREATOR
            = new Parcelable.Creator<DKOperationResponse>() {
        public DKOperationResponse createFromParcel(Parcel in) {
            return (DKOperationResponse) jsonSerializer.readFromParcel(in);
        }

        public DKOperationResponse[] newArray(int size) {
            return new DKOperationResponse[size];
        }
    };
    //endregion

}
