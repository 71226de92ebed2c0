/*
 * Turns a notification posted by another app into a bitmap. It reads the title, text, text lines
 * and sub text from the notification's extras and joins them into one content string. It pairs
 * that string with the posting app's label and hands the resulting GeneralMessage to
 * NotificationUtils for drawing. The kind is marked supported only on API level 18 and above and
 * starts disabled; the list form of buildPicture returns null.
 */
package com.dravolor.notification.resident;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.dravolor.mwm.R;
import com.dravolor.notification.NotificationUtils;
import com.dravolor.util.LogUtils;

import java.io.Serializable;
import java.util.List;

public class StatusBarNotification extends BaseNotification {

  private static StatusBarNotification sInstance = null;

  public static BaseNotification getInstance(Context context) {
    if(sInstance==null)
      sInstance = new StatusBarNotification(context);
    return sInstance;
  }

  protected StatusBarNotification(Context context) {
    super(context);
    mId = (long) Registry.ID_STATUS_BAR;
    mName = mContext.getString(R.string.status_bar_notification_name);
    mDescription = mContext.getString(R.string.status_bar_notification_desc);
    // Reading posted notifications relies on android.service.notification.StatusBarNotification,
    // which exists from API level 18.
    mIsSupported = (Build.VERSION.SDK_INT >= 18);
    mIsEnabled = false;
  }

  @SuppressLint("NewApi")
  @TargetApi(18)
  @Override
  public Bitmap buildPicture(Object data, Serializable settings) {
    LogUtils.LOGD(TAG, "buildPicture starts ... ");
    Bitmap statusBarBitmap;
    NotificationUtils.GeneralMessage statusBarMessage;
    String mAppName = "";
    String mContent = "";
    // data must be the platform StatusBarNotification; this class shares that simple name, hence
    // the full package name.
    android.service.notification.StatusBarNotification sbn = (android.service.notification.StatusBarNotification) data;
    CharSequence extra_title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);

    try {
      // A missing title skips everything and the method returns null; an empty title returns null
      // in the else branch below.
      if(extra_title != null) {
        // The label lookup can throw PackageManager.NameNotFoundException, which is caught below
        // and also ends in a null result.
        mAppName = NotificationUtils.getApplicationLabel(mContext, sbn);
        if(extra_title != null && !extra_title.toString().equals("")) {
          mContent = sbn.getNotification().extras.get(Notification.EXTRA_TITLE).toString();

          // For this package the text is read with getString, which yields null when the stored
          // value is not a String, such as a styled CharSequence, so then nothing is appended;
          // other packages use get(...).toString().
          if (sbn.getPackageName().equals("com.whatsapp")) {
            if(sbn.getNotification().extras.getString(Notification.EXTRA_TEXT) != null) {
              mContent += "\n";
              mContent += sbn.getNotification().extras.getString(Notification.EXTRA_TEXT);
            }
          }

          else if(sbn.getNotification().extras.get(Notification.EXTRA_TEXT) != null) {
            mContent += "\n";
            mContent += sbn.getNotification().extras.get(Notification.EXTRA_TEXT).toString();
          }

          // Each inbox-style line is appended after a comma and newline; e.g. title "Mail", text
          // "2 new" and lines "a","b" give "Mail\n2 new,\na,\nb".
          if(sbn.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null) {
            for (CharSequence t : sbn.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
              mContent += ",\n";
              mContent += t;
            }
          }

          // Sub text goes on its own line only when present and non-empty.
          if(sbn.getNotification().extras.get(Notification.EXTRA_SUB_TEXT) != null && !sbn.getNotification().extras.get(Notification.EXTRA_SUB_TEXT).toString().equals("")) {
            mContent += "\n";
            mContent += sbn.getNotification().extras.get(Notification.EXTRA_SUB_TEXT).toString();
          }
        } else {
          return null;
        }

        LogUtils.LOGD(TAG, "buildPicture() " + sbn.getPackageName());
        // Packages listed in NotificationUtils.sAppPackageName get a message that also carries the
        // package name; others get only the label and content.
        if(NotificationUtils.sAppPackageName.contains(sbn.getPackageName())) {
          statusBarMessage = new NotificationUtils.GeneralMessage(mAppName, mContent, sbn.getPackageName());
        }
        else {
          statusBarMessage = new NotificationUtils.GeneralMessage(mAppName, mContent);
        }
        statusBarBitmap = NotificationUtils.buildGeneralMessageNotification(mContext, statusBarMessage);
        return statusBarBitmap;

      }
    } catch (PackageManager.NameNotFoundException e) {

    }
    return null;
  }


  @Override
  public Bitmap buildPicture(List<?> data, Serializable settings) {
    return null;
  }

}
