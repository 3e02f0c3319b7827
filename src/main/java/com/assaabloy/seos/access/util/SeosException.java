package com.assaabloy.seos.access.util;

/** Failure in the Seos protocol layer (bad MAC, unexpected response, unsupported algorithm). */
public class SeosException extends RuntimeException {
    public SeosException(String message) {
        super(message);
    }
}
