/*
 * Handles a challenge request. It checks that the connection has a file selected or authenticated,
 * maps the key index byte to a key type, waits for the interface, and asks the connection's
 * decoder for a challenge built from the first pending file's key. The chosen key type is stored
 * on the connection through setHandler, and the state moves to challenged, which
 * VerifyChallengeCommand checks before it reads the handler back. Success and error frames both
 * start with a length byte, the command byte -16 (0xF0) and a status byte. On failure, the error
 * frame travels inside the thrown TransportException.
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;

import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TransportException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.StorageFile;

public class GetChallengeCommand extends CommandValidator {
    public byte[] getChallenge(byte[] command, FileObjectManager fileObjectManager, InterfaceManager interfaceManager, ConnectionContext connectionContext) throws TransportException {
        // The first byte is the length the sender declared; masking with 255 reads it as 0 to 255
        // rather than as a negative byte.
        int declaredLength = command[0] & 255;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(3);
        // This is the status reported for exceptions that are not a TransportException, such as a
        // runtime error from the file manager or decoder.
        byte errorCode = 1;
        try {
            // The inherited length check runs before any field such as command[2] is read.
            checkIndexStep(2, declaredLength, command.length);
            CommandDispatcher.LcState lcState = connectionContext.getState();
            if (lcState != CommandDispatcher.LcState.eLC_State_file_selected
                    && lcState != CommandDispatcher.LcState.eLC_State_file_rw_authenticated
                    && lcState != CommandDispatcher.LcState.eLC_State_file_wo_authenticated
                    && lcState != CommandDispatcher.LcState.eLC_State_file_ro_authenticated) {
                throw new TransportException((byte) 4);
            }
            // Casting back to byte turns values 128 to 255 negative, so they pass the keyIndex > 2
            // test; the else branch below then rejects them with code 3 (for example, 0x80 becomes
            // -128).
            byte keyIndex = (byte) (command[2] & 255);
            if (keyIndex > 2) {
                throw new TransportException((byte) 3);
            }
            CommandDispatcher.KeyType keyType;
            // Index 0 selects the read-only key, 1 the read-write key and 2 the write-only key.
            if (keyIndex == 0) {
                keyType = CommandDispatcher.KeyType.eLC_KeyType_RO;
            } else if (keyIndex == 1) {
                keyType = CommandDispatcher.KeyType.eLC_KeyType_RW;
            } else {
                if (keyIndex != 2) {
                    throw new TransportException((byte) 3);
                }
                keyType = CommandDispatcher.KeyType.eLC_KeyType_WO;
            }
            // The key type is kept on the connection so the later verify step can pick the
            // matching authenticated state.
            connectionContext.setHandler(keyType);
            // A false result from the wait ends the request with code -128 before any file is
            // opened.
            if (!interfaceManager.waitForInterface(connectionContext, 1.5d)) {
                throw new TransportException((byte) -128);
            }
            FileIdentifier firstPendingCommand = connectionContext.getFirstPendingCommand();
            if (firstPendingCommand == null) {
                throw new TransportException((byte) 1);
            }
            // An exception thrown while opening the file reaches the outer handler and is reported
            // as code 1 unless it is a TransportException.
            StorageFile openPrimaryFile = fileObjectManager.openPrimaryFile(firstPendingCommand, false);
            byte[] key;
            // keyType is always one of the three values set above, so one of the first three cases
            // supplies the key.
            switch (keyType) {
                case eLC_KeyType_RW:
                    key = openPrimaryFile.getKeyRW();
                    break;
                case eLC_KeyType_RO:
                    key = openPrimaryFile.getKeyRO();
                    break;
                case eLC_KeyType_WO:
                    key = openPrimaryFile.getKeyWO();
                    break;
                default:
                    throw new TransportException((byte) 3);
            }
            connectionContext.updateLastActivity();
            if (connectionContext.getDecoder() == null) {
                throw new TransportException((byte) 1);
            }
            // The challenge is derived from the key of the type the index selected.
            byte[] challenge = connectionContext.getDecoder().createChallenge(key);
            // The state moves to challenged only after the challenge exists, so an earlier failure
            // leaves the state unchanged.
            connectionContext.applyState(CommandDispatcher.LcState.eLC_State_challenged);
            // The length byte counts the command and status bytes plus the challenge: a 16-byte
            // challenge gives 18.
            byteArrayOutputStream.write(challenge.length + 2);
            byteArrayOutputStream.write(-16);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(challenge);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            if (e instanceof TransportException) {
                errorCode = ((TransportException) e).getCode();
            }
            // The error frame is length 2, then the command byte and the status code; the
            // exception carries the code and these three bytes.
            byteArrayOutputStream.write(2);
            byteArrayOutputStream.write(-16);
            byteArrayOutputStream.write(errorCode);
            throw new TransportException((byte) -16, errorCode, byteArrayOutputStream.toByteArray());
        }
    }
}
