/*
 * Schedules a repeating wake-up alarm whose broadcast reaches the nested receiver, which refreshes
 * Twitter messages and mentions through TwitterMonitor, and can also fire one immediate refresh on
 * request. A single shared instance holds the context, the pending alarm and an enabled flag.
 * start() must run before stop() or updateTwitterOnce() do anything. stop() cancels only the
 * repeating alarm.
 */
package com.dravolor.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravolor.monitor.TwitterMonitor;
import com.dravolor.util.LogUtils;

import java.util.Calendar;

/**
 * Start periodic service for monitors updates
 */
public class MonitorUpdater {
    private static final String TAG = LogUtils.makeLogTag(MonitorUpdater.class);

    private final static String UPDATE_ALL_ACTION = "update_all";
    private final static String TWITTER_UPDATE_ACTION = "update_twitter";

    private static MonitorUpdater sInstance;
    private Context mContext;

    private PendingIntent mOperation;
    /**
     * Interval used by start(): 30 minutes becomes 30 * 60 * 1000 = 1,800,000 ms between alarms.
     */
    private int mUpdateIntervalInMinutes = 30;

    /**
     * Guards start() and stop(). A second start() schedules nothing new, and stop() before start()
     * is a no-op. mOperation is set only once start() has run.
     */
    private boolean mIsEnabled = false;

    private MonitorUpdater() {
    }

    private MonitorUpdater(Context context) {
        mContext = context;
    }

    /**
     * The first context passed here is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static MonitorUpdater getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MonitorUpdater(context);
        }

        return sInstance;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void start() {
        if (!mIsEnabled) {
            Intent intent = new Intent(mContext, MonitorAlarmReceiver.class);
            intent.setAction(UPDATE_ALL_ACTION);
            // Kept in mOperation so stop() can cancel this exact alarm with am.cancel().
            mOperation = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // The first trigger is the current time, so the first refresh comes at once. Later
            // ones repeat inexactly, letting the system batch them.
            long now = Calendar.getInstance().getTimeInMillis();
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, now, mUpdateIntervalInMinutes * 60 * 1000,
                    mOperation);
            mIsEnabled = true;
        }
    }

    public void stop() {
        if (mIsEnabled) {
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mOperation);
            mIsEnabled = false;
        }
    }

    /**
     * Does nothing unless start() has run. The one-shot intent uses a different action from the
     * repeating one, so the two PendingIntents do not match. Scheduling this one therefore leaves
     * the repeating alarm in place.
     */
    public void updateTwitterOnce() {
        if (mIsEnabled) {
            Intent newIntent = new Intent(mContext, MonitorAlarmReceiver.class);
            newIntent.setAction(TWITTER_UPDATE_ACTION);
            PendingIntent newOperation = PendingIntent.getBroadcast(mContext, 0, newIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            AlarmManager newAm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            newAm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), newOperation);
        }
    }

    /**
     * Both handled actions run the same two updates in the same order. Intents with a null or any
     * other action are ignored.
     */
    public static class MonitorAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(TWITTER_UPDATE_ACTION)) {
                    TwitterMonitor.getInstance(context).updateMessages();
                    TwitterMonitor.getInstance(context).updateMentions();
                }
                else if (intent.getAction().equals(UPDATE_ALL_ACTION)) {
                    TwitterMonitor.getInstance(context).updateMessages();
                    TwitterMonitor.getInstance(context).updateMentions();
                }
            }
        }
    }
}
