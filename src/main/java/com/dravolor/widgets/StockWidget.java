package com.dravolor.widgets;

import android.graphics.Bitmap;

import com.dravolor.core.MWMApplication;
import com.dravolor.mwm.adapters.WatchPageAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stock quotes of a cell (shape 1) or a column (shape 3); the symbols are settings 0 to 2. The
 * quotes are fetched and drawn by the resident stock widget.
 */
public enum StockWidget {
	StockWidget;

	public static int[] getWidgetPixels(int pageId, int cellId) throws IOException {
		final List<String> codes = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			final String code = WatchPageAdapter.widgetSettings[pageId][cellId][i];
			if (code != null && !code.equals("null") && code.length() > 0) {
				codes.add(code.replace("|", ","));
			}
		}
		final int shape = WatchPageAdapter.widgetShape[pageId][cellId];
		final Bitmap bitmap = com.dravolor.widget.resident.StockWidget
				.getInstance(MWMApplication.getContext())
				.buildBitmap(codes.toArray(new String[codes.size()]), shape == 3 ? 2 : 0);
		if (bitmap == null) {
			throw new IOException("No quotes");
		}
		final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}
}
