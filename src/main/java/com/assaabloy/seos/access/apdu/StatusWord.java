package com.assaabloy.seos.access.apdu;

/** The two status bytes (SW1 SW2) that end every APDU response. */
public final class StatusWord {
    public static final StatusWord NO_ERROR = new StatusWord(0x90, 0x00);
    public static final StatusWord BYTES_REMAINING = new StatusWord(0x61, 0x00);
    public static final StatusWord FILE_NOT_FOUND = new StatusWord(0x6A, 0x82);
    public static final StatusWord UNKNOWN = new StatusWord(0x6F, 0x00);

    private final int sw1;
    private final int sw2;

    private StatusWord(int sw1, int sw2) {
        this.sw1 = sw1 & 0xFF;
        this.sw2 = sw2 & 0xFF;
    }

    /** Reads the status word from the last two bytes of the given array. */
    public static StatusWord parse(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("A status word needs two bytes");
        }
        return new StatusWord(bytes[bytes.length - 2], bytes[bytes.length - 1]);
    }

    public int sw1() {
        return sw1;
    }

    public int sw2() {
        return sw2;
    }

    public byte[] toBytes() {
        return new byte[] {(byte) sw1, (byte) sw2};
    }

    public String toHexString() {
        return String.format("%02X%02X", sw1, sw2);
    }

    private String name() {
        if (equals(NO_ERROR)) {
            return "NO_ERROR";
        } else if (sw1 == 0x61) {
            return "BYTES_REMAINING";
        } else if (equals(FILE_NOT_FOUND)) {
            return "FILE_NOT_FOUND";
        }
        return "UNKNOWN";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StatusWord && ((StatusWord) o).sw1 == sw1 && ((StatusWord) o).sw2 == sw2;
    }

    @Override
    public int hashCode() {
        return (sw1 << 8) | sw2;
    }

    @Override
    public String toString() {
        return "StatusWord[" + name() + "]";
    }
}
