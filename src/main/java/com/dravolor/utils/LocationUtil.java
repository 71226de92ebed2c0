package com.dravolor.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.dravolor.core.MWMApplication;

public class LocationUtil {
/**
 * A single shared instance, created on the first getInstance call.
 */
private static LocationUtil locationUtil = null;
	
	private LocationManager mLocationManager;

	/**
	 * Two minutes is 120000 ms, the time window used by getBetterLocation. The 10000 ms and 10 m
	 * values are the minimum time and distance for update requests.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final int TEN_SECONDS = 1000 * 10;
	private static final int TEN_METERS = 10;
	
	private LocationUtil(){
		mLocationManager = (LocationManager) MWMApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
	
	public static LocationUtil getInstance(){
		if(locationUtil == null){
			locationUtil = new LocationUtil();
		}
		return locationUtil;
	}
	
	/**
	 * Returns the better last known fix from GPS and network. Returns null when both providers are
	 * disabled or neither has a fix.
	 */
	public Location getLocation(){
		Location Reading_gps=null;
		Location Reading_network=null;
		Location BestReading=null;
		Log.i("LocationUtils", "getLocation - start");
		Log.i("LocationUtils", "getLocation - 1");
		mLocationManager.removeUpdates(listener);

		// Read the last known GPS position
		Reading_gps= requestUpdatesFromProvider(android.location.LocationManager.GPS_PROVIDER);
		Log.i("LocationUtils", "getLocation - 3");
		// Read the last known network position
		Reading_network= requestUpdatesFromProvider(android.location.LocationManager.NETWORK_PROVIDER);
		Log.i("LocationUtils", "getLocation - 4");
		
		Log.i("LocationUtils", "getLocation - 5");
		if(Reading_gps != null && Reading_network != null)
			BestReading = getBetterLocation(Reading_gps,Reading_network);
		else if(Reading_gps != null)
			BestReading = Reading_gps;
		else if(Reading_network != null)
			BestReading = Reading_network;
		
		Log.i("LocationUtils", "getLocation - fini");
		
		return BestReading;
	}
	
	private Location requestUpdatesFromProvider(String provider)
	{
		Location location = null;
		
		// A disabled provider gives null. The listener is removed before returning, so no updates
		// outlive this call.
		if ( mLocationManager.isProviderEnabled(provider) )
		{
			mLocationManager.requestLocationUpdates(provider, TEN_SECONDS, TEN_METERS, listener);
			location = mLocationManager.getLastKnownLocation(provider);
			mLocationManager.removeUpdates(listener);
		}
		
		return location;
	}
	
	private final LocationListener listener = new LocationListener() {					
		public void onLocationChanged(android.location.Location location) {
			updateUILocation(location);
		}

		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	/**
	 * Time decides first: a gap over two minutes picks the newer fix outright. For example, new at
	 * 200000 ms against current at 50000 ms gives 150000 > 120000, so the new fix wins whatever
	 * its accuracy.
	 */
	protected Location getBetterLocation(Location newLocation,Location currentBestLocation) {
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return newLocation;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;

	    // If it's been more than two minutes since the current location, use the new location
	    if (isSignificantlyNewer) {
	        return newLocation;
	    // If the new location is more than two minutes older, it must be worse
	    } else if (isSignificantlyOlder) {
	        return currentBestLocation;
	    }
	    Location returnLocation=null;

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	    boolean isLessAccurate = accuracyDelta > 0;

	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
	                currentBestLocation.getProvider());

	    // Determine location quality using a combination of timeliness and accuracy
	    if (isMoreAccurate) {
	        returnLocation= newLocation;
	    } else if (isNewer && !isLessAccurate) {
	        returnLocation= newLocation;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        returnLocation= newLocation;
	    }else
	    	returnLocation = currentBestLocation;
	    
	    return returnLocation;
	}
	 
	/**
	 * Null-safe: two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1,String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	public void realeaseListener(){
		mLocationManager.removeUpdates(listener);
	}
	
	private void updateUILocation(Location location) {
		//TODO: set a real listener over here
	}
}
