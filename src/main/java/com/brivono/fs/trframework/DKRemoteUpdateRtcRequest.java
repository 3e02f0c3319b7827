/*
 * Describes a remote RTC update request built from a device alone, and converts it to and from
 * JSON, which also serves as its parcel form.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * @internal
 */
public class DKRemoteUpdateRtcRequest extends DKOperationRequest
{
	public static final Parcelable.Creator<DKRemoteUpdateRtcRequest> CREATOR = new Parcelable.Creator<DKRemoteUpdateRtcRequest>()
	{
		public DKRemoteUpdateRtcRequest createFromParcel(Parcel in) { return (DKRemoteUpdateRtcRequest) jsonConverter.readFromParcel(in); }
		public DKRemoteUpdateRtcRequest[] newArray(int size) { return new DKRemoteUpdateRtcRequest[size]; }
	};
	@Override public void writeToParcel(Parcel dest, int flags) { jsonConverter.writeToParcel(this, dest, flags); }

	/**
	 * @internal
	 */
	public DKRemoteUpdateRtcRequest(TRDevice device)
	{
		// Only the device is passed to the base class; no authentication argument is given.
		super(device);
	}

	private DKRemoteUpdateRtcRequest() { }

	final static JsonSerializer jsonConverter = new JsonSerializer()
	{
		@Override DKRemoteUpdateRtcRequest fromJson(JSONObject jrequest)
		{
			// fromJson starts from the private empty constructor and lets fillFromJsonObject set
			// the inherited fields.
			DKRemoteUpdateRtcRequest request = new DKRemoteUpdateRtcRequest();
			request.fillFromJsonObject(jrequest);
			return request;
		}

		JSONObject toJson(DKRemoteUpdateRtcRequest request)
		{ return request.toJsonObject(); }

		@Override JSONObject toJson(Object request) { return this.toJson((DKRemoteUpdateRtcRequest)request); }
	};
}
