package com.telmerex.mobile.sdk.services.nfc.hce;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.hce.ApduHandlerCallback;
import com.telmerex.mobile.sdk.hce.HceEventListener;
import com.telmerex.mobile.sdk.hce.HceLibExchangeInterface;

/**
 * Bound service that joins the HCE plugin (hce.NfcConnectivity, a session callback) and the
 * {@link NfcHceHandler} APDU service (an APDU callback): requests go to the session callback,
 * responses back to the APDU service.
 */
public class NfcHceExchange extends Service {
    private static HceEventListener sessionCallback;
    private static ApduHandlerCallback apduCallback;
    private static int status;

    private final HceLibExchangeInterface.HceLibExchangeStub binder = new HceLibExchangeInterface.HceLibExchangeStub() {
        @Override
        public void setStatus(int ready) {
            status = ready;
        }

        @Override
        public void sendFrame(long sessionId, byte syncInfo, byte[] payload) throws RemoteException {
            HceEventListener cb = sessionCallback;
            if (cb != null) {
                cb.onResponseReceived(sessionId, syncInfo, payload);
            }
        }

        @Override
        public void registerSessionCallback(HceEventListener hceSessionCallback) {
            sessionCallback = hceSessionCallback;
        }

        @Override
        public void unregisterSessionCallback(HceEventListener hceSessionCallback) {
            if (sessionCallback == hceSessionCallback) {
                sessionCallback = null;
            }
        }

        @Override
        public void registerCallback(ApduHandlerCallback hceCallback) {
            apduCallback = hceCallback;
        }

        @Override
        public void unregisterCallback(ApduHandlerCallback hceCallback) {
            if (apduCallback == hceCallback) {
                apduCallback = null;
            }
        }

        @Override
        public void sendResponse(byte[] response) throws RemoteException {
            ApduHandlerCallback cb = apduCallback;
            if (cb != null) {
                cb.onApduReceived(response);
            }
        }

        @Override
        public boolean processRequest(long sessionId, byte syncInfo, String aid, byte[] request) throws RemoteException {
            HceEventListener cb = sessionCallback;
            if (cb == null || status == 0) {
                return false;
            }
            cb.onDataReceived(sessionId, syncInfo, aid, request);
            return true;
        }
    };

    static HceLibExchangeInterface exchange;

    @Override
    public void onCreate() {
        super.onCreate();
        exchange = binder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        exchange = binder;
        return binder;
    }
}
