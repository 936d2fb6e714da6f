/*
 * Walks the user through three calibration steps, roll, then pitch, then azimuth, recording each
 * sensor reading as a hit in the 360-bucket MyMET.positionSeen histogram that CalibrateAxisView
 * draws. Accelerometer and magnetometer events are fused into an orientation, which is also handed
 * to MyMET, and the current step picks which angle gets binned. Each step starts from a fresh
 * array, and the Next button advances until the last step finishes the activity. Sensors are
 * registered only between onResume and onPause.
 */
package com.cyrotro.mymetmon;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class CalibrateCompassActivity extends Activity implements SensorEventListener {
	private SensorManager mSensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private float[] mGravity;
	private float[] mGeomagnetic;

	/**
	 * Current step; it indexes titles and descs, so it must stay within MODE_ROLL..MODE_AZIMUTH.
	 */
	private int mode = 0;
	private static final int MODE_ROLL = 0, MODE_PITCH = 1, MODE_AZIMUTH = 2;
	private String[] titles, descs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titles = new String[3];
		descs = new String[3];
		titles[MODE_ROLL] = getString(R.string.cc_title_roll);
		titles[MODE_PITCH] = getString(R.string.cc_title_pitch);
		titles[MODE_AZIMUTH] = getString(R.string.cc_title_azimuth);
		descs[MODE_ROLL] = getString(R.string.cc_descs_roll);
		descs[MODE_PITCH] = getString(R.string.cc_descs_pitch);
		descs[MODE_AZIMUTH] = getString(R.string.cc_descs_azimuth);

		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.activity_calibratecompass);
		displayMode();
	}

	private void displayMode() {
		// Replacing the shared array clears the previous axis's hits before the new step is shown.
		MyMET.positionSeen = new int[360];
		((TextView) findViewById(R.id.textCCTitle)).setText(titles[mode]);
		((TextView) findViewById(R.id.textCCDesc)).setText(descs[mode]);
		switch (mode) {
		case MODE_ROLL:
			((ImageView) findViewById(R.id.imageViewCCRotate)).setImageResource(R.drawable.rotate_roll);
			((Button) findViewById(R.id.buttonCCNext)).setText(" Next ");
			break;
		case MODE_PITCH:
			((ImageView) findViewById(R.id.imageViewCCRotate)).setImageResource(R.drawable.rotate_pitch);
			((Button) findViewById(R.id.buttonCCNext)).setText(" Next ");
			break;
		case MODE_AZIMUTH:
			((Button) findViewById(R.id.buttonCCNext)).setText(" Finish ");
			((ImageView) findViewById(R.id.imageViewCCRotate)).setImageResource(R.drawable.rotate_azimuth);
			break;
		}
		findViewById(R.id.calibrateAxisView1).invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Cloned because the event's value array may be reused by the framework; only the
			// latest reading of each sensor is kept.
			mGravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values.clone();
		} else
			return;

		// Nothing is computed until both sensors have reported at least once; if getRotationMatrix
		// fails the reading is dropped, but the view still redraws.
		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
			if (success) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);
				MyMET.setInclination(SensorManager.getInclination(I));
				MyMET.setOrientation(orientation);
				// Each angle is shifted by 180 into 0..360 inclusive: azimuth and roll span
				// -pi..pi, while pitch spans -pi/2..pi/2 and is doubled. A roll of -90 degrees
				// lands in bucket 90; the int cast truncates toward zero, so -179.6 becomes -179
				// and bucket 1.
				int pos = 0;
				switch (mode) {
				case MODE_AZIMUTH:
					// aka compass
					pos = (int) Math.toDegrees(orientation[0]) + 180;
					break;
				case MODE_PITCH:
					// pitch * 2 gives the full range of movement, so we don't waste so much space, unlike roll
					pos = (int) Math.toDegrees(orientation[1] * 2f) + 180;
					break;
				case MODE_ROLL:
					pos = (int) Math.toDegrees(orientation[2]) + 180;
					break;
				}

				// +180 degrees is the same place on the dial as -180
				MyMET.positionSeen[pos % 360]++;
			}
		}
		findViewById(R.id.calibrateAxisView1).invalidate();

	}

	@Override
	public void onResume() {
		super.onResume();
		MyMET.getInstance().activityResumed();

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Both sensors deliver at UI rate into onSensorChanged; onPause unregisters them together
		// through the manager fetched here.
		mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

	}

	@Override
	public void onPause() {
		super.onPause();
		MyMET.getInstance().activityPaused();
		mSensorManager.unregisterListener(this);
	}

	public void ButtonOnClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCCNext:
			// Earlier steps advance mode, and displayMode then resets the histogram, so only the
			// azimuth hits remain after the activity closes.
			if (mode == MODE_AZIMUTH) {
				finish();
				// nothing to save, positionSeen is global static 
			} else {
				mode++;
				displayMode();
			}
			break;
		}
	}

}
