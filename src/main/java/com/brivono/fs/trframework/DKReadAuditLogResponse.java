/*
 * Holds and serializes the outcome of a readAuditLog: the originating request, the device, an
 * optional error, tracking records, the audit log records and, when present, the broker config.
 * fromJson reads each part from its own key. It treats operationTracking, extraTrackingList,
 * auditLogRecords and brokerConfig as optional and leaves the matching field null when one is
 * absent. toJson starts from the shared response fields and adds the request, the records and the
 * config only when they are set, so a round trip keeps null fields null. Parcels reuse the same
 * JSON path.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @internal
 * @brief The body of a successful readAuditLog.
 */
public class DKReadAuditLogResponse extends DKOperationResponse
{
	public static final Parcelable.Creator<DKReadAuditLogResponse> CREATOR = new Parcelable.Creator<DKReadAuditLogResponse>()
	{
		public DKReadAuditLogResponse createFromParcel(Parcel in) { return (DKReadAuditLogResponse) jsonConverter.readFromParcel(in); }
		public DKReadAuditLogResponse[] newArray(int size) { return new DKReadAuditLogResponse[size]; }
	};
	@Override public void writeToParcel(Parcel dest, int flags) { jsonConverter.writeToParcel(this, dest, flags); }

	/**
	 * Null when the JSON had no auditLogRecords array; getResults returns this same list
	 * reference.
	 */
	ArrayList<DKAuditLogRecord> results;
	TRBrokerConfig brokerConfig;

	DKReadAuditLogResponse(DKOperationRequest request, TRDevice device, TRError error, TRBrokerConfig brokerConfig, DKTracking initialTracking, ArrayList<DKTracking> trackingRecords, ArrayList<DKAuditLogRecord> auditRecords)
	{
		super(request, device, error, initialTracking, trackingRecords);
		this.results = auditRecords;
		this.brokerConfig = brokerConfig;
	}



	/**
	 * @brief Returns a list of docking station audit log records.
	 */
	public ArrayList<DKAuditLogRecord> getResults()
	{ return results; }


	/**
	 * @brief Return the TRBrokerConfig object containing configuration information.
	 *
	 * If the <c>shouldReadConfig</c> property was <c>false</c> the response, this will be <c>null</c>.
	 */
	public TRBrokerConfig getBrokerConfig() {
		return brokerConfig;
	}

	final static JsonSerializer jsonConverter = new JsonSerializer()
	{
		@Override DKReadAuditLogResponse fromJson(JSONObject jresponse)
		{
			JSONObject jrequest = (JSONObject) JsonUtil.getObject(JSONObject.class, jresponse, "request");
			DKReadAuditLogRequest request = (DKReadAuditLogRequest) DKReadAuditLogRequest.jsonConverter.fromJson(jrequest);
			TRDevice device = TRDevice.fromJsonKeyed(jresponse, "device");
			// The error travels as a hex string of a parcelled TRError; hexToBytes turns it back
			// into bytes and ParcelUtil rebuilds it with TRError.CREATOR.
			TRError error = (TRError) ParcelUtil.deserialize(TRError.CREATOR, ArgumentValidator.hexToBytes(JsonUtil.getString(jresponse, "error", (String) null)));
			JSONObject jinitialTracking = JsonUtil.getJsonObject(jresponse, "operationTracking");
			DKTracking initialTracking = jinitialTracking != null ? (DKTracking) DKTracking.serializer.fromJson(jinitialTracking) : null;
			JSONArray jtrackingRecords = JsonUtil.getJsonArray(jresponse, "extraTrackingList");
			ArrayList<DKTracking> trackingRecords = jtrackingRecords != null ? DKTracking.serializer.fromJsonArray(jtrackingRecords) : null;
			JSONArray jauditRecords = JsonUtil.getJsonArray(jresponse, "auditLogRecords");
			ArrayList<DKAuditLogRecord> auditRecords = jauditRecords != null ? DKAuditLogRecord.serializer.fromJsonArray(jauditRecords) : null;
			JSONObject jconfig = JsonUtil.getJsonObject(jresponse, "brokerConfig");
			TRBrokerConfig config = null;
			// The config is built only when the brokerConfig object is present, so a response read
			// without it reports null from getBrokerConfig.
			if(jconfig != null)
			{
				config = new TRBrokerConfig();
				config.fillFromJson(jconfig);
			}
			// The config comes before the tracking values here, matching the constructor signature
			// rather than the order in which they were read.
			return new DKReadAuditLogResponse(request, device, error, config, initialTracking, trackingRecords, auditRecords);
		}

		JSONObject toJson(DKReadAuditLogResponse obj)
		{
			JSONObject jo = DKOperationResponse.jsonSerializer.toJson(obj);
			// Written only when the request is a DKReadAuditLogRequest, using that class's
			// converter.
			if(obj.request instanceof DKReadAuditLogRequest) JsonUtil.put(jo, "request", DKReadAuditLogRequest.jsonConverter.toJson((DKReadAuditLogRequest)obj.request));
			if(obj.results != null) JsonUtil.put(jo, "auditLogRecords", DKAuditLogRecord.serializer.toJsonArray(obj.results));
			if (obj.brokerConfig != null) JsonUtil.put(jo, "brokerConfig", obj.brokerConfig.toJsonObject());
			return jo;
		}

		@Override JSONObject toJson(Object obj) { return this.toJson((DKReadAuditLogResponse)obj); }
	};
}
