package com.dravolor.widget.resident;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.dravolor.core.MetaContract;
import com.dravolor.mwm.R;
import com.dravolor.util.FontCache;
import com.dravolor.util.GmailUtils;
import com.dravolor.util.Utils;

import java.io.Serializable;

/**
 * Unread conversations in the inbox of a Google account, as the Gmail app counts them. The
 * settings of an instance are the account's name, chosen when the widget is added.
 */
public class GmailWidget extends BaseWidget {

    private static GmailWidget sInstance;

    public static BaseWidget getInstances(Context context) {
        if (sInstance == null) {
            sInstance = new GmailWidget(context);
        }
        return sInstance;
    }

    protected GmailWidget(Context context) {
        super(context);
        mId = 7L;
        mSupportedLayouts = O_LAYOUT_1Q;
        mName = mContext.getString(R.string.gmail_widget_name);
        mDatasourceName = mContext.getString(R.string.widget_category_dravolor);
        mDescription = mContext.getString(R.string.gmail_widget_desc);
        mConfigureOnInstantiation = true;
        mDefaultUpdateInterval = 1800000L;
    }

    /**
     * A 48x48 tile: "Gmail", the unread count ("?" when Gmail can't tell) and the account.
     */
    public Bitmap buildBitmap(String account) {
        final Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        final TextPaint small = new TextPaint();
        small.setColor(Color.BLACK);
        small.setTextSize(FontCache.instance(mContext).Small.size);
        small.setTypeface(FontCache.instance(mContext).Small.face);
        small.setTextAlign(Paint.Align.CENTER);

        final TextPaint large = new TextPaint(small);
        large.setTextSize(FontCache.instance(mContext).Large.size);
        large.setTypeface(FontCache.instance(mContext).Large.face);

        final int count = account == null ? -1 : GmailUtils.getInstance(mContext).getUnreadCount(account);
        Utils.drawText(canvas, "Gmail", 24, 10, small);
        Utils.drawText(canvas, count < 0 ? "?" : String.valueOf(count), 24, 31, large);
        if (account != null) {
            final CharSequence name = TextUtils.ellipsize(account.split("@")[0], small, 46,
                    TextUtils.TruncateAt.END);
            Utils.drawText(canvas, name.toString(), 24, 44, small);
        }
        return bitmap;
    }

    private void update(long instanceId, boolean checkChanges) {
        final ContentResolver resolver = mContext.getContentResolver();
        final Serializable settings = MetaContract.InstantiatedWidgets.loadSettings(resolver, instanceId);
        MetaContract.InstantiatedWidgets.updateBitmap(resolver, instanceId,
                buildBitmap((String) settings), checkChanges);
    }

    @Override
    public void updateAllInstances(boolean checkChanges) {
        final Cursor cursor = MetaContract.Widgets.queryInstantiated(mContext.getContentResolver(),
                mId, new String[] {"instance_id"});
        while (cursor.moveToNext()) {
            update(cursor.getLong(0), checkChanges);
        }
        cursor.close();
    }

    @Override
    public void updateInstance(long instanceId) {
        update(instanceId, true);
    }
}
