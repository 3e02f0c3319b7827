package app.keystore;

import java.util.zip.CRC32;

/** ISO 3309 CRC-32 checksum. */
public class ChannelB extends SecureChannel2 {
    private CRC32 crc = new CRC32();

    @Override
    public byte getStatus() {
        return SUCCESS_CODE;
    }

    // The JDK's CRC-32 always starts from its standard initial value.
    @Override
    public void send(byte[] buffer, short offset, short length) throws ApduException {
        if (length != 4) {
            ApduException.throwStatus((short) 1);
        }
        crc.reset();
    }

    @Override
    public void write(byte[] buffer, short offset, short length) {
        crc.update(buffer, offset, length);
    }

    @Override
    public short transceive(byte[] input, short inOffset, short inLength, byte[] output, short outOffset) {
        write(input, inOffset, inLength);
        long value = crc.getValue();
        crc.reset();
        for (int i = 0; i < 4; i++) {
            output[outOffset + i] = (byte) (value >>> (24 - 8 * i));
        }
        return 4;
    }
}
