/*
 * Draws the current step count from StepsMonitor onto a 48x48 widget bitmap and stores it for each
 * instance with layout 0. The widget is marked supported only when the device reports a
 * step-counter sensor. updateAllInstances walks the instantiated rows for widget id 11, while
 * updateInstance looks up one instance by id. Both call draw1q, so every instance shows the same
 * count at the moment of the update. Any layout other than 0 throws IllegalArgumentException and
 * ends the loop.
 */
package com.dravolor.widget.resident;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;

import com.dravolor.core.MetaContract;
import com.dravolor.monitor.StepsMonitor;
import com.dravolor.mwm.R;
import com.dravolor.util.FontCache;
import com.dravolor.util.Utils;
import com.dravolor.util.WidgetUtils;

public class StepsWidget extends BaseWidget {

    private static StepsWidget sInstance;

    private static final String s1QStepsBackground = "steps.png";

    /**
     * Creates the single instance on first call and returns it afterwards.
     */
    public static BaseWidget getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StepsWidget(context);
        }
        return sInstance;
    }

    /**
     * Below KitKat it returns false without asking the package manager, because
     * FEATURE_SENSOR_STEP_COUNTER exists only from that API level on.
     */
    public boolean hasStepCounter(){
        boolean ret = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PackageManager mPackageManager = mContext.getPackageManager();
            assert mPackageManager != null;
            ret = mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
        }
        return ret;
    }

    /**
     * Id 11 matches ResidentWidgetsRegistry.ID_STEPS. mIsSupported is fixed once, when the
     * singleton is built.
     */
    protected StepsWidget(Context context) {
        super(context);
        mId = 11L;
        mIsSupported = hasStepCounter();
        mSupportedLayouts = 1;
        mName = mContext.getString(R.string.steps_widget_name);
        mDatasourceName = mContext.getString(R.string.widget_category_dravolor);
        mDescription = mContext.getString(R.string.steps_widget_desc);
        mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.widget_icon_steps);
    }

    /**
     * White fill, then the background asset, then the step count centred at x 24, half of the
     * 48-pixel width, on baseline 40.
     */
    private Bitmap draw1q() {
        Bitmap result = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);

        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(Utils.getBitmap(mContext, s1QStepsBackground), 0, 0, null);
        long steps = ((StepsMonitor) StepsMonitor.getInstance(mContext)).getStepsNumber();

        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(FontCache.instance(mContext).Large.size);
        paint.setTypeface(FontCache.instance(mContext).Large.face);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(steps), 24, 40, paint);

        canvas.save();

        return result;
    }

    // General update
    @Override
    public void updateAllInstances(boolean check) {
        final ContentResolver cr = mContext.getContentResolver();
        // getLong(0) and getInt(1) below depend on this column order.
        String[] projection = { "instance_id", "layout" };

        Cursor c = MetaContract.Widgets.queryInstantiated(cr, mId, projection);
        while (c.moveToNext()) {
            long instanceId = c.getLong(0);
            int layout = c.getInt(1);
            Bitmap mBitmap = null;
            switch (layout) {
                case 0:
                    mBitmap = draw1q();
                    // Passes the caller's check flag through, whereas updateInstance always passes
                    // true.
                    MetaContract.InstantiatedWidgets.updateBitmap(cr, instanceId, mBitmap, check);
                    break;
                default:
                    // Throwing here ends the loop, so instances after the bad row are not updated
                    // in this pass.
                    throw new IllegalArgumentException("Invalid layout code: " + layout);
            }
        }
        c.close();
    }

    @Override
    public void updateInstance(long instanceId) {
        final ContentResolver cr = mContext.getContentResolver();

        String selection = WidgetUtils.widgetInstanceSelection(false);
        // The selection matches one instance id within widget mId, so the loop normally runs once,
        // or not at all if the id is unknown.
        String[] selectionArgs = WidgetUtils.widgetInstanceSelectionArguments(instanceId, Long.toString(mId));
        Cursor c = MetaContract.InstantiatedWidgets.query(cr, null, selection, selectionArgs);

        EntityIterator ei = MetaContract.InstantiatedWidgets.newEntityIterator(c);

        while (ei.hasNext()) {
            Entity e = ei.next();

            BaseWidgetInstance widget = new BaseWidgetInstance(e);

            String widgetId = Long.toString(widget.getId());
            int layout = widget.getLayout();

            Bitmap mBitmap = null;

            switch (layout) {
                case 0:
                    mBitmap = draw1q();
                    MetaContract.InstantiatedWidgets.updateBitmap(cr, widgetId, mBitmap, true);
                    break;

                default:
                    throw new IllegalArgumentException("Invalid layout code: " + layout);
            }
        }
        c.close();
    }
}
