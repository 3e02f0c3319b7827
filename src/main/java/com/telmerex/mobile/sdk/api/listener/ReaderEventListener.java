package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.AddressingMode;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SdkStatus;

import java.util.UUID;

/**
 * Connection results arrive through two methods: readerConnectEvent on success and
 * readerConnectFailedEvent with an SdkStatus reason. Both pass the frame format UUID and the
 * RfInterface. The report parameter is named status but is a ReaderFoundReport.
 */
public interface ReaderEventListener extends BaseEventListener {

    /**
     * Event called after a connection to a reader was established.
     */
    void readerConnectEvent(long callbackId, AddressingMode communicationMode, int dataRate, UUID frameFormat, RfInterface rfInterface);

    /**
     * Event called when a connection to a reader failed.
     */
    void readerConnectFailedEvent(SdkStatus reason, UUID frameFormat, RfInterface rfInterface);

    /**
     * Event called after the connection to a reader was closed.
     */
    void readerDisconnectEvent(UUID uuid, RfInterface rfInterface);

    /**
     * Event called when a ReaderFoundReport was received.
     */
    void readerReceivedReaderFoundReportEvent(ReaderFoundReport status);
}
