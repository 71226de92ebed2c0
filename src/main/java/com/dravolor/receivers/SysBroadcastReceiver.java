/*
 * Reacts to system broadcasts by pushing updates to the watch through ProtocolHelper. A time zone
 * change resends the clock. Regained connectivity resends the widget list when a configured widget
 * cell has no data on the watch. When enabled in AlertsActivity, an incoming SMS is joined from
 * its PDUs and forwarded with a vibration. Phone-state changes draw a call alert on ringing and
 * start a RingRunner thread, and offhook or idle interrupt that thread. The static fields carry
 * state between separate onReceive calls, and incomingFlag decides whether offhook and idle
 * restore the display.
 */
package com.dravolor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dravolor.core.MWMApplication;
import com.dravolor.core.ProtocolHelper;
import com.dravolor.mwm.AlertsActivity;
import com.dravolor.mwm.SettingsActivity;
import com.dravolor.mwm.adapters.WatchPageAdapter;
import com.dravolor.utils.Utils;

import java.lang.reflect.Method;

// Handles time zone, connectivity, SMS and phone call broadcasts.
public class SysBroadcastReceiver extends BroadcastReceiver {
    private static String tag = "SysBroadcastReceiver";
    /**
     * Static so the value is shared between broadcasts whichever receiver instance handles them;
     * set true on a ringing state and false on an outgoing call.
     */
    private static boolean incomingFlag = false;
    /**
     * Number from the "incoming_number" extra of the last ringing broadcast, drawn into the call
     * alert bitmap.
     */
    private static String incoming_number = null;
    
    /**
     * Fetched and cached by mVoidDismisCall on first use, then reused by later calls.
     */
    public static TelecomManager telephonyService;
	public static Class<?> clazz = null;
	public static Method method = null;
	/**
	 * Replaced on every phone-state broadcast, but a thread runs it only in the ringing branch.
	 */
	public static RingRunner ringRunner = null;
	/**
	 * Kept static so a later offhook or idle broadcast can interrupt the thread started on
	 * ringing.
	 */
	public static Thread ringRunnerThread = null;

    @Override
    
    public void onReceive(Context context, Intent intent) {
        Log.i(tag, "onReceive() - Intent:" + intent.getAction());
        TelephonyManager telephon = (TelephonyManager)MWMApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (intent.getAction().equals(android.content.Intent.ACTION_TIMEZONE_CHANGED)) {
        	Log.i(tag, "Received: timezonechanged");
			ProtocolHelper.sendRTC(context);
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// The catch covers any failure while reading the extras or sending the widget list;
			// the error is printed and the broadcast is otherwise ignored.
			try {
			    // The default of false means an intent without this extra counts as connected.
			    boolean noConnectivity = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
	            if (!noConnectivity) {
	            	//Check for empty widget
	            	boolean refreshWidgets = false;
	            	// Scans a 4x4 grid of pages by cells. A cell needs refreshing when its widget
	            	// type is non-zero but the watch has no data for it; for example, page 1 cell
	            	// 2 with type 5 and no data sets the flag. One such cell is enough.
	            	for (int i_page = 0; i_page < 4; i_page++) {
	            		for (int i_cell = 0; i_cell < 4; i_cell++) {
	            			if (WatchPageAdapter.widgetType[i_page][i_cell] != 0 && WatchPageAdapter.watchHasDataForWidget[i_page][i_cell] == false) {
	            				refreshWidgets = true;
	            			}
	            		}
	            	}
	            	if (refreshWidgets == true) {
	            		// Sends the whole widget list, not only the cells that lack data.
	            		ProtocolHelper.sendWidgetList(WatchPageAdapter.getWidgetList());
	            	}
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION) && AlertsActivity.isSMSEnabled()) {
			//SMS Received Action
			Log.i(tag, "Received: SMS");
			Bundle bundle = intent.getExtras();

			// Without a "pdus" extra nothing is sent to the watch.
			if (bundle.containsKey("pdus")) {
				Object[] data = (Object[]) bundle.get("pdus");
				SmsMessage[] smsMessage = new SmsMessage[data.length];
				String msg = "";
				String phNo = null;

				// A long SMS arrives as several PDUs, and their bodies are joined in order, so
				// parts "Hel" and "lo" give "Hello". phNo ends up as the address of the last PDU.
				for (int i = 0; i < smsMessage.length; i++) {
					smsMessage[i] = SmsMessage.createFromPdu((byte[]) data[i]);
					phNo = smsMessage[i].getOriginatingAddress();
					String subMsg = smsMessage[i].getDisplayMessageBody();
					msg = msg + subMsg;
				}
				ProtocolHelper.vibrate(500,500,2);
				
				Utils.sendSMSToWatch(context, phNo, msg);
				// Called after the message is sent, with the same arguments used after the call
				// alert bitmap below.
				ProtocolHelper.updateLcdDisplay(2, SettingsActivity.isShowSeparationLines(), 0, false);
			}
			
        } else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL) && AlertsActivity.isPhoneCallEnabled()) {
            //Outgoing Call Action
			Log.i(tag, "Received: outgoing call being made");
            Log.i(tag, "outgoing call being made!");
            // Clearing the flag makes the later offhook and idle states of this outgoing call skip
            // the interrupt and the display restore.
            incomingFlag = false;
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            
        } else if ((intent.getAction().equals("android.intent.action.Telephony.PHONE_STATE") || intent.getAction().equals("android.intent.action.PHONE_STATE")) && AlertsActivity.isPhoneCallEnabled()) {
            //Telephone Action
        	Log.i(tag, "Received: incoming phone call event");
        	
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String state = extras.getString(android.telephony.TelephonyManager.EXTRA_STATE);
                Log.i(tag, "State: " + state);
                ringRunner = new RingRunner();
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.CALL_STATE_RINGING)) {
                	Log.i(tag, "CALL_STATE_RINGING");
                    incomingFlag = true;  // marker of incoming call                   
                    incoming_number = intent.getStringExtra("incoming_number");
                    // Utils.CALL_STATE stays true only while ringing; the offhook and idle
                    // branches clear it.
                    Utils.CALL_STATE = true;
                    Bitmap bitmap = Utils.drawCallAlertBitmap("call_alert.bmp", context, incoming_number);
					// The bitmap is sent first, and the display update follows it.
					ProtocolHelper.sendLcdBitmap(bitmap,2);
					ProtocolHelper.updateLcdDisplay(2, SettingsActivity.isShowSeparationLines(), 0, false);
					ringRunnerThread = new Thread(ringRunner);
					ringRunnerThread.start();					 
					 
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || state.equals(TelephonyManager.CALL_STATE_OFFHOOK)) {
                	Log.i(tag, "CALL_STATE_OFFHOOK");
                	Utils.CALL_STATE = false;
                	
                    // Answered call and incomingFlag marker filtered out all outgoing calls
                    if (incomingFlag) {
                    	Log.i(tag, "OFFHOOK");
                    	// Null when no ringing thread has been started since the class was loaded.
                    	if(ringRunnerThread != null) {
                    		ringRunnerThread.interrupt();
                    	}
						// Restores the display with the last argument true, where the ringing path
						// passes false.
						ProtocolHelper.updateLcdDisplay(0, SettingsActivity.isShowSeparationLines(), 0, true);
                    }

                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) || state.equals(TelephonyManager.CALL_STATE_IDLE)) {
                	Log.i(tag, "CALL_STATE_IDLE");
                	Utils.CALL_STATE = false;  
                    
                    // Missed call and incomingFlag marker filtered out all outgoing calls
                    if (incomingFlag) {
                    	Log.i(tag, "IDLE");
                    	if(ringRunnerThread != null) {
                    		ringRunnerThread.interrupt();
                    	}
						ProtocolHelper.updateLcdDisplay(0, SettingsActivity.isShowSeparationLines(), 0, true);
                    }
                }
            }
        }
    }
    
    /**
     * Silences the ringer, then ends the call. Each step has its own try, so a SecurityException in
     * the first still lets the second run.
     */
    public static void mVoidDismisCall() {
		// Obtained from the application context rather than a receiver context, and cached in the
		// static field.
		if (telephonyService == null) {
			telephonyService = (TelecomManager) MWMApplication.getContext()
					.getSystemService(Context.TELECOM_SERVICE);
		}

		try {
			telephonyService.silenceRinger();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		}

		try {
			telephonyService.endCall();
		} catch (SecurityException e) {
			e.printStackTrace();
		}

	}
}
