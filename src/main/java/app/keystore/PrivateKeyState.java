package app.keystore;

/** State of an EC private key. */
public interface PrivateKeyState {
}
