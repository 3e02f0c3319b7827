package app.keystore;

/** The secure channel of a BLE reader session: a handshake, then encrypted frames. */
public interface SecureChannel5 {
    byte[] startHandshake();

    byte[] encrypt(byte[] frame);

    boolean isReady();

    boolean isClosed();

    void close();
}
