/*
 * Handles the update-file request with the same gatekeeping as the file read. It accepts any of
 * the three authenticated states, verifies the request MAC, opens the first pending file and
 * confirms authorization. It then requires the offset and length to be 16-byte aligned and to lie
 * within the file. It reads that range through readBlock, encrypts it with the session decoder,
 * and replies with the ciphertext and a MAC under command byte 10. The error frame uses the same
 * command byte and is carried by the thrown TransportException.
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import com.telmerex.mobile.sdk.errors.ByteUtils2;
import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TransportException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileException;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.FileOperationException;
import com.telmerex.mobile.sdk.file2.StorageFile;

public class UpdateFileCommand extends CommandValidator {
    public byte[] updateFile(byte[] command, FileObjectManager fileObjectManager, InterfaceManager interfaceManager, ConnectionContext connectionContext) throws TransportException {
        // This is the declared length, read unsigned.
        int declaredLength = command[0] & 255;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(201);
        // This status is kept for exceptions that are not a TransportException.
        byte errorCode = 1;
        try {
            // The inherited length check with 14 runs before any field is read.
            checkIndexStep(14, declaredLength, command.length);
            CommandDispatcher.LcState state = connectionContext.getState();
            if (state != CommandDispatcher.LcState.eLC_State_file_ro_authenticated
                    && state != CommandDispatcher.LcState.eLC_State_file_rw_authenticated
                    && state != CommandDispatcher.LcState.eLC_State_file_wo_authenticated) {
                // A notified connection in the wrong state gets -128; otherwise the code is 4.
                if (connectionContext.isNotified()) {
                    throw new TransportException((byte) -128);
                }
                throw new TransportException((byte) 4);
            }
            // The request MAC must match before the file is opened; a mismatch is code 1.
            if (!verifyMac(connectionContext.getDecoder(), command)) {
                throw new TransportException((byte) 1);
            }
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
            // Bytes 2 to 5 are the offset via ByteUtils2.bytesToInt; byte 6 is the length, read
            // unsigned.
            int offset = ByteUtils2.bytesToInt(Arrays.copyOfRange(command, 2, 6));
            int requestedLength = command[6] & 255;
            // offset and length must be aligned to the 16-byte block size
            if (offset % 16 != 0) {
                // An offset of 24 fails here, while 32 passes.
                throw new TransportException((byte) 3);
            }
            // Together with the next two checks, the only accepted lengths are 16, 32 and so on up
            // to 224, fourteen values in all.
            if (requestedLength == 0) {
                throw new TransportException((byte) 3);
            }
            if (requestedLength % 16 != 0) {
                throw new TransportException((byte) 3);
            }
            if (requestedLength > 224) {
                throw new TransportException((byte) 3);
            }
            // The range must end within the physical size: offset 32 with length 64 needs at least
            // 96 bytes.
            if (offset + requestedLength > openPrimaryFile.getPhysicalSize()) {
                throw new TransportException((byte) 3);
            }
            byte[] readBlock;
            try {
                // Only a FileException from the read is mapped here; other exceptions reach the
                // outer handler, which also reports 1.
                readBlock = fileObjectManager.readBlock(openPrimaryFile, offset, requestedLength);
            } catch (FileException e) {
                throw new TransportException((byte) 1);
            }
            int length = readBlock.length;
            // A short read is reported as code 1.
            if (length != requestedLength) {
                throw new TransportException((byte) 1);
            }
            ByteArrayOutputStream paddedStream = new ByteArrayOutputStream(length);
            paddedStream.write(readBlock);
            int paddedLength;
            // Because the length is already a multiple of 16, paddedLength equals length here; for
            // example, 48 stays 48.
            if (length % 16 != 0) {
                paddedLength = 16 - length % 16 + length;
                for (int i = 0; i < paddedLength - length; i++) {
                    paddedStream.write(0);
                }
            } else {
                paddedLength = length;
            }
            // The data is encrypted with the connection's decoder.
            byte[] encrypt = paddedStream.size() > 0 ? connectionContext.getDecoder().encryptChained(paddedStream.toByteArray()) : new byte[0];
            length += 11;
            // The length byte is the data length plus 11, so 48 bytes gives 59.
            byteArrayOutputStream.write((byte) length);
            byteArrayOutputStream.write(10);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(paddedLength);
            byteArrayOutputStream.write(encrypt);
            // The MAC over the header and ciphertext is appended last.
            byteArrayOutputStream.write(computeMacOf(connectionContext.getDecoder(), byteArrayOutputStream));
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            if (e instanceof TransportException) {
                errorCode = ((TransportException) e).getCode();
            }
            // The error frame is length 3, command 10, the status and a zero data length.
            byteArrayOutputStream.write(3);
            byteArrayOutputStream.write(10);
            byteArrayOutputStream.write(errorCode);
            byteArrayOutputStream.write(0);
            throw new TransportException((byte) 10, errorCode, byteArrayOutputStream.toByteArray());
        }
    }
}
