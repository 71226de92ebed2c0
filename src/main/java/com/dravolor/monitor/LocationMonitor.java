package com.dravolor.monitor;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGW;
import static com.dravolor.util.LogUtils.makeLogTag;

/**
 * Keeps the phone's latest location fix, from the network and GPS providers.
 */
public class LocationMonitor extends BaseMonitor {
    private static final String TAG = makeLogTag(LocationMonitor.class);

    private static final long MIN_TIME_MILLIS = 10 * 60 * 1000;
    private static final float MIN_DISTANCE_METERS = 1000;
    private static final String[] PROVIDERS = {
            LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER
    };

    private static LocationMonitor sInstance;

    private volatile Location mLocation;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            keep(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static LocationMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationMonitor(context);
        }
        return sInstance;
    }

    private LocationMonitor(Context context) {
        super(context);
    }

    private void keep(Location location) {
        if (location != null && (mLocation == null || location.getTime() >= mLocation.getTime())) {
            LOGD(TAG, "Location: " + location.getLatitude() + "," + location.getLongitude());
            mLocation = location;
        }
    }

    /**
     * @return the latest fix, or null when there is none
     */
    public Location getLocation() {
        return mLocation;
    }

    @Override
    protected void onStart() {
        final LocationManager manager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (final String provider : PROVIDERS) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    keep(manager.getLastKnownLocation(provider));
                    manager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS,
                            mListener, Looper.getMainLooper());
                }
            } catch (RuntimeException e) {
                // No such provider, or no permission for it.
                LOGW(TAG, "Location provider " + provider + " not available: " + e);
            }
        }
    }

    @Override
    protected void onStop() {
        ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .removeUpdates(mListener);
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
