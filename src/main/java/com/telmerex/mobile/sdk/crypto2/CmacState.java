package com.telmerex.mobile.sdk.crypto2;

class CmacState {
    byte[] subKey1 = new byte[16];
    byte[] subKey2 = new byte[16];
    byte[] buffer = new byte[16];
    int bufferLength;
}
