/*
 * Edits a weather widget cell: a location, a Celsius/Fahrenheit flag and an update interval in
 * hours, kept in slots 0–2 of the cell's WatchPageAdapter settings. onCreate reads pageId and
 * cellId from the intent, loads the stored values, raises the shared UpdateWidgetAlarm interval if
 * this cell's is longer, fills the layout and marks the current unit. The unit buttons flip the
 * flag, and the plus and minus buttons step the interval by half an hour between 0.5 and 24. The
 * save button, the only caller of save, writes the values back, sends every type 3 widget to the
 * watch, persists the preferences and finishes.
 */
package com.dravolor.mwm.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.R;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.utils.UpdateWidgetAlarm;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class WeatherWidgetSetActivity extends Activity implements View.OnClickListener {
    
    private final static String tag = "WeatherWidgetSetActivity";
    
    private ImageButton mSaveBtn;
    private EditText mLocationET;
    private float updateInterval;
    private TextView mUpdateIntervalTV;
    /**
     * Fahrenheit and Celsius buttons; the one matching isCelsius is selected and disabled.
     */
    private Button mFBtn, mCBtn;
    
    private String location;
    private boolean isCelsius;
    
    private int pageId;
    private int cellId;
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageId = getIntent().getIntExtra("pageId", 0);
        cellId = getIntent().getIntExtra("cellId", 0);
        
        loadSettingsForPage(WatchPageAdapter.widgetSettings[pageId][cellId]);
        
        // A stored interval of 0.1 or lower is replaced by 6 hours before display.
        if(updateInterval <= 0.1)
            updateInterval = 6;
        
        setContentView(R.layout.weather_widget_setting);

        mUpdateIntervalTV = (TextView)findViewById(R.id.update_interval_tv);
        mUpdateIntervalTV.setText(getString(R.string.update_interval_value, updateInterval));
        
        mLocationET = (EditText)findViewById(R.id.location_et);
        mLocationET.setText(location);
        
        mSaveBtn = (ImageButton)findViewById(R.id.save_button);
        
        mFBtn = (Button)findViewById(R.id.fahrenheit_btn);
        mCBtn = (Button)findViewById(R.id.centigrade_btn);
        
        mSaveBtn.setOnClickListener(this);
        mFBtn.setOnClickListener(this);
        mCBtn.setOnClickListener(this);
        
        findViewById(R.id.add_btn).setOnClickListener(this);
        findViewById(R.id.subtract_btn).setOnClickListener(this);
        
        setButtonStatus();
    }

    public void loadSettingsForPage(String[] settingsPage) {
        Log.i("WeatherWidgetSetActivity", "loadSettingsForPage()");
        // settingsPage must hold at least three slots, since index 2 is read below.
        String newLocation = settingsPage[0];
        String newIsCelsius = settingsPage[1];
        String newUpdateInterval = settingsPage[2];
        location = "";
        // Stored locations use "|" instead of commas, so "Paris| FR" is shown as "Paris, FR"; an
        // unset slot leaves the field empty.
        if(newLocation != null && !newLocation.equals("null")) {
            location = newLocation.replace("|", ",");
        } else {
            location = "";
        }
        
        // Only "true" in any case, through Boolean.valueOf, selects Celsius; null, "null" and
        // other text mean Fahrenheit.
        if(newIsCelsius == null || newIsCelsius.equals("null"))
            isCelsius = false;
        else
            isCelsius = Boolean.valueOf(newIsCelsius);
        
        // Non-numeric text other than "null" makes Float.parseFloat throw NumberFormatException.
        if(newUpdateInterval == null || newUpdateInterval.equals("null"))
            updateInterval = 6;
        else 
            updateInterval = Float.parseFloat(newUpdateInterval);
        
        // update alarm if necessary
        float alarmUpdateInterval = updateInterval * AlarmManager.INTERVAL_HOUR;
        // INTERVAL_HOUR is 3,600,000 ms, so 6 hours gives 21,600,000 ms; the shared alarm interval
        // only grows, and only on load.
        if (UpdateWidgetAlarm.updateInterval <= alarmUpdateInterval)
            UpdateWidgetAlarm.updateInterval = alarmUpdateInterval;
        
        Log.i(tag, "loadSettingsForPage() - fini");
    }
    
    /**
     * Disabling the selected unit leaves only the other button clickable.
     */
    private void setButtonStatus(){
        if (isCelsius) {
            mFBtn.setEnabled(true);
            mFBtn.setSelected(false);
            mCBtn.setSelected(true);
            mCBtn.setEnabled(false);
        } else {
            mCBtn.setEnabled(true);
            mCBtn.setSelected(false);
            mFBtn.setSelected(true);
            mFBtn.setEnabled(false);
        }
    }
    
    /**
     * Because the selected unit's button is disabled, a click can only come from the other button,
     * so flipping always lands on the clicked unit.
     */
    private void toggleSetting() {
        if (isCelsius)
            isCelsius = false;
        else
            isCelsius = true;
        setButtonStatus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.save_button:
            save();
            break;
        case R.id.add_btn:
            addInterval();
            break;
        case R.id.subtract_btn:
            subtractInterval();
            break;
        // Both unit buttons fall through to the same toggle.
        case R.id.fahrenheit_btn:
        case R.id.centigrade_btn:
            toggleSetting();
            break;
        }

    }

    /**
     * Unlike the stock screen, stopping does not save, so edits not confirmed with the save button
     * are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Increments the update interval, up to a maximum of 24 hours.
     */
    private void addInterval() {
        // From 23.5 one more click reaches 24; after that clicks are ignored.
        if (updateInterval >= 24) // max of 24 hours
            return;

        updateInterval += 0.5;
        mUpdateIntervalTV.setText(getString(R.string.update_interval_value, updateInterval));
    }

    /**
     * Decrements the update interval, down to a low of 0.5 hour.
     */
    private void subtractInterval() {
        // From 1 one click reaches 0.5; at 0.5 or below clicks are ignored.
        if (updateInterval <= 0.5)
            return;

        updateInterval -= 0.5;
        mUpdateIntervalTV.setText(getString(R.string.update_interval_value, updateInterval));
    }

    private void save() {

        location = mLocationET.getText().toString();
        Log.i(tag, "6: " + location);
        // Commas become "|" here and loadSettingsForPage turns them back, so "Paris, FR" is stored
        // as "Paris| FR".
        WatchPageAdapter.widgetSettings[pageId][cellId][0] = location.replace(",", "|");
        WatchPageAdapter.widgetSettings[pageId][cellId][1] = Boolean.toString(isCelsius);
        // Float.toString gives text such as "6.0" that loadSettingsForPage parses back.
        WatchPageAdapter.widgetSettings[pageId][cellId][2] = Float.toString(updateInterval);

        int widgetShape = WatchPageAdapter.widgetShape[pageId][cellId];
        boolean inverse = WatchPageAdapter.widgetInverse[pageId][cellId];
        int widgetID = WatchPageAdapter.widgetIds[pageId][cellId];
        
        Log.i(tag, "updateWidget - "
                + "pageId: "+pageId
                + " cellId: " + cellId
                + " widgetID: "+ widgetID
                + " widgetShape: "+ widgetShape
                + " location: "+location
                + " isCelsius: " + isCelsius);

        String[][] widgets = WatchPageAdapter.getWidgetList();
        List<String[]> sendingWidgets = new ArrayList<String[]>();

        // widget type 3 is the weather widget
        for (int i = 0; i < widgets.length; i++){
            // Column 4 holds the widget type as text; only type 3 rows are sent.
            if (widgets[i][4].equals(String.valueOf(3) )){
                sendingWidgets.add(widgets[i]);
            }
        }
        
        // Sized to the match count with 6 columns; toArray fills it with the matched row arrays.
        String[][] widgetsToSend =
                (String[][])sendingWidgets.toArray((String[][]) Array.newInstance(String.class, new int[]{sendingWidgets.size(), 6}));
        Log.i(tag, "widgetToSendCount: " + widgetsToSend.length);

        // With no weather widgets nothing is sent, but the preferences are still saved.
        if(widgetsToSend.length>0)
            ProtocolHelper.sendWidgetList(widgetsToSend);

        WatchPageAdapter.savePreferences();
        
        finish();
    }


}
