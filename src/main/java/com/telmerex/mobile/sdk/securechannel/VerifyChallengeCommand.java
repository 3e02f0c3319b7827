/*
 * Completes the challenge exchange that GetChallengeCommand starts. Only a connection in the
 * challenged state is accepted. The 32 response bytes go to the session decoder's
 * verifyAndDecrypt, and the key type stored during the challenge step picks the read-only,
 * read-write or write-only authenticated state. The decrypted answer is returned in a frame with
 * command byte -15 (0xF1).
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;

import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.TransportException;

public class VerifyChallengeCommand extends CommandValidator {
    public byte[] verifyChallenge(byte[] command, ConnectionContext connectionContext) throws TransportException {
        // This is the declared length, read unsigned.
        int declaredLength = command[0] & 255;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16);
        byte errorCode = 1;
        try {
            // The inherited length check with 33 must pass before the response bytes are copied.
            checkIndexStep(33, declaredLength, command.length);
            if (connectionContext.getState() != CommandDispatcher.LcState.eLC_State_challenged) {
                throw new TransportException((byte) 4);
            }
            byte[] challengeResponse = new byte[32];
            // The response is the 32 bytes after the length and command bytes.
            System.arraycopy(command, 2, challengeResponse, 0, 32);
            connectionContext.updateLastActivity();
            if (connectionContext.getDecoder() == null) {
                throw new TransportException((byte) 1);
            }
            // An exception from the decoder ends as code 1 unless it is a TransportException, and
            // the state stays challenged.
            byte[] answer = connectionContext.getDecoder().verifyAndDecrypt(challengeResponse);
            byteArrayOutputStream.write(answer.length + 2);
            byteArrayOutputStream.write(-15);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(answer);
            // The reply is written before the state changes, so an unknown handler throws after
            // the success bytes are already in the stream.
            switch (connectionContext.getHandler()) {
                case eLC_KeyType_RO:
                    connectionContext.applyState(CommandDispatcher.LcState.eLC_State_file_ro_authenticated);
                    break;
                case eLC_KeyType_RW:
                    connectionContext.applyState(CommandDispatcher.LcState.eLC_State_file_rw_authenticated);
                    break;
                case eLC_KeyType_WO:
                    connectionContext.applyState(CommandDispatcher.LcState.eLC_State_file_wo_authenticated);
                    break;
                // An unknown key type grants no authenticated state.
                case eLC_KeyType_Unknown:
                    throw new TransportException((byte) 1);
                default:
                    break;
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            if (e instanceof TransportException) {
                errorCode = ((TransportException) e).getCode();
            }
            // The reset discards any partly built success reply before the error frame is written.
            byteArrayOutputStream.reset();
            byteArrayOutputStream.write(2);
            byteArrayOutputStream.write(-15);
            byteArrayOutputStream.write(errorCode);
            throw new TransportException((byte) -15, errorCode, byteArrayOutputStream.toByteArray());
        }
    }
}
