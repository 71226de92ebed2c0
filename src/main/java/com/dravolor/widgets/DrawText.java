package com.dravolor.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

public class DrawText {
	/**
	 * save/restore leaves the caller's canvas state as it was.
	 */
	static void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
		canvas.save();
		canvas.drawText(text, x, y, paint);
		canvas.restore();
	}
	
	// Draws text wrapped to the given width, cut off with an ellipsis after lineNum rows
	static void drawEllipsisText(Canvas canvas, String text, float x, float y,
			TextPaint paint, int pageWidth, int lineNum) {
		canvas.save();
		StaticLayout layout = new StaticLayout(TextUtils.ellipsize(text,
				paint, pageWidth * lineNum, TextUtils.TruncateAt.END), paint,
				pageWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		canvas.translate(x,y);
		// Clips at the bottom of row lineNum of the layout. Ellipsizing to pageWidth × lineNum
		// first puts the ellipsis inside the visible rows.
		canvas.clipRect(0, 0, pageWidth, layout.getLineTop(Math.min(lineNum, layout.getLineCount())));
		layout.draw(canvas);
		canvas.restore();
	}
	
}
