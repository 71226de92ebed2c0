/*
 * Registers this phone's push registration id with a cloud endpoint, along with device, app, watch
 * and carrier details, through an HTTP form POST, and keeps retrying through alarms until the
 * cloud accepts it. runRegistration drives the flow: it calls registerDeviceToCloud, which builds
 * the form with createQueryStringForParameters and parses the JSON reply into
 * DeviceRegistrationResponse. On success it stores the id through GCMUtils; otherwise it calls
 * scheduleNextRetry. The alarm fires RegistrationAlarmReceiver, which fetches the singleton and
 * runs runRegistration on a new thread, closing the loop. The singleton and the static
 * registration id are shared by all these paths, and the first getInstance call fixes both the
 * context and the id.
 */
package com.dravolor.gcm;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.makeLogTag;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dravolor.core.MetaContract.Watches;
import com.dravolor.mwm.R;
import com.dravolor.util.GCMUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DeviceRegistration {

    private static final String TAG = makeLogTag(DeviceRegistration.class);

    /**
     * Form field names sent to the registration endpoint, each written as a name in the body built
     * by createQueryStringForParameters; the fields from device_locale on are only sent when a
     * real value is known.
     */
    private static final String DEVICE_PLATFORM_KEY = "device_platform";
    private static final String DEVICE_PLATFORM_VALUE = "1";
    private static final String REGISTRATION_ID = "d";
    private static final String DEVICE_VERSION = "device_version";
    private static final String DEVICE_LOCALE = "device_locale";
    private static final String MWM_VERSION = "mwm_version";
    private static final String MWM_BUILD_NUMBER = "mwm_buildno";
    private static final String WATCH_FIRMWARE = "watch_firmware";
    private static final String FIRMWARE_BUILD_NUMBER = "firmware_buildno";
    private static final String WATCH_MAC_ADDRESS = "watch_mac";
    private static final String DEVICE_BRAND = "device_brand";
    private static final String DEVICE_MODEL = "device_model";
    private static final String NETWORK_OPERATOR_CODE = "network_operator_code";
    private static final String NETWORK_OPERATOR_NAME = "network_operator_name";
    private static final String SIM_OPERATOR_CODE = "sim_operator_code";
    private static final String SIM_OPERATOR_NAME = "sim_operator_name";
    /**
     * Milliseconds in one second as an int, so 40 * SECONDS gives the 40000 ms connect timeout
     * that setConnectTimeout expects.
     */
    private static final int SECONDS = (int)DateUtils.SECOND_IN_MILLIS;
    private static final long MINUTES = DateUtils.MINUTE_IN_MILLIS;
    private static final char PARAMETER_EQUALS_CHAR = '=';
    private static final char PARAMETER_DELIMITER = '&';
    /**
     * Intent extra that carries the registration id inside the retry alarm;
     * RegistrationAlarmReceiver reads it back.
     */
    private static final String EXTRA_REG_ID = "registration_id";
    private static final String sDeviceRegistration =
            "https://api.example/metacloud/users/user_register.php";

    /**
     * Process-wide singleton, created on the first getInstance call and reused by the alarm
     * receiver.
     */
    private static DeviceRegistration sInstance;
    private final Context mContext;
    /**
     * Static, so the receiver can still fall back to it when the alarm intent carries no id; it is
     * only assigned in the constructor, hence at most once per process.
     */
    private static String mRegID;
    /**
     * Last parsed cloud reply, written by registerDeviceToCloud and again by runRegistration.
     */
    private DeviceRegistrationResponse mDeviceRegistrationResponse;
    /**
     * Fetched again on every scheduleNextRetry. The intent and request code 0 are the same each
     * time, so Android returns an equal PendingIntent and AlarmManager.set replaces the earlier
     * alarm rather than adding a second one.
     */
    private PendingIntent sAlarmPendingIntent;

    /**
     * Runs one registration attempt; the alarm receiver starts it on a new thread so the blocking
     * network call stays off the main thread.
     */
    private Runnable mRegisterationTask = new Runnable() {
        public void run() {
            runRegistration();
        }
    };

    /**
     * Joins each entry as name=value with '&' between entries and URL-encodes only the values; a
     * null map gives an empty string. HashMap order is unspecified, so {d=abc, device_platform=1}
     * may come out as d=abc&device_platform=1 or in the reverse order.
     */
    public String createQueryStringForParameters(Map<String, String> parameters) {
        StringBuilder parametersAsQueryString = new StringBuilder();
        if (parameters != null) {

            boolean firstParameter = true;

            for (String parameterName : parameters.keySet()) {
                if (!firstParameter) {
                    parametersAsQueryString.append(PARAMETER_DELIMITER);
                }

                parametersAsQueryString.append(parameterName).append(PARAMETER_EQUALS_CHAR)
                        .append(URLEncoder.encode(parameters.get(parameterName)));

                firstParameter = false;
            }
        }
        return parametersAsQueryString.toString();
    }

    /**
     * This class is used to map the JSON response from the device registration
     * request back to a java object - used by Jackson.
     */
    public static class DeviceRegistrationResponse {
        /**
         * Jackson binds JSON properties to these public fields by their exact names, so the reply
         * must use the keys Response, Code, Reason and UpdateTimestamp; the mapper's settings
         * ignore any other keys.
         */
        public Response Response;

        public static class Response {
            /**
             * Zero means the cloud accepted the registration. Any other value makes
             * runRegistration schedule its retry at UpdateTimestamp, which is used as an absolute
             * wall-clock time in milliseconds.
             */
            public int Code;
            public String Reason;
            public long UpdateTimestamp;
        }
    }

    private DeviceRegistration(Context context, String registrationID) {
        mContext = context;
        mRegID = registrationID;
    }

    /**
     * Lazy singleton; registrationID only takes effect on the first call, and later calls return
     * the existing instance unchanged.
     */
    public static DeviceRegistration getInstance(Context context, String registrationID) {
        if (sInstance == null) {
            sInstance = new DeviceRegistration(context, registrationID);
        }
        return sInstance;
    }

    private ObjectMapper configureObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();

        // configure objectmapper to ignore parts of the object graph that
        // aren't represented in our object model (has the added benefit of
        // reducing the size of our java model because we don't have to map
        // the entire object graph in the JSON response)
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // don't serialize null map values
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);

        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);

        return mapper;
    }

    /**
     * Performs one blocking registration POST and returns the parsed reply. It returns null
     * without touching the network when no registration id is set. Network failures surface as
     * IOException, including HTTP error statuses, because getInputStream throws for those.
     */
    public DeviceRegistrationResponse registerDeviceToCloud() throws IOException {
        DeviceRegistrationResponse response;
        if (mRegID == null || mRegID.isEmpty()) {
            return null;

        } else {
            Map<String, String> map = new HashMap<String, String>();
            // when android device register to cloud, we specify the device
            // platform value is "1".
            map.put(DEVICE_PLATFORM_KEY, "1");
            map.put(REGISTRATION_ID, mRegID);
            map.put(DEVICE_VERSION, Build.VERSION.RELEASE);

            // Optional fields are only added when a real value exists, so the cloud sees absent
            // keys rather than placeholders.
            String localeText = mContext.getResources().getConfiguration().locale.toString();
            if (localeText != null && !localeText.equals(""))
                map.put(DEVICE_LOCALE, localeText);

            try {
                // Both version lookups share one try block, so a NameNotFoundException on the
                // first call leaves out both mwm_version and mwm_buildno.
                PackageInfo mPackageInfo = mContext.getPackageManager().getPackageInfo("com.dravolor.mwm",
                        PackageManager.GET_CONFIGURATIONS);
                if (mPackageInfo != null) {
                    map.put(MWM_VERSION, mPackageInfo.versionName);
                }

                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("com.dravolor.mwm", 0);
                int buildNumber = packageInfo.versionCode;
                map.put(MWM_BUILD_NUMBER, String.valueOf(buildNumber));

            } catch (PackageManager.NameNotFoundException e) {
                LOGE(TAG, "Failed to get MWM version: " + e);
            }

            String firmwareVersion = getWatchFirmwareVersion();
            // The watch getters return the localized not-available string as a sentinel, and
            // comparing against it decides whether the field is sent.
            if (!firmwareVersion.equals(mContext.getResources().getString(R.string.not_available)))
                map.put(WATCH_FIRMWARE, String.valueOf(firmwareVersion));

            String buildVersion = getWatchBuildVersion();
            if (!buildVersion.equals(mContext.getResources().getString(R.string.not_available)))
                map.put(FIRMWARE_BUILD_NUMBER, String.valueOf(buildVersion));

            String watchMacAddress = getWatchMacAddress();
            if (!watchMacAddress.equals(mContext.getResources().getString(R.string.not_available)))
                map.put(WATCH_MAC_ADDRESS, String.valueOf(watchMacAddress));

            // Build reports the literal string unknown when a value is not set, so that value is
            // skipped.
            String deviceBrandName = Build.BRAND;
            if (!deviceBrandName.equals("unknown"))
                map.put(DEVICE_BRAND, String.valueOf(deviceBrandName));

            String deviceModelName = Build.MODEL;
            if (!deviceModelName.equals("unknown"))
                map.put(DEVICE_MODEL, String.valueOf(deviceModelName));

            // An empty string from these telephony getters means the operator or SIM value is
            // unknown, and each such field is left out.
            TelephonyManager mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = mTelephonyManager.getNetworkOperator();
            if (!networkOperator.equals(""))
                map.put(NETWORK_OPERATOR_CODE, String.valueOf(networkOperator));

            String networkOperatorName = mTelephonyManager.getNetworkOperatorName();
            if (!networkOperatorName.equals(""))
                map.put(NETWORK_OPERATOR_NAME, String.valueOf(networkOperatorName));

            String simOperator = mTelephonyManager.getSimOperator();
            if (!simOperator.equals(""))
                map.put(SIM_OPERATOR_CODE, String.valueOf(simOperator));

            String simOperatorName = mTelephonyManager.getSimOperatorName();
            if (!simOperatorName.equals(""))
                map.put(SIM_OPERATOR_NAME, String.valueOf(simOperatorName));

            String dataString = createQueryStringForParameters(map);

            URL url = new URL(sDeviceRegistration);

            HttpURLConnection connection;

            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("meta", "watch");
            connection.setConnectTimeout(40 * SECONDS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Fixed-length mode sends the body without chunking and expects exactly this many
            // bytes to be written, so the length is taken from the same dataString that is printed
            // below.
            connection.setFixedLengthStreamingMode(dataString.getBytes().length);

            // send the POST output
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(dataString);
            // Closing the writer flushes the body, so the whole request is written before the
            // response is read.
            out.close();

            // getInputStream waits for the server's reply. The finally block closes the stream and
            // disconnects even when Jackson fails to parse it.
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            try {
                ObjectMapper mapper = configureObjectMapper();

                mDeviceRegistrationResponse = mapper.readValue(inputStream,
                        DeviceRegistrationResponse.class);
            } finally {
                inputStream.close();
                connection.disconnect();
            }
            response = mDeviceRegistrationResponse;
        }

        return response;
    }

    /**
     * Synchronized, so attempts started by overlapping alarm threads run one after another on the
     * singleton. The retry time defaults to now plus ten minutes: a currentTime of 1,000,000 ms
     * gives an updateTime of 1,600,000 ms.
     */
    public synchronized void runRegistration() {
        long retryTimeOffset = DateUtils.MINUTE_IN_MILLIS * 10;
        long currentTime = System.currentTimeMillis();
        long updateTime = currentTime + retryTimeOffset;

        try {
            mDeviceRegistrationResponse = registerDeviceToCloud();
            if (mDeviceRegistrationResponse != null) {
                if (mDeviceRegistrationResponse.Response != null) {
                    // A nonzero code replaces the default with the server-supplied
                    // UpdateTimestamp; a zero code keeps the default, which is then not used.
                    if (mDeviceRegistrationResponse.Response.Code != 0) {
                        updateTime = mDeviceRegistrationResponse.Response.UpdateTimestamp;
                    }
                }
            }

            // Null covers both a missing registration id and a reply with no Response object; in
            // either case the retry uses the ten-minute default.
            if (mDeviceRegistrationResponse == null || mDeviceRegistrationResponse.Response == null) {
                scheduleNextRetry(updateTime);
                LOGI(TAG, "Registration failed and retry after 10 minutes...");
                return;
            } else if (mDeviceRegistrationResponse.Response.Code != 0) {
                LOGI(TAG, "Metacloud error and error msg is: "
                        + mDeviceRegistrationResponse.Response.Reason);
                scheduleNextRetry(updateTime);
                return;
            } else {

                // GCMUtils.getInstance runs before each static GCMUtils call; its return value is
                // not used.
                GCMUtils.getInstance(mContext);
                GCMUtils.saveRegistrationId(mRegID); 
                GCMUtils.getInstance(mContext);
                GCMUtils.setGCMPreferences();

                LOGI(TAG, "save registeration id successfully.");
            }
        } catch (IOException e) {
            LOGI(TAG, "runRegistration() IOException...");
            e.printStackTrace();
            // The exception is thrown before updateTime can change, so an I/O failure always
            // retries after the ten-minute default.
            scheduleNextRetry(updateTime);
        }

    }

    /**
     * Sets one device-waking alarm at the given absolute wall-clock time in milliseconds. When it
     * fires, RegistrationAlarmReceiver starts another attempt, so failures keep repeating until
     * the cloud returns code 0.
     */
    public void scheduleNextRetry(long timestamp) {
        // After a failure, schedule the next retry.
        Intent alarmer = new Intent(mContext, RegistrationAlarmReceiver.class);
        alarmer.putExtra(EXTRA_REG_ID, mRegID);
        sAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmer, 0);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        long updateTime = timestamp;
        LOGD(TAG, "Update scheduled at " + new Date(updateTime));
        am.set(AlarmManager.RTC_WAKEUP, updateTime, sAlarmPendingIntent);
    }

    public static class RegistrationAlarmReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                LOGI(TAG, "received alarm receiver...");
                // A missing extra falls back to the static id; whichever value is chosen only
                // matters if this call creates the singleton.
                String regId = intent.getStringExtra(EXTRA_REG_ID);
                DeviceRegistration mDeviceRegistration = DeviceRegistration.getInstance(context,
                        regId != null ? regId : mRegID);
                // A new thread keeps the blocking HTTP request off the receiver's main thread.
                new Thread(mDeviceRegistration.mRegisterationTask).start();
            } catch (Exception e) {
                LOGE(TAG, "Update failed: " + e);
            }
        }
    }

    /**
     * Retrieves the watch's last known firmware version. Returns the
     * "not available" string if no watch is known or it has no firmware
     * version.
     */
    private String getWatchFirmwareVersion() {
        // Starts from the not-available sentinel so that registerDeviceToCloud can tell the field
        // is missing.
        String firmware = mContext.getResources().getString(R.string.not_available);
        final String[] PROJECTION = {
            "address"
        };

        // Get the first watch and query for its firmware
        Cursor mWatchCursor = Watches.query(mContext.getContentResolver(), PROJECTION, null, null);
        // Only the first row of the unfiltered watch query is used; a null or empty cursor keeps
        // the sentinel.
        if (mWatchCursor != null && mWatchCursor.moveToNext()) {
            String mostRecentWatch = mWatchCursor.getString(0);

            String queryResult = Watches.getFirmwareVersion(mContext.getContentResolver(),
                    mostRecentWatch);

            if (queryResult != null) {
                firmware = queryResult;
            }
        }
        // The cursor is closed on every path, including when it had no rows.
        if (mWatchCursor != null) {
            mWatchCursor.close();
        }
        return firmware;
    }

    private String getWatchBuildVersion() {
        // Same first-watch lookup as getWatchFirmwareVersion but reads the build version,
        // returning the not-available sentinel when no watch or no build version is stored.
        String buildVersion = mContext.getResources().getString(R.string.not_available);
        final String[] PROJECTION = {
            "address"
        };

        // Get the first watch and query for its build version
        Cursor mWatchCursor = Watches.query(mContext.getContentResolver(), PROJECTION, null, null);
        if (mWatchCursor != null && mWatchCursor.moveToNext()) {
            String watchAddress = mWatchCursor.getString(0);

            String queryResult = Watches.getBuildVersion(mContext.getContentResolver(), watchAddress);

            if (queryResult != null) {
                buildVersion = queryResult;
            }
        }
        if (mWatchCursor != null) {
            mWatchCursor.close();
        }
        return buildVersion;

    }

    private String getWatchMacAddress() {

        // Returns the first watch's address column as read, or the not-available sentinel when
        // there is no watch row.
        String watchAddress = mContext.getResources().getString(R.string.not_available);
        final String[] PROJECTION = {
            "address"
        };

        // Get the address of the first watch
        Cursor mWatchCursor = Watches.query(mContext.getContentResolver(), PROJECTION, null, null);
        if (mWatchCursor != null && mWatchCursor.moveToNext()) {
            watchAddress = mWatchCursor.getString(0);
        }
        if (mWatchCursor != null) {
            mWatchCursor.close();
        }
        return watchAddress;
    }

}
