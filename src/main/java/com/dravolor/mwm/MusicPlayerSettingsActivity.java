/*
 * Shows the installed apps that the application controller classifies as type MUSIC and lets the
 * user choose one as the default music player. onCreate sets the action bar title on API 11 and
 * later, inflates the layout, gets the controller and calls initUI to connect the adapter and
 * click listener. onResume calls updateUI to reload the list each time the screen returns. A click
 * stores the chosen package as the MUSIC default, and the adapter asks the checker which row to
 * show as checked.
 */
package com.dravolor.mwm;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravolor.controller.ApplicationController;
import com.dravolor.controller.impl.ApplicationControllerImpl;
import com.dravolor.mwm.adapter.ApplicationFilterListAdapter;
import com.dravolor.util.LogUtils;

import java.util.List;

/**
 * Activity that shows a configuration UI for choosing the default
 * music player.
 */
public class MusicPlayerSettingsActivity extends Activity {
    private static final String TAG = LogUtils.makeLogTag(MusicPlayerSettingsActivity.class);

    private ListView mListView;
    private TextView mNoMusicAppsTextView;
    private ApplicationFilterListAdapter mListAdapter;

    private ApplicationController mApplicationController;

    /**
     * A row is checked when its package name equals the current MUSIC default, ignoring case; with
     * no default set, no row is checked.
     */
    private ApplicationFilterListAdapter.ApplicationCheckboxEnabledChecker mApplicationCheckboxEnabledChecker = new ApplicationFilterListAdapter.ApplicationCheckboxEnabledChecker() {
        @Override
        public boolean shouldBeChecked(final PackageInfo applicationInfo) {
            final PackageInfo packageInfo =  mApplicationController.getDefaultApplicationForType("MUSIC");
            if (packageInfo == null){
                return false;
            }else{
                return applicationInfo.packageName.equalsIgnoreCase(packageInfo.packageName);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // Header views count toward position, so they are subtracted to get the adapter index.
            final PackageInfo packageInfo = mListAdapter.getItem(position - mListView.getHeaderViewsCount());
            mApplicationController.setApplicationAsDefaultForType("MUSIC", packageInfo);
            // Redrawing makes the checker run again for each visible row, so the check mark moves
            // to the new default.
            mListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= 11) {
            if (getActionBar() != null) {
                // With DISPLAY_USE_LOGO as the mask and 0 as the value, only that option is turned
                // off.
                getActionBar().setDisplayOptions(0,
                        ActionBar.DISPLAY_USE_LOGO);
            }
            setTitleToActionBar(getString(R.string.activity_label_musicsettings));
        }
        setContentView(R.layout.activity_list);
        mApplicationController = ApplicationControllerImpl.getInstance(getApplicationContext());
        initUI(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up music apps installed or removed while the screen was in the
        // background.
        updateUI();
    }

    @Override
    public void finish() {
        super.finish();
    }

    protected void initUI(Bundle savedInstanceState) {
        mListView = (ListView) findViewById(R.id.activity_list_list);
        mNoMusicAppsTextView = (TextView) findViewById(R.id.activity_list_noitems_text);
        mListAdapter = new ApplicationFilterListAdapter(this, mApplicationCheckboxEnabledChecker);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // The empty-state text is set once; updateUI only switches which view is visible.
        mNoMusicAppsTextView.setText(R.string.preference_music_preferences_no_apps_found);
    }

    private void updateUI() {
        List<PackageInfo> applicationList = mApplicationController.getApplicationsFilteredByType("MUSIC");
        mListAdapter.setApplicationList(applicationList);

        // Exactly one of the list and the empty message is visible after each update.
        if (applicationList.isEmpty()){
            mListView.setVisibility(View.GONE);
            mNoMusicAppsTextView.setVisibility(View.VISIBLE);
        }else{
            mListView.setVisibility(View.VISIBLE);
            mNoMusicAppsTextView.setVisibility(View.GONE);
        }
    }

    @TargetApi(11)
    protected final void setTitleToActionBar(final String title) {
        final ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
