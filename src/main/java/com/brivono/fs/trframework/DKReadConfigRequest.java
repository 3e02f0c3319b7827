package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * @brief Represents the necessary information to issue a readConfig request to a docking station.
 */
public class DKReadConfigRequest extends DKOperationRequest
{
	public static final Parcelable.Creator<DKReadConfigRequest> CREATOR = new Parcelable.Creator<DKReadConfigRequest>()
	{
		// Parcelling goes through the JSON form, so fields must be covered by fillFromJsonObject
		// and toJsonObject to survive.
		public DKReadConfigRequest createFromParcel(Parcel in) { return (DKReadConfigRequest) jsonConverter.readFromParcel(in); }
		public DKReadConfigRequest[] newArray(int size) { return new DKReadConfigRequest[size]; }
	};

	@Override public void writeToParcel(Parcel dest, int flags) { jsonConverter.writeToParcel(this, dest, flags); }

	/**
	 * @brief Creates a new readConfig request for the given device.
	 *
	 * @param device The accessory which will perform the operation.
	 * @param providedAuthentication The DKT credentials and keyindex with which to authenticate.
	 */
	public DKReadConfigRequest(TRDevice device, DKOperationAuthentication providedAuthentication)
	{
		super(device, providedAuthentication);
	}

	/**
	 * Used only by fromJson, which fills every field from the JSON object.
	 */
	private DKReadConfigRequest() { }

	@Override protected TRError validateKey(DKOperationAuthentication authentication)
	{
		// codeType 0 is refused with a DKT-only error unless the shackle is enabled; null means
		// the key is accepted.
		if (authentication.codeType == 0 && !this.isShackleEnabled())
		{
			return TRError.dktOnlyError("readConfig");
		}
		return null;
	}

	final static JsonSerializer jsonConverter = new JsonSerializer()
	{
		@Override DKReadConfigRequest fromJson(JSONObject jrequest)
		{
			DKReadConfigRequest request = new DKReadConfigRequest();
			request.fillFromJsonObject(jrequest);
			return request;
		}

		JSONObject toJson(DKReadConfigRequest request)
		{ return request.toJsonObject(); }

		@Override JSONObject toJson(Object request) { return this.toJson((DKReadConfigRequest)request); }
	};
}
