package com.dravolor.gcm;

import com.dravolor.downloader.DownloadingUtils;

/**
 * Messages of the cloud's push service.
 */
public class PushMessage {

    /**
     * The reply to a push registration; the same JSON as the downloader's.
     */
    public static class PushMessageResponse extends DownloadingUtils.PushMessageResponse {
    }
}
