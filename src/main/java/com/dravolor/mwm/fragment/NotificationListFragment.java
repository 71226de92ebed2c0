/*
 * Shows the supported notification rows from the content provider in a list and, on API 18 or
 * later, adds a footer that opens the notification access screen. A CursorLoader with id 0 runs
 * the query, and its cursor is handed to a NotificationAdapter through onLoadFinished and taken
 * back in onLoaderReset. onResume destroys and recreates that loader, so the query is built and
 * run again each time the fragment comes back to the foreground.
 */
package com.dravolor.mwm.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;

import com.dravolor.core.MetaContract;
import com.dravolor.mwm.MetaFilterActivity;
import com.dravolor.mwm.R;
import com.dravolor.mwm.adapter.NotificationAdapter;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.makeLogTag;

public class NotificationListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = makeLogTag(NotificationListFragment.class);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The footer exists only on API 18 or later; on older devices the list has no way to open
        // the access screen.
        if (android.os.Build.VERSION.SDK_INT >= 18) {

            // notification access button
            final Context mContext = getActivity();
            assert mContext != null;
            final View footer = ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.notifcation_footer, null, true);
            // Added before setListAdapter below, because on older platform versions a ListView
            // throws if a footer is added after its adapter is set.
            getListView().addFooterView(footer);

            assert footer != null;
            // The whole footer row is the click target, not a button inside it.
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    configureNotificationAccess(mContext);
                }
            });
        }

        NotificationAdapter adapter = new NotificationAdapter(getActivity());
        setListAdapter(adapter);
        // Uses the same id 0 that onResume destroys and recreates.
        getLoaderManager().initLoader(0, null, this);
        setListShown(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader alone would hand back the existing loader and its cached cursor, so
        // destroying it first forces a fresh query. On first start both this and onActivityCreated
        // run, so the first loader is replaced at once.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Placeholders are bound in order: "1" for is_supported, and on API 21 or later "5" for
        // notification_id, giving "is_supported=? AND notification_id!=?" with {"1", "5"}.
        String selection = "is_supported=?";
        String[] selectionArgs = new String[]{Integer.toString(1)};
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Exclude notification id 5 on Android 5.0 and later
            selection += " AND notification_id!=?";
            // The array is rebuilt because the number of arguments must match the number of ?
            // placeholders.
            selectionArgs = new String[]{Integer.toString(1), Integer.toString(5)};
        }

        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                MetaContract.Notifications.CONTENT_URI,
                NotificationAdapter.Query.PROJECTION,
                selection,
                selectionArgs,
                null);
        return cursorLoader;
    }

    /**
     * swapCursor does not close the old cursor; the loader owns and closes the cursors it
     * delivers.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        ((CursorAdapter) getListAdapter()).swapCursor(cursor);
    }

    /**
     * Drops the adapter's reference before the loader closes the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        ((CursorAdapter) getListAdapter()).swapCursor(null);
    }

    private void configureNotificationAccess(Context context) {
        LOGD(TAG, "Start notification access configuration page... configureNotificationAccess()");

        Intent intent = new Intent(context, MetaFilterActivity.class);
        startActivity(intent);
    }
}
