/*
 * Settings screen with a refresh interval as its only option. It also turns the logo and two text
 * views into links that open the same external page. onCreate sets up the picker before loading
 * the stored interval. Saving stores the interval and closes the screen.
 */
package com.dravolor.widget.resident.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;

public class StockTwitsSettings extends BaseSettingsActivity {
	private static final String TAG = LogUtils.makeLogTag(StockTwitsSettings.class);

	/**
	 * Uses ACTION_VIEW so the system picks the app that handles the link. startActivity throws
	 * ActivityNotFoundException if no app can open it.
	 */
	private void openStockTwitsAppLink() {
		String url = "http://tiny.cc/j4ej2w";
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	@Override
	protected void onUpdateIntervalLoaded(long updateInterval) {
		// Only the interval matters here, so the callback just refreshes the picker display.
		setPickerDisplayedValue();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayouts(R.layout.stocktwits_api10, R.layout.stocktwits);

		setContentView(getLayout());

        // One listener is shared by all three views, so every tap opens the same link.
        View.OnClickListener onClickOpenLink = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStockTwitsAppLink();
            }
        };

        // setup click handler for stocktwits logo image.
        ImageView logoImageBtn = (ImageView) this.findViewById(R.id.stock_logo_image);
        logoImageBtn.setOnClickListener(onClickOpenLink);

        // setup click handler for stocktwits tap to get more.
        TextView tapToGetMore = (TextView) this.findViewById(R.id.stocktwits_tap2get_more);
        tapToGetMore.setOnClickListener(onClickOpenLink);

        // setup click handler for stocktwits get more.
        TextView getmoreTxt = (TextView) this.findViewById(R.id.stocktwits_get_more);
        getmoreTxt.setOnClickListener(onClickOpenLink);

		initializeUpdateIntervalPicker();

		// Runs after initializeUpdateIntervalPicker because the load callback updates the picker.
		loadUpdateInterval();

		ImageButton saveAndCloseBtn = (ImageButton) this.findViewById(R.id.save_button);
		saveAndCloseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveUpdateInterval();

				// Close the configuration screen
				finish();
			}
		});
	}
}
