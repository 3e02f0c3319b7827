/*
 * Routes framed command bytes from a reader interface to one of thirteen command handler objects,
 * then returns or relays the response. processCommand looks up the ConnectionContext for the
 * interface source and claims it for the caller's UUID. It then records the card id and addressing
 * mode, marks an answer pending and hands the frame to dispatchCommand, which checks the length
 * byte and switches on the opcode byte. For HCE the response goes out through
 * ReaderInterfaceManager.relayData instead of being returned. completeTransaction follows a sent
 * response: it clears the pending flag and, if the connection was marked closing, reports it
 * through the callback.
 */
package com.telmerex.mobile.sdk.manager;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.securechannel.AuthenticateFinalCommand;
import com.telmerex.mobile.sdk.securechannel.AuthenticateInitCommand;
import com.telmerex.mobile.sdk.securechannel.GetChallengeCommand;
import com.telmerex.mobile.sdk.securechannel.ReadFileCommand;
import com.telmerex.mobile.sdk.securechannel.ReadRecordCommand;
import com.telmerex.mobile.sdk.securechannel.SecureMessageCommand;
import com.telmerex.mobile.sdk.securechannel.StartSessionCommand;
import com.telmerex.mobile.sdk.securechannel.UpdateBinaryCommand;
import com.telmerex.mobile.sdk.securechannel.UpdateFileCommand;
import com.telmerex.mobile.sdk.securechannel.UpdateRecordCommand;
import com.telmerex.mobile.sdk.securechannel.VerifyChallengeCommand;
import com.telmerex.mobile.sdk.securechannel.VerifyChallengeCommand2;
import com.telmerex.mobile.sdk.securechannel.WriteFileCommand;
import com.telmerex.mobile.sdk.reader.TransferListener;

import java.util.UUID;

public class CommandDispatcher {

    /**
     * The four collaborators are stored as given and passed on to handlers as each one needs;
     * sessions is also where every ConnectionContext used here is looked up.
     */
    private final ReaderInterfaceManager callback;
    private final InterfaceManager sessions;
    private final TransferListener keyProvider;
    private final FileObjectManager channel;

    /**
     * One instance of each handler is created in the constructor and reused for every frame, so
     * any state a handler holds is shared by all connections this dispatcher serves.
     */
    private final StartSessionCommand selectHandler;
    private final GetChallengeCommand authHandler;
    private final VerifyChallengeCommand readHandler;
    private final WriteFileCommand writeHandler;
    private final ReadRecordCommand changeKeyHandler;
    private final ReadFileCommand updateHandler;
    private final UpdateFileCommand createFileHandler;
    private final VerifyChallengeCommand2 deleteHandler;
    private final AuthenticateInitCommand listHandler;
    private final AuthenticateFinalCommand valueHandler;
    private final SecureMessageCommand infoHandler;
    private final UpdateRecordCommand resetHandler;
    private final UpdateBinaryCommand extendHandler;

    public CommandDispatcher(ReaderInterfaceManager callback, FileObjectManager apduListener, TransferListener secureChannelListener, InterfaceManager connectionManager) {
        this.callback = callback;
        this.sessions = connectionManager;
        this.keyProvider = secureChannelListener;
        this.channel = apduListener;

        this.selectHandler = new StartSessionCommand();
        this.authHandler = new GetChallengeCommand();
        this.readHandler = new VerifyChallengeCommand();
        this.writeHandler = new WriteFileCommand();
        this.changeKeyHandler = new ReadRecordCommand();
        this.updateHandler = new ReadFileCommand();
        this.createFileHandler = new UpdateFileCommand();
        this.deleteHandler = new VerifyChallengeCommand2();
        this.listHandler = new AuthenticateInitCommand();
        this.valueHandler = new AuthenticateFinalCommand();
        this.infoHandler = new SecureMessageCommand();
        this.resetHandler = new UpdateRecordCommand();
        this.extendHandler = new UpdateBinaryCommand();
    }

    /**
     * Ends a pending exchange for the connection registered under floorId; only floorId is used to
     * find it, and the call does nothing when no connection exists.
     */
    public void completeTransaction(long cardId, AddressingMode2 conId, PluginInterfaceSource floorId, UUID target, byte[] transport) {
        ConnectionContext connection = this.sessions.getInterface(floorId);
        if (connection == null) {
            return;
        }
        connection.setPendingAnswer(false);
        // A connection not marked closing only has its pending flag cleared; the callback is
        // reached only after closing has been requested.
        if (!connection.isClosing()) {
            return;
        }
        // HCE connections are reported through verify and every other source through deactivate,
        // both with the card id and addressing mode that processCommand stored.
        if (floorId == PluginInterfaceSource.HCE) {
            this.callback.verify(connection.getSessionId(), connection.getConnectionState(), floorId);
        } else {
            this.callback.deactivate(connection.getSessionId(), connection.getConnectionState(), floorId);
        }
        // Clearing the flag after reporting means a repeated call does not report the same
        // connection twice.
        connection.setClosing(false);
    }

    /**
     * True when the InterfaceManager holds a connection for floorId; the card id, mode and UUID
     * play no part in the answer.
     */
    public boolean hasSession(long cardId, AddressingMode2 conId, PluginInterfaceSource floorId, UUID target) {
        return this.sessions.getInterface(floorId) != null;
    }

    /**
     * Returns the response frame, or null when there is no connection, the UUID cannot claim it,
     * or the source is HCE and the response was relayed instead.
     */
    public byte[] processCommand(long cardId, AddressingMode2 conId, PluginInterfaceSource floorId, UUID target, byte[] transport) {
        ConnectionContext connection = this.sessions.getInterface(floorId);
        if (connection == null) {
            return null;
        }
        // claimInterface decides whether this UUID may use the connection; a refused claim returns
        // null before any connection state is changed.
        if (!this.sessions.claimInterface(connection, target)) {
            return null;
        }
        // These values are stored before dispatch, so handlers and a later completeTransaction see
        // the current card id and mode; the pending flag stays set until completeTransaction
        // clears it.
        connection.setSessionId(cardId);
        connection.setConnectionState(conId);
        connection.setPendingAnswer(true);
        byte[] rspData = this.dispatchCommand(connection, transport);
        // For HCE, whatever dispatchCommand produced is pushed through relayData with the
        // request's ids, and the caller gets null.
        if (floorId == PluginInterfaceSource.HCE) {
            this.callback.relayData(floorId, cardId, conId, target, rspData);
            return null;
        }
        return rspData;
    }

    // Frame layout: byte 0 holds the length of the rest of the frame, byte 1 selects the command.
    private byte[] dispatchCommand(ConnectionContext connection, byte[] transport) {
        TransportException ex;
        try {
            if (transport != null) {
                if (transport.length >= 2) {
                    // Example: {0x02, 0x05, 0xAA} has length byte 2, and 2 + 1 equals the array
                    // length 3, so it passes; a mismatch, a frame shorter than two bytes or a null
                    // frame throws a TransportException built with 1.
                    if ((0xFF & transport[0]) + 1 != transport.length) {
                        throw new TransportException((byte) 1);
                    }
                    // The opcode is compared as a signed byte, so -16 and -15 match the raw values
                    // 0xF0 and 0xF1.
                    byte opcode = (byte) (transport[1] & 0xFF);
                    if (opcode == -16) {
                        byte[] bl = this.authHandler.getChallenge(transport, this.channel, this.sessions, connection);
                        return bl;
                    }
                    if (opcode == -15) {
                        byte[] bl = this.readHandler.verifyChallenge(transport, connection);
                        return bl;
                    }
                    // Opcodes 1 to 11 each go to one handler, and each handler receives its own
                    // subset of channel, sessions, keyProvider and callback.
                    switch (opcode) {
                        case 1: {
                            byte[] bl = this.selectHandler.startSession(transport, this.callback, this.sessions, this.keyProvider, connection);
                            return bl;
                        }
                        case 2: {
                            byte[] bl = this.deleteHandler.buildVerifyResponse(transport, this.channel, this.sessions, connection);
                            return bl;
                        }
                        case 3: {
                            byte[] bl = this.changeKeyHandler.readRecord(transport, this.channel, this.sessions, this.keyProvider, connection);
                            return bl;
                        }
                        case 4: {
                            byte[] bl = this.resetHandler.buildUpdateRecordResponse(transport, this.channel, this.sessions, this.keyProvider, connection);
                            return bl;
                        }
                        case 5: {
                            byte[] bl = this.writeHandler.writeFile(transport, this.keyProvider, connection);
                            return bl;
                        }
                        case 6: {
                            byte[] bl = this.listHandler.buildInitResponse(transport, this.channel, this.sessions, connection);
                            return bl;
                        }
                        case 7: {
                            byte[] bl = this.updateHandler.readFile(transport, this.channel, this.sessions, this.keyProvider, connection);
                            return bl;
                        }
                        case 8: {
                            byte[] bl = this.extendHandler.buildUpdateBinaryResponse(transport, this.channel, this.sessions, this.keyProvider, connection);
                            return bl;
                        }
                        case 9: {
                            byte[] bl = this.infoHandler.executeSecureMessage(transport, this.keyProvider, connection);
                            return bl;
                        }
                        case 10: {
                            byte[] bl = this.createFileHandler.updateFile(transport, this.channel, this.sessions, connection);
                            return bl;
                        }
                        case 11: {
                            byte[] bl = this.valueHandler.buildFinalResponse(transport, this.channel, this.sessions, connection);
                            return bl;
                        }
                    }
                    // Any other opcode, such as 0, 12 and above, or a negative value other than
                    // -16 and -15, falls through to the default three-byte reply.
                    byte[] bl = this.buildDefaultResponse(transport);
                    return bl;
                }
                throw new TransportException((byte) 1);
            }
            throw new TransportException((byte) 1);
        } catch (TransportException caught) {
            ex = caught;
        }
        // Any failure resets the connection state; status -15 keeps the file selected.
        if (ex.getStatus() == -15) {
            connection.setState(LcState.eLC_State_file_selected);
        } else {
            connection.setState(LcState.eLC_State_ready);
        }
        byte by = ex.getStatus();
        // Status -1 gets a fixed three-byte frame holding the length 2, the status and the code;
        // every other status returns the exception's own data.
        if (by == -1) {
            return new byte[]{2, ex.getStatus(), ex.getCode()};
        }
        return ex.getData();
    }

    private byte[] buildDefaultResponse(byte[] command) {
        // Example: for opcode 0x20 the reply is {2, 0x20, 5}, a length byte of 2 followed by the
        // echoed opcode and the value 5.
        byte[] rspData = new byte[]{2, command[1], 5};
        return rspData;
    }

    public void release() {
    }

    public enum KeyType {
        eLC_KeyType_Unknown,
        eLC_KeyType_RW,
        eLC_KeyType_RO,
        eLC_KeyType_WO
    }

    /**
     * Connection states; in this class a failed frame sets only eLC_State_ready or
     * eLC_State_file_selected.
     */
    public enum LcState {
        eLC_State_ready,
        eLC_State_file_selected,
        eLC_State_challenged,
        eLC_State_file_rw_authenticated,
        eLC_State_file_ro_authenticated,
        eLC_State_file_wo_authenticated
    }

}
