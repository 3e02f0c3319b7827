/*
 * Implements Payload for a record with a numeric id, a two-part text key, header bytes and a data
 * payload. The header is the extra bytes, the footer is the data, and the body is the encoded id
 * followed by the key text in UTF-8. Arrays are cloned on the way in and out, so callers cannot
 * change the stored copies.
 */
package com.telmerex.mobile.sdk.records;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model2.Payload;

public class KeyedRecord implements Payload {

    /**
     * Identifier
     */
    private long id;

    /**
     * Payload data
     */
    private byte[] data;

    /**
     * First part of the text encoded into the body
     */
    private String keyPrefix;

    /**
     * Second part of the text encoded into the body
     */
    private String keySuffix;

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
            byte[] bytes1 = ErrorFactory.encodeLong(id);
            // The two key parts are joined before encoding, so ("ab", "cd") and ("a", "bcd") give
            // the same body.
            byte[] bytes2 = Codec.stringToBytes(this.keyPrefix
                    + this.keySuffix);
            byte[] result = new byte[bytes1.length + bytes2.length];

            System.arraycopy(bytes1, 0, result, 0,
                    bytes1.length);
            System.arraycopy(bytes2, 0, result, bytes1.length,
                    bytes2.length);

            return result;
        } catch (Exception ignored) {
        }

        // Any failure while encoding yields an empty body instead of an exception.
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
     * Label-only form: id 0, empty key parts and an empty header, so the body holds just the
     * encoded 0.
     */
    public KeyedRecord(String label, byte[] payload) {
        this.id = 0;
        this.data = payload.clone();
        this.keyPrefix = "";
        this.keySuffix = "";
        this.extra = new byte[] { };
        this.label = label;
    }

    public KeyedRecord(long id, byte[] payload, String keyPrefix, String keySuffix, byte[] header) {
        this.id = id;
        this.data = payload.clone();
        this.keyPrefix = keyPrefix;
        this.keySuffix = keySuffix;
        this.extra = header.clone();
        this.label = "";
    }
}
