package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/** Builds the command APDUs of the Seos applet. */
public final class SeosApduFactory {
    private static final byte CLA_ISO = 0x00;
    private static final byte CLA_PROPRIETARY = (byte) 0x80;

    private SeosApduFactory() {
    }

    private static ApduCommand command(byte cla, int ins, int p1, int p2, byte[] data, Integer le) {
        return new ApduCommand(new byte[] {cla, (byte) ins, (byte) p1, (byte) p2}, data, le);
    }

    private static byte[] oidList(byte[][] oids) {
        FluentOutputStream out = new FluentOutputStream();
        for (byte[] oid : oids) {
            out.write(new Oid(oid).tlvEncode());
        }
        return out.toByteArray();
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        return command(CLA_ISO, 0xA4, 0x04, 0x00, aid, 256);
    }

    public static ApduCommand selectAdfCommand(byte keyReference, byte[][] oids) {
        return command(CLA_PROPRIETARY, 0xA5, 0x04, keyReference, oidList(oids), 256);
    }

    public static ApduCommand listAdfCommand(boolean includeGlobal, boolean includeInactive) {
        int p2 = (includeGlobal ? 0x01 : 0) | (includeInactive ? 0x02 : 0);
        return command(CLA_PROPRIETARY, 0xA6, 0x00, p2, null, 256);
    }

    public static ApduCommand selectGlobalAdfWithResponseCommand(byte fileNumber) {
        return command(CLA_PROPRIETARY, 0xA5, 0x00, fileNumber, null, 256);
    }

    public static ApduCommand selectGlobalAdfCommand() {
        return command(CLA_PROPRIETARY, 0xA5, 0x02, 0x00, null, null);
    }

    public static ApduCommand getChallengeCommand(byte keyReference, byte[] data) {
        return command(CLA_ISO, 0x87, 0x00, keyReference, data, 256);
    }

    public static ApduCommand getDataCommand(byte[] tag) {
        return command(CLA_ISO, 0xCB, 0x3F, 0xFF, tag, 256);
    }

    public static ApduCommand putDataCommand() {
        return command(CLA_ISO, 0xDB, 0x3F, 0xFF, null, null);
    }

    public static ApduCommand amrCommand() {
        return command(CLA_PROPRIETARY, 0xAE, 0x00, 0x00, null, 256);
    }

    public static ApduCommand removeApplicationCommand(Oid oid) {
        return command(CLA_PROPRIETARY, 0xE4, 0x00, 0x00, oid.tlvEncode(), null);
    }

    /** GET RESPONSE asking for the byte count that SW2 of a 61xx status announced. */
    public static ApduCommand getResponseCommand(StatusWord statusWord) {
        return command(CLA_ISO, 0xC0, 0x00, 0x00, null, statusWord.sw2() == 0 ? 256 : statusWord.sw2());
    }

    public static ApduCommand activateAdfCommand(byte[] oid, boolean oneTime) {
        return command(CLA_PROPRIETARY, 0x44, oneTime ? 0x02 : 0x00, 0x00, new Oid(oid).tlvEncode(), null);
    }

    public static ApduCommand activateGlobal() {
        return command(CLA_PROPRIETARY, 0x44, 0x01, 0x00, null, null);
    }

    public static ApduCommand activateGlobalOneTime() {
        return command(CLA_PROPRIETARY, 0x44, 0x03, 0x00, null, null);
    }

    public static ApduCommand deactivateAdfCommand(byte[] oid, boolean oneTime) {
        return command(CLA_PROPRIETARY, 0x04, oneTime ? 0x02 : 0x00, 0x00, new Oid(oid).tlvEncode(), null);
    }

    public static ApduCommand deactivateGlobalCommand() {
        return command(CLA_PROPRIETARY, 0x04, 0x01, 0x00, null, null);
    }

    public static ApduCommand akeCommand(byte keyReference) {
        return command(CLA_ISO, 0x87, 0x01, keyReference, null, 256);
    }

    public static ApduCommand generalAuthenticateEcc(byte keyReference) {
        return command(CLA_ISO, 0x86, 0x00, keyReference, null, 256);
    }

    public static ApduCommand generalAuthenticateEccTerminalMode(byte keyReference) {
        return command(CLA_ISO, 0x86, 0x01, keyReference, null, 256);
    }

    public static ApduCommand adminSelectAdfCommand(byte[][] oids) {
        return command(CLA_PROPRIETARY, 0xA5, 0x06, 0x00, oidList(oids), 256);
    }

    public static ApduCommand clearFileSystemCommand() {
        return command(CLA_PROPRIETARY, 0xE0, 0x00, 0x00, null, null);
    }

    public static ApduCommand initializeFileSystemCommand(byte[] key) {
        return command(CLA_PROPRIETARY, 0xE2, 0x00, 0x00, key, null);
    }
}
