package com.assaabloy.mobilekeys.api.ble;

/** Scanning was asked to run in the background, which the scan configuration does not allow. */
public class ServiceNotInForegroundException extends RuntimeException {
    public ServiceNotInForegroundException(String message) {
        super(message);
    }
}
