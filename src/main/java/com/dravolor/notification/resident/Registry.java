/*
 * Holds one fixed, ordered list of notification kinds, built once from each kind's getInstance
 * call, and lets callers fetch the whole list or look up one kind by its numeric id.
 */
package com.dravolor.notification.resident;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class Registry {

  /**
   * Ids that the notification constructors store as their id; getNotificationById compares against
   * these values.
   */
  public static final int ID_CALL = 1;
  public static final int ID_SMS = 2;
  public static final int ID_CALENDAR = 3;
  public static final int ID_STATUS_BAR = 4;
  public static final int ID_GMAIL = 5;
  public static final int ID_FACEBOOK = 6;
  public static final int ID_TWITTER = 7;

  private ImmutableList<BaseNotification> mNotifications;
  private Context mContext;

  private static Registry sInstance = null;
  /**
   * Creates the registry on the first call only; later calls ignore their context and return the
   * same instance.
   */
  public static Registry getInstance(Context context) {
    if(sInstance == null) {
      sInstance = new Registry(context);
    }
    return sInstance;
  }

  private Registry(Context context) {
    mContext = context;
    // The order here is the order getNotifications returns, and the list cannot be changed after
    // it is built.
    mNotifications = ImmutableList.of(
        /** DEFAULT NOTIFICATIONS **/
        CallNotification.getInstance(mContext),
        SmsNotification.getInstance(mContext),
        CalendarNotification.getInstance(mContext),
        /** OS DEPENDENT NOTIFICATIONS **/
        StatusBarNotification.getInstance(mContext),
        /** CUSTOM NOTIFICATIONS **/
        GmailNotification.getInstance(mContext),
        TwitterNotification.getInstance(mContext)
    );
  }

  public List<BaseNotification> getNotifications() {
    return mNotifications;
  }

  /**
   * Scans in list order and returns the first kind with a matching id, or null when none matches,
   * e.g. for 99.
   */
  public BaseNotification getNotificationById(long id) {
    for(BaseNotification notification : mNotifications) {
      if(notification.getId() == id)
        return notification;
    }
    return null;
  }
}
