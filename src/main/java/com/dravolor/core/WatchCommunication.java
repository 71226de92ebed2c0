package com.dravolor.core;

import com.dravolor.protocol.Packet;

import java.io.IOException;

/**
 * State codes skip 0x06. STATE_COMMUNICATION_TERMINATED is 0x10, which is sixteen, not ten.
 */
public interface WatchCommunication extends Fsm<Packet> {

    //
    // States
    //

    /* Communication has not initialized. */
    int STATE_NOT_INITIALIZED = 0x01;

    /* Communication is initializing. This is a transition state. */
    int STATE_INITIALIZING = 0x02;

    /* Communication is ready to exchange packets */
    int STATE_INITIALIZED = 0x03;

    /* Initialization failed. */
    int STATE_INITIALIZATION_FAILED = 0x04;

    /* Watch and phone have exchanged messages. Communication channel is good. */
    int STATE_COMMUNICATION_ESTABLISHED = 0x05;

    int STATE_SHUTDOWN_STARTED = 0x07;

    int STATE_SHUTDOWN_DONE = 0x08;

    /**
     * 0x9 is 9, which places it directly after STATE_SHUTDOWN_DONE.
     */
    int STATE_SHUTDOWN_FAILED = 0x9;

    int STATE_COMMUNICATION_TERMINATED = 0x10;

    //
    // Events
    //

    /** Packet received */
    int EVENT_PACKET_RECEIVED = 0x90;

    /** Packet was sent */
    int EVENT_PACKET_SENT = 0x91;

    /** Packet was not sent */
    int EVENT_PACKET_SEND_FAILED = 0x92;

    /** Communication has unexpectedly failed */
    int EVENT_COMMUNICATION_FAILED = 0x99;

    //
    // Methods
    //

    /**
     * Initialize WatchCommunication.
     */
    void initialize() throws IOException;

    void shutdown();

    void sendPacket(Packet packet);

}
