package com.telmerex.mobile.sdk.types;

public enum AddressingKind {
    Unknown,
    ProjectIdMode,
    MobileAppIdMode
}
