package com.dravolor.monitor;

import android.content.Context;

/**
 * Starts a supported monitor once and stops it once. Subclasses do the work in onStart and
 * onStop.
 */
public abstract class BaseMonitor implements Monitor {

    protected final Context mContext;

    private boolean mIsStarted = false;

    protected BaseMonitor(Context context) {
        mContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    protected abstract void onStart();

    protected abstract void onStop();

    @Override
    public synchronized void start() {
        if (!mIsStarted && isSupported()) {
            onStart();
            mIsStarted = true;
        }
    }

    @Override
    public synchronized void stop() {
        if (mIsStarted) {
            onStop();
            mIsStarted = false;
        }
    }

    @Override
    public synchronized boolean isStarted() {
        return mIsStarted;
    }
}
