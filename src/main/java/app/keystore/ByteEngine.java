package app.keystore;

/** Byte-array tools of the card (javacardx Util role). */
public interface ByteEngine {
}
