/*
 * Edits a weather widget's temperature unit, location and update interval on top of
 * BaseSettingsActivity. onCreate wires the unit buttons and the location field, then asks the base
 * class to load stored values, which arrive in onSettingAndUpdateIntervalLoaded to fill the form.
 * mIsFahrenheit holds the chosen unit between clicks, and updateButtons shows it on the two
 * buttons. Saving builds new settings from the form, passes them to the base class through
 * mSettings and closes the screen.
 */
package com.dravolor.widget.resident.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.util.WidgetUtils;
import com.dravolor.widget.resident.WeatherWidget;

import java.io.Serializable;

public class WeatherSettings extends BaseSettingsActivity implements View.OnClickListener {
    private final static String TAG = LogUtils.makeLogTag(WeatherSettings.class);

    /**
     * Chosen unit; false means Celsius, and it stays false when no settings are stored.
     */
    private boolean mIsFahrenheit;

    private Button mSetFahrenheit;

    private Button mSetCelsius;

    private EditText mLocationEdit;

    @Override
    protected void onSettingAndUpdateIntervalLoaded(Serializable settings, long interval) {

        WeatherWidget.Settings weatherSettings = (WeatherWidget.Settings)settings;

        if (weatherSettings != null) {
            if (!weatherSettings.isAutoLocation)
                mLocationEdit.setText(weatherSettings.location);

            mIsFahrenheit = weatherSettings.isFahrenheit;

            updateButtons();
        } else {
            LogUtils.LOGW(TAG,"Settings are null");
        }

        setPickerDisplayedValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must contain every id looked up below, since the results are used without
        // null checks.
        setLayouts(
                R.layout.weather_widget_settings_api10,
                R.layout.weather_widget_settings);
        setContentView(getLayout());

        mSetFahrenheit = (Button)findViewById(R.id.fahrenheit_btn);
        mSetCelsius = (Button)findViewById(R.id.centigrade_btn);

        mSetFahrenheit.setOnClickListener(this);
        mSetCelsius.setOnClickListener(this);
        mLocationEdit = (EditText)findViewById(R.id.location_et);
        // The picker is set up before loading, because the load callback sets the picker's
        // displayed value.
        initializeUpdateIntervalPicker();
        loadSettingsAndUpdateInterval();

        final ImageButton saveButton = (ImageButton)findViewById(R.id.save_button);
        saveButton.setOnClickListener(mOnSaveClicked);
    }

    private View.OnClickListener mOnSaveClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WeatherWidget.Settings settings = new WeatherWidget.Settings();
            settings.isFahrenheit = mIsFahrenheit;

            assert (mLocationEdit != null);
            // An empty field gives null, which turns auto location on; any text is stored as a
            // fixed location with auto location off.
            String location = WidgetUtils.isEditTextEmpty(mLocationEdit) ? null
                    : String.valueOf(mLocationEdit.getText());

            if (!TextUtils.isEmpty(location)) {
                settings.location = location;
                settings.isAutoLocation = false;
            } else {
                settings.location = null;
                settings.isAutoLocation = true;
            }
            // mSettings must be set first, because saveSettingsAndUpdateInterval stores whatever
            // it holds.
            mSettings = settings;
            saveSettingsAndUpdateInterval();
            finish();
        }
    };

    /**
     * The current unit's button is shown selected and disabled, and the other one is enabled. For
     * example, when mIsFahrenheit is true, Fahrenheit is selected and disabled while Celsius can
     * be clicked.
     */
    private void updateButtons() {
        if (mIsFahrenheit) {
            mSetCelsius.setEnabled(true);
            mSetCelsius.setSelected(false);
            mSetFahrenheit.setSelected(true);
            mSetFahrenheit.setEnabled(false);
        } else {
            mSetFahrenheit.setEnabled(true);
            mSetFahrenheit.setSelected(false);
            mSetCelsius.setSelected(true);
            mSetCelsius.setEnabled(false);
        }

    }

    private void toggleSetting() {
        mIsFahrenheit = !mIsFahrenheit;
        updateButtons();
    }

    @Override
    public void onClick(View v) {
        // Each id sets its own unit, whether or not the active button is disabled.
        switch (v.getId()) {
            case R.id.fahrenheit_btn :
                mIsFahrenheit = true;
                updateButtons();
                break;
            case R.id.centigrade_btn :
                mIsFahrenheit = false;
                updateButtons();
                break;
            default :

                break;
        }
    }
}
