package app.keystore;

/**
 * class defining abstract methods/event used for connections
 */
public interface ConnectionListener {
    void onConnecting(ConnectedDevice device);
    void onConnected(ConnectedDevice device);
    void onDisconnected(ConnectedDevice device);
}
