package com.dravolor.util;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

/**
 * Gmail for the watch. From Lollipop on, Gmail's notifications are read from the status bar; on
 * older systems, unread counts come from the Gmail app's labels provider.
 */
public class GmailUtils {
    private static final String TAG = LogUtils.makeLogTag(GmailUtils.class);

    public static final String GMAIL_PACKAGE = "com.google.android.gm";

    /** The labels of an account: content://com.google.android.gm/<account>/labels */
    private static final String AUTHORITY = "com.google.android.gm";
    private static final String LABEL_CANONICAL_NAME = "canonicalName";
    private static final String LABEL_NUM_UNREAD_CONVERSATIONS = "numUnreadConversations";
    private static final String LABEL_INBOX = "^i";

    private static GmailUtils sInstance;

    private final Context mContext;

    public static GmailUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GmailUtils(context);
        }
        return sInstance;
    }

    private GmailUtils(Context context) {
        mContext = context;
    }

    public boolean isNotificationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || hasLabelsProvider();
    }

    public boolean hasLabelsProvider() {
        final ProviderInfo provider =
                mContext.getPackageManager().resolveContentProvider(AUTHORITY, 0);
        return provider != null;
    }

    /**
     * Unread conversations in the inbox of a Google account, or -1 when Gmail can't tell.
     */
    public int getUnreadCount(String account) {
        int count = -1;
        final Uri labels = Uri.parse("content://" + AUTHORITY + "/" + account + "/labels");
        try {
            final Cursor cursor = mContext.getContentResolver().query(labels,
                    new String[] {LABEL_CANONICAL_NAME, LABEL_NUM_UNREAD_CONVERSATIONS},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (LABEL_INBOX.equals(cursor.getString(0))) {
                        count = cursor.getInt(1);
                    }
                }
                cursor.close();
            }
        } catch (RuntimeException e) {
            LogUtils.LOGE(TAG, "Failed to read Gmail labels: " + e);
        }
        return count;
    }
}
