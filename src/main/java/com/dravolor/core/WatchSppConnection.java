/*
 * Keeps one RFCOMM socket to a Bluetooth watch and moves it through connect, read and disconnect
 * on background threads. connect() starts a thread that opens the socket on channel 1, takes its
 * streams and starts a reader thread. disconnect() starts a thread that interrupts the other
 * threads and closes the socket. The reader splits incoming bytes into length-prefixed packets and
 * hands each one to the registered IOListeners, while send() appends a checksum to outgoing
 * packets. State changes go to the Handler as message codes, and an ACL-disconnect broadcast for
 * this watch triggers disconnect(); the socket, streams and state are shared between the caller's
 * thread and these workers.
 */
package com.dravolor.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.dravolor.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection for Bluetooth SPP watch type
 */
public class WatchSppConnection implements DeviceConnection {
    private static final String TAG = LogUtils.makeLogTag(WatchSppConnection.class);

    /**
     * Current connection state, one of the DeviceConnection STATE_ constants, read and written
     * only through the synchronized getState() and setState().
     */
    private int mState = STATE_DISCONNECTED;

    private Context mContext;

    private BluetoothDevice mWatch;

    private BluetoothAdapter mBluetoothAdapter;

    private Handler mHandler;

    /**
     * When false, setState() still records every change but posts nothing to mHandler.
     */
    private boolean mListenDisconnection;

    /**
     * Set by the connect thread and read by the disconnect thread and the failure path, always
     * through the synchronized accessors below.
     */
    private BluetoothSocket mBluetoothSocket;

    /**
     * Taken from the socket by the connect thread before the reader starts; readFromDevice()
     * treats a null stream as a read error.
     */
    private InputStream mBtInputStream;

    private OutputStream mBtOutputStream;

    private Thread mConnectThread;

    private Thread mReaderThread;

    private Thread mDisconnectThread;

    /**
     * Copy-on-write, so the reader thread can loop over listeners while other threads register or
     * unregister them without a ConcurrentModificationException.
     */
    private List<IOListener> mIOListeners = new CopyOnWriteArrayList<>();

    /**
     * Context and device are required, while a null handler only means no state messages are
     * posted. The ACL receiver is registered here, and disconnectionMonitoring(false) is the only
     * call that unregisters it.
     */
    WatchSppConnection(Context context,
                       BluetoothDevice bluetoothDevice,
                       Handler handler,
                       boolean disconnectionMonitoringOn) {
        if(context == null)
            throw new IllegalArgumentException("Context value is null");

        if(bluetoothDevice == null)
            throw new IllegalArgumentException("BluetoothDevice value is null");

        mContext = context;
        mWatch = bluetoothDevice;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
        mListenDisconnection = disconnectionMonitoringOn;
        disconnectionMonitoring(true);
    }

    /**
     * Change the disconnection monitoring state
     * @param value - state
     */
    public synchronized void disconnectionMonitoring(boolean value) {
        LogUtils.LOGV(TAG, "disconnectionMonitoring("+value+")");
        // Calls should alternate between true and false, because Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if(value) {
            mListenDisconnection = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);

        } else {
            mListenDisconnection = false;
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Posts an empty message whose what is the new state code; setting the current state again is
     * only logged, so the handler sees each transition once.
     */
    private synchronized void setState(int state) {
        LogUtils.LOGV(TAG, "setState("+getStateName(state)+")");
        if(mState == state)
            LogUtils.LOGD(TAG, "State was not changed");
        else {
            mState = state;
            if(mListenDisconnection && mHandler != null)
                mHandler.sendEmptyMessage(mState);
        }
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Used for logging; any code outside the six known states yields STATE_INVALID.
     */
    public String getStateName(int value) {
        String stateDescr;
        switch (value) {
            case STATE_CONNECTED:
                stateDescr = "STATE_CONNECTED";
                break;
            case STATE_CONNECTING:
                stateDescr = "STATE_CONNECTING";
                break;
            case STATE_CONNECTION_FAILED:
                stateDescr = "STATE_CONNECTION_FAILED";
                break;
            case STATE_DISCONNECTED:
                stateDescr = "STATE_DISCONNECTED";
                break;
            case STATE_DISCONNECTING:
                stateDescr = "STATE_DISCONNECTING";
                break;
            case STATE_DISCONNECTION_FAILED:
                stateDescr = "STATE_DISCONNECTION_FAILED";
                break;
            default:
                stateDescr = "STATE_INVALID";
                break;
        }
        return stateDescr;
    }

    private synchronized void setBluetoothSocket(BluetoothSocket value) {
        mBluetoothSocket = value;
    }

    private synchronized BluetoothSocket getBluetoohSocket() {
        return mBluetoothSocket;
    }

    /**
     * Payload and ProtocolHelper.crc(data) are joined into one buffer and written in a single
     * write. A null array is ignored with a warning, while a null output stream (before any
     * connect) raises IOException. Because the method is synchronized, concurrent senders cannot
     * interleave their packets.
     */
    public synchronized void send(byte[] data) throws IOException {
		LogUtils.LOGV(TAG, "send()");
        if(data == null) {
            LogUtils.LOGW(TAG, "Null buffer");
            return;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(data);
        byte[] checksum = ProtocolHelper.crc(data);
        outputStream.write(checksum);
        LogUtils.LOGD(TAG, "Sending -> "
                + ProtocolHelper.encode(data) + " "
                + ProtocolHelper.encode(checksum));

        if(mBtOutputStream == null) {
            throw new IOException("OutputStream is null");
        }

        mBtOutputStream.write(outputStream.toByteArray());
        mBtOutputStream.flush();
	}

    public void registerIOListener(IOListener listener) {
        LogUtils.LOGV(TAG, "registerIOListener("+listener+")");
        if(listener != null)
            mIOListeners.add(listener);
    }

    public void unregisterIOListener(IOListener listener) {
        LogUtils.LOGV(TAG, "unregisterIOListener(" + listener + ")");
        if(listener != null)
            mIOListeners.remove(listener);
    }

    /**
     * Read a raw packet from Bluetooth device,
     * starting with the message type, followed by the payload length field and the payload itself
     *
     * @param buffer - Output array for data
     * @return 0 in case of success, -1 in case of error
     */
    private int readFromDevice(byte[] buffer) {
        LogUtils.LOGV(TAG, "readFromDevice() start");
        // initial read size until the length byte is known
        int readLength = 6;
        // haveRead counts the bytes already in buffer[0..haveRead), and the loop runs until it
        // reaches readLength.
        int haveRead = 0;

        while (readLength - haveRead > 0) {
            try {
                int bytes;

                LogUtils.LOGD(TAG, "readLength: " + readLength + "haveRead: " + haveRead
                        + " readLength-haveRead: " + (readLength -haveRead));

                // bytes doubles as a status code: -1 ends the read with an error, -2 skips the
                // update, and 0 or more is a count of bytes just read.
                if (mBtInputStream == null) {
                    bytes = -1;
                } else if(readLength-haveRead > 0) {
                    bytes = mBtInputStream.read(buffer, haveRead, readLength-haveRead);
                } else if(readLength-haveRead < 0) {
                    bytes = -2;
                } else {
                    bytes = 0;
                }

                if(bytes == -1) {
                    return -1;
                } else if(bytes > -1) {

                    // second byte holds the message length
                    if(haveRead + bytes >= 2)
                        readLength = buffer[1] & 0xFF;
                    // Once at least two bytes are in, buffer[1] read as unsigned is the length of
                    // the whole packet including its header, and it replaces the initial 6.
                    // Example: a first read of 6 bytes with buffer[1] = 10 sets readLength to 10
                    // and haveRead to 6, so the next read asks for the remaining 4. A length
                    // larger than the buffer ends with -1.
                    if(readLength > buffer.length) {
                        //More bytes than available to receive.
                        LogUtils.LOGD(TAG, "Out of read byte array");
                        return -1;
                    } else {
                        haveRead += bytes;
                    }
                }
            } catch (IOException e) {
                LogUtils.LOGD(TAG, "readFromDevice() fini crash ");
                LogUtils.LOGD(TAG, "crash message: "+e.getMessage());
                // Only an IOException whose message is exactly "Try again" repeats the read; any
                // other I/O error, such as the one a closed socket raises, returns -1.
                if ("Try again".equals(e.getMessage())) {
                    LogUtils.LOGD(TAG, "trying again...?...");
                    continue;
                } else {
                    return -1;
                }
            }
        }
        LogUtils.LOGD(TAG, "readFromDevice() fini");
        // buffer now starts with one complete packet; bytes past readLength left over from an
        // earlier, longer packet are not cleared.
        return 0;
    }

    public void connect() {
        LogUtils.LOGV(TAG, "connect()");

        // Only the state is checked, so a call made while DISCONNECTING falls to the default
        // branch and waits for the disconnect thread first.
        switch(getState()) {
            case STATE_CONNECTED:
                LogUtils.LOGW(TAG, "Already connected");
                break;
            case STATE_CONNECTING:
                LogUtils.LOGW(TAG, "Already connection in progress");
                break;
            default:
                if (mDisconnectThread != null) {
                    // A pending disconnect is finished first so it does not race the new connection.
                    try {
                        mDisconnectThread.join();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and returns without starting a connection.
                        Thread.currentThread().interrupt();
                        LogUtils.LOGW(TAG, "Interrupted while waiting for disconnection");
                        return;
                    }
                }

                // The new thread sets CONNECTING itself, so until it runs getState() still reports
                // the previous state and a second connect() could start another thread.
                mConnectThread = new Thread(mConnectionRunnable);
                mConnectThread.start();
                break;
        }
    }

    public void disconnect() {
        LogUtils.LOGV(TAG, "disconnect()");

        switch(getState()) {
            case STATE_DISCONNECTING:
                LogUtils.LOGW(TAG, "Already disconnection in progress");
                break;
            case STATE_DISCONNECTED:
                LogUtils.LOGW(TAG, "Already disconnected");
                break;
            default:
                // The state is set on the caller's thread, so a repeated disconnect() that arrives
                // before the worker runs is ignored.
                setState(STATE_DISCONNECTING);
                if (mConnectThread != null) {
                    // The interrupt lets the connect thread's IOException path treat a failed
                    // socket connect as a cancellation and leave the state alone.
                    mConnectThread.interrupt();
                }
                mDisconnectThread = new Thread(mDisconnectionRunnable);
                mDisconnectThread.start();
                break;
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.LOGV(TAG, "onReceive: "+intent.getAction());
            if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // ACL events for other devices are ignored. For the watch, a normal disconnect is
                // run so the socket is closed.
                if(device.getAddress().equals(mWatch.getAddress()))
                    disconnect();
            }
        }
    };

    /** Thread for receiving Bluetooth data */
    private final Runnable mReader = new Runnable() {
        @Override
        public void run() {
            // The 256-byte array is reused for every packet, so each listener receives the same
            // array and the next read overwrites it.
            LogUtils.LOGD(TAG, "Reader started...");
            boolean working = true;
            byte[] data = new byte[256];

            while (working) {
                int bytes = readFromDevice(data);
                // readFromDevice() returns only 0 or -1. On -1 the loop ends and each listener
                // gets onIOFailed(null), which is also how a socket closed by disconnect() stops
                // this thread.
                if (bytes == 0) {
                    LogUtils.LOGD(TAG, "bytes: "+bytes);
                    for(IOListener listener : mIOListeners)
                        listener.onReceived(data);
                } else if(bytes == -1) {
                    working = false;
                    for (IOListener listener : mIOListeners)
                        listener.onIOFailed(null);
                }
            }
        }
    };

    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            setState(STATE_CONNECTING);

            if(mBluetoothAdapter == null) {
                LogUtils.LOGW(TAG, "Bluetooth is not supported by this device");
                setState(STATE_CONNECTION_FAILED);
                return;
            }

            // Discovery is cancelled first because an ongoing scan slows down socket connects.
            if(mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            try {
                // createRfcommSocket is called by reflection to open RFCOMM channel 1 directly
                // instead of looking up a service UUID. Each reflection failure ends in
                // STATE_CONNECTION_FAILED.
                Method m = mWatch.getClass().getMethod(
                        "createRfcommSocket", int.class);
                setBluetoothSocket((BluetoothSocket) m.invoke(mWatch, 1));
                getBluetoohSocket().connect();

                // The streams are stored before the reader starts, and the reader starts before
                // CONNECTED is reported, so a handler that reacts to CONNECTED can already send.
                mBtOutputStream = getBluetoohSocket().getOutputStream();
                mBtInputStream = getBluetoohSocket().getInputStream();

                mReaderThread = new Thread(mReader);
                mReaderThread.start();

                setState(STATE_CONNECTED);
            } catch (InvocationTargetException e) {
                LogUtils.LOGE(TAG, "Failed to connect: "+e.toString());
                setState(STATE_CONNECTION_FAILED);
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                LogUtils.LOGE(TAG, "Failed to connect: "+e.toString());
                setState(STATE_CONNECTION_FAILED);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                LogUtils.LOGE(TAG, "Failed to connect: "+e.toString());
                setState(STATE_CONNECTION_FAILED);
                e.printStackTrace();
            } catch (IOException e) {
                // An interrupt means disconnect() cancelled the attempt: the state stays
                // DISCONNECTING and the disconnect thread closes the socket.
                if(Thread.currentThread().isInterrupted()) {
                    LogUtils.LOGD(TAG, "Connection is interrupted");
                } else {
                    LogUtils.LOGE(TAG, "Failed to connect: " +e.toString());
                    try {
                        if (getBluetoohSocket() != null)
                            getBluetoohSocket().close();
                    } catch (IOException closeException) {
                        LogUtils.LOGE(TAG, "Failed to close socket: " + closeException.toString());
                    }
                    setState(STATE_CONNECTION_FAILED);
                    e.printStackTrace();
                }
            }
        }
    };

    /** Runnable for disconnecting thread */
    private Runnable mDisconnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Interrupting the reader does not unblock a stream read; closing the socket does,
            // which makes the read fail so the reader exits through onIOFailed.
            mConnectThread.interrupt();

            try {
                if (mReaderThread != null) {
                    mReaderThread.interrupt();
                }

                if (getBluetoohSocket() != null) {
                    getBluetoohSocket().close();
                }

                // DISCONNECTED is reported only after close() succeeds. A failing close leaves
                // STATE_DISCONNECTION_FAILED, and connect() and disconnect() both still accept
                // that state.
                setState(STATE_DISCONNECTED);
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "Failed to disconnect");
                setState(STATE_DISCONNECTION_FAILED);
                e.printStackTrace();
            }
        }
    };
}
