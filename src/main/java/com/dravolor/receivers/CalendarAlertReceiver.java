package com.dravolor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.util.Log;

import com.dravolor.core.MWMService;
import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.AlertsActivity;
import com.dravolor.mwm.SettingsActivity;
import com.dravolor.utils.Utils;

import java.util.Calendar;

/**
 * CalendarAlertReceiver plays calendar alert (icon and vibration) 
 */
public class CalendarAlertReceiver extends BroadcastReceiver {

	private static String tag = "CalendarAlertReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(tag, "onReceive(); action " + intent.getAction());

		// schedule the next alert and update calendar widget
		MWMService.mCalendarContentObserver.sendCalendarAlert(context);

		MWMService.mCalendarContentObserver.sendCalendarWidget(context);
		
		// The rescheduling and widget refresh above run for every action. Only the alarm action
		// with calendar alerts enabled goes on to vibrate and draw.
		if (intent.getAction().equals("MWM_Calendar_Event") && AlertsActivity.isCalendarEnabled ())
		{
			intent.getIntExtra("_id", -1);
			
			Calendar cal = Calendar.getInstance();
			long currTime = cal.getTimeInMillis();

			// The query reaches 10 s back (currTime - 10000). That way the event whose alarm just
			// fired is still the first row of the ascending result.
			Cursor cursor = context.getContentResolver().query(Uri.parse(CalendarContentObserver.CALENDAR_CONTENT_EVENT_URI),
                                                               null,
                                                               CalendarContract.Events.DTSTART + " > " + (currTime-10000),
                                                               null,
                                                               CalendarContract.Events.DTSTART + " ASC");

			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()==false)
					return;
				
				// get corresponding event parameters
				long startDate = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
            	// Only an event starting within 2 s of now is shown. For example, an alarm for
            	// 10:00:00.000 handled at 10:00:01.500 passes; an earlier or later first row sends
            	// nothing.
            	long endDate = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));
            	String eventName = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            	String location = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
            	
				// exclude event at the past time for handling correctly day-event-change scenario
			    if ((startDate - System.currentTimeMillis()) > -2000 && (startDate - System.currentTimeMillis()) < 2000)
			    {
			    	// get start and end time
			        cal.setTimeInMillis(startDate);
			        // The "kk" pattern gives the hour of day from 01 to 24, so these times are
			        // 24-hour whatever the 12H setting is.
			        String timeStr = (String) DateFormat.format("kk:mm", cal);
			        cal.setTimeInMillis(endDate);
			        String endTimeStr = (String) DateFormat.format("kk:mm", cal);
			        String dateStr;
			        
			        // get time and date and draw calendar bitmap
			        cal.setTimeInMillis(startDate);
			        // cal still holds endDate from the previous step, so it is set back to
			        // startDate before the date is formatted.
			        if (SettingsActivity.isShowMonthFirst())
			        	dateStr = (String) DateFormat.format("MM.dd.yyyy", cal);
			        else
			        	dateStr = (String) DateFormat.format("dd.MM.yyyy", cal);
			        // Vibrate and draw calendar bitmap and send
					ProtocolHelper.vibrate(500, 500, 5);
			        Bitmap b = Utils.drawCalendarBitmap(context, eventName, location, timeStr, endTimeStr, dateStr);
			        ProtocolHelper.sendLcdBitmap(b, 2);
			        ProtocolHelper.updateLcdDisplay(2,
			        				SettingsActivity.isShowSeparationLines(), 0, false);
			    }
			}			
			cursor.close();
		}
		
	}

}
