package com.dravolor.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.dravolor.widget.resident.ResidentWidgetsRegistry;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.makeLogTag;

/**
 * Keeps the phone's battery status and level, and redraws the battery widget when they change.
 */
public class BatteryMonitor extends BaseMonitor {
    private static final String TAG = makeLogTag(BatteryMonitor.class);

    private static BatteryMonitor sInstance;

    private int mStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

    private int mLevel = -1;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (update(intent)) {
                ResidentWidgetsRegistry.getInstance(mContext).getWidgetById(2L)
                        .updateAllInstances(true);
            }
        }
    };

    public static BatteryMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BatteryMonitor(context);
        }
        return sInstance;
    }

    private BatteryMonitor(Context context) {
        super(context);
    }

    /**
     * @return true when the status or the level changed
     */
    private boolean update(Intent intent) {
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        final int percentage = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
        LOGD(TAG, "Battery status " + status + ", level " + percentage + "%");

        final boolean changed = status != mStatus || percentage != mLevel;
        mStatus = status;
        mLevel = percentage;
        return changed;
    }

    @Override
    protected void onStart() {
        final Intent sticky = mContext.registerReceiver(mReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            update(sticky);
        }
    }

    @Override
    protected void onStop() {
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public int getPhoneBatteryStatus() {
        return mStatus;
    }

    public int getPhoneBatteryLevel() {
        return mLevel;
    }
}
