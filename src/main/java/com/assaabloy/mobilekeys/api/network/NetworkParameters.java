package com.assaabloy.mobilekeys.api.network;

/** How network openings connect to readers. */
public class NetworkParameters {
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    public NetworkParameters(int connectTimeoutMillis, int readTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    public int connectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public int readTimeoutMillis() {
        return readTimeoutMillis;
    }
}
