/*
 * Renders the current calendar event as a 96x96 bitmap: its title, its start time or "Now", the
 * first line of its location, and its begin and end times over a background image. One instance is
 * created lazily through getInstance and reused. Only the single-object buildPicture draws
 * anything; the List form returns null.
 */
package com.dravolor.notification.resident;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.dravolor.mwm.R;
import com.dravolor.util.CalendarUtils;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;

import java.io.Serializable;
import java.util.List;

public class CalendarNotification extends BaseNotification {
    private static final String TAG = LogUtils.makeLogTag(CalendarNotification.class);

    private static CalendarNotification sInstance = null;

    /**
     * The first caller's context is kept for the life of the instance; the context passed on later
     * calls is ignored.
     */
    public static BaseNotification getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new CalendarNotification(context);
        }
        return sInstance;
    }

    protected CalendarNotification(final Context context) {
        super(context);

        // Used by send as the key under which the rendered bitmap is stored.
        mId = 3L;
        mName = mContext.getString(R.string.calendar_notification_name);
        mDescription = mContext.getString(R.string.calendar_widget_desc);

        mIsSupported = true;
        mIsEnabled = true;
    }

    @Override
    public Bitmap buildPicture(final Object param, final Serializable settings) {
        // param must be an AbstractEventInfo; any other type throws ClassCastException.
        final CalendarUtils.AbstractEventInfo currentEvent = (CalendarUtils.AbstractEventInfo) param;
        Bitmap iBitmap = null;
        Canvas canvas = null;


        TextPaint largePaint = new TextPaint();
        largePaint.setColor(Color.BLACK);
        largePaint.setTextSize(FontCache.instance(mContext).Large.size);
        largePaint.setTypeface(FontCache.instance(mContext).Large.face);

        TextPaint mediumPaint = new TextPaint();
        mediumPaint.setColor(Color.BLACK);
        mediumPaint.setTextSize(FontCache.instance(mContext).Medium.size);
        mediumPaint.setTypeface(FontCache.instance(mContext).Medium.face);

        TextPaint smallPaint = new TextPaint();
        smallPaint.setColor(Color.BLACK);
        smallPaint.setTextSize(FontCache.instance(mContext).Small.size);
        smallPaint.setTypeface(FontCache.instance(mContext).Small.face);


        iBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);
        canvas = new Canvas(iBitmap);

        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(Utils.getBitmap(mContext, "calendar_event_2b.bmp"), 0, 0, null);
        // Saved before the title's translate and clip so the restore after drawing undoes both.
        canvas.save();

        // Calendar Title
        CharSequence text2 = TextUtils.ellipsize(currentEvent.title, largePaint, 175, TextUtils.TruncateAt.END);

        // The title is cut to 175 pixels of width and wrapped at 90, giving about two lines at
        // most.
        StaticLayout myTitleText = new StaticLayout(text2, largePaint, 90, Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, false);


        int splitHeight = myTitleText.getHeight();

        // Centres the title on y 17; e.g. a 20-pixel-high layout starts at 17 - 10 = 7.
        int splitHeightY = 17 - splitHeight / 2;
        // Keeps tall titles off the top edge; e.g. a height of 40 would give -3 and is raised to
        // 2.
        if (splitHeightY < 2) splitHeightY = 2;

        canvas.translate(3, splitHeightY);
        // Clips to the title band, 30 pixels high and 92 wide, so any lower lines are cut off.
        canvas.clipRect(0, 2 , 92, 32);
        myTitleText.draw(canvas);
        canvas.restore();

        // Time
        String time = null;

        long now = System.currentTimeMillis();

        // A start within five seconds either side of now is shown as "Now".
        if (currentEvent.beginTimeInMillis <= now + (5 * 1000)
                &&  currentEvent.beginTimeInMillis >= now - (5 * 1000)) {
            time = "Now";
        } else {
            time = CalendarUtils.toTimeString(mContext, currentEvent.beginTimeInMillis);
        }



        canvas.save();

        // Drawn with the large paint at x 5 on baseline 52.
        canvas.drawText(time, 5, 52, largePaint);

        canvas.restore();

        canvas.save();

        // Location (first line only)
        text2 = "";
        if (currentEvent.location != null) {
            // Only text before the first line break is kept; a null location gives an empty line.
            text2 = currentEvent.location.split("\\n")[0];
        }

        text2 = TextUtils.ellipsize(text2.toString(), mediumPaint, 90, TextUtils.TruncateAt.END);

        // ALIGN_OPPOSITE puts the location against the far edge of its 90-pixel box, the right
        // edge for left-to-right text.
        StaticLayout locationLayout = new StaticLayout(text2, mediumPaint, 90, Layout.Alignment.ALIGN_OPPOSITE,
                1.0f, 0.0f, false);

        // The location box starts at (3, 57) and is clipped to 16 pixels high, so it shows one
        // line.
        canvas.translate(3, 57);
        canvas.clipRect(0, 0, 92, 16);

        locationLayout.draw(canvas);
        canvas.restore();

        canvas.save();

        // Time Range
        canvas.drawText(CalendarUtils.toTimeString(mContext, currentEvent.beginTimeInMillis), 25, 78, smallPaint);
        // End time sits 7 pixels below the begin time, in the same column.
        canvas.drawText(CalendarUtils.toTimeString(mContext, currentEvent.endTimeInMillis), 25, 85, smallPaint);

        canvas.restore();

        return iBitmap;
    }

    @Override
    public Bitmap buildPicture(List<?> params, Serializable settings) {
        // send(List) therefore only logs a warning for this notification.
        return null;
    }
}
