package com.assaabloy.seos.access.domain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The endpoint parameters object: nested TLVs holding the applet's algorithms, sizes,
 * versions, the user name and whether the endpoint is personalized.
 */
public class EndpointParameters extends DataObject {
    public static final SeosTag HASH_ALGORITHM = new SeosTag(0x80);
    public static final SeosTag ENCRYPTION_ALGORITHM = new SeosTag(0x81);
    public static final SeosTag FILE_SYSTEM_SIZE = new SeosTag(0x82);
    public static final SeosTag APP_VERSION = new SeosTag(0x83);
    public static final SeosTag TOOLS_VERSION = new SeosTag(0x84);
    public static final SeosTag FILE_SYSTEM_VERSION = new SeosTag(0x85);
    public static final SeosTag USERNAME = new SeosTag(0x86);
    public static final SeosTag PERSONALIZED = new SeosTag(0x87);

    private final Map<SeosTag, byte[]> fields = new HashMap<>();

    public EndpointParameters(SeosTag tag, byte[] data) throws IOException {
        super(tag, data);
        SeosInputStream in = new SeosInputStream(data);
        for (SeosObject o = in.readObject(); o != null; o = in.readObject()) {
            fields.put(o.seosTag(), o.seosData());
        }
    }

    public byte[] field(SeosTag tag) {
        byte[] value = fields.get(tag);
        return value == null ? null : value.clone();
    }

    public String text(SeosTag tag) {
        byte[] value = fields.get(tag);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public long number(SeosTag tag) {
        long n = 0;
        byte[] value = fields.get(tag);
        if (value != null) {
            for (byte b : value) {
                n = (n << 8) | (b & 0xFF);
            }
        }
        return n;
    }
}
