package com.dravolor.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;

import com.dravolor.core.MWMApplication;

import java.util.Calendar;

/**
 * CalendarContentObserver monitors calendar contents and send calendar data to the watch
 */
public class CalendarContentObserver extends ContentObserver {

	public static String CALENDAR_CONTENT_EVENT_URI = "content://com.android.calendar/events";
	public static String CALENDAR_CONTENT_INSTANCE_URI = "content://com.android.calendar/instances";
	
	public CalendarContentObserver(Handler handler) {
		super(handler);
	}

	/**
	 * Update calendar widget and icon on the watch.
	 * This method is called whenever calendar data has been changed
	 */
	@Override
	public void onChange(boolean selfChange) {

		// schedule alert for the next event
		sendCalendarAlert (MWMApplication.getContext());
		
		sendCalendarWidget (MWMApplication.getContext());
		
		super.onChange(selfChange);
	}
	

    /**
     * Communicates event information to the watch to update calendar widget 
     */	
    public void sendCalendarWidget (Context context)
    {
    	long startDate;
    	long endDate;
    	String eventName;
    	int allDay;
    	String location;
        Calendar cl = Calendar.getInstance();
        long currTime = cl.getTimeInMillis();

        // DTSTART > currTime+1 leaves out events starting now or earlier, so the first row of the
        // ascending result is the next upcoming event.
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDAR_CONTENT_EVENT_URI),
                                                           null,
                                                           CalendarContract.Events.DTSTART + " > " + (currTime+1),
                                                           null,
                                                           CalendarContract.Events.DTSTART + " ASC");
        // With no upcoming event, a placeholder is sent instead: a one-second all-day event titled
        // NO EVENT. Handlers still receive a CALENDAR_CHANGED message.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()==false)
            	return;
            
            eventName = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            cursor.getInt(cursor.getColumnIndex(CalendarContract.Events._ID));
            startDate = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
            endDate = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));
            eventName = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            allDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY));
            location = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
        } else {
        	// FIXME: show something different if no more event
        	startDate = currTime;
        	endDate = currTime+1000;
        	eventName = "NO EVENT";
        	allDay = 1;
        	location = "";
        }
        
        Bundle msg = new Bundle();
        msg.putLong("startTime", startDate);
        msg.putLong("endTime", endDate);
        msg.putString("title", eventName);
        msg.putInt("isAllDay", allDay);
        msg.putString("location", location);
        
        // Handlers run synchronously inside this call, and the cursor is closed only after they
        // all return.
        CalendarEventManager.getInstance().invoke(CalendarEventManager.CALENDAR_CHANGED, msg);

        cursor.close();
    }

    /**
     * Send calendar alert to the watch. The app will set an alert in the system and
     * it will prepare the expected action to run at the event time. 
     * @see CalendarAlertReceiver#onReceive(Context, Intent)
     */
    public void sendCalendarAlert (Context context)
    {
        Calendar cl = Calendar.getInstance();
        long currTime = cl.getTimeInMillis();
        
        Cursor cursor = context.getContentResolver().query(Uri.parse(CalendarContentObserver.CALENDAR_CONTENT_EVENT_URI),
                                                           null,
                                                           CalendarContract.Events.DTSTART + " > " + (currTime+1),
                                                           null,
                                                           CalendarContract.Events.DTSTART + " ASC");

    	long startDate;
    	int eventId = 0;
    	
        if (cursor.getCount() > 0) {
            // On a fresh cursor, moveToNext lands on the first row, which is the earliest upcoming
            // event.
            if (cursor.moveToNext()==false)
            	return;
            
            cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            eventId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events._ID));
            startDate = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));

    		// set alarm
    		Intent intent = new Intent(context, CalendarAlertReceiver.class);
    		intent.setAction("MWM_Calendar_Event");
    		intent.putExtra("_id", eventId);

    		// The component, action and request code 0 are the same every time, so one
    		// PendingIntent is reused. FLAG_UPDATE_CURRENT replaces its _id extra, and set() with
    		// an equal PendingIntent replaces the earlier alarm. Only the next event ever has an
    		// alarm pending.
    		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    		AlarmManager alarmManager = (AlarmManager) context
    				.getSystemService(Context.ALARM_SERVICE);
    		// RTC_WAKEUP fires at the event's wall-clock start time and wakes the device if it is
    		// asleep.
    		alarmManager.set(AlarmManager.RTC_WAKEUP, startDate, sender);
        }
        
        cursor.close();

    }

    /**
     * Cancels all calendar events. It cancels all calendar alerts.
     */
    public void cancelAllCalendarEvents (Context context) {

		Intent intent = new Intent(context, CalendarAlertReceiver.class);
		intent.setAction("MWM_Calendar_Event");

		// Component, action and request code 0 must match sendCalendarAlert for cancel to find the
		// alarm. Extras play no part in PendingIntent matching, so _id is not needed here.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
    }
}
