/*
 * Binds widget rows from a cursor laid out by WidgetsQuery, showing the widget name, its data
 * source name and four layout indicators. The supported_layouts column is a bit set. bindView
 * tests each bit in turn and makes the matching indicator visible or invisible.
 */
package com.dravolor.mwm.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;

public class WidgetsAdapter extends CursorAdapter {

    private static final String TAG = LogUtils.makeLogTag(WidgetsAdapter.class);

    public interface WidgetsQuery {
        /**
         * The trailing comments give each column's index, and they must stay in step with the
         * constants below.
         */
        String[] PROJECTION = {
                "_id",                  /* 0 */
                "widget_id",            /* 1 */
                "name",                 /* 2 */
                "owner_uid",            /* 3 */
                "supported_layouts",    /* 4 */
                "datasource_name",      /* 5 */
        };

        int _ID = 0;
        int ID = 1;
        int NAME = 2;
        int WIELDING_APP_UID = 3;
        int SUPPORTED_LAYOUTS = 4;
        int DATASOURCE_NAME = 5;
    }

    public WidgetsAdapter(Context context) {
        // Starts with a null cursor and automatic requery off; rows appear once a cursor is
        // supplied.
        super(context, null, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return LayoutInflater.from(context).inflate(R.layout.widget_list_item, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(R.id.widget_name);
        textView.setText(cursor.getString(WidgetsQuery.NAME));

        TextView appNameTextView = (TextView) view.findViewById(R.id.wielding_app_name);
        // This second text line shows the data source name column.
        appNameTextView.setText(cursor.getString(WidgetsQuery.DATASOURCE_NAME));

        // Bit flags: 1 = 1Q, 2 = 2QH, 4 = 2QV, 8 = 4Q
        int supportedLayouts = cursor.getInt(WidgetsQuery.SUPPORTED_LAYOUTS);

        // Each bit sets both states because rows are recycled. For example, a value of 5 (1|4)
        // shows 1Q and 2QV and hides 2QH and 4Q. INVISIBLE keeps each slot's space, so indicators
        // stay aligned from row to row.
        if ((supportedLayouts & 1) == 0){
            view.findViewById(R.id.layout_1q).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.layout_1q).setVisibility(View.VISIBLE);
        }

        if ((supportedLayouts & 2) == 0){
            view.findViewById(R.id.layout_2qh).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.layout_2qh).setVisibility(View.VISIBLE);
        }

        if ((supportedLayouts & 4) == 0){
            view.findViewById(R.id.layout_2qv).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.layout_2qv).setVisibility(View.VISIBLE);
        }

        if ((supportedLayouts & 8) == 0){
            view.findViewById(R.id.layout_4q).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.layout_4q).setVisibility(View.VISIBLE);
        }
    }
}
