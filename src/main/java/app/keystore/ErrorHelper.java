package app.keystore;

/** Raises the card's system exception for an illegal value (SystemException role). */
public final class ErrorHelper {
    private ErrorHelper() {
    }

    public static void reportError(short reason) {
        throw new StatusException(reason);
    }
}
