/*
 * Runs widget refreshes on one background executor and sends each widget's rendered pixels, or a
 * two-line text error image, through ProtocolHelper.sendWidgetBitmap. updateWidgetDisplay queues a
 * LoadWidgetTask. Its run picks a renderer by the slot's type and sets watchHasDataForWidget after
 * a render succeeds, just before sending. sendNetworkError reads that same flag, so once a slot is
 * flagged, later failures send no error image for it.
 */
package com.dravolor.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.dravolor.core.MWMApplication;
import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.utils.FontCache;
import com.dravolor.utils.Utils;

public class WidgetDisplay {
	private static final String tag = "WidgetDisplay";
	
	public static WatchPageAdapter watchPageAdapter;

	/**
	 * Shared by every LoadWidgetTask queued from updateWidgetDisplay.
	 */
	private static final ExecutorService widgetExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Extends Thread but is only handed to widgetExecutor as a Runnable, so run executes on the
	 * executor's thread.
	 */
	private static class LoadWidgetTask extends Thread {
		private int pageId = 0;
		private int position = 0;
		private int widgetId = 0;
		private int widgetType = 0;
		private int shapeType = 0;
		private boolean inverse = false;

		/**
		 * Copies the slot's id, type, shape and inverse flag when the task is created, so a type
		 * change made after queuing does not change which renderer this task picks.
		 */
		public LoadWidgetTask(int mPage, int mPosition) {
			pageId = mPage;
			position = mPosition;
			widgetId = WatchPageAdapter.widgetIds[pageId][position];
			widgetType = WatchPageAdapter.widgetType[pageId][position];
			shapeType = WatchPageAdapter.widgetShape[pageId][position];
			inverse = WatchPageAdapter.widgetInverse[pageId][position];
		}

		@Override
		public void run() {
			int[] pixelBuffer = null;

			// Type 1 and unknown types send nothing; types 2 to 6 render, set the slot's flag,
			// then send.
			switch (widgetType) {
			default:
				Log.i(tag, "sending empty");
				break;
			case (1):
				break;
			case (2):
				try {
					pixelBuffer = CalendarWidget.getWidgetPixels(pageId, position);
					Log.i(tag, "sending calendar");
					// The flag is set before sending, so if the send throws, the catch below calls
					// sendNetworkError, which then sends nothing for this slot.
					WatchPageAdapter.watchHasDataForWidget[pageId][position] = true;
					ProtocolHelper.sendWidgetBitmap(pageId, position, pixelBuffer);
				} catch (Exception e) {
					Log.i(tag, "StackTrace: ");
                    e.printStackTrace();
					sendNetworkError(pageId,position, "Calendar","Error");
				}
				break;
			case (3):
				// A false result means the location or geocoder calls threw; it is shown as "Set
				// Location" and checked before the online state.
				boolean bGCD = WeatherWidget.tryGCD(pageId, position);
				if (bGCD == false){
					sendNetworkError(pageId,position, "Set","Location");
					
				}else{
					
					try {
						boolean isOnline = Utils.isOnline();
						if (isOnline == false){
							Log.i(tag, "Internet appears off");
							// Offline shows "No Internet".
							sendNetworkError(pageId,position, "No","Internet");
						}else{
							pixelBuffer = WeatherWidget.getWidgetPixels(pageId, position);
							Log.i(tag, "sending weather");
							WatchPageAdapter.watchHasDataForWidget[pageId][position] = true;
							ProtocolHelper.sendWidgetBitmap(pageId, position, pixelBuffer);
						}						
					} catch (Exception e) {
						Log.i(tag, "Weather StackTrace: ");
                        e.printStackTrace();
						// Any exception from getWidgetPixels, including its
						// IllegalArgumentException when getWeather returns null, is shown as "Set
						// Location", not as a network message.
						sendNetworkError(pageId,position, "Set","Location");
					}					
					
				}

				
				break;
			case (4):
				try {
					boolean isOnline = Utils.isOnline();
					if (isOnline == false){
						// Being offline is thrown so that it reaches the same catch, which shows
						// "No Internet" for every stock failure.
						throw new IllegalArgumentException("No internet");						
					}
					
					pixelBuffer = StockWidget.getWidgetPixels(pageId, position);
					if (pixelBuffer == null) {
						// A null buffer returns without sending anything and skips the interrupt
						// call at the end of run.
						return;
					}
					else {
						WatchPageAdapter.watchHasDataForWidget[pageId][position] = true;
						ProtocolHelper.sendWidgetBitmap(pageId, position, pixelBuffer);
					}
					
				} catch (Exception e) {
					sendNetworkError(pageId,position, "No","Internet");
				}
				
				break;
			case (5):
				try {
					pixelBuffer = PhoneBatteryWidget.getWidgetPixels(pageId, position);
					if (pixelBuffer == null) {
						return;
					}
					else {
						Log.i(tag, "sending battery");
						WatchPageAdapter.watchHasDataForWidget[pageId][position] = true;
						ProtocolHelper.sendWidgetBitmap(pageId, position, pixelBuffer);
					}
				} catch (Exception e) {
					sendNetworkError(pageId,position, "Phone","Error");
				}
				
				break;
			case (6):
				try {
					pixelBuffer = GmailWidget.getWidgetPixels(pageId, position);
					if (pixelBuffer == null) {
						return;
					}
					else {
						Log.i(tag, "sending Gmail");
						WatchPageAdapter.watchHasDataForWidget[pageId][position] = true;
						ProtocolHelper.sendWidgetBitmap(pageId, position, pixelBuffer);
					}
				} catch (Exception e) {
					sendNetworkError(pageId,position, "Gmail","Error");
				}
				
				break;
				
				
				
			}
			// Sets the interrupt flag of this task's own Thread object only, just before run returns.
			interrupt();
		}
	}
	
	/**
	 * Draws arg1 above arg2, for example "No" over "Internet", in the slot's shape, and sends it
	 * only while the slot's flag is not true.
	 */
	public static void sendNetworkError(int pageId, int position,String arg1,String arg2) {
		if (WatchPageAdapter.watchHasDataForWidget[pageId][position] != true) {
			int widgetId = WatchPageAdapter.widgetIds[pageId][position];
			int mShape = WatchPageAdapter.widgetShape[pageId][position];

			int[] pixelBuffer = pixelsForNetworkError(mShape,arg1,arg2);
			ProtocolHelper.sendWidgetBitmap(pageId, position, pixelBuffer);
		}
	}

	
	/**
	 * Returns at once; rendering and sending happen later on widgetExecutor.
	 */
	public static void updateWidgetDisplay(int pageId, int position){
		Log.i(tag, "Update widgetDisplay()");
		
		// Updates run one at a time on a single background thread, in the order requested.
		LoadWidgetTask loadWidget = new LoadWidgetTask(pageId, position);
		widgetExecutor.execute(loadWidget);
	}
	

	/**
	 * Returns a white bitmap read back as ints, with gline1 and gline2 centred ten pixels apart.
	 * Shape 1 is 48x48, shape 2 is 96x48 and passes through Utils.typeBtoTypeC, shape 3 is 48x96
	 * with the lines at y=44 and 54, and any other shape returns null.
	 */
	public static int[] pixelsForNetworkError(int mShape, String gline1, String gline2) {
		Log.i(tag, "pixelsForNetworkError()");
		Bitmap mutableBitmap_wide = null;
		int[] widgetData = null;

		// set Bitmap to Canvas
		Canvas canvas = null;
		
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(FontCache.instance(MWMApplication.getContext()).Small.size);
		textPaint.setTypeface(FontCache.instance(MWMApplication.getContext()).Small.face);
	    // With CENTER alignment, the x passed for each line is its midpoint, hence 24 for 48 px
	    // wide images and 48 for 96.
	    textPaint.setTextAlign(Paint.Align.CENTER);



		
		switch (mShape) {
		case 1:
			widgetData = new int[48 * 48];

			mutableBitmap_wide = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
			canvas = new Canvas(mutableBitmap_wide);
			canvas.drawColor(Color.WHITE);

			DrawText.drawText(canvas, gline1, 24, 20, textPaint);		
			DrawText.drawText(canvas, gline2, 24, 30, textPaint);		
			canvas.translate(0, 41);
			canvas.clipRect(0, 0, 48, 8);
			canvas.save();
			
			// The stride always equals the bitmap width, so rows are packed back to back.
			mutableBitmap_wide.getPixels(widgetData, 0, 48, 0, 0, 48, 48);
			break;
		case 2:
			widgetData = new int[96 * 48];

			mutableBitmap_wide = Bitmap.createBitmap(96, 48, Bitmap.Config.RGB_565);
			canvas = new Canvas(mutableBitmap_wide);
			canvas.drawColor(Color.WHITE);

			DrawText.drawText(canvas, gline1, 48, 20, textPaint);		
			DrawText.drawText(canvas, gline2, 48, 30, textPaint);
			
			canvas.translate(0, 41);			
			canvas.clipRect(0, 0, 96, 8);
			canvas.save();
			

			mutableBitmap_wide.getPixels(widgetData, 0, 96, 0, 0, 96, 48);

			// As in WeatherWidget, only the 96x48 shape passes through Utils.typeBtoTypeC.
			widgetData = Utils.typeBtoTypeC(widgetData);
			break;
		case 3:
			widgetData = new int[48 * 96];

			mutableBitmap_wide = Bitmap.createBitmap(48, 96, Bitmap.Config.RGB_565);
			canvas = new Canvas(mutableBitmap_wide);
			canvas.drawColor(Color.WHITE);

			DrawText.drawText(canvas, gline1, 24, 44, textPaint);		
			DrawText.drawText(canvas, gline2, 24, 54, textPaint);
			
			canvas.translate(0, 41);
			canvas.clipRect(0, 0, 48, 8);
			canvas.save();
			mutableBitmap_wide.getPixels(widgetData, 0, 48, 0, 0, 48, 96);
			break;
		}
		return widgetData;
	}
	
	
	
}
