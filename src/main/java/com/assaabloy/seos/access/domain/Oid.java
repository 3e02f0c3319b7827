package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/** An object identifier (tag 06) naming an application data file of the Seos applet. */
public class Oid implements SeosObject {
    public static final SeosTag TAG = new SeosTag(0x06);

    private final byte[] value;

    public Oid(byte[] value) {
        this.value = value.clone();
    }

    @Override
    public SeosTag seosTag() {
        return TAG;
    }

    @Override
    public byte[] seosData() {
        return value.clone();
    }

    /** The DER encoding: tag 06, length, value. */
    public byte[] tlvEncode() {
        return new FluentOutputStream().write(0x06).writeLength(value.length).write(value).toByteArray();
    }
}
