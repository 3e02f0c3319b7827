/*
 * Carries one log record between Android components as a Parcelable. The public fields are filled
 * and read directly. writeToParcel writes all twelve fields in a fixed order, and the private
 * Parcel constructor reads them back in exactly that order.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a log entry as handled by the log services.
 */
public final class TRLogEntry implements Parcelable {

    /**
     * Builds entries only through the private Parcel constructor, which is the counterpart of
     * writeToParcel.
     */
    public static final Creator<TRLogEntry> CREATOR = new Creator<TRLogEntry>() {
        public TRLogEntry createFromParcel(Parcel parcel) { return new TRLogEntry(parcel);}
        public TRLogEntry[] newArray(int size) { return new TRLogEntry[size];}
    };

    public Long timestamp;
    public Long severity;
    public String app;
    public String category;
    public String action;
    public String logMessage;
    public Long keySerialNumber;
    public Long deviceSerialNumber;
    public String otherContext;
    public String machineName;
    public Long actionDuration;
    public String formattedLogLine;

    TRLogEntry() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel stores no field names, so this sequence of writeLong and writeString calls must
        // match the reads in the Parcel constructor one for one. Adding or moving a field means
        // changing both places at the same position.
        dest.writeLong(timestamp);
        dest.writeLong(severity);
        dest.writeString(app);
        dest.writeString(category);
        dest.writeString(action);
        dest.writeString(logMessage);
        dest.writeLong(keySerialNumber);
        dest.writeLong(deviceSerialNumber);
        dest.writeString(otherContext);
        dest.writeString(machineName);
        dest.writeLong(actionDuration);
        dest.writeString(formattedLogLine);
    }

    /**
     * The four Long fields are read as primitive longs and boxed on assignment.
     */
    private TRLogEntry(Parcel in) {
        this.timestamp = in.readLong();
        this.severity = in.readLong();
        this.app = in.readString();
        this.category = in.readString();
        this.action = in.readString();
        this.logMessage = in.readString();
        this.keySerialNumber = in.readLong();
        this.deviceSerialNumber = in.readLong();
        this.otherContext = in.readString();
        this.machineName = in.readString();
        this.actionDuration = in.readLong();
        this.formattedLogLine = in.readString();
    }
}
