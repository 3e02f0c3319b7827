package com.assaabloy.mobilekeys.endpointApi.dto;

/** Result of a command, reported back to the server. */
public enum CommandStatus {
    OK,
    FAILED
}
