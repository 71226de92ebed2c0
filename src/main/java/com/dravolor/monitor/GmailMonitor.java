package com.dravolor.monitor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravolor.notification.NotificationUtils;
import com.dravolor.notification.resident.Registry;
import com.dravolor.util.GmailUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Before Lollipop, sends the Gmail notification when the unread count of a Google account's inbox
 * grows. Later systems show Gmail through the status bar monitor.
 */
public class GmailMonitor extends BaseMonitor {

    private static GmailMonitor sInstance;

    private final Map<String, Integer> mUnreadCounts = new HashMap<String, Integer>();

    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            checkAccounts();
        }
    };

    public static Monitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GmailMonitor(context);
        }
        return sInstance;
    }

    private GmailMonitor(Context context) {
        super(context);
    }

    private void checkAccounts() {
        final GmailUtils gmail = GmailUtils.getInstance(mContext);
        for (final Account account : AccountManager.get(mContext).getAccountsByType("com.google")) {
            final int count = gmail.getUnreadCount(account.name);
            final Integer previous = mUnreadCounts.put(account.name, count);
            if (previous != null && count > previous) {
                Registry.getInstance(mContext).getNotificationById(Registry.ID_GMAIL).send(
                        new NotificationUtils.GeneralMessage(account.name, String.valueOf(count)));
            }
        }
    }

    @Override
    protected void onStart() {
        mContext.getContentResolver().registerContentObserver(
                Uri.parse("content://" + GmailUtils.GMAIL_PACKAGE), true, mObserver);
        checkAccounts();
    }

    @Override
    protected void onStop() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        mUnreadCounts.clear();
    }

    @Override
    public boolean isSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && GmailUtils.getInstance(mContext).hasLabelsProvider();
    }
}
