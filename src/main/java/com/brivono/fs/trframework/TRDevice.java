/*
 * Represents one discovered device by combining three sources: the permission data from an auth
 * cookie record, the live peripheral advertisement, and the summary of the last broker session.
 * update() is the main entry point. It copies the cookie fields, falls back to the broker's serial
 * number, then folds the new signal strength into a running average that drives the intent-region
 * flags. Many getters read through peripheral or summary and return null, -1, 0 or false when
 * these are absent. The persistent state round-trips through toJsonObject and fillFromJson2, which
 * also carry the Parcelable form, and static comparators sort lists of devices.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class TRDevice
        implements Parcelable
{
    /**
     * The whole parcel payload is one string, the JSON built by toJsonObject, so only fields
     * written there reach the other side; firstUpdateTime, firstDiscoveryTime,
     * intentRegionEntryTime and tetheringId are not among them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(toJsonObject().toString());
    }
    @Override
    public int describeContents()
    {
        return 0;
    }
    /**
     * Rebuilds a device from the JSON string written by writeToParcel. If JsonUtil.parse gives
     * null, the object keeps its field defaults, and unlike the no-argument constructor newDevice
     * is then left null rather than TRUE.
     */
    private TRDevice(Parcel in)
    {
        JSONObject o = JsonUtil.parse(in.readString());
        if ( o != null )
            fillFromJson2(o);
    }


    /**
     * Raw map of string metadata that update and fillFromJson2 clear and refill wholesale;
     * getMetaData hands out this same instance, so edits by callers change the device.
     */
    private final HashMap metaData = new HashMap<>();

    /**
     * Ctor.
     */
    TRDevice( )
    {
        // A freshly built device counts as new; fromJson then overwrites this with the stored
        // isNew value.
        newDevice = Boolean.TRUE;
    }
    /**
     * Copy ctor.
     * @param fromDevice example device to copy from.
     */
    TRDevice( TRDevice fromDevice )
    {
        // Copies every field one by one. metaData gets its own map filled from the source, while
        // peripheral, authCookie and summary refer to the same objects as the source, so changes
        // made to those objects through either device show in both.
        this.serialNumber = fromDevice.serialNumber;
        this.deviceName = fromDevice.deviceName;
        this.deviceDescription = fromDevice.deviceDescription;
        this.lastRssiValue = fromDevice.lastRssiValue;
        this.averageRssiValue = fromDevice.averageRssiValue;
        this.accessCategory = fromDevice.accessCategory;
        this.accessCategoryDescription = fromDevice.accessCategoryDescription;
        this.accessStartDate = fromDevice.accessStartDate;
        this.accessEndDate = fromDevice.accessEndDate;
        this.ownerName = fromDevice.ownerName;
        this.firstUpdateTime = fromDevice.firstUpdateTime;
        this.lastUpdated = fromDevice.lastUpdated;;
        this.firstDiscoveryTime = fromDevice.firstDiscoveryTime;
        this.permissionId = fromDevice.permissionId;
        this.permissionName= fromDevice.permissionName;
        this.permissionDescription = fromDevice.permissionDescription;
        this.cardCategoryName = fromDevice.cardCategoryName;
        this.cardCategoryDescription = fromDevice.cardCategoryDescription;
        this.setId = fromDevice.setId;
        this.newDevice = fromDevice.newDevice;
        this.brokerSystemCode = fromDevice.brokerSystemCode;
        this.isWithinIntentRegion = fromDevice.isWithinIntentRegion;
        this.didEnterIntentRegion = fromDevice.didEnterIntentRegion;
        this.didExitIntentRegion = fromDevice.didExitIntentRegion;
        this.metaData.putAll(fromDevice.metaData);
        this.latitude = fromDevice.latitude;
        this.longitude = fromDevice.longitude;
        this.peripheral = fromDevice.peripheral;
        this.authCookie = fromDevice.authCookie;
        this.summary = fromDevice.summary;
        this.intentRegionEntryTime = fromDevice.intentRegionEntryTime;
        this.keyDevicePermission = fromDevice.keyDevicePermission;
        this.keyOwnerPermission = fromDevice.keyOwnerPermission;
        this.keyDevicePermissionFlag = fromDevice.keyDevicePermissionFlag;
        this.keyOwnerPermissionFlag = fromDevice.keyOwnerPermissionFlag;
        this.tetheringEnabled = fromDevice.tetheringEnabled;
        this.tetheringTimeout = fromDevice.tetheringTimeout;
        this.tetheringId = fromDevice.tetheringId;
    }
    /**
     * Set only through setHasKeyDevicePermission, setHasKeyOwnerPermission, the copy constructor
     * and the has_kdp/has_kop JSON keys, separately from the is_ flags below that update derives
     * from cookie type codes.
     */
    private boolean keyDevicePermission = false;
    private boolean keyOwnerPermission = false;
    // Flags telling whether the permission is a Key Device or a Key Owner permission:
    private boolean keyDevicePermissionFlag = false;
    private boolean keyOwnerPermissionFlag = false;

    /**
     * Tethering settings come from the cookie record in update; the timeout starts at 120, but
     * fillFromJson2 stores 0 when the tethering_timeout key is missing.
     */
    private boolean tetheringEnabled = false;
    private int tetheringTimeout = 120;
    /**
     * Hex text of the summary's deviceData, set by setSummary; copyFrom and the copy constructor
     * carry it across, but the JSON form does not.
     */
    String tetheringId;

    /*
     *   Fields that are serialized to JSON text.
     *   And created using Parcelable.
     */
    private String serialNumber;
    private String deviceName;
    private String deviceDescription;
    /**
     * lastRssiValue holds the latest raw reading, -127 when update had no peripheral;
     * averageRssiValue is the smoothed value kept by updateRssi and stays null until the first
     * update.
     */
    private Integer lastRssiValue;
    private Integer averageRssiValue;
    private String accessCategory;
    private String accessCategoryDescription;
    private Long accessStartDate;
    private Long accessEndDate;
    private String ownerName;
    /**
     * firstUpdateTime and lastUpdated are in System.currentTimeMillis units; firstUpdateTime is
     * set once, on the first update that carries a discovery request.
     */
    private Long firstUpdateTime;
    private Long lastUpdated;
    /**
     * Holds how long after request.discoveryBeginTime the first update arrived, measured when
     * firstUpdateTime is set.
     */
    private Long firstDiscoveryTime;
    private Long permissionId;
    private String permissionName;
    private String permissionDescription;
    private String cardCategoryName;
    private String cardCategoryDescription;
    private String setId;
    private Double latitude;
    private Double longitude;
    private Boolean newDevice;
    /**
     * Numeric system code, 0 until a peripheral reports one or setBrokerSystemCode is called;
     * getBrokerSystemCode shows it as hex.
     */
    long brokerSystemCode;
    /**
     * Region flags recomputed on every updateRssi; didEnter and didExit are true only on the
     * update where membership changed.
     */
    private boolean isWithinIntentRegion;
    private boolean didEnterIntentRegion;
    private boolean didExitIntentRegion;
    /** This is the time we entered the intent region OR null if we were not inside the region. */
    private Long intentRegionEntryTime;


    public String bleFriendlyName()
    {
        if ( peripheral == null )
            return null;
        else
            return peripheral.getFriendlyName();
    }
    /**
     * Makes lastUpdated usable in arithmetic: a device that was never updated reads as 0.
     */
    long lastUpdatedOrZero()
    {
        Long l = getLastUpdated();
        return (l != null) ? l : 0;
    }
    /**
     * A device with no peripheral record cannot be connected, whatever its cookie holds.
     */
    public boolean canConnect()
    {
        return peripheral != null;
    }
    /**
     * Summary-backed int getters here and below return -1 when no summary has been set.
     */
    public int connectionMode()
    {
        return summary == null ? -1 : summary.connectionMode;
    }
    BrokerPeripheral getPeripheral()
    {
        return peripheral;
    }
    /**
     * Converts milliseconds to seconds, e.g. 2500 ms since the last update gives 2.5; a device
     * never updated gives 0.
     */
    float getSecondsSinceLastUpdate()
    {
        Long timeSinceLastUpdate = getTimeSinceLastUpdate();
        if ( timeSinceLastUpdate != null )
            return timeSinceLastUpdate / 1000F;
        return 0;
    }
    void touchLastUpdated() { lastUpdated = System.currentTimeMillis(); }
    public int familyCode() { return summary == null ? -1 : summary.familyCode; }
    public int firmwareVersion() { return summary == null ? -1 : summary.firmwareVersion; }


    public String getAccessCategory()
    {
        return StringUtil.stringOrEmpty( accessCategory );
    }
    public String getAccessCategoryDescription()
    {
        return StringUtil.stringOrEmpty( accessCategoryDescription );
    }
    public Long getAccessEndDate()
    {
        return accessEndDate;
    }
    public Long getAccessStartDate()
    {
        return accessStartDate;
    }
    /**
     * Builds a new DKModuleAdvertisement from the peripheral on every call; null without a
     * peripheral.
     */
    public DKModuleAdvertisement getAdvertisement()
    {
        return peripheral != null ? new DKModuleAdvertisement( peripheral ) : null;
    }
    /**
     * Returns 0 both when there is no cookie and when the cookie carries no number.
     */
    public int getAuthCookieNumber()
    {
        if ( authCookie == null || authCookie.getNumber() == null ) return 0;
        return authCookie.getNumber();
    }
    public Integer getAverageRssiValue()
    {
        return averageRssiValue;
    }
    public Integer getBrokerBatteryLevel()
    {
        return peripheral != null ? peripheral.getBatteryLevel() : null;
    }
    /**
     * Formats the code as at least eight upper-case hex digits, e.g. 255 gives 000000FF; a
     * negative code prints all sixteen hex digits of its two's-complement form.
     */
    public String getBrokerSystemCode()
    {
        return String.format(Locale.US,  "%08X", brokerSystemCode);
    }
    public Long getBrokerTime()
    {
        return summary != null? summary.brokerTime : null;
    }
    public Double getBrokerTimeAdjustment()
    {
        return summary != null? summary.adjustedTicks : null;
    }
    public String getCardCategoryDescription()
    {
        return StringUtil.stringOrEmpty( cardCategoryDescription );
    }
    public String getCardCategoryName()
    {
        return StringUtil.stringOrEmpty( cardCategoryName );
    }
    /**
     * Metric getters here and below read summary.metrics and return null when no session summary
     * exists.
     */
    public Integer getConnectRetries()
    {
        return summary != null ? summary.metrics.getAdjustedConnectAttempts() : null;
    }


    /**
     * Combines the registry session state with cookie and tether checks. Order matters: a session
     * authenticating or authenticated with a different cookie is reported as an Other state first,
     * then a tether extra wins over the session state, and only then is the session state mapped.
     * With no session the state starts as Disconnected.
     */
    public TRDeviceConnectionState getConnectionState()
    {
        ConnectionMode s = ConnectionMode.Disconnected;

        final TRBrokerSession session = SessionRegistry.findSession( getPeripheral() );
        if( session != null )
            s = session.state;

        // Check if we are authenticating a different device than were intending to connect to.
        if( !isAuthCookieMatching( session ) )
        {
            // Reaching here means the session's cookie differs from ours; in other session states
            // the code falls through to the tether check and normal mapping.
            if( s == ConnectionMode.Authenticating )
                return TRDeviceConnectionState.AuthenticatingOther;
            else if( s == ConnectionMode.Authenticated )
                return TRDeviceConnectionState.AuthenticatedOther;
        }

        // Check if the device is tethered.
        if( DeviceExtras.get( this ) != null )
            return TRDeviceConnectionState.Tethered;

        // Several internal session phases collapse into one public state: teardown phases read as
        // Disconnecting, setup phases and WaitForRestart as Connecting, and anything not listed as
        // Disconnected.
        switch( s )
        {
            case Connected:
                return TRDeviceConnectionState.Connected;
            case Authenticating:
                return TRDeviceConnectionState.Authenticating;
            case Authenticated:
                return TRDeviceConnectionState.Authenticated;
            case ClosingConnection:
            case CharNotificationTeardown:
            case Disconnecting:
                return TRDeviceConnectionState.Disconnecting;
            case Connecting:
            case ServiceDiscovery:
            case CharNotificationSetup:
            case WaitForRestart:
                return TRDeviceConnectionState.Connecting;
            default:
                return TRDeviceConnectionState.Disconnected;
        }
    }

    public String getDeviceDescription()
    {
        return StringUtil.stringOrEmpty( deviceDescription );
    }
    public String getDeviceName()
    {
        return StringUtil.stringOrEmpty( deviceName );
    }
    public boolean getDidEnterIntentRegion()
    {
        return didEnterIntentRegion;
    }
    public boolean getDidExitIntentRegion()
    {
        return didExitIntentRegion;
    }
    public Long getFirstDiscoveryTime()
    {
        return firstDiscoveryTime;
    }
    public Long getHostTime()
    {
        return summary != null? summary.brokerReferenceTime : null;
    }
    public boolean getIsWithinIntentRegion()
    {
        return isWithinIntentRegion;
    }
    /**
     * Milliseconds since entering the intent region; intentRegionEntryTime must be set first,
     * which updateIntentRegion does just before calling this.
     */
    private long timeInIntentRegion()
    {
        return System.currentTimeMillis() - intentRegionEntryTime;
    }
    public Long getKeyTime()
    {
        return summary != null ? summary.keytime : null;
    }
    public Long getLastActionActiveDuration()
    {
        return summary != null? summary.metrics.getTotalTime() : null;
    }
    public Long getLastActionCommDuration()
    {
        return summary != null? summary.metrics.getBrokerCommandTime() : null;
    }
    public Long getLastActionConnectDuration()
    {
        return summary != null? summary.metrics.getConnectionTime() : null;
    }
    public Long getLastActionDuration()
    {
        return summary != null? summary.metrics.sessionTime.getDuration() : null;
    }
    public Long getLastActionUserIntentDuration()
    {
        return summary != null? summary.metrics.userIntentTime.getDuration() : null;
    }
    public Integer getLastRssiValue()
    {
        return lastRssiValue;
    }
    public Long getLastUpdated()
    {
        return lastUpdated;
    }
    public Double getLatitude()
    {
        return latitude;
    }
    public Double getLongitude()
    {
        return longitude;
    }
    public HashMap<String,String> getMetaData()
    {
        return metaData;
    }
    /**
     * Returns an empty string for an absent key; a key present with a null value returns null.
     */
    public String getMetaDataField( String key )
    {
        if( metaData.containsKey( key ) )
        {
            return (String) metaData.get( key );
        }
        else
        {
            return "";
        }
    }
    public int getMtuSize()
    {
        return summary == null ? -1 : summary.mtu;
    }

    /**
     * Looks the owner up by name in the shared database on each call, so the result follows the
     * database's current contents.
     */
    public TROwner getOwner()
    {
        return TRDatabase.sharedInstance().findOwnerByName( ownerName );
    }
    public String getOwnerName()
    {
        return StringUtil.stringOrEmpty( ownerName );
    }
    public String getPermissionDescription()
    {
        return StringUtil.stringOrEmpty( permissionDescription );
    }
    public Long getPermissionId()
    {
        return StringUtil.longOrZero(permissionId);
    }

    public String getPermissionName()
    {
        return StringUtil.stringOrEmpty( permissionName );
    }
    public byte[] getRmsEncryptedEventData()
    {
        return peripheral != null ? peripheral.getRmsEncryptedEventData() : null;
    }
    public Integer getRmsEventCounter()
    {
        return peripheral != null ? peripheral.getRmsEventCounter() : null;
    }
    public Integer getRxBadChecksumCount()
    {
        return summary != null? summary.metrics.rxBadChecksumCount : null;
    }
    public Integer getRxMissedPacketRequestCount()
    {
        return summary != null? summary.metrics.rxMissedPacketRequestCount : null;
    }
    public Integer getRxTotalPackets()
    {
        return summary != null? summary.metrics.rxTotalPackets : null;
    }
    public String getSerialNumber()
    {
        return StringUtil.stringOrEmpty( serialNumber );
    }
    /**
     * Parses the raw serial number as a decimal long, e.g. "1042" gives 1042; unlike
     * getSerialNumber there is no empty-string substitution, and a null or non-numeric serial
     * makes Long.valueOf throw NumberFormatException.
     */
    public Long getSerialNumberAsLong()
    {
        return Long.valueOf( serialNumber );
    }
    public String getSetId()
    {
        return StringUtil.stringOrEmpty( setId );
    }
    // TETHERING
    public String getTetheringId() { return tetheringId; }
    public int getTetheringTimeout() { return tetheringTimeout; }
    /**
     * Milliseconds between now and lastUpdated, or null if never updated; the value grows with
     * each call, so comparators using it see ages as of the moment of comparison.
     */
    public Long getTimeSinceLastUpdate()
    {
        return lastUpdated != null ? System.currentTimeMillis() - lastUpdated : null;
    }
    public Integer getTxMissedPacketRequestCount()
    {
        return summary != null? summary.metrics.txMissedPacketRequestCount : null;
    }
    public Integer getTxRetryPackets()
    {
        return summary != null? summary.metrics.txRetryPackets : null;
    }
    public Integer getTxTotalPackets()
    {
        return summary != null? summary.metrics.txTotalPackets : null;
    }

    public boolean hasKeyDevicePermission()
    {
        return keyDevicePermission;
    }
    public boolean hasKeyOwnerPermission()
    {
        return keyOwnerPermission;
    }
    /**
     * Holding any auth cookie at all counts as having permission; the key permission getters are
     * separate flags.
     */
    public boolean hasPermission()
    {
        return authCookie != null;
    }
    public boolean isDoorOpen()
    {
        return peripheral != null && peripheral.isDoorOpen();
    }
    public boolean isDoorUnLocked()
    {
        return peripheral != null && peripheral.isDoorUnlocked();
    }
    /**
     * These is_ flags are derived by update from the cookie type codes, unlike the has_ getters
     * above.
     */
    public boolean isKeyDevicePermission() { return keyDevicePermissionFlag; }
    public boolean isKeyOwnerPermission()
    {
        return keyOwnerPermissionFlag;
    }
    /**
     * TRUE for devices made with the no-argument constructor until JSON supplies isNew; the parcel
     * constructor leaves it null when no JSON is read.
     */
    public Boolean isNew()
    {
        return newDevice;
    }
    public boolean isPrivacyDeadboltSet()
    {
        return peripheral != null && peripheral.isPrivacyDeadboltSet();
    }
    public boolean isRtcResetRequired()
    {
        return peripheral != null && peripheral.isRtcResetRequired();
    }
    /**
     * Without a peripheral there is no registry lookup and the answer is false; otherwise the
     * session found for the peripheral decides.
     */
    public boolean isSessionLocked()
    {
        if ( peripheral == null )
            return false;
        final TRBrokerSession session = SessionRegistry.findSession( getPeripheral() );
        return session != null && session.sessionLocked;
    }
    public boolean isTetheringEnabled() { return tetheringEnabled; }
    /**
     * Asks DeviceCapabilities for the peripheral's capabilities; false without a peripheral or
     * when none are found.
     */
    public boolean isTetheringSupported()
    {
        if( peripheral == null )
            return false;
        final DeviceCapabilities capabilities = DeviceCapabilities.forSession( peripheral );
        return capabilities != null && capabilities.tetheringSupported;
    }
    /**
     * Start and end times of the last session come from summary.metrics.sessionTime; 0 means there
     * is no summary.
     */
    public long lastActionEndTime()
    {
        if ( summary == null )
            return 0;
        else
            return summary.metrics.sessionTime.endTime;
    }
    public long lastActionStartTime()
    {
        if ( summary == null )
            return 0;
        else
            return summary.metrics.sessionTime.startTime;
    }
    /**
     * Falls back to 0 rather than -1 when no summary exists, unlike the other summary-backed ints.
     */
    public int lastCommand()
    {
        return summary == null ? 0 : summary.lastCommand;
    }
    public int productCode()
    {
        return summary == null ? -1 : summary.productCode;
    }
    public byte[] rawBatteryStatus()
    {
        return summary == null ? null : summary.rawBatteryStatus;
    }
    /**
     * Returns the text of the ConnectionMode stored with the summary's location holder, or an
     * empty string when the summary, holder or mode is missing.
     */
    public String sessionStateOnIntent()
    {
        String s;
        if ( summary != null && summary.locationHolder != null && summary.locationHolder.mode != null )
            s = String.valueOf( ConnectionMode.fromValue(summary.locationHolder.mode) );
        else
            s = null;
        return s == null ? "" : s;
    }
    /**
     * Mode support is reported by the peripheral; without one, each of supportsMode6,
     * supportsMode7 and supportsMode8 returns false.
     */
    public boolean supportsMode6()
    {
        if( peripheral == null )
            return false;
        return peripheral.supportsMode6();
    }
    public boolean supportsMode7()
    {
        if( peripheral == null )
            return false;
        return peripheral.supportsMode7();
    }
    public boolean supportsMode8()
    {
        if( peripheral == null )
            return false;
        return peripheral.supportsMode8();
    }


    /**
     * Each parcel holds one JSON string, which the private constructor parses.
     */
    public static final Parcelable.Creator<TRDevice> CREATOR = new Parcelable.Creator<TRDevice>()
    {
        @Override
        public TRDevice createFromParcel(Parcel in)
        {
            return new TRDevice(in);
        }
        @Override
        public TRDevice[] newArray(int size)
        {
            return new TRDevice[size];
        }
    };


    /**
     * States reported by getConnectionState: the Other variants mean the active session uses a
     * different auth cookie, and Tethered means DeviceExtras has an entry for this device.
     */
    public enum TRDeviceConnectionState
    {
        Disconnected,
        Connecting,
        Connected,
        Authenticating,
        Authenticated,
        AuthenticatingOther,
        AuthenticatedOther,
        Disconnecting,
        Tethered
    }


    /**
     * Returns null for null input; otherwise a new device, isNew TRUE by default, filled from the
     * object.
     */
    static TRDevice fromJson( JSONObject jo )
    {
        if( jo != null )
        {
            final TRDevice device = new TRDevice();
            device.fillFromJson2( jo );
            return device;
        }
        else
            return null;
    }
    /*
     *   Get JSON version of this object.
     */
    JSONObject toJsonObject()
    {
        // Writes each persistent field under its key; permission flags use has_kdp, has_kop,
        // is_kdp and is_kop, and newDevice is written as isNew. Cookie, peripheral, summary and
        // metadata are nested only when present, and fillFromJson2 reads the same keys back.
        JSONObject o = new JSONObject();
        JsonUtil.put( o, "serialNumber", serialNumber );
        JsonUtil.put( o, "deviceName", deviceName );
        JsonUtil.put( o, "deviceDescription", deviceDescription);
        JsonUtil.put( o, "lastRssiValue", lastRssiValue );
        JsonUtil.put( o, "averageRssiValue", averageRssiValue );
        JsonUtil.put( o, "accessCategory", accessCategory );
        JsonUtil.put( o, "accessCategoryDescription", accessCategoryDescription );
        JsonUtil.put( o, "accessStartDate", accessStartDate );
        JsonUtil.put( o, "accessEndDate", accessEndDate );
        JsonUtil.put( o, "ownerName", ownerName );
        JsonUtil.put( o, "lastUpdated", lastUpdated );
        JsonUtil.put( o, "permissionId", permissionId );
        JsonUtil.put( o, "permissionName", permissionName );
        JsonUtil.put( o, "permissionDescription", permissionDescription );
        JsonUtil.put( o, "cardCategoryName", cardCategoryName );
        JsonUtil.put( o, "cardCategoryDescription", cardCategoryDescription );
        JsonUtil.put( o, "setId", setId );
        JsonUtil.put( o, "latitude", latitude );
        JsonUtil.put( o, "longitude", longitude );
        JsonUtil.put( o, "isNew", newDevice );
        JsonUtil.put( o, "brokerSystemCode", brokerSystemCode );
        JsonUtil.put( o, "isWithinIntentRegion", isWithinIntentRegion );
        JsonUtil.put( o, "didEnterIntentRegion", didEnterIntentRegion );
        JsonUtil.put( o, "didExitIntentRegion", didExitIntentRegion );
        JsonUtil.put( o, "has_kdp", keyDevicePermission);
        JsonUtil.put( o, "has_kop", keyOwnerPermission);
        JsonUtil.put( o, "is_kdp", keyDevicePermissionFlag);
        JsonUtil.put( o, "is_kop", keyOwnerPermissionFlag);
        // TETHER DATA:
        JsonUtil.put( o, "tethering_enabled", tetheringEnabled);
        JsonUtil.put( o, "tethering_timeout", tetheringTimeout);
        // P R O T O B U F   C O O K I E :
        if( authCookie != null )
        {
            // The cookie type is stored beside the hex-encoded cookie bytes so fillFromJson2 can
            // restore it; the bytes go in as hex text because JSON has no binary type.
            JsonUtil.put( o, "protobuf_cookie_type",  authCookie.getProtobufType() );
            JsonUtil.put( o, "authCookie", ArgumentValidator.bytesToHex( authCookie.getData() ) );
        }
        if( peripheral != null )
        {
            JsonUtil.put( o, "peripheral", peripheral.toJsonObject() );
        }
        if ( summary != null )
        {
            JsonUtil.put( o, "summary", summary.toJsonObject() );
        }
        if ( metaData != null )
        {
            JsonUtil.put( o, "metaData", JsonUtil.mapToJson(metaData) );
        }
        return o;
    }
    /*
     *   Fill from JSON object.
     */
    @SuppressWarnings("all")
    void fillFromJson2( JSONObject o )
    {
        // Every plain field is overwritten from the object, so filling an existing device replaces
        // its state; keys missing from the object take whatever default JsonUtil returns.
        serialNumber = JsonUtil.getString( o, "serialNumber" );
        deviceName = JsonUtil.getString( o, "deviceName");
        deviceDescription =  JsonUtil.getString( o, "deviceDescription");
        lastRssiValue = JsonUtil.getInteger( o, "lastRssiValue" );
        averageRssiValue = JsonUtil.getInteger( o, "averageRssiValue");
        accessCategory = JsonUtil.getString( o, "accessCategory");
        accessCategoryDescription = JsonUtil.getString( o, "accessCategoryDescription");
        accessStartDate = JsonUtil.getLong( o, "accessStartDate");
        accessEndDate = JsonUtil.getLong( o, "accessEndDate");
        ownerName = JsonUtil.getString( o, "ownerName");
        lastUpdated = JsonUtil.getLong( o, "lastUpdated");
        permissionId = JsonUtil.getLong( o, "permissionId" );
        permissionName = JsonUtil.getString( o, "permissionName" );
        permissionDescription = JsonUtil.getString( o, "permissionDescription" );
        cardCategoryName = JsonUtil.getString( o, "cardCategoryName" );
        cardCategoryDescription = JsonUtil.getString( o, "cardCategoryDescription" );
        setId = JsonUtil.getString( o, "setId" );
        // Coordinates default to null when absent, which keeps unknown apart from 0.0.
        latitude = JsonUtil.getDouble( o, "latitude", (Double) null );
        longitude= JsonUtil.getDouble( o, "longitude", (Double) null );
        newDevice = JsonUtil.getBoolean( o, "isNew" );
        brokerSystemCode = JsonUtil.getLong( o, "brokerSystemCode" );
        isWithinIntentRegion = JsonUtil.getBoolean( o, "isWithinIntentRegion" );
        didEnterIntentRegion = JsonUtil.getBoolean( o, "didEnterIntentRegion" );
        didExitIntentRegion = JsonUtil.getBoolean( o, "didExitIntentRegion" );
        keyDevicePermission = JsonUtil.getBoolean( o, "has_kdp");
        keyOwnerPermission = JsonUtil.getBoolean( o, "has_kop" );
        keyDevicePermissionFlag = JsonUtil.getBoolean( o, "is_kdp");
        keyOwnerPermissionFlag = JsonUtil.getBoolean( o, "is_kop" );
        // TETHER DATA:
        tetheringEnabled = JsonUtil.getBoolean( o, "tethering_enabled");
        // A missing tethering_timeout becomes 0 here, not the 120 the field starts with.
        tetheringTimeout = JsonUtil.getInt( o, "tethering_timeout", 0 );
        // P R O T O B U F   C O O K I E :
        final byte[] b = ArgumentValidator.hexToBytes( JsonUtil.getString( o, "authCookie" ) );
        // A cookie is rebuilt only when hex bytes come back; otherwise authCookie keeps its
        // current value. A stored type of -1 means no type was saved, so the new record keeps its
        // own default type.
        if ( b != null )
        {
            authCookie = new CookieRecord();
            // Restore the cookie record type when it was saved
            final int oldCookieType = JsonUtil.getInt( o, "protobuf_cookie_type", -1);
            if ( oldCookieType != -1 ) { authCookie.setProtobufType(oldCookieType); }
            authCookie.setData( b );
        }
        // peripheral and summary are reset to null first, so an object without those keys clears
        // any earlier ones instead of leaving them in place.
        peripheral = null;
        final JSONObject periferalAsJsonObject = (JSONObject) JsonUtil.getObject( JSONObject.class, o, "peripheral" );
        if ( periferalAsJsonObject != null )
        {
            peripheral = new BrokerPeripheral();
            peripheral.fillFromJson( periferalAsJsonObject );
        }
        summary = null;
        final JSONObject sessionRecordAsJsonObject = (JSONObject) JsonUtil.getObject( JSONObject.class, o, "summary" );
        if ( sessionRecordAsJsonObject != null )
        {
            summary = new DeviceErrorInfo();
            summary.fillFromJson( sessionRecordAsJsonObject );
        }

        JSONObject metaDateItem = JsonUtil.getJsonObject(o, "metaData");
        HashMap map = JsonUtil.jsonToMap(metaDateItem);

        // Clearing before putAll drops metadata keys that are not in the JSON; if jsonToMap gives
        // null, the map ends up empty.
        metaData.clear();
        if ( map != null )
        {
            metaData.putAll(map);
        }
    }
    /**
     * Looks up a nested device object under key.toString() in the parent; returns null when no
     * such object is found.
     */
    static TRDevice fromJsonKeyed( JSONObject parentObject, Object key )
    {
        final JSONObject jo = (JSONObject) JsonUtil.getObject( JSONObject.class, parentObject, key.toString() );
        return fromJson( jo );
    }


    /**
     * peripheral holds the latest advertisement data, authCookie the permission record and summary
     * the last broker session; each may be null, and most getters above check for that.
     */
    private BrokerPeripheral peripheral;
    private CookieRecord authCookie;
    DeviceErrorInfo summary;

    
    // Update with latest data from broker.
    void update(BrokerPeripheral bp, CookieRecord tr, TRDiscoveryRequest request)
    {
        // Replaces peripheral and cookie even with null, and clears metadata before refilling it
        // from the cookie. The reading defaults to -127 without a peripheral, so a device known
        // only from its cookie still gets an average.
        peripheral = bp;
        authCookie = tr;
        metaData.clear();
        lastRssiValue = -127;
        if(bp != null)
            lastRssiValue = bp.getRssi();
        if(tr != null)
        {
            // Copies the permission record's text, access window, location, metadata and tethering
            // settings; a serial number of 1042 becomes the string "1042".
            serialNumber = String.valueOf(tr.getSerialNumber());
            deviceName = tr.getDeviceName();
            deviceDescription = tr.getDeviceDesc();
            accessCategory = tr.getAccessCategory();
            accessCategoryDescription = tr.getAccessCategoryDesc();
            ownerName = tr.getOwnerName();
            permissionId = tr.getPermissionId();
            permissionName = tr.getPermissionName();
            permissionDescription = tr.getPermissionDesc();
            accessStartDate = tr.getAccessStart();
            accessEndDate = tr.getAccessEnd();
            cardCategoryName = tr.getCardCategoryName();
            cardCategoryDescription = tr.getCardCategoryDesc();
            setId = tr.getSetId();
            latitude = tr.getLatitude();
            longitude = tr.getLongitude();
            metaData.putAll(tr.getMetaData());
            tetheringEnabled = tr.isTetheringEnabled();
            tetheringTimeout = tr.getTetheringTimeout();
            // Determine the permission type (Key Owner vs. Key Device) from the auth cookie type:
            int authCookieType = -1;
            if (tr.getType() != null) { authCookieType = tr.getType(); }
            // Cookie type 51 sets the key-owner flag and 52 the key-device flag; other or missing
            // types leave both flags as they were.
            switch( authCookieType )
            {
                case 51:
                    keyOwnerPermissionFlag = true;
                    break;
                case 52:
                    keyDevicePermissionFlag = true;
                    break;
                default:
                    break;
            }
            // Check for the permission type based on the protobuf cookie record type:
            final Integer prb = tr.getProtobufType();
            // The protobuf auth type counts only when the protobuf type is 5: 53 then sets the
            // key-device flag and 54 the key-owner flag, on top of anything the switch above set.
            if ( (prb != null) && (prb == 5) )
            {
                final Integer pr = tr.getProtobufAuthType();
                if (pr != null)
                {
                    switch (pr)
                    {
                        case 53:
                            keyDevicePermissionFlag = true;
                            break;
                        case 54:
                            keyOwnerPermissionFlag = true;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Drop a zero serial number for key owner permissions:
            if ( keyOwnerPermissionFlag && "0".equalsIgnoreCase(serialNumber) ) serialNumber = null;
        }

        // Runs after the cookie block, so a missing or empty serial, including a dropped "0",
        // falls back to the broker's own serial number when a peripheral is present.
        if(bp != null && ArgumentValidator.isNullOrEmpty(serialNumber))
            serialNumber = String.valueOf(bp.getBrokerSerialNumber());

        // The stored code is kept when the peripheral reports none.
        if ( bp != null && bp.hasSystemCode() )
            brokerSystemCode = bp.getSystemCode();

        // Averaging and the intent-region logic run last so they see this update's reading.
        updateRssi(lastRssiValue, request);
    }
    /**
     * Keeps an exponential moving average, new = p*old + (1-p)*rssi, with p from the request. E.g.
     * p=0.8, old -60 and reading -70 give -48 - 14 = -62, and the int cast truncates toward zero.
     * Without a request p is 0, so the average equals the reading and both intent limits are 0.
     */
    private void updateRssi(int rssi, TRDiscoveryRequest request)
    {
        float avgParam = 0;
        float intentRssi = 0;
        float intentTime = 0;
        if(request != null)
        {
            avgParam = request.getRssiAverageParam();
            intentRssi = request.getIntentToOpenRssi();
            intentTime = request.getIntentToOpenTime();
        }
        // A reading of 127 is replaced by -127 before it enters the average.
        if(rssi == 127)
        {
            rssi = -127;
        }

        // The first reading seeds the average, so the average starts equal to that reading.
        int avg = averageRssiValue != null ? averageRssiValue : rssi;
        // A parameter outside 0..1, or NaN, fails this test and falls back to 0.5, equal weight on
        // old and new.
        if(! (0.0 <= avgParam && avgParam <= 1.0))
        {
            avgParam = 0.5f;
        }
        this.averageRssiValue = (int) (avgParam * avg + (1.0f - avgParam) * rssi);

        Long now = System.currentTimeMillis();
        this.lastUpdated = now;

        // Only the first update that carries a request records discovery timing; later updates
        // leave it alone.
        if(firstUpdateTime == null && request != null)
        {
            firstUpdateTime = now;
            firstDiscoveryTime = now - request.discoveryBeginTime;
        }
        updateIntentRegion(intentRssi, intentTime);
    }
    /**
     * The average must stay at or above rssiLimit for more than timeLimit ms. E.g. with limits -70
     * and 2000, the first update at -65 stores the entry time, an update 2500 ms later marks the
     * device inside, and any update below -70 clears the timer and leaves the region. A zero limit
     * keeps the device outside.
     */
    private void updateIntentRegion(float rssiLimit, float timeLimit)
    {
        boolean wasInRegion = isWithinIntentRegion;
        boolean nowInRegion;
        if  ( ( rssiLimit != 0.0 ) && ( timeLimit != 0.0 ) )
        {
            if ( averageRssiValue >= rssiLimit )
            {
                if ( intentRegionEntryTime == null )
                    intentRegionEntryTime = System.currentTimeMillis();
                if ( timeInIntentRegion() > timeLimit )
                    nowInRegion = true;
                else
                    nowInRegion = false;
            }
            else
            {
                intentRegionEntryTime = null;
                nowInRegion = false;
            }
        }
        else
        {
            intentRegionEntryTime = null;
            nowInRegion = false;
        }
        // Enter and exit are computed against the membership before this call, so each is true for
        // only one update per transition.
        isWithinIntentRegion = nowInRegion;
        didExitIntentRegion = wasInRegion && !nowInRegion;
        didEnterIntentRegion = !wasInRegion && nowInRegion;
    }
    /**
     * Copies only the signal values, region membership, last-update time and tethering id;
     * everything else, including the enter and exit flags, stays as it is.
     */
    void copyFrom(TRDevice device)
    {
        this.isWithinIntentRegion = device.isWithinIntentRegion;
        this.averageRssiValue = device.averageRssiValue;
        this.lastRssiValue = device.lastRssiValue;
        this.lastUpdated = device.lastUpdated;
        this.tetheringId = device.tetheringId;
    }
    void setAuthCookie(CookieRecord authCookie)
    {
        this.authCookie = authCookie;
    }
    /**
     * Keeps the peripheral's copy of the code in step with this field.
     */
    void setBrokerSystemCode(long value)
    {
        if ( peripheral != null ) peripheral.setSystemCode(value);
        this.brokerSystemCode = value;
    }
    void setHasKeyDevicePermission( boolean value ) { this.keyDevicePermission = value; }
    void setHasKeyOwnerPermission( boolean value )
    {
        this.keyOwnerPermission = value;
    }
    /**
     * A new summary refreshes lastUpdated and recomputes tetheringId from the summary's
     * deviceData, clearing it when there is none; sr must not be null because it is dereferenced.
     */
    void setSummary(DeviceErrorInfo sr)
    {
        summary = sr;
        lastUpdated = System.currentTimeMillis();
        tetheringId = null;
        if(sr.deviceData != null)
        {
            tetheringId = ArgumentValidator.bytesToHex(sr.deviceData);
        }
    }
    CookieRecord getAuthCookie()
    {
        return authCookie;
    }
    /**
     * Compares the cookie bytes of the session's device with this device's. Arrays.equals treats
     * two nulls as equal, so with no session and no cookie of our own this returns true, while no
     * session plus an own cookie returns false.
     */
    private boolean isAuthCookieMatching( TRBrokerSession session )
    {
        byte[] sessionAuthCookie = null;
        if( session != null )
        {
            final TRDevice d = session.getDevice();
            if( d != null )
            {
                CookieRecord ac = d.getAuthCookie();
                if( ac != null )
                    sessionAuthCookie = ac.getData();

            }
        }
        byte[] selfAuthCookie = null;
        if( authCookie != null )
            selfAuthCookie = authCookie.getData();

        return Arrays.equals( sessionAuthCookie, selfAuthCookie );
    }


    /**
     * Uses Locale.US; any formatting exception falls back to Object's default text.
     */
    @Override
    public String toString()
    {
        try
        {
            return String.format( Locale.US,
                    "SerialNumber: %s, Name: %s, Desc: %s, AccessCategory: %s, AccessCategoryDesc: %s, Owner: %s, " +
                            "PermissionId: %d, PermissionName: %s, PermissionDesc: %s, CardCategoryName: %s, CardCategoryDescription: %s, " +
                            "SupportsMode6: %s, SupportsMode7: %s, SupportsMode8: %s",
                    serialNumber, deviceName, deviceDescription, accessCategory, accessCategoryDescription, ownerName,
                    permissionId, permissionName, permissionDescription, cardCategoryName, cardCategoryDescription,
                    supportsMode6(), supportsMode7(), supportsMode8() );
        }
        catch ( Exception e )
        {
            return super.toString();
        }
    }


    /*
     *    S O R T I N G
     */
    public static Comparator<TRDevice> getSerialNumberComparator( final boolean ascending )
    {
        // Null devices compare as equal to anything. Serial numbers are compared numerically, so
        // "9" sorts before "10".
        return new Comparator<TRDevice>()
        {
            @Override
            public int compare( TRDevice lhs, TRDevice rhs )
            {
                if ( (lhs == null) || (rhs == null) ) return 0;
                return compareLongs(lhs.getSerialNumberAsLong(), rhs.getSerialNumberAsLong(), ascending);
            }
        };

    }
    public static Comparator<TRDevice> getDeviceNameComparator( final boolean ascending )
    {
        return new Comparator<TRDevice>()
        {
            @Override
            public int compare( TRDevice lhs, TRDevice rhs )
            {
                if ( (lhs == null) || (rhs == null) ) return 0;
                return compareStrings(lhs.getDeviceName(), rhs.getDeviceName(), ascending);
            }
        };
    }
    /**
     * Ages are read at comparison time, so the order reflects the moment of sorting.
     */
    public static Comparator<TRDevice> getTimeSinceLastUpdateComparator( final boolean ascending )
    {
        return new Comparator<TRDevice>()
        {
            @Override
            public int compare( TRDevice lhs, TRDevice rhs )
            {
                if ( (lhs == null) || (rhs == null) ) return 0;
                return compareLongs(lhs.getTimeSinceLastUpdate(), rhs.getTimeSinceLastUpdate(), ascending);
            }
        };
    }
    /**
     * Shared by the long comparators; descending order just flips the sign of the result.
     */
    private static int compareLongs( Long a, Long b, boolean ascending )
    {
        if ( a < b )
            return ascending ? -1 : 1;
        else if ( a > b )
            return ascending ? 1 : -1;
        else
            return 0;
    }
    public static Comparator<TRDevice> getRssiComparator( final boolean ascending )
    {
        return new Comparator<TRDevice>()
        {
            @Override
            public int compare( TRDevice lhs, TRDevice rhs )
            {
                if ( (lhs == null) || (rhs == null) ) return 0;
                return compareIntegers(lhs.getAverageRssiValue(), rhs.getAverageRssiValue(), ascending);
            }
        };
    }
    /**
     * Gives devices with no average the lowest possible int so they rank below any real reading.
     */
    int getAverageRssiOrMin()
    {
        Integer avg = getAverageRssiValue();
        if ( avg != null )
            return avg;
        else
            return Integer.MIN_VALUE;
    }
    /**
     * Descending order is obtained by swapping the operands.
     */
    private static int compareIntegers( Integer a, Integer b, boolean ascending )
    {
        return ascending ? a.compareTo(b) : b.compareTo(a);
    }
    /**
     * Battery levels come from the peripheral, so a device without one has none.
     */
    public static Comparator<TRDevice> getBatteryComparator( final boolean ascending )
    {
        return new Comparator<TRDevice>()
        {
            @Override
            public int compare( TRDevice lhs, TRDevice rhs )
            {
                if ( (lhs == null) || (rhs == null) ) return 0;
                return compareIntegers(lhs.getBrokerBatteryLevel(), rhs.getBrokerBatteryLevel(), ascending);
            }
        };
    }
    /**
     * Compares case-insensitively and treats null names as empty, so they sort first in ascending
     * order; e.g. "alpha" comes before "Beta".
     */
    private static int compareStrings( String a, String b, boolean ascending )
    {
        int diff = 0;
        if ( ascending )
            diff = String.CASE_INSENSITIVE_ORDER.compare(nonNullString(a), nonNullString(b));
        else
            diff = String.CASE_INSENSITIVE_ORDER.compare(nonNullString(b), nonNullString(a));
        return diff;
    }
    private static String nonNullString( String s )
    {
        return s != null ? s : "";
    }
}
