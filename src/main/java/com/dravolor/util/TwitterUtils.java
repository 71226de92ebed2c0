package com.dravolor.util;

import android.content.Context;

import com.dravolor.core.MonitorUpdater;
import com.dravolor.monitor.TwitterMonitor;
import com.dravolor.twitter.Contract;
import com.dravolor.twitter.RestClient;

import java.io.File;
import java.io.IOException;

/**
 * Starts and stops the Twitter monitor of the signed-in user, and forgets the user on sign-out.
 */
public class TwitterUtils {
    private static final String TAG = LogUtils.makeLogTag(TwitterUtils.class);

    private static final String AUTH_CREDENTIALS_FILE = "twitter-auth";

    private static Context sContext;

    private static TwitterUtils sInstance;

    public static synchronized TwitterUtils getInstance(Context context) {
        if (sInstance == null) {
            sContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            sInstance = new TwitterUtils();
        }
        return sInstance;
    }

    /**
     * With stored credentials: fetches the messages and mentions already there, marks them read,
     * then starts the monitor. Without credentials, does nothing.
     */
    public static void initializeAndStart() {
        final TwitterMonitor monitor = TwitterMonitor.getInstance(sContext);
        if (!monitor.hasAuthCredentials()) {
            LogUtils.LOGD(TAG, "No Twitter credentials: the monitor stays off");
            return;
        }
        try {
            monitor.loadAuthCredentials();
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Failed to load Twitter credentials: " + e);
            return;
        } catch (ClassNotFoundException e) {
            LogUtils.LOGE(TAG, "Failed to load Twitter credentials: " + e);
            return;
        }
        monitor.initialize(new TwitterMonitor.InitializationHandler() {
            @Override
            public void onSuccess() {
                monitor.start();
                MonitorUpdater.getInstance(sContext).updateTwitterOnce();
            }

            @Override
            public void onFailure(Throwable e) {
                LogUtils.LOGE(TAG, "Failed to initialize Twitter monitoring: " + e);
            }
        });
    }

    /**
     * Stops the monitor, removes the credentials and the stored messages and mentions.
     */
    public static void shutdownAndCleanup() {
        TwitterMonitor.getInstance(sContext).stop();
        RestClient.setAuthCredentials(null);
        new File(sContext.getFilesDir(), AUTH_CREDENTIALS_FILE).delete();
        sContext.getContentResolver().delete(Contract.CONTENT_BASE_URI, null, null);
    }
}
