package com.assaabloy.mobilekeys.api.secureelement;

/** What an uninstall that completes later needs: the server session and the acknowledgement to send. */
public class AsynchronousUninstallParameters {
    private final String sessionId;
    private final String acknowledgement;

    public AsynchronousUninstallParameters(String sessionId, String acknowledgement) {
        this.sessionId = sessionId;
        this.acknowledgement = acknowledgement;
    }

    public String sessionId() {
        return sessionId;
    }

    public String acknowledgement() {
        return acknowledgement;
    }
}
