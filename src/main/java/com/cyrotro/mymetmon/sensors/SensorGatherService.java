/*
 * Reads the accelerometer and magnetometer and, while an app activity is visible, turns each pair
 * of latest readings into a rotation matrix, then publishes orientation (azimuth, pitch, roll) and
 * inclination to MyMET. The static started flag makes sensor and preference registration happen
 * once, however many start commands arrive. Once no activity is visible, the next sensor event
 * stops the service, and onDestroy undoes the registrations. A change to the sensor-speed
 * preference re-registers both sensors at the new rate.
 */
package com.cyrotro.mymetmon.sensors;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cyrotro.mymetmon.MyMET;

import java.util.Timer;

public class SensorGatherService extends Service implements SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private final static String TAG = "SensorGatherService";
	/**
	 * Set by the first start command and cleared in onDestroy, so a restart after stopping
	 * registers afresh.
	 */
	public static boolean started = false;
	// Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    private Timer uiTimer;
    // Keep track of sensor data
    private SensorManager mSensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Latest readings from each sensor, null until that sensor first reports; both must be present
     * before orientation is computed.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    
    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (!started) {
			started = true;
	        Log.i(TAG, "Received start id " + startId + ": " + intent);
			
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

			// For the magnetic orientation we need accelerometer (Sensor.TYPE_ACCELEROMETER and magnetometer (Sensor.TYPE_MAGNETIC_FIELD)
			accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			// The preference string is parsed to an int and passed as the sampling delay, with 2
			// as the default.
			mSensorManager.registerListener(this, accelerometer, Integer.parseInt(MyMET.prefs.getString("pref_sensor_speed", "2")));
			mSensorManager.registerListener(this, magnetometer, Integer.parseInt(MyMET.prefs.getString("pref_sensor_speed", "2")));
			MyMET.prefs.registerOnSharedPreferenceChangeListener(SensorGatherService.this);
		}
		
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
    }
    
	@Override
	public void onDestroy() {
		MyMET.prefs.unregisterOnSharedPreferenceChangeListener(SensorGatherService.this);
		// This one call removes the listener from both sensors.
		mSensorManager.unregisterListener(this);
		started = false;
		Log.i(TAG, "exit");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch(event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// Copied because the framework owns the event's values array.
				mGravity = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				mGeomagnetic = event.values.clone();
				break;
			default:
				// Other sensor types return here, before any orientation work or visibility check.
				return;
		}
		
		if (MyMET.getInstance().isActivityVisible()) {
			if (mGravity != null && mGeomagnetic != null) {
		        float[] R = new float[9];
		        float[] I = new float[9];
		        boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
		        if (success) {
		          float[] orientation = new float[3];
		          SensorManager.getOrientation(R, orientation);
		          // At this point, orientation contains the azimuth(direction), pitch and roll values.
				  MyMET.setInclination(SensorManager.getInclination(I));
		          MyMET.setOrientation(orientation);
		        }
		    }
		}
        else {
			Log.i(TAG, "Exiting because no visible activities");
			// stopSelf leads to onDestroy, which unregisters the sensors and resets started.
			SensorGatherService.this.stopSelf();
        }

	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String item) {
		// We are only interested in the case when the sensor update time is changed
		if (!item.equals("pref_sensor_speed"))
			return;
		// Skips re-registering if the preference changes before the first start, or if the device
		// lacks either sensor.
		if (mSensorManager != null && accelerometer != null && magnetometer != null) {
			Log.i(TAG, "Switching to update interval " + MyMET.prefs.getString("pref_sensor_speed", "2"));
			// Unregistering first keeps the listener from staying on each sensor at the old rate
			// as well.
			mSensorManager.unregisterListener(this);
			mSensorManager.registerListener(this, accelerometer, Integer.parseInt(MyMET.prefs.getString("pref_sensor_speed", "2")));
			mSensorManager.registerListener(this, magnetometer, Integer.parseInt(MyMET.prefs.getString("pref_sensor_speed", "2")));
		}
	}

	// This is the interface for the Bind method
    public class LocalBinder extends Binder {
    	public SensorGatherService getService() {
            // Return this instance so clients can call public methods
            return SensorGatherService.this;
        }
    }
}
