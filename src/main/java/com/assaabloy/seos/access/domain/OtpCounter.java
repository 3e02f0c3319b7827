package com.assaabloy.seos.access.domain;

/** The one-time-password counter object (a big-endian number). */
public class OtpCounter extends DataObject {
    public OtpCounter(SeosTag tag, byte[] data) {
        super(tag, data);
    }

    public long counter() {
        long value = 0;
        for (byte b : seosData()) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
