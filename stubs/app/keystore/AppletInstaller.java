package app.keystore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the vendor's file-system applet on the SDK's in-process card: keeps the vault record in slots
 * (slot 0 the Seos applet's objects; the vault's keys are the slots it read back) that the SDK reads back when the connection closes.
 */
public class AppletInstaller implements CardApplet, SlotHeap {
    private final byte[] installKey;
    private final List<byte[]> slots = new ArrayList<>();

    private AppletInstaller(byte[] installKey) {
        this.installKey = installKey;
    }

    public static AppletInstaller install(byte[] bArray, short bOffset, byte bLength) {
        return new AppletInstaller(Arrays.copyOfRange(bArray, bOffset, bOffset + bLength));
    }

    public void install(ApduDataHolder initialData, AbstractKeyedCipher keyProvider) {
        slots.clear();
        if (initialData.hasKeys()) { // the slots as the SDK read them back and stored them as the vault's keys
            for (byte[] key : initialData.getKeys()) {
                slots.add(key.clone());
            }
        } else {
            slots.add(initialData.hasData() ? initialData.getData() : new byte[0]);
        }
    }

    /** Replaces a slot's contents (the Seos applet keeps its objects in slot 0). */
    public void writeSlot(int index, byte[] data) {
        while (slots.size() <= index) {
            slots.add(new byte[0]);
        }
        slots.set(index, data.clone());
    }

    @Override
    public short getSlotCount() {
        return (short) slots.size();
    }

    @Override
    public short readSlot(short index, short offset, byte[] dest) {
        byte[] slot = slots.get(index);
        int length = Math.max(0, Math.min(slot.length - offset, dest.length));
        System.arraycopy(slot, offset, dest, 0, length);
        return (short) length;
    }

    @Override
    public byte[] process(FrameParser command) {
        return new byte[]{0x6D, 0x00};
    }
}
