/*
 * Callback for HCE plugin events. Most methods identify the application by its long id and
 * AddressingMode2. Session-bound events also carry a UUID, and data events carry the raw bytes.
 * notifyCallback and notifyErrorEvent carry a service state or an NFC adapter state instead.
 */
package com.telmerex.mobile.sdk.hcewrapper;

import com.telmerex.mobile.sdk.plugin2.AddressingMode2;
import com.telmerex.mobile.sdk.hce.HceState;
import com.telmerex.mobile.sdk.hce.NfcAdapterState;

import java.util.UUID;

/**
 * This callback can be used to check the current state of the HCE Plugin.
 */
public interface HceListener {
    void notifyAdded(long appId, AddressingMode2 mode);

    void notifyEnabled(long appId, AddressingMode2 mode, UUID sessionUUID);

    void notifyDataReceived(long appId, AddressingMode2 mode, byte[] data, UUID sessionUUID);

    void notifyCallback(HceState state);

    void notifyErrorEvent(NfcAdapterState errorType);

    void notifyRemoved(UUID sessionUUID);

    void notifyDisabled(long appId, AddressingMode2 mode);

    void notifyDataWritten(long appId, AddressingMode2 mode, byte[] data, UUID sessionUUID);

    void notifyEnabledChanged(long appId, AddressingMode2 mode);

    void notifyBusy(long appId, AddressingMode2 mode);
}
