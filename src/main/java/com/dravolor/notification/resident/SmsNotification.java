/*
 * Provides a single shared SMS notification kind that registers under the SMS id and starts
 * supported and enabled. It renders one general message into a bitmap through NotificationUtils;
 * the list form renders nothing.
 */
package com.dravolor.notification.resident;

import android.content.Context;
import android.graphics.Bitmap;

import com.dravolor.mwm.R;
import com.dravolor.notification.NotificationUtils;
import com.dravolor.util.LogUtils;

import java.io.Serializable;
import java.util.List;

public class SmsNotification extends BaseNotification {

  private static final String TAG = LogUtils.makeLogTag(SmsNotification.class);
  private static SmsNotification sInstance = null;

  /**
   * Creates the shared instance lazily; the context from the first call is the one kept.
   */
  public static BaseNotification getInstance(Context context) {
    if(sInstance==null)
      sInstance = new SmsNotification(context);
    return sInstance;
  }

  protected SmsNotification(Context context) {
    super(context);
    mId = (long) Registry.ID_SMS;
    mName = mContext.getString(R.string.sms_notification_name);
    mDescription = mContext.getString(R.string.sms_notification_desc);
    mIsSupported = true;
    mIsEnabled = true;
  }

  @Override
  public Bitmap buildPicture(Object data, Serializable settings) {
    // data must be a NotificationUtils.GeneralMessage; any other type throws ClassCastException
    // here.
    NotificationUtils.GeneralMessage message = (NotificationUtils.GeneralMessage) data;
    return NotificationUtils.buildGeneralMessageNotification(mContext, message);
  }

  @Override
  public Bitmap buildPicture(List<?> data, Serializable settings) {
    // List input is not rendered for this kind, so callers get null.
    return null;
  }
}
