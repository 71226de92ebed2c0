/*
 * Resends the phone's current clock to the watch through ProtocolHelper.sendRTC whenever a
 * time-change broadcast arrives, logging the event first.
 */
package com.dravolor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravolor.core.ProtocolHelper;
import com.dravolor.utils.LogUtils;

public class TimeChangeReceiver extends BroadcastReceiver {
	private static final String TAG = LogUtils.makeLogTag("TimeChangeReceiver");

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.LOGD(TAG, "Time has changed, sending the new time to the watch...");
		ProtocolHelper.sendRTC(context);
	}
}
