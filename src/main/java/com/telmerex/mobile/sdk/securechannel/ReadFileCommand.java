/*
 * Serves a MAC-protected read of the first pending file in the read-only or read-write
 * authenticated state. After the request MAC, file opening and authorization checks pass, the
 * requested range is read, zero-padded to 16-byte blocks, encrypted with the connection's decoder,
 * and returned with a MAC. The offset comes from four request bytes and the length from one, so
 * this format asks for at most 255 data bytes per request. If a transfer listener is given, it is
 * told the file names, the connection and the range read. Failures return a four-byte error frame
 * with command byte 7 inside a TransportException.
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import com.telmerex.mobile.sdk.errors.ByteUtils2;
import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.reader.TransferListener;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TransportException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.FileOperationException;
import com.telmerex.mobile.sdk.file2.StorageFile;

public class ReadFileCommand extends CommandValidator {
    public byte[] readFile(byte[] command, FileObjectManager fileObjectManager, InterfaceManager interfaceManager, TransferListener transferListener, ConnectionContext connectionContext) throws TransportException {
        // This is the declared length, read unsigned from the first byte.
        int declaredLength = command[0] & 255;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(201);
        try {
            // The inherited length check with 14 runs before any request field is read.
            checkIndexStep(14, declaredLength, command.length);
            CommandDispatcher.LcState state = connectionContext.getState();
            if (state != CommandDispatcher.LcState.eLC_State_file_ro_authenticated
                    && state != CommandDispatcher.LcState.eLC_State_file_rw_authenticated) {
                // Outside the two read states, a connection flagged as notified gets code -128
                // instead of the plain state error 4.
                if (connectionContext.isNotified()) {
                    throw new TransportException((byte) -128);
                }
                throw new TransportException((byte) 4);
            }
            // The request MAC is checked with the session decoder before the file is touched; a
            // mismatch is code 1.
            if (!verifyMac(connectionContext.getDecoder(), command)) {
                throw new TransportException((byte) 1);
            }
            // Activity is refreshed only for requests whose state and MAC checks passed.
            connectionContext.updateLastActivity();
            FileIdentifier firstPendingCommand = connectionContext.getFirstPendingCommand();
            if (firstPendingCommand == null) {
                throw new TransportException((byte) 1);
            }
            StorageFile openPrimaryFile;
            try {
                openPrimaryFile = fileObjectManager.openPrimaryFile(firstPendingCommand, false);
            } catch (FileOperationException e) {
                throw new TransportException((byte) 1);
            }
            if (!isAuthorized(openPrimaryFile, interfaceManager)) {
                throw new TransportException((byte) 1);
            }
            // Bytes 2 to 5 hold the offset, converted by ByteUtils2.bytesToInt; byte 6 is the
            // requested length, read unsigned.
            int offset = ByteUtils2.bytesToInt(Arrays.copyOfRange(command, 2, 6));
            int requestedLength = command[6] & 255;
            // The inherited check validates the length and offset against the file's physical
            // size.
            checkReadArgs(requestedLength, offset, openPrimaryFile.getPhysicalSize());
            byte[] readBlock = fileObjectManager.readBlock(openPrimaryFile, offset, requestedLength);
            int length = readBlock.length;
            // A read that returns fewer bytes than asked is reported as code 1 instead of being
            // sent partly.
            if (length != requestedLength) {
                throw new TransportException((byte) 1);
            }
            ByteArrayOutputStream paddedStream = new ByteArrayOutputStream(length);
            paddedStream.write(readBlock);
            int paddedLength;
            // zero-pad to the 16-byte block size before encryption
            if (length % 16 != 0) {
                // This rounds up to the next multiple of 16: 20 bytes gives 16 - 4 + 20 = 32, so
                // 12 zero bytes are added.
                paddedLength = 16 - length % 16 + length;
                for (long j = 0L; j < paddedLength - length; j += 1L) {
                    paddedStream.write(0);
                }
            } else {
                paddedLength = length;
            }
            // An empty read skips the decoder and sends no ciphertext.
            byte[] encrypt = paddedStream.size() > 0 ? connectionContext.getDecoder().encryptChained(paddedStream.toByteArray()) : new byte[0];
            if (transferListener != null) {
                transferListener.onFileTransferProgress(openPrimaryFile.getFileName(), openPrimaryFile.getBoundName(), openPrimaryFile.isNameMatching(), connectionContext.getType(), connectionContext.getUuid(), offset, length);
            }
            length += 11;
            byteArrayOutputStream.write((byte) length);
            byteArrayOutputStream.write(7);
            byteArrayOutputStream.write(0);
            // This byte carries the padded ciphertext length, not the count of real data bytes.
            byteArrayOutputStream.write(paddedLength);
            byteArrayOutputStream.write(encrypt);
            // The MAC covers everything written so far, header and ciphertext, and is appended as
            // the tail.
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
            // The error frame is length 3, command 7, the status, then a zero byte in place of the
            // data length.
            byteArrayOutputStream.write(3);
            byteArrayOutputStream.write(7);
            byteArrayOutputStream.write(errorCode);
            byteArrayOutputStream.write(0);
            throw new TransportException((byte) 7, errorCode, byteArrayOutputStream.toByteArray());
        }
    }
}
