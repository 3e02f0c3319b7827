/*
 * Builds and converts the feature profile of a peripheral, chosen by product code. The field
 * initializers form the default profile. Each product factory creates a fresh instance and
 * overwrites every field, and some factories turn on extra features when configuration equals 2.
 * forProductCode, or forSession, which reads a session's product code and configuration, picks the
 * factory and falls back to the default profile when no factory matches or the factory returns
 * null. The nested SERIALIZER converts a profile to and from JSON with fixed key names, turning
 * three coded fields into text names and the product code into hex; toMap and the Parcelable
 * methods both go through it.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Instances are plain mutable value holders with package-private fields, so any caller in the
 * package can change a profile after a factory returns it.
 */
class DeviceCapabilities implements Parcelable
{
    //------------------------------
    //Fields
    //------------------------------
    int productCode = 0;
    /**
     * Stored exactly as passed in. The factories test it only for equality with 2, so a value such
     * as 3 does not enable the tethering features.
     */
    int configuration = 0;
    /**
     * Compared in equals through Objects.equals, so a null description matches only another null
     * description.
     */
    String description = "DirectKey 2.5 Capabilities";
    /**
     * Left out of both equals and hashCode, so two profiles that differ only in chunk size compare
     * equal.
     */
    int firmwareChunkSize = 256;
    int wworMaxMessageSize = 256;
    boolean mode4Supported = true;
    boolean mode6Supported = true;
    boolean mode7Supported = false;
    boolean mode8Supported = false;
    boolean remoteMcsSupported = false;
    boolean hostCommissioningSupported = false;
    boolean hostPassthroughSupported = true;
    boolean publicKeyStorageLocationsSupported = false;
    boolean moduleCodeAuthenticationSupported = false;
    boolean accessCodeSupported = false;
    boolean secondaryOpenSupported = false;
    boolean timedAccessSupported = false;
    /**
     * Every factory keeps the value 4, so this count never differs between the built-in profiles.
     */
    int numberOfTimedAccessSlots = 4;
    /**
     * Declared long, but fromJson fills it from JsonUtil.getInt, so a restored value is an int
     * widened to long.
     */
    long flashFlagLocation = 151;
    /**
     * A code that firmwareImageTypeName and firmwareImageTypeCode translate for JSON, where 0 is
     * S-Record and 1 is Binary.
     */
    int firmwareImageType = 0;
    boolean hostVersioningSupported = false;
    /**
     * A code that is translated to a name for JSON, where 0 is Indexed List and 1 is Linked List.
     */
    int accessLogFormat = 0;
    int timezoneMemorySize = 1;
    /**
     * A code from 0 to 2 that is written to JSON as a unit name by advertisingRateUnitsName.
     */
    int advertisingRateUnits = 0;
    boolean burstAdvertisingRateSupported = false;
    boolean lowPowerAdvertisingRateSupported = false;
    boolean iBeaconSupported = true;
    boolean tetheringSupported = false;
    boolean oneWayRmsSupported = true;
    boolean oneWayRmsEncryptionSupported = true;
    boolean twoWayOrmsSupported = false;
    boolean oplSupported = false;
    /**
     * Not compared in equals, not hashed and not written by the serializer, so after a JSON or
     * parcel round trip it always has its initializer value, true.
     */
    boolean reserved = true;

    //------------------------------
    //Methods/Functions
    //------------------------------
    static DeviceCapabilities defaultCapabilities()
    {
        //Return the default/base capabilities for devices that do not have a specified set of capabilities
        return new DeviceCapabilities();
    }

    /**
     * Sets every field explicitly rather than relying on the initializers, so a later change to a
     * default does not alter this profile.
     */
    static DeviceCapabilities directKey3Capabilities(int configuration)
    {
        //Return the feature capabilities specific to DirectKey 3 devices
        DeviceCapabilities rval = new DeviceCapabilities();
        rval.productCode = 17233;
        rval.configuration = configuration;
        rval.description = "DirectKey 3.0 Capabilities";
        rval.wworMaxMessageSize = 512;
        rval.firmwareChunkSize = 256;
        rval.mode4Supported = false;
        rval.mode6Supported = true;
        rval.mode7Supported = true;
        rval.mode8Supported = false;
        rval.remoteMcsSupported = false;
        rval.hostCommissioningSupported = false;
        rval.hostPassthroughSupported = true;
        rval.publicKeyStorageLocationsSupported = false;
        rval.moduleCodeAuthenticationSupported = false;
        rval.accessCodeSupported = false;
        rval.secondaryOpenSupported = false;
        rval.timedAccessSupported = false;  //Not enabled by default
        rval.numberOfTimedAccessSlots = 4;
        rval.flashFlagLocation = 151;
        rval.firmwareImageType = 1;
        rval.hostVersioningSupported = true;
        rval.accessLogFormat = 0;
        rval.timezoneMemorySize = 1;
        rval.advertisingRateUnits = 2;
        rval.burstAdvertisingRateSupported = false;
        rval.lowPowerAdvertisingRateSupported = false;
        rval.iBeaconSupported = true;
        rval.tetheringSupported = false;  //Enabled by the configuration check below
        rval.oneWayRmsSupported = true;
        rval.oneWayRmsEncryptionSupported = true;
        rval.twoWayOrmsSupported = false;
        rval.oplSupported = false;
        rval.reserved = true;

        //Check the configuration for enabled features
        if (configuration == 2)
        {  //Tethering
            // Runs only when configuration is exactly 2. Any other value, such as 0 or 3, leaves
            // tethering false.
            rval.tetheringSupported = true;
        }

        //Return the device information
        return rval;
    }

    /**
     * Unknown codes still produce text. For example, 7 gives "Unknown Firmware Image Type - 7",
     * which firmwareImageTypeCode reads back as 0, so an unknown code does not survive a JSON
     * round trip. Locale.US keeps the digits in ASCII.
     */
    static String firmwareImageTypeName(int imageCode)
    {
        //Return the name of the firmware image type from the specified code
        switch (imageCode)
        {
            case 0:
                return "S-Record";
            case 1:
                return "Binary";
            default:
                return String.format(Locale.US, "Unknown Firmware Image Type - %d", imageCode);
        }
    }

    /**
     * The configuration is only stored and unlike the other factories never changes a feature, so
     * every Invoy profile differs only in that field.
     */
    static DeviceCapabilities invoyCapabilities(int configuration)
    {
        //Return the feature capabilities specific to Invoy devices
        DeviceCapabilities rval = new DeviceCapabilities();
        rval.productCode = 17232;
        rval.configuration = configuration;
        rval.description = "Invoy Capabilities";
        rval.wworMaxMessageSize = 512;
        rval.firmwareChunkSize = 256;
        rval.mode4Supported = false;
        rval.mode6Supported = false;
        rval.mode7Supported = false;
        rval.mode8Supported = true;
        rval.remoteMcsSupported = true;
        rval.hostCommissioningSupported = false;
        rval.hostPassthroughSupported = false;
        rval.publicKeyStorageLocationsSupported = true;
        rval.moduleCodeAuthenticationSupported = true;
        rval.accessCodeSupported = true;
        rval.secondaryOpenSupported = true;
        rval.timedAccessSupported = true;
        rval.numberOfTimedAccessSlots = 4;
        rval.flashFlagLocation = 155;
        rval.firmwareImageType = 1;
        rval.hostVersioningSupported = false;
        rval.accessLogFormat = 1;
        rval.timezoneMemorySize = 2;
        rval.advertisingRateUnits = 1;
        rval.burstAdvertisingRateSupported = true;
        rval.lowPowerAdvertisingRateSupported = true;
        rval.iBeaconSupported = false;
        rval.tetheringSupported = false;
        rval.oneWayRmsSupported = false;
        rval.oneWayRmsEncryptionSupported = false;
        rval.twoWayOrmsSupported = false;
        rval.oplSupported = false;
        rval.reserved = false;

        //No configuration capabilities
        return rval;
    }

    /**
     * Returns null for any configuration other than 2. forProductCode relies on that null to fall
     * back to the default profile, so forProductCode(17221, 1) yields the default profile with
     * productCode 0, not 17221.
     */
    static DeviceCapabilities sffl2Capabilities(int configuration)
    {
        //Return the feature capabilities specific to SFFL Release 2 devices
        if (configuration == 2)
        {
            // Built only for configuration 2, so the stored configuration of an SFFL profile is
            // always 2.
            DeviceCapabilities rval = new DeviceCapabilities();
            rval.productCode = 17221;
            rval.configuration = configuration;
            rval.description = "SFFL Release 2 Capabilities";
            rval.wworMaxMessageSize = 256;
            rval.firmwareChunkSize = 256;
            rval.mode4Supported = false;
            rval.mode6Supported = true;
            rval.mode7Supported = false;
            rval.mode8Supported = false;
            rval.remoteMcsSupported = false;
            rval.hostCommissioningSupported = false;
            rval.hostPassthroughSupported = true;
            rval.publicKeyStorageLocationsSupported = false;
            rval.moduleCodeAuthenticationSupported = false;
            rval.accessCodeSupported = false;
            rval.secondaryOpenSupported = false;
            rval.timedAccessSupported = false;  //Not enabled by default
            rval.numberOfTimedAccessSlots = 4;
            rval.flashFlagLocation = 151;
            rval.firmwareImageType = 1;
            rval.hostVersioningSupported = true;
            rval.accessLogFormat = 0;
            rval.timezoneMemorySize = 1;
            rval.advertisingRateUnits = 2;
            rval.burstAdvertisingRateSupported = false;
            rval.lowPowerAdvertisingRateSupported = false;
            rval.iBeaconSupported = false;
            rval.tetheringSupported = false;
            rval.oneWayRmsSupported = true;
            rval.oneWayRmsEncryptionSupported = true;
            rval.twoWayOrmsSupported = true;
            rval.oplSupported = true;
            rval.reserved = true;

            //Return the device information
            return rval;
        }
        else
        {
            //No specific capabilities for other configurations
            return null;
        }
    }

    /**
     * Starts with tethering off and mode 7 off, and turns both on when configuration is 2.
     */
    static DeviceCapabilities softBrokerCapabilities(int configuration)
    {
        //Return the feature capabilities specific to Soft Broker devices
        //Params:
        //  configuration: The peripheral configuration bitmask
        DeviceCapabilities rval = new DeviceCapabilities();
        rval.productCode = 17248;
        rval.configuration = configuration;
        rval.description = "Soft Broker Capabilities";
        rval.wworMaxMessageSize = 256;
        rval.firmwareChunkSize = 256;
        rval.mode4Supported = false;
        rval.mode6Supported = true;
        rval.mode7Supported = false;
        rval.mode8Supported = false;
        rval.remoteMcsSupported = false;
        rval.hostCommissioningSupported = true;
        rval.hostPassthroughSupported = true;
        rval.publicKeyStorageLocationsSupported = false;
        rval.moduleCodeAuthenticationSupported = false;
        rval.accessCodeSupported = false;
        rval.secondaryOpenSupported = false;
        rval.timedAccessSupported = false;  //Not enabled by default
        rval.numberOfTimedAccessSlots = 4;
        rval.flashFlagLocation = 151;
        rval.firmwareImageType = 1;
        rval.hostVersioningSupported = true;
        rval.accessLogFormat = 0;
        rval.timezoneMemorySize = 1;
        rval.advertisingRateUnits = 2;
        rval.burstAdvertisingRateSupported = false;
        rval.lowPowerAdvertisingRateSupported = false;
        rval.iBeaconSupported = true;
        rval.tetheringSupported = false;  //Enabled by the configuration check below
        rval.oneWayRmsSupported = true;
        rval.oneWayRmsEncryptionSupported = true;
        rval.twoWayOrmsSupported = false;
        rval.oplSupported = false;
        rval.reserved = true;

        //Check the configuration for enabled features
        if (configuration == 2)
        {  //Tethering
            //Enable the related capabilities
            rval.mode7Supported = true;
            // Both flags are set together, so for this product a tethering profile always also
            // reports mode 7.
            rval.tetheringSupported = true;
        }

        //Return the device information
        return rval;
    }

    /**
     * Goes through SERIALIZER, so the map holds the JSON form of the fields, with their key names
     * and converted values, not the raw field values.
     */
    HashMap toMap()
    {
        //Return the map representation of the object
        return JsonUtil.toMap(SERIALIZER.toJsonObject(this));
    }

    @Override
    public boolean equals(Object o)
    {
        //Check if the object matches
        if (this == o) return true;
        // Comparing the exact runtime class means an instance of a subclass never equals a plain
        // DeviceCapabilities, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        //Check all relevant fields for matching values
        DeviceCapabilities that = (DeviceCapabilities) o;
        // Compares every field except firmwareChunkSize and reserved. Description is the only
        // field compared with Objects.equals, because it is the only reference field.
        return productCode == that.productCode && configuration == that.configuration && wworMaxMessageSize == that.wworMaxMessageSize && mode4Supported == that.mode4Supported && mode6Supported == that.mode6Supported && mode7Supported == that.mode7Supported && mode8Supported == that.mode8Supported && remoteMcsSupported == that.remoteMcsSupported && hostCommissioningSupported == that.hostCommissioningSupported && hostPassthroughSupported == that.hostPassthroughSupported && publicKeyStorageLocationsSupported == that.publicKeyStorageLocationsSupported && moduleCodeAuthenticationSupported == that.moduleCodeAuthenticationSupported && accessCodeSupported == that.accessCodeSupported && secondaryOpenSupported == that.secondaryOpenSupported && timedAccessSupported == that.timedAccessSupported && numberOfTimedAccessSlots == that.numberOfTimedAccessSlots && flashFlagLocation == that.flashFlagLocation && firmwareImageType == that.firmwareImageType && hostVersioningSupported == that.hostVersioningSupported && accessLogFormat == that.accessLogFormat && timezoneMemorySize == that.timezoneMemorySize && advertisingRateUnits == that.advertisingRateUnits && burstAdvertisingRateSupported == that.burstAdvertisingRateSupported && lowPowerAdvertisingRateSupported == that.lowPowerAdvertisingRateSupported && iBeaconSupported == that.iBeaconSupported && tetheringSupported == that.tetheringSupported && oneWayRmsSupported == that.oneWayRmsSupported && oneWayRmsEncryptionSupported == that.oneWayRmsEncryptionSupported && twoWayOrmsSupported == that.twoWayOrmsSupported && oplSupported == that.oplSupported && Objects.equals(description, that.description);
    }

    /**
     * Hashes the same set of fields that equals compares, leaving out firmwareChunkSize and
     * reserved, so profiles that are equal also get equal hash codes.
     */
    @Override
    public int hashCode()
    {
        //Return the hash code for the current object values
        return Objects.hash(productCode, configuration, description, wworMaxMessageSize, mode4Supported, mode6Supported, mode7Supported, mode8Supported, remoteMcsSupported, hostCommissioningSupported, hostPassthroughSupported, publicKeyStorageLocationsSupported, moduleCodeAuthenticationSupported, accessCodeSupported, secondaryOpenSupported, timedAccessSupported, numberOfTimedAccessSlots, flashFlagLocation, firmwareImageType, hostVersioningSupported, accessLogFormat, timezoneMemorySize, advertisingRateUnits, burstAdvertisingRateSupported, lowPowerAdvertisingRateSupported, iBeaconSupported, tetheringSupported, oneWayRmsSupported, oneWayRmsEncryptionSupported, twoWayOrmsSupported, oplSupported);
    }

    //------------------------------
    //Classes
    //------------------------------
    static final JsonSerializer SERIALIZER = new JsonSerializer()
    {
        // Starts from a new instance, so reserved keeps its initializer value. Every other field
        // is overwritten from the JSON, which means a missing key yields whatever the JsonUtil
        // getter returns, not the class default.
        @Override
        DeviceCapabilities fromJson(JSONObject data)
        {
            //Return the deserialized capabilities
            //Params:
            //  data: The serialized JSON data
            DeviceCapabilities o = new DeviceCapabilities();
            // Parses the "ProductCode" string with radix 16 and fallback 0, which matches the hex
            // text that serialize writes. A missing key is read as an empty string and so gives
            // the fallback.
            o.productCode = NumberParser2.parseIntRadixOrDefault(JsonUtil.getString(data, "ProductCode", ""), 16, 0);
            o.configuration = JsonUtil.getInt(data, "Configuration");
            o.description = JsonUtil.getString(data, "Description");
            o.wworMaxMessageSize = JsonUtil.getInt(data, "WWORMaxMessageSize");
            o.firmwareChunkSize = JsonUtil.getInt(data, "FirmwareChunkSize");
            o.mode4Supported = JsonUtil.getBoolean(data, "Mode4Supported");
            o.mode6Supported = JsonUtil.getBoolean(data, "Mode6Supported");
            o.mode7Supported = JsonUtil.getBoolean(data, "Mode7Supported");
            o.mode8Supported = JsonUtil.getBoolean(data, "Mode8Supported");
            o.remoteMcsSupported = JsonUtil.getBoolean(data, "RemoteMcsSupported");
            o.hostCommissioningSupported = JsonUtil.getBoolean(data, "HostCommissioningSupported");
            o.hostPassthroughSupported = JsonUtil.getBoolean(data, "HostPassthroughSupported");
            o.publicKeyStorageLocationsSupported = JsonUtil.getBoolean(data, "PublicKeyStorageLocationsSupported");
            o.moduleCodeAuthenticationSupported = JsonUtil.getBoolean(data, "ModuleCodeAuthenticationSupported");
            o.accessCodeSupported = JsonUtil.getBoolean(data, "AccessCodeSupported");
            o.secondaryOpenSupported = JsonUtil.getBoolean(data, "SecondaryOpenSupported");
            o.timedAccessSupported = JsonUtil.getBoolean(data, "TimedAccessSupported");
            o.numberOfTimedAccessSlots = JsonUtil.getInt(data, "NumberOfTimedAccessSlots");
            // Read as an int and widened to the long field, matching the long value that serialize
            // puts under the same key.
            o.flashFlagLocation = JsonUtil.getInt(data, "FlashFlagLocation");
            // Converts the stored name back to its code. A name outside the known set, including
            // the "Unknown..." text from firmwareImageTypeName, becomes 0.
            o.firmwareImageType = DeviceCapabilities.firmwareImageTypeCode(JsonUtil.getString(data, "FirmwareImageTypeSupported"));
            o.hostVersioningSupported = JsonUtil.getBoolean(data, "HostVersioningSupported");
            // Any name other than "Linked List" becomes 0, so an unknown format code written
            // earlier is not kept.
            o.accessLogFormat = DeviceCapabilities.accessLogFormatCode(JsonUtil.getString(data, "AccessLogFormat"));
            o.timezoneMemorySize = JsonUtil.getInt(data, "TimezoneMemorySize");
            // Any name other than the two listed cases becomes 0, including "32 milliseconds"
            // itself, which is the name for code 0.
            o.advertisingRateUnits = DeviceCapabilities.advertisingRateUnitsCode(JsonUtil.getString(data, "AdvertisingRateUnits"));
            o.burstAdvertisingRateSupported = JsonUtil.getBoolean(data, "BurstAdvertisingRateSupported");
            o.lowPowerAdvertisingRateSupported = JsonUtil.getBoolean(data, "LowPowerAdvertisingRateSupported");
            o.iBeaconSupported = JsonUtil.getBoolean(data, "IBeaconSupported");
            o.tetheringSupported = JsonUtil.getBoolean(data, "TetheringSupported");
            o.oneWayRmsSupported = JsonUtil.getBoolean(data, "OneWayRmsSupported");
            o.oneWayRmsEncryptionSupported = JsonUtil.getBoolean(data, "OneWayRmsEncryptionSupported");
            o.twoWayOrmsSupported = JsonUtil.getBoolean(data, "TwoWayOrmsSupported");
            o.oplSupported = JsonUtil.getBoolean(data, "OplSupported");

            //Return the capabilities
            return o;
        }

        // Casts without a check, so passing any other type throws ClassCastException.
        @Override
        JSONObject toJson(Object obj)
        {
            //Serialize the object as capabilities
            return serialize((DeviceCapabilities) obj);
        }

        JSONObject serialize(DeviceCapabilities obj)
        {
            //Return the serialized JSON data
            //Params:
            //  obj: The object to be serialized
            JSONObject data = new JSONObject();
            // Written as hex padded to width 4, so the radix-16 parse in fromJson can read it
            // back.
            JsonUtil.put(data, "ProductCode", ArgumentValidator.toPaddedHex(obj.productCode, 4));
            JsonUtil.put(data, "Configuration", obj.configuration);
            JsonUtil.put(data, "Description", obj.description);
            JsonUtil.put(data, "WWORMaxMessageSize", obj.wworMaxMessageSize);
            JsonUtil.put(data, "FirmwareChunkSize", obj.firmwareChunkSize);
            JsonUtil.put(data, "Mode4Supported", obj.mode4Supported);
            JsonUtil.put(data, "Mode6Supported", obj.mode6Supported);
            JsonUtil.put(data, "Mode7Supported", obj.mode7Supported);
            JsonUtil.put(data, "Mode8Supported", obj.mode8Supported);
            JsonUtil.put(data, "RemoteMcsSupported", obj.remoteMcsSupported);
            JsonUtil.put(data, "HostCommissioningSupported", obj.hostCommissioningSupported);
            JsonUtil.put(data, "HostPassthroughSupported", obj.hostPassthroughSupported);
            JsonUtil.put(data, "PublicKeyStorageLocationsSupported", obj.publicKeyStorageLocationsSupported);
            JsonUtil.put(data, "ModuleCodeAuthenticationSupported", obj.moduleCodeAuthenticationSupported);
            JsonUtil.put(data, "AccessCodeSupported", obj.accessCodeSupported);
            JsonUtil.put(data, "SecondaryOpenSupported", obj.secondaryOpenSupported);
            JsonUtil.put(data, "TimedAccessSupported", obj.timedAccessSupported);
            JsonUtil.put(data, "NumberOfTimedAccessSlots", obj.numberOfTimedAccessSlots);
            JsonUtil.put(data, "FlashFlagLocation", obj.flashFlagLocation);
            // The three coded fields are written as names. fromJson must translate the same key
            // names back, so a change to a key or name string has to be made on both sides.
            JsonUtil.put(data, "FirmwareImageTypeSupported", DeviceCapabilities.firmwareImageTypeName(obj.firmwareImageType));
            JsonUtil.put(data, "HostVersioningSupported", obj.hostVersioningSupported);
            JsonUtil.put(data, "AccessLogFormat", DeviceCapabilities.accessLogFormatName(obj.accessLogFormat));
            JsonUtil.put(data, "TimezoneMemorySize", obj.timezoneMemorySize);
            JsonUtil.put(data, "AdvertisingRateUnits", DeviceCapabilities.advertisingRateUnitsName(obj.advertisingRateUnits));
            JsonUtil.put(data, "BurstAdvertisingRateSupported", obj.burstAdvertisingRateSupported);
            JsonUtil.put(data, "LowPowerAdvertisingRateSupported", obj.lowPowerAdvertisingRateSupported);
            JsonUtil.put(data, "IBeaconSupported", obj.iBeaconSupported);
            JsonUtil.put(data, "TetheringSupported", obj.tetheringSupported);
            JsonUtil.put(data, "OneWayRmsSupported", obj.oneWayRmsSupported);
            JsonUtil.put(data, "OneWayRmsEncryptionSupported", obj.oneWayRmsEncryptionSupported);
            JsonUtil.put(data, "TwoWayOrmsSupported", obj.twoWayOrmsSupported);
            JsonUtil.put(data, "OplSupported", obj.oplSupported);

            //Return the serialized capabilities
            return data;
        }
    };
    /**
     * Rebuilding from a parcel goes through the same serializer as writing, so the parcel holds
     * the serializer's form, and reserved is not carried across.
     */
    public static final Parcelable.Creator<DeviceCapabilities> CREATOR = new Parcelable.Creator<DeviceCapabilities>()
    {
        @Override
        public DeviceCapabilities createFromParcel(Parcel in)
        {
            // The cast assumes SERIALIZER.readFromParcel gives back a DeviceCapabilities for data
            // written by writeToParcel below.
            return (DeviceCapabilities) SERIALIZER.readFromParcel(in);
        }

        @Override
        public DeviceCapabilities[] newArray(int size)
        {
            return new DeviceCapabilities[size];
        }
    };

    @Override
    public int describeContents()
    {
        // Returns 0 because the parcel holds no file descriptors or other special objects.
        return 0;
    }

    /**
     * Must stay paired with CREATOR, which reads through the same serializer.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        //Write the object to a parcel
        SERIALIZER.writeToParcel(this, dest, flags);
    }

    //------------------------------
    //Factory Methods
    //------------------------------
    static DeviceCapabilities forProductCode(int productCode, int configuration)
    {
        //Return the feature capabilities specific to the product code
        //Params:
        //  productCode: The unique code for the related product
        //  configuration: The peripheral configuration bitmask
        DeviceCapabilities rval = null;
        // Product codes with no case leave rval null, and so does the SFFL factory for
        // configurations other than 2. Both cases reach the default profile below. For example,
        // (17233, 2) gives the DirectKey 3 profile with tethering on.
        switch (productCode)
        {
            case 17232:
                rval = invoyCapabilities(configuration);
                break;
            case 17233:
                rval = directKey3Capabilities(configuration);
                break;
            case 17248:
                rval = softBrokerCapabilities(configuration);
                break;
            case 17221:
                rval = sffl2Capabilities(configuration);
                break;
        }

        //Check for capabilities
        if (rval == null)
        {
            //Default to standard capabilities
            rval = defaultCapabilities();
        }

        //Return the capabilities
        return rval;
    }

    /**
     * Reads the product code and configuration fields straight from the session, so a null session
     * throws NullPointerException.
     */
    static DeviceCapabilities forSession(BrokerPeripheral session)
    {
        //Return the feature capabilities specific to the peripheral
        return forProductCode(session.productCode, session.configuration);
    }

    /**
     * Codes 0 and 2 have different names, even though advertisingRateUnitsCode maps only the name
     * for 2 back explicitly and sends everything else to 0.
     */
    static String advertisingRateUnitsName(int unitCode)
    {
        //Return the name of the advertising rate units from the specified code
        switch (unitCode)
        {
            case 0:
                return "32 milliseconds";
            case 1:
                return "625 microseconds";
            case 2:
                return "32 milliseconds, 20 minimum";
            default:
                return String.format(Locale.US, "Unknown Advertising Units - %d", unitCode);
        }
    }

    /**
     * A string switch on a null name throws NullPointerException. Any other name that is not
     * listed, including the "Unknown Advertising Units - n" text, returns 0.
     */
    static int advertisingRateUnitsCode(String name)
    {
        //Return the code for the advertising rate units from the specified name
        switch (name)
        {
            case "625 microseconds":
                return 1;
            case "32 milliseconds, 20 minimum":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Codes outside 0 and 1 produce "Unknown AccesLogFormat - n", which accessLogFormatCode maps
     * back to 0.
     */
    static String accessLogFormatName(int formatCode)
    {
        //Return the name of the access log format from the specified code
        switch (formatCode)
        {
            case 0:
                return "Indexed List";
            case 1:
                return "Linked List";
            default:
                return String.format(Locale.US, "Unknown AccesLogFormat - %d", formatCode);
        }
    }

    /**
     * Only "Linked List" gives 1. Everything else, including "Indexed List" and unknown text,
     * gives 0, and a null name throws NullPointerException.
     */
    static int accessLogFormatCode(String name)
    {
        //Return the code for the access log format from the specified name
        switch (name)
        {
            case "Linked List":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Only "Binary" gives 1. "S-Record", unknown text and any other string all give 0, and a null
     * name throws NullPointerException.
     */
    static int firmwareImageTypeCode(String name)
    {
        //Return the code for the firmware image type from the specified name
        switch (name)
        {
            case "Binary":
                return 1;
            default:
                return 0;
        }
    }
}
