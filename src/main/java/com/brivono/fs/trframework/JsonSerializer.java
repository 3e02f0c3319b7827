package com.brivono.fs.trframework;

import android.os.Parcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class JsonSerializer {
    void writeToParcel(Object item, Parcel dest, int flags)
    {
        dest.writeString(toJsonObject(item).toString());
    }

    Object readFromParcel(Parcel source)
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

    abstract JSONObject toJsonObject(Object item);
    abstract Object fromJsonObject(JSONObject jsonObject);

    JSONArray toJsonArray(ArrayList items)
    {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(toJsonObject(item));
        }
        return array;
    }

    ArrayList fromJsonArray(JSONArray array)
    {
        ArrayList result = new ArrayList();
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
