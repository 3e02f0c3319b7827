package app.keystore;

import java.util.Arrays;

/**
 * One frame of the BLE APDU transport: a header byte, then payload. Header 0x00 marks the last frame of a message,
 * {@link #MORE} a frame that more frames follow; 1 to 7 mark the end of the transmission with that status.
 */
public class ApduResponse implements ApduStatus {
    public static final byte LAST = 0x00;
    public static final byte MORE = 0x40;

    private final byte[] bytes;

    public ApduResponse(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public byte getHeader() {
        return bytes.length > 0 ? bytes[0] : ApduResponse2.STATUS_NONE;
    }

    public boolean isEot() {
        byte header = getHeader();
        return header >= ApduResponse2.STATUS_1 && header <= ApduResponse2.STATUS_7;
    }

    public boolean hasMore() {
        return getHeader() == MORE;
    }

    public byte[] getPayload() {
        return bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : new byte[0];
    }

    // An end of transmission with status 1, or a response whose status word is 9000.
    @Override
    public boolean isSuccess() {
        if (isEot()) {
            return getHeader() == ApduResponse2.STATUS_1;
        }
        byte[] payload = getPayload();
        int n = payload.length;
        return n >= 2 && payload[n - 2] == (byte) 0x90 && payload[n - 1] == 0x00;
    }
}
