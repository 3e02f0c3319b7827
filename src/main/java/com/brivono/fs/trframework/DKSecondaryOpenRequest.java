/*
 * Describes a secondary open on a docking station; the public constructor always turns on
 * backreads and optionally asks for the broker config. validateCapabilities rejects modules
 * without secondary-open support, and validateKey refuses codeType 0 unless the shackle is
 * enabled. JSON conversion doubles as its parcel form.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * @internal
 * @brief Represents the information necessary to issue a secondary open to a Docking Station accessory.
 */
public class DKSecondaryOpenRequest extends DKOperationRequest
{
	public static final Parcelable.Creator<DKSecondaryOpenRequest> CREATOR = new Parcelable.Creator<DKSecondaryOpenRequest>()
	{
		public DKSecondaryOpenRequest createFromParcel(Parcel in) { return (DKSecondaryOpenRequest) jsonConverter.readFromParcel(in); }
		public DKSecondaryOpenRequest[] newArray(int size) { return new DKSecondaryOpenRequest[size]; }
	};

	@Override public void writeToParcel(Parcel dest, int flags) { jsonConverter.writeToParcel(this, dest, flags); }


	public DKSecondaryOpenRequest(TRDevice device, DKOperationAuthentication providedAuthentication, boolean shouldReadConfig)
	{
		super(device, providedAuthentication);
		// Backreads are forced on for every request made through this constructor; a request
		// restored from JSON gets its value from fillFromJsonObject instead.
		this.shouldDoBackreads = true;
		this.shouldReadConfig = shouldReadConfig;
	}

	private DKSecondaryOpenRequest() { }

	@Override protected TRError validateCapabilities(DeviceCapabilities capabilities)
	{
		// The module check runs first, so an unsupported module gets this error even if the base
		// validation would also fail; only supported modules reach super.
		if(!capabilities.secondaryOpenSupported)
		{
			return TRError.invalidApiCall("secondaryOpen", "Module does not support secondary open.");
		}
		return super.validateCapabilities(capabilities);
	}

	@Override protected TRError validateKey(DKOperationAuthentication authentication)
	{
		if(authentication.codeType == 0 && !this.isShackleEnabled())
		{
			return TRError.dktOnlyError("secondaryOpen");
		}
		return null;
	}

	final static JsonSerializer jsonConverter = new JsonSerializer()
	{
		@Override DKSecondaryOpenRequest fromJson(JSONObject jrequest)
		{
			DKSecondaryOpenRequest request = new DKSecondaryOpenRequest();
			request.fillFromJsonObject(jrequest);
			return request;
		}

		JSONObject toJson(DKSecondaryOpenRequest request)
		{ return request.toJsonObject(); }

		@Override JSONObject toJson(Object request) { return this.toJson((DKSecondaryOpenRequest) request); }
	};
}
