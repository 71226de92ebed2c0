/*
 * Lets the user pick one of six clock faces for one widget instance and writes each choice
 * straight into that instance's stored settings. onCreate reads the instance id from the launching
 * intent and wires one click listener per face image. It then highlights the face found in the
 * stored settings. Each click marks its own image active, resets the other five to inactive and
 * calls onWatchFaceSelected to store the new id. The city and modern faces are allowed only when
 * the build number of the first watch row is high enough; otherwise a dialog offers to open the
 * support page. The save button only closes the screen, because every selection is already stored
 * when it is clicked.
 */
package com.dravolor.widget.resident.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dravolor.core.MetaContract;
import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.widget.resident.ClockWidget;

import java.io.Serializable;

public class WatchFaceSelection extends Activity {

	private static final String TAG = LogUtils.makeLogTag(WatchFaceSelection.class);

	public static final String URL_SUPPORT = "http://support.vendor.example";
    /**
     * Lowest watch build number, as parsed by getWatchBuildVersion, that allows faces 6 and 7. For
     * example "1034000" passes, while "1033999" and an unknown version (-1) do not.
     */
    private static final int CITY_WATCHFACE_MINIMUM_BUILD_NUMBER = 1034000;
    protected ContentResolver mResolver;
    /**
     * Instance id taken from the launching intent; -1 means the extra was absent, and
     * processIntent then finishes the activity.
     */
    protected Long mWidgetInstanceId;

    private ImageView mFaceBigClock;
    private ImageView mFaceLogo;
    private ImageView mFaceHanzi;
    private ImageView mFaceFish;
    private ImageView mFaceCity;
    private ImageView mFaceModern;

    /**
     * Reads the stored settings for the current instance through the content resolver, so
     * mResolver and mWidgetInstanceId must be set before it is called.
     */
    protected Serializable loadSettings() {
        LogUtils.LOGD(TAG, "Load settings for widget instance " + mWidgetInstanceId);
        return MetaContract.InstantiatedWidgets.loadSettings(mResolver, mWidgetInstanceId);
    }

    /**
     * Returns the stored face id, or 3 (the big clock face) when no settings are stored for this
     * instance.
     */
    private int getCurrentFaceId() {
        int face, def;

        face = 3;
        def = face;

        // The cast assumes the stored object is a ClockWidget.Settings; any other stored type
        // would throw ClassCastException here.
        ClockWidget.Settings settings = (ClockWidget.Settings) loadSettings();
        if (settings != null) {
            face = settings.clockFaceId;
        } else {
            face = def;
        }
        return face;
    }

    /**
     * Process the starting intent for an instantiated widget ID
     */
    protected void processIntent() {
        mWidgetInstanceId = getIntent().getLongExtra("com.meta.watch.extra.INSTANTIATED_WIDGET_ID", -1);
        if (mWidgetInstanceId == -1) {
            LogUtils.LOGE(TAG, "No widget instance id specified");
            finish();
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Assigned before processIntent and loadSettings, because loadSettings passes this
		// resolver on.
		mResolver = getContentResolver();

        setContentView(R.layout.watch_face_selector);

        processIntent();
        loadSettings();

        mFaceCity = (ImageView)findViewById(R.id.clock_widget_city);
        mFaceModern = (ImageView)findViewById(R.id.clock_widget_modern);
        mFaceBigClock = (ImageView)findViewById(R.id.clock_widget_big_clock);
        mFaceFish = (ImageView)findViewById(R.id.clock_widget_fish);
        mFaceLogo = (ImageView)findViewById(R.id.clock_widget_logo);
        mFaceHanzi = (ImageView)findViewById(R.id.clock_widget_hanzi);

        // Every face listener follows the same steps: set the other five images to inactive, set
        // the clicked one active, then store its id. City and modern first check the watch
        // version, and when it is too low they leave every highlight unchanged.
        mFaceCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watch is queried again on each click, so the check uses whatever build
                // version is stored at that moment.
                if (isCitySupported()) {
                    mFaceBigClock.setBackgroundResource(R.drawable.clock_widget_big_clock_inactive);
                    mFaceFish.setBackgroundResource(R.drawable.clock_widget_fish_inactive);
                    mFaceLogo.setBackgroundResource(R.drawable.clock_widget_logo_inactive);
                    mFaceHanzi.setBackgroundResource(R.drawable.clock_widget_hanzi_inactive);
                    mFaceModern.setBackgroundResource(R.drawable.clock_widget_modern_inactive);
                    v.setBackgroundResource(R.drawable.clock_widget_city_active);
                    onWatchFaceSelected(6);
                } else {
                    showUpdateVersionDialog();
                }
            }
        });
        mFaceModern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCitySupported()) {
                    mFaceBigClock.setBackgroundResource(R.drawable.clock_widget_big_clock_inactive);
                    mFaceFish.setBackgroundResource(R.drawable.clock_widget_fish_inactive);
                    mFaceLogo.setBackgroundResource(R.drawable.clock_widget_logo_inactive);
                    mFaceHanzi.setBackgroundResource(R.drawable.clock_widget_hanzi_inactive);
                    mFaceCity.setBackgroundResource(R.drawable.clock_widget_city_inactive);
                    v.setBackgroundResource(R.drawable.clock_widget_modern_active);
                    onWatchFaceSelected(7);
                } else {
                    showUpdateVersionDialog();
                }
            }
        });
        mFaceBigClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFaceFish.setBackgroundResource(R.drawable.clock_widget_fish_inactive);
                mFaceLogo.setBackgroundResource(R.drawable.clock_widget_logo_inactive);
                mFaceHanzi.setBackgroundResource(R.drawable.clock_widget_hanzi_inactive);
                mFaceCity.setBackgroundResource(R.drawable.clock_widget_city_inactive);
                mFaceModern.setBackgroundResource(R.drawable.clock_widget_modern_inactive);
                v.setBackgroundResource(R.drawable.clock_widget_big_clock_active);
                onWatchFaceSelected(3);
            }
        });
        mFaceFish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFaceBigClock.setBackgroundResource(R.drawable.clock_widget_big_clock_inactive);
                mFaceLogo.setBackgroundResource(R.drawable.clock_widget_logo_inactive);
                mFaceHanzi.setBackgroundResource(R.drawable.clock_widget_hanzi_inactive);
                mFaceCity.setBackgroundResource(R.drawable.clock_widget_city_inactive);
                mFaceModern.setBackgroundResource(R.drawable.clock_widget_modern_inactive);
                v.setBackgroundResource(R.drawable.clock_widget_fish_active);
                onWatchFaceSelected(4);
            }
        });
        mFaceLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFaceBigClock.setBackgroundResource(R.drawable.clock_widget_big_clock_inactive);
                mFaceFish.setBackgroundResource(R.drawable.clock_widget_fish_inactive);
                mFaceHanzi.setBackgroundResource(R.drawable.clock_widget_hanzi_inactive);
                mFaceCity.setBackgroundResource(R.drawable.clock_widget_city_inactive);
                mFaceModern.setBackgroundResource(R.drawable.clock_widget_modern_inactive);
                v.setBackgroundResource(R.drawable.clock_widget_logo_active);
                onWatchFaceSelected(2);
            }
        });
        mFaceHanzi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFaceBigClock.setBackgroundResource(R.drawable.clock_widget_big_clock_inactive);
                mFaceFish.setBackgroundResource(R.drawable.clock_widget_fish_inactive);
                mFaceLogo.setBackgroundResource(R.drawable.clock_widget_logo_inactive);
                mFaceCity.setBackgroundResource(R.drawable.clock_widget_city_inactive);
                mFaceModern.setBackgroundResource(R.drawable.clock_widget_modern_inactive);
                v.setBackgroundResource(R.drawable.clock_widget_hanzi_active);
                onWatchFaceSelected(5);
            }
        });

        // Restores the highlight for the stored choice. Images that don't match keep the
        // background the layout gave them, so an id outside 2 to 7 highlights none.
        int currentFaceId = getCurrentFaceId();
        switch (currentFaceId) {
        case 2: {
            mFaceLogo.setBackgroundResource(R.drawable.clock_widget_logo_active);
            break;
        }
        case 3: {
            mFaceBigClock.setBackgroundResource(R.drawable.clock_widget_big_clock_active);
            break;
        }
        case 4: {
            mFaceFish.setBackgroundResource(R.drawable.clock_widget_fish_active);
            break;
        }
        case 5: {
            mFaceHanzi.setBackgroundResource(R.drawable.clock_widget_hanzi_active);
            break;
        }
        case 6: {
            mFaceCity.setBackgroundResource(R.drawable.clock_widget_city_active);
            break;
        }
        case 7: {
            mFaceModern.setBackgroundResource(R.drawable.clock_widget_modern_active);
            break;
        }
        default: {
            break;
        }
        }
        // Only closes the screen; each face was saved when it was clicked.
        ImageButton saveAndCloseButton = (ImageButton)findViewById(R.id.save_button);
        saveAndCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Only ids 2 to 7 are stored; any other id is logged as a warning and nothing is written.
     */
    private void onWatchFaceSelected(int faceId) {
        LogUtils.LOGV(TAG, "onWatchFaceSelected(" + faceId + ")");
        switch (faceId) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            // A fresh Settings object is written, so any other field in the stored settings is
            // replaced by its default value and not merged.
            ClockWidget.Settings settings = new ClockWidget.Settings();
            settings.clockFaceId = faceId;
            MetaContract.InstantiatedWidgets.updateSettings(mResolver, mWidgetInstanceId, settings);
            break;
        default:
            LogUtils.LOGW(TAG, "Invalid watch face id: " + faceId);
        }
    }
    /**
     * Version >= 1034*** support city watchface and modern watchface.
     *
     * @return true for support
     */
    private boolean isCitySupported() {
        return getWatchBuildVersion() >= CITY_WATCHFACE_MINIMUM_BUILD_NUMBER;
    }

    /**
     * Reads "address" from the first watch row, looks up that watch's build version string and
     * parses it as a decimal int. It returns -1 when there is no row, no version, an empty string
     * or text that is not a number. Any watch rows after the first are not read.
     */
    private int getWatchBuildVersion() {
        int versionNumber = -1;
        String versionString = null;
        String proj[] = {
            "address"
        };
        Cursor cursor = MetaContract.Watches.query(getContentResolver(), proj, null, null);
        if (cursor != null && cursor.moveToNext()) {
            String watch = cursor.getString(0);
            String buildVersion = MetaContract.Watches.getBuildVersion(getContentResolver(), watch);
            if (buildVersion != null) {
                versionString = buildVersion;
            }
            // The cursor is closed on both branches, whether or not it held a row.
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        if (versionString != null && !versionString.isEmpty()) {
            try {
                versionNumber = Integer.parseInt(versionString);
            } catch (NumberFormatException e) {
                LogUtils.LOGE(TAG, "Watch build version is not a number! " + e.getMessage());
            }
        } else {
            LogUtils.LOGW(TAG, "Watch build version is not available");
        }
        LogUtils.LOGD(TAG, "build version:" + versionNumber);
        return versionNumber;
    }

    /**
     * The lint check is suppressed because the two-argument Builder and THEME_HOLO_DARK are used
     * only behind the SDK_INT check below.
     */
    @SuppressLint("NewApi")
	private void showUpdateVersionDialog() {

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Device Manager");
        // Not cancelable, so the back key can't dismiss it. OK opens URL_SUPPORT in whatever app
        // handles ACTION_VIEW, and Cancel just closes the dialog.
        builder.setMessage(R.string.watchface_minimum_version_message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        Uri uri = Uri.parse(URL_SUPPORT);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                })
                .setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
