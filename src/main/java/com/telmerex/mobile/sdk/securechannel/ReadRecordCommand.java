/*
 * Serves a record read from the first pending file, returning the data in plaintext. Unlike the
 * file read, the data is neither padded nor encrypted, but the request MAC is still verified and a
 * MAC is appended to the reply. Any of the three authenticated states is accepted. The offset is
 * two bytes and the length one, so a read starts at an offset up to 65535 and spans at most 255
 * bytes. Failures use their own codes: -126 for a bad state on a notified connection, -128 for a
 * bad MAC, and -127 for no pending file or no access. They return a four-byte frame with command
 * byte 3 inside the thrown TransportException.
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;

import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.reader.TransferListener;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TransportException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.FileOperationException;
import com.telmerex.mobile.sdk.file2.StorageFile;

public class ReadRecordCommand extends CommandValidator {
    public byte[] readRecord(byte[] command, FileObjectManager fileObjectManager, InterfaceManager interfaceManager, TransferListener transferListener, ConnectionContext connectionContext) throws TransportException {
        // This is the declared length, read unsigned.
        int declaredLength = command[0] & 255;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(201);
        try {
            // The inherited length check with 12 runs before any field is read.
            checkIndexStep(12, declaredLength, command.length);
            CommandDispatcher.LcState state = connectionContext.getState();
            if (state != CommandDispatcher.LcState.eLC_State_file_ro_authenticated
                    && state != CommandDispatcher.LcState.eLC_State_file_rw_authenticated
                    && state != CommandDispatcher.LcState.eLC_State_file_wo_authenticated) {
                // A notified connection in the wrong state gets -126; otherwise the state error is
                // 4.
                if (connectionContext.isNotified()) {
                    throw new TransportException((byte) -126);
                }
                throw new TransportException((byte) 4);
            }
            // A failed MAC gives -128 here, where the file read and update commands use 1.
            if (!verifyMac(connectionContext.getDecoder(), command)) {
                throw new TransportException((byte) -128);
            }
            // Activity is refreshed only after the MAC has matched.
            connectionContext.updateLastActivity();
            FileIdentifier firstPendingCommand = connectionContext.getFirstPendingCommand();
            if (firstPendingCommand == null) {
                throw new TransportException((byte) -127);
            }
            StorageFile openPrimaryFile;
            try {
                openPrimaryFile = fileObjectManager.openPrimaryFile(firstPendingCommand, false);
            } catch (FileOperationException e) {
                throw new TransportException((byte) -127);
            }
            if (!isAuthorized(openPrimaryFile, interfaceManager)) {
                throw new TransportException((byte) -127);
            }
            // 16-bit big-endian offset
            int offset = (command[2] & 255) << 8 | command[3] & 255;
            // Byte 4 is the length, read unsigned; offset 0x0102 with length 16 reads bytes 258 to
            // 273.
            int requestedLength = command[4] & 255;
            // The inherited check validates the length and offset against the file's physical
            // size.
            checkReadArgs(requestedLength, offset, openPrimaryFile.getPhysicalSize());
            byte[] readBlock = fileObjectManager.readBlock(openPrimaryFile, offset, requestedLength);
            int length = readBlock.length;
            // A short read is reported as code 1 rather than being returned partly.
            if (length != requestedLength) {
                throw new TransportException((byte) 1);
            }
            if (transferListener != null) {
                transferListener.onFileTransferProgress(openPrimaryFile.getFileName(), openPrimaryFile.getBoundName(), openPrimaryFile.isNameMatching(), connectionContext.getType(), connectionContext.getUuid(), offset, length);
            }
            // For 16 data bytes the frame starts 27, 3, 0, 16, then the data and the MAC.
            byteArrayOutputStream.write((byte) (length + 11));
            byteArrayOutputStream.write(3);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(length);
            byteArrayOutputStream.write(readBlock);
            // The MAC covers the header bytes and the plaintext written before it.
            byteArrayOutputStream.write(computeMacOf(connectionContext.getDecoder(), byteArrayOutputStream));
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            // Any exception other than TransportException maps to code 1.
            byte errorCode;
            if (e instanceof TransportException) {
                errorCode = ((TransportException) e).getCode();
            } else {
                errorCode = 1;
            }
            // The error frame is length 3, command 3, the status, then a zero data length.
            byteArrayOutputStream.write(3);
            byteArrayOutputStream.write(3);
            byteArrayOutputStream.write(errorCode);
            byteArrayOutputStream.write(0);
            throw new TransportException((byte) 3, errorCode, byteArrayOutputStream.toByteArray());
        }
    }
}
