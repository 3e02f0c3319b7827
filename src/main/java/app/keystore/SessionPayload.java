/*
 * Holds a one-byte type and a byte-array payload, and passes the array through ArrayUtils.copy
 * both when it is stored and each time it is read.
 */
package app.keystore;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class SessionPayload {
    private final byte[] payload;
    private final byte type;

    public SessionPayload(byte type2, byte[] payload2) {
        this.type = type2;
        this.payload = ArrayUtils.copy(payload2);
    }

    public byte getType() {
        return this.type;
    }

    public byte[] getPayload() {
        return ArrayUtils.copy(this.payload);
    }
}
