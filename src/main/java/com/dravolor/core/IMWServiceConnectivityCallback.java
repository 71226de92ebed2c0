/*
 * Carries one callback, onConnectionStateChanged, across a Binder between processes. Stub is the
 * receiving end: a subclass implements the callback, and onTransact unpacks each incoming Parcel
 * into a call on it. Proxy is the sending end: it packs the Watch into a Parcel and calls transact
 * on the remote binder. asInterface chooses between them, and both ends must agree on the
 * descriptor, the transaction code and the Parcel layout of interface token, presence flag, then
 * Watch.
 */
package com.dravolor.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Messaging service connectivity callback interface.
 */
@SuppressWarnings("ALL")
public interface IMWServiceConnectivityCallback extends IInterface {

    /**
     * Stub for routing incoming calls to the implementation
     */
    abstract class Stub extends Binder
            implements IMWServiceConnectivityCallback {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so a call made with another token is rejected.
         */
        private static final String DESCRIPTOR =
                "com.dravolor.core.IMWServiceConnectivityCallback";
        static final int TRANSACTION_onConnectionStateChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it and asInterface can skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast the binder to its Java language interface.
         * <p/>
         * If the binder is in the same process as the stub - simply return the underlying
         * interface.
         * <p/>
         * Otherwise return a new proxy for it
         */
        public static IMWServiceConnectivityCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null
                    && iInterface instanceof IMWServiceConnectivityCallback) {
                return (IMWServiceConnectivityCallback) iInterface;
            }
            // The binder is remote, so calls go through a new Proxy that parcels them.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onConnectionStateChanged:
                    data.enforceInterface(DESCRIPTOR);

                    // The int flag written by Proxy is 1 when a Watch follows and 0 for null, and
                    // null means the device is disconnected.
                    Watch connectedDevice = data.readInt() != 0
                            ? (Watch) Watch.CREATOR.createFromParcel(data)
                            : null;
                    this.onConnectionStateChanged(connectedDevice);
                    reply.writeNoException();

                    return true;
            }
            // Codes not handled here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMWServiceConnectivityCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onConnectionStateChanged(Watch connectedDevice) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (connectedDevice != null) {
                        _data.writeInt(1);
                        connectedDevice.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags of 0 make this a blocking two-way call; readException then rethrows
                    // any exception the receiving side reported.
                    mRemote.transact(TRANSACTION_onConnectionStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally, so the pooled Parcels are returned even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Gets triggered on connection state changed to the connected device
     *
     * @param connectedDevice {@link Watch} or null if device is disconnected
     * @throws RemoteException
     */
    void onConnectionStateChanged(Watch connectedDevice) throws RemoteException;

}
