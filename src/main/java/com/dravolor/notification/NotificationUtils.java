/*
 * Renders a general message as a 96x96 bitmap for a small display. It draws a background chosen
 * from a base name, the current time in small white text at the bottom right, the sender in large
 * black text, and the message wrapped in medium text between two vertical lines. A second image is
 * then drawn below the message. A fixed list of package names and a lookup of the label of the app
 * that posted a status-bar notification are also provided.
 */
package com.dravolor.notification;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGW;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.dravolor.util.CalendarUtils;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class NotificationUtils {
    protected static final String TAG = LogUtils.makeLogTag(NotificationUtils.class);

    /**
     * Has no extension because getBackground appends ".png" to it.
     */
    private static final String sBackground = "sms-notification-bg";
    /**
     * Already carries its extension, so it goes straight to Utils.getBitmap.
     */
    private static final String sBackgroundClose = "sms-notification-close-bg.png";

    /**
     * ImmutableList.of keeps the given order and rejects null elements.
     */
    public static final ImmutableList<String> sAppPackageName = ImmutableList.of(
            "com.android.email",
            "com.facebook.katana",
            "com.facebook.orca",
            "com.fantasyalarm.fantasyalarmmlb.android",
            "com.fantasyalarm.fantasyalarmnfl.android",
            "com.google.android.gm",
            "com.twitter.android",
            "org.stocktwits.android.activity",
            "co.vine.android",
            "bbc.mobile.news.ww",
            "com.android.email",
            "com.chase.sig.android",
            "com.cnn.mobile.android.phone",
            "com.espn.score_center",
            "com.google.android.apps.maps",
            "com.google.android.apps.plus",
            "com.google.android.gm",
            "com.google.android.talk",
            "com.google.android.youtube",
            "com.instagram.android",
            "com.linkedin.android",
            "com.myfitnesspal.android",
            "com.netflix.mediaclient",
            "com.nike.plusgps",
            "com.paypal.android.p2pmobile",
            "com.protogeo.move",
            "com.runtastic.android.pedometer.lite",
            "com.skype.raider",
            "com.twitter.android",
            "com.whatsapp",
            "org.stocktwits.android.activity"
    );

    Map<String, String> map = new HashMap<String, String>();

    /**
     * Maps a base name to an image file name, e.g. "com.whatsapp" gives "com.whatsapp.png".
     */
    public static String getBackground(final String packageName) {
        return packageName + ".png";
    }

    /**
     * icon is a base name that getBackground turns into the background image file.
     */
    public static class GeneralMessage {
        public String sender;
        public String message;
        public String icon;

        /**
         * Falls back to the default background, so the image loaded is "sms-notification-bg.png".
         */
        public GeneralMessage(String sender, String message) {
            this.sender = sender;
            this.message = message;
            this.icon = NotificationUtils.sBackground;
        }

        /**
         * The package name becomes the background image, so a message from package p uses "p.png".
         */
        public GeneralMessage(String sender, String message, String packageName) {
            this.sender = sender;
            this.message = message;
            this.icon = packageName;
        }
    }


    public static Bitmap buildGeneralMessageNotification(final Context context, final GeneralMessage message) {
        LOGD(TAG, "buildGeneralMessageNotification starts ...");

        Bitmap icon;
        // RGB_565 has no alpha channel, so the result is fully opaque.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);
        icon = Utils.getBitmap(context, NotificationUtils.getBackground(message.icon));
        canvas.drawBitmap(icon, 0, 0, null);

        // show time at bottom right
        int fontSize = (int) (FontCache.instance(context).Small.size);
        Typeface fontType = FontCache.instance(context).Small.face;

        TextPaint paint = new TextPaint();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Align.LEFT);

        {
            String text = CalendarUtils.toTimeString(context, System.currentTimeMillis());
            paint.setTextSize(fontSize);
            paint.setTypeface(fontType);

            // Time text starts at x 61 on baseline 91, five pixels above the bottom edge.
            Utils.drawText(canvas, text, 61, 96 - 5, paint);
        }

        int yOffset;
        {
            fontSize = (int) (FontCache.instance(context).Large.size);
            fontType = FontCache.instance(context).Large.face;
            paint.setColor(Color.BLACK);
            // LARGE TEXT
            paint.setTextSize(fontSize);
            paint.setTypeface(fontType);

            // Sender baseline; e.g. a Large size of 20 puts it at y 16.
            yOffset = (fontSize - 4);  // bottom of text


            // Limits the sender to 87 pixels (96 - 9) on one line, cutting the end with an
            // ellipsis.
            CharSequence text = TextUtils.ellipsize(message.sender, paint, 96 - 9, TextUtils.TruncateAt.END);

            Utils.drawText(canvas, text.toString(), 2, yOffset, paint);

        }

        {
            // Medium text

            // draw message
            fontSize = (int) (FontCache.instance(context).Medium.size);
            fontType = FontCache.instance(context).Medium.face;
            paint.setTextSize(fontSize);
            paint.setTypeface(fontType);
            // The message block starts one Medium size below the sender baseline; e.g. 16 + 14
            // gives 30.
            yOffset += fontSize;
            // StaticLayout draws from the canvas origin, so the origin is moved to the top left of
            // the message block.
            canvas.translate(5, yOffset);

            // Caps the message at 350 pixels of single-line width, roughly four lines once wrapped
            // at 86.
            CharSequence text = TextUtils.ellipsize(message.message, paint, 350, TextUtils.TruncateAt.END);

            StaticLayout mesageLayout = new StaticLayout(text, paint, 86, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            // More than five lines can only come from explicit line breaks, since the width cap
            // alone gives about four; the layout is rebuilt once with them turned into spaces and
            // is not checked again.
            if (mesageLayout.getLineCount() > 5) {
                LOGW(TAG, "buildGeneralMessageNotification(): too many lines in text. Replacing line feeds:\n" + text);
                // Starts again from the full message rather than the ellipsized text, so the new
                // ellipsis is placed on the joined text.
                String tmpText = message.message.replaceAll("\\n", " ");

                text = TextUtils.ellipsize(tmpText, paint, 350, TextUtils.TruncateAt.END);
                LOGW(TAG, "buildGeneralMessageNotification() new text:\n" + text);
                mesageLayout = new StaticLayout(text, paint, 86, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            }

            mesageLayout.draw(canvas);

            // Draw the vertical bars beside the text
            Paint paint2 = new Paint();
            paint2.setColor(Color.BLACK);

            // Relative to the translated origin, x -3 and 88 are absolute x 2 and 93, framing the
            // 86-pixel text column.
            canvas.drawLine(-3, 0, -3, mesageLayout.getHeight(), paint2);
            canvas.drawLine(88, 0, 88, mesageLayout.getHeight(), paint2);

            // Leaves the origin at the left edge directly below the message block.
            canvas.translate(-5, mesageLayout.getHeight());
        }

        Bitmap bmp = Utils.getBitmap(context, sBackgroundClose);
        // Because of the earlier translations, (0, 0) here is just below the message, so the
        // overlay image is placed under the text, not at the bitmap's corner.
        canvas.drawBitmap(bmp, 0, 0, null);

        canvas.save();

        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static String getApplicationLabel(final Context context, StatusBarNotification sbn) throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        assert(pm != null);
        ApplicationInfo inAppInfo = pm.getApplicationInfo(sbn.getPackageName(), 0);
        return pm.getApplicationLabel(inAppInfo).toString();
    }
}
