package app.keystore;

/** ISO 3309 CRC-16 checksum (X.25: reflected polynomial 0x8408, initial value and final xor 0xFFFF). */
public class ChannelA extends SecureChannel2 {
    private int crc = 0xFFFF;

    @Override
    public byte getStatus() {
        return DEFAULT_CODE;
    }

    // Sets the initial value from the first two bytes.
    @Override
    public void send(byte[] buffer, short offset, short length) throws ApduException {
        if (length != 2) {
            ApduException.throwStatus((short) 1);
        }
        crc = ArrayOps.getShort(buffer, offset) & 0xFFFF;
    }

    @Override
    public void write(byte[] buffer, short offset, short length) {
        for (int i = offset; i < offset + length; i++) {
            crc ^= buffer[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
    }

    @Override
    public short transceive(byte[] input, short inOffset, short inLength, byte[] output, short outOffset) {
        write(input, inOffset, inLength);
        short result = (short) (~crc);
        crc = 0xFFFF;
        ArrayOps.putShort(output, outOffset, result);
        return 2;
    }
}
