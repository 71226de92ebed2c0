/*
 * Lists every widget row from the content provider with fast scrolling enabled. A CursorLoader
 * with id 0 runs the query and hands its cursor to a WidgetsAdapter in onLoadFinished, then takes
 * it back in onLoaderReset. Tapping a row has no effect.
 */
package com.dravolor.mwm.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.dravolor.core.MetaContract;
import com.dravolor.mwm.adapter.WidgetsAdapter;

import static com.dravolor.util.LogUtils.LOGV;
import static com.dravolor.util.LogUtils.makeLogTag;

public class WidgetListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = makeLogTag("WidgetList");

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor and gets one only in onLoadFinished.
        setListAdapter(new WidgetsAdapter((getActivity())));
        getLoaderManager().initLoader(0, null, this);
        // The list is shown at once, so it appears empty until the first load finishes.
        setListShown(true);
        getListView().setFastScrollEnabled(true);
    }

    /**
     * Item clicks have no effect.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        LOGV(TAG, "onCreateLoader(" + i + ", " + bundle + ")");
        // Null selection, arguments and sort order: every row, in the provider's default order.
        return new CursorLoader(getActivity(),
                MetaContract.Widgets.CONTENT_URI,
                WidgetsAdapter.WidgetsQuery.PROJECTION,
                null,
                null,
                null);
    }

    /**
     * swapCursor leaves the old cursor open; the loader closes the cursors it owns.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        LOGV(TAG, "onLoadFinished()");
        ((CursorAdapter) getListAdapter()).swapCursor(cursor);
    }

    /**
     * Clears the adapter before the loader closes its cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        LOGV(TAG, "onLoaderReset()");
        ((CursorAdapter) getListAdapter()).swapCursor(null);
    }
}
