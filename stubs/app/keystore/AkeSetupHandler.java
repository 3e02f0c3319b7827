package app.keystore;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Seos credential applet the SDK installs on its in-process card (the vendor's applet is not
 * available): it keeps the launch data, accepts SELECT and the file-system commands, keeps the data objects that
 * PUT DATA writes (the endpoint parameters, the Seos info, the key directory) in slot 0 of the file-system applet,
 * so they outlive the session, and answers GET DATA with them (9000 without data for an object not written; the
 * endpoint parameters start as "not personalized"). Any other instruction gets 6D00 (instruction not supported).
 */
public class AkeSetupHandler implements CardApplet {
    private static final int INS_SELECT = 0xA4;
    private static final int INS_GET_DATA = 0xCB;
    private static final int INS_PUT_DATA = 0xDB;
    private static final int INS_CLEAR_FILE_SYSTEM = 0xE0;
    private static final int INS_INITIALIZE_FILE_SYSTEM = 0xE2;
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] WRONG_DATA = {0x6A, (byte) 0x80};

    private final byte[] launchData;
    private final Map<Integer, byte[]> objects = new LinkedHashMap<>();
    private byte[] fileSystemKey;
    private AppletInstaller files;

    private AkeSetupHandler(byte[] launchData) {
        this.launchData = launchData;
        // the applet's own endpoint parameters: SHA-256, AES-128, 8 KiB of files, versions 1.0, not personalized
        objects.put(0xFF02, new byte[]{(byte) 0x80, 1, 0x07, (byte) 0x81, 1, 0x09, (byte) 0x82, 2, 0x20, 0x00,
                (byte) 0x83, 3, '1', '.', '0', (byte) 0x84, 3, '1', '.', '0', (byte) 0x85, 3, '1', '.', '0', (byte) 0x87, 1, 0x00});
    }

    public static AkeSetupHandler setup(byte[] bArray, short bOffset, byte bLength) {
        return new AkeSetupHandler(Arrays.copyOfRange(bArray, bOffset, bOffset + bLength));
    }

    /** Reads the objects kept in slot 0 of the file-system applet: tag (2 bytes), length (2 bytes), value; tag 0 ends. */
    public void mount(AppletInstaller fileSystem) {
        files = fileSystem;
        if (files == null || files.getSlotCount() == 0) {
            return;
        }
        byte[] slot = new byte[0x200];
        int length = files.readSlot((short) 0, (short) 0, slot);
        for (int i = 0; i + 4 <= length; ) {
            int tag = (slot[i] & 0xFF) << 8 | slot[i + 1] & 0xFF;
            int size = (slot[i + 2] & 0xFF) << 8 | slot[i + 3] & 0xFF;
            if (tag == 0 || i + 4 + size > length) {
                break;
            }
            objects.put(tag, Arrays.copyOfRange(slot, i + 4, i + 4 + size));
            i += 4 + size;
        }
    }

    private void store() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        objects.forEach((tag, value) -> {
            out.write(tag >> 8);
            out.write(tag);
            out.write(value.length >> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
        });
        if (files != null) {
            files.writeSlot(0, out.toByteArray());
        }
    }

    /** The tag number at the start of a BER-TLV (one byte, or more when the low five bits are all set) and where its length starts; null past the end. */
    private static int[] tagAt(byte[] data, int i) {
        if (i >= data.length) {
            return null;
        }
        int tag = data[i++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            int b;
            do {
                if (i >= data.length) {
                    return null;
                }
                b = data[i++] & 0xFF;
                tag = tag << 8 | b;
            } while ((b & 0x80) != 0);
        }
        return new int[]{tag, i};
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private byte[] getData(byte[] tagBytes) {
        int[] tag = tagAt(tagBytes, 0);
        byte[] value = tag == null ? null : objects.get(tag[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (value != null) {
            writeTlv(out, tag[0], value);
        }
        out.write(OK, 0, 2);
        return out.toByteArray();
    }

    /** Keeps each object of the command data (BER-TLV), replacing the one of the same tag. */
    private byte[] putData(byte[] data) {
        for (int i = 0; i < data.length; ) {
            int[] tag = tagAt(data, i);
            if (tag == null || tag[1] >= data.length) {
                return WRONG_DATA;
            }
            i = tag[1];
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count && i < data.length; k++) {
                    length = length << 8 | data[i++] & 0xFF;
                }
            }
            if (i + length > data.length) {
                return WRONG_DATA;
            }
            objects.put(tag[0], Arrays.copyOfRange(data, i, i + length));
            i += length;
        }
        store();
        return OK;
    }

    @Override
    public byte[] process(FrameParser command) {
        switch (command.ins()) {
            case INS_SELECT:
                return OK.clone();
            case INS_GET_DATA:
                return getData(command.data());
            case INS_PUT_DATA:
                return putData(command.data());
            case INS_CLEAR_FILE_SYSTEM:
                fileSystemKey = null;
                return OK.clone();
            case INS_INITIALIZE_FILE_SYSTEM:
                fileSystemKey = command.data();
                return OK.clone();
            default:
                return new byte[]{0x6D, 0x00};
        }
    }
}
