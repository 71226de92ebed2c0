package com.dravolor.core;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dravolor.protocol.Packet;

/**
 * Messaging service interface: pairing and connection of the watch, pages, callbacks and packets.
 * Clients bind to it with the action of the same name.
 */
@SuppressWarnings("ALL")
public interface IMWService extends IInterface {

    /**
     * Stub for routing incoming calls to the implementation
     */
    abstract class Stub extends Binder implements IMWService {
        private static final String DESCRIPTOR = "com.dravolor.core.IMWService";

        static final int TRANSACTION_hasPairedWatch = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPairedWatch = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_pair = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unpair = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getConnectionState = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setAutoReconnect = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getAutoReconnect = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setCurrentPage = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getCurrentPage = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_registerConnectivityCallback = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_unregisterConnectivityCallback = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_registerCommunicationCallback = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_unregisterCommunicationCallback = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_registerWatchModeCallback = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_unregisterWatchModeCallback = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_sendPacket = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_sendGetDeviceTypeRequest = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_sendGetVersionInfoRequest = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_sendGetBatteryStatusMessage = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_sendSetRtc = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_sendSetVibrateMode = IBinder.FIRST_CALL_TRANSACTION + 22;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast the binder to its Java language interface: the stub itself in the same process, a
         * proxy otherwise.
         */
        public static IMWService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IMWService) {
                return (IMWService) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** A leading int flag says whether a parcelable follows. */
        static void writeParcelable(Parcel parcel, Parcelable value) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_hasPairedWatch:
                    final boolean paired = hasPairedWatch();
                    reply.writeNoException();
                    reply.writeInt(paired ? 1 : 0);
                    return true;
                case TRANSACTION_getPairedWatch:
                    final BluetoothDevice device = getPairedWatch();
                    reply.writeNoException();
                    writeParcelable(reply, device);
                    return true;
                case TRANSACTION_pair:
                    pair(readParcelable(data, BluetoothDevice.CREATOR));
                    break;
                case TRANSACTION_unpair:
                    unpair(readParcelable(data, BluetoothDevice.CREATOR));
                    break;
                case TRANSACTION_getConnectionState:
                    final int state = getConnectionState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_connect:
                    connect();
                    break;
                case TRANSACTION_disconnect:
                    disconnect();
                    break;
                case TRANSACTION_setAutoReconnect:
                    setAutoReconnect(data.readInt() != 0);
                    break;
                case TRANSACTION_getAutoReconnect:
                    final boolean on = getAutoReconnect();
                    reply.writeNoException();
                    reply.writeInt(on ? 1 : 0);
                    return true;
                case TRANSACTION_setCurrentPage:
                    setCurrentPage(data.readInt());
                    break;
                case TRANSACTION_getCurrentPage:
                    final int page = getCurrentPage();
                    reply.writeNoException();
                    reply.writeInt(page);
                    return true;
                case TRANSACTION_registerConnectivityCallback:
                    registerConnectivityCallback(
                            IMWServiceConnectivityCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterConnectivityCallback:
                    unregisterConnectivityCallback(
                            IMWServiceConnectivityCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_registerCommunicationCallback:
                    registerCommunicationCallback(
                            IMWServiceCommunicationCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCommunicationCallback:
                    unregisterCommunicationCallback(
                            IMWServiceCommunicationCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_registerWatchModeCallback:
                    registerWatchModeCallback(
                            IMWServiceWatchModeCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterWatchModeCallback:
                    unregisterWatchModeCallback(
                            IMWServiceWatchModeCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_sendPacket:
                    sendPacket(readParcelable(data, Packet.CREATOR));
                    break;
                case TRANSACTION_sendGetDeviceTypeRequest:
                    sendGetDeviceTypeRequest();
                    break;
                case TRANSACTION_sendGetVersionInfoRequest:
                    sendGetVersionInfoRequest();
                    break;
                case TRANSACTION_sendGetBatteryStatusMessage:
                    sendGetBatteryStatusMessage();
                    break;
                case TRANSACTION_sendSetRtc:
                    sendSetRtc(data.readLong());
                    break;
                case TRANSACTION_sendSetVibrateMode:
                    sendSetVibrateMode(data.readInt(), data.readInt(), data.readInt());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IMWService {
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

            /** What a call writes after the interface token. */
            private interface Arguments {
                void writeTo(Parcel data);
            }

            /**
             * Makes a synchronous call and returns the reply, positioned after the exception
             * header; the caller recycles it.
             */
            private Parcel call(int code, Arguments arguments) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arguments != null) {
                        arguments.writeTo(data);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException e) {
                    reply.recycle();
                    throw e;
                } catch (RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private void callVoid(int code, Arguments arguments) throws RemoteException {
                call(code, arguments).recycle();
            }

            private int callInt(int code) throws RemoteException {
                final Parcel reply = call(code, null);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private void callWithBinder(int code, final IInterface callback) throws RemoteException {
                callVoid(code, new Arguments() {
                    @Override
                    public void writeTo(Parcel data) {
                        data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    }
                });
            }

            private void callWithParcelable(int code, final Parcelable value)
                    throws RemoteException {
                callVoid(code, new Arguments() {
                    @Override
                    public void writeTo(Parcel data) {
                        writeParcelable(data, value);
                    }
                });
            }

            @Override
            public boolean hasPairedWatch() throws RemoteException {
                return callInt(TRANSACTION_hasPairedWatch) != 0;
            }

            @Override
            public BluetoothDevice getPairedWatch() throws RemoteException {
                final Parcel reply = call(TRANSACTION_getPairedWatch, null);
                try {
                    return readParcelable(reply, BluetoothDevice.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void pair(BluetoothDevice device) throws RemoteException {
                callWithParcelable(TRANSACTION_pair, device);
            }

            @Override
            public void unpair(BluetoothDevice device) throws RemoteException {
                callWithParcelable(TRANSACTION_unpair, device);
            }

            @Override
            public int getConnectionState() throws RemoteException {
                return callInt(TRANSACTION_getConnectionState);
            }

            @Override
            public void connect() throws RemoteException {
                callVoid(TRANSACTION_connect, null);
            }

            @Override
            public void disconnect() throws RemoteException {
                callVoid(TRANSACTION_disconnect, null);
            }

            @Override
            public void setAutoReconnect(final boolean on) throws RemoteException {
                callVoid(TRANSACTION_setAutoReconnect, new Arguments() {
                    @Override
                    public void writeTo(Parcel data) {
                        data.writeInt(on ? 1 : 0);
                    }
                });
            }

            @Override
            public boolean getAutoReconnect() throws RemoteException {
                return callInt(TRANSACTION_getAutoReconnect) != 0;
            }

            @Override
            public void setCurrentPage(final int page) throws RemoteException {
                callVoid(TRANSACTION_setCurrentPage, new Arguments() {
                    @Override
                    public void writeTo(Parcel data) {
                        data.writeInt(page);
                    }
                });
            }

            @Override
            public int getCurrentPage() throws RemoteException {
                return callInt(TRANSACTION_getCurrentPage);
            }

            @Override
            public void registerConnectivityCallback(IMWServiceConnectivityCallback cb)
                    throws RemoteException {
                callWithBinder(TRANSACTION_registerConnectivityCallback, cb);
            }

            @Override
            public void unregisterConnectivityCallback(IMWServiceConnectivityCallback cb)
                    throws RemoteException {
                callWithBinder(TRANSACTION_unregisterConnectivityCallback, cb);
            }

            @Override
            public void registerCommunicationCallback(IMWServiceCommunicationCallback cb)
                    throws RemoteException {
                callWithBinder(TRANSACTION_registerCommunicationCallback, cb);
            }

            @Override
            public void unregisterCommunicationCallback(IMWServiceCommunicationCallback cb)
                    throws RemoteException {
                callWithBinder(TRANSACTION_unregisterCommunicationCallback, cb);
            }

            @Override
            public void registerWatchModeCallback(IMWServiceWatchModeCallback cb)
                    throws RemoteException {
                callWithBinder(TRANSACTION_registerWatchModeCallback, cb);
            }

            @Override
            public void unregisterWatchModeCallback(IMWServiceWatchModeCallback cb)
                    throws RemoteException {
                callWithBinder(TRANSACTION_unregisterWatchModeCallback, cb);
            }

            @Override
            public void sendPacket(Packet packet) throws RemoteException {
                callWithParcelable(TRANSACTION_sendPacket, packet);
            }

            @Override
            public void sendGetDeviceTypeRequest() throws RemoteException {
                callVoid(TRANSACTION_sendGetDeviceTypeRequest, null);
            }

            @Override
            public void sendGetVersionInfoRequest() throws RemoteException {
                callVoid(TRANSACTION_sendGetVersionInfoRequest, null);
            }

            @Override
            public void sendGetBatteryStatusMessage() throws RemoteException {
                callVoid(TRANSACTION_sendGetBatteryStatusMessage, null);
            }

            @Override
            public void sendSetRtc(final long time) throws RemoteException {
                callVoid(TRANSACTION_sendSetRtc, new Arguments() {
                    @Override
                    public void writeTo(Parcel data) {
                        data.writeLong(time);
                    }
                });
            }

            @Override
            public void sendSetVibrateMode(final int onDuration, final int offDuration,
                    final int cyclesNumber) throws RemoteException {
                callVoid(TRANSACTION_sendSetVibrateMode, new Arguments() {
                    @Override
                    public void writeTo(Parcel data) {
                        data.writeInt(onDuration);
                        data.writeInt(offDuration);
                        data.writeInt(cyclesNumber);
                    }
                });
            }
        }
    }

    boolean hasPairedWatch() throws RemoteException;

    BluetoothDevice getPairedWatch() throws RemoteException;

    void pair(BluetoothDevice device) throws RemoteException;

    void unpair(BluetoothDevice device) throws RemoteException;

    /**
     * @return a WatchConnection state: 2 connected, 6 disconnected, ...
     */
    int getConnectionState() throws RemoteException;

    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void setAutoReconnect(boolean on) throws RemoteException;

    boolean getAutoReconnect() throws RemoteException;

    void setCurrentPage(int page) throws RemoteException;

    int getCurrentPage() throws RemoteException;

    void registerConnectivityCallback(IMWServiceConnectivityCallback cb) throws RemoteException;

    void unregisterConnectivityCallback(IMWServiceConnectivityCallback cb) throws RemoteException;

    void registerCommunicationCallback(IMWServiceCommunicationCallback cb) throws RemoteException;

    void unregisterCommunicationCallback(IMWServiceCommunicationCallback cb)
            throws RemoteException;

    void registerWatchModeCallback(IMWServiceWatchModeCallback cb) throws RemoteException;

    void unregisterWatchModeCallback(IMWServiceWatchModeCallback cb) throws RemoteException;

    void sendPacket(Packet packet) throws RemoteException;

    void sendGetDeviceTypeRequest() throws RemoteException;

    void sendGetVersionInfoRequest() throws RemoteException;

    void sendGetBatteryStatusMessage() throws RemoteException;

    void sendSetRtc(long time) throws RemoteException;

    void sendSetVibrateMode(int onDuration, int offDuration, int cyclesNumber)
            throws RemoteException;
}
