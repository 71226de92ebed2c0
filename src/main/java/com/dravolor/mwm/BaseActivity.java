/*
 * Base for screens that use the service: binding starts in onStart and ends in onStop. Once
 * connected, the activity registers itself as a device connection listener, then calls the
 * subclass hook. The service reference is null before connection and after disconnection.
 */
package com.dravolor.mwm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dravolor.core.DeviceConnectionListener;
import com.dravolor.core.MWMService;

public abstract class BaseActivity extends Activity implements DeviceConnectionListener {
    protected MWMService mMWMService;    
    protected boolean mIsMWMServiceBound;

    private ServiceConnection mMWMServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mMWMService = ((MWMService.MWMServiceBinder)service).getService();
            // Registration happens before the subclass hook, so the hook can rely on receiving
            // connection events.
            mMWMService.registerDeviceConnectionListener(BaseActivity.this);
            
            // let sub classes setup their views, etc...
            onMmwServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            mMWMService = null;

            // let sub classes cleanup their views, etc...
            onMwmServiceDisconnected();
        }        
    };    

    protected void bindMwmService() {
        final Intent intent = new Intent(this, MWMService.class);
	    // Binding through the application context, with BIND_AUTO_CREATE creating the service if
	    // it is not running.
	    getApplicationContext().bindService(intent,
	                    mMWMServiceConnection, Context.BIND_AUTO_CREATE);
	    // The flag is set as soon as binding is requested, so onStop unbinds even if no connection
	    // has arrived yet.
	    mIsMWMServiceBound = true;
    }

    protected void unbindMwmService() {
        if (mIsMWMServiceBound) {
        	getApplicationContext().unbindService(mMWMServiceConnection);
            mIsMWMServiceBound = false;
        }        
    }


    @Override
    protected void onStart() {
      super.onStart();
      bindMwmService();
    }

    @Override
    protected void onStop() {
      super.onStop();
      // the service may not be connected yet, or already disconnected
      if (mMWMService != null) {
          mMWMService.unregisterDeviceConnectionListener(this);
      }
      unbindMwmService();
    }
    
    protected abstract void onMmwServiceConnected();
    protected abstract void onMwmServiceDisconnected();
}
