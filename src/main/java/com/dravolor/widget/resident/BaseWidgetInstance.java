package com.dravolor.widget.resident;

import android.content.Entity;

import com.dravolor.widget.AbstractWidgetInstance;
import com.dravolor.widget.Widget;

/**
 * Simplistic widget instance for build-in data sources.
 */

public class BaseWidgetInstance extends AbstractWidgetInstance {

    /**
     * Applies specified {@code entity}.
     */

    public BaseWidgetInstance(Entity entity) {
        super(entity);
    }

    /**
     * Instantiates new widget for specified {@code widget}.
     */

    public BaseWidgetInstance(Widget widget, int page, int position, int layout) {
        super(widget);

        // mId still holds the widget's id copied by super(widget). Only the Entity constructor
        // gives mId an instance id.
        mWidgetId = widget.getId();

        mPage = Integer.valueOf(page);
        mPosition = Integer.valueOf(position);
        mLayout = layout;
    }
}
