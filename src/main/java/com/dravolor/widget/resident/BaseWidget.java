/*
 * Base for the built-in widgets: it marks every widget as supported and supplies empty update
 * hooks that concrete widgets override.
 */
package com.dravolor.widget.resident;

import android.content.Context;
import android.content.Entity;

import com.dravolor.widget.AbstractWidget;

/**
 * Simplistic widget for build-in data sources.
 */

public class BaseWidget extends AbstractWidget {

    protected Context mContext;

    /**
     * Applies specified {@code entity}.
     */

    public BaseWidget(Entity entity) {
        super(entity);
        // Forces supported regardless of the is_supported column read by the parent.
        mIsSupported = true;
    }

    /**
     * Invoked internally.
     */

    protected BaseWidget(Context context) {
        mContext = context;
        // The owner is the running process's own UID. Only this constructor sets mContext, so it
        // is null for widgets built from an Entity.
        mOwnerUid = android.os.Process.myUid();

        mIsSupported = true;
    }

    /**
     * stub
     */

    public void updateAllInstances(boolean forceUpdate) {
    };

    /**
     * stub
     */

    public void updateInstance(long instanceId) {
    };

    /**
     * stub
     */

    public void hasPushUpdateForInstance(long instanceId, String datasourceId, String value) {
    };

}
