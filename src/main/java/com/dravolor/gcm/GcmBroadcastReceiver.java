/*
 * Receives push messages and logs their extras. When a data message's instance belongs to a known
 * cloud widget, its result is handed straight to that widget in ResidentWidgetsRegistry.
 * checkEachEntityOfCloudWidget maps the instance id and sender datasource id to a local widget id,
 * or to -1, and that outcome travels on as the CloudWidgetValid extra. Each data message that gets
 * past the checks is then passed to GcmIntentService under a wake lock, and the service uses the
 * flag to decide whether to unregister the instance in the cloud. Parse and lookup failures
 * release the wake lock through completeWakefulIntent.
 */
package com.dravolor.gcm;

import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dravolor.core.MetaContract.InstantiatedWidgets;
import com.dravolor.widget.resident.ResidentWidgetsRegistry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link BroadcastReceiver} handles incoming broadcasts from the GCM
 * service. The primary event we handle here is the GCM message broadcast..
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    static final String TAG = makeLogTag(GcmBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // Logs every extra before any filtering.
            for (String k : extras.keySet()) {
                LOGI(TAG, "received: " + k + "=" + extras.get(k).toString());
            }

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // The getMessageType() intent parameter must be the intent you
            // received in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);
            // Only bundles with exactly five extras continue; any other bundle returns early,
            // which also skips setResultCode at the end.
            if (extras.keySet().size() != 5) {
                return;
            }

            // ============================= Residual Cloud Widget
            // =================================
            String instanceId = extras.getString("i");
            String widgetId = extras.getString("t");
            String payload = extras.getString("p");
            // The p extra must be a JSON object containing fields c and p. If either is missing,
            // the JSONException is caught below and the wake lock is released.
            JSONObject mObject = new JSONObject(payload);
            String payload_error_code = mObject.getString("c");
            String payload_result = mObject.getString("p");
            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    long id = -1;
                    // Resolves to a local widget id only when one of the instance's records
                    // matches the sender's datasource id, and to -1 otherwise.
                    id = checkEachEntityOfCloudWidget(context, instanceId, widgetId);
                    // GcmIntentService reads this flag to decide whether the instance has to be
                    // unregistered in the cloud.
                    intent.putExtra("CloudWidgetValid", id != -1);

                    ComponentName comp = new ComponentName(context.getPackageName(),
                            GcmIntentService.class.getName());
                    // Only a valid match delivers the payload directly to the widget here; the
                    // intent goes on to the service in both cases.
                    if (id != -1 && instanceId != null && widgetId != null && payload != null)
                        hasUpdateFromCloudForWidget(context, id, instanceId, payload_error_code,
                                payload_result);

                    // The same intent, now retargeted at GcmIntentService, is started while
                    // holding a wake lock, which the service releases when it finishes.
                    startWakefulService(context, (intent.setComponent(comp)));

                } else if ("SERVICE_NOT_AVAILABLE".equals(messageType)) {
                    LOGI(TAG, "GCM service not available");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Releases the wake lock attached to this intent, if there is one, because the service
            // that would normally release it is not started.
            completeWakefulIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
            completeWakefulIntent(intent);
        }

        setResultCode(Activity.RESULT_OK);

    }

    /**
     * Integer.valueOf throws NumberFormatException for a non-numeric instance id, and the generic
     * catch in onReceive handles it.
     */
    private void hasUpdateFromCloudForWidget(Context context, long id, String instanceId,
            String error_code, String payload) {

        LOGI(TAG, "hasUpdateFromCloudForWidget() " + error_code + ", payload: " + payload
                + ", widget id: " + id + ", instance id: " + instanceId);
        ResidentWidgetsRegistry
                .getInstance(context).getWidgetById(id)
                .hasPushUpdateForInstance(Integer.valueOf(instanceId), error_code, payload);
    }

    /**
     * Returns the local widget id if the instance belongs to a cloud widget
     * whose datasource matches the given one, otherwise -1.
     */
    private long checkEachEntityOfCloudWidget(Context context, String instanceId, String widgetId) {
        long id = -1;
        // Selects every instantiated widget row with this instance id, so several rows may be
        // checked.
        String selection = "instance_id" + "=?";
        String[] selectionArgs = {
            instanceId
        };

        Cursor mInstantiatedWidgetsCursor = InstantiatedWidgets.query(
                context.getContentResolver(),
                null, selection,
                selectionArgs);
        EntityIterator iterator = InstantiatedWidgets
                .newEntityIterator(mInstantiatedWidgetsCursor);

        try {
        while (iterator.hasNext()) {
            Entity entity = iterator.next();
            String widget_Id = entity.getEntityValues().getAsString("widget_id");
            assert widget_Id != null;
            // Each listed local widget id accepts exactly one datasource id, and a matching row
            // sets id to that local widget id; later matches overwrite earlier ones. For example,
            // a row with widget_id 14 and widgetId m_10000109 gives 14, while widget_id 14 with
            // any other datasource id leaves -1.
            if (Integer.parseInt(widget_Id) == 13) {
                if (widgetId.equals("m_10000107")) {
                    id = 13;
                }

            } else if (Integer.parseInt(widget_Id) == 14) {
                if (widgetId.equals("m_10000109")) {
                    id = 14;
                }

            } else if (Integer.parseInt(widget_Id) == 16) {
                if (widgetId.equals("m_10000130")) {
                    id = 16;
                }

            } else if (Integer.parseInt(widget_Id) == 17) {
                if (widgetId.equals("m_10000135")) {
                    id = 17;
                }

            } else if (Integer.parseInt(widget_Id) == 15) {

                if (widgetId.equals("m_10000115")) {
                    id = 15;
                }

            }
        }

        } finally {
            // Closes the underlying cursor whether or not the loop completes.
            mInstantiatedWidgetsCursor.close();
        }
        LOGI(TAG, "id:" + id);
        return id;
    }

}
