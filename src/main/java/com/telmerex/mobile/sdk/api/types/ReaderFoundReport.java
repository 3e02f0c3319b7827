package com.telmerex.mobile.sdk.api.types;

import java.util.UUID;

/**
 * Check hasTxPower before getTxPower, because the int return has no value reserved for absent.
 * getReaderUuid and getReaderDesignator both identify the reader, one as a UUID and the other as
 * raw bytes.
 */
public interface ReaderFoundReport {

    /**
     * Reader UUID for which the ReaderFoundReport was created.
     * @return UUID
     */
    UUID getReaderUuid();

    /**
     * TX power of the reader.
     * @return TxPower
     */
    int getTxPower();

    /**
     * Check if TxPower is present in the report.
     * @return true if TxPower is provided, false if not
     */
    boolean hasTxPower();

    /**
     * Operation mode of the reader.
     * @return ReaderOperationMode
     */
    ReaderOperationMode getReaderOperationMode();

    /**
     * Reader designator for which the ReaderFoundReport was created.
     * @return Reader designator
     */
    byte[] getReaderDesignator();

    /**
     * Timestamp of the ReaderFoundReport.
     * @return timestamp
     */
    long getTimestamp();

    /**
     * RSSI strength value of the ReaderFoundReport.
     * @return RSSI strength
     */
    int getRssi();
}
