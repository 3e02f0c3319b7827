/*
 * Tag and value pair produced by TlvStream while parsing; the value is copied on construction and
 * again on each getValue call, so callers cannot change the stored bytes.
 */
package com.telmerex.mobile.sdk.manager;

public class TlvRecord {

    private int tag;
    private byte[] value;

    public TlvRecord(int type, byte[] data) {
        this.tag = type;
        this.value = new byte[data.length];
        byte[] bytes = new byte[(this.value.length + 2)];
        System.arraycopy(data, 0, this.value, 0, data.length);
        bytes[0] = (byte) (this.tag & 255);
        bytes[1] = (byte) (this.value.length & 255);
        System.arraycopy(data, 0, bytes, 2, data.length);
    }

    public int getTag() {
        return this.tag;
    }

    public byte[] getValue() {
        return (byte[]) this.value.clone();
    }

    /**
     * Length of the value alone, not counting the tag and length bytes.
     */
    public int getLength() {
        return this.value.length;
    }
}
