package app.keystore;

/** A command APDU as the card receives it: CLA, INS, P1, P2 and the data. */
public class FrameParser {
    private final byte[] bytes;

    public FrameParser(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public int ins() {
        return bytes.length > 1 ? bytes[1] & 0xFF : -1;
    }

    /** The command data (Lc bytes after the header), empty if none. */
    public byte[] data() {
        if (bytes.length <= 5) {
            return new byte[0];
        }
        int lc = bytes[4] & 0xFF;
        int end = Math.min(bytes.length, 5 + lc);
        return java.util.Arrays.copyOfRange(bytes, 5, end);
    }
}
