/*
 * Decides which posted mail-app notifications are forwarded and turns them into bitmaps. Two
 * static maps hold the shared state: one maps each notification key to the group key last seen for
 * it, and the other keeps a content snapshot for single notifications. initActiveNotifications
 * seeds both maps once per connection from the notifications already showing. disconnect re-arms
 * that seeding. send then uses the maps to skip content that was already forwarded, calling the
 * base send only for new content. buildPicture renders either a notification's extras through
 * NotificationUtils or, on older systems, a hand-drawn 96x96 image.
 */
package com.dravolor.notification.resident;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.format.DateFormat;
import android.text.style.CharacterStyle;

import com.dravolor.mwm.R;
import com.dravolor.notification.NotificationUtils;
import com.dravolor.util.CalendarUtils;
import com.dravolor.util.FontCache;
import com.dravolor.util.GmailUtils;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGW;

public class GmailNotification extends BaseNotification {
    private static final String TAG = LogUtils.makeLogTag(GmailNotification.class);
    private static GmailNotification sInstance = null;
    /**
     * Caps the character range that removeSpans scans for styling spans. It does not shorten the
     * text that removeSpans returns.
     */
    public static final int EMAIL_BODY_MAX_LENGTH = 200;

    /**
     * Lazily creates the single instance on the first call and returns that same instance on every
     * later call. Later Context arguments are ignored once the instance exists.
     */
    public static BaseNotification getInstance(Context context) {
        if( sInstance == null ) {
            sInstance = new GmailNotification(context);
        }
        return sInstance;
    }

    /**
     * Guards initActiveNotifications so the active notifications are read only once. It is set
     * true after seeding and set false again only by disconnect().
     */
    public static boolean sIsConnected = false;


    /**
     * The id 5 and the resource strings identify this notification type to the base class. Both
     * flags are taken from the same support check.
     */
    protected GmailNotification(Context context) {
        super(context);

        mId = 5L;
        mName = mContext.getString(R.string.gmail_notification_name);
        mDescription = mContext.getString(R.string.gmail_notification_desc);
        mIsSupported = GmailUtils.getInstance(context).isNotificationSupported();
        mIsEnabled = GmailUtils.getInstance(context).isNotificationSupported();
        // The maps are static but are replaced here, so building an instance discards any keys and
        // snapshots tracked before.
        sGmailGroupKeys = new HashMap<>();
        sGmailFirstSingleData = new HashMap<>();
    }

    /**
     * Seeds the maps from the notifications already shown, matching only the hard-coded mail
     * package. A notification whose key differs from its group key is a group member. If no
     * tracked key yet maps to its group, its content is stored under its own key. If a single
     * already tracked for that group still has a counter below 1, this member's content replaces
     * that single's snapshot and the counter becomes 1. Example: members A and B of group G arrive
     * in that order. A finds G untracked, so its snapshot is stored under A. B then finds A,
     * replaces A's snapshot with B's content, and sets A's counter to 1.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initActiveNotifications( StatusBarNotification[] activeNotifications ){
        LOGD(TAG, "initActiveNotifications");
        //in case KitKat this call isn't required
        if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if(!sIsConnected) {
                if (activeNotifications != null && activeNotifications.length > 0) {
                    for (StatusBarNotification notification : activeNotifications) {
                        // Only notifications from this exact package name are tracked; all others
                        // in the array are skipped.
                        if (notification.getPackageName().equals("com.google.android.gm")) {
                            LOGD(TAG, "init key:" + notification.getKey() + " group:" + notification.getGroupKey());
                            if (!notification.getKey().equals(notification.getGroupKey())) {
                                LOGD(TAG, "This is a group notification");
                                //Need to remember counter before adding new group key to keep track of group counter between
                                //single notification and group after notification

                                if (sGmailGroupKeys.containsValue(notification.getGroupKey())) {
                                    LOGD(TAG, "Previous group was found");
                                    String singleKey = findSingleForGroup(notification.getGroupKey());
                                    if (singleKey != null) {
                                        LOGD(TAG, "Single for group was found");
                                        if (sGmailFirstSingleData.get(singleKey).groupCount < 1) {
                                            LOGD(TAG, "Counter not advanced. Replace single content");
                                            sGmailFirstSingleData.put(singleKey, extractSingleNotificationData(notification));
                                            LOGD(TAG, "Advance group counter");

                                            sGmailFirstSingleData.get(singleKey).groupCount = 1;
                                        }
                                    }
                                } else {
                                    LOGD(TAG, "Initialize single notification for group.");
                                    sGmailFirstSingleData.put(notification.getKey(), extractSingleNotificationData(notification));

                                }
                            }
                            LOGD(TAG, "Add to groups.");
                            // The key is recorded only after the group lookup above. Otherwise a
                            // member would find its own entry and treat itself as an earlier
                            // single of its group.
                            sGmailGroupKeys.put(notification.getKey(), notification.getGroupKey());
                            // A notification whose key equals its group key is a single. Its
                            // current content becomes the snapshot that later posts are compared
                            // with.
                            if (notification.getKey().equals(notification.getGroupKey())) {
                                LOGD(TAG, "Add single notification content");
                                sGmailFirstSingleData.put(notification.getKey(), extractSingleNotificationData(notification));
                            }
                        }
                    }
                } else {
                    LOGD(TAG, "No active notifications found");
                }
                //This should be last statement in a list
                sIsConnected = true;
            }
        }
    }

    /**
     * Resolves the user-visible label of the posting package through the PackageManager. It throws
     * NameNotFoundException when that package cannot be found, and callers catch this and continue
     * without a label.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getApplicationLabel(StatusBarNotification sbn) throws PackageManager.NameNotFoundException {
        final PackageManager pm = mContext.getPackageManager();
        assert pm != null;
        ApplicationInfo app = pm.getApplicationInfo(sbn.getPackageName(), 0);
        return pm.getApplicationLabel(app).toString();

    }

    /**
     * Only the flag is reset; both maps keep their entries, so the next seeding adds to what is
     * already tracked.
     */
    public static void disconnect() {
        LOGD(TAG, "disconnect");
        sIsConnected = false;
    }

    /**
     * Builds the snapshot used for duplicate checks. The title is the app label, left empty if the
     * lookup fails. The subtitle is EXTRA_TITLE, a space, then EXTRA_TEXT. The body is
     * android.bigText, used only when it is a SpannableString.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private GmailNotificationData extractSingleNotificationData( StatusBarNotification sbn ){
        LOGD(TAG, "A single email notification");
        StringBuilder titleStrBuffer = new StringBuilder();

        //Get an application name as sender name.
        try {
            titleStrBuffer.append(getApplicationLabel(sbn));
        } catch (PackageManager.NameNotFoundException e) {
            LOGE(TAG, "extractSingleNotificationData package name not found: " + e.getMessage());
        }
        // Example: EXTRA_TITLE "Ann" and EXTRA_TEXT "Lunch?" give the subtitle "Ann Lunch?".
        StringBuffer subtitleStrBuffer = new StringBuffer();
        CharSequence subtitleCharSequence = (CharSequence) sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
        if (!TextUtils.isEmpty(subtitleCharSequence)) {
            subtitleStrBuffer = Utils.appendText(subtitleStrBuffer, subtitleCharSequence);
            subtitleStrBuffer.append(" ");
        }
        CharSequence extra_text = (CharSequence) sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
        if (!TextUtils.isEmpty(extra_text)) {
            subtitleStrBuffer = Utils.appendText(subtitleStrBuffer, extra_text);
        }

        // The ticker text plus a newline is used only when neither the title extra nor the text
        // extra gave anything. String concatenation turns a null ticker into the text null.
        if (subtitleStrBuffer.length() == 0){
            subtitleStrBuffer = Utils.appendText(subtitleStrBuffer, sbn.getNotification().tickerText + "\n");
        }

        LOGD(TAG, "single title: " + titleStrBuffer.toString());
        LOGD(TAG, "single subtitle: " + subtitleStrBuffer.toString());

        LOGD(TAG, "android.bigText: " + sbn.getNotification().extras.get("android.bigText"));
        SpannableString bodySpannable = null;
        try {
            // Any other CharSequence type throws ClassCastException and leaves the body null; an
            // absent extra casts to null without an exception.
            bodySpannable = (SpannableString)sbn.getNotification().extras.get("android.bigText");
        }catch (ClassCastException e){
            LOGW(TAG, "android.bigText not a SpannableString. " + e.getMessage());
        }

        return new GmailNotificationData(sbn.getPackageName(),titleStrBuffer.toString(), subtitleStrBuffer.toString(), bodySpannable,
                GmailNotificationData.SINGLE_EMAIL_NOTIFICATION_DATA_TYPE);
    }

    /**
     * Decides whether to forward a notification by calling the base send. Below Lollipop every
     * object is forwarded unchanged. From Lollipop on, the data must be a StatusBarNotification. A
     * failed cast is only logged, and nothing is sent.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void send(Object data) {

        LOGD(TAG, "send starts");
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                StatusBarNotification sbn = (StatusBarNotification) data;

                if (sbn != null) {

                    LOGD(TAG, "GroupKey:" + sbn.getGroupKey());
                    LOGD(TAG, "Key:" + sbn.getKey());


                    // Equal keys mark a single notification; unequal keys mark a notification that
                    // belongs to a group.
                    if (sbn.getGroupKey().equals(sbn.getKey())) {
                        LOGD(TAG, "Single notification");
                        //Found single notification. Need to handle two single stage cases tracked as 1 and 2
                        if (sGmailGroupKeys.containsKey(sbn.getKey())) {
                            LOGD(TAG, "Previous key found");
                            //It is single and previous groupkey was different (Case 2 - multiple single notifications removed and new one replacing)
                            if (!sGmailGroupKeys.get(sbn.getKey()).equals(sbn.getGroupKey())) {
                                String previousGroupkey = sGmailGroupKeys.get(sbn.getKey());
                                LOGD(TAG, "Key and group key are different. There is one or more notifications in previous group");
                                //We need to see if if there are any more notifications in previous group tracked by previous groupKey (it means we have Case 2) ;
                                Set<String> keySet = sGmailGroupKeys.keySet();
                                // Iterating over an array copy of the keys lets entries be removed
                                // from the map during the loop without a
                                // ConcurrentModificationException.
                                for (String previousKey : keySet.toArray(new String[]{})) {
                                    LOGD(TAG, "handling key: " + previousKey + " group: " + sGmailGroupKeys.get(previousKey));
                                    if (sGmailGroupKeys.get(previousKey).equals(previousGroupkey)) {

                                        LOGD(TAG, "Removing key:" + previousKey + " group:" + sGmailGroupKeys.get(previousKey));
                                        sGmailGroupKeys.remove(previousKey);
                                    }
                                }

                            }

                        }
                        //Let's add it as previous filed either way
                        LOGD(TAG, "Add key.");
                        sGmailGroupKeys.put(sbn.getKey(), sbn.getGroupKey());


                        //Let's check it we already have remembered content for this notification group
                        //Case 1a and 2a
                        if (sGmailFirstSingleData.containsKey(sbn.getKey())) {
                            // A fresh snapshot equal to the stored one is suppressed. Equality
                            // looks at app id, title, subtitle and body, ignoring case and
                            // whitespace. The date, type and counter are not compared.
                            if (extractSingleNotificationData(sbn).equals(sGmailFirstSingleData.get(sbn.getKey()))) {
                                LOGD(TAG, "Same body content have already been sent. Ignore");
                            } else {
                                //Different body content. Let's send it
                                LOGD(TAG, "New content. Send.");
                                super.send(data);
                            }
                        } else {
                            //Case 1b and 2b
                            LOGD(TAG, "New content. Send.");
                            super.send(data);

                        }
                        LOGD(TAG, "Storing single content.");
                        // The latest content is stored whether or not it was sent, so the next
                        // post of this key is compared against what is now showing.
                        sGmailFirstSingleData.put(sbn.getKey(), extractSingleNotificationData(sbn));

                    } else {
                        LOGD(TAG, "Grouped notification");
                        // A group-member key seen before is never forwarded again. Only its group
                        // mapping is refreshed, and a counter is advanced if this key holds a
                        // snapshot.
                        if (sGmailGroupKeys.containsKey(sbn.getKey())) {
                            LOGD(TAG, "Key exists");
                            if (isPreviousSingle(sbn.getKey())) {
                                LOGD(TAG, "This is a summary key. Advance group counter");
                                //Need to increment counter for a specific group
                                sGmailFirstSingleData.get(sbn.getKey()).groupCount++;
                            }
                            //Previous key found. Just ignore it
                            LOGD(TAG, "Ignore it. ");

                            //Just update the group
                            sGmailGroupKeys.put(sbn.getKey(), sbn.getGroupKey());
                            return;
                        } else {
                            LOGD(TAG, "New key");
                            // The group is already known by a tracked key. This member may repeat
                            // content that was just forwarded as a single.
                            if (sGmailGroupKeys.containsValue(sbn.getGroupKey())) {
                                LOGD(TAG, "Previous summary notification from the same group was found.");
                                //A single notification was sent before
                                Set<String> keySet = sGmailGroupKeys.keySet();
                                String singleKey = findSingleForGroup(sbn.getGroupKey());
                                if (singleKey != null) {

                                    // A counter of 0 or 1 means this is the first group after the
                                    // single. Continuing the example: new member K of G finds S
                                    // with counter 1. K is suppressed if its content equals S's
                                    // snapshot, and sent otherwise.
                                    if (sGmailFirstSingleData.get(singleKey).groupCount <= 1) {
                                        LOGD(TAG, "First group after single");
                                        if (extractSingleNotificationData(sbn).equals(sGmailFirstSingleData.get(singleKey))) {
                                            //Content from summary notification was sent as single. Just ignore it
                                            LOGD(TAG, "Same subject and sender were sent before as single. Ignore.");
                                        } else {
                                            LOGD(TAG, "Send it");
                                            super.send(data);
                                        }
                                    } else {
                                        LOGD(TAG, "Is not first group after single. Send it");
                                        super.send(data);
                                    }
                                } else {
                                    LOGD(TAG, "No single for group. Send it");
                                    super.send(data);
                                }
                            } else {
                                LOGD(TAG, "New group. Send it");
                                super.send(data);
                            }
                            LOGD(TAG, "Add it to group keys");
                            // Recording the key routes any repost of this member to the "Key
                            // exists" branch, where it is ignored.
                            sGmailGroupKeys.put(sbn.getKey(), sbn.getGroupKey());
                        }
                    }
                }
            } catch (ClassCastException e) {
                LOGW(TAG, "Can't handle notification. " + e.getMessage());
                //Can't handle notification

            }

        } else {
            super.send(data);
        }
    }

    /**
     * Scans every tracked key for one mapped to the given group that also has a stored snapshot.
     * It returns null when none matches. When several match, the last one in HashMap iteration
     * order wins, and that order is not specified.
     */
    private String findSingleForGroup(String groupKey) {
        Set<String> groupKeySet = sGmailGroupKeys.keySet();
        String singleKey = null;
        for(String key:groupKeySet) {
            if (sGmailGroupKeys.get(key).equals(groupKey) && sGmailFirstSingleData.containsKey(key)) {
                LOGD(TAG, "Notification single found: " + key + " for group: " + groupKey);
                singleKey = key;
            }
        }
        return singleKey;
    }

    /**
     * Maps a notification key to the group key last seen for it. containsValue checks on this map
     * tell whether a group is already known.
     */
    private static HashMap<String, String> sGmailGroupKeys;
    /**
     * Maps a notification key to its content snapshot. The snapshot's groupCount tracks how many
     * group posts have followed the single.
     */
    private static HashMap<String, GmailNotificationData> sGmailFirstSingleData;

    /**
     * True only for keys that have a stored snapshot, that is, keys first seen as singles or
     * seeded at connection time.
     */
    private boolean isPreviousSingle(String key) {
        return sGmailFirstSingleData.containsKey(key);
    }

    /**
     * Returns null for null data. From Lollipop on, it builds text from the notification's extras
     * and lets NotificationUtils render it. Below Lollipop it expects a GeneralMessage and draws a
     * 96x96 image directly.
     */
    @SuppressLint("NewApi")
    @Override
    public Bitmap buildPicture(Object data, Serializable settings) {
        LOGD(TAG, "buildPicture starts ... ");
        if (data == null) {
            return null;
        } else if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            StringBuffer senderNameStrBuffer = new StringBuffer();
            StringBuffer accountStrBuffer = new StringBuffer();
            StringBuffer subjectStrBuffer = new StringBuffer();
            StringBuffer bodyStrBuffer = new StringBuffer();

            // No cast failure is caught in this method, so data of any other type makes the call
            // throw.
            StatusBarNotification sbn = (StatusBarNotification) data;
            String messageText;
            //Multiple lines
            if (sbn.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null
                    && sbn.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length > 0) {
                // Inbox-style layout: the text is the app label, a colon, a newline, and then each
                // non-empty line followed by a newline. EXTRA_TITLE is gathered as the account but
                // only logged.
                LOGD(TAG, "Multiple lines");
                try {
                    senderNameStrBuffer.append(getApplicationLabel(sbn));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                CharSequence title = (CharSequence) sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                if (!TextUtils.isEmpty(title)) {
                    accountStrBuffer = Utils.appendText(accountStrBuffer, title);
                }

                for (CharSequence lineOfText : sbn.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
                    if (!TextUtils.isEmpty(lineOfText)) {
                        LOGD(TAG, "onNotificationPosted notification has extra: EXTRA_TEXT_LINES " + lineOfText);
                        subjectStrBuffer = Utils.appendText(subjectStrBuffer, lineOfText + "\n");
                    }
                }


                messageText = senderNameStrBuffer.toString();
                messageText = messageText + ":";
                messageText = messageText + "\n" + subjectStrBuffer.toString();
            } else {
                //Single line letters
                LOGD(TAG, "single line");

                // Single-message layout: the sender comes from EXTRA_TITLE, and the subject is
                // EXTRA_TEXT then EXTRA_INFO_TEXT, each with a trailing newline. EXTRA_SUB_TEXT is
                // gathered as the account but only logged.
                CharSequence title = (CharSequence) sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
                if (!TextUtils.isEmpty(title)) {
                    senderNameStrBuffer = Utils.appendText(senderNameStrBuffer, title);
                }

                CharSequence extra_sub_text = (CharSequence) sbn.getNotification().extras.get(Notification.EXTRA_SUB_TEXT);
                if (!TextUtils.isEmpty(extra_sub_text)) {
                    LOGD(TAG, "onNotificationPosted notification has extra: EXTRA_SUB_TEXT "+ extra_sub_text);
                    accountStrBuffer = Utils.appendText(accountStrBuffer, extra_sub_text + "\n");
                }

                CharSequence extra_text = (CharSequence) sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
                if (!TextUtils.isEmpty(extra_text)) {
                    LOGD(TAG, "onNotificationPosted notification has extra: EXTRA_TEXT "+ extra_text);
                    subjectStrBuffer = Utils.appendText(subjectStrBuffer, extra_text + "\n");
                }

                CharSequence info_text = (CharSequence) sbn.getNotification().extras.get(Notification.EXTRA_INFO_TEXT);
                if (!TextUtils.isEmpty(info_text)) {
                    LOGD(TAG, "onNotificationPosted notification has extra: EXTRA_INFO_TEXT "+ info_text);
                    subjectStrBuffer = Utils.appendText(subjectStrBuffer, info_text + "\n");
                }

                SpannableString bodySpannable = null;
                try {
                    bodySpannable = (SpannableString)sbn.getNotification().extras.get("android.bigText");
                }catch (ClassCastException e){
                    LOGW(TAG, "android.bigText not a SpannableString. " + e.getMessage());
                }

                // removeSpans strips character styles from the notification's own bigText object,
                // not from a copy.
                String bodyStringWithoutSpans = removeSpans(bodySpannable);
                // The body takes precedence over the subject. Example: title "Ann", text "Hi", no
                // bigText gives "Ann:\nHi\n". With bigText "Meet at 5" the result is "Ann:\nMeet
                // at 5".
                if(bodyStringWithoutSpans != null && !bodyStringWithoutSpans.isEmpty()){
                    bodyStrBuffer = Utils.appendText(bodyStrBuffer, bodyStringWithoutSpans);
                    messageText = senderNameStrBuffer.toString();
                    messageText = messageText + ":";
                    messageText = messageText + "\n" + bodyStrBuffer.toString();
                }else{
                    messageText = senderNameStrBuffer.toString();
                    messageText = messageText + ":";
                    messageText = messageText + "\n" + subjectStrBuffer.toString();
                }

            }

            LOGD(TAG, "GmailNotification() senderName: " + senderNameStrBuffer);
            LOGD(TAG, "GmailNotification() account: " + accountStrBuffer);
            LOGD(TAG, "GmailNotification() subject: " + subjectStrBuffer);
            LOGD(TAG, "GmailNotification() body: " + bodyStrBuffer);
            LOGD(TAG, "GmailNotification() messageText: " + messageText);

            // The resource name is the heading, the built text is the message, and the package
            // name is passed through to NotificationUtils.
            NotificationUtils.GeneralMessage message =
                    new NotificationUtils.GeneralMessage(mContext.getString(R.string.gmail_notification_name),
                            messageText,
                            sbn.getPackageName());

            return NotificationUtils.buildGeneralMessageNotification(mContext, message);
        } else {
            // The sender must contain an @. The split below reads element 1, which does not exist
            // when there is no @.
            NotificationUtils.GeneralMessage message = (NotificationUtils.GeneralMessage) data;

            String accountName = message.sender;
            String unreadMessages = message.message;

            // RGB_565 stores no alpha, and every pixel is then covered by the background image
            // drawn next.
            Bitmap bitmap = Bitmap.createBitmap(96, 96, Config.RGB_565);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            String dateStr = DateFormat.format("dd MMM", calendar).toString();
            String timeStamp = DateFormat.format("kk:mm", calendar).toString();

            Canvas canvas = new Canvas(bitmap);

            // The background image is drawn first so that all text is painted on top of it.
            canvas.drawBitmap(
                    Utils.getBitmap(mContext, "gmail-notification.bmp"), 0, 0,
                    null);

            int font_size = FontCache.instance(mContext).Medium.size;
            Typeface font_face = FontCache.instance(mContext).Medium.face;
            TextPaint textPaint;

            // Header
            int x = 4;
            int y = 31;

            textPaint = new TextPaint();
            textPaint.setColor(0xff000000);
            textPaint.setTextSize(font_size);
            textPaint.setTypeface(font_face);
            textPaint.setTextAlign(Align.LEFT);

            {
                // The message field is treated as the unread count. Example: "3" is drawn as "3
                // New" at (4, 31).
                unreadMessages += " New";

                Utils.drawText(canvas, unreadMessages, x, y, textPaint);

            }

            String AccountName = accountName.split("@")[0];

            String AccountHost = "@" + accountName.split("@")[1];

            // The small font values are loaded here but applied to the paint only further down.
            // The date line below is therefore still drawn with the medium font, at (16, 41).
            y += 10;
            font_size = FontCache.instance(mContext).Small.size;
            font_face = FontCache.instance(mContext).Small.face;

            // left align
            {
                Utils.drawText(canvas, dateStr + " AT " + timeStamp, x + 12, y,
                        textPaint);
            }

            x = 4;

            //Body

            textPaint.setColor(0xff000000);
            textPaint.setTextSize(font_size);
            textPaint.setTypeface(font_face);
            textPaint.setTextAlign(Align.LEFT);

            {

                // Positions depend on the small font size. Example: size 10 puts "ACCOUNT:" at y
                // 55, the name at 68 and the host at 78.
                y = font_size + 4 + 41;

                Utils.drawText(canvas, "ACCOUNT:", x, y, textPaint);

                y = y + font_size + 3;

                // The name is cut at the end with an ellipsis so it fits in 90 pixels. The host
                // line below is treated the same way.
                AccountName = TextUtils.ellipsize(AccountName, textPaint,
                        90, TruncateAt.END).toString();

                Utils.drawText(canvas, AccountName, x, y, textPaint);

                y = y + font_size;

                AccountHost = TextUtils.ellipsize(AccountHost, textPaint,
                        90, TruncateAt.END).toString();

                Utils.drawText(canvas, AccountHost, x, y, textPaint);

            }

            // The white clock text goes at (64, 91), near the lower right. It uses a time string
            // from CalendarUtils rather than the kk:mm value built earlier.
            TextPaint timePaint = new TextPaint();
            timePaint.setColor(0xffffffff);
            timePaint.setTextAlign(Align.LEFT);
            timeStamp = CalendarUtils.toTimeString(mContext,
                    System.currentTimeMillis());

            timePaint.setTextSize(font_size);
            timePaint.setTypeface(font_face);

            Utils.drawText(canvas, timeStamp, 64, 91, timePaint);

            canvas.save();

            return bitmap;
        }
    }

    /**
     * The list overload yields no image for this notification type.
     */
    @Override
    public Bitmap buildPicture(List<?> data, Serializable settings) {
        return null;
    }


    //Pre-notification data holder to compare between notifications
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class GmailNotificationData {
        /**
         * The snapshot that send compares to spot repeated content. mTitle holds the app label,
         * and the other text fields hold the notification's subtitle and span-free body.
         */
        private final String mTitle;
        private final String mSubtitle;
        /**
         * Records the creation time only; equals does not compare it.
         */
        private final Date mDate;
        private final String mAppId;
        private final int mEmailNotificationDataType;
        public static final int SINGLE_EMAIL_NOTIFICATION_DATA_TYPE = 0;
        public static final int MULTIPLE_EMAIL_NOTIFICATION_DATA_TYPE = 1;
        protected String mBody = null;
        /**
         * Starts at 0. It is raised by send and initActiveNotifications to mark how many group
         * posts followed this single.
         */
        protected int groupCount;

        public GmailNotificationData( String appId, String title, final String subtitle, SpannableString body, int notificationDatatype ) {
            mAppId = appId;
            mTitle = title;
            mSubtitle = subtitle;
            mEmailNotificationDataType = notificationDatatype;
            mDate = new Date();
            // Character styles are stripped before the body is stored; a null body stays null.
            mBody = removeSpans(body);
            groupCount = 0;
        }

        @Override
        public boolean equals(Object anotherEmailNotificationDataObject) {
            if( anotherEmailNotificationDataObject == null || !(anotherEmailNotificationDataObject instanceof GmailNotificationData)) {
                return false;
            }
            if( this == anotherEmailNotificationDataObject) {
                return true;
            }

            final GmailNotificationData anotherEmailNotificationData = (GmailNotificationData)anotherEmailNotificationDataObject;

            return (this.mAppId == anotherEmailNotificationData.getAppId() || this.mAppId != null && this.mAppId.equalsIgnoreCase(anotherEmailNotificationData.getAppId()))
                    && (this.mTitle == anotherEmailNotificationData.getTitle() || this.mTitle != null && this.mTitle.replaceAll("\\s+", "").equalsIgnoreCase(anotherEmailNotificationData.getTitle().replaceAll("\\s+", "")))
                    && (this.mSubtitle == anotherEmailNotificationData.getSubtitle() || this.mSubtitle != null && this.mSubtitle.replaceAll("\\s+", "").equalsIgnoreCase(anotherEmailNotificationData.getSubtitle().replaceAll("\\s+", "")))
                    && (this.mBody == anotherEmailNotificationData.getBody() || this.mBody != null && anotherEmailNotificationData.getBody() != null && this.mBody.replaceAll("\\s+", "").equalsIgnoreCase(anotherEmailNotificationData.getBody().replaceAll("\\s+", "")))
                    ;

        }

        public String getAppId(){
            return mAppId;
        }

        public Date getDate() {
            return mDate;
        }
        public String getSubtitle() {
            return mSubtitle;
        }
        public String getTitle() {
            return mTitle;
        }
        public String getBody(){
            return mBody;
        }
        /**
         * True when the snapshot was built with the single-email type; it is the type used in the
         * construction shown.
         */
        public boolean isSingleEmailDataType(){
            return mEmailNotificationDataType == SINGLE_EMAIL_NOTIFICATION_DATA_TYPE;
        }
    }
    /**
     * Removes every CharacterStyle span that touches the first min(length, 200) characters of the
     * passed object, so the caller's object is changed. It returns the full text, not cut to 200,
     * or null when given null.
     */
    public static String removeSpans(SpannableString spans){
        String str = null;
        if(spans != null) {
            int length = spans.length() >= GmailNotification.EMAIL_BODY_MAX_LENGTH?GmailNotification.EMAIL_BODY_MAX_LENGTH:spans.length();
            Object[] spansToRemove = spans.getSpans(0, length, Object.class);
            for (Object span : spansToRemove) {
                if (span instanceof CharacterStyle) {
                    spans.removeSpan(span);
                }
            }

            str = spans.toString();
        }

        return str;
    }
}
