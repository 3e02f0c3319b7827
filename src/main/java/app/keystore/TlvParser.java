package app.keystore;

import com.assaabloy.seos.access.domain.SeosTag;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A table of BER-TLV data objects (one- or two-byte tags, short and long lengths) by tag. */
public class TlvParser extends TagKeyTable {
    public static final SeosTag KEY_TAG = new SeosTag(0x81);
    public static final SeosTag ALT_KEY_TAG = new SeosTag(0x82);
    public static final SeosTag CHALLENGE_VERSION_TAG = new SeosTag(0x83);
    public static final SeosTag AUTH_TEMPLATE_TAG = new SeosTag(0x85);

    public TlvParser(SeosTag tag, byte[] value) {
        super(tag, value);
    }

    public TlvParser(List<Entry> entries) {
        super(entries);
    }

    public static TlvParser parse(byte[] data) {
        List<Entry> entries = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                tag = (tag << 8) | (data[i++] & 0xFF);
            }
            int length = data[i++] & 0xFF;
            if (length == 0x81) {
                length = data[i++] & 0xFF;
            } else if (length == 0x82) {
                length = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            } else if (length > 0x82) {
                throw new IllegalArgumentException("Unsupported TLV length form " + length);
            }
            if (i + length > data.length) {
                throw new IllegalArgumentException("TLV value runs past the data");
            }
            entries.add(new Entry(new SeosTag(tag), Arrays.copyOfRange(data, i, i + length)));
            i += length;
        }
        return new TlvParser(entries);
    }
}
