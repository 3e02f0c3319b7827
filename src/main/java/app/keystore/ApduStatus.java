package app.keystore;

/** Outcome of an APDU exchange. */
public interface ApduStatus {
    boolean isSuccess();
}
