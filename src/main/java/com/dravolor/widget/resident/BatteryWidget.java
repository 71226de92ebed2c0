/*
 * Renders the phone's battery level and charging state into a 48x48 bitmap and writes it into the
 * stored instances of widget 2. A single lazily created object serves all callers, and the context
 * from the first getInstance call is kept for resources and the content resolver. Each update
 * method builds one bitmap from BatteryMonitor's current readings and queries the matching
 * instance rows. It passes that same bitmap to updateBitmap for each row, then closes the cursor
 * and recycles the bitmap.
 */
package com.dravolor.widget.resident;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.text.TextPaint;

import com.dravolor.core.MetaContract;
import com.dravolor.monitor.BatteryMonitor;
import com.dravolor.mwm.R;
import com.dravolor.util.FontCache;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;
import com.dravolor.util.WidgetUtils;

/**
 * Displays battery level of the phone and the charging status.
 */
public class BatteryWidget extends BaseWidget {

    private static final String TAG = LogUtils.makeLogTag(BatteryWidget.class);

    private static BatteryWidget sInstance;
    private boolean checkChanges = false;

    public static BatteryWidget getInstance(Context context) {
        BatteryWidget widget;
        // The object is created on the first call only; later calls ignore their context argument
        // and return the same object.
        if (sInstance == null) {
            widget = sInstance = new BatteryWidget(context);
        } else {
            widget = sInstance;
        }
        return widget;
    }

    protected BatteryWidget(Context context) {
        super(context);

        // This identifier must match the widget_id value "2" that both update queries filter on.
        mId = 2L;

        // Only the single-quadrant layout is offered.
        mSupportedLayouts = O_LAYOUT_1Q;
        mName = mContext.getString(R.string.battery_widget_name);
        mDatasourceName = mContext.getString(R.string.widget_category_dravolor);
        mDescription = mContext.getString(R.string.battery_widget_desc);

        mConfigureOnInstantiation = false;

        // Sets the decoded icon directly, so getIcon returns it without reading any bytes.
        mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.widget_icon_battery);
    }

    /**
     * Returns formatted battery level.
     */

    private String batteryLevelLabel(int level) {

        String label = "?%";

        // A negative level shows as ?%; 57 shows as 57%.
        if (level >= 0) {
            label = String.valueOf(level) + "%";
        }
        return label;

    }

    /**
     * Returns human-readable charging status.
     */

    public String chargingStatusLabel(int status) {
        Resources res = mContext.getResources();
        String label = res.getString(R.string.battery_widget_unplugged);

        // Only charging and full have their own labels; discharging, not charging, unknown and any
        // other value fall back to unplugged.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                label = res.getString(R.string.battery_widget_plugged);
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                label = res.getString(R.string.battery_widget_full);
                break;
        }
        return label;
    }

    /**
     * Build bitmap with current status
     */

    private Bitmap buildBitmap() {
        // Reads status and level from BatteryMonitor at call time, so each update reflects the
        // current readings.
        return buildBitmap(BatteryMonitor.getInstance(mContext).getPhoneBatteryStatus(),
                BatteryMonitor.getInstance(mContext).getPhoneBatteryLevel());
    }

    /**
     * Build bitmap for a BatteryManager status and a level in percent
     */

    public Bitmap buildBitmap(final int chargingStatus, final int batteryLevel) {
        final Context context = mContext;

        final int left = 24;
        final int widgetBodyTop = 19;
        final int widgetBodyHeight = 9;

        final TextPaint largePaint = new TextPaint();
        largePaint.setColor(0xff000000);
        largePaint.setTextSize(FontCache.instance(context).Large.size);
        largePaint.setTypeface(FontCache.instance(context).Large.face);
        largePaint.setTextAlign(Paint.Align.CENTER);

        final TextPaint smallPaint = new TextPaint();
        smallPaint.setColor(0xff000000);
        smallPaint.setTextSize(FontCache.instance(context).Small.size);
        smallPaint.setTypeface(FontCache.instance(context).Small.face);
        smallPaint.setTextAlign(Paint.Align.CENTER);

        // Fixed 48x48 canvas; all coordinates below are pixels of this bitmap, and centered text
        // at x=24 sits in the middle.
        final Bitmap bm = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bm);

        // The background is drawn first so the fill bar and labels are painted on top of it.
        final Bitmap icon = Utils.getBitmap(context, "widget_1q_battery_bg.bmp");

        canvas.drawBitmap(icon, 0, 0, null);

        final Paint fillPaint = new Paint();
        fillPaint.setColor(0xff000000);
        final int barWidth = 22;
        final int barLeft = 12;
        // Integer division scales the level onto the 22-pixel bar: 50 gives 11, so the fill spans
        // x 12 to 23, and 100 spans 12 to 34. A negative level such as -1 gives 0 and an empty
        // rectangle.
        final int fillWidth = (barWidth * batteryLevel) / 100;
        final int right = barLeft + fillWidth;
        // The bar occupies rows 19 to 28, from top 19 plus height 9.
        canvas.drawRect(barLeft, widgetBodyTop, right, widgetBodyTop + widgetBodyHeight, fillPaint);

        canvas.save();
        // The status label has its baseline at y=13 in the small font; the level label below has
        // its baseline at y=44 in the large font.
        canvas.drawText(chargingStatusLabel(chargingStatus), left, 13f, smallPaint);
        canvas.restore();

        canvas.save();
        canvas.drawText(batteryLevelLabel(batteryLevel), left, 44f, largePaint);
        canvas.restore();

        canvas.save();
        return bm;
    }

    @Override
    public void updateAllInstances(boolean checkChanges) {
        LogUtils.LOGD(TAG, "Updating " + getName() + " widgets...");
        // Stores the flag in the field; the per-row updates below use the parameter.
        this.checkChanges = checkChanges;

        final Bitmap bm = buildBitmap();
        final ContentResolver resolver = mContext.getContentResolver();
        final String selection = "widget_id=?";
        // Filters on widget_id 2, the same value as mId, so every placed battery instance receives
        // the new bitmap.
        final String[] selectionArguments = new String[] { Integer.toString(2) };

        final Cursor cursor = MetaContract.InstantiatedWidgets.query(resolver, null, selection, selectionArguments);
        final EntityIterator iterator = MetaContract.InstantiatedWidgets.newEntityIterator(cursor);
        while (iterator.hasNext()) {
            final Entity entity = iterator.next();
            final String instanceId = entity.getEntityValues().getAsString("instance_id");
            // The same Bitmap object is passed for every row, so it must stay valid until the loop
            // finishes.
            MetaContract.InstantiatedWidgets.updateBitmap(resolver, instanceId, bm, checkChanges);
        }
        // The bitmap is recycled only after every updateBitmap call has been made and the cursor
        // is closed.
        cursor.close();
        if (bm != null)
            bm.recycle();
    }

    @Override
    public void updateInstance(long instanceId) {
        final Bitmap bm = buildBitmap();
        final ContentResolver resolver = mContext.getContentResolver();

        // WidgetUtils builds the selection and its arguments from this instance identifier and
        // widget id 2.
        final String selection = WidgetUtils.widgetInstanceSelection(false);
        final String[] selectionArguments = WidgetUtils.widgetInstanceSelectionArguments(instanceId,
                Integer.toString(2));
        final Cursor cursor = MetaContract.InstantiatedWidgets.query(resolver, null, selection, selectionArguments);
        final EntityIterator iterator = MetaContract.InstantiatedWidgets.newEntityIterator(cursor);
        while (iterator.hasNext()) {
            final Entity entity = iterator.next();
            // Wraps the row so that the instance_id column is read as the id. If that column is
            // null, unboxing in Long.toString throws NullPointerException.
            final BaseWidgetInstance inst = new BaseWidgetInstance(entity);
            final String sInstanceId = Long.toString(inst.getId());
            // Always passes true for the change check, whereas updateAllInstances passes its
            // caller's flag.
            MetaContract.InstantiatedWidgets.updateBitmap(resolver, sInstanceId, bm, true);
        }
        cursor.close();
        if (bm != null)
            bm.recycle();
    }

}
