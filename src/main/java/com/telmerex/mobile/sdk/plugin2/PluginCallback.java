/*
 * Callback from a BLE or HCE library to its owner, reporting start, stop, abort, state changes and
 * data; each event names its LibSource.
 */
package com.telmerex.mobile.sdk.plugin2;

import java.util.UUID;

public interface PluginCallback {

    void onLibStarted(LibSource source, long appId, AddressingMode2 mode);

    void onLibData(LibSource source, long appId, AddressingMode2 mode, byte[] data, UUID sessionUUID);

    void onLibStateChanged(LibSource source, LibState newLibState);

    void onLibStopped(LibSource source, UUID sessionUUID);

    /**
     * Unlike the other events, this one returns a boolean answer to the request.
     */
    boolean handleLibRequest(LibSource source, long appId, AddressingMode2 mode, UUID sessionUUID);

    void onLibAborted(LibSource source, long appId, AddressingMode2 mode);

    void onLibExchange(LibSource source, long appId, AddressingMode2 mode, byte[] data, UUID sessionUUID);

}
