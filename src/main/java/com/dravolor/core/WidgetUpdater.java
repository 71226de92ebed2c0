/*
 * Keeps widget instances refreshed using one RTC_WAKEUP alarm. Instances are rows in
 * MetaContract.InstantiatedWidgets; rows with a non-zero update_interval or a next_update are
 * passive and driven by the alarm, while the others are refreshed when start runs. The alarm
 * reaches AlarmReceiver, which calls update(): due instances are chosen and those owned by this
 * process's uid are redrawn through ResidentWidgetsRegistry, then scheduleNextUpdate picks the
 * earliest next time and re-arms. mNextWakeUp holds the pending alarm time, or 0 when none, and
 * gates both rescheduling and the receiver.
 */
package com.dravolor.core;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.LOGW;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.os.Process;

import com.dravolor.util.LogUtils;
import com.dravolor.widget.resident.ResidentWidgetsRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

public class WidgetUpdater {

    private static final String TAG = LogUtils.makeLogTag(WidgetUpdater.class);

    /**
     * Wall-clock time of the pending alarm; 0 means no alarm is pending.
     */
    private long mNextWakeUp;

    /**
     * Kept so the same PendingIntent can later be cancelled.
     */
    private PendingIntent mOperation;

    /**
     * Reference time for isUpdateNeeded; refreshed only by updateTimestamps.
     */
    private long mCurrentUpdateTime;

    private boolean mIsStarted = false;

    private final Context mContext;
    private final ResidentWidgetsRegistry mRegistry;
    private final ContentResolver mResolver;
    private static WidgetUpdater sInstance;
    /**
     * Both the minimum gap between updates of one instance and the tolerance used when comparing
     * wake-up times.
     */
    private static final long minIntervalBetweenUpdates = 60000; // 60 sec

    private WidgetUpdater(Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
        mRegistry = ResidentWidgetsRegistry.getInstance(mContext);
    }

    /**
     * The Context from the first call is kept for the singleton's lifetime; contexts passed later
     * are ignored.
     */
    public static WidgetUpdater getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WidgetUpdater(context);
        }
        return sInstance;
    }

    private synchronized long getNextWakeUp() {
        return mNextWakeUp;
    }

    private synchronized void setNextWakeUp(long at) {
        mNextWakeUp = at;
    }

    /**
     * Update time stamps.
     *
     * @return current time
     */
    private long updateTimestamps() {
        // On the first call lastUpdate is 0, so the gap is the whole epoch time and no warning is
        // logged.
        long lastUpdate = mCurrentUpdateTime;
        mCurrentUpdateTime = System.currentTimeMillis();
        long gap = mCurrentUpdateTime - lastUpdate;
        // A negative gap means the wall clock moved backwards since the last run.
        if (gap < 0) {
            LOGW(TAG, "Interval between updates is negative: " + gap + "ms");
        } else if (gap < minIntervalBetweenUpdates) {
            LOGW(TAG, "Last update was " + gap + "ms ago!");
        }
        return mCurrentUpdateTime;
    }

    private void update(long instanceId, boolean updateTs) {
        LOGI(TAG, "Updating instantiated widget with id=" + instanceId + "...");
        String[] projection = {"owner_uid",
                "widget_id"};
        // Reads the owner and widget type for one instance; when no row matches, nothing is
        // updated.
        Cursor c = MetaContract.InstantiatedWidgets.query(mResolver, instanceId, projection);
        if (c.moveToFirst()) {
            int ownerUid = c.getInt(0);
            long widgetId = c.getInt(1);
            // Instances owned by another uid are skipped, because only this process's registry can
            // redraw them.
            if (ownerUid == Process.myUid()) {
                ResidentWidgetsRegistry.getInstance(mContext).getWidgetById(widgetId)
                        .updateInstance(instanceId);
            }
        }
        c.close();
        // Batch callers pass false so the alarm is re-planned once after the whole batch instead
        // of once per instance.
        if (updateTs) {
            scheduleNextUpdate();
        }
    }

    public synchronized void update(long instanceId) {
        update(instanceId, true);
    }

    public synchronized void update(int widgetId) {
        update(widgetId, true);
    }

    /**
     * Requires at least 60 s since last_update and a next_update already in the past; with now
     * 1,000,000, last 900,000 and next 990,000 the gap is 100,000 and next is past, so it returns
     * true, but last 950,000 gives a gap of 50,000 and returns false.
     */
    private boolean isUpdateNeeded(long lastUpdate, long nextUpdate) {
        if (mCurrentUpdateTime - lastUpdate >= minIntervalBetweenUpdates
                && nextUpdate < mCurrentUpdateTime
                && (nextUpdate - minIntervalBetweenUpdates) <= mCurrentUpdateTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Update all passive widgets.
     *
     * Invoked when the scheduled alarm fires. It checks update values for all
     * widgets and updates those that require it, then schedules the next update.
     */

    public synchronized void update() {
        LOGI(TAG, "Updating widget...");
        // Must run before the loop, since isUpdateNeeded compares against mCurrentUpdateTime.
        updateTimestamps();
        HashSet<Long> instanceIdsToUpdate = new HashSet<Long>();
        String[] projection = {"instance_id",
                "widget_id",
                "owner_uid",
                "last_update",
                "next_update"};
        Cursor c = MetaContract.InstantiatedWidgets.query(mResolver, projection,
                "update_interval IS NOT NULL AND update_interval!=0 OR next_update IS NOT NULL", null);
        while (c.moveToNext()) {
            long instanceId = c.getLong(0);
            long lastUpdate = c.getLong(3);
            long nextUpdate = c.getLong(4);
            // A next_update of 0 counts as due at once, skipping the 60 s check on last_update.
            if (nextUpdate == 0) {
                instanceIdsToUpdate.add(instanceId);
                continue;
            }
            if (isUpdateNeeded(lastUpdate, nextUpdate)) {
                instanceIdsToUpdate.add(instanceId);
            }
        }
        c.close();
        LOGI(TAG, "Number of passive widgets to update: " + instanceIdsToUpdate.size());
        for (Long instanceId : instanceIdsToUpdate) {
            // The HashSet already removed repeated instance ids, so each instance is redrawn once.
            update(instanceId, false);
        }
        scheduleNextUpdate();
    }

    private void cancelScheduledAlarm() {
        if (mOperation != null) {
            final AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mOperation);
            mOperation = null;
        }
        // With no alarm pending, no wake-up is due.
        setNextWakeUp(0);
    }

    private void scheduleNextUpdate(long at) {
        // Cancelling first means at most one alarm from this class is pending.
        cancelScheduledAlarm();
        setNextWakeUp(at);
        final Intent update = new Intent(mContext, AlarmReceiver.class);
        mOperation = PendingIntent.getBroadcast(mContext, 0, update, 0);
        final AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        LOGI(TAG, "Next update scheduled at " + new Date(at));
        am.set(AlarmManager.RTC_WAKEUP, at, mOperation);
    }

    private synchronized void scheduleNextUpdate() {
        LOGD(TAG, "Scheduling next update...");
        long now = System.currentTimeMillis();
        // A pending alarm more than 60 s away is kept as is, so an instance that becomes due
        // sooner waits for that alarm.
        if ((getNextWakeUp() - now) > minIntervalBetweenUpdates) {
            LOGD(TAG, "No update needed");
            return;
        }
        String[] projection = {"update_interval",
                "next_update"};
        Cursor c = MetaContract.InstantiatedWidgets.query(mResolver, projection,
                "update_interval IS NOT NULL AND update_interval!=0 OR next_update IS NOT NULL",
                null);
        // Each row gives one candidate: a future next_update is used as is, otherwise a non-zero
        // interval is added to now; a past next_update with interval 0 adds none. With rows
        // (interval 300000, next 0) and (0, now + 120000) the candidates are now + 300000 and now
        // + 120000, and the minimum is now + 120000.
        long now2 = System.currentTimeMillis();
        List<Long> tt = new ArrayList<Long>();
        while (c.moveToNext()) {
            long updateInterval = c.getLong(0);
            long nextUpdate = c.getLong(1);
            if (nextUpdate > now2) {
                tt.add(nextUpdate);
            } else if ((nextUpdate == 0 && updateInterval > 0) || nextUpdate <= now2) {
                if (updateInterval != 0) {
                    tt.add(now2 + updateInterval);
                }
            }
        }
        c.close();
        long wakeUpAt;
        try {
            wakeUpAt = Collections.min(tt);
            // A new alarm is set only if the earliest candidate is at least 60 s past the stored
            // wake-up. mNextWakeUp is 0 while no alarm is pending, so the first candidate then
            // always schedules.
            if ((wakeUpAt - getNextWakeUp()) < minIntervalBetweenUpdates) {
                LOGD(TAG, "No update needed");
            } else {
                scheduleNextUpdate(wakeUpAt);
            }
        } catch (NoSuchElementException e) {
            LOGD(TAG, "No update needed");
        }
    }

    /**
     * Works per widget id, so each listed widget redraws all of its instances.
     */
    private void residentWidgetsUpdateAll(HashSet<Long> ids, boolean partialUpdate) {
        for (long id : ids) {
            mRegistry.getWidgetById(id).updateAllInstances(partialUpdate);
        }
    }

    public synchronized void askActivelyUpdatedWidgetsToUpdate() {
        String[] projection = {"instance_id",
                "widget_id",
                "owner_uid"};
        HashSet<Long> widgetThatRequireUpdate = new HashSet<Long>();
        int myUid = Process.myUid();
        Cursor c = MetaContract.InstantiatedWidgets.query(mResolver, projection,
                "update_interval IS NULL OR update_interval==0 AND next_update IS NULL", null);
        while (c.moveToNext()) {
            // Only widgets owned by this process's uid are collected, and the set keeps each
            // widget id once.
            if (c.getInt(2) == myUid) {
                if (!widgetThatRequireUpdate.contains(c.getLong(1))) {
                    widgetThatRequireUpdate.add(c.getLong(1));
                }
            }
        }
        c.close();
        residentWidgetsUpdateAll(widgetThatRequireUpdate, false);
    }

    public synchronized void askPassivelyUpdatedWidgetsToUpdate() {
        LOGI(TAG, "Updating widget...");
        String[] projection = {"instance_id",
                "widget_id",
                "owner_uid",
                "last_update",
                "next_update"};
        HashSet<Long> widgetThatRequireUpdate = new HashSet<Long>();
        int myUid = Process.myUid();
        Cursor c = MetaContract.InstantiatedWidgets.query(mResolver, projection,
                "update_interval IS NOT NULL AND update_interval!=0 OR next_update IS NOT NULL", null);
        while (c.moveToNext()) {
            if (c.getInt(2) == myUid) {
                if (!widgetThatRequireUpdate.contains(c.getLong(1))) {
                    widgetThatRequireUpdate.add(c.getLong(1));
                }
            }
        }
        c.close();
        residentWidgetsUpdateAll(widgetThatRequireUpdate, false);
        // Refreshing passive widgets is followed by planning the next alarm for them.
        scheduleNextUpdate();
    }

    public boolean start() {
        boolean started = true;
        if (mIsStarted) {
            LOGW(TAG, "Already started - skip it!");
            // A second start reports false and leaves the current alarm untouched.
            started = false;
        } else {
            LOGD(TAG, "Starting widget updater...");
            // Clearing the alarm also resets mNextWakeUp to 0, so the scheduling triggered just
            // below is not skipped by its early return.
            cancelScheduledAlarm();
            askPassivelyUpdatedWidgetsToUpdate();
            askActivelyUpdatedWidgetsToUpdate();
            mIsStarted = true;
        }
        return started;
    }

    /**
     * Cancels the alarm and its wake-up.
     */
    public void stop() {
        if (!mIsStarted) {
            LOGW(TAG, "Not running - skip it!");
        } else {
            LOGD(TAG, "Stop widget updater");
            // After this, start can run its full refresh and scheduling again.
            cancelScheduledAlarm();
            mIsStarted = false;
        }
    }

    public synchronized void updateCloudWidgets() {
        LOGI(TAG, "Updating Cloud widgets...");
        HashSet<Long> instanceIdsToUpdate = new HashSet<Long>();
        String[] selectionArgs = {Integer.toString(13),
                Integer.toString(12)};
        String[] projection = {"instance_id",
                "widget_id",
                "owner_uid"};
        Cursor c = MetaContract.InstantiatedWidgets.query(mResolver, projection,
                "widget_id =? OR widget_id  =? OR widget_id =?", selectionArgs);
        // Each matched instance passes through update(long, boolean), which still filters by owner
        // uid; no alarm is re-planned here.
        while (c.moveToNext()) {
            long instanceId = c.getLong(0);
                    instanceIdsToUpdate.add(instanceId);
        }
        c.close();
        LOGI(TAG, "Number of cloud widgets to update: " + instanceIdsToUpdate.size());
        for (Long instanceId : instanceIdsToUpdate) {
            update(instanceId, false);
        }
    }

    /**
     * Alarm target. Ignores the alarm when the stored wake-up is more than 60 s away; otherwise
     * that wake-up has come, and update() schedules the next one.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOGD(TAG, "onReceive: " + intent.getAction());
            WidgetUpdater updater = WidgetUpdater.getInstance(context);
            long now = System.currentTimeMillis();
            if ((updater.getNextWakeUp() - now) > minIntervalBetweenUpdates) {
                LOGD(TAG, "No update needed");
                return;
            }
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while update() queries the provider and
            // redraws widgets.
            PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "UpdateAlarm");
            mWakeLock.acquire();
            // Clearing the wake-up first makes scheduleNextUpdate pass its early return and
            // compare candidates against 0, so a new alarm is set whenever any candidate exists.
            updater.setNextWakeUp(0);
            WidgetUpdater.getInstance(context).update();
            mWakeLock.release();
        }
    }
}
