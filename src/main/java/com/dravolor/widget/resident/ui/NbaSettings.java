/*
 * Shows a single-choice list of teams read through NbaWidget from its assets and records the
 * chosen team's abbreviation in an NbaWidget.Settings held in mSettings. onCreate builds the list
 * and a fresh settings object, then processIntent picks the path. On instantiation, row 0 becomes
 * the default. On an update request, stored settings are loaded and their team is checked.
 * Clicking a row changes the abbreviation. Saving hands the settings back to the caller or writes
 * them to the database, according to the action.
 */
package com.dravolor.widget.resident.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.widget.resident.NbaWidget;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NbaSettings extends BaseSettingsListActivity {

    private static final String TAG = LogUtils.makeLogTag(NbaSettings.class);
    private NbaWidget.TeamInfoResponse mTeamInfoResponse;
    private String mTeamAbbr = "";
    /**
     * This declaration hides the base class field of the same name, so the assignment in onCreate
     * sets this field only. loadSettings and saveSettings fetch their own resolver.
     */
    protected ContentResolver mResolver;

    @Override
    protected void onRequestInstantiatedWidgetSettingUpdate() {
        loadSettings();
        loadNbaSettingsAndChecked();
    }

    /**
     * Finds the row whose abbreviation equals the stored one and checks it. For example, a stored
     * abbreviation matching Results.get(4) checks row 4. No match checks row 0, and a null or
     * empty abbreviation checks nothing.
     */
    private void loadNbaSettingsAndChecked() {
        mTeamAbbr = ((NbaWidget.Settings) mSettings).teamAbbreviation;
        if (mTeamAbbr != null && mTeamAbbr.length() > 0) {
            if (mTeamInfoResponse.Results != null) {
                int checkedIdx = 0;
                for (int i = 0; i < mTeamInfoResponse.Results.size(); i++) {
                    if (mTeamAbbr.equals(mTeamInfoResponse.Results.get(i).TeamAbbr)) {
                        checkedIdx = i;
                        break;
                    }
                }
                getListView().setItemChecked(checkedIdx, true);
                getListView().setSelection(checkedIdx);
            }
        }
    }

    /**
     * Relies on onCreate having already created mSettings and filled the list, since it writes the
     * first team's abbreviation and checks row 0.
     */
    @Override
    protected void onRequestSettingsOnInstantiation() {
        LogUtils.LOGI(TAG, "onRequestSettingsOnInstantiation()");
        ((NbaWidget.Settings) mSettings).teamAbbreviation = mTeamInfoResponse.Results.get(0).TeamAbbr;
        getListView().setItemChecked(0, true);
        getListView().setSelection(0);
    }

    @Override
    protected void onSettingsLoaded(Serializable settings) {
        NbaWidget.Settings nbaSettings = (NbaWidget.Settings) settings;
        mTeamAbbr = nbaSettings.teamAbbreviation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nba_widget_settings);

        LogUtils.LOGI(TAG, "action: " + getIntent().getAction());
        final List<String> teames = new ArrayList<String>();
        // A read failure is only logged, which leaves the adapter with no rows.
        try {
            mTeamInfoResponse = NbaWidget.getInstance(getApplicationContext()).loadTeamInfoFromAssets();
            for (NbaWidget.TeamInfoResponse.TeamInfo teamInfo : mTeamInfoResponse.Results) {
                teames.add(teamInfo.Name + " ( " + teamInfo.TeamAbbr + " )");
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Failed to load team info: " + e);
        }

        String[] array = teames.toArray(new String[teames.size()]);
        ListAdapter adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, array);
        setListAdapter(adapter);
        ListView lv = getListView();
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ImageButton saveAndCloseButton = (ImageButton) findViewById(R.id.save_button);
        // The launching intent's action decides the outcome. On instantiation, the settings travel
        // back inside a copy of that intent as the result. On an update, they are written to the
        // database. Either way, the screen then closes.
        saveAndCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.LOGI(TAG, "Final selected team abbr is: " + ((NbaWidget.Settings) mSettings).teamAbbreviation);
                // If it's the first time instantiation, return setting when this
                // activity
                // finishes. Otherwise, save settings and close when this
                // activity finishes.
                if ("com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION".equals(getIntent().getAction())) {
                    Intent data = new Intent(getIntent());
                    data.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_SETTINGS", mSettings);
                    setResult(RESULT_OK, data);
                }

                if ("com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE".equals(getIntent().getAction())) {
                    saveSettings();
                }

                finish();
            }
        });

        // resolver
        mResolver = getContentResolver();
        // initiate settings
        mSettings = new NbaWidget.Settings();
        // Process intent.
        processIntent();
    }

    /**
     * The position maps straight onto Results, because the labels were added in that order.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ((NbaWidget.Settings) mSettings).teamAbbreviation = mTeamInfoResponse.Results.get(position).TeamAbbr;
    }
}
