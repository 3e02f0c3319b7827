package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/** A response APDU: response data followed by the status word. */
public class ApduResult {
    private final byte[] data;
    private final StatusWord status;

    public ApduResult(byte[] response) {
        this.status = StatusWord.parse(response);
        this.data = Arrays.copyOf(response, response.length - 2);
    }

    public byte[] toBytes() {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = status.toBytes()[0];
        out[data.length + 1] = status.toBytes()[1];
        return out;
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    public boolean hasData() {
        return data.length > 0;
    }

    public byte[] data() {
        return data.clone();
    }

    public StatusWord status() {
        return status;
    }

    public boolean isValidStatus() {
        return StatusWord.NO_ERROR.equals(status);
    }

    public boolean isMoreDataStatus() {
        return status.sw1() == 0x61;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
