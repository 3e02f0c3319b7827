package app.keystore;

/** A BLE exchange step that timed out or failed; fatal ones end the session. */
public class ChunkException extends RuntimeException {
    private final boolean fatal;

    public ChunkException(String message, boolean fatal) {
        super(message);
        this.fatal = fatal;
    }

    public boolean isFatal() {
        return fatal;
    }
}
