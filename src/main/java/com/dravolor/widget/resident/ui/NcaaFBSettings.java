/*
 * Lets the user pick a college football team for a widget from a list fetched over HTTP, and hands
 * the chosen team ID back as widget settings. onCreate starts a polling thread that, every two
 * seconds until a usable response is stored in the static mTeamInfoResponse or the activity is
 * finishing, posts getTeamList to the main-thread handler, which starts a worker running
 * fetchTeamList. Once a response is stored, populateListView fills the static teamInfoList with
 * supported teams ahead of unsupported ones, the adapter is attached on the UI thread, and
 * processIntent runs. Row clicks write the team ID into mSettings, and the OK button returns or
 * saves it according to the intent's action.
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
import com.dravolor.widget.resident.NcaaFBWidget;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class NcaaFBSettings extends BaseSettingsListActivity {

    /**
     * Rows shown in the list, one map per team keyed by the sList constants; being static, it is
     * shared by every instance and refilled by populateListView, with supported teams at the lower
     * positions.
     */
    static final ArrayList<HashMap<String, Object>> teamInfoList = new ArrayList<HashMap<String, Object>>();
    private static final String TAG = LogUtils.makeLogTag(NcaaFBSettings.class);
    private static final String sListTeamName = "team";
    private static final String sListTeamID = "id";
    private static final String sListLeagueName = "league";
    private static final String sListAvailable = "available";
    private static final String sListNotSupported = "Not Supported";
    protected ContentResolver mResolver;
    /* package */ EditText inputSearch;
    /**
     * Staging lists that populateListView sorts results into before appending both to
     * teamInfoList, available teams first.
     */
    ArrayList<HashMap<String, Object>> unavailableTeams = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> availableTeams = new ArrayList<HashMap<String, Object>>();
    // store initial settings from instantiated widget
    private String mTeamID = "";
    private static final String sTeamInfoUrl = "https://scores.sportsfeed.example/v1/NCAAFB/NCAA_teaminfo";
    /**
     * Written by the fetch worker and read by the polling, UI and click code; it only ever holds a
     * response whose Code is 0 and whose Results are non-null, or null, which the OK button sets
     * so the next opening fetches again.
     */
    private static NcaaFBWidget.TeamInfoResponse mTeamInfoResponse;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main
     * thread's looper; the polling thread uses it to trigger fetches.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onRequestInstantiatedWidgetSettingUpdate() {
        loadSettings();
        loadSettingsAndChecked();
    }

    /**
     * Checks the row whose ID equals the saved teamID, searching teamInfoList because its rows are
     * regrouped from the response order; with no match, checkedPos stays 0 and the first row is
     * checked, and with a null or empty teamID or no rows nothing is checked.
     */
    private void loadSettingsAndChecked() {
        mTeamID = ((NcaaFBWidget.Settings) mSettings).teamID;
        int checkedPos = 0;

        if (mTeamID != null && mTeamID.length() > 0 && mTeamInfoResponse.Results != null && teamInfoList.size() > 0) {
            for (int i = 0; i < teamInfoList.size(); i++) {
                HashMap<String, Object> teamInfo = teamInfoList.get(i);
                if (mTeamID.equals(teamInfo.get(sListTeamID))) {
                    // make a note of the position of the selected row
                    checkedPos = i;
                    break;
                }
            }
            // select that row
            getListView().setItemChecked(checkedPos, true);
            getListView().setSelection(checkedPos);
        }
    }

    /**
     * Defaults a new widget to row 0, which is the first supported team whenever any team is
     * supported, because populateListView puts supported teams first.
     */
    @Override
    protected void onRequestSettingsOnInstantiation() {
        LogUtils.LOGI(TAG, "onRequestSettingsOnInstantiation()");
        ((NcaaFBWidget.Settings) mSettings).teamID = (String) teamInfoList.get(0).get(sListTeamID);
        getListView().setItemChecked(0, true);
        getListView().setSelection(0);
    }

    @Override
    protected void onSettingsLoaded(Serializable settings) {
        // Only mTeamID is set here; loadSettingsAndChecked later overwrites it from mSettings
        // before using it.
        NcaaFBWidget.Settings nfbSetting = (NcaaFBWidget.Settings) settings;
        mTeamID = nfbSetting.teamID;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ncaa_fb_widget_settings);

        // The same focus and choice settings are applied again when the adapter is attached.
        final ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // don't show listview until it is populated
        listView.setVisibility(View.INVISIBLE);

        inputSearch = (EditText) findViewById(R.id.inputSearch);

        LogUtils.LOGI(TAG, "action: " + getIntent().getAction());

        // Add Text Change Listener to EditText
        inputSearch.addTextChangedListener(new TextWatcher() {

            // Filtering changes which rows the adapter exposes, so positions shift under the typed
            // text; the checked position is cleared so a row the user never picked does not show
            // as checked.
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text

                // enable filtering of the list based on input text
                listView.setTextFilterEnabled(true);
                listView.setFilterText(cs.toString());

                // clean check mark
                getListView().setItemChecked(listView.getCheckedItemPosition(), false);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // if input box is cleaned, we need to get rid of the filter
                if (arg0.length() == 0) {
                    listView.clearTextFilter();
                }
            }
        });

        // wait for the team info to come back before trying to show anything
        final ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.loading_team);
        final TextView mTextView = (TextView) findViewById(R.id.loading_team_text);

        // Each pass posts a new fetch without waiting for the previous one, so slow requests can
        // overlap, and whichever first stores an accepted response ends the loop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With a 2000 ms wait per pass, the list appears within about two seconds after
                // the first accepted response is stored.
                while (mTeamInfoResponse == null && !isFinishing()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getTeamList();
                        }
                    });
                    // wait before retrying
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // An interrupt does not stop polling; the loop still runs until a response
                        // arrives or the screen is left.
                        e.printStackTrace();
                    }
                }

                // Only a response with Code 0 and non-null Results is kept, so the list shows
                // unless the screen was left first.
                if (mTeamInfoResponse != null && mTeamInfoResponse.Response.Code == 0 && mTeamInfoResponse.Results != null) {

                    // need to wrap back to ui thread
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Rebuilds teamInfoList from the stored response before the adapter
                            // below is handed that same list.
                            populateListView(mTeamInfoResponse);

                            SimpleAdapter mlistAdapter = new SimpleAdapter(
                                    com.dravolor.widget.resident.ui.NcaaFBSettings.this, teamInfoList,
                                    R.layout.ncaa_fb_team_list_row, new String[]{sListTeamName, sListLeagueName,
                                            sListAvailable}, new int[]{R.id.ncaa_fb_team_name, R.id.ncaa_fb_league,
                                            R.id.ncaa_fb_available}) {

                                /*
                                    * We overwrite this function as we want to stop certain list elements
                                    * from being selected (so they can't be checked as being the active
                                    * team)
                                    */
                                @Override
                                public boolean isEnabled(int position) {
                                    // Rebuilds each row's display name from the results, such as
                                    // "State ( ST )" for N "State" and A "ST", and disables the
                                    // row when any result with that name has S equal to "0", so
                                    // unsupported teams can be neither clicked nor checked.
                                    @SuppressWarnings("unchecked")
                                    HashMap<String, Object> team = (HashMap<String, Object>) this.getItem(position);

                                    if (mTeamInfoResponse.Results != null) {
                                        for (int i = 0; i < mTeamInfoResponse.Results.size(); i++) {
                                            if (team.get(sListTeamName).equals(
                                                    mTeamInfoResponse.Results.get(i).N + " ( "
                                                            + mTeamInfoResponse.Results.get(i).A + " )")) {
                                                if (mTeamInfoResponse.Results.get(i).S.equals("0")) {
                                                    // this team is not supported
                                                    return false;
                                                }
                                            }
                                        }
                                    }

                                    return super.isEnabled(position);
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // Row views are recycled and keep their previous colour, so
                                    // both branches set the text colour explicitly.
                                    View view = super.getView(position, convertView, parent);
                                    @SuppressWarnings("unchecked")
                                    HashMap<String, Object> team = (HashMap<String, Object>) this.getItem(position);
                                    assert view != null;
                                    CheckedTextView ctv = (CheckedTextView) view
                                            .findViewById(R.id.ncaa_fb_team_name);
                                    // grey out teams that are not supported
                                    if (team.get(sListAvailable).equals(sListNotSupported)) {
                                        ctv.setTextColor(Color.GRAY);
                                    } else {
                                        ctv.setTextColor(Color.WHITE);
                                    }
                                    return view;
                                }
                            };

                            // to prevent displaying "null" in what should be
                            // an empty cell.
                            mlistAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                                @Override
                                public boolean setViewValue(View view, Object data,
                                                            String textRepresentation) {
                                    // Only a null value, such as a team with no L, hides its cell;
                                    // the empty available text of a supported team is non-null,
                                    // and returning false leaves the normal binding to
                                    // SimpleAdapter.
                                    if (data == null) {
                                        view.setVisibility(View.GONE);
                                        return true;
                                    } else {
                                        view.setVisibility(View.VISIBLE);
                                        return false;
                                    }
                                }
                            });

                            listView.setAdapter(mlistAdapter);

                            // hide the progressbar && show list view
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mTextView.setVisibility(View.INVISIBLE);
                            listView.setItemsCanFocus(false);
                            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                            // The list becomes visible only here, which is the condition the OK
                            // button checks before acting.
                            listView.setVisibility(View.VISIBLE);

                            // Called last, once teamInfoList, the adapter and the visible list are
                            // in place.
                            processIntent();

                        }
                    });

                }
            }

        }).start();

        Button okButton = (Button) findViewById(R.id.ncaa_fb_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list shows once the teams and the settings are there.
                if (listView.getVisibility() != View.VISIBLE) {
                    return;
                }

                // if the user does not touch anything, then set the
                // default widget with the default team ID which is
                // the first one
                if (((NcaaFBWidget.Settings) mSettings).teamID == null) {
                    ((NcaaFBWidget.Settings) mSettings).teamID = (String) teamInfoList.get(0).get(sListTeamID);
                }

                LogUtils.LOGI(TAG, "Final selected team ID is: " + ((NcaaFBWidget.Settings) mSettings).teamID);

                // A new widget receives the settings through the result intent, while an existing
                // widget's settings are saved; an action matching neither only closes the screen.
                if ("com.meta.watch.action.WIDGET_REQUEST_SETTINGS_ON_INSTANTIATION".equals(getIntent().getAction())) {
                    Intent intent = new Intent(getIntent());
                    intent.putExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_SETTINGS", mSettings);
                    setResult(RESULT_OK, intent);
                }

                if ("com.meta.watch.action.INSTANTIATED_WIDGET_REQUEST_SETTINGS_UPDATE".equals(getIntent().getAction())) {
                    saveSettings();
                }

                // Cleared so the next opening of this screen polls the server again instead of
                // reusing the static response.
                mTeamInfoResponse = null;
                finish();
            }
        });

        mResolver = getContentResolver();

        // Assigned during onCreate, before the posted UI runnable can reach processIntent, since
        // that runnable only runs after onCreate returns on the same thread.
        mSettings = new NcaaFBWidget.Settings();

    }

    /**
     * Matches by map contents rather than using position directly, because with a text filter
     * active the position refers to the filtered rows; the loop bound Results.size() equals
     * teamInfoList's size since each result yields exactly one row.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String selectedTeamId = "";
        if (mTeamInfoResponse.Results != null) {
            for (int i = 0; i < mTeamInfoResponse.Results.size(); i++) {
                if (l.getItemAtPosition(position).equals(teamInfoList.get(i))) {
                    HashMap<String, Object> team = new HashMap<String, Object>();
                    team = teamInfoList.get(i);
                    selectedTeamId = (String) team.get(sListTeamID);

                    saveTeamInfo(selectedTeamId);
                    break;
                }
            }
        }
        LogUtils.LOGI(TAG, "onListItemClick() position: " + position + ", Team ID: " + selectedTeamId);
    }

    /**
     * Only updates the in-memory settings; they are returned or saved when OK is pressed.
     */
    protected void saveTeamInfo(String id) {
        ((NcaaFBWidget.Settings) mSettings).teamID = id;
    }

    /**
     * Fetches the list of teams on a background thread
     */
    private void getTeamList() {

        // Runs on the main thread via mHandler, so the blocking network request in fetchTeamList
        // is moved to its own thread, as Android forbids network I/O on the main thread.
        new Thread(fetchTeamList).start();
    }

    /**
     * This results from a successful http request
     */
    private void populateListView(NcaaFBWidget.TeamInfoResponse results) {

        // Clear existing team info
        teamInfoList.clear();

        // Loop through all team results from http call
        for (NcaaFBWidget.TeamInfoResponse.TeamInfo teamInfo : results.Results) {
            HashMap<String, Object> unavailableTeam = new HashMap<String, Object>();
            HashMap<String, Object> availableTeam = new HashMap<String, Object>();

            // S equal to "0" marks an unsupported team; it is tagged "Not Supported" so getView
            // greys it, and each group keeps the response order.
            if (teamInfo.S.equals("0")) {
                // this team is not supported
                unavailableTeam.put(sListTeamName, teamInfo.N + " ( " + teamInfo.A + " )");
                unavailableTeam.put(sListTeamID, teamInfo.I);
                unavailableTeam.put(sListLeagueName, teamInfo.L);
                unavailableTeam.put(sListAvailable, sListNotSupported);

                unavailableTeams.add(unavailableTeam);
            } else {
                availableTeam.put(sListTeamName, teamInfo.N + " ( " + teamInfo.A + " )");
                availableTeam.put(sListTeamID, teamInfo.I);
                availableTeam.put(sListLeagueName, teamInfo.L);
                // Empty rather than null, so the view binder keeps this cell visible with no text.
                availableTeam.put(sListAvailable, "");

                availableTeams.add(availableTeam);
            }
        }
        // put the availableTeams first, then unavailableTeams.
        teamInfoList.addAll(availableTeams);
        teamInfoList.addAll(unavailableTeams);
    }

    /**
     * Unknown JSON properties are skipped rather than failing the parse, so the response may carry
     * fields that TeamInfoResponse does not declare.
     */
    private static ObjectMapper configureObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return mapper;
    }

    /**
     * Uses Jackson to handle the unmarshalling of the http response
     *
     * @return {TeamInfoResponse} parsed from the team info json response
     * @throws IOException if the request or the parsing fails
     */
    public NcaaFBWidget.TeamInfoResponse fetchTeamInfo() throws IOException {
        LogUtils.LOGD(TAG, "Fetching team info...");
        URL url = new URL(sTeamInfoUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("meta", "watch");
        // HttpURLConnection's getInputStream throws IOException for HTTP error statuses, which
        // fetchTeamList catches like any other failure.
        InputStream in = new BufferedInputStream(connection.getInputStream());
        ObjectMapper objectMapper = configureObjectMapper();
        return objectMapper.readValue(in, NcaaFBWidget.TeamInfoResponse.class);
    }

    /**
     * This runs on a worker thread. A failure, or a response with an error code or no results,
     * leaves mTeamInfoResponse unchanged.
     */
    private final Runnable fetchTeamList = new Runnable() {
        @Override
        public void run() {
            try {
                final NcaaFBWidget.TeamInfoResponse response = fetchTeamInfo();
                // A rejected response is dropped, so the polling loop sends another request on its
                // next pass.
                if (response.Response.Code == 0 && response.Results != null) {
                    mTeamInfoResponse = response;
                }
            } catch (IOException e) {
                e.printStackTrace();

                LogUtils.LOGD(TAG, "FetchTeamInfo failed...");
            }
        }

    };
}
