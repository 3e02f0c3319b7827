package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Firmware image descriptor. Both the Parcel and JSON forms go through the one serializer, so they
 * always match.
 */
public final class TRFirmwareImage implements Parcelable
{
	public static final String										FORMAT_BINARY				= "Binary";
	public static final String										FORMAT_S_RECORD				= "S-Record";

	/**
	 * JSON codec for this class, also used for parceling. componentVersion is written only when
	 * set and read only when present.
	 */
	static final JsonSerializer<TRFirmwareImage>	serializer					= new JsonSerializer<TRFirmwareImage>()
																						{
																							@Override
																							TRFirmwareImage fromJson(JSONObject json)
																							{
																								// Starts with all fields null, so any key missing
																								// from the JSON leaves its field null.
																								TRFirmwareImage result = new TRFirmwareImage();
																								JSONObject object = JsonUtil.readJsonObject(json, "componentVersion");

																								if (object != null)
																									result.componentVersion = TRComponentVersion.codec.fromJson(object);

																								// -1 marks a missing ID.
																								result.firmwareImageId = JsonUtil.readLongOrDefault(json, "firmwareImageId", -1L);

																								// A stored ID of -1 also comes back as null, since
																								// it cannot be told apart from a missing one.
																								if (result.firmwareImageId == -1L)
																									result.firmwareImageId = null;

																								// A missing format stays null here. getFormat turns
																								// it into an empty string.
																								result.format = JsonUtil.readStringOrDefault(json, "format", (String) null);

																								return result;
																							}

																							@Override
																							JSONObject toJson(TRFirmwareImage image)
																							{
																								JSONObject result = new JSONObject();

																								if (image.componentVersion != null)
																									JsonUtil.put(result, "componentVersion", TRComponentVersion.codec.toJson(image.componentVersion));

																								JsonUtil.put(result, "firmwareImageId", image.firmwareImageId);
																								JsonUtil.put(result, "format", image.format);

																								return result;
																							}
																						};

	/**
	 * The <code>CREATOR</code> instance generates <code>TRFirmwareImage</code> objects from a <code>Parcel</code>
	 * object.
	 */
	@SuppressWarnings(value = "unchecked")
	public static final Parcelable.Creator<TRFirmwareImage>	CREATOR						= new Parcelable.Creator()
																						{
																							// Parcel contents are the serializer's JSON form, so
																							// any field added to the codec travels in parcels
																							// too.
																							public TRFirmwareImage createFromParcel(Parcel parcel)
																							{
																								return serializer.readFromParcel(parcel);
																							}

																							public TRFirmwareImage[] newArray(int size)
																							{
																								return new TRFirmwareImage[size];
																							}
																						};

	// / Fields
	TRComponentVersion									componentVersion;
	Long												firmwareImageId;
	String												format;

	/**
	 * Used by the serializer, which fills the fields afterwards.
	 */
	TRFirmwareImage()
	{
	}

	/**
	 * Component details, the ID and the format all come from the one record.
	 */
	TRFirmwareImage(FirmwareImage record)
	{
		componentVersion = new TRComponentVersion(record);
		firmwareImageId = record.getFirmwareImageId();
		format = record.getImageFormat();
	}

	// / Parcel Methods
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Like the other component getters below, this requires componentVersion to be set. Otherwise
	 * it throws NullPointerException.
	 */
	String getComponentName()
	{
		return StringUtil.stringOrEmpty(componentVersion.getDisplayName());
	}

	/**
	 * Returns the integer index for the component.
	 * 
	 * @return int - the integer index for the component.
	 */
	public int getComponentIndex()
	{
		// Needs componentVersion. An image read from JSON without a componentVersion key has none.
		return componentVersion.getComponentIndex();
	}

	/**
	 * Returns the format of this firmware image. This is something like 'S-Record', 'Binary', etc
	 * 
	 * @return String - the format of this firmware image. S-Record, Binary, etc
	 */
	public String getFormat()
	{
		// Never returns null. A missing format becomes an empty string.
		return StringUtil.stringOrEmpty(format);
	}

	/**
	 * Returns the friendly name of the component.
	 * 
	 * @return String - the friendly name of the component.
	 */
	public String getFriendlyName()
	{
		return componentVersion.getFriendlyName();
	}

	public String getShortName()
	{
		return StringUtil.stringOrEmpty(componentVersion.getShortName());
	}

	/**
	 * Returns the formatted component version.
	 * 
	 * @return String - the component version.
	 */
	public String getVersion()
	{
		return componentVersion.getFormattedVersion();
	}

	public void writeToParcel(Parcel parcel, int flags)
	{
		serializer.writeToParcel(this, parcel, flags);
	}
}
