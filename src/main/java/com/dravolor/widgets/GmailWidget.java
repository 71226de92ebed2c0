package com.dravolor.widgets;

import android.graphics.Bitmap;

import com.dravolor.core.MWMApplication;
import com.dravolor.mwm.adapters.WatchPageAdapter;

/**
 * Unread mail of the Google account of a cell (setting 0), drawn by the resident Gmail widget.
 */
public enum GmailWidget {
	GmailWidget;

	public static int[] getWidgetPixels(int pageId, int cellId) {
		final String account = WatchPageAdapter.widgetSettings[pageId][cellId][0];
		final Bitmap bitmap = ((com.dravolor.widget.resident.GmailWidget)
				com.dravolor.widget.resident.GmailWidget.getInstances(MWMApplication.getContext()))
				.buildBitmap(account);
		final int[] pixels = new int[48 * 48];
		bitmap.getPixels(pixels, 0, 48, 0, 0, 48, 48);
		return pixels;
	}
}
