/*
 * Holds the version of one broker component: a component index, numeric major and minor parts, and
 * a free-text version string. Instances come from raw component bytes, from a firmware image
 * record, or from JSON through the shared codec, which also carries them across Parcels.
 * ComponentType lookups on the index supply the short and friendly names. isNewerThan orders
 * versions by the numeric parts alone.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Contains version information for a broker component (such as hardware, or firmware)
 */
public class TRComponentVersion implements Parcelable {

    /**
     * Maps the four fields to the keys major, minor, version and component. CREATOR and
     * writeToParcel both delegate to this codec, so its read and write sides must keep the same
     * keys.
     */
    final static JsonSerializer<TRComponentVersion> codec = new JsonSerializer() {
        @Override
        TRComponentVersion fromJson(JSONObject jsonObject) {
            TRComponentVersion componentVersion = new TRComponentVersion();
            componentVersion.major = JsonUtil.getInt(jsonObject, "major");
            componentVersion.minor = JsonUtil.getInt(jsonObject, "minor");
            componentVersion.version = JsonUtil.getString(jsonObject, "version");
            componentVersion.componentIndex = JsonUtil.getInt(jsonObject, "component");
            return componentVersion;
        }

        @Override
        JSONObject toJson(Object obj) {
            // Casts and forwards to the typed overload, so any other argument type throws
            // ClassCastException.
            return toJson((TRComponentVersion)obj);
        }

        JSONObject toJson(TRComponentVersion input) {
            JSONObject retVal = new JSONObject();
            JsonUtil.put(retVal,"major", input.getMajor());
            JsonUtil.put(retVal,"minor", input.getMinor());
            JsonUtil.put(retVal,"version", input.getVersion());
            JsonUtil.put(retVal,"component", input.getComponentIndex());
            return retVal;
        }
    };

    public static final Parcelable.Creator<TRComponentVersion> CREATOR
            = new Parcelable.Creator<TRComponentVersion>() {
        public TRComponentVersion createFromParcel(Parcel in) {
            return codec.readFromParcel(in);
        }

        public TRComponentVersion[] newArray(int size) {
            return new TRComponentVersion[size];
        }
    };

    private int major;
    private int minor;
    private String version = "";
    private int componentIndex;

    /**
     * In data, byte 0 is major, byte 1 is minor, and every byte from offset 2 on is the version
     * text, so a five-byte array yields a three-byte string. A null array, or one shorter than
     * three bytes, sets only the index and keeps major and minor at 0 and version empty.
     */
    TRComponentVersion(int index, byte[] data) {
        componentIndex = index;
        if (null != data) {
            if (data.length >= 3) {
                major = ByteUtil.readUnsignedByte(data, 0);
                minor = ByteUtil.readUnsignedByte(data, 1);
                version = ByteUtil.readString(data, 2, data.length - 2);
            }
        }
    }

    String getDisplayName() {
        // Joins the short code and the dotted version: a short code X with major 2 and minor 5
        // gives X: 2.5, and an index with no ComponentType gives : 2.5.
        return String.format(Locale.US, "%s: %s", getShortName(), getFormattedVersion());
    }

    /**
     * Gets an integer value indicating which component this corresponds to.
     *
     * @return the component index.
     */
    public int getComponentIndex() {
        return componentIndex;
    }

    public String getFormattedVersion() {
        return String.format(Locale.US, "%d.%d", major, minor);
    }

    public String getFriendlyName() {
        // An index that ComponentType does not recognise yields an empty string instead of null.
        ComponentType type = ComponentType.fromValue(componentIndex);
        return type != null ? type.getDisplayName() : "";
    }

    /**
     * Gets the major version number.
     *
     * @return the major version number
     */
    public int getMajor() {
        return major;
    }

    /**
     * Gets the minor version number.
     *
     * @return the minor version number
     */
    public int getMinor() {
        return minor;
    }

    public String getShortName() {
        ComponentType type = ComponentType.fromValue(componentIndex);
        return type != null ? type.getShortCode() : "";
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        codec.writeToParcel(this, dest, flags);
    }

    /**
     * Major decides first and minor only breaks a major tie, while the version text is ignored. So
     * 2.0 is newer than 1.9, but 1.5 is not newer than 1.5 or 1.6.
     */
    boolean isNewerThan(TRComponentVersion otherComponentVersion) {
        if (major > otherComponentVersion.major) {
            return true;
        } else {
            return major == otherComponentVersion.major && minor > otherComponentVersion.minor;
        }
    }

    void set(int componentIndex, int major, int minor) {
        this.componentIndex = componentIndex;
        this.major = major;
        this.minor = minor;
        // Clears the text so that a string from an earlier value does not stay paired with the new
        // numbers.
        version = "";
    }

    //region Helpers
    TRComponentVersion(FirmwareImage imageRecord) {
        componentIndex = imageRecord.getFirmwareComponent();
        major = imageRecord.getVersionMajor();
        minor = imageRecord.getVersionMinor();
        version = imageRecord.getVersion();
    }

    TRComponentVersion() {
    }
    //endregion Helpers
}
