/*
 * Extends the widget record with the placement, settings, update schedule and rendered bitmap of
 * one placed widget instance. Built from an Entity, it reads the widget columns through the parent
 * and then the instance columns from the same row. Built from a Widget, it starts with the
 * widget's data only, and the instance fields stay null for a subclass to fill.
 */
package com.dravolor.widget;

import android.content.ContentValues;
import android.content.Entity;
import android.graphics.Bitmap;

import com.dravolor.util.Serializer;

import java.io.Serializable;

/**
 * Base concrete implementation for {@link Widget.Instance}.
 */

public class AbstractWidgetInstance extends AbstractWidget implements Widget.Instance {

    protected Long mWidgetId;

    protected Integer mPage;

    protected Integer mPosition;

    protected Integer mLayout;

    protected Boolean mIsInverted;

    protected byte[] mSettings;

    protected Long mUpdateInterval;

    protected Long mLastUpdate;

    protected Long mNextUpdate;

    protected Bitmap mBitmap;

    protected byte[] mBitmapBytes;

    /**
     * Reuses data from specified {@code widget}.
     */

    public AbstractWidgetInstance(Widget widget) {
        // mId keeps the widget's identifier here, and mWidgetId stays null until a subclass sets
        // it.
        super(widget);
    }

    /**
     * Applies specified {@code entity}.
     */

    public AbstractWidgetInstance(Entity entity) {
        super(entity);

        final ContentValues v = entity.getEntityValues();

        // Replaces the widget_id that the parent constructor put in mId, so getId returns the
        // instance identifier while mWidgetId keeps the widget's.
        mId = v.getAsLong("instance_id");

        mWidgetId = v.getAsLong("widget_id");

        mPage = v.getAsInteger("page");
        mPosition = v.getAsInteger("position");
        mLayout = v.getAsInteger("layout");

        // A missing column or 0 means normal colors; any other value means inverted.
        final Integer ivalue = v.getAsInteger("is_color_inverted");
        mIsInverted = (ivalue != null) && (ivalue != 0);

        mSettings = v.getAsByteArray("settings");

        mUpdateInterval = v.getAsLong("update_interval");
        mLastUpdate = v.getAsLong("last_update");
        mNextUpdate = v.getAsLong("next_update");

        mBitmapBytes = v.getAsByteArray("bitmap");
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Long getWidgetId() {
        return mWidgetId;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Integer getPage() {
        return mPage;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Integer getPosition() {
        return mPosition;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Integer getLayout() {
        return mLayout;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Boolean isInverted() {
        return mIsInverted;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Serializable getSettings() {
        // Deserializes the stored bytes on every call; unlike defaultSettings, no result is
        // cached.
        return Serializer.deserialize(mSettings);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Long updateInterval() {
        return mUpdateInterval;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Long getLastUpdate() {
        return mLastUpdate;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Long getNextUpdate() {
        return mNextUpdate;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Bitmap getBitmap() {
        // Neither constructor here sets mBitmap, so unless a subclass does, the bitmap is decoded
        // from the bitmap column bytes on each call.
        return decodeBitmap(mBitmapBytes, mBitmap);
    }

    @Override
    public String toString() {

        // When built from an Entity, mId here is the instance identifier; null fields print as
        // "null".
        String s = "Id/WidgetId/ownerId/name/desc/datasource_name: " + mId + "/" + mWidgetId + "/" + mOwnerUid
                + "/" + mName + "/" + mDescription + "/" + mDatasourceName;

        return s;
    }

}
