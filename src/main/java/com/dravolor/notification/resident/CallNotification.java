/*
 * Renders an incoming call as a 96x96 bitmap: a background image, the current time in small white
 * text at the bottom right, then a "Call from:" header with an underline, the contact name and the
 * phone number. The three black text rows are stacked by adding each font size and a gap to a
 * running baseline. One instance is created lazily through getInstance, and the List form of
 * buildPicture returns null.
 */
package com.dravolor.notification.resident;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.dravolor.monitor.IncomingCallMonitor;
import com.dravolor.mwm.R;
import com.dravolor.util.CalendarUtils;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;

import java.io.Serializable;
import java.util.List;

public class CallNotification extends BaseNotification {
    private static final String TAG = LogUtils.makeLogTag(CallNotification.class);

    private static CallNotification sInstance = null;

    /**
     * The first caller's context is kept for the life of the instance; later context arguments are
     * ignored.
     */
    public static BaseNotification getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new CallNotification(context);
        }
        return sInstance;
    }

    protected CallNotification(final Context context) {
        super(context);

        // Used by send as the key under which the rendered bitmap is stored.
        mId = 1L;
        mName = mContext.getString(R.string.call_notification_name);
        mDescription = mContext.getString(R.string.call_notification_desc);

        mIsSupported = true;
        mIsEnabled = true;
    }

    @Override
    public Bitmap buildPicture(final Object param, final Serializable setting) {
        int fontSize;
        Typeface fontType;
        int yOffset;

        // param must be an IncomingCallInfo; any other type throws ClassCastException.
        final IncomingCallMonitor.IncomingCallInfo info = (IncomingCallMonitor.IncomingCallInfo) param;
        Bitmap iBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(iBitmap);

        canvas.drawBitmap(Utils.getBitmap(mContext, "call-notification.png"), 0, 0, null);

        // BOTTOM: show current time
        fontSize = (int) (FontCache.instance(mContext).Small.size);
        fontType = FontCache.instance(mContext).Small.face;

        TextPaint paint = new TextPaint();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Align.LEFT);

        {
            String text = CalendarUtils.toTimeString(mContext, System.currentTimeMillis());
            paint.setTextSize(fontSize);
            paint.setTypeface(fontType);

            // Time text starts at x 61 on baseline 91, five pixels above the bottom edge.
            Utils.drawText(canvas, text, 61, 96 - 5, paint);
        }

        //TOP: "Call from:"
        {
            fontSize = (int) (FontCache.instance(mContext).Medium.size);
            fontType = FontCache.instance(mContext).Medium.face;
            paint.setColor(Color.BLACK);
            paint.setTextSize(fontSize);
            paint.setTypeface(fontType);
            // Header baseline; e.g. a Medium size of 14 puts it at 19.
            yOffset = (fontSize + 5);

            Utils.drawText(canvas,"Call from:", 2, yOffset, paint);

            Paint paint2 = new Paint();
            paint2.setColor(Color.BLACK);

            // The rule runs the full 96-pixel width, two pixels below the header baseline.
            yOffset += 2;
            canvas.drawLine(0, yOffset, 96, yOffset, paint2);
        }

        //CONTACT
        {
            fontSize = (int) (FontCache.instance(mContext).Large.size);
            fontType = FontCache.instance(mContext).Large.face;

            // LARGE TEXT
            paint.setTextSize(fontSize);
            paint.setTypeface(fontType);

            // Contact baseline follows the rule; e.g. 21 + 20 + 5 = 46.
            yOffset += fontSize + 5;  // bottom of text

            // The contact name is cut to the full 96-pixel width on one line.
            CharSequence text = TextUtils.ellipsize(info.contact, paint, 96, TextUtils.TruncateAt.END);

            Utils.drawText(canvas, text.toString(), 1, yOffset, paint);
        }

        //PHONE NUMBER
        {
            fontSize = (int) (FontCache.instance(mContext).Medium.size);
            fontType = FontCache.instance(mContext).Medium.face;

            paint.setTextSize(fontSize);
            paint.setTypeface(fontType);

            // Phone baseline; e.g. 46 + 14 + 4 = 64.
            yOffset += fontSize + 4;  // bottom of text

            // A withheld number shows "Unknown", as the older call screen draws it.
            CharSequence text = TextUtils.ellipsize(info.phone == null ? "Unknown" : info.phone,
                    paint, 96, TextUtils.TruncateAt.END);

            Utils.drawText(canvas, text.toString(), 1, yOffset, paint);
        }

        canvas.save();

        return iBitmap;
    }

    @Override
    public Bitmap buildPicture(List<?> params, Serializable settings) {
        // send(List) therefore only logs a warning for this notification.
        return null;
    }

}
