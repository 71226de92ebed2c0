package com.dravolor.monitor;

import android.content.Context;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.dravolor.notification.resident.GmailNotification;
import com.dravolor.notification.resident.Registry;
import com.dravolor.util.GmailUtils;
import com.dravolor.util.Utils;

import java.util.ArrayList;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.makeLogTag;

/**
 * Sends the notifications posted in the status bar by other applications, but those the user
 * filtered out. The system hands them to {@link ListenerService} once the user has given it
 * notification access.
 */
public class StatusBarMonitor extends BaseMonitor {
    private static final String TAG = makeLogTag(StatusBarMonitor.class);

    private static StatusBarMonitor sInstance;

    public static class ListenerService extends NotificationListenerService {

        @Override
        public void onListenerConnected() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gmail(this).initActiveNotifications(getActiveNotifications());
            }
        }

        @Override
        public void onListenerDisconnected() {
            GmailNotification.disconnect();
        }

        @Override
        public void onNotificationPosted(StatusBarNotification sbn) {
            if (sInstance != null && sInstance.isStarted()) {
                sInstance.onNotificationPosted(sbn);
            }
        }

        @Override
        public void onNotificationRemoved(StatusBarNotification sbn) {
        }
    }

    public static Monitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatusBarMonitor(context);
        }
        return sInstance;
    }

    private StatusBarMonitor(Context context) {
        super(context);
    }

    private static GmailNotification gmail(Context context) {
        return (GmailNotification) Registry.getInstance(context)
                .getNotificationById(Registry.ID_GMAIL);
    }

    void onNotificationPosted(StatusBarNotification sbn) {
        final String packageName = sbn.getPackageName();
        if (Utils.loadBlackListOfNotificationAccess(mContext).contains(packageName)) {
            LOGD(TAG, "Filtered out: " + packageName);
            return;
        }
        if (GmailUtils.GMAIL_PACKAGE.equals(packageName)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gmail(mContext).send(sbn);
        } else {
            Registry.getInstance(mContext).getNotificationById(Registry.ID_STATUS_BAR).send(sbn);
        }
    }

    @Override
    protected void onStart() {
        // The lists the app filter edits, made on the first start.
        Utils.initialBlackListOfNotificationAccess(mContext, new ArrayList<String>());
        Utils.initialDisplayListOfNotificationAccess(mContext, new ArrayList<String>());
    }

    @Override
    protected void onStop() {
    }

    @Override
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
