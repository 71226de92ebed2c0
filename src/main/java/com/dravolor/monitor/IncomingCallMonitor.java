package com.dravolor.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.dravolor.notification.resident.Registry;
import com.dravolor.util.Utils;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.makeLogTag;

/**
 * Sends the call notification when the phone rings, and ends the call when the watch asks.
 */
public class IncomingCallMonitor extends BaseMonitor {
    private static final String TAG = makeLogTag(IncomingCallMonitor.class);

    private static IncomingCallMonitor sInstance;

    public static class IncomingCallInfo {
        public String contact;
        public String phone;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                final IncomingCallInfo info = new IncomingCallInfo();
                info.phone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                info.contact = Utils.getContactNameFromNumber(mContext, info.phone);
                LOGD(TAG, "Incoming call from " + info.contact);
                Registry.getInstance(mContext).getNotificationById(Registry.ID_CALL).send(info);
            }
        }
    };

    public static IncomingCallMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IncomingCallMonitor(context);
        }
        return sInstance;
    }

    private IncomingCallMonitor(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        mContext.registerReceiver(mReceiver,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Override
    protected void onStop() {
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Hangs up the ringing or current call.
     */
    public void endIncomingCall() {
        final TelecomManager telecom =
                (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
        try {
            telecom.endCall();
        } catch (SecurityException e) {
            LOGE(TAG, "Not allowed to end the call: " + e);
        }
    }
}
