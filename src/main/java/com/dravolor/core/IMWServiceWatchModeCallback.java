/*
 * Carries one callback, onWatchPageChanged(int), across a Binder. Stub receives: onTransact checks
 * the token, reads the page int and calls the subclass's implementation. Proxy sends: it writes
 * the token and the page, then blocks in transact until the other side returns. asInterface
 * returns the local object within the same process and a Proxy otherwise.
 */
package com.dravolor.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Messaging service watch mode callback interface.
 * Gets triggered on watch page changed
 */
@SuppressWarnings("ALL")
public interface IMWServiceWatchModeCallback extends IInterface {

    /**
     * Stub for routing incoming calls to the implementation
     */
    abstract class Stub extends Binder
            implements IMWServiceWatchModeCallback {
        /**
         * Must equal the token that Proxy writes; enforceInterface rejects calls carrying any
         * other descriptor.
         */
        private static final String DESCRIPTOR = "com.dravolor.core.IMWServiceWatchModeCallback";
        static final int TRANSACTION_onWatchPageChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Lets queryLocalInterface in this process return this object, so asInterface hands
            // back the implementation itself.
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
        public static IMWServiceWatchModeCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null
                    && iInterface instanceof IMWServiceWatchModeCallback) {
                return ((IMWServiceWatchModeCallback) iInterface);
            }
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
                    // INTERFACE_TRANSACTION asks which interface this binder implements, and the
                    // answer is the descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onWatchPageChanged:
                    data.enforceInterface(DESCRIPTOR);

                    // The page is the only payload, read in the same order Proxy wrote it after
                    // the token.
                    int watchPage = data.readInt();
                    this.onWatchPageChanged(watchPage);
                    // Marks success so the caller's readException returns normally.
                    reply.writeNoException();

                    return true;
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMWServiceWatchModeCallback {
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
            public void onWatchPageChanged(int watchPage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(watchPage);
                    mRemote.transact(TRANSACTION_onWatchPageChanged, _data, _reply, 0);
                    // Rethrows an exception reported by the receiving side; with flags of 0 the
                    // call blocks until that reply arrives.
                    _reply.readException();
                } finally {
                    // Recycled in finally, so the Parcels go back to the pool even if transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Gets triggered on changed watch page
     */
    void onWatchPageChanged(int watchPage) throws RemoteException;

}
