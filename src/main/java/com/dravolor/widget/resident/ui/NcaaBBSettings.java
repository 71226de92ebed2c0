/*
 * Lets the user pick one team for a watch widget from a team list downloaded as JSON. onCreate
 * starts a polling thread that posts getTeamList to the UI handler every two seconds; each call
 * starts a worker that fetches and parses the list and keeps it in the static mTeamInfoResponse
 * only when its code is 0 and results exist. Once a response is kept, the loop ends, and on the UI
 * thread populateListView fills the static teamInfoList, which backs a SimpleAdapter whose
 * unsupported rows are grayed and disabled. Row clicks write the team id into mSettings, and the
 * OK button returns or saves those settings depending on the launch action, then clears the cached
 * response.
 */
package com.dravolor.widget.resident.ui;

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
import com.dravolor.widget.resident.NcaaBBWidget;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * mSettings, loadSettings, saveSettings and processIntent are not declared here, so they come from
 * the base class.
 */
public class NcaaBBSettings extends BaseSettingsListActivity {

	private static final String TAG = LogUtils.makeLogTag(NcaaBBSettings.class);

	EditText inputSearch;

	protected ContentResolver mResolver;


	// Objects for the teams list view
	static final ArrayList<HashMap<String, Object>> teamInfoList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Buckets that populateListView fills before appending them to teamInfoList, available teams
	 * first.
	 */
	ArrayList<HashMap<String, Object>> unavailableTeams = new ArrayList<HashMap<String, Object>>(); ;
	ArrayList<HashMap<String, Object>> availableTeams = new ArrayList<HashMap<String, Object>>();;


	/**
	 * Endpoint read by fetchTeamInfo.
	 */
	private static final String sTeamInfoUrl = "https://sports.example/sportsfeed/v1/NCAA/NCAA_teaminfo";

	/**
	 * Keys of each row map; team, league and available are bound to the three row views by the
	 * adapter, while id is only used to find the selected team.
	 */
	private static final String sListTeamName = "team";
	private static final String sListTeamID= "id";
	private static final String sListLeagueName= "league";
	private static final String sListAvailable= "available";
	/**
	 * Stored under the available key for teams whose S field is "0"; getView compares against it
	 * to gray the row.
	 */
	private static final String sListNotSupported= "Not Supported";

	/**
	 * Static, so it outlives one activity instance; the polling loop stops once it is non-null,
	 * and the OK button resets it to null so the next opening fetches again.
	 */
	private static NcaaBBWidget.TeamInfoResponse mTeamInfoResponse;
	private String mTeamID="";

	/**
	 * Created without a Looper argument while the activity is built, so it is bound to the main
	 * thread and getTeamList runs there.
	 */
	Handler mHandler = new Handler();

	@Override
	protected void onRequestInstantiatedWidgetSettingUpdate() {
		// loadSettings runs first because loadSettingsAndChecked reads the team id from mSettings.
		loadSettings();
		loadSettingsAndChecked();
	}

	/**
	 * Finds the row whose id equals the saved id and checks and scrolls to it; if no row matches,
	 * temp stays 0 and the first row is checked. Example: a saved id found at index 2 checks row
	 * 2.
	 */
	private void loadSettingsAndChecked() {
		mTeamID = ((NcaaBBWidget.Settings) mSettings).teamID;

		int temp = 0;

		if ((mTeamID != null) && (mTeamID.length() > 0) && (mTeamInfoResponse.Results != null) && (teamInfoList.size() > 0)) {
			HashMap<String, Object> tempHashMap;
			for (int i = 0; i < teamInfoList.size(); i++) {
				tempHashMap = teamInfoList.get(i);
				if (mTeamID.equals(tempHashMap.get(sListTeamID))) {
					temp = i;
					break;
				}
			}

			getListView().setItemChecked(temp, true);
			getListView().setSelection(temp);
		} else {
			// don't change selection
			return;
		}
	}

	/**
	 * A new widget defaults to the first row's team and checks row 0, so teamInfoList is expected
	 * to hold at least one row here.
	 */
	@Override
	protected void onRequestSettingsOnInstantiation() {
		LogUtils.LOGI(TAG, "onRequestSettingsOnInstantiation()");
		((NcaaBBWidget.Settings) mSettings).teamID = (String) teamInfoList.get(0).get(sListTeamID);
		getListView().setItemChecked(0, true);
		getListView().setSelection(0);
	}

	@Override
	protected void onSettingsLoaded(Serializable settings) {
		// Only the team id is copied; the settings object itself is left to the base class.
		NcaaBBWidget.Settings nbaSetting = (NcaaBBWidget.Settings) settings;
		mTeamID = nbaSetting.teamID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncaa_bb_widget_settings);

		final ListView listView = getListView();
		listView.setItemsCanFocus(false);
		// Single choice keeps at most one checked position, which is what the filter and click
		// code rely on.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Stays invisible until the adapter is set; the OK button uses this visibility to tell
		// whether loading finished.
		listView.setVisibility(View.INVISIBLE);

		inputSearch = (EditText) findViewById(R.id.inputSearch);

		LogUtils.LOGI(TAG, "action: " + getIntent().getAction());

		/**
		 * Enabling Search Filter
		 * */
		inputSearch.addTextChangedListener(new TextWatcher() {
			// Filtering goes through the adapter's Filter, so positions shift; the old checked
			// position is unchecked so it does not mark a different team. Only the check mark is
			// cleared, the team id already in mSettings stays.
			public void onTextChanged(CharSequence cs,int arg1, int arg2, int arg3) {
				// When user changed the Text
				// query the filter
				listView.setTextFilterEnabled(true);
				listView.setFilterText(cs.toString());
				getListView().setItemChecked(listView.getCheckedItemPosition(), false);
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {

			}

			// An empty filter string would still leave the filter popup, so it is cleared instead.
			public void afterTextChanged(Editable arg0) {
				// if filter text is empty then need to remove the filter text
				if (arg0.length() == 0) {
					// remove the filter text from the list
					listView.clearTextFilter();
				}
			}
		});


		// Shown while teams load and hidden once the adapter is set.
		final ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.loading_team);
		final TextView mTextView = (TextView) findViewById(R.id.loading_team_text);

		// Runs off the UI thread so the sleeps do not block it. Each pass starts a new fetch, so
		// on a slow network several fetches can be in flight; the first one kept ends the loop.
		final Thread loadTeamInfo = new Thread(new Runnable() {
				@Override
				public void run() {

					// Keep requesting the team list every two seconds until a response arrives or
					// the screen is left
					while (mTeamInfoResponse == null && !isFinishing()){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								getTeamList();
							}
						});
						try {
							// An interrupt is only logged, and polling goes on.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Only a response whose Response.Code is 0 and whose Results are present is
					// kept, so the list is built unless the screen was left first.
					if ((mTeamInfoResponse != null) && (mTeamInfoResponse.Response.Code == 0) && mTeamInfoResponse.Results != null) {

						// The list and adapter must be built on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
							    populateListView(mTeamInfoResponse);
							    // Keys map to view ids by position: team to name, league to
							    // league, available to available.
							    final SimpleAdapter teamInfoAdapter = new SimpleAdapter(NcaaBBSettings.this, teamInfoList,R.layout.ncaa_bb_team_list_row,
							            new String[] {sListTeamName, sListLeagueName, sListAvailable}, new int[] {R.id.ncaa_bb_team_name, R.id.ncaa_bb_league, R.id.ncaa_bb_available}){
							        @Override
							        public boolean isEnabled(int position) {
							            HashMap<String, Object> map = (HashMap<String, Object>) this.getItem(position);
                                        if (mTeamInfoResponse.Results != null) {
                                            for (int i = 0; i < mTeamInfoResponse.Results.size(); i++) {
                                                if(map.get(sListTeamName).equals(mTeamInfoResponse.Results.get(i).N + " ( " + mTeamInfoResponse.Results.get(i).A + " )" ) &&
                                                        (mTeamInfoResponse.Results.get(i).S.equals("0"))){
                                                    return false;
                                                }
                                            }
                                        }
							            return super.isEnabled(position);
							        }
							         
							        @Override
                                    public View getView(final int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);
							            HashMap<String, Object> map = (HashMap<String, Object>) this.getItem(position);
							            assert view != null;
							            final CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.ncaa_bb_team_name);
                                        if (map.get(sListAvailable).equals(sListNotSupported)){
                                            ctv.setTextColor(Color.GRAY);
                                        }else{
                                            ctv.setTextColor(Color.WHITE);
                                        }

							             return view;
							         }
                                };

							    
							    
							   // Null data hides the view and returns true to skip default
							   // binding; other data shows the view and returns false so
							   // SimpleAdapter binds the text. A team whose league is null thus
							   // has no league text.
							   teamInfoAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {  
							         public boolean setViewValue(View view, Object data, String textRepresentation) {
							             if(data == null) {
							                 view.setVisibility(View.GONE);
							                 return true;
							             }
							             else
							                 view.setVisibility(View.VISIBLE);
							             return false;
							         }  
							     });  

							    listView.setAdapter(teamInfoAdapter);
							    mProgressBar.setVisibility(View.INVISIBLE);
							    mTextView.setVisibility(View.INVISIBLE);
							    listView.setItemsCanFocus(false);
							    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
							    listView.setVisibility(View.VISIBLE);
							    // Runs last, once the list is filled and visible.
							    processIntent();
							}}); }}});
		loadTeamInfo.start();

		Button okButton = (Button) findViewById(R.id.ncaa_bb_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The list shows once the teams and the settings are there.
				if (listView.getVisibility() != View.VISIBLE) {
					return;
				}

				// With no row chosen, the first team in the list is used.
				if (((NcaaBBWidget.Settings) mSettings).teamID == null){
					((NcaaBBWidget.Settings) mSettings).teamID = (String) teamInfoList.get(0).get(sListTeamID);
				}

				LogUtils.LOGI(TAG, "Final selected team ID is: " + ((NcaaBBWidget.Settings) mSettings).teamID);

				// A new widget gets the settings back as an extra with RESULT_OK; an existing
				// widget has them persisted through saveSettings.
				if ("com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION".equals(getIntent().getAction())) {
					Intent data = new Intent(getIntent());
					data.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_SETTINGS", mSettings);
					setResult(RESULT_OK, data);
				}
				if ("com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE".equals(getIntent().getAction())) {
					saveSettings();
				}

				// Clearing the static cache makes the next opening poll the server again.
				mTeamInfoResponse = null;
				finish();
			}
		});

		mResolver = getContentResolver();
		// A fresh Settings object; the callbacks and row clicks then fill its teamID.
		mSettings = new NcaaBBWidget.Settings();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		String teamID = "";

		if (mTeamInfoResponse.Results != null) {
			for (int i = 0; i < mTeamInfoResponse.Results.size(); i++) {
				if (l.getItemAtPosition(position).equals(teamInfoList.get(i))) {
					HashMap<String, Object> teamInfoListMap = new HashMap<String, Object>();
					teamInfoListMap = teamInfoList.get(i);
					teamID = (String) teamInfoList.get(i).get(sListTeamID);
					saveTeamID(teamID);
					break;
				}
			}
		}

		LogUtils.LOGI(TAG, "onListItemClick() position: " + position + ", Team ID: " + teamID);
	}

	/**
	 * Only updates the in-memory settings; the OK button returns or saves them.
	 */
	protected void saveTeamID(String abbr) {
		((NcaaBBWidget.Settings) mSettings).teamID = abbr;
	}

	/**
	 * The network call needs its own thread because Android rejects network access on the main
	 * thread.
	 */
	private void getTeamList(){
		Thread fetchTeamInfo = new Thread(fetchTeamList);
		fetchTeamInfo.start();
	}
	
	private final Runnable fetchTeamList = new Runnable() {
		public void run() {
			try {
				// Written on a worker thread and read by the polling loop on another. A response
				// with an error code or no results is not kept.
				final NcaaBBWidget.TeamInfoResponse response = fetchTeamInfo();
				if (response.Response.Code == 0 && response.Results != null) {
					mTeamInfoResponse = response;
				}
			} catch (IOException e) {
				e.printStackTrace();
				LogUtils.LOGD(TAG, "FetchTeamInfo failed...");
			}
		}
	};

	/**
	 * Splits results by S: "0" goes to the unsupported bucket, anything else to the available one,
	 * each keeping response order. Example: a (S "1"), b (S "0"), c (S "2") give the list a, c, b,
	 * with b marked Not Supported.
	 */
	private void populateListView(NcaaBBWidget.TeamInfoResponse teamInfo){

        teamInfoList.clear();
        HashMap<String, Object> teamInfoListMap1;
        HashMap<String, Object> teamInfoListMap2;

        for ( NcaaBBWidget.TeamInfoResponse.TeamInfo team : teamInfo.Results) {
            teamInfoListMap1 = new HashMap<String, Object>();
            teamInfoListMap2 = new HashMap<String, Object>();
            if (team.S.equals("0")) {
                teamInfoListMap1.put(sListTeamName, team.N + " ( " + team.A + " )");
                teamInfoListMap1.put(sListTeamID, team.I);
                teamInfoListMap1.put(sListLeagueName, team.L);
                teamInfoListMap1.put(sListAvailable, sListNotSupported);
                unavailableTeams.add(teamInfoListMap1);
            } else {
                teamInfoListMap2.put(sListTeamName, team.N + " ( " + team.A + " )");
                teamInfoListMap2.put(sListTeamID, team.I);
                teamInfoListMap2.put(sListLeagueName, team.L);
                teamInfoListMap2.put(sListAvailable, "");
                availableTeams.add(teamInfoListMap2);
            }
        }
        teamInfoList.addAll(availableTeams);
        teamInfoList.addAll(unavailableTeams);
	}

	private static ObjectMapper configureObjectMapper(){

		ObjectMapper mapper = new ObjectMapper();

		// Unknown JSON fields are ignored so extra server fields do not fail parsing; the
		// serialization settings do not affect reading.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);

		return mapper;
	}

	/**
	 * A connection error or error status makes getInputStream throw IOException, and Jackson's
	 * parse errors extend IOException, so the worker's catch covers both.
	 */
	public NcaaBBWidget.TeamInfoResponse fetchTeamInfo() throws IOException {

		LogUtils.LOGD(TAG, "Fetching team info...");
		URL url = new URL(sTeamInfoUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("meta", "watch");

		InputStream stream = new BufferedInputStream(connection.getInputStream());

		ObjectMapper mapper = configureObjectMapper();

		return mapper.readValue(stream, NcaaBBWidget.TeamInfoResponse.class);

	}



}
