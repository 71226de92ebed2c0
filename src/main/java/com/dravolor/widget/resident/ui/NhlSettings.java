/*
 * Lets the user pick a hockey team for the widget from a list fetched as JSON over HTTP, then
 * returns or saves the choice. onCreate hides the list and starts a polling thread. Every 2
 * seconds it posts getTeamList to the main-thread handler, which starts fetchTeamList on its own
 * thread, until the static mTeamInfoResponse is set or the activity is finishing. The UI thread
 * then builds teamInfoList through populateListView, attaches a filterable single-choice adapter,
 * shows the list and calls processIntent. Row clicks write the team abbreviation into mSettings,
 * and the OK button passes mSettings back or saves it, depending on the intent action.
 */
package com.dravolor.widget.resident.ui;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGI;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.widget.resident.NhlWidget;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class NhlSettings extends BaseSettingsListActivity {

	private static final String TAG = LogUtils.makeLogTag(NhlSettings.class);
	/**
	 * Static, so it outlives this activity instance. fetchTeamList sets it only for a response
	 * with Code 0 and non-null Results, and the OK button clears it.
	 */
	private static NhlWidget.TeamInfoResponse mTeamInfoResponse;

	private static final String sTeamInfoUrl = "https://sports-feed.example/api/v1/NHL/NHL_teaminfo";
	private static final String sListName = "Name";
	private static final String sListTeamAbbr = "TeamAbbr";
	private static final String sListTeamID = "TeamID";

	EditText inputSearch;

	/**
	 * Each row maps "Name" to "name ( abbreviation )" and "TeamID" to the abbreviation. The list
	 * is static and is rebuilt by populateListView.
	 */
	static final ArrayList<HashMap<String, Object>> teamInfoList = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> unavailableTeams = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> availableTeams = new ArrayList<HashMap<String, Object>>();
	
	@Override
	protected void onRequestInstantiatedWidgetSettingUpdate()
	{
		// loadSettingsAndChecked reads teamID from mSettings, so the stored settings are loaded
		// before it runs.
		loadSettings();
		loadSettingsAndChecked();
	}

	/**
	 * Checks and scrolls to the row whose TeamID equals the stored team. If no row matches, index
	 * stays 0, so the first team is checked.
	 */
	private void loadSettingsAndChecked()
	{
		mTeamID = ((NhlWidget.Settings) mSettings).teamID;
		if (mTeamID == null || mTeamID.length() <= 0) {
			return;
		}
		// With no results or no rows there is nothing to check, and the list is left as it is.
		if( mTeamInfoResponse.Results == null || teamInfoList.size() <= 0 ){
			return;
		}

		int index = 0;
		for( int i=0; i < teamInfoList.size(); i++ ){
			HashMap<String, Object> teamInfo = teamInfoList.get(i);
			if( mTeamID.equals(teamInfo.get("TeamID")) ){
				index = i;
				break;
			}
		}
		getListView().setItemChecked(index, true);
		getListView().setSelection(index);
	}


	@Override
	protected void onRequestSettingsOnInstantiation()
	{
		LOGI(TAG, "onRequestSettingsOnInstantiation()");
		((NhlWidget.Settings) mSettings).teamID = mTeamInfoResponse.Results.get(0).TeamAbbr;
		getListView().setItemChecked(0, true);
		getListView().setSelection(0);
	}


	@Override
	protected void onSettingsLoaded(Serializable settings)
	{
		NhlWidget.Settings nflSetting = (NhlWidget.Settings) settings;
		// Only the team ID is copied out of the loaded settings.
		mTeamID = nflSetting.teamID;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nhl_widget_settings);

		final ListView listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The list stays hidden until the teams arrive, and the OK handler treats visibility as
		// the sign that loading has finished.
		listView.setVisibility(View.INVISIBLE);
		
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		
		LOGI(TAG, "action: " + getIntent().getAction());
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				listView.setTextFilterEnabled(true);
				listView.setFilterText(cs.toString());
				// Filtering changes which item sits at each position, so the old checked position
				// is unchecked rather than left on an unrelated row.
				getListView().setItemChecked(listView.getCheckedItemPosition(), false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if( s.length() == 0 ){
					// An empty search box restores the full list.
					listView.clearTextFilter();
				}
			}
		});

		final ProgressBar mProgressBar = (ProgressBar)findViewById(R.id.loading_team);
        final TextView mTextView = (TextView) findViewById(R.id.loading_team_text);
		         
        // Start long running operation in a background thread
        new Thread(new Runnable() {
            public void run() {
                // Each pass starts a new fetch thread. A fetch slower than 2 seconds can therefore
                // overlap the next one, and the loop exits as soon as any fetch stores a response.
                while(NhlSettings.mTeamInfoResponse == null && !isFinishing()) {
                    // Request the team list
                    mHandler.post(new Runnable() {
                        public void run() {
                            getTeamList();
                        }
                    });
                    try {
                        // Wait 2 seconds before retrying
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
        		// Only a response with Code 0 and non-null Results is kept, so the list shows
        		// unless the screen was left first.
        		if (NhlSettings.mTeamInfoResponse != null && NhlSettings.mTeamInfoResponse.Response.Code == 0 && NhlSettings.mTeamInfoResponse.Results != null) {
        			    			
        			runOnUiThread(new Runnable() {
        				public void run() {
        					populateListView(mTeamInfoResponse);

        					// Binds only the "Name" value of each row map to the row's team-name
        					// view.
        					SimpleAdapter adapter = new SimpleAdapter(NhlSettings.this, teamInfoList, R.layout.nhl_team_list_row, new String[] { sListName }, new int[] { R.id.nhl_team_name }) {

        						@Override
        						public boolean isEnabled(int position) {
        							return super.isEnabled(position);
        						}

        						@Override
        						public View getView(int position, View convertView, ViewGroup parent) {
        							View view = super.getView(position, convertView, parent);
        							HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
        							assert view != null;
        							CheckedTextView textView = (CheckedTextView) view.findViewById(R.id.nhl_team_name);
        							textView.setTextColor(Color.WHITE);
        							return view;
        						}
        					};
        					adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

        						public boolean setViewValue(View view, Object data, String textRepresentation) {
        							// A null value hides the view and returns true to skip default
        							// binding. Otherwise false lets SimpleAdapter set the text.
        							if (data == null) {
        								view.setVisibility(View.GONE);
        								return true;
        							} else {
        								view.setVisibility(View.VISIBLE);
        							}
        							return false;
        						}
        					});

        					listView.setAdapter(adapter);

        					mProgressBar.setVisibility(View.INVISIBLE);
        					mTextView.setVisibility(View.INVISIBLE);

        					listView.setItemsCanFocus(false);
        					listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        					listView.setVisibility(View.VISIBLE);

        					// Called only after the adapter is attached and the list is visible,
        					// so anything it triggers that checks rows finds them.
        					processIntent();

        				}
        			});
        		}
                	
        		
            }
        }).start();

		
		
		final Button okButton = (Button) findViewById(R.id.nhl_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The list shows once the teams and the settings are there.
				if (listView.getVisibility() != View.VISIBLE) {
					return;
				}

				// If no team was tapped, the first fetched team is used.
				if (((NhlWidget.Settings) mSettings).teamID == null) {
					((NhlWidget.Settings) mSettings).teamID = mTeamInfoResponse.Results.get(0).TeamAbbr;
				}

				LOGI(TAG, "Final selected team ID is: " + ((NhlWidget.Settings) mSettings).teamID );
				
				
				// When the widget is being created, the settings go back to the caller as a result
				// extra. When an existing widget is being updated, they are saved instead.
				if ("com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION".equals(getIntent().getAction())) {
					Intent intent = new Intent(getIntent());
					// Pass back the settings
					intent.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_SETTINGS", mSettings);
					setResult(RESULT_OK, intent);
				}

				if ("com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE".equals(getIntent().getAction())) {
					saveSettings();
				}

				// Clearing the static response makes the next opening of this screen fetch the
				// teams again.
				mTeamInfoResponse = null;
				finish();
			}
		});

		mResolver = getContentResolver();

		mSettings = new NhlWidget.Settings();

	}

	private String mTeamID = "";
	
    Handler mHandler = new Handler();
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String teamID = "";
		if (mTeamInfoResponse.Results != null) {
			for (int i = 0; i < mTeamInfoResponse.Results.size(); i++) {
				if (l.getItemAtPosition(position).equals(teamInfoList.get(i))) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item = teamInfoList.get(i);
					teamID = (String) teamInfoList.get(i).get("TeamID");
					saveTeamInfo(teamID);
					break;
				}
			}
		}
		LOGI(TAG, "onListItemClick()" + " position: " + position + ", Team ID: " + teamID);
		
	}

	/**
	 * Changes only the in-memory settings; nothing is stored until OK is pressed.
	 */
	protected void saveTeamInfo(String teamID) {
		// Store the widget settings

		((NhlWidget.Settings) mSettings).teamID = teamID;
		return;
	}

	
	private void getTeamList() {

		new Thread(fetchTeamList).start();

	}

	/**
	 * Any IOException, including a JSON parse error, leaves mTeamInfoResponse unset, so the
	 * polling loop tries again.
	 */
	private final Runnable fetchTeamList = new Runnable() {
		public void run() {
			try {
				// A response with an error code or no results is not kept.
				final NhlWidget.TeamInfoResponse response = NhlSettings.this.fetchTeamInfo();
				if (response.Response.Code == 0 && response.Results != null) {
					mTeamInfoResponse = response;
				}
			} catch (IOException e) {
				e.printStackTrace();
				LOGD(TAG, "FetchTeamInfo failed...");
			}
		}
	};	

	private void populateListView(NhlWidget.TeamInfoResponse mTeamInfoResponse2) {
		teamInfoList.clear();
		

		// Each team gets a display name plus its abbreviation; for example, name Alpha with
		// abbreviation ALP becomes "Alpha ( ALP )" with TeamID "ALP".
		for (NhlWidget.TeamInfoResponse.TeamInfo team : mTeamInfoResponse2.Results) {
			HashMap<String, Object> temp2 = new HashMap<String, Object>();
			temp2.put("Name", team.Name + " ( " + team.TeamAbbr + " )");
			temp2.put("TeamID", team.TeamAbbr);
			availableTeams.add(temp2);
		}

		// Available teams come first, followed by unavailableTeams.
		teamInfoList.addAll(availableTeams);
		teamInfoList.addAll(unavailableTeams);
	}
	
	private static ObjectMapper configureObjectMapper() {
		final ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON fields are ignored, so extra fields in the feed do not fail parsing. The
		// two serialization settings affect only written output.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		return mapper;
	}

	protected ContentResolver mResolver;
	/**
	 * Opens the fixed team-info URL with a custom request header and parses the body into
	 * TeamInfoResponse. Connection, HTTP and parse errors all surface as IOException.
	 */
	public NhlWidget.TeamInfoResponse fetchTeamInfo() throws IOException {
		LOGD(TAG, "Fetching team info...");

		URL mURL = new URL(sTeamInfoUrl);
		HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();
		connection.setRequestProperty("meta", "watch");

		InputStream in = new BufferedInputStream(connection.getInputStream());
		ObjectMapper mapper = configureObjectMapper();
		NhlWidget.TeamInfoResponse teamInfo = mapper.readValue(in, NhlWidget.TeamInfoResponse.class);
		return teamInfo;
	}
	
}
