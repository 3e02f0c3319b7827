/*
 * Defines a Binder contract for passing HCE requests, responses, frames, status and callbacks
 * between processes. The nested stub is the receiving side: the Binder framework hands each
 * incoming Parcel to onTransact, which unmarshals the arguments by transaction code and calls the
 * abstract methods a subclass implements. The private proxy is the calling side: it writes
 * arguments into a Parcel and sends them through the remote binder. asInterface picks between the
 * two, so a caller gets either the local object or a proxy. Both sides must agree on the
 * descriptor, the transaction codes and the order in which fields are written and read.
 */
package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HceLibExchangeInterface extends IInterface {
    public void setStatus(int ready) throws RemoteException;
    public void sendFrame(long sessionId, byte syncInfo, byte[] payload) throws RemoteException;

    public void registerSessionCallback(HceEventListener hceSessionCallback) throws RemoteException;
    public void registerCallback(ApduHandlerCallback hceCallback) throws RemoteException;
    public void unregisterCallback(ApduHandlerCallback hceCallback);
    public void unregisterSessionCallback(HceEventListener hceSessionCallback) throws RemoteException;
    public void sendResponse(byte[] response) throws RemoteException;
    /**
     * Returns a verdict on an incoming request; across processes the boolean travels as an int, 1
     * for true and 0 for false.
     */
    public boolean processRequest(long sessionId, byte syncInfo, String aid, byte[] request) throws RemoteException;


    /**
     * A subclass supplies the method bodies, and Binder calls onTransact once per incoming
     * transaction.
     */
    public abstract class HceLibExchangeStub extends Binder implements HceLibExchangeInterface {
        /**
         * Written first into every outgoing Parcel and checked on receipt; if the two processes
         * use different strings, enforceInterface throws SecurityException.
         */
        private static final String DESCRIPTOR = "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibExchangeServiceInterface";
        /**
         * The codes name the method on the wire and must be identical in proxy and stub;
         * renumbering one breaks callers built against the old numbers. The session callbacks take
         * the lowest codes, 1 and 2.
         */
        static final int TRANSACTION_registerCallback = 3;
        static final int TRANSACTION_unregisterCallback = 4;
        static final int TRANSACTION_sendRequest = 5;
        static final int TRANSACTION_sendResponse = 6;
        static final int TRANSACTION_sendFrame = 7;
        static final int TRANSACTION_setStatus = 8;
        static final int TRANSACTION_registerSessionCallback = 2;
        static final int TRANSACTION_unregisterSessionCallback = 1;

        public HceLibExchangeStub() {
            // Registers this object under the descriptor so queryLocalInterface in the same
            // process finds it and asInterface can skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null stays null, a local stub is returned as is so calls are direct Java calls, and any
         * other binder is wrapped in a proxy that marshals each call.
         */
        public static HceLibExchangeInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queriedInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (queriedInterface == null || !(queriedInterface instanceof HceLibExchangeInterface)) {
                return new HceLibExchangeProxy(obj);
            }
            return (HceLibExchangeInterface) queriedInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 are the range for user transactions, and only those carry
            // the interface token. INTERFACE_TRANSACTION lies outside that range, so it skips the
            // token check and is answered with the descriptor.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            // Each case reads arguments in the same order the proxy wrote them and writes the
            // no-exception marker before any result, because the proxy's readException consumes
            // that marker first.
            switch (code) {
                case TRANSACTION_unregisterSessionCallback:
                    // The caller's listener arrives as a strong binder and its own stub's
                    // asInterface turns it back into a local or proxied listener.
                    unregisterSessionCallback(HceEventListener.HceLibStub.asInterface( data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerSessionCallback:
                    registerSessionCallback(HceEventListener.HceLibStub.asInterface( data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback:
                    registerCallback(ApduHandlerCallback.ApduHandlerStub.asInterface( data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(ApduHandlerCallback.ApduHandlerStub.asInterface( data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // For a call with session 7, sync byte 1, an AID and a request array, the fields
                // are read back as long, byte, string, array; a true result is sent back as 1.
                case TRANSACTION_sendRequest:
                    long requestSessionId = data.readLong();
                    byte requestSyncInfo = data.readByte();
                    String aid = data.readString();
                    byte[] request = data.createByteArray();
                    boolean result = processRequest(requestSessionId, requestSyncInfo, aid, request);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_sendResponse:
                    sendResponse(data.createByteArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendFrame:
                    long frameSessionId = data.readLong();
                    byte frameSyncInfo = data.readByte();
                    byte[] payload = data.createByteArray();
                    sendFrame(frameSessionId, frameSyncInfo, payload);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setStatus:
                    setStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder, which handles the framework's own transactions
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used when the stub lives in another process; it holds that process's binder and turns
         * method calls into Parcels.
         */
        private static class HceLibExchangeProxy implements HceLibExchangeInterface {
            private IBinder mRemote;

            HceLibExchangeProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void registerCallback(ApduHandlerCallback hceCallback) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, so they go back
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(hceCallback);
                    // Flag 0 makes the call synchronous: it blocks until the stub has run and
                    // filled the reply.
                    this.mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows an exception the stub wrote into the reply; on success it just
                    // consumes the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ApduHandlerCallback hceCallback) {
            }

            @Override
            public boolean processRequest(long sessionId, byte syncInfo, String aid, byte[] payload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(sessionId);
                    _data.writeByte(syncInfo);
                    _data.writeString(aid);
                    _data.writeByteArray(payload);
                    this.mRemote.transact(TRANSACTION_sendRequest, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 the stub writes.
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendFrame(long sessionId, byte rfInterface, byte[] payload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(sessionId);
                    // The order long, byte, array must match the reads in the stub's sendFrame
                    // case.
                    _data.writeByte(rfInterface);
                    _data.writeByteArray(payload);
                    this.mRemote.transact(TRANSACTION_sendFrame, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerSessionCallback(HceEventListener hceSessionCallback) {
            }

            @Override
            public void unregisterSessionCallback(HceEventListener hceSessionCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The listener is sent as its binder so the other process can call back into
                    // this one.
                    _data.writeStrongInterface(hceSessionCallback);
                    this.mRemote.transact(TRANSACTION_unregisterSessionCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setStatus(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int reaches the stub's setStatus unchanged.
                    _data.writeInt(status);
                    this.mRemote.transact(TRANSACTION_setStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendResponse(byte[] response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(response);
                    this.mRemote.transact(TRANSACTION_sendResponse, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
