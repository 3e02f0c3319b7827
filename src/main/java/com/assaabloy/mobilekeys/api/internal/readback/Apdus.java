package com.assaabloy.mobilekeys.api.internal.readback;

import java.util.List;

/** Readback request/response body: the server session and the APDUs (hex). */
public class Apdus {
    private String sessionId;
    private List<String> readbackApdus;

    public Apdus(String sessionId, List<String> readbackApdus) {
        this.sessionId = sessionId;
        this.readbackApdus = readbackApdus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<String> getReadbackApdus() {
        return readbackApdus;
    }
}
