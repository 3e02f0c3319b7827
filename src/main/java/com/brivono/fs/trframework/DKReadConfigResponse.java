/*
 * Carries the result of a readConfig: the originating request, the device, an optional error and
 * the broker config that was read, with no tracking records. It converts to and from JSON, and
 * parcels go through that same JSON converter. fromJson decodes the request with the readConfig
 * request converter and rebuilds the error from a hex-encoded parcel. It fills a fresh
 * TRBrokerConfig only when brokerConfig is present.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * @internal
 * @brief The body of a successful readConfig.
 */
public class DKReadConfigResponse extends DKOperationResponse
{
	public static final Parcelable.Creator<DKReadConfigResponse> CREATOR = new Parcelable.Creator<DKReadConfigResponse>()
	{
		public DKReadConfigResponse createFromParcel(Parcel in) { return (DKReadConfigResponse) jsonConverter.readFromParcel(in); }
		public DKReadConfigResponse[] newArray(int size) { return new DKReadConfigResponse[size]; }
	};
	@Override public void writeToParcel(Parcel dest, int flags) { jsonConverter.writeToParcel(this, dest, flags); }

	TRBrokerConfig brokerConfig;

	DKReadConfigResponse(DKOperationRequest request, TRDevice device, TRError error, TRBrokerConfig brokerConfig)
	{
		// Uses the three-argument base constructor, so no tracking values are passed.
		super(request, device, error);
		this.brokerConfig = brokerConfig;
	}



	/**
	 * @brief Return the TRBrokerConfig object containing configuration information.
	 */
	public TRBrokerConfig getBrokerConfig() {
		return brokerConfig;
	}

	final static JsonSerializer jsonConverter = new JsonSerializer()
	{
		@Override DKReadConfigResponse fromJson(JSONObject jresponse)
		{
			JSONObject jrequest = (JSONObject) JsonUtil.getObject(JSONObject.class, jresponse, "request");
			DKReadConfigRequest request = (DKReadConfigRequest) DKReadConfigRequest.jsonConverter.fromJson(jrequest);
			TRDevice device = TRDevice.fromJsonKeyed(jresponse, "device");
			TRError error = (TRError) ParcelUtil.deserialize(TRError.CREATOR, ArgumentValidator.hexToBytes(JsonUtil.getString(jresponse, "error", (String) null)));
			JSONObject jconfig = JsonUtil.getJsonObject(jresponse, "brokerConfig");
			TRBrokerConfig config = null;
			// Without a brokerConfig object, config stays null. toJson below skips the key when it
			// is null, so the absence survives a round trip.
			if(jconfig != null)
			{
				config = new TRBrokerConfig();
				config.fillFromJson(jconfig);
			}
			return new DKReadConfigResponse(request, device, error, config);
		}

		JSONObject toJson(DKReadConfigResponse obj)
		{
			JSONObject jo = DKOperationResponse.jsonSerializer.toJson(obj);
			// The request entry is added only for a DKReadConfigRequest; any other request type
			// gets no request entry from this method.
			if(obj.request instanceof DKReadConfigRequest) JsonUtil.put(jo, "request", DKReadConfigRequest.jsonConverter.toJson((DKReadConfigRequest)obj.request));
			if (obj.brokerConfig != null) JsonUtil.put(jo, "brokerConfig", obj.brokerConfig.toJsonObject());
			return jo;
		}

		@Override JSONObject toJson(Object obj) { return this.toJson((DKReadConfigResponse)obj); }
	};
}
