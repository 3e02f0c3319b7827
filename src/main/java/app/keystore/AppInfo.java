package app.keystore;

/** Watches network availability and tells a listener when the network comes back. */
public interface AppInfo {
    void attach(Listener listener);

    void detach();

    boolean isNetworkAvailable();

    // Analytics are sent only while the network is available.
    default boolean isEnabled() {
        return isNetworkAvailable();
    }
}
