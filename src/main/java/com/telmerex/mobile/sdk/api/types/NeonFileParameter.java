package com.telmerex.mobile.sdk.api.types;

/**
 * Key/value parameter handed to the backend with an add NeonFile request.
 */
public class NeonFileParameter {
    private final String mKey;
    private final String mValue;

    public NeonFileParameter(String key, String value) {
        this.mKey = key;
        this.mValue = value;
    }

    public String getKey() {
        return this.mKey;
    }

    public String getValue() {
        return this.mValue;
    }
}
