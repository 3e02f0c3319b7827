/*
 * Exception carrying a one-byte code plus a status byte and a byte payload. The constructors
 * without a status set it to -1 and the payload to an empty array.
 */
package com.telmerex.mobile.sdk.manager;

public class TransportException extends Exception {
    private byte status;
    private byte code;
    private byte[] data;
    public TransportException(byte code) {
        super();
        this.status = -1;
        this.code = code;
        this.data = new byte[]{};
    }

    /**
     * The payload is cloned here and again in getData, so neither the caller's array nor a
     * returned array can change the stored bytes.
     */
    public TransportException(byte status, byte code, byte[] data) {
        super();
        this.status = status;
        this.code = code;
        this.data = data.clone();
    }

    public TransportException(byte code, Throwable cause) {
        super(cause);
        this.status = -1;
        this.code = code;
        this.data = new byte[]{};
    }

    public byte getStatus() {
        return status;
    }

    public byte[] getData() {
        return data.clone();
    }

    public byte getCode() {
        return code;
    }
}
