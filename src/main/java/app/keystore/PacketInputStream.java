package app.keystore;

import java.io.ByteArrayInputStream;

/**
 * class to read byte array
 */
public class PacketInputStream extends ByteArrayInputStream {

    // input stream of packet
    public PacketInputStream(byte[] data) {
        super(data);
    }

    // reads one length-prefixed object: length byte, type byte, then length - 1 data bytes
    public SessionPayload readObject() {
        int length = read();
        if (length <= 0) {
            return null;
        }

        byte type = (byte) read();
        int size = length - 1;
        byte[] data = new byte[size];

        if (read(data, 0, size) < size) {
            return null;
        }

        return new SessionPayload(type, data);
    }
}
