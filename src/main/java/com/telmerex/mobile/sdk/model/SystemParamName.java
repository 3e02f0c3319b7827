/*
 * Names the recognised system parameters. SystemParam resolves them with valueOf, so JSON names
 * must match the constant names exactly, case included.
 */
package com.telmerex.mobile.sdk.model;

public enum SystemParamName {
    displayName("displayName"),
    icon("icon"),
    description("description"),
    vcp("vcp"),
    rfInterfaceBleEnabled("rfInterfaceBleEnabled"),
    rfInterfaceHceEnabled("rfInterfaceHceEnabled");

    private final String value;

    SystemParamName(String value) { this.value = value; }
}
