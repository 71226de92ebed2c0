package com.dravolor.core;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dravolor.protocol.Packet;

/**
 * Messaging service communication callback interface: packets from the watch and errors.
 */
@SuppressWarnings("ALL")
public interface IMWServiceCommunicationCallback extends IInterface {

    /**
     * Stub for routing incoming calls to the implementation
     */
    abstract class Stub extends Binder implements IMWServiceCommunicationCallback {
        private static final String DESCRIPTOR =
                "com.dravolor.core.IMWServiceCommunicationCallback";
        static final int TRANSACTION_communicationStateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_communicationEventOccured = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_communicationErrorOccured = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMWServiceCommunicationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IMWServiceCommunicationCallback) {
                return (IMWServiceCommunicationCallback) iInterface;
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_communicationStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    final int state = data.readInt();
                    this.communicationStateChanged(state,
                            IMWService.Stub.readParcelable(data, Watch.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_communicationEventOccured: {
                    data.enforceInterface(DESCRIPTOR);
                    final int eventType = data.readInt();
                    final Packet packet = IMWService.Stub.readParcelable(data, Packet.CREATOR);
                    this.communicationEventOccured(eventType, packet,
                            IMWService.Stub.readParcelable(data, BluetoothDevice.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_communicationErrorOccured: {
                    data.enforceInterface(DESCRIPTOR);
                    final Bundle errorInfo = IMWService.Stub.readParcelable(data, Bundle.CREATOR);
                    this.communicationErrorOccured(errorInfo,
                            IMWService.Stub.readParcelable(data, BluetoothDevice.CREATOR));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMWServiceCommunicationCallback {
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

            private void transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void communicationStateChanged(int state, Watch watch) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(state);
                IMWService.Stub.writeParcelable(data, watch);
                transact(TRANSACTION_communicationStateChanged, data);
            }

            @Override
            public void communicationEventOccured(int eventType, Packet packet,
                    BluetoothDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(eventType);
                IMWService.Stub.writeParcelable(data, packet);
                IMWService.Stub.writeParcelable(data, device);
                transact(TRANSACTION_communicationEventOccured, data);
            }

            @Override
            public void communicationErrorOccured(Bundle errorInfo, BluetoothDevice device)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                IMWService.Stub.writeParcelable(data, errorInfo);
                IMWService.Stub.writeParcelable(data, device);
                transact(TRANSACTION_communicationErrorOccured, data);
            }
        }
    }

    void communicationStateChanged(int BTState, Watch watch) throws RemoteException;

    /**
     * @param eventType 144 (0x90) for a packet received from the watch
     */
    void communicationEventOccured(int eventType, Packet packet, BluetoothDevice device)
            throws RemoteException;

    void communicationErrorOccured(Bundle errorInfo, BluetoothDevice device)
            throws RemoteException;
}
