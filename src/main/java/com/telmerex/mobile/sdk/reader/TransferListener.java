/*
 * Receives callbacks about requests, key exchange, card data, commands, interface state, reader
 * reports and file transfers. Each callback carries a PluginInterfaceSource. The request-related
 * ones also carry a UUID callbackId that ties the event to the request it answers, whether that is
 * a result, an error or a cancellation.
 */
package com.telmerex.mobile.sdk.reader;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.InterfaceState;
import com.telmerex.mobile.sdk.config.KeyFormat;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

import java.util.UUID;

public interface TransferListener {

    public void onRequestResult(UUID callbackId, long seek, AddressingMode2 addressingMode, int sequenceNumber, PluginInterfaceSource source);

    public void onKeyRequest(KeyFormat keyFormat, PluginInterfaceSource source, UUID callbackId);

    public void onFileStateUpdate(long seek, AddressingMode2 addressingMode, PluginInterfaceSource source);

    public void onKeyDataReceived(byte[] buffer, KeyFormat keyFormat, PluginInterfaceSource source, UUID callbackId);

    /**
     * onCardData is the only callback that returns a value, a boolean the listener hands back to
     * whoever delivered the packet.
     */
    public boolean onCardData(byte[] packet, PluginInterfaceSource source, FileIdentifier fileId, UUID callbackId);

    public void onCommand (byte[] buffer, PluginInterfaceSource source, UUID callbackId);

    /**
     * The second parameter is an InterfaceState value even though it is named errorType.
     */
    public void onInterfaceStateChanged(PluginInterfaceSource source, InterfaceState errorType);

    public void onRequestError(SdkStatus2 status, UUID callbackId, PluginInterfaceSource source);

    public void onReaderReport(PluginInterfaceSource source, ReaderReport report);

    /**
     * onFileTransferProgress and onFileTransferDone share one parameter list, so a listener can
     * read the same source, target, offset and length fields from both.
     */
    public void onFileTransferProgress(FileIdentifier source, FileIdentifier target, boolean isBundle, PluginInterfaceSource interfaceSource,
                              UUID callbackId, long offset, long length);

    public void onRequestCancelled(UUID callbackId, PluginInterfaceSource source);

    public void onFileTransferDone(FileIdentifier source, FileIdentifier target, boolean isBundle, PluginInterfaceSource interfaceSource,
                             UUID callbackId, long offset, long length);

    public void onFileRead(long seek, AddressingMode2 addressingMode, PluginInterfaceSource source);

}
