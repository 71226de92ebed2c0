package com.dravolor.util;

import android.content.Context;
import android.database.Cursor;

import com.dravolor.core.MetaContract.WatchSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar event model and the time and date texts drawn on the watch, which follow the watch
 * settings (12/24 hours, month first).
 */
public class CalendarUtils {

    public static abstract class AbstractEventInfo {
        public long eventId;
        public String title;
        public String location;
        public long beginTimeInMillis;
        public long endTimeInMillis;
        public boolean isAllDay;
    }

    private static boolean getWatchSetting(Context context, String key, boolean defaultValue) {
        boolean value = defaultValue;
        final Cursor cursor = WatchSettings.query(context.getContentResolver(), key,
                new String[] {"value"});
        if (cursor != null) {
            if (cursor.moveToNext() && cursor.getString(0) != null) {
                value = Boolean.parseBoolean(cursor.getString(0));
            }
            cursor.close();
        }
        return value;
    }

    public static String toTimeString(Context context, long millis) {
        final String pattern =
                getWatchSetting(context, WatchSettings.USE_12H, false) ? "h:mm a" : "HH:mm";
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    public static String toDateString(Context context, long millis) {
        final String pattern =
                getWatchSetting(context, WatchSettings.MONTH_FIRST, false) ? "MM/dd" : "dd/MM";
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    public static long getStartOfNextDay() {
        return com.dravolor.utils.Utils.getStartOfNextDay();
    }
}
