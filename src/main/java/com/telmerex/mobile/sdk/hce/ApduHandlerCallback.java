/*
 * Binder interface by which APDU bytes and text pass across processes to a handler.
 * ApduHandlerStub is the receiving side: onTransact checks the interface token, unpacks the parcel
 * and calls the matching abstract method. asInterface returns the local stub when it lives in the
 * same process, or otherwise an ApduHandlerProxy that packs each call into a parcel and sends it
 * one-way. Proxy and stub must agree on transaction codes 1 and 2 and on the order in which values
 * are written.
 */
package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ApduHandlerCallback extends IInterface{

    void onTextReceived(String apdu);
    void onApduReceived(byte[] apdu) throws RemoteException;

    public static abstract class ApduHandlerStub extends Binder implements ApduHandlerCallback {

        /**
         * Registering this object under the descriptor lets queryLocalInterface in asInterface
         * find it, so same-process callers skip the proxy.
         */
        public ApduHandlerStub() {
            attachInterface(this, "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
        }

        public static ApduHandlerCallback asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (binder == null) return null;
            android.os.IInterface iin = binder.queryLocalInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
            if (iin != null && (iin instanceof ApduHandlerCallback)) {
                return (ApduHandlerCallback) iin;
            }
            return new ApduHandlerStub.ApduHandlerProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only app-defined call codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION are dispatched without the check.
            if(code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
            }
            switch (code) {
                // Answers a descriptor query by writing the interface name into the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
                    return true;
                case 1:
                    onTextReceived(data.readString());
                    return true;
                case 2:
                    // createByteArray reads back the length-prefixed array that writeByteArray
                    // wrote in the proxy.
                    byte[] buffer = data.createByteArray();
                    onApduReceived(buffer);
                    return true;
                default:
                    // Codes other than 1 and 2 go to Binder, which handles the remaining system
                    // transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class ApduHandlerProxy implements ApduHandlerCallback {

            private IBinder remote;

            ApduHandlerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onTextReceived(String text) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
                    data.writeString(text);
                    // Flag 1 is FLAG_ONEWAY, so the call returns without waiting and no reply
                    // parcel is needed.
                    remote.transact(1, data, null, 1);
                } catch (RemoteException ex) {
                    // one-way call; an unreachable remote is ignored
                } finally {
                    // The parcel goes back to the pool whether or not transact succeeded.
                    data.recycle();
                }
            }

            @Override
            public void onApduReceived(byte[] message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
                    data.writeByteArray(message);
                    // Unlike onTextReceived, a RemoteException here propagates to the caller after
                    // the parcel is recycled.
                    remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so handing the proxy on passes along the original
                // remote object.
                return this.remote;
            }
        }

    }
}
