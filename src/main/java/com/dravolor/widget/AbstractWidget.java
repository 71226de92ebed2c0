/*
 * Holds the metadata, default settings and icons of a widget and serves them through the Widget
 * getters. Values arrive either by copying another Widget through its getters or from the columns
 * of a content-provider Entity row. The Entity path keeps settings and icons as raw bytes, which
 * the getters turn into objects on demand. Default settings are deserialized once and then cached.
 * Each icon getter returns the stored Bitmap if one is set and otherwise decodes its byte array
 * again on every call through decodeBitmap.
 */
package com.dravolor.widget;

import android.content.ContentValues;
import android.content.Entity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dravolor.util.Serializer;
import com.dravolor.util.Utils;

import java.io.Serializable;

/**
 * Base concrete implementation for {@link Widget}.
 */
public abstract class AbstractWidget implements Widget {
    
    /**
     * Widget identifier, read from the widget_id column in the Entity path; subclasses may
     * overwrite it after the parent constructor has run.
     */
    protected Long mId;
    
    protected Integer mOwnerUid;
    
    protected String mName;
    
    protected String mDatasourceName;
    
    protected String mDescription;
    
    protected Integer mSupportedLayouts;
    
    protected Boolean mIsSupported;
    
    protected Boolean mIsConfigurable;
    
    protected Boolean mConfigureOnInstantiation;
    
    protected Long mDefaultUpdateInterval;
    
    /**
     * Serialized default settings as stored in the default_settings column; only the Entity
     * constructor sets this, and defaultSettings turns it into mDefaultSettings lazily.
     */
    protected byte[] mDefaultSettingsBytes;
    
    protected byte[] mIconBytes;
    
    protected byte[] mSelectionIcon1QBytes;
    
    protected byte[] mSelectionIcon2QHBytes;
    
    protected byte[] mSelectionIcon2QVBytes;
    
    protected byte[] mSelectionIcon4QBytes;
    
    protected Serializable mDefaultSettings;
    
    /**
     * Decoded icons take precedence over the matching byte arrays in decodeBitmap; the copy
     * constructor or subclasses fill them, the Entity constructor never does.
     */
    protected Bitmap mIcon;
    
    protected Bitmap mSelectionIcon1Q;
    
    protected Bitmap mSelectionIcon2QH;
    
    protected Bitmap mSelectionIcon2QV;
    
    protected Bitmap mSelectionIcon4Q;
    
    /**
     * Leaves every field null; isConfigurable and configureOnInstantiation then report false,
     * while the other getters return null.
     */
    protected AbstractWidget() {
    }
    
    /**
     * Reuses data of specified {@code widget}.
     */
    
    public AbstractWidget(Widget widget) {
        // Copies through the getters, so a source built from an Entity has its default settings
        // deserialized and its icons decoded here; the byte-array fields of the copy stay null.
        mId = widget.getId();
        
        mOwnerUid = widget.getOwnerUid();
        
        mName = widget.getName();
        mDatasourceName = widget.getDatasourceName();
        mDescription = widget.getDescription();
        
        mIsSupported = widget.isSupported();
        mSupportedLayouts = widget.getSupportedLayouts();
        mIsConfigurable = widget.isConfigurable();
        mConfigureOnInstantiation = widget.configureOnInstantiation();
        
        mDefaultUpdateInterval = widget.defaultUpdateInterval();
        mDefaultSettings = widget.defaultSettings();
        
        mIcon = widget.getIcon();
        mSelectionIcon1Q = widget.getSelectionIcon1Q();
        mSelectionIcon2QH = widget.getSelectionIcon2QH();
        mSelectionIcon2QV = widget.getSelectionIcon2QV();
        mSelectionIcon4Q = widget.getSelectionIcon4Q();
    }
    
    /**
     * Applies specified {@code entity}.
     */
    
    public AbstractWidget(Entity entity) {
        final ContentValues v = entity.getEntityValues();
        
        // ContentValues.getAsLong and getAsInteger yield null for an absent column or one that
        // can't be converted, so any of these fields may end up null.
        mId = v.getAsLong("widget_id");
        
        mOwnerUid = v.getAsInteger("owner_uid");
        
        mName = v.getAsString("name");
        mDatasourceName = v.getAsString("datasource_name");
        mDescription = v.getAsString("description");
        
        mSupportedLayouts = v.getAsInteger("supported_layouts");
        // Flags are stored as integers: a missing column or 0 gives false, and any other value
        // gives true, e.g. 1 or -1.
        Integer ivalue = v.getAsInteger("is_supported");
        mIsSupported = (ivalue != null) && (ivalue != 0);
        ivalue = v.getAsInteger("is_configurable");
        mIsConfigurable = (ivalue != null) && (ivalue != 0);
        ivalue = v.getAsInteger("configure_on_instantiation");
        mConfigureOnInstantiation = (ivalue != null) && (ivalue != 0);
        
        mDefaultUpdateInterval = v.getAsLong("default_update_interval");
        // Settings and icons stay as bytes here; only the getters turn them into objects.
        mDefaultSettingsBytes = v.getAsByteArray("default_settings");
        
        mIconBytes = v.getAsByteArray("icon");
        
        mSelectionIcon1QBytes = v.getAsByteArray("selection_icon_1q");
        mSelectionIcon2QHBytes = v.getAsByteArray("selection_icon_2qh");
        mSelectionIcon2QVBytes = v.getAsByteArray("selection_icon_2qv");
        mSelectionIcon4QBytes = v.getAsByteArray("selection_icon_4q");
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Long getId() {
        return mId;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Integer getOwnerUid() {
        return mOwnerUid;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public String getName() {
        return mName;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public String getDatasourceName() {
        return mDatasourceName;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public String getDescription() {
        return mDescription;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Boolean isSupported() {
        return mIsSupported;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Integer getSupportedLayouts() {
        return mSupportedLayouts;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Boolean isConfigurable() {
        // A null flag, as left by the no-argument constructor, is reported as false rather than
        // null.
        return mIsConfigurable != null ? mIsConfigurable : false;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Boolean configureOnInstantiation() {
        return mConfigureOnInstantiation != null ? mConfigureOnInstantiation : false;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Long defaultUpdateInterval() {
        return mDefaultUpdateInterval;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Serializable defaultSettings() {
        // Deserializes at most once while the result is non-null; after that the cached object is
        // returned. If deserialization yields null, the bytes are read again on the next call.
        if ((mDefaultSettings == null) && (mDefaultSettingsBytes != null)) {
            mDefaultSettings = Serializer.deserialize(mDefaultSettingsBytes);
        }
        
        return mDefaultSettings;
    }
    
    /**
     * Decodes specified {@code bytes} if necessary.
     */
    
    protected static Bitmap decodeBitmap(byte[] bytes, Bitmap bmp) {
        // Two-pass decode: the first pass with inJustDecodeBounds only fills outWidth and
        // outHeight and returns no bitmap, so bmp stays null and the second branch runs.
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        if ((bmp == null) && (bytes != null)) {
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        }
        // Also reached when both arguments are null; the sample size is still computed, but
        // nothing is decoded and null is returned.
        if (bmp == null) {
            final int height = opts.outHeight;
            final int width = opts.outWidth;
            // Utils.resizeBitmap picks the sample size from the measured dimensions, and the full
            // decode then runs with inJustDecodeBounds cleared.
            opts.inSampleSize = Utils.resizeBitmap(opts, width, height);
            opts.inJustDecodeBounds = false;
            if (bytes != null) {
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            }
        }
        
        // The decoded result is not stored in any field, so a widget that has only bytes yields a
        // fresh Bitmap on each call.
        return bmp;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Bitmap getIcon() {
        return decodeBitmap(mIconBytes, mIcon);
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Bitmap getSelectionIcon1Q() {
        return decodeBitmap(mSelectionIcon1QBytes, mSelectionIcon1Q);
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Bitmap getSelectionIcon2QH() {
        return decodeBitmap(mSelectionIcon2QHBytes, mSelectionIcon2QH);
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Bitmap getSelectionIcon2QV() {
        return decodeBitmap(mSelectionIcon2QVBytes, mSelectionIcon2QV);
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public Bitmap getSelectionIcon4Q() {
        return decodeBitmap(mSelectionIcon4QBytes, mSelectionIcon4Q);
    }
}
