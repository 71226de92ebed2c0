package com.dravolor.receivers;

import android.os.Looper;

import com.dravolor.core.ProtocolHelper;
import com.dravolor.utils.Utils;

public class RingRunner implements Runnable{

	@Override
	public void run() {
		try {
			// Vibrates every 2 s while Utils.CALL_STATE stays true. The flag is checked before
			// vibrating and again after each sleep.
			while(true)
			{
				if(Utils.CALL_STATE==false)
					return;
				ProtocolHelper.vibrate(500, 500, 2);
				Thread.sleep(2000);
				if(Utils.CALL_STATE==false)
					break;
			}
			Thread.currentThread().interrupt();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void quit()
	{
		Looper.getMainLooper().quit();
	}
}
