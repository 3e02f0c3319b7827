package com.assaabloy.seos.access.domain;

/** What the applet answered to the selection that opened a session. */
public class SelectionResult {
    private final byte[] response;

    public SelectionResult(byte[] response) {
        this.response = response == null ? new byte[0] : response.clone();
    }

    public byte[] response() {
        return response.clone();
    }
}
