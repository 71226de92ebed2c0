/*
 * Keeps trying to bring a WatchConnection up by polling it on a java.util.Timer: each tick asks
 * the connection to connect unless it is already connected or connecting, and the tick that finds
 * it connected stops the polling. start and stop are synchronized and guarded by mIsTriggered, so
 * a second start or a second stop does nothing.
 */
package com.dravolor.core;

import android.bluetooth.BluetoothAdapter;

import com.dravolor.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Auto-reconnection manager
 */
class AutoReconnect {

    private static final String TAG = LogUtils.makeLogTag(AutoReconnect.class);

    private int mPeriodInSec;
    private int mDelayBeforeStartInSec;
    private boolean mIsTriggered = false;
    private WatchConnection mConnection;
    private Timer mTimer;

    /**
     * Both times are in seconds and multiplied by 1000 when scheduling; the short constructor
     * gives a 2 s first delay and a 6 s period.
     */
    public AutoReconnect(WatchConnection connection, int repeatPeriodInSeconds, int delayBeforeStartInSeconds) {
        mConnection = connection;
        mPeriodInSec = repeatPeriodInSeconds;
        mDelayBeforeStartInSec = delayBeforeStartInSeconds;
    }

    public AutoReconnect(WatchConnection connection) {
        this(connection, 6, 2);
    }

    public boolean isTriggered() {
        return mIsTriggered;
    }

    public synchronized void start() {
        if (!mIsTriggered) {
            LogUtils.LOGD(TAG, "Auto-reconnection is triggered");
            mIsTriggered = true;
            // A new Timer is made on each start because a cancelled Timer cannot schedule again.
            mTimer = new Timer();
            // With the defaults the first run comes at 2000 ms and then every 6000 ms; a period of
            // zero or less makes Timer throw IllegalArgumentException.
            mTimer.scheduleAtFixedRate(new AutoReconnectionTask(), mDelayBeforeStartInSec * 1000, mPeriodInSec * 1000);
        }
    }

    public synchronized void stop() {
        if (mIsTriggered) {
            LogUtils.LOGD(TAG, "Auto-reconnection is stopped");
            mIsTriggered = false;
            mTimer.cancel();
        }
    }

    private class AutoReconnectionTask extends TimerTask {
        @Override
        public void run() {
            LogUtils.LOGD(TAG, "Auto-reconnect: trying to connect...");
            // Any state other than connected or connecting triggers a connect attempt. Once
            // connected, the task stops its own timer.
            switch (mConnection.getState()) {
                case WatchConnection.STATE_CONNECTED:
                    LogUtils.LOGD(TAG, "Auto-reconnect: connected");
                    // This runs on the Timer's own thread, and cancelling the Timer from its own
                    // task stops any further runs.
                    stop();
                    break;
                case WatchConnection.STATE_CONNECTING:
                    LogUtils.LOGD(TAG, "Auto-reconnect: connection in progress");
                    break;
                default:
                    // When Bluetooth is off nothing is tried, but the timer keeps running, so the
                    // check repeats next period.
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        LogUtils.LOGD(TAG, "Auto-reconnect: connecting...");
                        mConnection.connect();
                    } else {
                        LogUtils.LOGD(TAG, "Auto-reconnect: bluetooth is disabled, skipping...");
                    }
                    break;
            }
        }
    }
}
