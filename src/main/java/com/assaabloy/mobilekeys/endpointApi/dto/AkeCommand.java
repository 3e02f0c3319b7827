package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/** Authenticated key exchange: APDUs to run against the applet. */
public class AkeCommand extends SetupCommand {
    private List<String> commands;
    private boolean keepSession;

    public List<String> getCommands() {
        return commands;
    }

    public boolean isKeepSession() {
        return keepSession;
    }
}
