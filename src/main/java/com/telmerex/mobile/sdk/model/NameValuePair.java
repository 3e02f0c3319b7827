package com.telmerex.mobile.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NameValuePair {

    private String name;
    private String value;

    /**
     * Creates a name value pair for JSON serialization.
     *
     * @param name  the name
     * @param value the value
     */
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Creates a JSON Object from the instance.
     *
     * @return the created JSON Object
     * @throws JSONException when an internal error occurs
     */
    public JSONObject toJson() throws JSONException {
        // Serializes as {"name": ..., "value": ...}. A null field drops its key, because
        // JSONObject.put removes a key for a null value.
        JSONObject instance = new JSONObject();

        instance.put("name", name);
        instance.put("value", value);

        return instance;
    }
}
