package com.dravolor.widgets;

import android.graphics.Bitmap;
import android.os.BatteryManager;

import com.dravolor.core.MWMApplication;
import com.dravolor.widget.resident.BatteryWidget;

/**
 * The phone's battery in a cell, drawn by the resident battery widget. BatteryReceiver keeps the
 * level and the plug state.
 */
public enum PhoneBatteryWidget {
	PhoneBatteryWidget;

	/** EXTRA_LEVEL of the last battery broadcast. */
	public static int batteryLevel = -1;

	/** EXTRA_PLUGGED of the last battery broadcast: 0 on battery, or how it is plugged. */
	public static int plugged = -1;

	public static int[] getWidgetPixels(int pageId, int cellId) {
		final int status;
		if (batteryLevel >= 100) {
			status = BatteryManager.BATTERY_STATUS_FULL;
		} else if (plugged > 0) {
			status = BatteryManager.BATTERY_STATUS_CHARGING;
		} else {
			status = BatteryManager.BATTERY_STATUS_DISCHARGING;
		}
		final Bitmap bitmap = BatteryWidget.getInstance(MWMApplication.getContext())
				.buildBitmap(status, batteryLevel);
		final int[] pixels = new int[48 * 48];
		bitmap.getPixels(pixels, 0, 48, 0, 0, 48, 48);
		return pixels;
	}
}
