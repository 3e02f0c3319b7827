package app.keystore;

/** A key object of the card (javacard Key role). */
public interface SlotCipherRef {
    boolean hasKey();

    byte getType();

    short getSize();
}
