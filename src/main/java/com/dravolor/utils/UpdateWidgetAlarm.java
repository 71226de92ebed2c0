/*
 * Pushes the widget list from WatchPageAdapter to ProtocolHelper.updateWidgets on a background
 * thread, once at once and then every 30 minutes. start builds the single scheduler only when none
 * exists. cancel shuts it down and clears the field, so a later start builds a fresh one. A failed
 * update calls cancel, which ends all further runs.
 */
package com.dravolor.utils;

import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.adapters.WatchPageAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Periodically updates widgets.
 */
public class UpdateWidgetAlarm {

    private static final String TAG = LogUtils.makeLogTag(UpdateWidgetAlarm.class);

    public static float updateInterval = 60*60*6000;

    private static ScheduledExecutorService mExecutor;

    private static final int mUpdatePeriodInMinutes = 30;

    /**
     * Catching here turns any update failure into a full stop of the schedule rather than a retry
     * at the next period.
     */
    private static final Runnable mUpdateTask = new Runnable() {

        @Override
        public void run() {
            LogUtils.LOGD(TAG, "Updating widgets...");
            try {
                ProtocolHelper.updateWidgets(WatchPageAdapter.getWidgetList());
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Update failed: " + e);
                cancel();
            }
        }
    };

    /**
     * Start alarm.
     */
    public static void start() {
        LogUtils.LOGV(TAG, "start()");
        // If this method is called periodically to refresh the alarm, no changes will take effect.
        if (mExecutor == null) {
            // Zero initial delay, so the first update runs right after start returns.
            mExecutor = Executors.newSingleThreadScheduledExecutor();
            mExecutor.scheduleAtFixedRate(mUpdateTask, 0, mUpdatePeriodInMinutes, TimeUnit.MINUTES);
        }
    }

    /**
     * Stop alarm
     */
    public static void cancel() {
            LogUtils.LOGV(TAG, "cancel()");
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }
}
