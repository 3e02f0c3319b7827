/*
 * Exchanges key data in one of two formats chosen by the connection state. In any authenticated
 * state, the request and reply are encrypted and MAC-protected (ENCRYPTED_MACED_FILE_KEYS).
 * Otherwise they travel as plain bytes, unless the connection is flagged as notified, which fails
 * with -127. Received data goes to the transfer listener, and an empty request is reported as a
 * key request. The reply payload comes from the connection's pollMessage for the chosen format.
 * Replies use command byte 5, and failures return a four-byte error frame inside the thrown
 * TransportException.
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;

import com.telmerex.mobile.sdk.config.KeyFormat;
import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.reader.TransferListener;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TransportException;

public class WriteFileCommand extends CommandValidator {
    public byte[] writeFile(byte[] command, TransferListener transferListener, ConnectionContext connectionContext) throws TransportException {
        // This is the declared length, read unsigned.
        int declaredLength = command[0] & 255;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(219);
        // This status is kept for exceptions that are not a TransportException.
        byte errorCode = 1;
        try {
            CommandDispatcher.LcState state = connectionContext.getState();
            KeyFormat keyFormat;
            int maxLength;
            int minLength;
            if (state != CommandDispatcher.LcState.eLC_State_file_rw_authenticated
                    && state != CommandDispatcher.LcState.eLC_State_file_ro_authenticated
                    && state != CommandDispatcher.LcState.eLC_State_file_wo_authenticated) {
                if (connectionContext.isNotified()) {
                    throw new TransportException((byte) -127);
                }
                // Plain requests are bounded to 2 to 202; encrypted ones (set below) to 10 to 218.
                keyFormat = KeyFormat.PLAIN;
                maxLength = 202;
                minLength = 2;
            } else {
                keyFormat = KeyFormat.ENCRYPTED_MACED_FILE_KEYS;
                minLength = 10;
                maxLength = 218;
            }
            if (connectionContext.getDecoder() == null) {
                throw new TransportException((byte) 1);
            }
            // The inherited range check applies the bounds chosen for the format.
            checkIndexRange(minLength, maxLength, declaredLength, command.length);
            // Byte 2 is the data length, which may not exceed 200 in either format.
            int dataLength = command[2] & 255;
            if (dataLength > 200) {
                throw new TransportException((byte) 3);
            }
            connectionContext.updateLastActivity();
            byte[] data = new byte[dataLength];
            if (keyFormat == KeyFormat.ENCRYPTED_MACED_FILE_KEYS) {
                // The ciphertext sits between the 3 header bytes and the last 8 bytes, hence
                // length - 11: a 43-byte request has 32 ciphertext bytes.
                int encryptedLength = command.length - 11;
                // The inherited check relates the data length to the ciphertext length.
                checkPaddedLength(dataLength, encryptedLength);
                byte[] encrypted = new byte[encryptedLength];
                System.arraycopy(command, 3, encrypted, 0, encryptedLength);
                if (encryptedLength != 0) {
                    // Only the first dataLength decrypted bytes are kept; anything after them is
                    // dropped.
                    System.arraycopy(connectionContext.getDecoder().decryptChained(encrypted), 0, data, 0, dataLength);
                }
                // The MAC is checked after decrypting but before the listener sees any data; a
                // mismatch is -128.
                if (!verifyMac(connectionContext.getDecoder(), command)) {
                    throw new TransportException((byte) -128);
                }
            } else {
                // Plain requests must carry exactly dataLength bytes after the 3 header bytes.
                checkEquals(dataLength, command.length - 3);
                System.arraycopy(command, 3, data, 0, dataLength);
            }
            // Non-empty data is delivered as received key data; a zero length is reported as a key
            // request instead.
            if (dataLength > 0) {
                if (transferListener != null) {
                    transferListener.onKeyDataReceived(data, keyFormat, connectionContext.getType(), connectionContext.getUuid());
                }
            } else if (transferListener != null) {
                transferListener.onKeyRequest(keyFormat, connectionContext.getType(), connectionContext.getUuid());
            }
            // pollMessage supplies the reply payload for the format; length keeps its unpadded
            // size.
            byte[] pollMessage = connectionContext.pollMessage(keyFormat);
            short length = (short) pollMessage.length;
            if (keyFormat == KeyFormat.ENCRYPTED_MACED_FILE_KEYS) {
                ByteArrayOutputStream paddedStream = new ByteArrayOutputStream(length);
                paddedStream.write(pollMessage);
                // zero-pad to the 16-byte block size before encryption
                if (length % 16 != 0) {
                    // A 20-byte message becomes 32 bytes with 12 zeros added.
                    int paddedLength = 16 - length % 16 + length;
                    for (int i = 0; i < paddedLength - length; i++) {
                        paddedStream.write(0);
                    }
                }
                if (paddedStream.size() > 0) {
                    pollMessage = connectionContext.getDecoder().encryptChained(paddedStream.toByteArray());
                }
            }
            if (keyFormat == KeyFormat.ENCRYPTED_MACED_FILE_KEYS) {
                // Encrypted replies add 11 to the payload size, plain replies add 3.
                byteArrayOutputStream.write(pollMessage.length + 11);
            } else {
                byteArrayOutputStream.write(pollMessage.length + 3);
            }
            byteArrayOutputStream.write(5);
            byteArrayOutputStream.write(0);
            // This byte is the unpadded message length, while the bytes after it may be padded
            // ciphertext.
            byteArrayOutputStream.write(length);
            byteArrayOutputStream.write(pollMessage);
            if (keyFormat == KeyFormat.ENCRYPTED_MACED_FILE_KEYS) {
                // A MAC over the whole frame is appended only in the encrypted format.
                byteArrayOutputStream.write(computeMacOf(connectionContext.getDecoder(), byteArrayOutputStream));
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            if (e instanceof TransportException) {
                errorCode = ((TransportException) e).getCode();
            }
            // The error frame is length 3, command 5, the status and a zero length.
            byteArrayOutputStream.write(3);
            byteArrayOutputStream.write(5);
            byteArrayOutputStream.write(errorCode);
            byteArrayOutputStream.write(0);
            throw new TransportException((byte) 5, errorCode, byteArrayOutputStream.toByteArray());
        }
    }
}
