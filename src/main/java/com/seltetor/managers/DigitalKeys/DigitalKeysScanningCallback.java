/*
 * Receives the result of a lock scan as a status object.
 */
package com.seltetor.managers.DigitalKeys;

public interface DigitalKeysScanningCallback {

    public void handleScanningCompleted(StartScanningStatus status);
}
