/*
 * Holds a counter, IV, key and label as a Payload: the header is the key, the body is the
 * counter's bytes and the footer is the IV. Arrays are cloned on the way in and out, so callers
 * never share them with the record.
 */
package com.telmerex.mobile.sdk.storage3;

import com.telmerex.mobile.sdk.errors.ByteUtils2;
import com.telmerex.mobile.sdk.model2.Payload;

public class PlainRecord implements Payload {

    private long number;
    private byte[] iv;
    private byte[] key;
    private String label;

    public PlainRecord(long number, byte[] initialisationVector, byte[] keyVector) {
        this.number = number;
        this.iv = initialisationVector.clone();
        this.key = keyVector.clone();
        this.label = "";
    }

    @Override
    public String getName() {
        return this.label;
    }

    /**
     * A labelled record has counter 0 and an empty key, so its getHeader returns an empty array.
     */
    public PlainRecord(String label, byte[] iv) {
        this.number = 0;
        this.iv = iv.clone();
        this.key = new byte[0];
        this.label = label;
    }

    @Override
    public long getCounter() {
        return number;
    }

    @Override
    public byte[] getHeader() {
        return key.clone();
    }

    @Override
    public byte[] getBody() {

        // An encoding failure yields an empty body instead of an exception.
        try {

            return ByteUtils2.longToBytes(number);

        } catch (Exception ex) {
            return new byte[0];
        }

    }

    @Override
    public byte[] getFooter() {
        return iv.clone();
    }

    @Override
    public void setPayload(byte[] payload) {
        iv = payload.clone();
    }

}
