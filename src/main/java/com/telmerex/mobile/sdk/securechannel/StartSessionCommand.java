/*
 * Opens a session. The connection context is reset, the payload after the first two bytes is
 * parsed as TLV records, and the first record's four bytes set the session header and sequence
 * number. The state then becomes ready. The reply returns the interface manager's last command and
 * last response as TLV records tagged 0 and 1, with the high nibble of the command's first byte
 * set to 2. BLE central connections are connected to their device, and a listener, if present,
 * receives the session details. Errors come back in a three-byte frame with command byte 1.
 */
package com.telmerex.mobile.sdk.securechannel;

import java.io.ByteArrayOutputStream;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.reader.TransferListener;
import com.telmerex.mobile.sdk.manager.CommandDispatcher;
import com.telmerex.mobile.sdk.manager.ReaderInterfaceManager;
import com.telmerex.mobile.sdk.manager.TlvRecord;
import com.telmerex.mobile.sdk.manager.TlvStream;
import com.telmerex.mobile.sdk.manager.TransportException;

public class StartSessionCommand extends CommandValidator {
    public byte[] startSession(byte[] command, ReaderInterfaceManager readerInterfaceManager, InterfaceManager interfaceManager, TransferListener transferListener, ConnectionContext connectionContext) throws TransportException {
        TlvStream tlvStream = new TlvStream();
        int declaredLength = command[0] & 255;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16);
        try {
            // The inherited range check uses 7 as both bounds.
            checkIndexRange(7, 7, declaredLength, command.length);
            // The reset runs before parsing, so a request that fails further down still leaves the
            // context reset.
            connectionContext.reset();
            // Everything after the length and command bytes is treated as TLV data.
            byte[] payload = new byte[command.length - 2];
            System.arraycopy(command, 2, payload, 0, command.length - 2);
            tlvStream.load(payload);
            TlvRecord readTlv = tlvStream.readTlv(0);
            if (readTlv == null) {
                throw new TransportException((byte) 3);
            }
            // The first record must hold exactly four value bytes; anything else is code 3.
            if (readTlv.getLength() != 4) {
                throw new TransportException((byte) 3);
            }
            connectionContext.updateLastActivity();
            connectionContext.applyState(CommandDispatcher.LcState.eLC_State_ready);
            byte firstByte = readTlv.getValue()[0];
            // low nibble belongs to the header, high nibble is the sequence
            connectionContext.setHeader((byte) (firstByte & 15), readTlv.getValue()[1], readTlv.getValue()[2], readTlv.getValue()[3]);
            // For a first value byte of 0x53, the header gets 3 and the sequence gets 5.
            connectionContext.setSequence((firstByte & 240) >> 4);
            byte[] lastCommand = interfaceManager.getLastCommand();
            // Without a stored last command there is nothing to return, so the session start fails
            // with code 1.
            if (lastCommand == null) {
                throw new TransportException((byte) 1);
            }
            // The low nibble of the first byte is kept and the high nibble is set to 2, so 0x15
            // becomes 0x25.
            lastCommand[0] = (byte) (((byte) (lastCommand[0] & 15)) | 32);
            byte[] encodeTlv = TlvStream.encodeTlv(0, lastCommand);
            byte[] encodeTlv2 = TlvStream.encodeTlv(1, interfaceManager.getLastResponse());
            if (connectionContext.getType() == PluginInterfaceSource.BLE_CENTRAL) {
                readerInterfaceManager.connectDevice(connectionContext.getUuid());
            }
            if (transferListener != null) {
                transferListener.onRequestResult(connectionContext.getUuid(), connectionContext.getSessionId(), connectionContext.getConnectionState(), connectionContext.getSequence(), connectionContext.getType());
            }
            // The length byte counts both TLV encodings plus 2 for the command and status bytes.
            byteArrayOutputStream.write((byte) (encodeTlv.length + 2 + encodeTlv2.length));
            byteArrayOutputStream.write(1);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(encodeTlv);
            byteArrayOutputStream.write(encodeTlv2);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            // Any exception other than TransportException maps to code 1.
            byte errorCode;
            if (e instanceof TransportException) {
                errorCode = ((TransportException) e).getCode();
            } else {
                errorCode = 1;
            }
            // The error frame is length 2, command 1 and the status.
            byteArrayOutputStream.write(2);
            byteArrayOutputStream.write(1);
            byteArrayOutputStream.write(errorCode);
            throw new TransportException((byte) 1, errorCode, byteArrayOutputStream.toByteArray());
        }
    }
}
