package com.cyrotro.mymetmon.sensors;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.cyrotro.mymetmon.Defs;
import com.cyrotro.mymetmon.MyMET;

/**
 * Feeds GPS position and status into MyMET and notifies the UI handlers. Stops itself on the first
 * GPS status event that finds no visible activity.
 */
public class GPSGatherService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final static String TAG = "GPSGatherService";
	public static boolean started = false;
    
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
	
	// The Android GPS manager.
    private LocationManager locationManager;
	// GPS listener
    private LocationListener locationListener;
	// GPS status listener
    private GpsStatus.Listener gpsListener;
    
    /**
     * Guards against registering the listeners twice when onStartCommand is called again.
     * onDestroy clears it so a later start registers again.
     */
    private boolean init = false;
    
    @Override
    public void onCreate() {
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!init) {
			init = true;
	        Log.i(TAG, "Received start id " + startId + ": " + intent);
	
	        // Acquire a reference to the system Location Manager
	        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        
			// Define a listener for GPS position. This will be called automatically
			// when the GPS position changes.
			locationListener = new LocationListener() {
		        public void onLocationChanged(final Location location) {
		        	if (location != null) {
		   				MyMET.setLocation(location);
		   				// Notify all UI Handlers
		   				MyMET.notifyUiHandlers(Defs.MSG_UPDATE_POSITION);
		        	}
		        }
		
		        public void onStatusChanged(String provider, int status, Bundle extras) {
		   			MyMET.notifyUiHandlers(Defs.MSG_UPDATE_POSITION);
		        }
		
		        public void onProviderEnabled(String provider) {
		        	Log.i(TAG, "onPEn: "+provider);
		        }
		
		        public void onProviderDisabled(String provider) {
		        	Log.i(TAG, "onPDis: "+provider);
		        	// A disabled provider clears the stored location, so nothing stale is left
		        	// behind.
		        	MyMET.setLocation(null);
		   			// Notify all UI Handlers
		   			MyMET.notifyUiHandlers(Defs.MSG_UPDATE_POSITION);
		        }
	
	        };
	        
			// Define a listener for GPS status. This will be called automatically
			// when the GPS status changes.
			
			gpsListener = new GpsStatus.Listener() {
				public void onGpsStatusChanged(int event) {
	            	switch(event) {
	                	case GpsStatus.GPS_EVENT_STOPPED:
	                		// GPS Disabled or outage
	                		MyMET.isGPSFix = false;
	                		MyMET.isGPSEnabled = false;
	                		MyMET.setLocation(null);
	                		break;
	                	case GpsStatus.GPS_EVENT_STARTED:
	                		// GPS Enabled and awaiting fix
	                		MyMET.isGPSEnabled = true;
	                		break;
	                	case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	                		// Satellite status update; a fix counts only if the last location is recent.
	                		MyMET.gpsStatus = locationManager.getGpsStatus(null);
	                		if (MyMET.getLocation() != null)
	                			MyMET.isGPSFix = (SystemClock.elapsedRealtime() - MyMET.mLastLocationMillis) < Defs.GPS_FIX_TIMEOUT;
	                		else
	                			MyMET.isGPSFix = false;
	                		break;
	                	case GpsStatus.GPS_EVENT_FIRST_FIX:
	                		// First fix since GPS started
	                		MyMET.isGPSFix = true;
	                		MyMET.isGPSEnabled = true;
	                		break;
	            	}
					// This runs after every status event, so the service stops soon after the last
					// activity goes away. onDestroy then removes the listeners.
					if (MyMET.getInstance().isActivityVisible())
						MyMET.notifyUiHandlers(Defs.MSG_UPDATE_ORIENTATION);
					else {
						Log.i(TAG, "Exiting because no visible activities");
						GPSGatherService.this.stopSelf();
					}
				}
	        };
	        		
	        // The interval is the preference in milliseconds, default "2000". A minimum distance
	        // of 0 means only time controls the updates. A non-numeric preference value makes
	        // Long.parseLong throw.
	        locationManager.requestLocationUpdates(
	        		LocationManager.GPS_PROVIDER,
	        		Long.parseLong(MyMET.prefs.getString("pref_gps_speed", "2000")), 
	                0f, locationListener);
	        locationManager.addGpsStatusListener(gpsListener);
	        
	        // This is registered last, so a preference change always finds both listeners in
	        // place.
	        MyMET.prefs.registerOnSharedPreferenceChangeListener(GPSGatherService.this);
		}
		
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}
   
	@Override
	public void onDestroy() {
		// This undoes the registrations made in onStartCommand.
		MyMET.prefs.unregisterOnSharedPreferenceChangeListener(GPSGatherService.this);
		locationManager.removeGpsStatusListener(gpsListener);
		locationManager.removeUpdates(locationListener);
		init = false;
		Log.i(TAG, "exit");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String item) {
		// We are only interested in the case when the GPS update time is changed
		if (!item.equals("pref_gps_speed"))
			return;
		
		if (locationManager != null && locationListener != null) {
			Log.i(TAG, "Switching to update interval " + MyMET.prefs.getString("pref_gps_speed", "2000"));
			// Remove the listener and request it again so it runs at the new interval only.
			locationManager.removeUpdates(locationListener);
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					Long.parseLong(MyMET.prefs.getString("pref_gps_speed", "2000")), 
					0f, locationListener);
		}
	}

	// This is the interface for the Bind method
    public class LocalBinder extends Binder {
    	public GPSGatherService getService() {
            // Return this instance so clients can call public methods
            return GPSGatherService.this;
        }
    }
    
}
