package app.keystore;

/** The tag of a data object in a secure-messaging APDU. */
public interface KeyType {
    byte code();

    String name();
}
