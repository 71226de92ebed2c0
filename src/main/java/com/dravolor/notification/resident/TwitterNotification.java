/*
 * Draws Twitter alerts as 96x96 RGB_565 bitmaps. The list form of buildPicture takes either direct
 * messages or mentions, formats the current time and delegates to one of two renderers. Both
 * renderers draw a background image and the time, then show a single item in detail or a count
 * with up to three names. The kind starts disabled with mConfigureToEnable set, and the
 * single-object form returns null.
 */
package com.dravolor.notification.resident;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.dravolor.monitor.TwitterMonitor;
import com.dravolor.mwm.R;
import com.dravolor.util.CalendarUtils;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TwitterNotification extends BaseNotification {

  private static final String TAG = LogUtils.makeLogTag(TwitterNotification.class);
  private static TwitterNotification sInstance = null;

  public static BaseNotification getInstance(Context context) {
    if(sInstance==null)
      sInstance = new TwitterNotification(context);
    return sInstance;
  }

  protected TwitterNotification(Context context) {
    super(context);
    mId = (long) Registry.ID_TWITTER;
    mName = mContext.getString(R.string.twitter_notification_name);
    mDescription = mContext.getString(R.string.twitter_notification_desc);
    mIsSupported = true;
    mIsEnabled = false;
    mConfigureToEnable = true;
  }

  @Override
  public Bitmap buildPicture(Object data, Serializable settings) {
    // Single items are not rendered for this kind; only lists are.
    return null;
  }

  @Override
  public Bitmap buildPicture(List<?> data, Serializable settings) {

    // Fallback result: if the first element is neither a MessageInfo nor a StatusInfo, this
    // undrawn bitmap is returned.
    Bitmap image = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
    Date mDate = new Date();
    Calendar mCalendar = Calendar.getInstance();
    mCalendar.setTime(mDate);
    // The current time formatted by CalendarUtils; both renderers draw it near the bottom right.
    String mTime = CalendarUtils.toTimeString(mContext, mCalendar.getTimeInMillis());

    // the list type is told apart by the class of its first element
    if(data.size() <=0) {
      // An empty list yields null, so callers must handle a missing picture.
      return null;
    }
    else if(data.get(0).getClass().getSimpleName().equals(TwitterMonitor.MessageInfo.class.getSimpleName())) {
      // The cast is unchecked: only the first element's type was tested, so the whole list is
      // taken to hold MessageInfo.
      List<TwitterMonitor.MessageInfo> messageInfoList = (List<TwitterMonitor.MessageInfo>) data;
      image = buildDirectMessagesNotification(messageInfoList, mTime);
      System.out.printf("buildPicture()...Draw messageInfo");
    }
    else if(data.get(0).getClass().getSimpleName().equals(TwitterMonitor.StatusInfo.class.getSimpleName())){
      List<TwitterMonitor.StatusInfo> statusInfoList = (List<TwitterMonitor.StatusInfo>) data;
      image = buildMentionsNotification(statusInfoList, mTime);
      System.out.printf("buildPicture()...Draw statusInfo");
    }

    return image;
  }

  /**
   * With one mention it draws the author name, screen name, a divider and the wrapped tweet text;
   * with several it draws a header, the total count and up to three screen names. An empty list
   * would fall into the multi branch and show "0 NEW", which buildPicture prevents.
   */
  public Bitmap buildMentionsNotification(List<TwitterMonitor.StatusInfo> mentions, String time) {
    LogUtils.LOGV(TAG, "buildMentionsNotification()");
    LogUtils.LOGD(TAG, "Number of unread mentions to notify about: " + mentions.size());

    // The canvas is filled white first, and the background image is then drawn over it from the
    // top-left corner.
    Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    Bitmap noteIcon = Utils.getBitmap(mContext, "twitter-notification.bmp");
    canvas.drawBitmap(noteIcon, 0, 0, null);
    canvas.save();

    // Draw Time
    int textSize = FontCache.instance(mContext).Small.size;
    Typeface typeFace = FontCache.instance(mContext).Small.face;
    TextPaint textPaint = new TextPaint();
    textPaint.setTextSize(textSize);
    textPaint.setTypeface(typeFace);
    // Right alignment anchors the time by its right end at x=95, one pixel inside the 96-pixel
    // width.
    textPaint.setTextAlign(Paint.Align.RIGHT);
    textPaint.setColor(Color.WHITE);
    Utils.drawText(canvas, time, 95, 91, textPaint);

    // Draw Names
    int numberOfMentions = mentions.size();
    textSize = FontCache.instance(mContext).Large.size;
    typeFace = FontCache.instance(mContext).Large.face;

    if (numberOfMentions == 1) {
      TwitterMonitor.StatusInfo mention = mentions.get(0);
      textPaint.setColor(Color.BLACK);
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(typeFace);
      textPaint.setTextAlign(Paint.Align.LEFT);
      // Baselines advance by the current font size plus small gaps; e.g. with Large 14 and Medium
      // 12, the name sits at y=14, the screen name at 28, the divider at 30, and the text starts
      // at 32.
      int yPos = textSize;
      // The author name is cut with an ellipsis to fit 87 pixels at the Large size.
      CharSequence ellipsizedString = TextUtils.ellipsize(mention.authorName, textPaint, 87,
        TextUtils.TruncateAt.END);
      Utils.drawText(canvas, ellipsizedString.toString(), 1, yPos, textPaint);
      // draw userName
      textSize = FontCache.instance(mContext).Medium.size;
      typeFace = FontCache.instance(mContext).Medium.face;
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(typeFace);
      yPos = yPos + textSize + 2;
      Utils.drawText(canvas, mention.authorScreenName, 1, yPos, textPaint);
      // draw divider
      Paint linePaint = new Paint();
      linePaint.setColor(Color.BLACK);
      yPos += 2;
      canvas.drawLine(0, yPos, 96, yPos, linePaint);
      // draw text status
      yPos += 2;
      // Translating moves the origin so the StaticLayout, which draws from its own (0,0), starts 4
      // pixels in and just below the divider.
      canvas.translate(4, yPos);
      // The text is first ellipsized to 410 pixels of single-line width, roughly four wrapped
      // lines, and then wrapped at 96 pixels; both steps measure with the Medium paint set above.
      ellipsizedString = TextUtils.ellipsize(mention.text, textPaint, 410, TextUtils.TruncateAt.END);
      StaticLayout statusText = new StaticLayout(ellipsizedString, textPaint, 96,
        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
      statusText.draw(canvas);
    }
    else {  // multiple mentions
      // Only screen names are kept for the multi-mention view.
      List<String> userNames = new ArrayList<String>();
      for (TwitterMonitor.StatusInfo mention : mentions) {
        userNames.add(mention.authorScreenName);
      }

      // draw header
      textSize = FontCache.instance(mContext).Medium.size;
      typeFace = FontCache.instance(mContext).Medium.face;
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(typeFace);
      textPaint.setColor(Color.BLACK);
      textPaint.setTextAlign(Paint.Align.LEFT);
      // E.g. with Medium 12 and Large 14, the header baseline is 18, the divider 20, the count 34
      // and the names 46, 61 and 76.
      int yPos = textSize + 6;
      Utils.drawText(canvas, "Mentioned by:", 1, yPos, textPaint);
      // draw the divider
      Paint linePaint = new Paint();
      linePaint.setColor(Color.BLACK);
      yPos += 2;
      canvas.drawLine(0, yPos, 96, yPos, linePaint);
      // draw the number of new messages
      textSize = FontCache.instance(mContext).Medium.size;
      typeFace = FontCache.instance(mContext).Medium.face;
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(typeFace);
      yPos = yPos + textSize + 2;
      // The count covers every mention even though at most three names follow; e.g. 5 mentions
      // show "5 NEW" and the first three names.
      String totalMentions = numberOfMentions + " NEW";
      Utils.drawText(canvas, totalMentions, 4, yPos, textPaint);
      // draw the user names
      textSize = FontCache.instance(mContext).Large.size;
      typeFace = FontCache.instance(mContext).Large.face;
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(typeFace);
      yPos = yPos + textSize - 2;
      for (int i = 0; i < Math.min(userNames.size(), 3) ; i++) {
        // Names longer than 11 characters are ellipsized to 85 pixels; shorter ones are drawn
        // without measuring.
        if (userNames.get(i).length() > 11) {
          CharSequence ellipsizedString = TextUtils.ellipsize(userNames.get(i), textPaint, 85, TextUtils.TruncateAt.END);
          Utils.drawText(canvas, ellipsizedString.toString(), 4, yPos, textPaint);
        }
        else {
          Utils.drawText(canvas, userNames.get(i), 4, yPos, textPaint);
        }
        yPos = yPos + textSize + 1;
      }

      if (userNames.size() > 3) {
      }
    }
    return bitmap;
  }

  /**
   * Uses the same layout as buildMentionsNotification, but for direct messages, with sender fields
   * and a "DM FROM:" header. No white fill comes before the background image, so anything the
   * image leaves uncovered keeps the new bitmap's initial pixels.
   */
  public Bitmap buildDirectMessagesNotification(List<TwitterMonitor.MessageInfo> messages, String time) {
    LogUtils.LOGV(TAG, "buildDirectMessagesNotification()");
    LogUtils.LOGD(TAG, "Number of unread direct messages to notify about: " + messages.size());

    Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);;
    Canvas canvas = new Canvas(bitmap);

    Bitmap noteIcon = Utils.getBitmap(mContext, "twitter-notification.bmp");
    canvas.drawBitmap(noteIcon, 0, 0, null);
    canvas.save();

    // Draw Time
    int unNotifiedMessages = messages.size();
    int textSize = FontCache.instance(mContext).Small.size;
    Typeface typeFace = FontCache.instance(mContext).Small.face;
    TextPaint textPaint = new TextPaint();
    textPaint.setTextSize(textSize);
    textPaint.setTypeface(typeFace);
    textPaint.setTextAlign(Paint.Align.RIGHT);
    textPaint.setColor(Color.WHITE);
    Utils.drawText(canvas, time, 95, 91, textPaint);

    textSize = FontCache.instance(mContext).Large.size;
    typeFace = FontCache.instance(mContext).Large.face;

    // The screen name goes only one text size below the name; e.g. Large 14 and Medium 12 give the
    // name at 14, the screen name at 26, the divider at 28, and the text from 30.
    if (unNotifiedMessages == 1) {
      TwitterMonitor.MessageInfo message = messages.get(0);
      textPaint.setColor(Color.BLACK);
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(typeFace);
      textPaint.setTextAlign(Paint.Align.LEFT);
      int yPos = textSize;
      CharSequence ellipsizedString = TextUtils.ellipsize(message.senderName, textPaint, 87,
        TextUtils.TruncateAt.END);
      Utils.drawText(canvas, ellipsizedString.toString(), 1, yPos, textPaint);
      // draw userName
      textSize = FontCache.instance(mContext).Medium.size;
      typeFace = FontCache.instance(mContext).Medium.face;
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(typeFace);
      yPos += textSize;
      Utils.drawText(canvas, message.senderScreenName, 1, yPos, textPaint);
      // draw divider
      Paint linePaint = new Paint();
      linePaint.setColor(Color.BLACK);
      yPos += 2;
      // This divider starts at x=4, in line with the message text, rather than at the left edge.
      canvas.drawLine(4, yPos, 96, yPos, linePaint);
      // draw text of message
      yPos += 2;
      canvas.translate(4, yPos);
      ellipsizedString = TextUtils.ellipsize(message.text, textPaint, 410, TextUtils.TruncateAt.END);
      // Wrapping at 90 pixels after the 4-pixel shift ends lines at x=94, inside the 96-pixel
      // bitmap.
      StaticLayout messageText = new StaticLayout(ellipsizedString, textPaint, 90,
        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
      messageText.draw(canvas);
    } else {
      List<String> senders = new ArrayList<String>();
      for (TwitterMonitor.MessageInfo message : messages) {
        senders.add(message.senderScreenName);
      }
      // draw header
      textSize = FontCache.instance(mContext).Medium.size;
      typeFace = FontCache.instance(mContext).Medium.face;
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(typeFace);
      textPaint.setColor(Color.BLACK);
      textPaint.setTextAlign(Paint.Align.LEFT);
      // The offset here is 5 rather than 6 as for mentions; e.g. Medium 12 and Large 14 give the
      // header at 17, the divider at 19, the count at 33 and the senders at 45, 60 and 75.
      int yPos = textSize + 5;
      Utils.drawText(canvas, "DM FROM:", 1, yPos, textPaint);

      // draw the divider
      Paint linePaint = new Paint();
      linePaint.setColor(Color.BLACK);
      yPos += 2;
      canvas.drawLine(0, yPos, 96, yPos, linePaint);

      // draw the number messages
      textSize = FontCache.instance(mContext).Medium.size;
      typeFace = FontCache.instance(mContext).Medium.face;
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(typeFace);
      yPos = yPos + textSize + 2;
      // The count covers every message; e.g. 4 messages show "4 NEW" but only the first three
      // senders in list order.
      String totalMessages = unNotifiedMessages + " NEW";
      Utils.drawText(canvas, totalMessages, 4, yPos, textPaint);

      // draw the user names
      textSize = FontCache.instance(mContext).Large.size;
      typeFace = FontCache.instance(mContext).Large.face;
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(typeFace);
      yPos = yPos + textSize - 2;
      for (int i = 0; i < Math.min(senders.size(), 3); i++ ) {
        if (senders.get(i).length() > 11) {
          CharSequence ellipsizedString = TextUtils.ellipsize(senders.get(i), textPaint, 85, TextUtils.TruncateAt.END);
          Utils.drawText(canvas, ellipsizedString.toString(), 4, yPos, textPaint);
        }
        else {
          Utils.drawText(canvas, senders.get(i), 4, yPos, textPaint);
        }
        yPos = yPos + textSize + 1;
      }
    }
    return bitmap;
  }
}
