package com.assaabloy.mobilekeys.api.internal.readback;

/** Body that opens a readback: the reader and its key. */
public class Open {
    private String readerId;
    private String readerKey;

    public Open(String readerId, String readerKey) {
        this.readerId = readerId;
        this.readerKey = readerKey;
    }
}
