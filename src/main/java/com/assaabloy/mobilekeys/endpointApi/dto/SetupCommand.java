package com.assaabloy.mobilekeys.endpointApi.dto;

/** A setup command sent by the server (JSON). */
public class SetupCommand {
    private String commandId;
    private SetupCommandType commandType;

    public String getCommandId() {
        return commandId;
    }

    public SetupCommandType getCommandType() {
        return commandType;
    }
}
