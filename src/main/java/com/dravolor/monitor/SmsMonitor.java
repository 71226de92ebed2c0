package com.dravolor.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.dravolor.notification.NotificationUtils;
import com.dravolor.notification.resident.Registry;
import com.dravolor.util.Utils;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.makeLogTag;

/**
 * Sends the SMS notification, with the sender's name and the text, when an SMS arrives. The parts
 * of a long SMS arrive together and are joined.
 */
public class SmsMonitor extends BaseMonitor {
    private static final String TAG = makeLogTag(SmsMonitor.class);

    private static SmsMonitor sInstance;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages == null || messages.length == 0) {
                return;
            }
            final StringBuilder body = new StringBuilder();
            for (final SmsMessage message : messages) {
                body.append(message.getDisplayMessageBody());
            }
            final String sender = Utils.getContactNameFromNumber(mContext,
                    messages[0].getOriginatingAddress());
            LOGD(TAG, "SMS from " + sender);
            Registry.getInstance(mContext).getNotificationById(Registry.ID_SMS)
                    .send(new NotificationUtils.GeneralMessage(sender, body.toString()));
        }
    };

    public static Monitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SmsMonitor(context);
        }
        return sInstance;
    }

    private SmsMonitor(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        mContext.registerReceiver(mReceiver,
                new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    @Override
    protected void onStop() {
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
