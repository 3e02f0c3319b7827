/*
 * Holds the fields of one beacon reading and carries them between Android components as a
 * Parcelable. Fields are package-private and have only getters, so code in this package fills them
 * in after the no-argument constructor. writeToParcel and the private Parcel constructor work as a
 * pair: each handles the same fifteen fields in the same fixed order, so a written parcel reads
 * back into an equal object.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class holds the information associated with a particular beacon.
 */
public class TRBeacon implements Parcelable {

    int rssi;
    String platform;
    long systemCode;
    String mac;
    byte[] beaconData;
    long serialNumber;
    long timestamp;
    long id;
    boolean fullBeacon;
    boolean appBackgrounded;
    String frameworkVersion;
    String osVersion;
    String scanId;
    boolean phoneLocked;
    String capabilityBits;

    /**
     * Package-private, so new instances come only from this package or, through CREATOR, from a
     * Parcel.
     */
    TRBeacon() {
    }

    public byte[] getBeaconData() {
        return beaconData;
    }

    public String getCapabilityBits() {
        return capabilityBits;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public long getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public int getRssi() {
        return rssi;
    }

    public String getScanId() {
        return scanId;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public long getSystemCode() {
        return systemCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isAppBackgrounded() {
        return appBackgrounded;
    }

    public boolean isFullBeacon() {
        return fullBeacon;
    }

    public boolean isPhoneLocked() {
        return phoneLocked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly, because a Parcel stores no
        // field names; adding or moving a field on one side alone shifts every later read.
        dest.writeLong(id);
        dest.writeString(scanId);
        dest.writeString(mac);
        dest.writeInt(rssi);
        dest.writeByteArray(beaconData);
        dest.writeLong(serialNumber);
        dest.writeLong(systemCode);
        // Booleans are written as int 1 or 0, and the reader counts only 1 as true.
        dest.writeInt(fullBeacon ? 1 : 0);
        dest.writeLong(timestamp);
        dest.writeInt(appBackgrounded ? 1 : 0);
        dest.writeInt(phoneLocked ? 1 : 0);
        dest.writeString(frameworkVersion);
        dest.writeString(osVersion);
        dest.writeString(platform);
        dest.writeString(capabilityBits);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray returns an array of the given
     * size with every slot null.
     */
    public static final Parcelable.Creator<TRBeacon> CREATOR = new Parcelable.Creator<TRBeacon>() {
        public TRBeacon createFromParcel(Parcel in) {
            return new TRBeacon(in);
        }

        public TRBeacon[] newArray(int size) {
            return new TRBeacon[size];
        }
    };

    private TRBeacon(Parcel in) {
        id = in.readLong();
        scanId = in.readString();
        mac = in.readString();
        rssi = in.readInt();
        // Pairs with writeByteArray: a null array is read back as null, otherwise as a new array
        // of the written length.
        beaconData = in.createByteArray();
        serialNumber = in.readLong();
        systemCode = in.readLong();
        fullBeacon = in.readInt() == 1;
        timestamp = in.readLong();
        appBackgrounded = in.readInt() == 1;
        phoneLocked = in.readInt() == 1;
        frameworkVersion = in.readString();
        osVersion = in.readString();
        platform = in.readString();
        capabilityBits = in.readString();
    }
}
