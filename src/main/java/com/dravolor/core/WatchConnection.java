package com.dravolor.core;

import android.bluetooth.BluetoothDevice;

/**
 * The numbers 1 to 6 match Watch.CONNECTION_STATE_*, except that CONNECTING and CONNECTED are
 * swapped (here 1 and 2, in Watch 2 and 1). Map by name, not by value.
 */
public interface WatchConnection extends Fsm<BluetoothDevice> {

    //
    // States
    //

    /** Connecting. */
    int STATE_CONNECTING = 1;

    /** Connection is established. */
    int STATE_CONNECTED = 2;

    /** Connection has failed. */
    int STATE_CONNECTION_FAILED = 3;

    /** Disconnecting (transition state) */
    int STATE_DISCONNECTING = 4;

    /** Disconnection has failed. */
    int STATE_DISCONNECTION_FAILED = 5;

    /** Disconnected */
    int STATE_DISCONNECTED = 6;


    //
    // Events
    //

    /** A connection has been established. */
    int EVENT_CONNECTED = 0xE0;

    /** A connection is terminated. */
    int EVENT_DISCONNECTED = 0xE1;

    /** A connection is terminated (unexpectedly). */
    int EVENT_UNEXPECTED_DISCONNECT = 0xE2;


    //
    // Methods
    //

    /**
     * Connect to the device.
     */
    void connect();

    void disconnect();

    WatchCommunication getCommunication();

    BluetoothDevice getBluetoothDevice();

    void enableAutoReconnect();

    void disableAutoReconnect();

    boolean isAutoReconnectEnabled();

}
