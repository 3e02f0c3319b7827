/*
 * Implements Payload for a record whose body is the encoded serial followed by the encoded
 * timestamp. The key is the header and the payload is the footer. Arrays are cloned on input and
 * output, and the name is always empty.
 */
package com.telmerex.mobile.sdk.records;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model2.Payload;

public class SerialRecord implements Payload {

    /**
     * Identifier
     */
    private long serial;

    /**
     * Payload data
     */
    private byte[] payload;

    /**
     * Header data
     */
    private byte[] key;

    /**
     * Timestamp
     */
    private long timestamp;

    @Override
    public void setPayload(byte[] data) {
        // Replaces the footer; a null argument throws NullPointerException from clone.
        this.payload = data.clone();
    }

    @Override
    public long getCounter() {
        return serial;
    }

    @Override
    public byte[] getHeader() {
        return key.clone();
    }

    @Override
    public byte[] getBody() {
        try {
            byte[] bytes1 = ErrorFactory.encodeLong(this.serial);
            byte[] bytes2 = ErrorFactory.encodeLong(this.timestamp);
            byte[] result = new byte[bytes1.length + bytes2.length];

            System.arraycopy(bytes1, 0, result, 0, bytes1.length);
            System.arraycopy(bytes2, 0, result, bytes1.length, bytes2.length);

            return result;
        } catch (Exception ignored) {
        }

        // Returned when either encoding throws, so callers get an empty body rather than an error.
        return new byte[0];
    }

    @Override
    public byte[] getFooter() {
        return payload.clone();
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getName() {
        return "";
    }

    /**
     * A null payload or key throws NullPointerException from clone.
     */
    public SerialRecord(long id, long timestamp, byte[] payload, byte[] key) {
        this.serial = id;
        this.timestamp = timestamp;
        this.payload = payload.clone();
        this.key = key.clone();
    }
}
