package com.brivono.fs.trframework;

import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;

/**
 * Used to customize how discovery will be performed, like scan settings, RSSI
 * levels, owner and access category permissions, etc. This information will be
 * used in determining which devices enter and exit intent regions.
 */
public final class TRDiscoveryRequest
{
	/**
	 * These constants apply only when TRDatabase has no shared instance. The field initializers
	 * below repeat the same numbers as literals, so change both together.
	 */
	public static final boolean				DEFAULT_FILTER_BY_PERMISSION			= true;
	public static final float				DEFAULT_INTENT_TO_OPEN_RSSI				= -60.0f;
	public static final float				DEFAULT_INTENT_TO_OPEN_TIME				= 1.0f;
	public static final float				DEFAULT_OUT_OF_RANGE_TIMEOUT			= 10.0f;
	public static final float				DEFAULT_RSSI_AVG_PARAM					= 0.75f;
	public static final int					DEFAULT_RSSI_FILTER_LEVEL				= -120;
	public static final int					DEFAULT_RSSI_OUT_OF_RANGE_FILTER_LEVEL	= -130;
	public static final boolean				DEFAULT_SCAN_FOR_BROKER_UUID			= false;
	public static final float				DEFAULT_SCAN_RESTART_WATCHDOG_TIMEOUT	= 6.0f;
	public static final float				DEFAULT_UPDATE_FREQUENCY				= 1.0f;

	public static final TRBeaconLoggingMode	DEFAULT_BEACON_LOGGING_MODE				= TRBeaconLoggingMode.Off;
	/**
	 * Null means no explicit choice about including owner permissions.
	 */
	public static final Boolean				DEFAULT_INCLUDE_OWNER_PERMISSIONS		= null;

	/**
	 * The only way to create a request, since the constructor is private.
	 */
	public static TRDiscoveryRequest discoveryRequest()
	{
		return new TRDiscoveryRequest();
	}

	// / Mirrored Defaults

	public static TRBeaconLoggingMode getDefaultBeaconLoggingMode()
	{
		// Each mirrored default reads from the shared TRDatabase when one exists. Otherwise it
		// returns the matching DEFAULT_ constant.
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getBeaconLoggingMode() : DEFAULT_BEACON_LOGGING_MODE;
	}

	public static boolean getDefaultFilterByPermission()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getDefaultFilterByPermission() : DEFAULT_FILTER_BY_PERMISSION;
	}

	public static Boolean getDefaultIncludeOwnerPermissions()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getDefaultIncludeOwnerPermissions() : DEFAULT_INCLUDE_OWNER_PERMISSIONS;
	}

	/**
	 * Represents the default signal strength in dBm for a device entering the
	 * intent region
	 */
	public static float getDefaultIntentToOpenRssi()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getDefaultIntentToOpenRssi() : DEFAULT_INTENT_TO_OPEN_RSSI;
	}

	/**
	 * Represents how long, in seconds, the device must be within the intent
	 * region before it is considered to have entered it
	 */
	public static float getDefaultIntentToOpenTime()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getDefaultIntentToOpenTime() : DEFAULT_INTENT_TO_OPEN_TIME;
	}

	/**
	 * Represents how long, in seconds, the device must be absent (out of range)
	 * before it is considered to have exited the intent region
	 */
	public static float getDefaultOutOfRangeTimeout()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getDefaultOutOfRangeTimeout() : DEFAULT_OUT_OF_RANGE_TIMEOUT;
	}

	public static float getDefaultRssiAverageParam()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getDefaultRssiAverageParam() : DEFAULT_RSSI_AVG_PARAM;
	}

	public static int getDefaultRssiFilterLevel()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getDefaultRssiFilterLevel() : DEFAULT_RSSI_FILTER_LEVEL;
	}

	public static int getDefaultRssiOutOfRangeFilterLevel()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getDefaultRssiOutOfRangeFilterLevel() : DEFAULT_RSSI_OUT_OF_RANGE_FILTER_LEVEL;
	}

	public static float getDefaultScanRestartWatchdogTimeout()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getDefaultScanRestartWatchdogTimeout() : DEFAULT_SCAN_RESTART_WATCHDOG_TIMEOUT;
	}

	public static float getDefaultUpdateFrequency()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		return (db != null) ? db.getDefaultUpdateFrequency() : DEFAULT_UPDATE_FREQUENCY;
	}

	/**
	 * Each mirrored setter stores into the shared TRDatabase. With no shared instance the value is
	 * silently dropped, and the matching getter keeps returning the constant.
	 */
	public static void setDefaultBeaconLoggingMode(TRBeaconLoggingMode value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setBeaconLoggingMode(value);
	}

	public static void setDefaultFilterByPermission(boolean value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setDefaultFilterByPermission(value);
	}

	public static void setDefaultIncludeOwnerPermissions(Boolean value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setDefaultIncludeOwnerPermissions(value);
	}

	public static void setDefaultIntentOpenTime(float value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setDefaultIntentOpenTime(value);
	}

	public static void setDefaultIntentToOpenRssi(float value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setDefaultIntentToOpenRssi(value);
	}

	public static void setDefaultOutOfRangeTimeout(float value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setDefaultOutOfRangeTimeout(value);
	}

	public static void setDefaultRssiAverageParam(float value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setDefaultRssiAverageParam(value);
	}

	public static void setDefaultRssiFilterLevel(int value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setDefaultRssiFilterLevel(value);
	}

	public static void setDefaultRssiOutOfRangeFilterLevel(int value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setDefaultRssiOutOfRangeFilterLevel(value);
	}

	public static void setDefaultScanRestartWatchdogTimeout(float value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setDefaultScanRestartWatchdogTimeout(value);
	}

	public static void setDefaultUpdateFreqency(float value)
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
			db.setDefaultUpdateFreqency(value);
	}

	/**
	 * Overwritten by the constructor whenever a shared database exists.
	 */
	private TRBeaconLoggingMode		beaconLoggingMode			= DEFAULT_BEACON_LOGGING_MODE;

	// / Discovery Handler fields

	private TRDiscoveryDelegate		delegate;

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// / Internal Variables //
	// /////////////////////////////////////////////////////////////////////////////////////////////

	// / Primary Data
	long							discoveryBeginTime;
	/**
	 * Set outside this class. getDiscoveryDuration subtracts begin from end.
	 */
	long							discoveryEndTime;

	/**
	 * The same delegate type serves both the enter and the exit notification.
	 */
	private TRDeviceDelegate		deviceEnteredIntentRegionDelegate;
	private TRDeviceDelegate		deviceExitedIntentRegionDelegate;

	@Deprecated
	private TRShouldAuthenticateDelegate	shouldAuthenticateDelegate;

	@Deprecated
	private TRShouldConnectDelegate			shouldConnectDelegate;

	// / Filter Data

	private int						rssiFilterLevel				= -120;												// Default
																													// value
																													// of
																													// RSSI
																													// filter
	private int						rssiOutOfRangeFilterLevel	= -130;
	/**
	 * The rssi, timeout, frequency and intent fields start at the DEFAULT_ constant values. They
	 * are replaced in the constructor when a shared database exists.
	 */
	private float					rssiAverageParam			= 0.75f;											// Default
																													// value
																													// of
																													// the
																													// Average
																													// RSSI
																													// filter.
	private float					outOfRangeTimeout			= 10;												// Default
																													// value
																													// of
																													// how
																													// long
																													// we
																													// will
																													// wait
																													// before
																													// calling
																													// our
																													// out
																													// of
																													// range
																													// delegate.

	/**
	 * Amount of time, in seconds, between delivering discovery updates.
	 */
	private float					discoveryUpdateFrequency	= 1.0f;

	/**
	 * Seconds, as described on its getter and setter.
	 */
	private float					scanRestartWatchdogTimeout	= 6.0f;
	/**
	 * Higher, less negative dBm is the stronger signal. The default -60 lies well above the -120
	 * enumeration filter and the -130 out-of-range filter.
	 */
	private float					intentToOpenRssi			= -60;												// Default
																													// value
																													// of
																													// intent
																													// to
																													// open
																													// RSSI
																													// cutoff
																													// level.
	private float					intentToOpenTime			= 1;

	private boolean					filterByPermission			= true;												// Enable
																													// filtering
																													// devices
																													// by
																													// user
																													// permissions.
	// optional custom scan settings
	private ScanSettings			scanSettings				= null;

	/**
	 * Package-private, with no setters in this class. A null listener simply gets no call on pause
	 * or resume.
	 */
	ScanStartListener				scanStartCallback;
	ScanStopListener				scanStopCallback;

	private String					pinCodeForAuthentication	= null;												// The
																													// Pin
																													// code
																													// to
																													// connect
																													// to
																													// a
																													// physical
																													// lock
																													// if
																													// required

	// / Time of last discovery
	long							lastDiscoveryTime			= 0;

	/**
	 * Null keeps the choice open, as in setIncludeOwnerPermissions.
	 */
	private Boolean					includeOwnerPermissions		= DEFAULT_INCLUDE_OWNER_PERMISSIONS;

	/**
	 * Copies the database defaults once, at creation. Later changes to those defaults never reach
	 * requests that already exist. Delegates, scan settings and the pin code are never taken from
	 * the database.
	 */
	private TRDiscoveryRequest()
	{
		TRDatabase db = TRDatabase.sharedInstance();

		if (db != null)
		{
			rssiFilterLevel = db.getDefaultRssiFilterLevel();
			rssiOutOfRangeFilterLevel = db.getDefaultRssiOutOfRangeFilterLevel();
			rssiAverageParam = db.getDefaultRssiAverageParam();
			outOfRangeTimeout = db.getDefaultOutOfRangeTimeout();
			discoveryUpdateFrequency = db.getDefaultUpdateFrequency();
			scanRestartWatchdogTimeout = db.getDefaultScanRestartWatchdogTimeout();
			intentToOpenRssi = db.getDefaultIntentToOpenRssi();
			intentToOpenTime = db.getDefaultIntentToOpenTime();
			filterByPermission = db.getDefaultFilterByPermission();
			beaconLoggingMode = db.getBeaconLoggingMode();
			includeOwnerPermissions = db.getDefaultIncludeOwnerPermissions();
		}
	}

	/**
	 * How the framework will handle uploading beacon data to the cloud.
	 * 
	 * @return - TRBeaconLoggingMode enum
	 */
	public TRBeaconLoggingMode beaconLoggingMode()
	{
		return beaconLoggingMode;
	}

	public TRDiscoveryDelegate getDelegate()
	{
		return delegate;
	}

	/**
	 * Delegate that will be called when a device enters a proximity region.
	 * 
	 * @return - The delegate will be called when a device enters a proximity
	 *         region
	 */
	public TRDeviceDelegate getDeviceEnteredIntentRegionDelegate()
	{
		return deviceEnteredIntentRegionDelegate;
	}

	/**
	 * Delegate that will be called when a device exits a proximity region.
	 * 
	 * @return - Delegate that will be called when a device exits a proximity
	 *         region.
	 */
	public TRDeviceDelegate getDeviceExitedIntentRegionDelegate()
	{
		return deviceExitedIntentRegionDelegate;
	}

	/**
	 * This property is deprecated.
	 */
	@Deprecated
	public TRShouldAuthenticateDelegate getDeviceShouldAuthenticateDelegate()
	{
		return shouldAuthenticateDelegate;
	}

	/**
	 * This property is deprecated.
	 */
	@Deprecated
	public TRShouldConnectDelegate getDeviceShouldConnectDelegate()
	{
		return shouldConnectDelegate;
	}

	/**
	 * Returns the start time of the last discovery.
	 */
	public long getDiscoveryBeginTime()
	{
		return discoveryBeginTime;
	}

	/**
	 * Returns the duration of the last discovery.
	 */
	public long getDiscoveryDuration()
	{
		// Meaningful only once both times are set. While discoveryEndTime is still 0, this returns
		// the negative of discoveryBeginTime.
		return (discoveryEndTime - discoveryBeginTime);
	}

	/**
	 * Returns the end time of the last discovery.
	 */
	public long getDiscoveryEndTime()
	{
		return discoveryEndTime;
	}

	/**
	 * seconds between discovery updates
	 * 
	 * @return - Time interval between discovery updates (in seconds)
	 */
	public float getDiscoveryUpdateFrequency()
	{
		return discoveryUpdateFrequency;
	}

	// true if devices are filtered by user permissions during discovery
	public boolean getFilterByPermission()
	{
		return filterByPermission;
	}

	/**
	 * Whether owner permissions are included; null means the default is used.
	 * 
	 * @return - if owner permissions are included in this request
	 */
	public Boolean getIncludeOwnerPermissions()
	{
		return includeOwnerPermissions;
	}

	public float getIntentToOpenRssi()
	{
		return intentToOpenRssi;
	}

	public float getIntentToOpenTime()
	{
		return intentToOpenTime;
	}

	/**
	 * Number of seconds to wait before considering a tracked device missing -
	 * that's out of range. This will allow the system to determine if it should
	 * perform the out of range events.
	 * 
	 * @return - how many seconds to wait before considering a tracked device
	 *         missing
	 */
	public float getOutOfRangeTimeout()
	{
		return outOfRangeTimeout;
	}

	/**
	 * This property is deprecated.
	 */
	@Deprecated
	public String getPinCodeForAuthentication()
	{
		return pinCodeForAuthentication;
	}

	public float getRssiAverageParam()
	{
		return rssiAverageParam;
	}

	/**
	 * Returns RSSI (signal strength) filter level for enumeration among nearby
	 * devices during a discovery pass.
	 */
	public int getRssiFilterLevel()
	{
		return rssiFilterLevel;
	}

	/**
	 * Returns the RSSI (signal strength) filter level for considering tracked
	 * devices out of range
	 */
	public int getRssiOutOfRangeFilterLevel()
	{
		return rssiOutOfRangeFilterLevel;
	}

	/**
	 * Number of seconds before discovery will reset Bluetooth hardware if it
	 * believes that its scans of BLE devices have stalled.
	 */
	public float getScanRestartWatchdogTimeout()
	{
		return scanRestartWatchdogTimeout;
	}

	public ScanSettings getScanSettings()
	{
		return scanSettings;
	}

	// / Public

	public void setBeaconLoggingMode(TRBeaconLoggingMode mode)
	{
		beaconLoggingMode = mode;
	}

	public void setDelegate(TRDiscoveryDelegate value)
	{
		delegate = value;
	}

	/**
	 * Delegate that will be called when a device enters the proximity region.
	 * 
	 * @param value
	 */
	public void setDeviceEnteredIntentRegionDelegate(TRDeviceDelegate value)
	{
		deviceEnteredIntentRegionDelegate = value;
	}

	/**
	 * Delegate that will be called when a device exits a proximity region
	 * 
	 * @param value
	 */
	public void setDeviceExitedIntentRegionDelegate(TRDeviceDelegate value)
	{
		deviceExitedIntentRegionDelegate = value;
	}

	/**
	 * This property is deprecated.
	 * 
	 * @param value
	 *            TRShouldAuthenticateDelegate
	 */
	@Deprecated
	public void setDeviceShouldAuthenticateDelegate(TRShouldAuthenticateDelegate value)
	{
		shouldAuthenticateDelegate = value;
	}

	/**
	 * This property is deprecated.
	 * 
	 * @param value
	 *            TRShouldConnectDelegate
	 */
	@Deprecated
	public void setDeviceShouldConnectDelegate(TRShouldConnectDelegate value)
	{
		shouldConnectDelegate = value;
	}

	/**
	 * The time interval you want the delegate notifications to be sent.
	 * 
	 * @param value
	 */
	public void setDiscoveryUpdateFrequency(float value)
	{
		discoveryUpdateFrequency = value;
	}

	/**
	 * true == filter devices by user permissions during discovery
	 * 
	 * @param value
	 *            - filter devices by user permissions during discovery
	 */
	public void setFilterByPermission(boolean value)
	{
		filterByPermission = value;
	}

	/**
	 * null == use the default value, otherwise whether owner permissions are included
	 * 
	 * @param value
	 *            - whether owner permissions are included
	 */
	public void setIncludeOwnerPermissions(Boolean value)
	{
		// Passing null leaves the decision to the default instead of forcing true or false.
		includeOwnerPermissions = value;
	}

	/**
	 * Desired signal strength of before opening a door. Meaning is how close
	 * the user will want to be by when the device is discovered before open
	 * attempts will take place.
	 * 
	 * @param value
	 *            - the level to try and open a door
	 */
	public void setIntentToOpenRssi(float value)
	{
		intentToOpenRssi = value;
	}

	/**
	 * The time interval you want the delegate notifications to be sent for
	 * entering a proximity region.
	 * 
	 * @param value
	 *            - time to wait, in seconds
	 */
	public void setIntentToOpenTime(float value)
	{
		intentToOpenTime = value;
	}

	/**
	 * Number of seconds to wait before considering a tracked device missing -
	 * that's out of range. This will allow the system to determine if it should
	 * perform the out of range events.
	 * 
	 * @param value
	 *            - how many seconds to wait before considering a tracked device
	 *            missing
	 */
	public void setOutOfRangeTimeout(float value)
	{
		outOfRangeTimeout = value;
	}

	/**
	 * This property is deprecated.
	 * 
	 * @param value
	 *            - the Pin code to authenticate to a device
	 */
	@Deprecated
	public void setPinCodeForAuthentication(String value)
	{
		pinCodeForAuthentication = value;
	}

	/**
	 * Sets the RSSI average param.
	 * 
	 * @param value
	 *            float
	 */

	public void setRssiAverageParam(float value)
	{
		rssiAverageParam = value;
	}

	/**
	 * What the RSSI filter level value should be set to
	 * 
	 * @param value
	 *            int
	 */
	public void setRssiFilterLevel(int value)
	{
		rssiFilterLevel = value;
	}

	/**
	 * Signal strength (RSSI) cutoff level for detecting when tracked devices
	 * are out of range
	 * 
	 * @param value
	 *            int - signal strength (RSSI) cutoff level
	 */
	public void setRssiOutOfRangeFilterLevel(int value)
	{
		rssiOutOfRangeFilterLevel = value;
	}

	/**
	 * Sets the amount of time before the Watchdog will reset Bluetooth during
	 * discovery, if it believes that scans of BLE devices have stalled.
	 * 
	 * @param value
	 */
	public void setScanRestartWatchdogTimeout(float value)
	{
		scanRestartWatchdogTimeout = value;
	}

	/**
	 * Settings for the Android Bluetooth Low Energy ScanSettings.
	 * 
	 * @param value
	 *            - the scan settings to use on discovery start.
	 */
	public void setScanSettings(ScanSettings value)
	{
		scanSettings = value;
	}

	ScanCallbackMarker getScanStartCallback()
	{
		return null;
	}

	// A paused discovery has stopped its scan; a resumed one has started it again.
	void onDiscoveryPaused()
	{
		if (scanStopCallback != null)
		{
			scanStopCallback.onScanStopped();
		}
	}

	void onDiscoveryResumed()
	{
		if (scanStartCallback != null)
		{
			scanStartCallback.onScanStarted();
		}
	}

	ScanTokenMarker getScanStopCallback()
	{
		return null;
	}

	interface ScanCallbackMarker
	{
	} // for distinct typing

	// / Internal Discovery Hooks
	interface ScanStartListener
	{
		public void onScanStarted();
	}

	interface ScanStopListener
	{
		public void onScanStopped();
	}

	interface ScanTokenMarker
	{
	} // for distinct typing

	/**
	 * Receives the device that entered or exited the intent region.
	 */
	public interface TRDeviceDelegate
	{
		public void onComplete(TRDevice device);
	}

	/**
	 * Defines the API delegates required for a discovery request.
	 */
	public interface TRDiscoveryDelegate
	{
		/**
		 * Called when discovery has concluded.
		 */
		public void discoveryEnded();

		/**
		 * Called when discovery has encountered an error.
		 * 
		 * @param retry
		 *            whether the discovery request may be retried
		 * @param error
		 *            the cause for the discovery interruption
		 */
		public void discoveryError(boolean retry, TRError error);

		/**
		 * Called when discovery has started.
		 */
		public void discoveryStarted();

		/**
		 * Called by the framework when nearby devices have been changed.
		 * 
		 * @param discoveredDevices
		 *            all discovered devices for the discovery request.
		 */
		public void nearbyDevicesChanged(ArrayList<TRDevice> discoveredDevices);
	}

	/**
	 * This delegate is deprecated.
	 */
	@Deprecated
	public interface TRShouldAuthenticateDelegate
	{
		@Deprecated
		public boolean shouldAuthenticateDevice(TRDiscoveryRequest request, TRDevice device);
	}

	/**
	 * This delegate is deprecated.
	 */
	@Deprecated
	public interface TRShouldConnectDelegate
	{
		@Deprecated
		public boolean shouldConnectDevice(TRDiscoveryRequest request, TRDevice device);
	}
}
