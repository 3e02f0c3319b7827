/*
 * Describes a readAuditLog request that can also ask for the broker config, and restores it from
 * JSON, which also serves as its parcel form.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * @brief Represents the information necessary to submit a readAuditLog request to the broker.
 */
public class DKReadAuditLogRequest extends DKOperationRequest
{
	public static final Parcelable.Creator<DKReadAuditLogRequest> CREATOR = new Parcelable.Creator<DKReadAuditLogRequest>()
	{
		public DKReadAuditLogRequest createFromParcel(Parcel in) { return (DKReadAuditLogRequest) jsonConverter.readFromParcel(in); }
		public DKReadAuditLogRequest[] newArray(int size) { return new DKReadAuditLogRequest[size]; }
	};
	@Override public void writeToParcel(Parcel dest, int flags) { jsonConverter.writeToParcel(this, dest, flags); }

	/**
	 * @internal
	 */
	public DKReadAuditLogRequest(TRDevice device, DKOperationAuthentication authentication, boolean readConfig)
	{
		super(device, authentication);
		// shouldReadConfig is an inherited flag; setting it here lets the caller ask for the
		// broker config alongside the audit records.
		this.shouldReadConfig = readConfig;
	}

	/**
	 * @internal
	 */
	@Override protected TRError validateKey(DKOperationAuthentication authentication)
	{

		// A codeType of 0 is refused unless the shackle is enabled. For example, codeType 0 with
		// the shackle disabled returns the dktOnlyError, while any other codeType returns null,
		// meaning this check raises no error.
		if(authentication.codeType == 0 && !this.isShackleEnabled())
		{
			return TRError.dktOnlyError("readAuditLog");
		}
		return null;
	}

	private DKReadAuditLogRequest() { }

	final static JsonSerializer jsonConverter = new JsonSerializer()
	{
		@Override DKReadAuditLogRequest fromJson(JSONObject jrequest)
		{
			// The private no-argument constructor leaves the fields to be set by
			// fillFromJsonObject from the JSON.
			DKReadAuditLogRequest request = new DKReadAuditLogRequest();
			request.fillFromJsonObject(jrequest);
			return request;
		}

		JSONObject toJson(DKReadAuditLogRequest request)
		{ return request.toJsonObject(); }

		@Override JSONObject toJson(Object request) { return this.toJson((DKReadAuditLogRequest)request); }
	};
}
