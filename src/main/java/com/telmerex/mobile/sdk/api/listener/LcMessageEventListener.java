package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;

/**
 * Reader-side LC message events. Every method names the RfInterface the event arrived on, so one
 * listener can serve several interfaces. Messages and passwords arrive as raw bytes.
 */
public interface LcMessageEventListener extends BaseEventListener {
    /**
     * Event called when an LC message was received from a reader.
     */
    void readerLcMessageEvent(byte[] message, LcMessageMode mode, RfInterface rfInterface);

    /**
     * Event called when a reader polls for an LC message.
     */
    void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rfInterface);

    /**
     * Event called when a reader added an LC message.
     */
    void readerAddedLcMessageEvent(int index, RfInterface rfInterface);

    /**
     * Event called when a reader requests a password.
     */
    void readerPasswordRequestEvent(byte[] password, RfInterface rfInterface);
}
