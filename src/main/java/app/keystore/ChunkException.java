package app.keystore;

/** A BLE exchange step that timed out or failed; fatal ones end the session. */
public class ChunkException extends RuntimeException {
    public ChunkException(String message, boolean fatal) {
        super(message);
    }
}
