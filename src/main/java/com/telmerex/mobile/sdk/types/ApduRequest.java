package com.telmerex.mobile.sdk.types;

public enum ApduRequest {
    PLAIN,
    ENCRYPTED_MACED_FILE_KEYS,
    UNKNOWN
}
