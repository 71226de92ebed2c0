/*
 * Keeps one Bluetooth RFCOMM connection to a given device as a state machine and reports each
 * state change to a connection handler. connect() and disconnect() check the current state, then
 * start a thread that opens or closes the socket. Results from those threads and from a broadcast
 * receiver for ACL, bond and adapter events all pass through processEvent. processEvent picks the
 * next state from the current state and the event, and may start or stop AutoReconnect. The socket
 * is shared between the connect and disconnect threads through a small lock, and the receiver is
 * registered by connect() and unregistered after a completed disconnect.
 */
package com.dravolor.core;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.LOGV;
import static com.dravolor.util.LogUtils.LOGW;
import static com.dravolor.util.LogUtils.makeLogTag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 *
 * Maintains Bluetooth SPP connection.
 * Context parameters, i.e. connection state, event, data.
 *
 * When a user requests to connect by calling connect(),
 * the system begins a background connection thread and registers with ACL broadcast receiver.
 *
 */
class SppConnection implements WatchConnection {
    private final static String TAG = makeLogTag(SppConnection.class);

    /**
     *  Connection state
     */
    private int mState = STATE_DISCONNECTED;

    /**
     * Connection event
     */
    private int mEvent = 253;

    // Auto-reconnect monitor
    AutoReconnect mAutoReconnect = new AutoReconnect(this);
    /**
     * The constructor overwrites this with its autoReconnect argument.
     */
    private boolean mIsAutoReconnectEnabled = true;

    // Watch communication handler
    private Handler mCommunicationHandler;

    // Connection handler
    private Handler mConnectionHandler;

    // Context
    private Context mContext;

    // Watch instance
    Watch mWatch;

    // Bluetooth device instance
    BluetoothDevice mBluetoothDevice;

    // Bluetooth adapter instance
    BluetoothAdapter mBluetoothAdapter;

    // Bluetooth socket instance
    private BluetoothSocket mBluetoothSocket;
    /**
     * Held only while the socket field is read or written, never during connect() or close(). This
     * lets the disconnect thread fetch the socket and close it while a connect is still blocking.
     */
    private final Object mBtSocketLock = new Object();

    // Watch communication instance
    WatchCommunication mCommunication;

    // Connecting task
    Thread mConnectThread;

    // Disconnecting task
    Thread mDisconnectThread;

    // ACL receiver is registered
    boolean mIsReceiverRegistered = false;

    // ACL broadcast receiver
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for the four actions registered in registerAclReceiver.
            String action = intent.getAction();
            LOGV(TAG, "onReceive:" + action);

            // Of all adapter states only STATE_OFF is acted on. It is treated like a link loss,
            // for example CONNECTED plus EVENT_DISCONNECTED, which may start auto-reconnect.
            if (action.equals(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                LOGD(TAG, "Disconnected state: " + state);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        processEvent(EVENT_DISCONNECTED);
                        LOGD(TAG, "Disconnected when bt is turning off.");
                        break;
                }

            } else {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                assert device != null;
                // Broadcasts about any other device are dropped by comparing hardware addresses,
                // not object identity.
                if (device.getAddress().equals(mBluetoothDevice.getAddress())) {
                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                            && isBonded(device)) {
                        mBluetoothDevice = device;
                        processEvent(EVENT_CONNECTED);
                    }

                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        mBluetoothDevice = device;
                        processEvent(EVENT_DISCONNECTED);
                    }

                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                                BluetoothDevice.BOND_NONE);

                        // Only an unpairing, BONDED to NONE, matters here. It sets
                        // STATE_DISCONNECTED directly, skipping processEvent, so auto-reconnect is
                        // not started and the receiver stays registered. A failed pairing, BONDING
                        // to NONE, is ignored.
                        if (bondState == BluetoothDevice.BOND_NONE) {
                            // Differentiate the BOND_BONDING to BOND_NONE and BOND_BONDED to BOND_NONE
                            int prevBondState = intent.getIntExtra(
                                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                    BluetoothDevice.BOND_NONE);
                            if (prevBondState == BluetoothDevice.BOND_BONDED) {
                                setState(STATE_DISCONNECTED);
                            }
                        }

                        // Completing a pairing is treated as a connection, so a DISCONNECTED or
                        // CONNECTING state moves to CONNECTED.
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            processEvent(EVENT_CONNECTED);
                            mBluetoothDevice = device;
                        }
                    }
                }
            }
        }
    };

    // Connect task
    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            // With no adapter the attempt fails at once, so a CONNECTING state becomes
            // CONNECTION_FAILED.
            if (mBluetoothAdapter == null) {
                LOGW(TAG, "Bluetooth is not supported by this device");
                processEvent(EVENT_FAILURE);
            } else {
                // Discovering a remote device can slow down a connection attempt.
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                try {
                    LOGD(TAG, "Opening bluetooth socket...");
                    // createRfcommSocket(int) is looked up by reflection and invoked below with
                    // channel 1, not through a service UUID.
                    Method m = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
                    // A socket left from an earlier attempt is closed before it is replaced.
                    BluetoothSocket oldSocket = getBluetoothSocket();
                    // A failure while closing the old socket is only logged; the new socket
                    // replaces it anyway.
                    if (oldSocket != null) {
                        try {
                            oldSocket.close();
                        } catch (IOException closeError) {
                            LOGW(TAG, "Failed to close previous socket: " + closeError);
                        }
                    }
                    setBluetoothSocket((BluetoothSocket) m.invoke(mBluetoothDevice, 1));
                    // The lock is not held during the blocking connect, so the disconnect thread
                    // can get the socket and close it to abort the attempt.
                    getBluetoothSocket().connect();
                    // Success raises EVENT_CONNECTED here. The ACL_CONNECTED or bond broadcast
                    // can also move the state to connected.
                    processEvent(EVENT_CONNECTED);
                    LOGD(TAG, "Bluetooth socket is opened");
                } catch (InvocationTargetException e) {
                    LOGE(TAG, "Failed to connect (invoke error): " + e.toString());
                    processEvent(EVENT_FAILURE);
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    LOGE(TAG, "Failed to connect (rfcomm method): " + e.toString());
                    processEvent(EVENT_FAILURE);
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    LOGE(TAG, "Failed to connect (reflection error): " + e.toString());
                    processEvent(EVENT_FAILURE);
                    e.printStackTrace();
                } catch (IOException e) {
                    // The disconnect thread interrupts this thread before closing the socket. A
                    // connect that fails with the interrupt flag set is therefore taken as a
                    // deliberate abort and raises no EVENT_FAILURE.
                    if (Thread.currentThread().isInterrupted()) {
                        LOGD(TAG, "Connection is interrupted");
                    } else {
                        LOGE(TAG, "Failed to connect: " + e.toString());
                        processEvent(EVENT_FAILURE);
                        e.printStackTrace();
                    }
                } catch (NullPointerException e) {
                    LOGE(TAG, "Failed to connect (reflection error): " + e.toString());
                    processEvent(EVENT_FAILURE);
                    e.printStackTrace();
                }
            }
        }
    };

    // Disconnect task
    private final Runnable mDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // The interrupt must come before close(), so that the connect thread's IOException
            // finds the flag set. This needs a connect thread to exist, which connect() provides.
            mConnectThread.interrupt();
            try {
                LOGD(TAG, "Closing bluetooth socket...");
                // A clean close raises no event. The state leaves DISCONNECTING only when an ACL
                // disconnect or adapter-off broadcast brings EVENT_DISCONNECTED.
                getBluetoothSocket().close();
                LOGD(TAG, "Bluetooth socket is closed");
            } catch (IOException e) {
                LOGE(TAG, "Failed to disconnect: " + e);
                // From DISCONNECTING this leads to DISCONNECTION_FAILED, a state from which
                // disconnect() may try again.
                processEvent(EVENT_FAILURE);
                e.printStackTrace();
            }
        }
    };

    /**
     * Constructor.
     *
     * @param context Context object.
     * @param connHandler Handler object for posting connection events to the client.
     * @param commHandler Handler object for receiving packets from the watch.
     * @param device Bluetooth device.
     */
    public SppConnection(Context context, Handler connHandler, Handler commHandler,
            BluetoothDevice device, boolean autoReconnect) {
        // context, connHandler and device are checked, but commHandler is passed on to
        // SppCommunication unchecked.
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }

        if (connHandler == null) {
            throw new IllegalArgumentException("Handler is null");
        }

        if (device == null) {
            throw new IllegalArgumentException("Bluetooth device is null");
        }

        mContext = context;
        mConnectionHandler = connHandler;
        mCommunicationHandler = commHandler;
        mBluetoothDevice = device;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mIsAutoReconnectEnabled = autoReconnect;
        // The Watch snapshot and the communication object are created once and reused for every
        // later connect on this instance.
        mWatch = new Watch(device);
        mCommunication = new SppCommunication(this, mCommunicationHandler);
    }

    /**
     * Checks whether the device is among the bonded devices of the default adapter.
     * @param device
     * @return
     */
    protected static boolean isBonded(BluetoothDevice device) {
        // Compares hardware addresses against the default adapter's bonded set. A null set is
        // logged and counts as not bonded.
        boolean isBonded = false;

        LOGI(TAG, "isBound: " + device + " " + BluetoothAdapter.getDefaultAdapter().isEnabled());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice bondedDevice : bondedDevices) {
                if (bondedDevice.getAddress().equals(device.getAddress())) {
                    LOGD(TAG, "Device is bonded");

                    isBonded = true;
                    break;
                }
            }
            if (!isBonded) {
                LOGD(TAG, "Device is not bonded");
            }
        } else {
            LOGE(TAG, "Failed to get bonded devices");
        }

        return isBonded;
    }

    protected boolean isBonded() {
        return isBonded(mBluetoothDevice);
    }

    /**
     * Register receiver
     */
    private void registerAclReceiver() {
        LOGV(TAG, "registerAclReceiver()");

        // The flag keeps a second registration from happening and pairs each registerReceiver with
        // one unregisterReceiver.
        if (!mIsReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // The adapter-state action is included so that switching Bluetooth off is seen as a
            // disconnection.
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(mReceiver, filter);

            mIsReceiverRegistered = true;

            LOGD(TAG, "ACL events receiver is registered");
        } else {
            LOGW(TAG, "ACL events receiver is already registered");
        }
    }

    /**
     * Unregister receiver
     */
    private void unregisterAclReceiver() {
        LOGV(TAG, "unregisterAclReceiver()");

        if (mIsReceiverRegistered) {
            // Called by processEvent once a disconnect completes. Later broadcasts are then no
            // longer received until connect() registers again.
            mContext.unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;

            LOGD(TAG, "ACL events receiver is unregistered");
        } else {
            LOGW(TAG, "ACL events receiver is already unregistered");
        }
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Both accessors lock only around the field. Callers that close or connect the socket do so
     * outside the lock.
     */
    void setBluetoothSocket(BluetoothSocket socket) {
        synchronized(mBtSocketLock) {
            mBluetoothSocket = socket;
        }
    }

    BluetoothSocket getBluetoothSocket() {
        synchronized (mBtSocketLock) {
            return mBluetoothSocket;
        }
    }

    @Override
    public void connect() {
        LOGV(TAG, "connect()");

        // Only the DISCONNECTED and CONNECTION_FAILED states start an attempt. An already
        // connected or connecting link is skipped, a disconnect in progress or a failed disconnect
        // refuses it, and an unknown code throws.
        int state = getState();
        switch (state) {
            case STATE_CONNECTED:
            case STATE_CONNECTING:
                LOGW(TAG, "Skip connect request: " + getStateName(state));
                break;
            case STATE_DISCONNECTED:
            case STATE_CONNECTION_FAILED:
                LOGD(TAG, "Connecting...");

                if (!mIsReceiverRegistered) {
                    registerAclReceiver();
                }

                // The state is set before the thread starts, so a second connect() arriving
                // meanwhile sees CONNECTING and is skipped.
                setState(STATE_CONNECTING);
                mConnectThread = new Thread(mConnectRunnable);
                mConnectThread.start();
                break;
            case STATE_DISCONNECTING:
            case STATE_DISCONNECTION_FAILED:
                LOGW(TAG, "Can't connect: " + getStateName(state));
                break;
            default:
                String errorMessage = "Illegal state code: " + state;
                LOGE(TAG, errorMessage);
                throw new IllegalArgumentException(errorMessage);
        }
    }

    @Override
    public void disconnect() {
        LOGV(TAG, "disconnect()");

        int state = getState();
        // Tearing down needs CONNECTED or DISCONNECTION_FAILED. CONNECTING only stops a running
        // auto-reconnect cycle and does not abort the attempt in progress.
        switch (state) {
            case STATE_CONNECTED:
            case STATE_DISCONNECTION_FAILED:
                LOGD(TAG, "Disconnecting...");

                // Stop auto-reconnect cycle
                mAutoReconnect.stop();

                // The state changes before the thread starts, so events raised by the close are
                // handled under DISCONNECTING.
                setState(STATE_DISCONNECTING);
                mDisconnectThread = new Thread(mDisconnectRunnable);
                mDisconnectThread.start();
                break;
            case STATE_CONNECTING:
                // Stop auto-reconnect cycle
                if (mAutoReconnect.isTriggered()) {
                    mAutoReconnect.stop();
                }
                break;
            case STATE_CONNECTION_FAILED:
                LOGW(TAG, "Can't disconnect: " + getStateName(state));
                break;
            case STATE_DISCONNECTING:
            case STATE_DISCONNECTED:
                LOGW(TAG, "Skip disconnect request: " + getStateName(state));
                break;
            default:
                String errorMessage = "Illegal state code: " + state;
                LOGE(TAG, errorMessage);
                throw new IllegalArgumentException(errorMessage);
        }
    }

    @Override
    public void enableAutoReconnect() {
        LOGD(TAG, "Enable auto-reconnect");
        mIsAutoReconnectEnabled = true;
    }

    @Override
    public void disableAutoReconnect() {
        LOGD(TAG, "Disable auto-reconnect");
        // Disabling stops a running cycle at once. Enabling only affects the next unexpected
        // disconnect and does not start a cycle.
        mIsAutoReconnectEnabled = false;

        // Stop auto-reconnect cycle
        mAutoReconnect.stop();
    }

    @Override
    public boolean isAutoReconnectEnabled() {
        return mIsAutoReconnectEnabled;
    }

    @Override
    public WatchCommunication getCommunication() {
        return mCommunication;
    }

    /**
     * Synchronized so state writes and reads from the receiver and worker threads are serialized.
     * For a device that is not bonded, only STATE_DISCONNECTED is accepted and other states are
     * dropped without a message. An unknown code makes getStateName throw before the state
     * changes.
     */
    @Override
    public synchronized void setState(int newState) {
    // Update state only if the device is bonded, except for the disconnected state.
    if (!isBonded(mBluetoothDevice) && newState != STATE_DISCONNECTED){
        return;
    }

        LOGV(TAG, "setState(" + getStateName(newState) + ")");

        // Setting the same state again sends no message, so the handler sees only real changes.
        if (mState == newState) {
            LOGW(TAG, "State " + getStateName(newState) + " was not changed");
        } else {
            mState = newState;

            // Send watch data to the client
            Message msg = Message.obtain();
            assert (msg != null);
            // The Watch is refreshed with the new state before being sent. The handler gets
            // msg.what equal to the new state and the Watch in msg.obj.
            mWatch.update(mBluetoothDevice, getState());
            msg.obj = mWatch;
            msg.what = mState;
            mConnectionHandler.sendMessage(msg);
        }
    }

    @Override
    public synchronized int getState() {
        return mState;
    }

    @Override
    public synchronized void setEvent(int newEvent) {
        mEvent = newEvent;
    }

    @Override
    public synchronized int getEvent() {
        return mEvent;
    }

    /**
     * Events are dropped while the adapter is on and the device is not bonded. Otherwise the event
     * is stored, then the pair of current state and event picks the next state, and any pair not
     * listed leaves the state unchanged. An unknown event code makes getEventName throw in the log
     * line after setEvent has already stored it.
     */
    @Override
    public void processEvent(int event, BluetoothDevice device) {
        // Events are ignored only while the adapter is enabled and the device is not bonded
        if (BluetoothAdapter.getDefaultAdapter().isEnabled() && !isBonded(mBluetoothDevice)) {
            return;
        }

        int state = getState();
        setEvent(event);
        LOGV(TAG, "State/event: " + getStateName(state) + "/" + getEventName(event));
        switch (state) {
            // Both the connect thread and a broadcast may raise EVENT_CONNECTED. The first one
            // moves the state to CONNECTED, and the second lands in the CONNECTED case, which
            // ignores it.
            case STATE_CONNECTING:
                if (event == EVENT_FAILURE) {
                    setState(STATE_CONNECTION_FAILED);
                }
                if (event == EVENT_SUCCESS || event == EVENT_CONNECTED) {
                    setState(STATE_CONNECTED);

                    // Stop auto-reconnect cycle
                    mAutoReconnect.stop();
                }
                break;

            case STATE_DISCONNECTING:
                if (event == EVENT_FAILURE) {
                    setState(STATE_DISCONNECTION_FAILED);
                }
                // Only a completed disconnect unregisters the receiver, which connect() registers
                // again next time.
                if (event == EVENT_SUCCESS || event == EVENT_DISCONNECTED) {
                    setState(STATE_DISCONNECTED);
                    unregisterAclReceiver();
                }
                break;

            case STATE_CONNECTED:
                // Example: the watch goes out of range while CONNECTED, and ACL_DISCONNECTED
                // arrives. The stored event becomes EVENT_UNEXPECTED_DISCONNECT, the state becomes
                // DISCONNECTED, and AutoReconnect starts if enabled.
                if (event == EVENT_DISCONNECTED) {
                    setEvent(EVENT_UNEXPECTED_DISCONNECT);
                    setState(STATE_DISCONNECTED);
                    LOGW(TAG, "Unexpected disconnection");
                    if (mIsAutoReconnectEnabled) {
                        mAutoReconnect.start();
                    } else {
                        LOGD(TAG, "Auto-reconnect is disabled for this connection");
                    }
                }
                break;

            case STATE_DISCONNECTED:
                // Lets a broadcast reconnect a link that the app did not open itself, such as an
                // ACL link coming back while DISCONNECTED, and stops any running auto-reconnect
                // cycle.
                if (event == EVENT_SUCCESS || event == EVENT_CONNECTED) {
                    setState(STATE_CONNECTED);

                    // Stop auto-reconnect cycle
                    mAutoReconnect.stop();
                }
                break;
            case STATE_CONNECTION_FAILED:
            case STATE_DISCONNECTION_FAILED:
                // From either failed state only EVENT_DISCONNECTED leads back to DISCONNECTED,
                // where connect() is allowed again. EVENT_CONNECTED is ignored in these states.
                if (event == EVENT_DISCONNECTED) {
                    setState(STATE_DISCONNECTED);
                }
                break;
            default:
                String errorMessage = "Illegal state code: " + state;
                LOGE(TAG, errorMessage);
                throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Every internal source reports against the stored device rather than the device in the
     * broadcast.
     */
    private void processEvent(int event) {
        processEvent(event, mBluetoothDevice);
    }

    /**
     * Accepts only the six known state codes and throws IllegalArgumentException on anything else.
     * Because of this, the logging in connect(), disconnect(), setState and processEvent also
     * rejects unknown codes.
     */
    @Override
    public String getStateName(int state) {
        String stateName;
        switch (state) {
            case STATE_CONNECTING:
                stateName = "STATE_CONNECTING";
                break;
            case STATE_CONNECTED:
                stateName = "STATE_CONNECTED";
                break;
            case STATE_DISCONNECTING:
                stateName = "STATE_DISCONNECTING";
                break;
            case STATE_CONNECTION_FAILED:
                stateName = "STATE_CONNECTION_FAILED";
                break;
            case STATE_DISCONNECTED:
                stateName = "STATE_DISCONNECTED";
                break;
            case STATE_DISCONNECTION_FAILED:
                stateName = "STATE_DISCONNECTION_FAILED";
                break;
            default:
                throw new IllegalArgumentException("Invalid state code: " + state);
        }
        return stateName;
    }

    /**
     * Accepts only the five event codes handled here and throws on any other value.
     */
    @Override
    public String getEventName(int event) {
        String eventName;
        switch (event) {
            case EVENT_SUCCESS:
                eventName = "EVENT_SUCCESS";
                break;
            case EVENT_FAILURE:
                eventName = "EVENT_FAILURE";
                break;
            case EVENT_CONNECTED:
                eventName = "EVENT_CONNECTED";
                break;
            case EVENT_DISCONNECTED:
                eventName = "EVENT_DISCONNECTED";
                break;
            case EVENT_UNEXPECTED_DISCONNECT:
                eventName = "EVENT_UNEXPECTED_DISCONNECT";
                break;
            default:
                throw new IllegalArgumentException("Invalid event code: " + event);
        }
        return eventName;
    }

}
