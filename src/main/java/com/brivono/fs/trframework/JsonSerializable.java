/*
 * Gives implementers default JSON hooks: writing a parcel stores toJsonObject as one string, and
 * reading parses it into fillFromJson. The defaults do nothing or return an empty object, and any
 * read or parse failure is silently ignored.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.util.JsonReader;

import org.json.JSONObject;

interface JsonSerializable {
    default void fillJsonFromParcel(Parcel source)
    {
        try
        {
            String data = source.readString();
            JSONObject jsonObject = new JSONObject(data);
            fillFromJson(jsonObject);
        } catch (Exception ignored) { }
    }

    default void fillFromJson(JSONObject jsonObject){ }

    default void fillFromJsonReader(JsonReader reader){ }

    default JSONObject toJsonObject(){ return new JSONObject(); }

    default void writeJsonToParcel(Parcel dest, int flags)
    {
        dest.writeString(toJsonObject().toString());
    }
}
