/*
 * A lazily created, process-wide singleton downloader whose start and stop hooks do nothing, so
 * only BaseDownloader's started flag and logging take effect.
 */
package com.dravolor.downloader;

import android.content.Context;

public class WirelessDownloader extends BaseDownloader {

    private static WirelessDownloader sInstance;

    public static WirelessDownloader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WirelessDownloader(context);
        }
        return sInstance;
    }

    private WirelessDownloader(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

}
