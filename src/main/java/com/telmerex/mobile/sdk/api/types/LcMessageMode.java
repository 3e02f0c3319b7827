package com.telmerex.mobile.sdk.api.types;

public enum LcMessageMode {
    /**
     * LC message is sent as is.
     */
    PLAIN,
    /**
     * LC message is encrypted and MACed with the file keys.
     */
    ENCRYPTED_MACED_FILE_KEYS
}
