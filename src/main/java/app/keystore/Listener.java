package app.keystore;

/**
 * Callback with a single onReady notification and no arguments.
 */
public interface Listener {
    void onReady();
}
