/*
 * Defines a Binder callback interface for four HCE events, so they can be delivered within one
 * process or across processes. A receiver extends HceLibStub, whose onTransact checks the
 * interface token, reads the arguments and dispatches transaction codes 1 to 4 to the matching
 * callback. A sender obtains a listener through asInterface: an in-process stub is returned as is,
 * while a remote binder is wrapped in HceLibProxy, which writes the token and arguments and sends
 * a one-way transaction. Both sides rely on the same descriptor string, codes and argument order.
 */
package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HceEventListener extends IInterface {

    void onDataReceived(long applicationId, byte mode, String message, byte[] reference) throws RemoteException;
    void onResponseReceived(long applicationId, byte mode, byte[] response) throws RemoteException;
    void onStateChanged(int state) throws RemoteException;
    void onReady() throws RemoteException;

    public static abstract class HceLibStub extends Binder implements HceEventListener {

        public HceLibStub() {
            // Registering under the descriptor lets queryLocalInterface in asInterface return this
            // object to same-process callers, so no parcels are used.
            attachInterface(this, "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework sends INTERFACE_TRANSACTION to ask for the descriptor, which is
            // answered in the reply.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
                return true;
            }
            // Only the four known codes are token-checked; enforceInterface throws a
            // SecurityException on a mismatched token, and other codes go to the Binder default.
            if (code >= 1 && code <= 4) {
                data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
            }
            switch (code) {
                case 1:
                    // Reads must follow the proxy's write order: long, byte, string, then byte
                    // array. No reply is written because callers send one-way with a null reply.
                    onDataReceived(data.readLong(), data.readByte(), data.readString(), data.createByteArray());
                    return true;
                case 2:
                    onResponseReceived(data.readLong(), data.readByte(), data.createByteArray());
                    return true;
                case 3:
                    onStateChanged(data.readInt());
                    return true;
                case 4:
                    onReady();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static HceEventListener asInterface(IBinder binder) {
            // A null binder yields a null listener rather than a proxy.
            if (binder == null) return null;
            android.os.IInterface iin = binder.queryLocalInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
            if (iin != null && (iin instanceof HceEventListener)) {
                return (HceEventListener) iin;
            }
            // Each call on a remote binder creates a new proxy object.
            return new HceLibStub.HceLibProxy(binder);
        }

        private static class HceLibProxy implements HceEventListener {

            private IBinder remote;

            HceLibProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onDataReceived(long applicationId, byte mode, String message, byte[] reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
                    data.writeLong(applicationId);
                    data.writeByte(mode);
                    data.writeString(message);
                    data.writeByteArray(reference);
                    // Flag 1 is FLAG_ONEWAY, so transact returns without waiting for the receiver
                    // and no reply parcel is needed.
                    remote.transact(1, data, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Exposing the wrapped binder lets the proxy be passed on and resolved again
                // through asInterface.
                return this.remote;
            }

            @Override
            public void onResponseReceived(long applicationId, byte mode, byte[] response) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
                    data.writeLong(applicationId);
                    data.writeByte(mode);
                    data.writeByteArray(response);
                    // The long, byte, array order must match case 2 in onTransact.
                    remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
                    data.writeInt(state);
                    remote.transact(3, data, null, 1);
                }finally {
                    data.recycle();
                }
            }

            @Override
            public void onReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
                    // Only the token is sent; code 4 carries no arguments.
                    remote.transact(4, data, null, 1);
                }finally {
                    data.recycle();
                }
            }
        }
    }
}
