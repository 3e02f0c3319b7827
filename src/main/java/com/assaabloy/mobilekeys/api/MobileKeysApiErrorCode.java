package com.assaabloy.mobilekeys.api;

/** Error codes reported to the application. */
public enum MobileKeysApiErrorCode {
    INTERNAL_ERROR
}
