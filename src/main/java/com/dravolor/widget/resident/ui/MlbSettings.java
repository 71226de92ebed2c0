/*
 * Lets the user pick one team for a widget from a single-choice list, built from team data that
 * the widget loads from its assets. onCreate fills the list, creates an empty MlbWidget.Settings
 * and then lets processIntent dispatch on the action. A new widget gets the first team as its
 * default, while an existing one has its stored settings loaded and the matching row checked. Row
 * clicks write the chosen abbreviation into mSettings. The save button either returns those
 * settings as the activity result or stores them, depending on the incoming action.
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
import com.dravolor.widget.resident.MlbWidget;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MlbSettings extends BaseSettingsListActivity {

	private static final String TAG = LogUtils.makeLogTag(MlbSettings.class);
	private MlbWidget.TeamInfoResponse mTeamInfoResponse;
	private String mTeamAbbr = "";
	protected ContentResolver mResolver;

	@Override
	protected void onRequestInstantiatedWidgetSettingUpdate() {
		// loadSettings must run first, because it replaces mSettings with the stored object that
		// the check-marking step reads.
		loadSettings();
		loadMlbSettingsAndChecked();
	}
	/**
	 * Searches the loaded teams for the stored abbreviation. If Results holds teams A, B and C and
	 * the setting is C, row 2 is checked and scrolled to. An abbreviation that is not found falls
	 * back to row 0. A null or empty abbreviation leaves the list unchecked.
	 */
	private void loadMlbSettingsAndChecked() {
		mTeamAbbr = ((MlbWidget.Settings) mSettings).teamAbbreviation;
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

	@Override
	protected void onRequestSettingsOnInstantiation() {
		LogUtils.LOGI(TAG, "onRequestSettingsOnInstantiation()");
		((MlbWidget.Settings) mSettings).teamAbbreviation = mTeamInfoResponse.Results.get(0).TeamAbbr;
		getListView().setItemChecked(0, true);
		getListView().setSelection(0);
	}

	@Override
	protected void onSettingsLoaded(Serializable settings) {
		MlbWidget.Settings mlbSettings = (MlbWidget.Settings) settings;
		mTeamAbbr = mlbSettings.teamAbbreviation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mlb_widget_settings);

		LogUtils.LOGI(TAG, "action: " + getIntent().getAction());
		// If the asset cannot be read, the error is only logged and the list stays empty.
		final List<String> teames = new ArrayList<String>();
		try {
			mTeamInfoResponse = MlbWidget.getInstance(getApplicationContext()).loadTeamInfoFromAssets();
			for (MlbWidget.TeamInfoResponse.TeamInfo teamInfo : mTeamInfoResponse.Results) {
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
		saveAndCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtils.LOGI(TAG, "Final selected team abbr is: " + ((MlbWidget.Settings) mSettings).teamAbbreviation);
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
		mSettings = new MlbWidget.Settings();
		// Process intent.
		processIntent();
	}

	/**
	 * The adapter rows were built from Results in the same order, so the clicked position indexes
	 * the matching team directly.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		((MlbWidget.Settings) mSettings).teamAbbreviation = mTeamInfoResponse.Results.get(position).TeamAbbr;
	}
}
