/*
 * Abstract base for converting T to and from JSON, with parcel and array helpers all routed
 * through one per-item conversion pair.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class JsonSerializer<T> {
    void writeToParcel(Object item, Parcel dest, int flags)
    {
        dest.writeString(toJsonObject((T) item).toString());
    }

    /**
     * Returns null when the parcel is null or JsonUtil.parseObject gives null for its string.
     */
    T readFromParcel(Parcel source)
    {
        if(source != null)
        {
            JSONObject jsonObject = JsonUtil.parseObject(source.readString());
            if(jsonObject != null)
            {
                return fromJsonObject(jsonObject);
            }
        }
        return null;
    }

    /**
     * toJsonObject and toJson call each other, as do fromJsonObject and fromJson, so a subclass
     * must override at least one method of each pair or a call recurses until StackOverflowError.
     */
    JSONObject toJsonObject(T item) { return toJson(item); }
    T fromJsonObject(JSONObject jsonObject) { return fromJson(jsonObject); }

    JSONObject toJson(T item) { return toJsonObject(item); }
    T fromJson(JSONObject jsonObject) { return fromJsonObject(jsonObject); }

    JSONArray toJsonArray(ArrayList<T> items)
    {
        JSONArray array = new JSONArray();
        for (T item : items) {
            array.put(toJsonObject(item));
        }
        return array;
    }

    /**
     * The first exception ends the loop and is swallowed, so items before the failing index are
     * kept and the result may be partial.
     */
    ArrayList<T> fromJsonArray(JSONArray array)
    {
        ArrayList<T> result = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject jsonObject = array.getJSONObject(i);
                if(jsonObject != null)
                {
                    result.add(fromJsonObject(jsonObject));
                }
            }
        } catch(Exception ignored)
        {
        }
        return result;
    }
}
