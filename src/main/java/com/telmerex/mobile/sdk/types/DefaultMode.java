package com.telmerex.mobile.sdk.types;

public enum DefaultMode {
    GLOBAL_DEFAULT,
    PROJECT_DEFAULT
}
