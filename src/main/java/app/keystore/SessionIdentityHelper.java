package app.keystore;

/** Builds the resource paths of a server command session from its identifiers. */
public final class SessionIdentityHelper {
    private SessionIdentityHelper() {
    }

    public static String getToken(String sessionId, String sessionKey) {
        return sessionId + "/" + sessionKey;
    }

    public static String deriveSessionIdentity(String sessionId, String sessionKey, String commandId) {
        return getToken(sessionId, sessionKey) + "/" + commandId;
    }
}
