/*
 * Static Bluetooth helpers: one launches the system device-picker activity from any context, and
 * the other reports whether a vendor BLE adapter class can be loaded.
 */
package com.dravolor.utils.bluetooth;

import android.content.Context;
import android.content.Intent;

import com.dravolor.utils.LogUtils;

public class BluetoothUtils {
	private static final String TAG = LogUtils.makeLogTag(BluetoothUtils.class);

	public static void startBluetoothPicker(Context context) {
		LogUtils.LOGV(TAG, "startBluetoothPicker()");
		Intent myIntent = new Intent("android.bluetooth.devicepicker.action.LAUNCH");
		myIntent.putExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", false);
		myIntent.putExtra("android.bluetooth.devicepicker.extra.FILTER_TYPE", 0);

		// setFlags replaces all flags, so it must come before addFlags; NEW_TASK is needed when
		// the context is not an Activity.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(myIntent);
	}
	
	public static boolean isHtcBleAvailable() {
		boolean result = false;
		try {
			// The class is only loaded, never instantiated; a ClassNotFoundException yields false.
			Class.forName("com.htc.android.bluetooth.le.gatt.BleAdapter");
			LogUtils.LOGD(TAG, "HTC BLE supoort library found");
			result = true;
		} catch(ClassNotFoundException e) {
			LogUtils.LOGD(TAG, "No HTC BLE support library found");
			result = false;
		}
		
		return result;
	}
}
