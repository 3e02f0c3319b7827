package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The time range.
 */
class TimeRange implements JsonSerializable, Parcelable
{
    /**
     * The constant names are the JSON keys ("startTime", "endTime"). Renaming one breaks reading
     * previously saved data.
     */
    private enum TimeRangeKey
    {
        startTime,
        endTime,
    }

    /**
     * The start time.
     */
    long startTime;

    /**
     * The end time.
     */
    long endTime;

    /**
     * Instantiates a new time range.
     */
    TimeRange()
    {

    }

    /**
     * Start the timer.
     */
    void start()
    {
        // Overrides any earlier start but leaves endTime as it was, so getDuration keeps using the
        // old end until stop runs again.
        markStart(true);
    }

    /**
     * Stop the timer.
     */
    void stop()
    {
        markEnd(true);
    }

    /**
     * Gets the elapsed time. Returns the time since start until end is called, or 0 if never started.
     *
     * @return the elapsed time
     */
    long getElapsed()
    {
        // Zero means a mark was never set. For example, started at 1000 and stopped at 1500 gives
        // 500; still running at 1800 gives 800.
        if (startTime != 0 && endTime != 0)//Finished or Aborted
            return endTime - startTime;
        else if (startTime != 0)
            return System.currentTimeMillis() - startTime;
        return 0;
    }

    /**
     * Mark start.
     *
     * @param override the override
     */
    void markStart(boolean override)
    {
        // Without override, the first start time is kept and later calls do nothing.
        if (startTime == 0 || override)
            startTime = System.currentTimeMillis();
    }

    /**
     * Gets the duration.
     *
     * @return the duration
     */
    long getDuration()
    {
        // Unlike getElapsed, returns 0 while the range is still open.
        if (startTime != 0 && endTime != 0)
            return endTime - startTime;
        return 0;
    }

    /**
     * Mark end.
     *
     * @param override the override
     */
    void markEnd(boolean override)
    {
        if (endTime == 0 || override)
            endTime = System.currentTimeMillis();
    }

    @Override
    public void fillFromJson(JSONObject json)
    {
        startTime = JsonUtil.getLong(json, TimeRangeKey.startTime.name());
        endTime = JsonUtil.getLong(json, TimeRangeKey.endTime.name());
    }

    @Override
    public JSONObject toJsonObject()
    {
        final JSONObject rval = new JSONObject();
        // Must write the same key names fillFromJson reads.
        JsonUtil.put(rval, TimeRangeKey.startTime, startTime);
        JsonUtil.put(rval, TimeRangeKey.endTime, endTime);
        return rval;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parcel carries the JSON form, so the write path and fillJsonFromParcel must stay
        // symmetric.
        writeJsonToParcel(dest, flags);
    }

    public static final Parcelable.Creator<TimeRange> CREATOR = new Parcelable.Creator<TimeRange>()
    {
        @Override
        public TimeRange createFromParcel(Parcel in)
        {
            return new TimeRange(in);
        }

        @Override
        public TimeRange[] newArray(int size)
        {
            return new TimeRange[size];
        }
    };

    private TimeRange(Parcel in)
    {
        fillJsonFromParcel(in);
    }
}
