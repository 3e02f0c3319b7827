package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flashing progress for a component being flashed.
 * */
public final class TRFlashImageProgress implements Parcelable {

    /**
     * Indicates the states of the firmware flashing installation process.
     * */
    public enum State {
        /**
         * Flashing installation has not started yet.
         * */
        Pending,
        /**
         * Flashing installation is busy transmitting firmware to the device.
         * */
        Transmit,
        /**
         * Flashing installation is waiting for the device to reboot before proceeding to verification.
         * */
        WaitForReboot,
        /**
         * Flashing installation is verifying the installed firmware with the device.
         * */
        Verify,
        /**
         * Flashing verification is complete.
         * */
        Complete;

        /**
         * Linear scan over values(). Any ordinal out of range, including the -1 default used when
         * reading JSON, gives null rather than an exception.
         */
        static State fromOrdinal(int o) {
            for (State s: values()) {
                if (s.ordinal() == o) {
                    return s;
                }
            }

            return null;
        }
    }

    /**
     * Constant names are the JSON keys. Renaming or adding constants changes the serialized
     * format.
     */
    private enum JsonKey {
        image,
        state,
        transmitTimeMetric,
        rebootTimeMetric,
        verifyTimeMetric,
        totalTimeMetric,
        transmitProgress
    }

    TRFirmwareImage image;

    State state;

    final TimeRange transmitTime = new TimeRange();

    final TimeRange rebootTime = new TimeRange();

    final TimeRange verifyTime = new TimeRange();

    final TimeRange totalTime = new TimeRange();

    float transmitProgress;

    /**
     * Returns the image associated to the phase of the installation
     *
     * @return TRFirmwareImage
     * */
    public TRFirmwareImage getImage() {
        return image;
    }

    /**
     * Return the time it took to reboot the device to prepare for firmware verification.
     *
     * @return Reboot time
     * */
    public long getRebootTime() {
        return rebootTime.getElapsed();
    }

    /**
     * Return the current state of the current firmware installation phase.
     *
     * @return State
     * */
    public State getState() {
        return state;
    }

    /**
     * Return the total time it takes for the overall firmware installation to be completed.
     *
     * @return total time
     * */
    public long getTotalTime() {
        return totalTime.getElapsed();
    }

    /**
     * Return the current transmit progress for the transmission phase of the installation.
     *
     * @return float
     * */
    public float getTransmitProgress() {
        return transmitProgress;
    }

    /**
     * Return the time it takes for the firmware transmission phase to complete.
     *
     * @return time it takes for transmission
     * */
    public long getTransmitTime() {
        return transmitTime.getElapsed();
    }

    /**
     * Return the time it takes for the firmware verification phase to complete.
     *
     * @return Time it takes for firmware verification
     * */
    public long getVerifyTime() {
        return verifyTime.getElapsed();
    }

    /**
     * Leaves image and state null and progress 0. These are the values kept for fields absent from
     * the JSON being restored.
     */
    TRFlashImageProgress() {
    }

    /**
     * Only the four timers are touched; state, image and transmitProgress keep their values.
     */
    void reset() {
        transmitTime.markEnd(false);
        rebootTime.markEnd(false);
        verifyTime.markEnd(false);
        totalTime.markEnd(false);
    }

    JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        if (image != null) {
            JSONObject imageJson = TRFirmwareImage.serializer.toJson(image);
            JsonUtil.putValue(jsonObject, JsonKey.image, imageJson);
        }
        if (state != null) {
            // State is stored by ordinal. Reordering or inserting State constants changes what
            // stored and parcelled values mean.
            JsonUtil.putValue(jsonObject, JsonKey.state, Integer.valueOf(state.ordinal()));
        }
        JSONObject timeJson = transmitTime.toJsonObject();
        JsonUtil.putValue(jsonObject, JsonKey.transmitTimeMetric, timeJson);
        timeJson = rebootTime.toJsonObject();
        JsonUtil.putValue(jsonObject, JsonKey.rebootTimeMetric, timeJson);
        timeJson = verifyTime.toJsonObject();
        JsonUtil.putValue(jsonObject, JsonKey.verifyTimeMetric, timeJson);
        timeJson = totalTime.toJsonObject();
        JsonUtil.putValue(jsonObject, JsonKey.totalTimeMetric, timeJson);
        // Progress is always written, even when image or state are left out.
        JsonUtil.putValue(jsonObject, JsonKey.transmitProgress, Float.valueOf(transmitProgress));
        return jsonObject;
    }

    public static final Creator<TRFlashImageProgress> CREATOR = new Creator<TRFlashImageProgress>() {
        public TRFlashImageProgress createFromParcel(Parcel parcel) { return new TRFlashImageProgress(parcel);}
        public TRFlashImageProgress[] newArray(int size) { return new TRFlashImageProgress[size];}
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(toJsonObject().toString());
    }

    void restoreFromJson(JSONObject json) {
        // Cleared first so that JSON without an image clears any previous one instead of keeping
        // it.
        image = null;
        JSONObject obj = JsonUtil.optJsonObject(json, JsonKey.image.name());
        if (obj != null) {
            image = (TRFirmwareImage) TRFirmwareImage.serializer.fromJson(obj);
        }
        // A missing state key yields -1, which fromOrdinal maps to null.
        int n = JsonUtil.optInt(json, JsonKey.state.name(), -1);
        state = State.fromOrdinal(n);
        obj = JsonUtil.optJsonObject(json, JsonKey.transmitTimeMetric.name());
        transmitTime.fillFromJson(obj);
        obj = JsonUtil.optJsonObject(json, JsonKey.rebootTimeMetric.name());
        rebootTime.fillFromJson(obj);
        obj = JsonUtil.optJsonObject(json, JsonKey.verifyTimeMetric.name());
        verifyTime.fillFromJson(obj);
        obj = JsonUtil.optJsonObject(json, JsonKey.totalTimeMetric.name());
        totalTime.fillFromJson(obj);
        double val = JsonUtil.optDouble(json, JsonKey.transmitProgress.name());
        transmitProgress = (float)val;
    }

    TRFlashImageProgress(TRFirmwareImage image) {
        this.image = image;
        // Progress starts at 0 in the Pending state.
        state = State.Pending;
        transmitProgress = 0;
    }

    /**
     * If the string does not parse, every field keeps its default from field initialisation.
     */
    private TRFlashImageProgress(Parcel parcel) {
        String s = parcel.readString();
        JSONObject jsonObject = JsonUtil.parseObject(s);
        if(jsonObject != null) {
            restoreFromJson(jsonObject);
        }
    }

    /**
     * Never returns null: a missing key or unconvertible array gives an empty list. Elements are
     * TRFlashImageProgress despite the raw type.
     */
    static ArrayList parseList(JSONObject json, Object key) {
        ArrayList arr = new ArrayList();
        JSONArray array = JsonUtil.optJsonArray(json, key.toString());
        if (array != null) {
            ArrayList<JSONObject> objArray = JsonUtil.toJsonObjectList(array);
            if (objArray != null) {
                for (JSONObject obj: objArray) {
                    TRFlashImageProgress progress = new TRFlashImageProgress();
                    progress.restoreFromJson(obj);
                    arr.add(progress);
                }
            }
        }
        return arr;
    }
}
