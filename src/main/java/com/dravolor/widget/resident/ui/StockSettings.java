/*
 * Lets the user edit three stock codes and a refresh interval for the stock widget. onCreate picks
 * a layout, sets up the interval picker and then loads the stored values. Those arrive in
 * onSettingAndUpdateIntervalLoaded, which fills the three fields and updates the picker. Saving
 * reads the fields, falls back to default codes for empty ones, stores the settings with the
 * interval and closes the screen.
 */
package com.dravolor.widget.resident.ui;

import static com.dravolor.util.LogUtils.LOGW;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.util.WidgetUtils;
import com.dravolor.widget.resident.StockWidget;

import java.io.Serializable;

public class StockSettings extends BaseSettingsActivity {

    private static final String TAG = LogUtils.makeLogTag(StockSettings.class);

    private View.OnClickListener mOnSaveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Always holds three codes. An empty field takes the default at the same index; for
            // example, an empty second box gives sDefaultStockCodes[1].
            String[] stocks = new String[3];

            //
            // retrieve stocks from EditText controls, or assign default values if empty
            //
            EditText stockEntry = (EditText)findViewById(R.id.stock_0);
            if (!WidgetUtils.isEditTextEmpty(stockEntry)) {
                stocks[0] = stockEntry.getText().toString();
            } else {
                stocks[0] = StockWidget.sDefaultStockCodes[0];
            }

            stockEntry = (EditText)findViewById(R.id.stock_1);
            if (!WidgetUtils.isEditTextEmpty(stockEntry)) {
                stocks[1] = stockEntry.getText().toString();
            } else {
                stocks[1] = StockWidget.sDefaultStockCodes[1];
            }

            stockEntry = (EditText)findViewById(R.id.stock_2);
            if (!WidgetUtils.isEditTextEmpty(stockEntry)) {
                stocks[2] = stockEntry.getText().toString();
            } else {
                stocks[2] = StockWidget.sDefaultStockCodes[2];
            }

            // save the new widget settings and interval
            StockWidget.Settings settings = new StockWidget.Settings();
            settings.stockCodes = stocks;
            // saveSettingsAndUpdateInterval takes no arguments, so mSettings is replaced before it
            // is called.
            mSettings = settings;

            saveSettingsAndUpdateInterval();

            // Close the configuration screen
            finish();
        }
    };

    @Override
    protected void onSettingAndUpdateIntervalLoaded(java.io.Serializable settings, long updateInterval) {
        StockWidget.Settings stocksSettings = (StockWidget.Settings)settings;
        // With no stored settings the fields keep their layout contents, but the picker is still
        // updated below.
        if (stocksSettings != null) {
            String[] stocks = stocksSettings.stockCodes;

            EditText stockEntry = (EditText) findViewById(R.id.stock_0);
            stockEntry.setText(stocks[0]);

            stockEntry = (EditText) findViewById(R.id.stock_1);
            stockEntry.setText(stocks[1]);

            stockEntry = (EditText) findViewById(R.id.stock_2);
            stockEntry.setText(stocks[2]);
        }
        else
        {
            LOGW(TAG, "Settings are null");
        }

        // Runs whether or not settings were found, so the picker always shows the loaded interval.
        setPickerDisplayedValue();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayouts(R.layout.stock_widget_settings_api10, R.layout.stock_widget_settings);

        setContentView(getLayout());

        initializeUpdateIntervalPicker();

        // Runs after the picker is initialized because the load callback updates the picker.
        loadSettingsAndUpdateInterval();

        ImageButton saveAndCloseBtn = (ImageButton) this.findViewById(R.id.save_button);
        saveAndCloseBtn.setOnClickListener(mOnSaveClicked);
    }
}
