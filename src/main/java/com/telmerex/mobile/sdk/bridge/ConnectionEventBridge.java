/*
 * Turns reader-layer TransferListener callbacks into calls on one SdkCore, translating each plugin
 * enum (interface source, addressing mode, key format, interface state) into its SDK type through
 * the private converters at the end. Every callback converts its arguments first and then forwards
 * them, so a new plugin enum value only needs a case added in the matching converter. The
 * file-state and file-read callbacks call resumeEngine after forwarding. Both file transfer
 * callbacks look up the file by failedFileId, pick one of two notifications by isSuccess, and drop
 * SdkDetailedException.
 */
package com.telmerex.mobile.sdk.bridge;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.InterfaceState;
import com.telmerex.mobile.sdk.config.KeyFormat;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.reader.TransferListener;
import com.telmerex.mobile.sdk.file.FileName;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.file.SubFile;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.types.AddressingKind;
import com.telmerex.mobile.sdk.types.ApduRequest;
import com.telmerex.mobile.sdk.types.TransportType;

import java.util.UUID;

/**
 * TransferListener -> SDK call bridge class
 */

public class ConnectionEventBridge implements TransferListener
{
    /**
     * Receives every forwarded event; set once by the constructor.
     */
    private SdkCore sdkListener;

    public ConnectionEventBridge(SdkCore listener)
    {
        this.sdkListener = listener;
    }

    @Override
    public void onFileStateUpdate(long date, AddressingMode2 mode, PluginInterfaceSource interfaceSource)
    {
        AddressingKind kind = this.convertIdMode(mode);
        TransportType channelId = this.convertTransport(interfaceSource);
        // The state update is delivered before resumeEngine, so the engine resumes with the new
        // state already recorded.
        this.sdkListener.updateFileState(date, kind, channelId);
        this.sdkListener.resumeEngine();
    }

    @Override
    public void onFileRead(long date, AddressingMode2 mode, PluginInterfaceSource interfaceSource)
    {
        AddressingKind kind = this.convertIdMode(mode);
        TransportType channelId = this.convertTransport(interfaceSource);
        // Same order as onFileStateUpdate: notify first, then resume.
        this.sdkListener.notifyUserEvent(date, kind, channelId);
        this.sdkListener.resumeEngine();
    }

    @Override
    public void onInterfaceStateChanged(PluginInterfaceSource interfaceSource, InterfaceState interfaceState)
    {
        InterfaceState state;
        TransportType channelId = this.convertTransport(interfaceSource);
        state = interfaceState;
        com.telmerex.mobile.sdk.types.InterfaceState newState = this.convertInterfaceState(state);
        // Connected, Disconnected and ErrorGeneral all map to OTHER and are dropped here; for
        // example InterfaceStateConnected sends nothing, while InterfaceStateInitDone reaches
        // setReaderState as HW_ENABLED. UNKNOWN is not filtered and is forwarded.
        if (newState != com.telmerex.mobile.sdk.types.InterfaceState.OTHER)
            this.sdkListener.setReaderState(channelId, newState);
    }

    @Override
    public void onFileTransferDone(FileIdentifier currentFile, FileIdentifier failedFileId, boolean isSuccess, PluginInterfaceSource interfaceSource, UUID readerUuid, long tranferredKByte, long totalKByte)
    {
        try
        {
            // The file is looked up by failedFileId on both branches, even when the transfer
            // succeeded.
            SdkFile file = this.sdkListener.findNeonFile(failedFileId);
            TransportType channelId = this.convertTransport(interfaceSource);
            if (isSuccess)
            {
                this.sdkListener.notifyFileInterface(file, channelId, tranferredKByte, totalKByte);
            }
            else
            {
                // On failure the SubFile is built from currentFile's project and file ids, and the
                // looked-up file is passed alongside it.
                FileName fileMetaData = new FileName(currentFile.getProjectId(), currentFile.getFileId());
                SubFile subFile = new SubFile(fileMetaData);
                this.sdkListener.notifyFileDone(subFile, file, channelId, tranferredKByte, totalKByte);
            }
        }
        catch (SdkDetailedException sdkDetailedException)
        {

        }
    }

    @Override
    public void onReaderReport(PluginInterfaceSource interfaceSource, ReaderReport readerReport)
    {
        TransportType channelId = this.convertTransport(interfaceSource);
        this.sdkListener.setReaderKey(channelId, readerReport);
    }

    @Override
    public void onRequestResult(UUID readerUuid, long partnerId, AddressingMode2 IdType, int requestId, PluginInterfaceSource interfaceSource)
    {
        TransportType channelId = this.convertTransport(interfaceSource);
        // ProjectIdMode reports the request as done and MobileAppIdMode as still in progress; any
        // other value sends nothing. A null IdType throws NullPointerException from the switch.
        switch (IdType)
        {
            case ProjectIdMode:
                this.sdkListener.notifyRequestDone(readerUuid, partnerId, requestId, channelId);
                break;
            case MobileAppIdMode:
                this.sdkListener.notifyRequestProgress(readerUuid, partnerId, requestId, channelId);
                break;
        }
    }

    @Override
    public void onRequestError(SdkStatus2 SdkStatus2, UUID readerUuid, PluginInterfaceSource interfaceSource)
    {
        TransportType channelId = this.convertTransport(interfaceSource);
        this.sdkListener.reportRequestError(SdkStatus2, readerUuid, channelId);
    }

    @Override
    public void onRequestCancelled(UUID readerUuid, PluginInterfaceSource interfaceSource)
    {
        TransportType channelId = this.convertTransport(interfaceSource);
        this.sdkListener.cancelRequest(readerUuid, channelId);
    }

    @Override
    public void onFileTransferProgress(FileIdentifier currentFile, FileIdentifier failedFileId, boolean isSuccess, PluginInterfaceSource interfaceSource, UUID readerUuid, long tranferredKByte, long totalKByte)
    {
        try
        {
            // Same lookup and branching as onFileTransferDone, but both branches go to
            // notifyFileEvent overloads, so progress and completion reach SdkCore through
            // different methods.
            SdkFile file = this.sdkListener.findNeonFile(failedFileId);
            TransportType channelId = this.convertTransport(interfaceSource);
            if (isSuccess)
            {
                this.sdkListener.notifyFileEvent(file, channelId, tranferredKByte, totalKByte);
            }
            else
            {
                FileName fileMetaData = new FileName(currentFile.getProjectId(), currentFile.getFileId());
                SubFile subFile = new SubFile(fileMetaData);
                this.sdkListener.notifyFileEvent(subFile, file, channelId, tranferredKByte, totalKByte);
            }
        }
        catch (SdkDetailedException sdkDetailedException)
        {

        }
    }

    @Override
    public void onKeyDataReceived(byte[] key, KeyFormat format, PluginInterfaceSource interfaceSource, UUID readerUuid)
    {
        ApduRequest keyFileType = this.convertKeyFileType(format);
        TransportType channelId = this.convertTransport(interfaceSource);
        this.sdkListener.notifyApduResponse(key, keyFileType, channelId);
    }

    @Override
    public void onKeyRequest(KeyFormat format, PluginInterfaceSource interfaceSource, UUID readerUuid)
    {
        ApduRequest keyFileType = this.convertKeyFileType(format);
        TransportType channelId = this.convertTransport(interfaceSource);
        this.sdkListener.handleCardData(keyFileType, channelId);
    }

    @Override
    public void onCommand(byte[] apdu, PluginInterfaceSource interfaceSource, UUID readerUuid)
    {
        TransportType channelId = this.convertTransport(interfaceSource);
        this.sdkListener.sendApduBytes(apdu, channelId);
    }

    @Override
    public boolean onCardData(byte[] cardUid, PluginInterfaceSource interfaceSource, FileIdentifier fileId, UUID readerUuid)
    {
        try
        {
            // Building FileName from a null fileId throws, and the catch below turns that into
            // false.
            FileName fileMetaData = new FileName(fileId.getProjectId(), fileId.getFileId());
            TransportType channelId = this.convertTransport(interfaceSource);
            // The message is stored before the reader is disconnected; true is returned only when
            // both calls complete without an exception.
            this.sdkListener.storeReaderLcMessage(cardUid, channelId, fileMetaData);
            this.sdkListener.disconnectReader(channelId);
            return true;
        }
        catch (Exception exc)
        {
            return false;
        }
    }

    /**
     * Only the three listed sources have SDK equivalents; every other value becomes UNKNOWN. A
     * null source throws NullPointerException from the switch.
     */
    private TransportType convertTransport(PluginInterfaceSource interfaceSource)
    {
        switch (interfaceSource)
        {
            case BLE_PERIPHERAL:
                return TransportType.BLE_PERIPHERAL;
            case BLE_CENTRAL:
                return TransportType.BLE_CENTRAL;
            case HCE:
                return TransportType.HCE;
            default:
                break;
        }
        return TransportType.UNKNOWN;
    }

    /**
     * PLAIN and ENCRYPTED_MACED_FILE_KEYS map one to one; any other format becomes UNKNOWN.
     */
    private ApduRequest convertKeyFileType(KeyFormat format)
    {
        switch (format)
        {
            case PLAIN:
                return ApduRequest.PLAIN;
            case ENCRYPTED_MACED_FILE_KEYS:
                return ApduRequest.ENCRYPTED_MACED_FILE_KEYS;
            default:
                break;
        }
        return ApduRequest.UNKNOWN;
    }

    /**
     * Every value other than ProjectIdMode, including unlisted ones, becomes MobileAppIdMode, so
     * ProjectIdMode is produced only from ProjectIdMode.
     */
    private AddressingKind convertIdMode(AddressingMode2 mode)
    {
        switch (mode)
        {
            case ProjectIdMode:
                return AddressingKind.ProjectIdMode;
            case MobileAppIdMode:
                return AddressingKind.MobileAppIdMode;
            default:
                return AddressingKind.MobileAppIdMode;
        }
    }

    /**
     * Several plugin states collapse into OTHER, which the caller discards. A value not listed in
     * the switch falls through to UNKNOWN.
     */
    private com.telmerex.mobile.sdk.types.InterfaceState convertInterfaceState(InterfaceState interfaceState)
    {
        switch (interfaceState)
        {
            case InterfaceStateInitDone:
                return com.telmerex.mobile.sdk.types.InterfaceState.HW_ENABLED;
            case InterfaceStateDisabled:
                return com.telmerex.mobile.sdk.types.InterfaceState.DEACTIVATED;
            case InterfaceStateEnabled:
                return com.telmerex.mobile.sdk.types.InterfaceState.ACTIVATED;
            case InterfaceStateConnected:
                return com.telmerex.mobile.sdk.types.InterfaceState.OTHER;
            case InterfaceStateDisconnected:
                return com.telmerex.mobile.sdk.types.InterfaceState.OTHER;
            case InterfaceStateErrorNotSupported:
                return com.telmerex.mobile.sdk.types.InterfaceState.NOT_SUPPORTED;
            case InterfaceStateErrorNotActivated:
                return com.telmerex.mobile.sdk.types.InterfaceState.NOT_HW_ENABLED;
            case InterfaceStateErrorGeneral:
                return com.telmerex.mobile.sdk.types.InterfaceState.OTHER;
        }
        return com.telmerex.mobile.sdk.types.InterfaceState.UNKNOWN;
    }

}
