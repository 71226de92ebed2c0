package com.dravolor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.dravolor.gcm.DeviceRegistration;
import com.dravolor.mwm.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The registration id of this install for push messages, kept once the cloud has registered it.
 * A new version of the app registers again.
 */
public class GCMUtils {
    private static final String TAG = LogUtils.makeLogTag(GCMUtils.class);

    private static final String PREFERENCES = "GCMPreferences";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    private static Context sContext;

    private static GCMUtils sInstance;

    public static synchronized GCMUtils getInstance(Context context) {
        if (sInstance == null) {
            sContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            sInstance = new GCMUtils();
        }
        return sInstance;
    }

    private static SharedPreferences getPreferences() {
        return sContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static int getAppVersion() {
        try {
            return sContext.getPackageManager()
                    .getPackageInfo(sContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * @return the stored registration id, or null when there is none for this version
     */
    public static String fetchRegistrationID() {
        final SharedPreferences prefs = getPreferences();
        final String id = prefs.getString(PROPERTY_REG_ID, null);
        if (id == null || id.isEmpty()
                || prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion()) {
            return null;
        }
        return id;
    }

    public boolean hasRegistrationID() {
        return fetchRegistrationID() != null;
    }

    /**
     * @return the stored registration id; without one, null, and a registration with the push
     * service and then with the cloud starts in the background
     */
    public String getRegistrationId() {
        final String id = fetchRegistrationID();
        if (id == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String newId = GoogleCloudMessaging.getInstance(sContext)
                                .register(sContext.getString(R.string.gcm_sender_id));
                        DeviceRegistration.getInstance(sContext, newId).runRegistration();
                    } catch (IOException e) {
                        LogUtils.LOGE(TAG, "Failed to register for push messages: " + e);
                    }
                }
            }).start();
        }
        return id;
    }

    public static void saveRegistrationId(String registrationId) {
        getPreferences().edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    /**
     * Records the version of the app the stored id belongs to.
     */
    public static void setGCMPreferences() {
        getPreferences().edit().putInt(PROPERTY_APP_VERSION, getAppVersion()).commit();
    }
}
