/*
 * Shared checks for secure-channel commands: index sequencing, length and alignment of read
 * arguments, MAC verification through a SecureChannel, and lookup of a storage file that is active
 * and enabled for the connection's interface. Failed checks throw TransportException with a byte
 * code. The file lookups keep the code of any TransportException and turn every other exception
 * into code 1. MAC checks advance the channel's chaining value, so verifications must follow the
 * peer's order.
 */
package com.telmerex.mobile.sdk.securechannel;

import com.telmerex.mobile.sdk.lcconnection.ConnectionContext;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.ReaderSettings;
import com.telmerex.mobile.sdk.file2.FileObjectManager;
import com.telmerex.mobile.sdk.file2.FileOperationException;
import com.telmerex.mobile.sdk.file2.StorageFile;
import com.telmerex.mobile.sdk.manager.TransportException;
import com.telmerex.mobile.sdk.errors.ByteUtils2;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

abstract class CommandValidator {
    /**
     * Passes only when current lies within lowerBound..upperBound inclusive and expected equals
     * current + 1; bounds 0 and 5 with current 3 need expected 4, and failures are code 2.
     */
    void checkIndexRange(int lowerBound, int upperBound, int current, int expected)
            throws TransportException {
        if ((current < lowerBound) || (current > upperBound)) {
            throw new TransportException((byte) 2);
        }
        if (current + 1 != expected) {
            throw new TransportException((byte) 2);
        }
    }

    void checkEquals(int actual, int expected) throws TransportException {
        if (actual != expected) {
            throw new TransportException((byte) 3);
        }
    }

    /**
     * The received index must repeat previous and next must follow it by one; 7, 7, 8 passes,
     * while 7, 8, 9 fails with code 2.
     */
    void checkIndexStep(int previous, int current, int next)
            throws TransportException {
        if (current != previous) {
            throw new TransportException((byte) 2);
        }
        if (current + 1 != next) {
            throw new TransportException((byte) 2);
        }
    }

    /**
     * Rounds actual up to a multiple of 16 before comparing, so 20 becomes 32 while 32 or 0 stay
     * unchanged.
     */
    void checkPaddedLength(int actual, int expected) throws TransportException {
        int remainder = actual % 16;
        if (remainder > 0) {
            actual += 16 - remainder;
        }
        checkEquals(actual, expected);
    }

    /**
     * Reads must cover 16 to 224 bytes in whole 16-byte blocks, start on a 16-byte boundary and
     * end within the file; offset 32 with length 48 passes for an 80-byte file but not a 64-byte
     * one.
     */
    void checkReadArgs(int length, int offset, long fileSize) throws TransportException {
        if ((length < 16) || (length > 224)) {
            throw new TransportException((byte) 3);
        }
        if (offset % 16 != 0) {
            throw new TransportException((byte) 3);
        }
        if (length % 16 != 0) {
            throw new TransportException((byte) 3);
        }
        if (offset + length > fileSize) {
            throw new TransportException((byte) 3);
        }
    }

    /**
     * Recomputes the tag over everything before the trailing 8 bytes and compares; a 24-byte
     * message is MACed over bytes 0 to 15 and checked against bytes 16 to 23.
     */
    boolean verifyMac(SecureChannel channel, byte[] incoming) throws TransportException {
        ByteBuffer buffer = ByteBuffer.wrap(incoming);
        byte[] received = new byte[8];
        // the last 8 bytes carry the MAC
        int macOffset = incoming.length - 8;
        // Messages of 8 bytes or fewer have no body and are rejected before the channel is
        // touched, leaving its chain unchanged.
        if (macOffset < 1) {
            return false;
        }
        if (channel == null) {
            throw new TransportException((byte) 1);
        }
        // computeMac replaces the channel's chaining value, so each verification advances the
        // chain whether or not the tags match.
        byte[] computed = channel.computeMac(incoming, macOffset);
        ((Buffer) buffer).position(macOffset);
        buffer.get(received, 0, 8);
        return Arrays.equals(computed, received);
    }

    /**
     * Tags everything written to buffer so far and advances the chain like verifyMac.
     */
    byte[] computeMacOf(SecureChannel channel, ByteArrayOutputStream buffer) throws TransportException {
        if (channel == null) {
            throw new TransportException((byte) 1);
        }
        return channel.computeMac(buffer.toByteArray(), buffer.size());
    }

    /**
     * Opens the primary file, requires it active in interfaceManager, then requires the flag for
     * the context's interface type; refusals are code -128, and a type other than BLE peripheral,
     * BLE central or HCE is code 1.
     */
    StorageFile findAuthorizedDevice(ConnectionContext context, FileIdentifier fileId,
                                     InterfaceManager interfaceManager, FileObjectManager fileManager)
            throws TransportException {
        try {
            StorageFile file;
            try {
                // An unopenable file is refused like an unauthorized one rather than reported as
                // an internal error.
                file = fileManager.openPrimaryFile(fileId, false);
            } catch (FileOperationException e) {
                throw new TransportException((byte) -128);
            }
            if (!isAuthorized(file, interfaceManager)) {
                throw new TransportException((byte) -128);
            }
            RfInterfaces interfaces = file.getRfInterfaces();
            if (context.getType() == PluginInterfaceSource.BLE_PERIPHERAL) {
                if (!interfaces.getBlePeripheral()) {
                    throw new TransportException((byte) -128);
                }
            } else if (context.getType() == PluginInterfaceSource.BLE_CENTRAL) {
                if (!interfaces.getBleCentral()) {
                    throw new TransportException((byte) -128);
                }
            } else if (context.getType() == PluginInterfaceSource.HCE) {
                if (!interfaces.getHceHardware()) {
                    throw new TransportException((byte) -128);
                }
            } else {
                throw new TransportException((byte) 1);
            }
            return file;
        } catch (Exception e) {
            if (e instanceof TransportException) {
                throw new TransportException(((TransportException) e).getCode());
            }
            throw new TransportException((byte) 1);
        }
    }

    /**
     * Looks settings up by the file's own name when isNameMatching holds, else by its bound name;
     * a missing bound name is code 1, unknown settings mean not authorized.
     */
    boolean isAuthorized(StorageFile file, InterfaceManager interfaceManager)
            throws TransportException {
        try {
            FileIdentifier fileId;
            if (file.isNameMatching()) {
                fileId = file.getFileName();
            } else {
                fileId = file.getBoundName();
                if (fileId == null) {
                    throw new TransportException((byte) 1);
                }
            }
            ReaderSettings settings = interfaceManager.getFile(fileId);
            if (settings == null) {
                return false;
            }
            return settings.isActive();
        } catch (Exception e) {
            if (e instanceof TransportException) {
                throw new TransportException(((TransportException) e).getCode());
            }
            throw new TransportException((byte) 1);
        }
    }

    /**
     * A fully unset identifier maps to the active file's priority, an unset file-id part to the
     * file found by project id, and a fully set identifier yields null; a failed lookup is code
     * -128.
     */
    FileIdentifier resolveTarget(FileIdentifier fileId, InterfaceManager interfaceManager)
            throws TransportException {
        try {
            ReaderSettings settings;
            if (ByteUtils2.isUnset(fileId.toBytes())) {
                settings = interfaceManager.findActiveFile();
                if (settings == null) {
                    throw new TransportException((byte) -128);
                }
                return settings.getPriority();
            }
            if (ByteUtils2.isUnset(fileId.getFileId())) {
                settings = interfaceManager.findFileByNumber(fileId.getProjectId());
                if (settings == null) {
                    throw new TransportException((byte) -128);
                }
                return settings.getPriority();
            }
            return null;
        } catch (Exception e) {
            if (e instanceof TransportException) {
                throw new TransportException(((TransportException) e).getCode());
            }
            throw new TransportException((byte) 1);
        }
    }
}
