/*
 * Carries the outcome of a remote RTC update: the originating request, the device and an optional
 * error, with no extra payload. fromJson reads these from the request, device and error keys.
 * toJson builds on the shared response serializer and adds the request. Parcel reading and writing
 * both route through the same converter.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * @internal
 * @brief The body of a successful DK RemoteUpdateRTC.
 */
public class DKRemoteUpdateRtcResponse extends DKOperationResponse
{
	public static final Parcelable.Creator<DKRemoteUpdateRtcResponse> CREATOR =
			new Parcelable.Creator<DKRemoteUpdateRtcResponse>()
	{
		public DKRemoteUpdateRtcResponse createFromParcel(Parcel in) { return (DKRemoteUpdateRtcResponse) jsonConverter.readFromParcel(in); }
		public DKRemoteUpdateRtcResponse[] newArray(int size) { return new DKRemoteUpdateRtcResponse[size]; }
	};
	@Override public void writeToParcel(Parcel dest, int flags) { jsonConverter.writeToParcel(this, dest, flags); }

	DKRemoteUpdateRtcResponse(DKOperationRequest request, TRDevice device, TRError error)
	{
		super(request, device, error);
	}

	final static JsonSerializer jsonConverter = new JsonSerializer()
	{
		@Override DKRemoteUpdateRtcResponse fromJson(JSONObject jresponse)
		{
			JSONObject jrequest = (JSONObject) JsonUtil.getObject(JSONObject.class, jresponse, "request");
			DKRemoteUpdateRtcRequest request = (DKRemoteUpdateRtcRequest) DKRemoteUpdateRtcRequest.jsonConverter.fromJson(jrequest);
			TRDevice device = TRDevice.fromJsonKeyed(jresponse, "device");
			// The error is stored as a hex string of a parcelled TRError and is rebuilt with
			// hexToBytes and TRError.CREATOR; a missing key supplies null as the string.
			TRError error = (TRError) ParcelUtil.deserialize(TRError.CREATOR, ArgumentValidator.hexToBytes(JsonUtil.getString(jresponse, "error", (String) null)));
			return new DKRemoteUpdateRtcResponse(request, device, error);
		}

		JSONObject toJson(DKRemoteUpdateRtcResponse obj)
		{
			JSONObject jo = DKOperationResponse.jsonSerializer.toJson(obj);
			// Only a DKRemoteUpdateRtcRequest is written under request.
			if(obj.request instanceof DKRemoteUpdateRtcRequest) JsonUtil.put(jo, "request", DKRemoteUpdateRtcRequest.jsonConverter.toJson((DKRemoteUpdateRtcRequest)obj.request));
			return jo;
		}

		@Override JSONObject toJson(Object obj) { return this.toJson((DKRemoteUpdateRtcResponse)obj); }
	};
}
