/*
 * Carries the outcome of a secondary open: the originating request, the device, an optional error,
 * tracking records and, if it was read, the broker config. fromJson takes each part from its own
 * key and leaves initialTracking, trackingRecords and brokerConfig null when their keys are
 * absent. toJson starts from the shared response fields, then adds the request when it is a
 * DKSecondaryOpenRequest and the config when it is non-null. Parcels use the same JSON converter.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @internal
 * @brief The body of a successful secondary open.
 */
public class DKSecondaryOpenResponse extends DKOperationResponse
{
	public static final Parcelable.Creator<DKSecondaryOpenResponse> CREATOR = new Parcelable.Creator<DKSecondaryOpenResponse>()
	{
		public DKSecondaryOpenResponse createFromParcel(Parcel in) { return (DKSecondaryOpenResponse) jsonConverter.readFromParcel(in); }
		public DKSecondaryOpenResponse[] newArray(int size) { return new DKSecondaryOpenResponse[size]; }
	};
	@Override public void writeToParcel(Parcel dest, int flags) { jsonConverter.writeToParcel(this, dest, flags); }


	/**
	 * Null unless the JSON carried a brokerConfig object or the constructor was given one.
	 */
	TRBrokerConfig brokerConfig;

	DKSecondaryOpenResponse(DKOperationRequest request, TRDevice device, TRError error, TRBrokerConfig brokerConfig, DKTracking initialTracking, ArrayList<DKTracking> trackingRecords)
	{
		super(request, device, error, initialTracking, trackingRecords);
		this.brokerConfig = brokerConfig;
	}



	/**
	 * @brief Returns the TRBrokerConfig object (only available if the <c>shouldReadConfig</c> property was set on the request object).
	 */
	public TRBrokerConfig getBrokerConfig() {
		return brokerConfig;
	}

	final static JsonSerializer jsonConverter = new JsonSerializer()
	{
		@Override DKSecondaryOpenResponse fromJson(JSONObject jresponse)
		{
			JSONObject jrequest = (JSONObject) JsonUtil.getObject(JSONObject.class, jresponse, "request");
			DKSecondaryOpenRequest request = (DKSecondaryOpenRequest) DKSecondaryOpenRequest.jsonConverter.fromJson(jrequest);
			TRDevice device = TRDevice.fromJsonKeyed(jresponse, "device");
			// The error arrives as a hex string of a parcelled TRError; it is turned back into
			// bytes and rebuilt through TRError.CREATOR.
			TRError error = (TRError) ParcelUtil.deserialize(TRError.CREATOR, ArgumentValidator.hexToBytes(JsonUtil.getString(jresponse, "error", (String) null)));
			JSONObject jinitialTracking = JsonUtil.getJsonObject(jresponse, "operationTracking");
			DKTracking initialTracking = jinitialTracking != null ? (DKTracking) DKTracking.serializer.fromJson(jinitialTracking) : null;
			JSONArray jtrackingRecords = JsonUtil.getJsonArray(jresponse, "extraTrackingList");
			ArrayList<DKTracking> trackingRecords = jtrackingRecords != null ? DKTracking.serializer.fromJsonArray(jtrackingRecords) : null;
			JSONObject jconfig = JsonUtil.getJsonObject(jresponse, "brokerConfig");
			TRBrokerConfig config = null;
			if(jconfig != null)
			{
				config = new TRBrokerConfig();
				config.fillFromJson(jconfig);
			}
			// The config is passed before the tracking values, matching the constructor order
			// rather than the order in which they were read.
			return new DKSecondaryOpenResponse(request, device, error, config, initialTracking, trackingRecords);
		}

		JSONObject toJson(DKSecondaryOpenResponse obj)
		{
			JSONObject jo = DKOperationResponse.jsonSerializer.toJson(obj);
			if(obj.request instanceof DKSecondaryOpenRequest) JsonUtil.put(jo, "request", DKSecondaryOpenRequest.jsonConverter.toJson((DKSecondaryOpenRequest) obj.request));
			// Skipping a null config keeps the key absent, which fromJson reads back as null.
			if(obj.brokerConfig != null) JsonUtil.put(jo, "brokerConfig", obj.brokerConfig.toJsonObject());
			return jo;
		}

		@Override JSONObject toJson(Object obj) { return this.toJson((DKSecondaryOpenResponse)obj); }
	};
}
