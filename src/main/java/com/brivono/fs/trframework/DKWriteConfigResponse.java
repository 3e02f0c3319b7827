/*
 * Carries the result of a writeConfig operation (the request, the device and an optional error)
 * and moves it through JSON and Android Parcels. The serializer builds the shared response fields
 * with DKOperationResponse.jsonSerializer, nests the request under "request", and reverses this
 * when reading. Parcel reads and writes both go through that serializer.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Represents the response to a writeConfig operation on a device.
 *
 */
public class DKWriteConfigResponse extends DKOperationResponse {
    static final JsonSerializer<DKWriteConfigResponse> serializer = new JsonSerializer<DKWriteConfigResponse>() {

        @Override
        JSONObject toJsonObject(DKWriteConfigResponse obj) {
            JSONObject json = DKOperationResponse.jsonSerializer.toJsonObject(obj);

            DKOperationRequest request = obj.request;
            // The request is nested only when it is a DKWriteConfigRequest. For any other request
            // type, only what the base serializer wrote is kept.
            if (request instanceof DKWriteConfigRequest) {
                DKWriteConfigRequest concreteRequest = (DKWriteConfigRequest)request;
                JsonUtil.put(json, "request", DKWriteConfigRequest.serializer.toJsonObject(concreteRequest));
            }
            return json;
        }

        @Override
        DKWriteConfigResponse fromJsonObject(JSONObject json) {
            // Request, device and error are each read back from their own keys. The request is
            // rebuilt through DKWriteConfigRequest.serializer, which restores brokerConfig
            // alongside the base request fields.
            JSONObject requestJson = JsonUtil.<JSONObject>getObject(JSONObject.class, json, "request");
            DKWriteConfigRequest request = DKWriteConfigRequest.serializer.fromJsonObject(requestJson);
            TRDevice device = TRDevice.fromJsonKeyed(json, "device");
            TRError error;

            // The error is held as a hex string of parceled bytes, so it is turned back into bytes
            // and then unparceled with TRError.CREATOR.
            String errorParcelHexString = JsonUtil.get(json, "error", (String)null);
            byte[] errorParcelBytes = ArgumentValidator.hexToBytes(errorParcelHexString);
            error = (TRError) ParcelUtil.deserialize(TRError.CREATOR, errorParcelBytes);

            return new DKWriteConfigResponse(
                    request,
                    device,
                    error);
        }
    };

    public static final Parcelable.Creator<DKWriteConfigResponse> CREATOR = new Parcelable.Creator<DKWriteConfigResponse>() {

        @Override
        public DKWriteConfigResponse createFromParcel(Parcel source) {
            return serializer.readFromParcel(source);
        }

        @Override
        public DKWriteConfigResponse[] newArray(int size) {
            return new DKWriteConfigResponse[size];
        }
    };

    DKWriteConfigResponse(
            DKOperationRequest request,
            TRDevice device,
            TRError error) {
        super(request,
                device,
                error);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        serializer.writeToParcel(this, dest, flags);
    }
}
