package app.keystore;

/** Operations on the GATT connection of a BLE component. */
public interface GattController {
    void disconnect();

    void close();

    void clearCache();

    void reset();

    void unregister();

    void refresh();
}
