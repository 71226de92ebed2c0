/*
 * Binds a fragment to IMWService in onStart and unbinds in onStop, passing the service's
 * connectivity and watch-page events to subclasses through abstract hooks. On connection,
 * onMmwServiceConnected registers the connectivity callback and the watch-mode callback is
 * registered after it; unbinding unregisters both before releasing the binding. mIsBindRequested
 * and mIsMWServiceBound together decide which teardown steps run.
 */
package com.dravolor.mwm;

import static com.dravolor.util.LogUtils.LOGE;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;

import com.dravolor.core.IMWService;
import com.dravolor.core.IMWServiceConnectivityCallback;
import com.dravolor.core.IMWServiceWatchModeCallback;
import com.dravolor.core.Watch;
import com.dravolor.util.LogUtils;

public abstract class BaseFragment extends Fragment implements
		ServiceConnection {

	

	private static final String TAG = LogUtils
			.makeLogTag(BaseFragment.class);

	/**
	 * Set from the binder in onServiceConnected and cleared to null on disconnect, so it is usable
	 * only while mIsMWServiceBound is true.
	 */
	protected IMWService mMWService;
	protected boolean mIsMWServiceBound = false;
	/**
	 * Set once bindService has been called, so unbindMWService only unbinds after a matching bind
	 * request.
	 */
	private boolean mIsBindRequested = false;

	IMWServiceConnectivityCallback mConnectivityCallback = new IMWServiceConnectivityCallback.Stub() {
		@Override
		public void onConnectionStateChanged(Watch watch) throws RemoteException {
			BaseFragment.this.onConnectionStateChanged(watch);
		}
	};

	IMWServiceWatchModeCallback mWatchModeCallback = new IMWServiceWatchModeCallback.Stub() {

		@Override
		public void onWatchPageChanged(int location) throws RemoteException {
			BaseFragment.this.onWatchPageChanged(location);
		}
	};

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mMWService = IMWService.Stub.asInterface(service);
		mIsMWServiceBound = true;
		// Subclasses overriding onMmwServiceConnected must call super, or the connectivity
		// callback is never registered.
		onMmwServiceConnected();
		try {
			mMWService.registerWatchModeCallback(mWatchModeCallback);
		} catch (RemoteException e) {
			LOGE(TAG, "Failed to register Watch mode callback");
		}
	}

	@Override
	public void onServiceDisconnected (ComponentName name) {
		mMWService = null;
		mIsMWServiceBound = false;
		onMwmServiceDisconnected();
	}

	protected void bindMWService() {
		Intent service = new Intent(IMWService.class.getName());
		getActivity().getApplicationContext();
		// Starting the service before binding keeps it running as a started service after this
		// fragment unbinds.
		getActivity().getApplicationContext().startService(service);
		getActivity().getApplicationContext().bindService(
				service,
				this,
				Context.BIND_AUTO_CREATE);
		mIsBindRequested = true;
	}

	/**
	 * Unregisters callbacks only when the connection actually completed, then releases the binding
	 * if one was requested.
	 */
	protected void unbindMWService() {
		if (mIsBindRequested) {
			if (mIsMWServiceBound) {
            try {
                mMWService.unregisterConnectivityCallback(mConnectivityCallback);
                mMWService.unregisterWatchModeCallback(mWatchModeCallback);
            } catch(RemoteException e) {
                LOGE(TAG, "Failed to unregister connectivity callback: " + e);
            }
			}
			getActivity().getApplicationContext().unbindService(this);
			mIsBindRequested = false;
			// unbindService does not trigger onServiceDisconnected, so the disconnect hook is
			// called here to tell the subclass.
			if (mIsMWServiceBound) {
				mIsMWServiceBound = false;
				onMwmServiceDisconnected();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		bindMWService();
		// Keeps this fragment instance across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		unbindMWService();
	}

	protected void onMmwServiceConnected() {
		try {
			mMWService.registerConnectivityCallback(mConnectivityCallback);
		} catch (RemoteException e) {
			LOGE(TAG, "Failed to register connectivity callback");
		}
	}

	protected abstract void onConnectionStateChanged(Watch connected);
	protected abstract void onWatchPageChanged(int page);
	protected abstract void onMwmServiceDisconnected();

}
