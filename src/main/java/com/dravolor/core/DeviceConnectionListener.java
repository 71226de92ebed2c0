package com.dravolor.core;

/**
 * Interface for device connection notification.
 */
public interface DeviceConnectionListener
{
	/**
	 * Called by the device layer to notify that the connection status has changed.
	 * @param state the new connection status.
	 */
	void onConnectionStateChanged(int state);
}
