/*
 * Lists notifications from a cursor whose columns follow Query, showing each one's name, the label
 * of the owning app and an on/off toggle (a CheckBox before Ice Cream Sandwich, a Switch from then
 * on). bindView stores the row's notification id, owner uid and configuration flags as tags on the
 * toggle, and one shared listener reads them back when the user flips it. A change is normally
 * saved through MetaContract.Notifications.setEnabled. When this app's notification 7 is switched
 * on while it needs configuring and no Twitter credentials exist, a local broadcast is sent
 * instead of saving.
 */
package com.dravolor.mwm.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import com.dravolor.core.MetaContract;
import com.dravolor.monitor.TwitterMonitor;
import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;

public class NotificationAdapter extends CursorAdapter {

    private static final String TAG = LogUtils.makeLogTag(NotificationAdapter.class);

    private Context mContext;

    /**
     * bindView reads columns by index, so the order of PROJECTION must match the constants below;
     * for example IS_ENABLED = 5 points at "is_enabled".
     */
    public interface Query {
        String[] PROJECTION = {
            "_id",
            "notification_id",
            "name",
            "owner_uid",
            "is_supported",
            "is_enabled",
            "configure_to_enable",
            "is_configured"
        };

        int _ID = 0;
        int ID = 1;
        int NAME = 2;
        int OWNER_UID = 3;
        int IS_SUPPORTED = 4;
        int IS_ENABLED = 5;
        int CONFIGURE_TO_ENABLE = 6;
        int IS_CONFIGURED = 7;
    }

    public NotificationAdapter(Context context) {
        // Starts with a null cursor and automatic requery off, so no rows appear until a cursor is
        // given to the adapter.
        super(context, null, false);

        mContext = context;
    }

    /**
     * Uses the same SDK threshold as bindView, which casts the toggle to CheckBox below Ice Cream
     * Sandwich and to Switch otherwise, so the layout must hold the matching widget.
     */
    private static int layoutId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return R.layout.notification_list_item_api10;
        else
            return R.layout.notification_list_item;

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // attachToRoot is false because the list view attaches each row itself.
        return LayoutInflater.from(context).inflate(layoutId(), viewGroup, false);
    }

    /**
     * One listener serves every row; it learns which notification changed only from the tags
     * bindView placed on the toggle.
     */
    private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            LogUtils.LOGI(TAG, "mOnCheckedChangeListener: " + isChecked);

            Long notificationId = (Long) buttonView.getTag(R.string.tag_notification_id);
            Integer ownerUid = (Integer) buttonView.getTag(R.string.tag_notification_owner_uid);
            Boolean configureToEnable = (Boolean) buttonView.getTag(R.string.tag_notification_configure_to_enable);
            Boolean isConfigured = (Boolean) buttonView.getTag(R.string.tag_notification_is_configured);

            // These checks run only when Java assertions are enabled. bindView sets all four tags
            // every time it binds a row, before the user can touch the toggle.
            assert notificationId != null;
            assert ownerUid != null;
            assert configureToEnable != null;
            assert isConfigured != null;

            // Notification 4 of this app needs the notification listener permission
            if (isChecked && notificationId == 4L && ownerUid == Process.myUid()) {
                LogUtils.LOGV(TAG, "Asking user to grant notification access...");
                // This only shows a prompt; the change below is saved whether or not access is
                // granted.
                askToGrantStatusBarNotificationAccess();
            }

            String desc = isChecked ? "enabled" : "disabled";

            LogUtils.LOGD(TAG, "Notification [" + notificationId + "," + ownerUid + "]: " + desc);

            // Only switching on an entry that needs configuration and is not yet configured comes
            // here; switching off, or entries already configured, go straight to the save in the
            // else branch.
            if (configureToEnable && !isConfigured && isChecked) {
                // Notification 7 of this app can only be enabled once Twitter credentials exist
                if (notificationId == 7L && ownerUid == Process.myUid()
                        && !TwitterMonitor.getInstance(mContext).hasAuthCredentials()) {
                    // The enabled flag is not written in this case; the broadcast carries the id
                    // and owner uid to a receiver in this process.
                    sendConfigureToEnable(notificationId, ownerUid);
                } else {
                    // Any other entry that needs configuration is enabled at once.
                    MetaContract.Notifications.setEnabled(mContext.getContentResolver(),
                            String.valueOf(notificationId), isChecked);
                }
            } else {
                MetaContract.Notifications.setEnabled(mContext.getContentResolver(),
                        String.valueOf(notificationId), isChecked);
                LogUtils.LOGD(TAG, "Save notification status: " + isChecked);
            }
        }
    };

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process.
     */
    private void sendConfigureToEnable(long notificationId, int ownerUid) {
        Intent intent = new Intent("com.meta.watch.action.CONFIGURE_TO_ENABLE");
        intent.putExtra("com.meta.watch.extra.NOTIFICATION_ID", notificationId);
        intent.putExtra("com.meta.watch.extra.EXTRA_OWNER_UID", ownerUid);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The dialog cannot be cancelled, so only the Ok button closes it, and that button opens the
     * system screen for notification listener access.
     */
    private void askToGrantStatusBarNotificationAccess() {
        AlertDialog.Builder notificationDialog = new AlertDialog.Builder(mContext);

        notificationDialog.setTitle("DravoLor Manager");

        notificationDialog.setMessage(R.string.status_bar_notification_dialog)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        // Both the dialog and this startActivity need mContext to be an activity
                        // context.
                        mContext.startActivity(intent);
                    }
                });

        AlertDialog alertDialog = notificationDialog.create();
        alertDialog.show();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView messageNotification = (TextView) view.findViewById(R.id.name);
        messageNotification.setText(cursor.getString(Query.NAME));

        TextView ownerNameTextView = (TextView) view.findViewById(R.id.owner);
        // The owner uid is shown as that app's label and is also stored as a tag below.
        int ownerUid = cursor.getInt(Query.OWNER_UID);
        String ownerName = Utils.applicationLabelByUid(context, ownerUid);
        ownerNameTextView.setText(ownerName);

        // The flag is stored as an int; any nonzero value counts as enabled.
        boolean isEnabled = cursor.getInt(Query.IS_ENABLED) != 0;

        View toggle = view.findViewById(R.id.switchButton);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // Detach the listener so a recycled view does not report a change for its previous row
            ((CheckBox) toggle).setOnCheckedChangeListener(null);

            ((CheckBox) toggle).setChecked(isEnabled);

            ((CheckBox) toggle).setOnCheckedChangeListener(mOnCheckedChangeListener);

            LogUtils.LOGD(TAG, "Old Version# Show notification ID/UID/Name/Status: "
                    + cursor.getString(Query.ID) + "/"
                    + cursor.getString(Query.OWNER_UID) + "/"
                    + cursor.getString(Query.NAME) + "/"
                    + isEnabled);

        } else {
            ((Switch) toggle).setOnCheckedChangeListener(null);

            ((Switch) toggle).setChecked(isEnabled);

            ((Switch) toggle).setOnCheckedChangeListener(mOnCheckedChangeListener);

            LogUtils.LOGD(TAG, "New Version# Show notification ID/UID/Name/Status: "
                    + cursor.getString(Query.ID) + "/"
                    + cursor.getString(Query.OWNER_UID) + "/"
                    + cursor.getString(Query.NAME) + "/"
                    + isEnabled);

        }

        // Tag interesting state onto the switch
        long notificationId = cursor.getLong(Query.ID);
        // Like is_enabled, these int columns count as true when nonzero.
        boolean configureToEnable = cursor.getInt(Query.CONFIGURE_TO_ENABLE) != 0;
        boolean isConfigured = cursor.getInt(Query.IS_CONFIGURED) != 0;

        // The values are autoboxed to Long, Integer and Boolean, matching the casts in
        // mOnCheckedChangeListener; changing a type here makes those casts throw
        // ClassCastException.
        toggle.setTag(R.string.tag_notification_id, notificationId);
        toggle.setTag(R.string.tag_notification_owner_uid, ownerUid);
        toggle.setTag(R.string.tag_notification_configure_to_enable, configureToEnable);
        toggle.setTag(R.string.tag_notification_is_configured, isConfigured);
    }
}
