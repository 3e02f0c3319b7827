package app.keystore;

/** State of an EC public key. */
public interface KeyStateHolder {
}
