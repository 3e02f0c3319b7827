package app.keystore;

import java.util.ArrayList;
import java.util.List;

/** Splits messages into BLE frames of at most the negotiated length (20 bytes until the MTU is known). */
public class ChunkSplitter {
    public static final int DEFAULT_MAX_LENGTH = 20;
    private static final int ATT_HEADER = 3;

    private int maxLength = DEFAULT_MAX_LENGTH;

    // Takes the ATT MTU: a frame is three bytes shorter.
    public void setMaxLength(int mtu) {
        this.maxLength = Math.max(2, mtu - ATT_HEADER);
    }

    public ApduResponse fromBytes(byte[] frame) {
        return new ApduResponse(frame);
    }

    public List<ApduResponse> split(byte[] message) {
        List<ApduResponse> frames = new ArrayList<>();
        int chunk = maxLength - 1;
        int offset = 0;
        do {
            int end = Math.min(message.length, offset + chunk);
            byte[] frame = new byte[1 + end - offset];
            frame[0] = end < message.length ? ApduResponse.MORE : ApduResponse.LAST;
            System.arraycopy(message, offset, frame, 1, end - offset);
            frames.add(new ApduResponse(frame));
            offset = end;
        } while (offset < message.length);
        return frames;
    }

    /** The end-of-transmission frame of a status and its payload. */
    public ApduResponse endOfTransmission(ApduResponse2 status) {
        byte[] payload = status.getPayload() == null ? new byte[0] : status.getPayload();
        byte[] frame = new byte[1 + payload.length];
        frame[0] = status.getStatusCode();
        System.arraycopy(payload, 0, frame, 1, payload.length);
        return new ApduResponse(frame);
    }
}
