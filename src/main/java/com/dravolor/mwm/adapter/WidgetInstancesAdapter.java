package com.dravolor.mwm.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dravolor.widget.Widget;

/**
 * The adapter for displaying the currently configured widget instances.
 */
public class WidgetInstancesAdapter extends ArrayAdapter<Widget.Instance> {

    /**
     * The list starts empty. Each row shows the instance's toString() in the given layout.
     */
    public WidgetInstancesAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

}
