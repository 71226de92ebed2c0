/*
 * Registers the clock as built-in widget 1 with its name, description, icon and supported layouts,
 * without rendering any instance bitmaps itself. Both update hooks are overridden as empty, so
 * calls to them do nothing.
 */
package com.dravolor.widget.resident;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;

import java.io.Serializable;

/**
 * Clock widget.
 */

public class ClockWidget extends BaseWidget {

    private static final String TAG = LogUtils.makeLogTag(ClockWidget.class);

    private static ClockWidget sInstance;

    /**
     * Serializable settings object that holds the chosen face, one of the CLOCK_FACE_ values.
     */
    public static final class Settings implements Serializable {
        public int clockFaceId;
    }

    public static final int CLOCK_FACE_LOGO = 2;

    public static final int CLOCK_FACE_BIG_CLOCK = 3;

    public static final int CLOCK_FACE_FISH = 4;

    public static final int CLOCK_FACE_HANZI = 5;

    public static final int CLOCK_FACE_CITY = 6;

    public static final int CLOCK_FACE_MODERN = 7;

    /**
     * Synchronized, so concurrent first calls create only one object; the first caller's context
     * is the one kept.
     */
    public static synchronized ClockWidget getInstance(Context context) {
        ClockWidget widget;
        if (sInstance == null) {
            widget = sInstance = new ClockWidget(context);
        } else {
            widget = sInstance;
        }
        return widget;
    }

    private ClockWidget(Context context) {
        super(context);

        mId = 1L;

        // The mask is 0x01|0x02|0x08 = 0x0B, so 2QV is the only layout not offered.
        mSupportedLayouts = O_LAYOUT_1Q | O_LAYOUT_2QH | O_LAYOUT_4Q;
        mName = mContext.getString(R.string.clock_widget_name);
        mDatasourceName = mContext.getString(R.string.widget_category_dravolor);
        mDescription = mContext.getString(R.string.clock_widget_desc);

        // mIsConfigurable is never set, so isConfigurable reports false through the null fallback.
        mConfigureOnInstantiation = false;

        mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.widget_icon_clock);
    }

    @Override
    public void updateAllInstances(boolean checkChanges) {
        // Intentionally empty
    }

    @Override
    public void updateInstance(long instanceId) {
        // Intentionally empty
    }
}
