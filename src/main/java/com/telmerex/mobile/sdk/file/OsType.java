package com.telmerex.mobile.sdk.file;

public enum OsType {
    UNKNOWN(0),
    ANDROID(1),
    IOS(2);

    private final int code;

    OsType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static OsType fromCode(int code) {
        for (OsType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
