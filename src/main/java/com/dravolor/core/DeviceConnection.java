/*
 * Declares the contract for the watch link: integer connection state codes, a listener told of
 * sent bytes, received bytes and I/O failures, and calls to connect, disconnect, query the state
 * and send raw buffers.
 */
package com.dravolor.core;

import java.io.IOException;

/**
 * Interface for the watch communication layer.
 */
public interface DeviceConnection
{
	/**
	 * State codes are plain ints; MWMService's handler reads them from Message.what and acts only
	 * on CONNECTED and DISCONNECTED.
	 */
	static public final int STATE_CONNECTED               = 1;
	static public final int STATE_CONNECTING              = 2;
	static public final int STATE_CONNECTION_FAILED       = 3;
	static public final int STATE_DISCONNECTING           = 4;
	static public final int STATE_DISCONNECTION_FAILED    = 5;
	static public final int STATE_DISCONNECTED            = 6;

	static public interface IOListener
	{
		void onSent(byte[] buffer);
		void onReceived(byte[] buffer);
		void onIOFailed(IOException exception);
	}

	void registerIOListener(IOListener eventListener);
	void unregisterIOListener(IOListener eventListener);
	int getState();
	void connect();
	void disconnect();
	void disconnectionMonitoring(boolean start);
	String getStateName(int stateCode);
	void send(byte[] buffer) throws IOException;
}
