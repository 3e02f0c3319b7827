package com.assaabloy.mobilekeys.endpointApi.dto;

/** Kinds of setup commands the server sends while an endpoint is set up. */
public enum SetupCommandType {
    PERSONALIZE,
    CDM,
    POLL,
    AKE
}
