/*
 * Rebuilds and writes out the result of a DK primary open: the originating request, the device, an
 * optional error and tracking records. Parcel transport goes through the same JSON converter as
 * toJson and fromJson, so the parcel form and the JSON form stay in step. On reading, the request
 * is decoded with the primary-open request serializer, and the error comes from a hex string
 * holding a parcelled TRError.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @internal
 * @brief The body of a successful DK primary open.
 */
public class DKPrimaryOpenResponse extends DKOperationResponse
{
	public static final Parcelable.Creator<DKPrimaryOpenResponse> CREATOR = new Parcelable.Creator<DKPrimaryOpenResponse>()
	{
		public DKPrimaryOpenResponse createFromParcel(Parcel in) { return (DKPrimaryOpenResponse) jsonConverter.readFromParcel(in); }
		public DKPrimaryOpenResponse[] newArray(int size) { return new DKPrimaryOpenResponse[size]; }
	};
	/**
	 * Writing delegates to jsonConverter, matching createFromParcel above, so any field added to
	 * toJson must also be read back in fromJson.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) { jsonConverter.writeToParcel(this, dest, flags); }

	DKPrimaryOpenResponse(DKOperationRequest request, TRDevice device, TRError error, DKTracking initialTracking, ArrayList<DKTracking> trackingRecords)
	{
		super(request, device, error, initialTracking, trackingRecords);
	}

	final static JsonSerializer jsonConverter = new JsonSerializer()
	{
		@Override DKPrimaryOpenResponse fromJson(JSONObject jresponse)
		{
			JSONObject jrequest = (JSONObject) JsonUtil.getObject(JSONObject.class, jresponse, "request");
			DKPrimaryOpenRequest request = (DKPrimaryOpenRequest) DKPrimaryOpenRequest.jsonSerializer2.fromJson(jrequest);
			TRDevice device = TRDevice.fromJsonKeyed(jresponse, "device");
			TRError error = (TRError) ParcelUtil.deserialize(TRError.CREATOR, ArgumentValidator.hexToBytes(JsonUtil.getString(jresponse, "error", (String) null)));
			JSONObject jinitialTracking = JsonUtil.getJsonObject(jresponse, "operationTracking");
			// A missing operationTracking object leaves initialTracking null rather than failing;
			// extraTrackingList below is handled the same way.
			DKTracking initialTracking = jinitialTracking != null ? (DKTracking) DKTracking.serializer.fromJson(jinitialTracking) : null;
			JSONArray jtrackingRecords = JsonUtil.getJsonArray(jresponse, "extraTrackingList");
			ArrayList<DKTracking> trackingRecords = jtrackingRecords != null ? DKTracking.serializer.fromJsonArray(jtrackingRecords) : null;
			return new DKPrimaryOpenResponse(request, device, error, initialTracking, trackingRecords);
		}

		JSONObject toJson(DKPrimaryOpenResponse obj)
		{
			JSONObject jo = DKOperationResponse.jsonSerializer.toJson(obj);
			// The base serializer writes the shared fields first. The request entry is written
			// here only when the request is a DKPrimaryOpenRequest, using that class's serializer.
			if(obj.request instanceof DKPrimaryOpenRequest) JsonUtil.put(jo, "request", DKPrimaryOpenRequest.jsonSerializer2.toJson((DKPrimaryOpenRequest)obj.request));
			return jo;
		}

		@Override JSONObject toJson(Object obj) { return this.toJson((DKPrimaryOpenResponse)obj); }
	};
}
