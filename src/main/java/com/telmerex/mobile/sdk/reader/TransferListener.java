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

    public void sendPacket(UUID callbackId, long seek, AddressingMode2 addressingMode, int sequenceNumber, PluginInterfaceSource source);

    public void sendCommand(KeyFormat keyFormat, PluginInterfaceSource source, UUID callbackId);

    public void sendStatus(long seek, AddressingMode2 addressingMode, PluginInterfaceSource source);

    public void sendData(byte[] buffer, KeyFormat keyFormat, PluginInterfaceSource source, UUID callbackId);

    public boolean verifyData(byte[] packet, PluginInterfaceSource source, FileIdentifier fileId, UUID callbackId);

    public void receiveData (byte[] buffer, PluginInterfaceSource source, UUID callbackId);

    public void reportError(PluginInterfaceSource source, InterfaceState errorType);

    public void sendRequest(SdkStatus2 status, UUID callbackId, PluginInterfaceSource source);

    public void sendReport(PluginInterfaceSource source, ReaderReport report);

    public void startTransfer(FileIdentifier source, FileIdentifier target, boolean isBundle, PluginInterfaceSource interfaceSource,
                              UUID callbackId, long offset, long length);

    public void notifyComplete(UUID callbackId, PluginInterfaceSource source);

    public void stopTransfer(FileIdentifier source, FileIdentifier target, boolean isBundle, PluginInterfaceSource interfaceSource,
                             UUID callbackId, long offset, long length);

    public void cancelStatus(long seek, AddressingMode2 addressingMode, PluginInterfaceSource source);

}
