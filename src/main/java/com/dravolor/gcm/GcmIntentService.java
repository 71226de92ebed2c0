package com.dravolor.gcm;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.makeLogTag;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dravolor.util.GCMUtils;
import com.dravolor.util.WidgetUtils;

/**
 * Runs on the IntentService worker thread, so the network call in runUnregistration is allowed
 * here.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = makeLogTag(GcmIntentService.class);

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    private String mRegID;
    private String mInstanceId;
    private String mWidgetId;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * We handle GCM messages here. Push messages for widget instances that are
     * not known locally get unregistered in the cloud.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // The flag is set by GcmBroadcastReceiver. When it is absent the message counts as
                // invalid, which leads to unregistration.
                boolean isValid = intent.getBooleanExtra("CloudWidgetValid", false);

                if (!isValid) {
                    try {

                        // An unregister request is sent only when a registration id is stored.
                        // Otherwise only getRegistrationId is called, and nothing is sent.
                        if (GCMUtils.getInstance(this).hasRegistrationID()) {
                            mRegID = GCMUtils.getInstance(this).fetchRegistrationID();
                            mInstanceId = extras.getString("i");
                            mWidgetId = extras.getString("t");
                            runUnregistration(mRegID, mInstanceId, mWidgetId);

                        } else {
                            mRegID = GCMUtils.getInstance(this).getRegistrationId();
                        }

                    } catch (Exception e) {
                        LOGE(TAG, "Unregister widget instance failed...");
                        e.printStackTrace();
                    }

                } else {
                    // Valid messages were already delivered to the widget by the receiver, so
                    // nothing more is done here.
                    LOGI(TAG, "Received push message: p");
                }

            } else if ("SERVICE_NOT_AVAILABLE".equals(messageType)) {
                LOGI(TAG, "GCM service not available");
            }

        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Asks the cloud to stop pushing this instance and datasource to the registration id. A null
     * reply, a nonzero Code or an IOException is only logged, and there is no retry.
     */
    public synchronized void runUnregistration(String registrationID, String instanceID,
            String datasourceID) {
        try {
            PushMessage.PushMessageResponse mPushMessageResponse = WidgetUtils.UnregisterPushInCloud(
                    "https://api.example/metacloud/push/push_register.php",
                    registrationID,
                    instanceID,
                    datasourceID);

            if (mPushMessageResponse == null) {
                LOGE(TAG, "Unregistration failed and parse the response has error.");
                return;
            } else if (mPushMessageResponse.Response.Code != 0) {
                LOGE(TAG, "Metacloud error and error msg is: "
                        + mPushMessageResponse.Response.Reason);
                return;
            } else {

                LOGD(TAG, "Successfully unregister this widget instance.");
            }
        } catch (java.io.IOException e) {
            LOGI(TAG, "runRegistration() IOException...");
            e.printStackTrace();
        }
    }
}
