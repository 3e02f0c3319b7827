/*
 * Holds one broker's configuration and status as a Parcelable value object. Instances come from
 * createWith, which loads capabilities from a TRDevice's peripheral and then writes default
 * beacon, RMS, timed-access and advanced-beacon settings; loadFromRecord, loadDeviceName and
 * loadFromBrokerSession can fill or adjust them afterwards. Several boolean settings live as flags
 * inside configBits and operationalFlags, which their getter and setter pairs share. Parceling
 * goes through one JSON string keyed by ConfigKey names, so toJsonObject and fillFromJson must
 * stay in step. getRmsEventData combines the stored key, counter, serial number and broker time to
 * process the last event data.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class TRBrokerConfig implements Parcelable {

	/**
	 * Multiplier between advertisingRate and the interval returned by getAdvertisingInterval: the
	 * default rate 32 gives 32 * 32 = 1024, and setAdvertisingInterval divides by it.
	 */
	public static final int TR_BROKER_ADVERTISEMENT_CONSTANT = 32;
	/**
	 * Multiplier the interval getters apply to the burst, normal and low-power mode rates;
	 * normalModeRate 1600 gives 1600 * 0.625 = 1000.0.
	 */
	public static final float TR_BROKER_MICROSECOND_ADVERTISEMENT_CONSTANT = 0.625f;

	/**
	 * Also written into the RMS IV by getRmsEventData, so it must already hold the loaded value
	 * before that call.
	 */
	long serialNumber;
	long systemCode;
	int familyCode;
	int productCode;
	int batteryLevel;
	float batteryVoltage;
	int firmwareVersion;
	long upi;

	byte[] batteryStatus;
	byte[] connectResponse;

	byte[] bluetoothMacAddress;

	int txPower;
	/**
	 * Stored in steps of TR_BROKER_ADVERTISEMENT_CONSTANT; callers working in milliseconds should
	 * use the interval accessors instead.
	 */
	int advertisingRate;
	byte[] iBeaconProximityUuid;
	byte iBeaconTxPowerRef;
	int iBeaconMajor;
	int iBeaconMinor;
	byte[] iBeaconMacAddress;

	/**
	 * Milliseconds read as UTC by getRmsEventData; zero there makes that method return null.
	 */
	long brokerTime;
	long phoneTime;
	/**
	 * Holds flags 1, 2 and 4, used by the RMS event, RMS encryption and iBeacon accessors; it is
	 * serialized as one int, so all three travel together.
	 */
	int configBits;
	byte[] derivedEventDataKey;
	long testStampDate;
	/**
	 * Null when no position is known; the public getters turn null into NaN.
	 */
	Double gpsLatitude;
	Double gpsLongitude;

	/**
	 * Boxed so that null can mean no counter; getRmsEventData returns null while it is null.
	 */
	Integer lastEventCounter;
	byte[] lastEncryptedEventData;

	/**
	 * Both lists are final and returned directly by their getters, so callers edit the same
	 * instances that toJsonObject serializes.
	 */
	final ArrayList< TRComponentVersion > versions = new ArrayList<>();
	final ArrayList<DKTimedAccess> timedAccessList = new ArrayList<>();

	/**
	 * Set from capabilities, from the firmware-version fallback, or from JSON.
	 */
	boolean rmsSupported;
	boolean ibeaconSupported;

	boolean timedAccessSupported;
	/**
	 * Flags 0x01 and 0x02 back isAccessCodeRequired and isTimedAccessEnabled.
	 */
	int operationalFlags;
	/**
	 * Number of empty slots createWith puts into timedAccessList.
	 */
	int timeSlotsSupported;
	boolean moduleCodeSupported;
	String moduleCode;
	boolean accessCodeSupported;
	String accessCode;

	boolean advancedBeaconSupported;
	int burstModeDuration;
	int burstModeRate;
	int burstModeTxPower;

	int normalModeRate;
	int normalModeTxPower;

	int lowPowerModeRate;
	int lowPowerModeTxPower;

	Long rtcTimestamp;

	/**
	 * Sets the same capability and advanced-beacon defaults that loadDeviceName resets to, so a
	 * fresh config reports no optional feature until a loader runs.
	 */
	TRBrokerConfig() {
		timedAccessSupported = false;
		operationalFlags = 0x0;
		timedAccessList.clear();
		timeSlotsSupported = 0;
		moduleCodeSupported = false;
		moduleCode = null;
		accessCodeSupported = false;
		accessCode = null;
		advancedBeaconSupported = false;
		burstModeDuration = 0x0;
		burstModeRate = 0x0;
		burstModeTxPower = 0x0;
		normalModeRate = 0x0;
		normalModeTxPower = 0x0;
		lowPowerModeRate = 0x0;
		lowPowerModeTxPower = 0x0;
	}

	/**
	 * Returns null when the device has no peripheral, before any loading. Otherwise loadFromDevice
	 * supplies the capabilities, and the defaults below overwrite the settings of each supported
	 * feature: rate 32 (interval 1024), TX power 100, a zeroed iBeacon UUID with iBeacon off, RMS
	 * event and encryption off, one empty timed-access slot per supported slot, and the advanced
	 * beacon profile.
	 */
	public static TRBrokerConfig createWith(TRDevice device) {
		BrokerPeripheral peripheral = device.getPeripheral();
		if (peripheral == null)
			return null;

		TRBrokerConfig config = new TRBrokerConfig();
		config.loadFromDevice(device);
		config.advertisingRate = 32;
		config.txPower = 100;
		if (config.ibeaconSupported) {
			config.iBeaconProximityUuid = new byte[16];
			ByteUtil.fill(config.iBeaconProximityUuid, 0, 16, (byte) 0);
			config.iBeaconMajor = 0;
			config.iBeaconMinor = 0;
			config.setIBeaconEnabled(false);
		}
		if (config.rmsSupported) {
			config.setRmsEventEnabled(false);
			config.setRmsEncryptionEnabled(false);
		}
		if (config.timedAccessSupported) {
			ArrayList<DKTimedAccess> timedAccesses = new ArrayList<>();
			// Slot indices run from 0 to timeSlotsSupported - 1, so 4 supported slots give entries
			// 0 to 3; the list is replaced as a whole, so its size always equals the slot count,
			// and setTimedAccess later only overwrites inside that range.
			for (int i = 0; i < config.timeSlotsSupported; i++) {
				timedAccesses.add(new DKTimedAccess(i));
			}
			config.timedAccessList.clear();
			config.timedAccessList.addAll(timedAccesses);
		}
		if (config.advancedBeaconSupported) {
			// Advanced defaults: burst duration 30000 at rate 32 (interval 20.0), normal rate 1600
			// (1000.0) and low-power rate 6400 (4000.0) through the 0.625 multiplier; low-power TX
			// drops to 50 while the other two stay at 100.
			config.burstModeDuration = 30000;
			config.burstModeRate = 32;
			config.burstModeTxPower = 100;
			config.normalModeRate = 1600;
			config.normalModeTxPower = 100;
			config.lowPowerModeRate = 6400;
			config.lowPowerModeTxPower = 50;
		}
		return config;
	}

	/**
	 * Copies fields from a DeviceErrorInfo as the code maps them: lastUpdateTime into
	 * serialNumber, lastSyncTime into systemCode and keytime into phoneTime. Raw battery status
	 * and payload become byte arrays. Apart from fillFromJson, this is the only place shown that
	 * sets firmwareVersion and brokerTime, which the firmware fallback in loadFromDevice and
	 * getRmsEventData depend on.
	 */
	void loadFromRecord(DeviceErrorInfo record) {
		serialNumber = record.lastUpdateTime;
		systemCode = record.lastSyncTime;
		familyCode = record.familyCode;
		productCode = record.productCode;
		batteryLevel = record.getBatteryLevel();
		batteryVoltage = record.getBatteryVoltage();
		batteryStatus = ByteUtil.toByteArray(record.rawBatteryStatus);
		connectResponse = ByteUtil.toByteArray(record.rawPayload);
		firmwareVersion = record.firmwareVersion;
		brokerTime = record.brokerTime;
		phoneTime = record.keytime;
	}

	/**
	 * A null device leaves everything unchanged. GPS and RMS event state are copied before the
	 * peripheral check, so they load even without a peripheral; in that case the support flags are
	 * cleared to false and stay false.
	 */
	void loadFromDevice(TRDevice device) {
		if (device == null)
			return;

		gpsLatitude = device.getLatitude();
		gpsLongitude = device.getLongitude();
		lastEventCounter = device.getRmsEventCounter();
		lastEncryptedEventData = device.getRmsEncryptedEventData();

		// Cleared first, so a missing peripheral reports neither feature instead of a stale value.
		rmsSupported = false;
		ibeaconSupported = false;

		BrokerPeripheral peripheral = device.getPeripheral();
		if (peripheral == null)
			return;

		DeviceCapabilities capabilities = DeviceCapabilities.forSession(peripheral);

		timedAccessSupported = capabilities.timedAccessSupported;
		accessCodeSupported = capabilities.accessCodeSupported;
		moduleCodeSupported = capabilities.moduleCodeAuthenticationSupported;
		// Advanced beacon needs both burst and low-power rate support; either one alone leaves it
		// false.
		advancedBeaconSupported = capabilities.burstAdvertisingRateSupported && capabilities.lowPowerAdvertisingRateSupported;
		timeSlotsSupported = capabilities.numberOfTimedAccessSlots;
		rmsSupported = capabilities.oneWayRmsSupported;
		ibeaconSupported = capabilities.iBeaconSupported;

		// Without reported capabilities, assume support based on firmware version
		if (capabilities.productCode == 0) {
			// The fallback reads this object's firmwareVersion, so loadFromRecord or fillFromJson
			// must run first. On a fresh instance, as in createWith, firmwareVersion is 0 and both
			// flags end up false.
			rmsSupported = firmwareVersion >= 5;
			ibeaconSupported = firmwareVersion >= 5;
		}
	}

	/**
	 * Applies settings parsed from a TRDeviceName: advertising interval and TX power (with the
	 * name's defaults), the iBeacon fields and the RMS mode. It then resets every timed-access,
	 * code and advanced-beacon field to the constructor defaults, so calling it after
	 * loadFromDevice clears those capabilities. It leaves rmsSupported and ibeaconSupported as
	 * they were.
	 */
	void loadDeviceName(TRDeviceName name) {

		// Goes through setAdvertisingInterval, so a period of 1000 ms is stored as rate 31.
		setAdvertisingInterval(name.getBeaconPeriodMsOrDefault());
		txPower = name.getBeaconTxPowerOrDefault();

		iBeaconMajor = name.getBeaconMajor();
		iBeaconMinor = name.getBeaconMinor();
		iBeaconTxPowerRef = name.getBeaconPower();
		iBeaconProximityUuid = name.getIBeaconUuidBytes();
		setIBeaconEnabled(name.isIBeaconEnabled());

		// The event-data string is matched case-insensitively: Encrypted turns both RMS flags on,
		// Enabled turns on only the event flag, and any other value, null included, turns both
		// off.
		if ("Encrypted".equalsIgnoreCase(name.getEventDataEnabled())) {
			setRmsEventEnabled(true);
			setRmsEncryptionEnabled(true);
		} else if ("Enabled".equalsIgnoreCase(name.getEventDataEnabled())) {
			setRmsEventEnabled(true);
			setRmsEncryptionEnabled(false);
		} else {
			setRmsEventEnabled(false);
			setRmsEncryptionEnabled(false);
		}

		timedAccessSupported = false;
		operationalFlags = 0x0;
		timedAccessList.clear();
		timeSlotsSupported = 0;
		moduleCodeSupported = false;
		moduleCode = null;
		accessCodeSupported = false;
		accessCode = null;
		advancedBeaconSupported = false;
		burstModeDuration = 0x0;
		burstModeRate = 0x0;
		burstModeTxPower = 0x0;
		normalModeRate = 0x0;
		normalModeTxPower = 0x0;
		lowPowerModeRate = 0x0;
		lowPowerModeTxPower = 0x0;
	}

	/**
	 * Changes something only when the device and peripheral exist and the capabilities report
	 * productCode 0. In that case rmsSupported and ibeaconSupported follow the session state's own
	 * firmware version (5 or above), not this object's field. With a null session state, or with
	 * reported capabilities, both flags keep their current values.
	 */
	void loadFromBrokerSession(TRBrokerSession session) {
		TRDevice device = session.getDevice();
		if (device == null)
			return;

		BrokerPeripheral peripheral = device.getPeripheral();
		if (peripheral == null)
			return;

		DeviceCapabilities capabilities = DeviceCapabilities.forSession(peripheral);

		// Without reported capabilities, assume support based on firmware version
		if (capabilities.productCode == 0) {
			DeviceErrorInfo sessionState = session.sessionState;
			if (sessionState != null) {
				rmsSupported = sessionState.firmwareVersion >= 5;
				ibeaconSupported = sessionState.firmwareVersion >= 5;
			}
		}
	}

	/**
	 * Appends without a duplicate check; getFirmwareVersionSummary and toString list the entries
	 * in this order.
	 */
	void addVersion(TRComponentVersion version) {
		versions.add(version);
	}

	/**
	 * Returns null unless RMS is supported, the encryption flag is set, and the key, counter,
	 * encrypted data and a nonzero brokerTime are all present. Otherwise it builds a 16-byte IV
	 * and returns the result of passing the key, that IV and the last encrypted event data to
	 * CryptoUtil.xorFirst8Bytes.
	 */
	public byte[] getRmsEventData() {
		if (isRmsSupported() &&
				isRmsEncryptionEnabled() &&
				derivedEventDataKey != null &&
				lastEventCounter != null &&
				lastEncryptedEventData != null &&
				brokerTime != 0) {

			// IV: event counter, serial number, then the broker date packed into two bytes
			byte[] iv = new byte[16];
			ByteUtil.clear(iv, 0, 16);
			// remainingIndex advances by each write's return value, so the counter, serial number
			// and date bytes follow one another; any bytes left after the date stay zero from the
			// clear.
			int remainingIndex = 0;
			remainingIndex += ByteUtil.writeInt(1, iv, remainingIndex, lastEventCounter);
			remainingIndex += ByteUtil.writeLong(1, iv, remainingIndex, serialNumber);

			GregorianCalendar timeCalendar = new GregorianCalendar();
			timeCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The zone is set to UTC before the time, so year, month and day do not depend on the
			// phone's zone.
			timeCalendar.setTimeInMillis(brokerTime);
			int year = timeCalendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based; adding 1 gives 1 to 12, which needs four bits.
			int month = timeCalendar.get(Calendar.MONTH)+1;
			int day = timeCalendar.get(Calendar.DAY_OF_MONTH);
			// The date fills two bytes. highByte holds (year - 2000) shifted left once plus month
			// bit 3; lowByte holds the day in its low five bits and month bits 0 to 2 in its top
			// three. For year offset 24, month 11 (binary 1011) and day 15: highByte = 48 | 1 =
			// 49, lowByte = 15 | (3 << 5) = 111.
			int highByte = ((year-2000) << 1) | ((month & 0x08) >> 3);
			int lowByte = (day & 0x1F) | ((month & 0x07) << 5);

			remainingIndex += ByteUtil.writeByte(iv, remainingIndex, highByte);
			// This write's return value is not added because nothing is written after the low
			// byte.
			ByteUtil.writeByte(iv, remainingIndex, lowByte);

			Logger2.log(getClass(), "getRmsEventData", "RMS IV: " + ArgumentValidator.bytesToHex(iv));

			return CryptoUtil.xorFirst8Bytes(derivedEventDataKey,iv,lastEncryptedEventData);
		} else {
			return null;
		}
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the whole config as one JSON string from toJsonObject, so only fields listed there
	 * survive parceling; flags is not used.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toJsonObject().toString());
	}

	public static final Parcelable.Creator<TRBrokerConfig> CREATOR = new Parcelable.Creator<TRBrokerConfig>() {
		public TRBrokerConfig createFromParcel(Parcel in) {
			return new TRBrokerConfig(in);
		}
		public TRBrokerConfig[] newArray(int size) {
			return new TRBrokerConfig[size];
		}
	};

	/**
	 * Reads back the single string that writeToParcel wrote. If it does not parse to an object,
	 * every field keeps its Java default (0, false, null) and both lists stay empty; the no-arg
	 * constructor's resets do not run here, but they would set the same values.
	 */
	private TRBrokerConfig(Parcel in) {
		String jsonString = in.readString();
		JSONObject jsonObject = JsonUtil.parseObject(jsonString);
		if (jsonObject != null) {
			fillFromJson(jsonObject);
		}
	}

	/**
	 * Constant names are used as JSON keys through name(), so renaming a constant changes the
	 * stored key and stops older JSON from being read back.
	 */
	private enum ConfigKey {
		serialNumber,
		systemCode,
		familyCode,
		productCode,
		batteryLevel,
		batteryVoltage,
		firmwareVersion,
		upi,
		batteryStatus,
		connectResponse,
		bluetoothMacAddress,
		txPower,
		advertisingRate,
		iBeaconProximityUuid,
		iBeaconTxPowerRef,
		iBeaconMajor,
		iBeaconMinor,
		iBeaconMacAddress,
		versions,
		brokerTime,
		phoneTime,
		configBits,
		derivedEventDataKey,
		testStampDate,
		gpsLatitude,
		gpsLongitude,
		lastEventCounter,
		lastEncryptedEventData,
		timedAccessSupported,
		operationalFlags,
		timedAccess,
		timeslotsSupported,
		moduleCodeSupported,
		moduleCode,
		accessCodeSupported,
		accessCode,
		advancedBeaconSupported,
		burstModeDuration,
		burstModeRate,
		burstModeTxPower,
		normalModeRate,
		normalModeTxPower,
		lowPowerModeRate,
		lowPowerModeTxPower,
		rmsSupported,
		ibeaconSupported
	}

	/**
	 * Byte arrays are stored as hex strings and component versions through
	 * TRComponentVersion.codec; timed-access entries are serialized as one object each, in list
	 * order. fillFromJson must read every key back in the matching form.
	 */
	protected JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();

		JsonUtil.put(jsonObject, ConfigKey.serialNumber, serialNumber);
		JsonUtil.put(jsonObject, ConfigKey.systemCode, systemCode);
		JsonUtil.put(jsonObject, ConfigKey.familyCode, familyCode);
		JsonUtil.put(jsonObject, ConfigKey.productCode, productCode);
		JsonUtil.put(jsonObject, ConfigKey.batteryLevel, batteryLevel);
		JsonUtil.put(jsonObject, ConfigKey.batteryVoltage, batteryVoltage);
		JsonUtil.put(jsonObject, ConfigKey.firmwareVersion, firmwareVersion);
		JsonUtil.put(jsonObject, ConfigKey.upi, upi);
		JsonUtil.put(jsonObject, ConfigKey.batteryStatus, ArgumentValidator.bytesToHex(batteryStatus));
		JsonUtil.put(jsonObject, ConfigKey.connectResponse, ArgumentValidator.bytesToHex(connectResponse));
		JsonUtil.put(jsonObject, ConfigKey.bluetoothMacAddress, ArgumentValidator.bytesToHex(bluetoothMacAddress));
		JsonUtil.put(jsonObject, ConfigKey.txPower, txPower);
		JsonUtil.put(jsonObject, ConfigKey.advertisingRate, advertisingRate);
		JsonUtil.put(jsonObject, ConfigKey.iBeaconProximityUuid, ArgumentValidator.bytesToHex(iBeaconProximityUuid));
		JsonUtil.put(jsonObject, ConfigKey.iBeaconTxPowerRef, iBeaconTxPowerRef);
		JsonUtil.put(jsonObject, ConfigKey.iBeaconMajor, iBeaconMajor);
		JsonUtil.put(jsonObject, ConfigKey.iBeaconMinor, iBeaconMinor);
		JsonUtil.put(jsonObject, ConfigKey.iBeaconMacAddress, ArgumentValidator.bytesToHex(iBeaconMacAddress));
		JsonUtil.put(jsonObject, ConfigKey.lastEventCounter, lastEventCounter);
		JsonUtil.put(jsonObject, ConfigKey.lastEncryptedEventData, ArgumentValidator.bytesToHex(lastEncryptedEventData));

		JsonUtil.put(jsonObject, ConfigKey.versions, TRComponentVersion.codec.toJsonArray(versions));

		JsonUtil.put(jsonObject, ConfigKey.brokerTime, brokerTime);
		JsonUtil.put(jsonObject, ConfigKey.phoneTime, phoneTime);
		JsonUtil.put(jsonObject, ConfigKey.configBits, configBits);
		JsonUtil.put(jsonObject, ConfigKey.derivedEventDataKey, derivedEventDataKey);
		JsonUtil.put(jsonObject, ConfigKey.testStampDate, testStampDate);

		JsonUtil.put(jsonObject, ConfigKey.gpsLatitude, gpsLatitude);
		JsonUtil.put(jsonObject, ConfigKey.gpsLongitude, gpsLongitude);

		JsonUtil.put(jsonObject, ConfigKey.rmsSupported, rmsSupported);
		JsonUtil.put(jsonObject, ConfigKey.ibeaconSupported, ibeaconSupported);

		JsonUtil.put(jsonObject, ConfigKey.timedAccessSupported, timedAccessSupported);
		JsonUtil.put(jsonObject, ConfigKey.operationalFlags, operationalFlags);

		JSONArray timedAccessArray = new JSONArray();
		for (DKTimedAccess timedAccess : timedAccessList) {
			timedAccessArray.put(timedAccess.toJsonObject());
		}
		JsonUtil.put(jsonObject, ConfigKey.timedAccess, timedAccessArray);

		JsonUtil.put(jsonObject, ConfigKey.moduleCodeSupported, moduleCodeSupported);
		JsonUtil.put(jsonObject, ConfigKey.moduleCode, moduleCode);
		JsonUtil.put(jsonObject, ConfigKey.accessCodeSupported, accessCodeSupported);
		JsonUtil.put(jsonObject, ConfigKey.accessCode, accessCode);

		JsonUtil.put(jsonObject, ConfigKey.advancedBeaconSupported, advancedBeaconSupported);
		JsonUtil.put(jsonObject, ConfigKey.burstModeDuration, burstModeDuration);
		JsonUtil.put(jsonObject, ConfigKey.burstModeRate, burstModeRate);
		JsonUtil.put(jsonObject, ConfigKey.burstModeTxPower, burstModeTxPower);
		JsonUtil.put(jsonObject, ConfigKey.normalModeRate, normalModeRate);
		JsonUtil.put(jsonObject, ConfigKey.normalModeTxPower, normalModeTxPower);
		JsonUtil.put(jsonObject, ConfigKey.lowPowerModeRate, lowPowerModeRate);
		JsonUtil.put(jsonObject, ConfigKey.lowPowerModeTxPower, lowPowerModeTxPower);

		return jsonObject;
	}

	/**
	 * Overwrites each field from its key. The lists are cleared before refilling, so loading twice
	 * does not duplicate entries. A missing battery voltage defaults to 0.0 and missing GPS values
	 * to null, and the advanced-beacon values use optInt, so absent keys give 0.
	 */
	protected void fillFromJson(JSONObject jsonObject) {
		serialNumber = JsonUtil.getLong(jsonObject, ConfigKey.serialNumber.name());
		systemCode = JsonUtil.getLong(jsonObject, ConfigKey.systemCode.name());
		familyCode = JsonUtil.getInt(jsonObject, ConfigKey.familyCode.name());
		productCode = JsonUtil.getInt(jsonObject, ConfigKey.productCode.name());
		batteryLevel = JsonUtil.getInt(jsonObject, ConfigKey.batteryLevel.name());
		// Read as a double and narrowed to float, so a stored 3.1 comes back as the nearest float
		// value.
		batteryVoltage = (float) (double) JsonUtil.getDouble(jsonObject, ConfigKey.batteryVoltage.name(), 0.0);
		firmwareVersion = JsonUtil.getInt(jsonObject, ConfigKey.firmwareVersion.name());
		upi = JsonUtil.getLong(jsonObject, ConfigKey.upi.name());
		batteryStatus = ArgumentValidator.hexToBytes(JsonUtil.getString(jsonObject, ConfigKey.batteryStatus.name()));
		connectResponse = ArgumentValidator.hexToBytes(JsonUtil.getString(jsonObject, ConfigKey.connectResponse.name()));
		bluetoothMacAddress = ArgumentValidator.hexToBytes(JsonUtil.getString(jsonObject, ConfigKey.bluetoothMacAddress.name()));
		txPower = JsonUtil.getInt(jsonObject, ConfigKey.txPower.name());
		advertisingRate = JsonUtil.getInt(jsonObject, ConfigKey.advertisingRate.name());
		iBeaconProximityUuid = ArgumentValidator.hexToBytes(JsonUtil.getString(jsonObject, ConfigKey.iBeaconProximityUuid.name()));
		// The cast keeps only the low eight bits; a stored -59 round-trips unchanged.
		iBeaconTxPowerRef = (byte) JsonUtil.getInt(jsonObject, ConfigKey.iBeaconTxPowerRef.name());
		iBeaconMajor = JsonUtil.getInt(jsonObject, ConfigKey.iBeaconMajor.name());
		iBeaconMinor = JsonUtil.getInt(jsonObject, ConfigKey.iBeaconMinor.name());
		iBeaconMacAddress = ArgumentValidator.hexToBytes(JsonUtil.getString(jsonObject, ConfigKey.iBeaconMacAddress.name()));

		rmsSupported = JsonUtil.getBoolean(jsonObject, ConfigKey.rmsSupported.name());
		ibeaconSupported = JsonUtil.getBoolean(jsonObject, ConfigKey.ibeaconSupported.name());

		versions.clear();
		JSONArray versionsArray = JsonUtil.getJsonArray(jsonObject, ConfigKey.versions.name());
		versions.addAll(TRComponentVersion.codec.fromJsonArray(versionsArray));

		brokerTime = JsonUtil.getLong(jsonObject, ConfigKey.brokerTime.name());
		phoneTime = JsonUtil.getLong(jsonObject, ConfigKey.phoneTime.name());
		configBits = JsonUtil.getInt(jsonObject, ConfigKey.configBits.name());
		derivedEventDataKey = ArgumentValidator.hexToBytes(JsonUtil.getString(jsonObject, ConfigKey.derivedEventDataKey.name()));
		testStampDate = JsonUtil.getLong(jsonObject, ConfigKey.testStampDate.name());

		gpsLatitude = JsonUtil.getDouble(jsonObject, ConfigKey.gpsLatitude.name(), (Double) null);
		gpsLongitude = JsonUtil.getDouble(jsonObject, ConfigKey.gpsLongitude.name(), (Double) null);

		lastEventCounter = JsonUtil.getInt(jsonObject, ConfigKey.lastEventCounter.name());
		lastEncryptedEventData = ArgumentValidator.hexToBytes(JsonUtil.getString(jsonObject, ConfigKey.lastEncryptedEventData.name()));

		timedAccessSupported = JsonUtil.getBoolean(jsonObject, ConfigKey.timedAccessSupported.name());
		operationalFlags = JsonUtil.getInt(jsonObject, ConfigKey.operationalFlags.name());
		JSONArray timedAccessArray = JsonUtil.getJsonArray(jsonObject, ConfigKey.timedAccess.name());
		timedAccessList.clear();
		timedAccessList.addAll(DKTimedAccess.fromJsonArray(timedAccessArray));

		moduleCodeSupported = JsonUtil.getBoolean(jsonObject, ConfigKey.moduleCodeSupported.name());
		moduleCode = JsonUtil.getString(jsonObject, ConfigKey.moduleCode.name());
		accessCodeSupported = JsonUtil.getBoolean(jsonObject, ConfigKey.accessCodeSupported.name());
		accessCode = JsonUtil.getString(jsonObject, ConfigKey.accessCode.name());

		advancedBeaconSupported = JsonUtil.getBoolean(jsonObject, ConfigKey.advancedBeaconSupported.name());
		burstModeDuration = JsonUtil.optInt(jsonObject, ConfigKey.burstModeDuration.name(), 0);
		burstModeRate = JsonUtil.optInt(jsonObject, ConfigKey.burstModeRate.name(), 0);
		burstModeTxPower = JsonUtil.optInt(jsonObject, ConfigKey.burstModeTxPower.name(), 0);
		normalModeRate = JsonUtil.optInt(jsonObject, ConfigKey.normalModeRate.name(), 0);
		normalModeTxPower = JsonUtil.optInt(jsonObject, ConfigKey.normalModeTxPower.name(), 0);
		lowPowerModeRate = JsonUtil.optInt(jsonObject, ConfigKey.lowPowerModeRate.name(), 0);
		lowPowerModeTxPower = JsonUtil.optInt(jsonObject, ConfigKey.lowPowerModeTxPower.name(), 0);
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	public long getSystemCode() {
		return systemCode;
	}

	public int getFamilyCode() {
		return familyCode;
	}

	public int getProductCode() {
		return productCode;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public float getBatteryVoltage() {
		return batteryVoltage;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public long getUpi() {
		return upi;
	}

	public byte[] getBluetoothMacAddress() {
		return bluetoothMacAddress;
	}

	public int getTxPower() {
		return txPower;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}

	public int getAdvertisingRate() {
		return advertisingRate;
	}

	/**
	 * Sets the advertising rate on the config
	 */
	public void setAdvertisingRate(int advertisingRate) {
			this.advertisingRate = advertisingRate;
	}

	/**
	 * Rate 32 gives 1024; rate 31 gives 992.
	 */
	public int getAdvertisingInterval() {
		return advertisingRate * TR_BROKER_ADVERTISEMENT_CONSTANT;
	}

	public void setAdvertisingInterval(int advertisingIntervalMs) {
		// Float division followed by floor, so 1000 ms becomes 31.25 and is stored as 31; reading
		// it back through getAdvertisingInterval gives 992, not 1000.
		this.advertisingRate = (int) Math.floor(advertisingIntervalMs / ((float)TR_BROKER_ADVERTISEMENT_CONSTANT));
	}

	/**
	 * @deprecated Use {@link TRBrokerConfig#getAdvertisingInterval()} instead
	 * @return interval between advertisements
	 */
	@Deprecated
	public int getAdvertisingRatePerSecond() {
		return getAdvertisingInterval();
	}

	/**
	 * @deprecated Use {@link TRBrokerConfig#setAdvertisingInterval(int)} instead
	 * @param advertisingIntervalMs interval between advertisements
	 */
	@Deprecated
	public void setAdvertisingRatePerSecond(int advertisingIntervalMs) {
		setAdvertisingInterval(advertisingIntervalMs);
	}

	public byte[] getIBeaconProximityUuid() {
		return iBeaconProximityUuid;
	}

	public void setIBeaconProximityUuid(byte[] iBeaconProximityUuid) {
		this.iBeaconProximityUuid = iBeaconProximityUuid;
	}

	public byte getIBeaconTxPowerRef() {
		return iBeaconTxPowerRef;
	}

	public void setIBeaconTxPowerRef(byte iBeaconTxPowerRef) {
		this.iBeaconTxPowerRef = iBeaconTxPowerRef;
	}

	public int getIBeaconMajor() {
		return iBeaconMajor;
	}

	public void setIBeaconMajor(int iBeaconMajor) {
		this.iBeaconMajor = iBeaconMajor;
	}

	public int getIBeaconMinor() {
		return iBeaconMinor;
	}

	public void setIBeaconMinor(int iBeaconMinor) {
		this.iBeaconMinor = iBeaconMinor;
	}

	public byte[] getIBeaconMacAddress() {
		return iBeaconMacAddress;
	}
	
	public long getBrokerTime() {
		return brokerTime;
	}

	public long getPhoneTime() {
		return phoneTime;
	}

	public boolean isIBeaconEnabled() {
		// Flag 4 of configBits; setIBeaconEnabled changes only that flag through ByteUtil.setFlag.
		return ByteUtil.isFlagSet(this.configBits, 4);
	}

	public void setIBeaconEnabled(boolean iBeaconEnabled) {
		this.configBits = ByteUtil.setFlag(this.configBits, 4, iBeaconEnabled);
	}
	
	public boolean isRmsSupported() {
		return rmsSupported;
	}
	
	public boolean isRmsEventEnabled() {
		// The event flag is flag 1 and the encryption flag below is flag 2 of the same configBits;
		// getRmsEventData requires flag 2.
		return ByteUtil.isFlagSet(this.configBits, 1);
	}

	public void setRmsEventEnabled(boolean rmsEventEnabled) {
		this.configBits = ByteUtil.setFlag(this.configBits, 1, rmsEventEnabled);
	}
	
	public boolean isRmsEncryptionEnabled() {
		return ByteUtil.isFlagSet(this.configBits, 2);
	}

	public void setRmsEncryptionEnabled(boolean rmsEncryptionEnabled) {
		this.configBits = ByteUtil.setFlag(this.configBits, 2, rmsEncryptionEnabled);
	}
	
	public ArrayList<TRComponentVersion> getVersions() {
		return versions;
	}

	/**
	 * Joins each version's display name with single spaces, in list order.
	 */
	public String getFirmwareVersionSummary() {
		ArrayList<String> summaries = new ArrayList<>();
		for (TRComponentVersion version : versions) {
			summaries.add(version.getDisplayName());
		}

		return ArgumentValidator.joinStrings(ArgumentValidator.listToArray(summaries), " ");
	}

	public long getTestStampDate() {
		return testStampDate;
	}

	public String getProduct() {
		// Masks familyCode to its low five bits and prints both codes as uppercase hex with at
		// least two digits: familyCode 0x25 and productCode 10 give "050A", and a productCode
		// above 255 adds digits.
		return String.format(Locale.US, "%02X%02X", (familyCode & 0x1F), productCode);
	}

	public boolean isAccessCodeSupported() {
		return accessCodeSupported;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode){
		this.accessCode = accessCode;
	}

	public boolean isAccessCodeRequired() {
		// Flag 0x01 of operationalFlags; the constructor and loadDeviceName reset the whole field
		// to 0, which clears it.
		return ByteUtil.isFlagSet(this.operationalFlags, 0x01);
	}

	public void setAccessCodeRequired(boolean accessCodeRequired) {
		this.operationalFlags = ByteUtil.setFlag(this.operationalFlags, 0x01, accessCodeRequired);
	}

	public boolean isModuleCodeSupported() {
		return moduleCodeSupported;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public void setModuleCode(String moduleCode) {
		this.moduleCode = moduleCode;
	}

	public boolean isTimedAccessSupported() {
		return timedAccessSupported;
	}

	public boolean isTimedAccessEnabled() {
		// Flag 0x02 of operationalFlags, set independently of timedAccessSupported.
		return ByteUtil.isFlagSet(this.operationalFlags, 0x02);
	}

	public void setTimedAccessEnabled(boolean timedAccessEnabled) {
		this.operationalFlags = ByteUtil.setFlag(this.operationalFlags, 0x02, timedAccessEnabled);
	}

	public int getTimeSlotsSupported() {
		return timeSlotsSupported;
	}

	public ArrayList<DKTimedAccess> getTimedAccessList() {
		return timedAccessList;
	}

	public void setTimedAccess(DKTimedAccess timedAccess, int index) {
		// Indexes outside the current list are ignored without error, so the list never grows
		// here; its size comes from createWith or fillFromJson.
		if (index >= 0 && index < timedAccessList.size()) {
			timedAccessList.set(index, timedAccess);
		}
	}

	public boolean isAdvancedBeaconSupported() {
		return advancedBeaconSupported;
	}

	public int getBurstModeDuration() {
		return burstModeDuration;
	}

	public void setBurstModeDuration(int burstModeDuration) {
		this.burstModeDuration = burstModeDuration;
	}

	public int getBurstModeRate() {
		return burstModeRate;
	}

	public float getBurstModeInterval() {
		// Rate 32 gives 20.0; unlike toString, this keeps the fraction, so 33 gives 20.625.
		return burstModeRate * TR_BROKER_MICROSECOND_ADVERTISEMENT_CONSTANT;
	}

	public void setBurstModeRate(int burstModeRate) {
		this.burstModeRate = burstModeRate;
	}

	public int getBurstModeTxPower() {
		return burstModeTxPower;
	}

	public void setBurstModeTxPower(int burstModeTxPower) {
		this.burstModeTxPower = burstModeTxPower;
	}

	public int getNormalModeRate() {
		return normalModeRate;
	}

	public float getNormalModeInterval() {
		return normalModeRate * TR_BROKER_MICROSECOND_ADVERTISEMENT_CONSTANT;
	}

	public void setNormalModeRate(int normalModeRate) {
		this.normalModeRate = normalModeRate;
	}

	public int getNormalModeTxPower() {
		return normalModeTxPower;
	}

	public void setNormalModeTxPower(int normalModeTxPower) {
		this.normalModeTxPower = normalModeTxPower;
	}

	public int getLowPowerModeRate() {
		return lowPowerModeRate;
	}

	public float getLowPowerModeInterval() {
		return lowPowerModeRate * TR_BROKER_MICROSECOND_ADVERTISEMENT_CONSTANT;
	}

	public void setLowPowerModeRate(int lowPowerModeRate) {
		this.lowPowerModeRate = lowPowerModeRate;
	}

	public int getLowPowerModeTxPower() {
		return lowPowerModeTxPower;
	}

	public void setLowPowerModeTxPower(int lowPowerModeTxPower) {
		this.lowPowerModeTxPower = lowPowerModeTxPower;
	}

	public double getGpsLatitude() {
		// Returns NaN instead of null so the primitive return type can signal a missing position;
		// test the result with Double.isNaN.
		return gpsLatitude != null ? gpsLatitude : Double.NaN;
	}

	public double getGpsLongitude() {
		return gpsLongitude != null ? gpsLongitude : Double.NaN;
	}

	public void setRtcTimestamp(Long rtcTimestamp) {
		this.rtcTimestamp = rtcTimestamp;
	}

	public Long getRtcTimestamp() {
		return rtcTimestamp;
	}

	/**
	 * @return true when timed access, access code and module code are all supported
	 */
	boolean isFullyConfigured() {
		return timedAccessSupported
				&& accessCodeSupported
				&& moduleCodeSupported;
	}

	@Override
	public String toString() {
		// Any exception while building the text falls back to Object.toString, so this method does
		// not throw from its helpers.
		try {
			StringBuilder output = new StringBuilder();
			output.append("\nSerial Number: " + serialNumber);
			output.append("\nSystem Code: " + String.format(Locale.US, "%08X", systemCode));
			output.append("\nTX Power: " + txPower);
			// Shows the interval from getAdvertisingRatePerSecond followed by the raw rate in
			// parentheses, for example 1024 (32).
			output.append("\nBeacon Rate: " + getAdvertisingRatePerSecond() + " (" + advertisingRate + ")");
			output.append("\nConfig Bits: " + ArgumentValidator.toBinaryString(configBits));
			output.append("\nUPI: " + upi);
			output.append("\nRMS Event Enabled: " + isRmsEventEnabled());
			output.append("\nRMS Encryption Enabled: " + isRmsEncryptionEnabled());
			output.append("\niBeacon Enabled: " + isIBeaconEnabled());
			output.append("\niBeacon UUID: " + ArgumentValidator.bytesToHex(iBeaconProximityUuid));
			// Printed as a signed int, so a stored byte 0xC5 shows as -59.
			output.append("\niBeacon Power Ref: " + (Integer)(int)iBeaconTxPowerRef);
			output.append("\niBeacon Major: " + iBeaconMajor);
			output.append("\niBeacon Minor: " + iBeaconMinor);
			for (TRComponentVersion version : versions) {
				output.append("\nVersion(" + version.getComponentIndex() + "): " + version.getFormattedVersion());
			}
			output.append("\nTest Stamp: " + DateFormatter.formatDefault(testStampDate));
			output.append("\nModule Code: " + moduleCode);
			output.append("\nAccess Code Required: " + isAccessCodeRequired());
			output.append("\nAccess Code: " + accessCode);
			output.append("\nTimed Access Enabled: " + isTimedAccessEnabled());
			for (int i = 0; i < timedAccessList.size(); i++) {
				DKTimedAccess timedAccess = timedAccessList.get(i);
				output.append("\nTA(" + i + ") = " + timedAccess.toString());
			}
			output.append("\nBurst Duration: " + burstModeDuration);
			// Integer arithmetic truncates: rate 1600 prints 1000 and rate 33 prints 20, where
			// getBurstModeInterval gives 20.625.
			output.append("\nBurst Rate: " + burstModeRate * 625 / 1000);
			output.append("\nBurst TX: " + burstModeTxPower);
			output.append("\nNormal Rate: " + normalModeRate * 625 / 1000);
			output.append("\nNormal TX: " + normalModeTxPower);
			output.append("\nLow Power Rate: " + lowPowerModeRate * 625 / 1000);
			output.append("\nLow Power TX: " + lowPowerModeTxPower);

			return output.toString();
		} catch(Exception e) {
			return super.toString();
		}
	}
}
