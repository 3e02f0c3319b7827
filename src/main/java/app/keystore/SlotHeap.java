package app.keystore;

/** The slots of the file-system applet: the vault's keys and data. */
public interface SlotHeap {
    short getSlotCount();

    /** Copies slot {@code index} from {@code offset} into {@code dest}; returns the number of bytes copied. */
    short readSlot(short index, short offset, byte[] dest);
}
