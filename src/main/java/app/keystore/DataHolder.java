package app.keystore;

/** Holds a block of bytes. */
public interface DataHolder {
    byte[] getData();
}
