/*
 * Holds one metadata value that is a string, a long or a Base64 string, with a type tag telling
 * which one is set. Instances come from a model ParamValue through fromData or from JSON through
 * fromJson, and toJson writes back the single field the tag names. The constructor first fills all
 * three fields with empty defaults, so fields that aren't the chosen kind hold "" or 0.
 */
package com.telmerex.mobile.sdk.file;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.model.ParamValue;

public final class MetaValue {
    private String stringValue;
    private Long longValue;
    private String base64Value;
    MetaValueType type;

    public String getBase64Value() {
        return base64Value;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public MetaValueType getType() {
        return type;
    }

    @Override
    public boolean equals(Object instance) {
        if (this == instance) {
            return true;
        }
        if (instance == null || MetaValue.class != instance.getClass()) {
            return false;
        }
        MetaValue other = (MetaValue) instance;

        // Compares the three stored values but not the type tag.
        if(this.stringValue.equals(other.stringValue) && this.longValue.equals(other.longValue) && this.base64Value.equals(other.base64Value)) {
            return true;
        } else {
            return false;
        }
    }

    private void clear() {
        this.stringValue = "";
        this.longValue = 0L;
        this.base64Value = "";
    }

    @Override
    public int hashCode() {
        int prime = 37;
        int result = (this.stringValue == null) ? 0 : this.stringValue.hashCode();
        result += 249470;

        // Each step is result plus 37 times result plus the next hash, that is 38 times result
        // plus it. With all defaults this gives 0 + 249470, then 38 * 249470 = 9479860, then 38 *
        // 9479860 = 360234680.
        result = result + (prime * result + ((this.longValue == null) ? 0 : this.longValue.hashCode()));
        result = result + (prime * result + ((this.base64Value == null) ? 0 : this.base64Value.hashCode()));

        return result;
    }

    /**
     * Checks string, then long, then Base64, and keeps only the first non-null one; a ParamValue
     * with none of them gives an emptyValue instance.
     */
    public static MetaValue fromData(ParamValue instance) {
        MetaValue value = new MetaValue();
        if (instance.getStringValue() != null) {
            value.stringValue = instance.getStringValue();
            value.type = MetaValueType.stringValue;
            return value;
        }
        if (instance.getLongValue() != null) {
            value.longValue = instance.getLongValue();
            value.type = MetaValueType.longValue;
            return value;
        }
        if (instance.getBase64BinaryValue() != null) {
            value.base64Value = instance.getBase64BinaryValue();
            value.type = MetaValueType.base64Value;
            return value;
        }
        value.type = MetaValueType.emptyValue;
        return value;
    }

    public static MetaValue fromJson(JSONObject json) throws JSONException {
        MetaValue instance = new MetaValue();
        // Every return below overwrites this tag, so fromJson itself never yields unknownValue.
        instance.type = MetaValueType.unknownValue;

        // Key order decides when several keys are present: stringValue beats longValue, which
        // beats base64BinaryValue.
        if (json.has("stringValue")) {
            instance.stringValue = json.getString("stringValue");
            instance.type = MetaValueType.stringValue;
            return instance;
        }
        if (json.has("longValue")) {
            instance.longValue = json.getLong("longValue");
            instance.type = MetaValueType.longValue;
            return instance;
        }
        if (json.has("base64BinaryValue")) {
            instance.base64Value = json.getString("base64BinaryValue");
            instance.type = MetaValueType.base64Value;
            return instance;
        }
        instance.type = MetaValueType.emptyValue;
        return instance;
    }

    public static JSONObject toJson(MetaValue instance) throws JSONException {
        JSONObject json = new JSONObject();
        // An emptyValue produces an empty object, and fromJson turns an empty object back into
        // emptyValue.
        switch (instance.type) {
            case unknownValue: throw new JSONException("Unknown meta value type");
            case stringValue: json.put("stringValue", instance.getStringValue()); break;
            case longValue: json.put("longValue", instance.getLongValue()); break;
            case base64Value: json.put("base64BinaryValue", instance.getBase64Value()); break;
            case emptyValue: break;
            default: break;
        }
        return json;
    }

    public MetaValue() {
        this.clear();
        this.type = MetaValueType.emptyValue;
    }
}
