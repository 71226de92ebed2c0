/*
 * Turns upcoming calendar events into pixel arrays for watch widgets. getEventData queries the
 * calendar provider for events starting after now, sorted by start time, and packs one event into
 * a five-string row (start, end, date label, title, location); small accessors read each slot by
 * index. getWidgetPixels picks a layout from the WatchPageAdapter shape table for the page and
 * cell, calls getEventData for one or three events, draws them on an RGB_565 bitmap and returns
 * its ARGB pixels. Both methods read the shared static WatchPageAdapter tables, so pageId and
 * cellId must index a configured cell.
 */
package com.dravolor.widgets;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.dravolor.core.MWMApplication;
import com.dravolor.mwm.SettingsActivity;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.utils.FontCache;
import com.dravolor.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public enum CalendarWidget {
	CalendarWidget;

	public static final String tag = "CalendarWidget";

	// Returns start time, end time, date, title and location of an upcoming event
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static String[] getEventData(int eventNumber, int pageId, int cellId) {
		String[] eventData;
		Cursor eventCursor;
		int widgetShape = WatchPageAdapter.widgetShape[pageId][cellId];
		int widgetId = WatchPageAdapter.widgetIds[pageId][cellId];
		// Setting slot 0 of the cell picks the query window; Boolean.valueOf is true only for
		// "true" in any letter case, so any other value, including null, means all future events.
		Boolean showTodayEvents = Boolean.valueOf(
				WatchPageAdapter.widgetSettings[pageId][cellId][0]);

		if (Build.VERSION.SDK_INT >= 14) { // If the SDK version supports, get the calendar events.
			long startTime = 0L;
			long endTime = 0L;
			String title = "";
			String date = "";
			String location = "";
			String sort = "dtstart ASC"; // Sort results by start time
			
			ContentResolver cr = MWMApplication.getContext().getContentResolver();
			// Get the current time from the system
			Calendar cal = Calendar.getInstance();
			long now = cal.getTimeInMillis();
			// Use this for today's events and another for future events
			String todayQuery = "dtstart > " + now + " AND dtstart < " + Utils.getStartOfNextDay();
			String futureQuery = "dtstart > " + now;

			Log.i(tag, "show today events?: " + showTodayEvents);
			if(showTodayEvents) {
				eventCursor = cr.query(CalendarContract.Events.CONTENT_URI, null, todayQuery, null, sort);
			} else {
				eventCursor = cr.query(CalendarContract.Events.CONTENT_URI, null, futureQuery, null, sort);
			}
			// If no data is returned, show no events
			if(eventCursor != null && eventCursor.getCount() > 0) {
				// Positions are zero-based in start order, so eventNumber 0 is the next event; the
				// cursor is closed before this early return because the normal close further down
				// is skipped.
				if(!eventCursor.moveToPosition(eventNumber)) {
					eventCursor.close();
					return null;
				}
				// Get event strings from cursor
				startTime = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTSTART));
				endTime = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTEND));
				title = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE));
				location = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
				date = readableDate(startTime);
				
				// Show "Today" or "Tmrw" instead of the date where it fits
				long dayInMS = 1000 * 60 * 60 * 24;
				Date now2 = new Date();
				// cal2 becomes local midnight at the start of tomorrow, and the query only returns
				// events after now, so anything before it is later today. Example: at 10:00, an
				// event at 09:00 the next day is not before that midnight but is before midnight
				// plus 86,400,000 ms, so it gets "Tmrw"; an event two days out keeps the
				// readableDate string.
				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(now2);
				cal2.set(Calendar.HOUR_OF_DAY, 0); 
				cal2.set(Calendar.MINUTE, 0);
				cal2.set(Calendar.SECOND, 0); 
				cal2.set(Calendar.MILLISECOND, 0);
				cal2.add(Calendar.DATE, 1); 	
				Date tomorrow = cal2.getTime();
				if(startTime < tomorrow.getTime()) {
					date = "Today";
				} else if(startTime >= tomorrow.getTime() && startTime < tomorrow.getTime() + dayInMS) {
					date = "Tmrw";
				}
			} else { // no events to show
				title = "NO EVENTS";
				// The placeholder date depends on the window and shape: "TODAY" for the today
				// window, "CALENDAR" for shape 1 otherwise, and "Calendar" for other shapes.
				if(showTodayEvents) {
					if (widgetShape == 1) {
						date = "TODAY";
					} else {
						date = "TODAY";
					}
				} else {
					if (widgetShape == 1) {
						date = "CALENDAR";
					} else {
						date = "Calendar";
					}
				}
			}
			
			// Testing 
			Log.i(tag, "startTime: " + CalendarContract.Events.DTSTART);
			Log.i(tag, "endTime: " + CalendarContract.Events.DTEND);
			Log.i(tag, "title: " + CalendarContract.Events.TITLE);
			Log.i(tag, "location: " + CalendarContract.Events.EVENT_LOCATION);
			Log.i(tag, "date: " + date);
			
			// Format the dates. Change "kk" to "hh" to use 12Hr time
			String sTime = "";
			String eTime = "";
			// startTime and endTime stay 0 in the no-events branch, so the time strings stay empty
			// there; the shape-2 check below relies on that.
			if(startTime > 0) {
				sTime = (String) android.text.format.DateFormat.format("kk:mm", startTime);
			}
			if(endTime > 0) {
				eTime = (String) android.text.format.DateFormat.format("kk:mm", endTime);
			}
			
			// The type B layout shows "NO EVENTS" in the start time slot
			if(sTime.equals("") && title.equals("NO EVENTS") && widgetShape == 2) {
				sTime = "NO EVENTS";
			}
			
			// Data
			eventData = new String[] {
					sTime,
					eTime,
					date,
					title,
					location
			};

			if(eventCursor != null) {
				eventCursor.close();
			}
		} else { // SDK version to low!
			// Below API 14 the calendar provider is not queried, and every slot carries the same
			// requirement message.
			eventData = new String[] {
					"REQ >4.0",
					"REQ >4.0",
					"REQ >4.0",
					"REQ >4.0",
					"REQ >4.0"
			};
		}

		return eventData;
	}
	/**
	 * The slot order used by these accessors must match the array built in getEventData.
	 */
	public static String eventStartTime(String[] eventData) {
		return eventData[0];
	}
	public static String eventEndTime(String[] eventData) {
		return eventData[1];
	}
	public static String eventDate(String[] eventData) {
		return eventData[2];
	}	
	public static String eventTitle(String[] eventData) {
		return eventData[3];
	}
	public static String eventLocation(String[] eventData) {
		return eventData[4];
	}
	/**
	 * Formats as day/month/two-digit year, or month first when the setting asks for it; the second
	 * format overwrites the first.
	 */
	private static String readableDate(long startTime) {
		String rtnString = (String) android.text.format.DateFormat.format("dd/MM/yy", startTime);
		if(SettingsActivity.isShowMonthFirst()) {
			rtnString = (String) android.text.format.DateFormat.format("MM/dd/yy", startTime);
		}
		return rtnString;
	}

	/**
	 * Returns a row-major ARGB array sized to the shape's bitmap: 48x48 = 2304 for shape 1, 96x48
	 * = 4608 for shape 2 and 48x96 = 4608 for shape 3; any other shape returns null.
	 */
	public static int[] getWidgetPixels(int pageId, int cellId) {
		int pixels[] = null;
		Context context = MWMApplication.getContext();
		int widgetShape = WatchPageAdapter.widgetShape[pageId][cellId];
		int widgetId = WatchPageAdapter.widgetIds[pageId][cellId];

		switch(widgetShape) {
			case 1:
				String startTimeStr;
				String[] eventData = getEventData(0, pageId, cellId);
				startTimeStr = eventStartTime(eventData);
				Log.i(tag, "title: " + eventData[2]);
					
				TextPaint paintTypeATitle = new TextPaint();
				paintTypeATitle.setColor(Color.WHITE);		
				paintTypeATitle.setTextSize(FontCache.instance(context).Medium.size);
				paintTypeATitle.setTypeface(FontCache.instance(context).Medium.face);
				paintTypeATitle.setTextAlign(Paint.Align.CENTER);

				TextPaint paintTypeATime = new TextPaint();
				paintTypeATime.setColor(Color.BLACK);
				paintTypeATime.setTextSize(FontCache.instance(context).Medium.size);
				paintTypeATime.setTypeface(FontCache.instance(context).Medium.face);
				paintTypeATime.setTextAlign(Paint.Align.CENTER);
				
				TextPaint paintTypeATitleText = new TextPaint();
				paintTypeATitleText.setColor(Color.BLACK);			
				paintTypeATitleText.setTextSize(FontCache.instance(context).Small.size);
				paintTypeATitleText.setTypeface(FontCache.instance(context).Small.face);

				
				// Shape 1 is a 48x48 tile for the next event over the calendar_a.bmp background,
				// with the date label and start time centred on x = 24 at baselines 10 and 24.
				Bitmap calendarbitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
				Canvas canvasA = new Canvas(calendarbitmap);
				canvasA.drawBitmap(Utils.getBitmap(context, "calendar_a.bmp"), 0, 0, null);
				canvasA.save();

				Log.i(tag, "eventDate: " + eventDate(eventData)); 
				
				canvasA.drawText(eventDate(eventData), 24, 10, paintTypeATitle);	
				
				canvasA.restore();

				canvasA.save();
				canvasA.drawText(startTimeStr, 24, 24, paintTypeATime);
				canvasA.restore();

				canvasA.save();
				// The title is ellipsized to 84 px, about two 44 px lines, then laid out 44 px
				// wide at (3, 26) and clipped to 22 px so only those lines show.
				StaticLayout la = new StaticLayout(TextUtils.ellipsize(eventTitle(eventData), paintTypeATitleText, 84, TextUtils.TruncateAt.END), paintTypeATitleText, 44, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				canvasA.translate(3,24+2);
				canvasA.clipRect(0,0,44,22);
				la.draw(canvasA);
				canvasA.restore();

				pixels = new int[48*48];
				// A stride of 48 equals the bitmap width, so the rows pack with no gaps.
				calendarbitmap.getPixels(pixels, 0, 48, 0, 0, 48, 48);

				break;
				
			case 2:
				TextPaint paintTypeBTime = new TextPaint();
				paintTypeBTime.setColor(Color.BLACK);
				paintTypeBTime.setTextSize(FontCache.instance(context).Medium.size);
				paintTypeBTime.setTypeface(FontCache.instance(context).Medium.face);
				paintTypeBTime.setTextAlign(Paint.Align.RIGHT);

				TextPaint paintTypeBTitleText = new TextPaint();
				paintTypeBTitleText.setColor(Color.BLACK);			
				paintTypeBTitleText.setTextSize(FontCache.instance(context).Small.size);
				paintTypeBTitleText.setTypeface(FontCache.instance(context).Small.face);
				paintTypeBTitleText.setTextAlign(Paint.Align.RIGHT);

				TextPaint paintTypeBTitle = new TextPaint();
				paintTypeBTitle.setColor(Color.WHITE);		
				paintTypeBTitle.setTextSize(FontCache.instance(context).Small.size);
				paintTypeBTitle.setTypeface(FontCache.instance(context).Small.face);

				// Shape 2 lists the next three events; the inner arrays of the [3][6] allocation
				// are replaced by each getEventData result, which is null past the last event.
				int eventSize = 3;
				String[][] dataArray = new String[eventSize][eventSize*2];

				for(int i = 0; i<eventSize; i++) {
					dataArray[i] = getEventData(i, pageId, cellId);
				}
				
				// An empty start time in row 0 selects the header-only layout; for shape 2 the
				// no-events placeholder has "NO EVENTS" in that slot, so it uses the list layout.
				if(!eventStartTime(dataArray[0]).equals("")) {
					pixels = new int[4608]; // 96 x 48

					Bitmap bitmap = Bitmap.createBitmap(96, 48, Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawColor(Color.WHITE);
					for(int i = 0; i<eventSize; i++) {
						if(dataArray[i] != null) {
							canvas.save();
							// Rows are 15 px apart and right-aligned to x = 95: date and start
							// time on baselines 9, 24 and 39, titles on 15, 30 and 45. With no
							// matching events each index returns the same placeholder row, so it
							// repeats.
							canvas.drawText(eventDate(dataArray[i]) + " " + eventStartTime(dataArray[i]), 95, (i*15)+9, paintTypeBTime);	
							canvas.restore();

							canvas.save();
							canvas.drawText(eventTitle(dataArray[i]), 95, (i*15)+15, paintTypeBTitleText);	
							canvas.restore();	
						}
					}
					bitmap.getPixels(pixels, 0, 96, 0, 0, 96, 48);
					pixels = Utils.typeBtoTypeC(pixels);

				} else {
					pixels = new int[4608]; // 96 x 48

					Bitmap bitmap = Bitmap.createBitmap(96, 48, Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawColor(Color.WHITE);
					canvas.save();
					// A 12 px black bar across the top (paintTypeBTitleText is black) holds row
					// 0's date label in white, centred and clipped to 8 px at y = 4.
					canvas.drawRect(0, 0, 96, 12, paintTypeBTitleText);
					canvas.restore();

					canvas.save();
					StaticLayout titleLayout = new StaticLayout(TextUtils.ellipsize(eventDate(dataArray[0]), paintTypeBTitle, 95, TextUtils.TruncateAt.END), paintTypeBTitle, 96, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
					canvas.translate(0,4);
					canvas.clipRect(0,0,96,8);
					titleLayout.draw(canvas);
					canvas.restore();
					bitmap.getPixels(pixels, 0, 96, 0, 0, 96, 48);
					pixels = Utils.typeBtoTypeC(pixels);
					
				}

				break;

			case 3:
				String startTimeStr2, text, endTimeStr2;
				String[] eventDataC = getEventData(0, pageId, cellId);
				startTimeStr2 = eventStartTime(eventDataC);
				endTimeStr2 = eventEndTime(eventDataC);
				text = eventTitle(eventDataC);

				TextPaint paintTypeCLocation = new TextPaint();
				paintTypeCLocation.setColor(Color.WHITE);
				paintTypeCLocation.setTextSize(FontCache.instance(context).Small.size);
				paintTypeCLocation.setTypeface(FontCache.instance(context).Small.face);

				TextPaint paintTypeCTime = new TextPaint();
				paintTypeCTime.setColor(Color.BLACK);
				paintTypeCTime.setTextSize(FontCache.instance(context).Medium.size);
				paintTypeCTime.setTypeface(FontCache.instance(context).Medium.face);

				TextPaint paintTypeCContent = new TextPaint();
				paintTypeCContent.setColor(Color.BLACK);
				paintTypeCContent.setTextSize(FontCache.instance(context).Medium.size);
				paintTypeCContent.setTypeface(FontCache.instance(context).Medium.face);

				TextPaint paintTypeCTitle = new TextPaint();
				paintTypeCTitle.setColor(Color.WHITE);		
				paintTypeCTitle.setTextSize(FontCache.instance(context).Medium.size);
				paintTypeCTitle.setTypeface(FontCache.instance(context).Medium.face);
				paintTypeCTitle.setTextAlign(Paint.Align.CENTER);

				TextPaint paintTypeCTitleText = new TextPaint();
				paintTypeCTitleText.setColor(Color.BLACK);			
				paintTypeCTitleText.setTextSize(FontCache.instance(context).Small.size);
				paintTypeCTitleText.setTypeface(FontCache.instance(context).Small.face);

				TextPaint paintTypeCTime2 = new TextPaint();
				paintTypeCTime2.setColor(Color.BLACK);
				paintTypeCTime2.setTextSize(FontCache.instance(context).Medium.size);
				paintTypeCTime2.setTypeface(FontCache.instance(context).Medium.face);
				paintTypeCTime2.setTextAlign(Paint.Align.CENTER);

				// Shape 3 is a 48x96 portrait tile for the next event over the calendar_c.bmp
				// background.
				Bitmap typeCbitmap = Bitmap.createBitmap(48, 96, Bitmap.Config.RGB_565);
				Canvas typeCCanvas = new Canvas(typeCbitmap);
				typeCCanvas.drawBitmap(Utils.getBitmap(context, "calendar_c.bmp"), 0, 0, null);
				typeCCanvas.save();

				// Title
				typeCCanvas.drawText(eventDate(eventDataC), 24, 10, paintTypeCTitle);	
				typeCCanvas.restore();

				// Start time
				typeCCanvas.save();
				// Start and end times sit in 44x15 clips at y = 14 and y = 22; the clips overlap,
				// and the end time is drawn second.
				StaticLayout lb = new StaticLayout(TextUtils.ellipsize(startTimeStr2, paintTypeCTime, 90, TextUtils.TruncateAt.END), paintTypeCTime, 45, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
				typeCCanvas.translate(2,14);
				typeCCanvas.clipRect(0,0,44,15);
				lb.draw(typeCCanvas);
				typeCCanvas.restore();

				// End time
				typeCCanvas.save();
				StaticLayout lc = new StaticLayout(TextUtils.ellipsize(endTimeStr2, paintTypeCTime, 90, TextUtils.TruncateAt.END), paintTypeCTime, 45, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
				typeCCanvas.translate(2,22);
				typeCCanvas.clipRect(0,0,44,15);
				lc.draw(typeCCanvas);
				typeCCanvas.restore();

				// Event
				typeCCanvas.save();
				// The title gets up to 270 px of text, about six 45 px lines, clipped to 70 px
				// starting at y = 34.
				StaticLayout ld = new StaticLayout(TextUtils.ellipsize(text, paintTypeCContent, 270, TextUtils.TruncateAt.END), paintTypeCContent, 45, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				typeCCanvas.translate(3,34);
				typeCCanvas.clipRect(0,0,44,70);
				ld.draw(typeCCanvas);
				typeCCanvas.restore();

				// Location
				typeCCanvas.save();
				// A black strip from y = 83 to the bottom is the background for the white location
				// text drawn next.
				typeCCanvas.drawRect(0, 83, 47, 96, paintTypeCTime2);
				typeCCanvas.restore();

				typeCCanvas.save();
				StaticLayout le = new StaticLayout(TextUtils.ellipsize(eventDataC[4], paintTypeCLocation, 88, TextUtils.TruncateAt.END), paintTypeCLocation, 44, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
				typeCCanvas.translate(3,84);
				typeCCanvas.clipRect(0,0,44,12);
				le.draw(typeCCanvas);
				typeCCanvas.restore();

				pixels = new int[4608];
				// 4608 = 48 x 96; a stride of 48 reads the tall bitmap row by row.
				typeCbitmap.getPixels(pixels, 0, 48, 0, 0, 48, 96);
				
				break ;
			default:
				break;
		}
		return pixels;
	}
}
