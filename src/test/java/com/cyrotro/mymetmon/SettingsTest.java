/*
 * Tests for the settings screen and the screens it opens. PrefsActivity is reached through the
 * main menu, and each entry's intent opens the sensor list, compass calibration or About screen.
 * Changes to the speed unit, sensor rate and GPS interval must reach the main screen,
 * SensorGatherService and the location manager. The sensor list shows only recent live rows, and a
 * tap there sets the default device. Calibration steps through roll, pitch and azimuth, and the
 * tests check the MyMET.positionSeen counts at each step.
 */
package com.cyrotro.mymetmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotro.mymetmon.sensors.SensorGatherService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Settings and the screens that it opens: sensor list, compass calibration and About.
 */
public class SettingsTest extends AppTestBase {

	/**
	 * Opens settings the way a user would, through the main activity's settings menu item.
	 */
	private PrefsActivity openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return openStarted(main, PrefsActivity.class);
	}

	/**
	 * Checks that the preference's intent targets the expected activity, then starts that activity
	 * with the same intent and runs the main looper.
	 */
	private <T extends android.app.Activity> T openEntry(PrefsActivity prefs, String key, Class<T> cls) {
		Intent intent = prefs.getPreferenceScreen().findPreference(key).getIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	@Test
	public void settingsListEntriesAndTheirChangesReachScreenAndServices() {
		MainActivity main = startMain();
		PrefsActivity prefs = openSettings(main);
		PreferenceScreen screen = prefs.getPreferenceScreen();
		for (String key : new String[] { "units_temperature", "units_speed", "units_distance", "units_position", "pref_sensor_speed",
				"pref_sensor_avg", "pref_gps_speed", "pref_lescan_sleep", "pref_screenon", "pref_share_tiny", "sensor_list",
				"calibrate_compass", "about" }) {
			assertNotNull(key, screen.findPreference(key));
		}

		((ListPreference) screen.findPreference("units_speed")).setValue(Defs.UNITS_MPH);
		// After the switch to MPH, 10 m/s shows as 10 × 2.2369 ≈ 22.37.
		windSensor.broadcast(10f, 50f, 50f, 245f, -70);
		assertEquals("22.37", text(main, R.id.textWindSpeed));
		assertEquals("MPH", text(main, R.id.textWindSpeedU));

		SensorGatherService sensors = (SensorGatherService) services.get(SensorGatherService.class);
		// The listener is removed first, so the listeners found below come from the rate change
		// re-registering them.
		sensorManager().unregisterListener(sensors);
		((ListPreference) screen.findPreference("pref_sensor_speed")).setValue("0");
		assertTrue(shadowOf(sensorManager()).hasListener(sensors, sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
		assertTrue(shadowOf(sensorManager()).hasListener(sensors, sensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));

		((ListPreference) screen.findPreference("pref_gps_speed")).setValue("5000");
		// The new 5000 ms interval leaves exactly one GPS request, so the earlier request does not
		// remain alongside it.
		List<android.location.LocationRequest> gps = shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER);
		assertEquals(1, gps.size());
		assertEquals(5000, gps.get(0).getIntervalMillis());
	}

	/**
	 * Inserts a live row (sampleset_id −1) for a sensor, last seen at the given time.
	 */
	private void liveRow(String address, String name, long time) {
		ContentValues v = new ContentValues();
		v.put("sampleset_id", -1);
		v.put("sensor_address", address);
		v.put("sensor_name", name);
		v.put("sample_time", time);
		app.getContentResolver().insert(SAMPLES, v);
	}

	@Test
	public void sensorListShowsSensorsOfTheLastMinuteAndATapMakesTheDefault() {
		MainActivity main = startMain();
		windSensor.broadcast(3f, 50f, 50f, 245f, -70);
		// A second sensor with the device name but its own address, with battery 205 and RSSI −95.
		new WindSensorStandIn(Defs.MyMET_DEVICE_NAME, "AA:BB:CC:DD:EE:FF").broadcast(4f, 50f, 50f, 205f, -95);
		// A row last seen two minutes ago is outside the last minute, so the list leaves it out.
		liveRow("11:11:11:11:11:11", "Old", System.currentTimeMillis() - 2 * Defs.TIMEMS_MINUTE);

		SensorListActivity list = openEntry(openSettings(main), "sensor_list", SensorListActivity.class);
		ListView lv = list.getListView();
		// Two sensors are listed: the one heard first and the new address.
		waitFor(() -> lv.getAdapter().getCount() == 2);
		// The list's child views are created here so that getChildAt can reach the rows.
		shadowOf(lv).populateItems();
		TextView address = (TextView) lv.getChildAt(1).findViewById(R.id.textSLAddress);
		assertEquals("AA:BB:CC:DD:EE:FF", address.getText().toString());
		assertEquals("-95", ((TextView) lv.getChildAt(1).findViewById(R.id.textSLRSSI)).getText().toString());
		assertEquals("205.0", ((TextView) lv.getChildAt(1).findViewById(R.id.textSLBattery)).getText().toString());
		// An RSSI of −95 and a battery of 205 each give drawable level 2.
		assertEquals(2, ((ImageView) lv.getChildAt(1).findViewById(R.id.imageViewSLRSSI)).getDrawable().getLevel());
		assertEquals(2, ((ImageView) lv.getChildAt(1).findViewById(R.id.imageViewSLBattery)).getDrawable().getLevel());
		assertTrue(((TextView) lv.getChildAt(0).findViewById(R.id.textSLLastSeen)).getText().toString().startsWith("Last Reading: "));

		// The tap on row 1 stores that sensor's address as the default device and closes the list.
		lv.performItemClick(lv.getChildAt(1), 1, lv.getAdapter().getItemId(1));
		assertEquals("AA:BB:CC:DD:EE:FF", MyMET.prefs.getString("device_address", null));
		assertTrue(list.isFinishing());
	}

	@Test
	public void calibrationStepsThroughRollPitchAzimuthThenCloses() {
		// Calibration opens on the roll step, with the roll title, description and rotation image.
		CalibrateCompassActivity cc = openEntry(openSettings(startMain()), "calibrate_compass", CalibrateCompassActivity.class);
		assertEquals(app.getString(R.string.cc_title_roll), text(cc, R.id.textCCTitle));
		assertEquals(app.getString(R.string.cc_descs_roll), text(cc, R.id.textCCDesc));
		assertEquals(R.drawable.rotate_roll, shadowOf(((ImageView) cc.findViewById(R.id.imageViewCCRotate)).getDrawable()).getCreatedFromResId());
		sendMotion(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		sendMotion(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -30f);
		// A flat phone, with a roll of 0, is counted at index 180.
		assertTrue(MyMET.positionSeen[180] > 0);

		Button next = (Button) cc.findViewById(R.id.buttonCCNext);
		next.performClick();
		assertEquals(app.getString(R.string.cc_title_pitch), text(cc, R.id.textCCTitle));
		// Next moves on to pitch and clears the counts that roll had recorded.
		assertEquals(0, MyMET.positionSeen[180]);
		next.performClick();
		assertEquals(app.getString(R.string.cc_title_azimuth), text(cc, R.id.textCCTitle));
		// On the azimuth step, which is the last, the button reads Finish.
		assertEquals(" Finish ", next.getText().toString());
		sendMotion(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -30f);
		// The heading of 270° from this field is counted at index 90.
		assertTrue(MyMET.positionSeen[90] > 0);
		next.performClick();
		assertTrue(cc.isFinishing());
	}

	@Test
	public void pitchStandingOnTheTopEdgeCountsAtTheDialStart() {
		CalibrateCompassActivity cc = openEntry(openSettings(startMain()), "calibrate_compass", CalibrateCompassActivity.class);
		cc.findViewById(R.id.buttonCCNext).performClick();
		// On the pitch step, a phone standing on its top edge has gravity along −y, and that
		// reading is counted at index 0.
		sendMotion(Sensor.TYPE_ACCELEROMETER, 0f, -9.81f, 0f);
		sendMotion(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -30f);
		assertTrue(MyMET.positionSeen[0] > 0);
	}

	@Test
	public void aboutShowsVersionAndSupportLink() {
		AboutActivity about = openEntry(openSettings(startMain()), "about", AboutActivity.class);
		assertEquals("Version " + app.getString(R.string.app_version), text(about, R.id.textAAVersion));
		assertEquals(app.getString(R.string.app_builddate), text(about, R.id.textAAVDate));
		TextView www = (TextView) about.findViewById(R.id.textAAWWW);
		// The support text holds exactly one link, and it points at the tech support address
		// string.
		assertEquals(1, www.getUrls().length);
		assertEquals(app.getString(R.string.www_techsupport), ((URLSpan) www.getUrls()[0]).getURL());
	}
}
