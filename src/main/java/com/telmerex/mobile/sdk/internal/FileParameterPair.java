package com.telmerex.mobile.sdk.internal;

public class FileParameterPair {
    private final String name;
    private final String value;

    public FileParameterPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
