/*
 * Lets the user choose a pro football team for a widget from team data loaded synchronously from
 * the app's assets, and returns or saves the choice as widget settings. onCreate builds one "Name
 * (ABBR)" row per result in response order, so a list position is also an index into
 * mTeamInfoResponse.Results, which the click, default and restore methods rely on. The save button
 * hands mSettings back in the result intent for a new widget or saves it for an existing one, then
 * closes the screen.
 */
package com.dravolor.widget.resident.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.widget.resident.NflWidget;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NflSettings extends BaseSettingsListActivity {

    private static final String TAG = LogUtils.makeLogTag(NflSettings.class);
    protected ContentResolver mResolver;
    private NflWidget.TeamInfoResponse mTeamInfoResponse;
    // store initial settings from instantiated widget
    private String mTeamAbbr = "";

    @Override
    protected void onRequestInstantiatedWidgetSettingUpdate() {
        loadSettings();
        loadNFLSettingsAndChecked();
    }

    /**
     * Checks the row of the saved abbreviation, using its index in Results as the row position;
     * with no match row 0 is checked, and with a null or empty abbreviation nothing is.
     */
    private void loadNFLSettingsAndChecked() {
        mTeamAbbr = ((NflWidget.Settings) mSettings).teamAbbreviation;
        int checkedPos = 0;

        if (mTeamAbbr != null && mTeamAbbr.length() > 0 && mTeamInfoResponse.Results != null) {
            for (int i = 0; i < mTeamInfoResponse.Results.size(); i++) {
                if (mTeamAbbr.equals(mTeamInfoResponse.Results.get(i).TeamAbbr)) {
                    checkedPos = i;
                    break;
                }
            }
            getListView().setItemChecked(checkedPos, true);
            getListView().setSelection(checkedPos);
        }
    }

    /**
     * A new widget defaults to the first team in the asset data.
     */
    @Override
    protected void onRequestSettingsOnInstantiation() {
        LogUtils.LOGI(TAG, "onRequestSettingsOnInstantiation()");
        ((NflWidget.Settings) mSettings).teamAbbreviation = mTeamInfoResponse.Results.get(0).TeamAbbr;
        getListView().setItemChecked(0, true);
        getListView().setSelection(0);
    }

    @Override
    protected void onSettingsLoaded(Serializable settings) {
        NflWidget.Settings nflSetting = (NflWidget.Settings) settings;
        mTeamAbbr = nflSetting.teamAbbreviation;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfl_widget_settings);

        LogUtils.LOGI(TAG, "action: " + getIntent().getAction());

        // Load the team information from the assets
        List<String> teamNames = new ArrayList<String>();
        // If loading throws, the list stays empty and mTeamInfoResponse stays null.
        try {
            mTeamInfoResponse = NflWidget.getInstance(getApplicationContext())
                    .loadTeamInfoFromAssets();
            for (NflWidget.TeamInfoResponse.TeamInfo teamInfo : mTeamInfoResponse.Results) {
                teamNames.add(teamInfo.Name + " (" + teamInfo.TeamAbbr + ")");
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Failed to load team info: " + e);
        }

        String[] teamInfoArray = teamNames.toArray(new String[teamNames.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice,
                teamInfoArray);
        setListAdapter(adapter);

        final ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Save & close button
        ImageButton saveAndCloseButton = (ImageButton) findViewById(R.id.save_button);
        saveAndCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LogUtils.LOGI(TAG, "Final selected team abbr is: "
                        + ((NflWidget.Settings) mSettings).teamAbbreviation);

                if ("com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION".equals(getIntent()
                        .getAction())) {
                    Intent intent = new Intent(getIntent());
                    intent.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_SETTINGS", mSettings);
                    setResult(RESULT_OK, intent);
                }

                if ("com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE".equals(getIntent()
                        .getAction())) {
                    saveSettings();
                }

                finish();
            }

        });

        mResolver = getContentResolver();

        // Set before processIntent runs at the end of onCreate.
        mSettings = new NflWidget.Settings();

        processIntent();
    }

    /**
     * The position indexes Results directly, which holds because rows are neither filtered nor
     * reordered.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ((NflWidget.Settings) mSettings).teamAbbreviation = mTeamInfoResponse.Results.get(position).TeamAbbr;
    }
}
