/*
 * Counts steps taken since the last local midnight, using the platform step counter sensor, whose
 * reading is cumulative since boot. A baseline reading is kept in shared preferences. The sensor
 * listener sets that baseline on first use or after a reboot and advances a static running total,
 * and a daily alarm receiver copies the total into the baseline at midnight. getStepsNumber
 * returns the total minus the baseline, and widget 11 is refreshed when the total advances or the
 * day rolls over. onStart registers the listener and schedules the alarm only on devices that
 * report a step counter, and onStop undoes both.
 */
package com.dravolor.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.dravolor.widget.resident.ResidentWidgetsRegistry;

import java.util.Calendar;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.makeLogTag;

public class StepsMonitor extends BaseMonitor {

    private static final String TAG = makeLogTag(StepsMonitor.class);
    private static final String sLastRecordedSteps = "MetaLastRecordSteps";
    private static final String sCurrentRecordedSteps = "MetaCurrentRecordSteps";
    private static StepsMonitor sInstance;
    /**
     * Latest cumulative sensor reading accepted by the listener. It is static so the alarm
     * receiver, which has no monitor instance, can read it. In a fresh process it stays 0 until
     * onStart or the first sensor event sets it.
     */
    private static long mStepsNumber = 0;
    AlarmManager mAlarmManager;
    PendingIntent mPendingIntent;
    private SensorEventListener mListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            LOGD(TAG, "Event: " + event.values.length + " " + event.values[0]);

            // The step counter sensor reports a float count of steps since the last boot in
            // values[0].
            long currentNumberSteps = (long) event.values[0];

            // A stored baseline of 0 means nothing has been recorded yet. A baseline above the new
            // reading means the counter restarted, as after a reboot. In both cases the current
            // reading becomes both baseline and total, so the day's count restarts at 0.
            if ((getPreviousSteps() == 0) || (getPreviousSteps() > currentNumberSteps)) {
                // First begin, reboot or new day.
                setPreviousSteps(currentNumberSteps, mContext);
                // Set the new steps number.
                mStepsNumber = currentNumberSteps;
            }

            // If more than 10 steps were counted since the last update,
            // then update the widget.
            if ((currentNumberSteps - mStepsNumber) > 10) {
                // With a total of 1000, a reading of 1010 is ignored and 1011 is accepted. So the
                // reported count lags the sensor by up to 10 steps, and the widget refreshes at
                // most once per 11 steps.
                mStepsNumber = currentNumberSteps;
                setCurrentSteps(mStepsNumber, mContext);
                ResidentWidgetsRegistry.getInstance(mContext)
                        .getWidgetById(11L)
                        .updateAllInstances(true);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            LOGD(TAG, "Acc: " + sensor + " " + accuracy);
        }
    };

    public static Monitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StepsMonitor(context);
        }

        return sInstance;
    }

    /**
     * Returns the total minus the baseline; for example, a baseline of 5000 and a total of 5230
     * give 230. It returns 0 when no baseline is stored, or when the baseline exceeds the total,
     * which happens between a reboot and the first new sensor event.
     */
    public long getStepsNumber() {
        long stepsMinusReseted = 0;
        long accStepNum = getPreviousSteps();
        if ((accStepNum != 0) && (accStepNum <= StepsMonitor.mStepsNumber)) {
            stepsMinusReseted = StepsMonitor.mStepsNumber
                    - accStepNum;
        } else {
            // Service has not yet read any step
            // count or was reset after reboot.
        }
        return stepsMinusReseted;
    }

    private StepsMonitor(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        // Without a step counter nothing is registered or scheduled, even though isSupported still
        // reports true.
        if (hasStepCounter()) {
            // Get an instance of the SensorManager
            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

            Sensor mStepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            sensorManager.registerListener(mListener,
                    mStepCounterSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            setDailyStepsTask();
            // Seeds the total with the stored baseline so the listener's more-than-10 threshold is
            // measured from it. The first event more than 10 steps past the baseline then updates
            // the count and the widget.
            mStepsNumber = getPreviousSteps();
        }
    }

    @Override
    protected void onStop() {
        SensorManager sensorManager =
            (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(mListener);

        // The alarm fields stay null if onStart never scheduled the alarm, for example on a device
        // without a step counter.
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
    }

    @Override
    public boolean isSupported() {
        // Always supported
        return true;
    }

    public boolean hasStepCounter() {
        boolean hasStepCounter = false;
        // FEATURE_SENSOR_STEP_COUNTER and the step counter sensor type exist from API level 19, so
        // older releases always report false.
        if (Build.VERSION.SDK_INT >= 19) {
            PackageManager pm = mContext.getPackageManager();
            assert pm != null;
            hasStepCounter = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
        }

        return hasStepCounter;
    }

    /**
     * Set a "Daily" Pedometer so it will be reset at midnight.
     */
    public void setDailyStepsTask() {

        /* Retrieve a PendingIntent that will perform broadcast */
        Intent alarmIntent = new Intent(mContext, NewDayChangedAlarmReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this receiver before creating
        // a new one.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar updateTime = Calendar.getInstance();
        updateTime.setTimeInMillis(System.currentTimeMillis());
        updateTime.set(Calendar.SECOND, 0);
        updateTime.set(Calendar.MINUTE, 0);
        // HOUR is the 12-hour field, so HOUR 0 with AM_PM 0 (AM) gives 00:00 of the current day.
        // Adding one day then moves it to the next midnight; for example, 15:40 on the 3rd becomes
        // 00:00 on the 4th, and the alarm repeats every 24 hours from there.
        updateTime.set(Calendar.HOUR, 0);
        updateTime.set(Calendar.AM_PM, 0);
        updateTime.add(Calendar.DAY_OF_MONTH, 1);

        /* Schedule the alarm! */
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, mPendingIntent);
    }

    private long getPreviousSteps() {
        SharedPreferences prefs = mContext.getSharedPreferences(sLastRecordedSteps,
                Context.MODE_PRIVATE);

        // The baseline is the cumulative reading taken at the start of the current day or after
        // the last reboot, and is 0 when never stored.
        return prefs.getLong("totalSteps", 0);
    }

    private static void setPreviousSteps(long totalSteps, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(sLastRecordedSteps,
                Context.MODE_PRIVATE);
        // commit writes synchronously and returns only after the write, unlike apply.
        prefs.edit().putLong("totalSteps", totalSteps).commit();
    }

    private long getCurrentSteps() {
        SharedPreferences prefs = mContext.getSharedPreferences(sCurrentRecordedSteps,
                Context.MODE_PRIVATE);

        // Reads the value that setCurrentSteps stores, or 0 if it was never written.
        return prefs.getLong("totalCurrentSteps", 0);
    }

    private static void setCurrentSteps(long totalSteps, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(sCurrentRecordedSteps,
                Context.MODE_PRIVATE);
        prefs.edit().putLong("totalCurrentSteps", totalSteps).commit();
    }

    /**
     * Runs at each midnight alarm, possibly in a process where the listener has not run yet. It
     * copies the static total into the baseline, so the day's count starts again from 0. If that
     * total is 0, the stored baseline becomes 0 and the next sensor event sets it again.
     */
    public static class NewDayChangedAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOGI(TAG, "Reset Daily count of PedoMeter...");

            setPreviousSteps(mStepsNumber, context);

            ResidentWidgetsRegistry.getInstance(context)
                    .getWidgetById(11L)
                    .updateAllInstances(true);
        }
    }
}
