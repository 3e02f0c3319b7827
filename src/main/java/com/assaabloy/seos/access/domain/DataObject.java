package com.assaabloy.seos.access.domain;

/** A Seos object whose value is kept as raw bytes. */
public class DataObject implements SeosObject {
    private final SeosTag tag;
    private final byte[] data;

    public DataObject(SeosTag tag, byte[] data) {
        this.tag = tag;
        this.data = data.clone();
    }

    @Override
    public SeosTag seosTag() {
        return tag;
    }

    @Override
    public byte[] seosData() {
        return data.clone();
    }
}
