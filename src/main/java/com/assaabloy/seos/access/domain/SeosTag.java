package com.assaabloy.seos.access.domain;

/** A BER-TLV tag number (one or two bytes). */
public final class SeosTag {
    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    public int tag() {
        return tag;
    }

    /** The tag as it stands in a TLV: one byte, or two when the number does not fit in one. */
    public byte[] toBytes() {
        return tag > 0xFF ? new byte[] {(byte) (tag >> 8), (byte) tag} : new byte[] {(byte) tag};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeosTag && ((SeosTag) o).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        return String.format("SeosTag[%X]", tag);
    }
}
