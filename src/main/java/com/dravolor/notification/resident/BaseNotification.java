/*
 * Base for notifications the app draws itself: a subclass turns data into a bitmap in
 * buildPicture. send then stores the bitmap through MetaContract.Notifications.insertBitmap, keyed
 * by the id as a string. A new instance records the current process uid as owner and starts
 * unconfigured.
 */
package com.dravolor.notification.resident;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGW;

import android.content.Context;
import android.graphics.Bitmap;

import com.dravolor.core.MetaContract;
import com.dravolor.notification.AbstractNotification;
import com.dravolor.util.LogUtils;

import java.io.Serializable;
import java.util.List;

public abstract class BaseNotification extends AbstractNotification {
    protected static final String TAG = LogUtils.makeLogTag(BaseNotification.class);

    protected final Context mContext;

    protected BaseNotification(final Context context) {
        mContext = context;
        mOwnerUid = android.os.Process.myUid();
        mIsConfigured = false;
    }

    public void send(final Bitmap bitmap) {

    }

    /**
     * CalendarNotification and CallNotification return null from the List overload, so for them
     * this only logs a warning.
     */
    public void send(final List<?> params) {
        Bitmap bmp = buildPicture(params, null);
        if (bmp == null) {
            LOGW(TAG, "Can't build picture for notification #" + mId);
        } else {
            MetaContract.Notifications.insertBitmap(mContext.getContentResolver(), String.valueOf(mId), bmp);
        }

    }

    /**
     * Java chooses this overload only when the argument's static type is not a List; settings are
     * always passed as null.
     */
    public void send(final Object param) {
        LOGD(TAG, "send(Object data) starts. mId:" + mId);
        Bitmap bmp = buildPicture(param, null);

        if (bmp == null) {
            LOGW(TAG, "Can't build picture for notification #" + mId);
        } else {
            MetaContract.Notifications.insertBitmap(mContext.getContentResolver(), String.valueOf(mId), bmp);
        }

    }

    /**
     * Returning null makes send log a warning and store nothing.
     */
    public abstract Bitmap buildPicture(final Object params, final Serializable settings) throws IllegalArgumentException;
    public abstract Bitmap buildPicture(final List<?> params, final Serializable settings);
}
