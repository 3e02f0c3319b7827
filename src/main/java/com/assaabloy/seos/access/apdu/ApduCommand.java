package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * An ISO 7816-4 command APDU: the four header bytes CLA INS P1 P2, optional data and
 * optional expected length (Le), in short or extended length form.
 */
public class ApduCommand {
    private static final int CLA_SECURE_MESSAGING = 0x0C;
    private static final int CLA_CHAINING = 0x10;

    private final byte[] header;
    private final byte[] data;
    private final Integer le;

    public ApduCommand(byte[] header, byte[] data, Integer le) {
        if (header == null || header.length != 4) {
            throw new IllegalArgumentException("An APDU header has four bytes");
        }
        this.header = header.clone();
        this.data = data == null ? new byte[0] : data.clone();
        this.le = le;
    }

    public static ApduCommand parseHexString(String hex) {
        return parse(HexUtils.toBytes(hex));
    }

    public static ApduCommand parse(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("An APDU has at least four bytes");
        }
        byte[] header = Arrays.copyOf(apdu, 4);
        int rest = apdu.length - 4;
        if (rest == 0) {
            return new ApduCommand(header, null, null);
        }
        int b0 = apdu[4] & 0xFF;
        if (rest == 1) {
            return new ApduCommand(header, null, b0 == 0 ? 256 : b0);
        }
        if (b0 != 0) {
            // short form: Lc data [Le]
            int lc = b0;
            if (rest == 1 + lc) {
                return new ApduCommand(header, Arrays.copyOfRange(apdu, 5, 5 + lc), null);
            }
            if (rest == 2 + lc) {
                int le = apdu[5 + lc] & 0xFF;
                return new ApduCommand(header, Arrays.copyOfRange(apdu, 5, 5 + lc), le == 0 ? 256 : le);
            }
            throw new IllegalArgumentException("Invalid APDU length " + apdu.length);
        }
        // extended form: 00 then two length bytes
        if (rest == 3) {
            int le = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            return new ApduCommand(header, null, le == 0 ? 65536 : le);
        }
        int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
        if (rest == 3 + lc) {
            return new ApduCommand(header, Arrays.copyOfRange(apdu, 7, 7 + lc), null);
        }
        if (rest == 5 + lc) {
            int le = ((apdu[7 + lc] & 0xFF) << 8) | (apdu[8 + lc] & 0xFF);
            return new ApduCommand(header, Arrays.copyOfRange(apdu, 7, 7 + lc), le == 0 ? 65536 : le);
        }
        throw new IllegalArgumentException("Invalid APDU length " + apdu.length);
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, 4);
        boolean extended = data.length > 255 || (le != null && le > 256);
        if (data.length > 0) {
            if (extended) {
                out.write(0);
                out.write(data.length >> 8);
            }
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le != null) {
            if (extended) {
                if (data.length == 0) {
                    out.write(0);
                }
                int value = le == 65536 ? 0 : le;
                out.write(value >> 8);
                out.write(value);
            } else {
                out.write(le == 256 ? 0 : le);
            }
        }
        return out.toByteArray();
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    public byte[] getHeader() {
        return header.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    public Integer getLe() {
        return le;
    }

    public boolean usesSecureMessaging() {
        return (header[0] & CLA_SECURE_MESSAGING) == CLA_SECURE_MESSAGING;
    }

    public boolean isChained() {
        return (header[0] & CLA_CHAINING) != 0;
    }

    public boolean isSelectAid() {
        return header[1] == (byte) 0xA4 && header[2] == 0x04;
    }

    /** The same command without data or Le, its class byte marked for secure messaging and chaining as asked. */
    public ApduCommand copyWithoutData(boolean secureMessaging, boolean chained) {
        byte[] copy = header.clone();
        copy[0] = (byte) (secureMessaging ? copy[0] | CLA_SECURE_MESSAGING : copy[0] & ~CLA_SECURE_MESSAGING);
        copy[0] = (byte) (chained ? copy[0] | CLA_CHAINING : copy[0] & ~CLA_CHAINING);
        return new ApduCommand(copy, null, null);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
