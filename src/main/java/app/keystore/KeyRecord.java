/*
 * Pairs a key type with its data and serializes the pair as the type code, then a length, then the
 * data bytes.
 */
package app.keystore;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * Key with a type
 */
public class KeyRecord {

    private final KeyType type;
    private final byte [] data;

    public KeyRecord(KeyType type, byte [] data) {
        this.type = type;
        this.data = ArrayUtils.copy(data);
    }

    public static KeyRecord ofType(KeyType type) {
        // An empty record still encodes to the type code followed by a zero length.
        return new KeyRecord(type, new byte [] {});
    }

    public static KeyRecord withData(KeyType type, byte [] data) {
        return new KeyRecord(type, data);
    }

    @Override
    public String toString() {
        return type.name() + " " + HexUtils.toHex(data);
    }

    public byte [] getData() {
        return ArrayUtils.copy(data);
    }

    public int encodedLength() {
        // Builds the whole encoding just to measure it, so the count includes the code and length
        // bytes as well as the data.
        return encode().length;
    }

    public byte[] encode() {
        return new FluentOutputStream()
                .write(type.code())
                .writeLength(data.length)
                .write(data)
                .toByteArray();
    }

    public KeyType getType() {
        return type;
    }
}
