/*
 * Holds a parameter value that is meant to be exactly one of a string, a long or a base64 binary
 * string, filled from JSON.
 */
package com.telmerex.mobile.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamValue {


    private String stringValue;
    private Long longValue;
    private String base64BinaryValue;

    public void setBase64BinaryValue(String b64) {
        this.base64BinaryValue = b64;
    }

    public String getBase64BinaryValue() {
        return this.base64BinaryValue;
    }

    public Long getLongValue() {
        return this.longValue;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    /**
     * True only when exactly one of the three fields is non-null. Both none set and two or more
     * set give false.
     */
    public boolean hasSingleValue() {
        int counter = 0;

        if (this.longValue != null) {
            counter++;
        }

        if (this.stringValue != null) {
            counter++;
        }

        if (this.base64BinaryValue != null) {
            counter++;
        }

        return counter == 1;
    }

    public void setLongValue(Long value) { this.longValue = value;}

    public void setStringValue(String value) { this.stringValue = value; }

    /**
     * True when two or more fields are set. An instance with none set is not counted as multiple,
     * and fromJson depends on that.
     */
    private boolean hasMultipleValues() {
        int counter = 0;

        if (this.longValue != null) {
            counter++;
        }

        if (this.stringValue != null) {
            counter++;
        }

        if (this.base64BinaryValue != null) {
            counter++;
        }

        return counter > 1;
    }

    /**
     * Fills a ParamValue instance from JSON data
     *
     * @param jsonObject JSON data containing param values
     * @return Filled ParamValue instance
     * @throws JSONException when insufficient or invalid input is detected
     */
    public static ParamValue fromJson(JSONObject jsonObject) throws JSONException {
        ParamValue returnValue = new ParamValue();

        // Each key is read only if present, so an absent key leaves its field null. getLong throws
        // JSONException when the value cannot be read as a number.
        if (jsonObject.has("stringValue")) {
            returnValue.setStringValue(jsonObject.getString("stringValue"));
        }
        if (jsonObject.has("longValue")) {
            returnValue.setLongValue(jsonObject.getLong("longValue"));
        }
        if (jsonObject.has("base64BinaryValue")) {
            returnValue.setBase64BinaryValue(jsonObject.getString("base64BinaryValue"));
        }

        // Rejects input carrying two or more values, e.g. both stringValue and longValue. An
        // object with none passes and yields an all-null ParamValue, so callers must check
        // hasSingleValue themselves.
        if (returnValue.hasMultipleValues()) {
            throw new JSONException("Multiple values set!");
        }

        return returnValue;
    }
}
