package com.assaabloy.mobilekeys.endpointApi.dto;

/** Kinds of Seos commands; the order is the order of the server's codes. */
public enum SeosCommandType {
    INSTALL,
    UPDATE,
    UNINSTALL,
    POLL
}
