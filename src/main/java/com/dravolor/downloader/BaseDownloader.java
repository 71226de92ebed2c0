package com.dravolor.downloader;

import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.LOGW;
import static com.dravolor.util.LogUtils.makeLogTag;

import android.content.Context;

import java.io.File;

/**
 * Keeps a started flag so that onStart and onStop each run only once per transition. Repeated
 * start or stop calls log a warning and do nothing else.
 */
public abstract class BaseDownloader implements Downloader {
    private static final String TAG = makeLogTag(BaseDownloader.class);

    protected final Context mContext;

    protected boolean mIsStarted = false;
    /**
     * The runtime subclass's simple name, used only in log messages.
     */
    protected String mName = this.getClass().getSimpleName();

    /**
     * Base constructor, called by subclasses.
     *
     * @param context Application context.
     */
    protected BaseDownloader(Context context) {
        mContext = context;
    }

    /**
     * Callback when the downloader is actually started. Subclasses implement
     * this.
     */
    protected abstract void onStart();

    /**
     * Callback when the downloader is actually stopped. Subclasses implement
     * this.
     */
    protected abstract void onStop();

    /**
     * This is a Do-Nothing API delegated to subclasses.
     */
    @Override
    public void sendToWatch() {
        
    }

    /**
     * This is a Do-Nothing API delegated to subclasses.
     */
    @Override
    public File fetchFromServer() {
        // The base version always returns null, so callers must handle a null file unless a
        // subclass overrides this.
        return null;
    }
    
    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Invokes {@link #onStart()} and sets mIsStarted flag to true. If it has
     * already started, it only logs a warning.
     */
    @Override
    public void start() {
        if (mIsStarted) {
            LOGW(TAG, mName + " is already started");
        } else {
            LOGI(TAG, "Starting " + mName + "...");
            onStart();
            // The flag is set only after onStart returns, so if onStart throws, the downloader
            // still reports not started.
            mIsStarted = true;
        }
    }

    @Override
    public void stop() {
        if (!mIsStarted) {
            LOGW(TAG, mName + " is not started");
        } else {
            LOGI(TAG, "Stop " + mName);
            onStop();
            // The flag is cleared only after onStop returns, so if onStop throws, the downloader
            // still reports started.
            mIsStarted = false;
        }
    }

}
