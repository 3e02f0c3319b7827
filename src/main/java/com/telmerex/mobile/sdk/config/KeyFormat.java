/*
 * Two key formats, each tagged with an int code.
 */
package com.telmerex.mobile.sdk.config;

public enum KeyFormat {

    PLAIN(0),

    ENCRYPTED_MACED_FILE_KEYS(1);

    private int value;

    KeyFormat(int value) {
        this.value = value;
    }
}
