package com.telmerex.mobile.sdk.services.nfc.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.hce.ApduHandlerCallback;

/**
 * Android HCE service of the SDK's AIDs: hands each command APDU to {@link NfcHceExchange}
 * and sends the response the plugin returns through it.
 */
public class NfcHceHandler extends HostApduService {
    private static final byte[] SW_NOT_READY = {(byte) 0x69, (byte) 0x85};

    private final ApduHandlerCallback.ApduHandlerStub callback = new ApduHandlerCallback.ApduHandlerStub() {
        @Override
        public void onTextReceived(String apdu) {
        }

        @Override
        public void onApduReceived(byte[] apdu) {
            sendResponseApdu(apdu);
        }
    };

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        try {
            if (NfcHceExchange.exchange != null) {
                NfcHceExchange.exchange.registerCallback(callback);
                if (NfcHceExchange.exchange.processRequest(0, (byte) 0, null, commandApdu)) {
                    return null;
                }
            }
        } catch (RemoteException ignored) {
        }
        return SW_NOT_READY;
    }

    @Override
    public void onDeactivated(int reason) {
        if (NfcHceExchange.exchange != null) {
            NfcHceExchange.exchange.unregisterCallback(callback);
        }
    }
}
