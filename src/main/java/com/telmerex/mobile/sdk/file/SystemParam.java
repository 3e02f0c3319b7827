/*
 * Lists the built-in parameter names. Each label equals its constant's name, so toString,
 * getParamName and name() give the same text, and valueOf accepts what toString prints, as
 * ParamName.fromJson relies on.
 */
package com.telmerex.mobile.sdk.file;

public enum SystemParam {
    unknown("unknown"),
    displayName("displayName"),
    icon("icon"),
    description("description"),
    vcp("vcp"),
    rfInterfaceBleEnabled("rfInterfaceBleEnabled"),
    rfInterfaceHceEnabled("rfInterfaceHceEnabled");

    private String paramName;

    private SystemParam(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return this.paramName;
    }

    @Override
    public String toString() {
        return this.paramName;
    }
}
