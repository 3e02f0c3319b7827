/*
 * Implements Payload for a record with an id, header bytes, a data payload and a label; the body
 * is only the encoded id. Arrays are cloned on input and output, so the stored copies stay
 * independent of the caller's.
 */
package com.telmerex.mobile.sdk.records;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model2.Payload;

public class TaggedRecord implements Payload {

    /**
     * Identifier
     */
    private long id;

    /**
     * Payload data
     */
    private byte[] data;

    /**
     * Extra data in the header
     */
    private byte[] extra;

    /**
     * The label
     */
    private String label;

    @Override
    public void setPayload(byte[] data) {
        this.data = data.clone();
    }

    @Override
    public long getCounter() {
        return id;
    }

    @Override
    public byte[] getHeader() {
        return extra.clone();
    }

    @Override
    public byte[] getBody() {
        try {
            return ErrorFactory.encodeLong(this.id);
        } catch (Exception ignored) {
        }

        // Fallback when encoding throws, giving an empty body instead of an exception.
        return new byte[0];
    }

    @Override
    public byte[] getFooter() {
        return data.clone();
    }

    @Override
    public String getName() {
        return label;
    }

    /**
     * The label form sets id 0 and an empty header, while the id form below leaves the label
     * empty.
     */
    public TaggedRecord(String label, byte[] payload) {
        this.id = 0;
        this.data = payload.clone();
        this.extra = new byte[] { };
        this.label = label;
    }

    public TaggedRecord(long id, byte[] payload, byte[] header) {
        this.id = id;
        this.data = payload.clone();
        this.extra = header.clone();
        this.label = "";
    }
}
