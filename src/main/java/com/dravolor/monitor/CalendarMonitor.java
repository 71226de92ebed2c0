package com.dravolor.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import com.dravolor.notification.resident.Registry;
import com.dravolor.util.CalendarUtils;
import com.dravolor.widget.resident.ResidentWidgetsRegistry;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.makeLogTag;

/**
 * Sends the calendar notification when an event starts, with an alarm set at the start of the
 * next event. A change of the calendar sets the alarm again and redraws the calendar widget.
 */
public class CalendarMonitor extends BaseMonitor {
    private static final String TAG = makeLogTag(CalendarMonitor.class);

    private static final String ACTION_EVENT_STARTED = "com.dravolor.monitor.CALENDAR_EVENT_STARTED";

    /** Events that started this long before the alarm fired are still announced. */
    private static final long LATE_ALERT_MILLIS = 60 * 1000;

    /** Events that start this soon after the alarm fired are announced with it. */
    private static final long EARLY_ALERT_MILLIS = 5 * 1000;

    private static final long LOOK_AHEAD_MILLIS = 31L * 24 * 60 * 60 * 1000;

    private static final String[] PROJECTION = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY
    };

    private static CalendarMonitor sInstance;

    static class EventInfo extends CalendarUtils.AbstractEventInfo {
        EventInfo(Cursor cursor) {
            eventId = cursor.getLong(0);
            title = cursor.getString(1);
            location = cursor.getString(2);
            beginTimeInMillis = cursor.getLong(3);
            endTimeInMillis = cursor.getLong(4);
            isAllDay = cursor.getInt(5) != 0;
        }
    }

    private final ContentObserver mCalendarObserver =
            new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            LOGD(TAG, "Calendar changed");
            scheduleNextAlert(System.currentTimeMillis());
            ResidentWidgetsRegistry.getInstance(mContext).getWidgetById(4L)
                    .updateAllInstances(true);
        }
    };

    private final BroadcastReceiver mAlertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final long now = System.currentTimeMillis();
            final Cursor cursor = queryInstances(now - LATE_ALERT_MILLIS, now + EARLY_ALERT_MILLIS);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final EventInfo event = new EventInfo(cursor);
                    LOGD(TAG, "Event started: " + event.title);
                    Registry.getInstance(mContext).getNotificationById(Registry.ID_CALENDAR)
                            .send(event);
                }
                cursor.close();
            }
            scheduleNextAlert(now + EARLY_ALERT_MILLIS);
        }
    };

    public static Monitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CalendarMonitor(context);
        }
        return sInstance;
    }

    private CalendarMonitor(Context context) {
        super(context);
    }

    /**
     * Instances that begin in [from, to), by begin time.
     */
    private Cursor queryInstances(long from, long to) {
        final Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, from);
        ContentUris.appendId(builder, to);
        try {
            return mContext.getContentResolver().query(builder.build(), PROJECTION,
                    CalendarContract.Instances.BEGIN + ">=? AND " + CalendarContract.Instances.BEGIN
                            + "<?",
                    new String[] {String.valueOf(from), String.valueOf(to)},
                    CalendarContract.Instances.BEGIN + " ASC");
        } catch (RuntimeException e) {
            // No calendar provider, or no permission to read it.
            LOGD(TAG, "Calendar not readable: " + e);
            return null;
        }
    }

    private PendingIntent getAlertIntent() {
        return PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_EVENT_STARTED).setPackage(mContext.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sets the alarm at the start of the first event that begins at or after the given time.
     */
    private void scheduleNextAlert(long from) {
        final AlarmManager alarmManager =
                (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlertIntent());
        final Cursor cursor = queryInstances(from, from + LOOK_AHEAD_MILLIS);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final long begin = cursor.getLong(3);
                LOGD(TAG, "Next event starts at " + begin);
                alarmManager.set(AlarmManager.RTC_WAKEUP, begin, getAlertIntent());
            }
            cursor.close();
        }
    }

    @Override
    protected void onStart() {
        mContext.registerReceiver(mAlertReceiver, new IntentFilter(ACTION_EVENT_STARTED));
        mContext.getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true,
                mCalendarObserver);
        scheduleNextAlert(System.currentTimeMillis());
    }

    @Override
    protected void onStop() {
        mContext.getContentResolver().unregisterContentObserver(mCalendarObserver);
        mContext.unregisterReceiver(mAlertReceiver);
        ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE))
                .cancel(getAlertIntent());
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
