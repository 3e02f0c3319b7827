package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Device name record that crosses a Parcel as one JSON string, keyed by the DeviceNameKey names.
 */
public final class TRDeviceName implements Parcelable
{
	/**
	 * Nested holder, so the shared array is built only the first time getIBeaconUuidBytes needs
	 * the fallback. Every caller gets this same array, so no caller may write into it.
	 */
	abstract static class ZeroUuidHolder
	{
		/**
		 * Sixteen bytes, the same length getIBeaconUuidBytes requires of a stored UUID.
		 */
		static final byte[] zeroUuid = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	/**
	 * The constant names are the JSON keys used by toJson and populateFromJson. Renaming one makes
	 * data written under the old name read back as missing.
	 */
	private enum DeviceNameKey
	{
		accessCategoryId, ownerId, beaconPeriodMs, beaconTxPower, description, deviceName, deviceNameId, gpsLatitude, gpsLongitude, iBeaconEnabled, eventDataEnabled, iBeaconUuid, 
		iBeaconMajor, iBeaconMinor, iBeaconPower, assignedDeviceSerial, owner
	}

	/**
	 * The <code>CREATOR</code> instance generates <code>TRDeviceName</code>
	 * objects from a <code>Parcel</code> object.
	 */
	@SuppressWarnings(value = "unchecked")
	public static final Parcelable.Creator<TRDeviceName> CREATOR = new Parcelable.Creator()
	{
		// Goes through the private JSON constructor, so parceled objects are rebuilt only from
		// what toJson wrote.
		public TRDeviceName createFromParcel(Parcel parcel)
		{
			return new TRDeviceName(parcel);
		}

		public TRDeviceName[] newArray(int size)
		{
			return new TRDeviceName[size];
		}
	};

	private Long							accessCategoryId;
	private Long							assignedDeviceSerial;
	private java.lang.Integer				beaconPeriodMs;
	private java.lang.Integer				beaconTxPower;

	private String							description;
	private String							deviceName;
	private Long							deviceNameId;

	private String							eventDataEnabled;
	private Double							gpsLatitude;
	private Double							gpsLongitude;
	private java.lang.Integer				iBeaconMajor;
	private java.lang.Integer				iBeaconMinor;
	private java.lang.Byte					iBeaconPower;
	private byte[]							iBeaconUuidBytes;
	private java.lang.Boolean				iBeaconEnabled;
	private TROwner							owner;
	private Long							ownerId;

	/**
	 * Copies every field from the record except assignedDeviceSerial, which stays null until
	 * setAssignedDeviceSerial is called. The owner comes in separately and is kept as given.
	 */
	TRDeviceName(BeaconDeviceRecord record, TROwner owner)
	{
		this.owner = owner;

		accessCategoryId = record.getAccessCategoryId();
		ownerId = record.getOwnerId();

		beaconPeriodMs = record.getBeaconPeriodMs();
		beaconTxPower = record.getBeaconTxPower();

		description = record.getDescription();
		deviceName = record.getDeviceName();
		deviceNameId = record.getDeviceNameId();

		gpsLatitude = record.getGpsLatitude();
		gpsLongitude = record.getGpsLongitude();

		eventDataEnabled = record.getEventDataEnabled();

		iBeaconEnabled = record.getIBeaconEnabled();
		iBeaconUuidBytes = record.getIBeaconUuid();
		iBeaconMajor = record.getIBeaconMajor();
		iBeaconMinor = record.getIBeaconMinor();
		iBeaconPower = record.getIBeaconPower();
	}

	/**
	 * Reads the one string written by writeToParcel. If parsing yields null, every field,
	 * including owner, stays null.
	 */
	private TRDeviceName(Parcel parcel)
	{
		JSONObject json = JsonUtil.parse(parcel.readString());

		if (json != null)
			populateFromJson(json);
	}

	void setAssignedDeviceSerial(Long value)
	{
		assignedDeviceSerial = value;
	}

	/**
	 * An unset flag counts as disabled.
	 */
	boolean isIBeaconEnabled()
	{
		return (iBeaconEnabled != null) ? iBeaconEnabled : false;
	}

	/**
	 * Unset major, minor and power read as 0 through these package getters. The public getters
	 * still return null.
	 */
	int getBeaconMajor()
	{
		return (iBeaconMajor != null) ? iBeaconMajor : 0;
	}

	int getBeaconMinor()
	{
		return (iBeaconMinor != null) ? iBeaconMinor : 0;
	}

	byte getBeaconPower()
	{
		return (iBeaconPower != null) ? iBeaconPower : 0;
	}

	byte[] getIBeaconUuidBytes()
	{
		// Returns the stored array itself only when it is exactly 16 bytes long. A null array, or
		// one of any other length (for example 15 or 17 bytes), gets the shared fallback instead.
		return ((iBeaconUuidBytes != null) && (iBeaconUuidBytes.length == 16)) ? iBeaconUuidBytes : ZeroUuidHolder.zeroUuid;
	}

	int getBeaconPeriodMsOrDefault()
	{
		// Falls back to 1024 when no period is stored.
		return (beaconPeriodMs != null) ? beaconPeriodMs : 1024;
	}

	int getBeaconTxPowerOrDefault()
	{
		// Falls back to 100 when no transmit power is stored.
		return (beaconTxPower != null) ? beaconTxPower : 100;
	}

	// / Public API
	
	/**
	 * Access category ID
	 * @return	accessCategoryID
	 */
	public Long getAccessCategoryId()
	{
		return accessCategoryId;
	}

	/**
	 * Used to get the assignedDeviceSerial for the device name
	 * 
	 * @return - returns the assigned device serial
	 */
	public Long getAssignedDeviceSerial()
	{
		return assignedDeviceSerial;
	}

	/**
	 * Used to get the beacon period for the device name
	 * 
	 * @return - returns the beacon period
	 */
	public java.lang.Integer getBeaconPeriodMs()
	{
		return beaconPeriodMs;
	}

	/**
	 * Used to get the txPower for the device name
	 * 
	 * @return - returns the txPower
	 */
	public java.lang.Integer getBeaconTxPower()
	{
		return beaconTxPower;
	}

	/**
	 * Used to get the description of this unique DeviceName.
	 * 
	 * @return String - the description.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Used to get the device name of this unique device name
	 * 
	 * @return - returns device name
	 */
	public String getDeviceName()
	{
		return deviceName;
	}

	/**
	 * The unique integer ID of this device name.
	 * 
	 * @return Long - the unique integer ID of this device name.
	 */
	public Long getDeviceNameId()
	{
		return deviceNameId;
	}

	/**
	 * Indicates that event data is enabled.
	 * 
	 * @return String - Indicates that event data is enabled.
	 */
	public String getEventDataEnabled()
	{
		return eventDataEnabled;
	}

	/**
	 * GPS latitude of the device.
	 * 
	 * @return Double - GPS latitude of the device.
	 */
	public Double getGpsLatitude()
	{
		return gpsLatitude;
	}

	/**
	 * GPS longitude of the device.
	 * 
	 * @return Double - GPS longitude of the device.
	 */
	public Double getGpsLongitude()
	{
		return gpsLongitude;
	}

	/**
	 * The iBeacon major value.
	 * 
	 * @return Integer - The iBeacon major value.
	 */
	public Integer getIBeaconMajor()
	{
		return iBeaconMajor;
	}

	/**
	 * The iBeacon minor value.
	 * 
	 * @return Integer - The iBeacon minor value.
	 */
	public Integer getIBeaconMinor()
	{
		return iBeaconMinor;
	}

	/**
	 * The byte-ized value of the transmit power.
	 * 
	 * @return Byte - The byte-ized value of the transmit power.
	 */
	public Byte getIBeaconPower()
	{
		return iBeaconPower;
	}

	/**
	 * The value in String format of the iBeacon UUID.
	 * 
	 * @return String - The value in String format of the iBeacon UUID.
	 */
	public String getIBeaconUuid()
	{
		// Unlike getIBeaconUuidBytes, this passes the stored bytes on without the 16-byte length
		// check.
		return ArgumentValidator.uuidToString(iBeaconUuidBytes);
	}

	/**
	 * The owner of this device name record, see TROwner
	 * 
	 * @return TROwner - The owner of this device name record, see TROwner
	 */
	public TROwner getOwner()
	{
		return owner;
	}

	/**
	 * The unique integer ID of the owner of this device name.
	 * 
	 * @return Long - The unique integer ID of the owner of this device name.
	 */
	public Long getOwnerId()
	{
		return ownerId;
	}

	/**
	 * @return Boolean - Indicates if the iBeacon is enabled.
	 */
	public Boolean getiBeaconEnabled()
	{
		return iBeaconEnabled;
	}

	/**
	 * Replaces the owner that toJson nests in the parcel. Passing null drops the owner from the
	 * next parcel.
	 */
	public void setOwner(TROwner value)
	{
		owner = value;
	}

	/**
	 * Describes the device name with its device name ID and owner ID.
	 * 
	 * @return Returns the overridden output for the TRDeviceName.
	 */
	@Override
	public String toString()
	{
		try
		{
			// Locale.US keeps the numbers in ASCII digits whatever the device locale. A null ID
			// prints as "null".
			return String.format(Locale.US, "deviceName: %s, deviceNameId: %d, ownerId: %d", deviceName, deviceNameId, ownerId);
		}
		catch (Exception exception)
		{
			// fall back to the default representation
		}

		// Reached only when formatting throws.
		return super.toString();
	}

	// / Parcel Methods
	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags)
	{
		// Must stay a single writeString, because the Parcel constructor reads exactly one string
		// back.
		parcel.writeString(toJson().toString());
	}

	/**
	 * The UUID is stored as a hex string, and the owner is nested only when it is set.
	 * populateFromJson has to read back the same keys and forms.
	 */
	private JSONObject toJson()
	{
		JSONObject result = new JSONObject();

		JsonUtil.put(result, DeviceNameKey.accessCategoryId, accessCategoryId);
		JsonUtil.put(result, DeviceNameKey.ownerId, ownerId);

		JsonUtil.put(result, DeviceNameKey.beaconPeriodMs, beaconPeriodMs);
		JsonUtil.put(result, DeviceNameKey.beaconTxPower, beaconTxPower);

		JsonUtil.put(result, DeviceNameKey.description, description);
		JsonUtil.put(result, DeviceNameKey.deviceName, deviceName);
		JsonUtil.put(result, DeviceNameKey.deviceNameId, deviceNameId);

		JsonUtil.put(result, DeviceNameKey.gpsLatitude, gpsLatitude);
		JsonUtil.put(result, DeviceNameKey.gpsLongitude, gpsLongitude);

		JsonUtil.put(result, DeviceNameKey.iBeaconEnabled, iBeaconEnabled);
		JsonUtil.put(result, DeviceNameKey.eventDataEnabled, eventDataEnabled);

		JsonUtil.put(result, DeviceNameKey.iBeaconUuid, ArgumentValidator.bytesToHex(iBeaconUuidBytes));
		JsonUtil.put(result, DeviceNameKey.iBeaconMajor, iBeaconMajor);
		JsonUtil.put(result, DeviceNameKey.iBeaconMinor, iBeaconMinor);
		JsonUtil.put(result, DeviceNameKey.iBeaconPower, iBeaconPower);

		JsonUtil.put(result, DeviceNameKey.assignedDeviceSerial, assignedDeviceSerial);

		if (owner != null)
			JsonUtil.put(result, DeviceNameKey.owner, owner.toJsonObject());

		return result;
	}

	/**
	 * Mirror of toJson. Every field is overwritten, so a key missing from the JSON leaves that
	 * field null rather than keeping an earlier value.
	 */
	private void populateFromJson(JSONObject json)
	{
		accessCategoryId = JsonUtil.readLong(json, DeviceNameKey.accessCategoryId.name());
		ownerId = JsonUtil.readLong(json, DeviceNameKey.ownerId.name());

		beaconPeriodMs = JsonUtil.readInteger(json, DeviceNameKey.beaconPeriodMs.name());
		beaconTxPower = JsonUtil.readInteger(json, DeviceNameKey.beaconTxPower.name());

		description = JsonUtil.readString(json, DeviceNameKey.description.name());
		deviceName = JsonUtil.readString(json, DeviceNameKey.deviceName.name());
		deviceNameId = JsonUtil.readLong(json, DeviceNameKey.deviceNameId.name());

		gpsLatitude = JsonUtil.readDoubleOrDefault(json, DeviceNameKey.gpsLatitude.name(), null);
		gpsLongitude = JsonUtil.readDoubleOrDefault(json, DeviceNameKey.gpsLongitude.name(), null);

		iBeaconEnabled = JsonUtil.readBoolean(json, DeviceNameKey.iBeaconEnabled.name());
		eventDataEnabled = JsonUtil.readString(json, DeviceNameKey.eventDataEnabled.name());

		// Reverses the bytesToHex encoding that toJson used for the UUID.
		iBeaconUuidBytes = ArgumentValidator.hexToBytes(JsonUtil.readString(json, DeviceNameKey.iBeaconUuid.name()));
		iBeaconMajor = JsonUtil.readInteger(json, DeviceNameKey.iBeaconMajor.name());
		iBeaconMinor = JsonUtil.readInteger(json, DeviceNameKey.iBeaconMinor.name());
		// Power is read back as an integer and must be narrowed to a byte again.
		Integer power = JsonUtil.readInteger(json, DeviceNameKey.iBeaconPower.name());
		// The cast keeps only the low 8 bits: 200 becomes -56, and -56 stays -56. The null check
		// avoids unboxing a missing value.
		iBeaconPower = (power != null) ? Byte.valueOf((byte) (int) power) : null;

		assignedDeviceSerial = JsonUtil.readLong(json, DeviceNameKey.assignedDeviceSerial.name());

		// Cleared first, so JSON with no owner key never keeps an earlier owner.
		owner = null;

		JSONObject object = JsonUtil.readJsonObject(json, DeviceNameKey.owner.name());

		if (object != null)
		{
			owner = new TROwner();
			owner.restoreFromJson(object);
		}
	}
}
