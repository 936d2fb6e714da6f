/*
 * Robolectric tests of the main screen, which start MainActivity and then feed it BLE wind
 * broadcasts from windSensor, accelerometer and magnetic field events, locations and GpsStatus
 * events. Each test checks what shows in the views and in MyMET's shared fields, preferences and
 * sample rows. Units are set in MyMET.prefs before startMain, and inputs are sent before the
 * screen is read.
 */
package com.cyrotro.mymetmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GpsStatus;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.cyrotro.mymetmon.schema.Sensor;
import java.util.Arrays;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import com.cyrotro.mymetmon.ble.BLEScannerService;
import com.cyrotro.mymetmon.sensors.GPSGatherService;
import com.cyrotro.mymetmon.sensors.SensorGatherService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsPagesMenuAndRunsTheServices() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Compass", pager.getAdapter().getPageTitle(0));
		assertEquals("Map", pager.getAdapter().getPageTitle(1));
		assertEquals("Logbook", pager.getAdapter().getPageTitle(2));
		assertNotNull(main.findViewById(R.id.compassView));
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_log));
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_settings));
		// Before any broadcast is heard, the device status shows the waiting text.
		assertEquals(app.getString(R.string.mymet_waiting), text(main, R.id.textDeviceStatus));

		// The services are looked up in services only after runStartedServices has run them.
		runStartedServices();
		assertTrue(services.get(BLEScannerService.class) != null);
		assertTrue(services.get(SensorGatherService.class) != null);
		assertTrue(services.get(GPSGatherService.class) != null);
		// Starting the scanner leaves exactly one LE scan callback on the default adapter.
		assertEquals(1, shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
	}

	@Test
	public void broadcastShowsOnTheMainScreenInTheChosenUnits() {
		// Knots and Celsius are stored before the activity starts, so the readings below arrive in
		// those units.
		MyMET.prefs.edit().putString("units_speed", Defs.UNITS_KNOTS).putString("units_temperature", Defs.UNITS_C).apply();
		MainActivity main = startMain();
		// The test expects the first broadcast to return 1.
		assertEquals(1, windSensor.broadcast(10f, 50f, 50f, 245f, -70));
		windSensor.broadcast(20f, 50f, 50f, 245f, -70);

		// The current speed is the latest reading: 20 m/s × 1.9438 ≈ 38.88 KN. The average of 10
		// and 20 is 15 m/s ≈ 29.16 KN, and the maximum is the 20 m/s reading again.
		assertEquals("38.88", text(main, R.id.textWindSpeed));
		assertEquals("29.16", text(main, R.id.textWindAvg));
		assertEquals("38.88", text(main, R.id.textWindMax));
		assertEquals("KN", text(main, R.id.textWindSpeedU));
		// Temperature and wind chill are sent as 50 and shown in Celsius: (50 − 32) × 5 / 9 =
		// 10.0.
		assertEquals("10.0", text(main, R.id.textTemperature));
		assertEquals("10.0", text(main, R.id.textWindChill));
		assertEquals("\u00B0C", text(main, R.id.textTemperatureU));
		// the name shown is the advertisement's 16 name bytes
		assertEquals(Defs.MyMET_DEVICE_NAME.substring(0, 16), text(main, R.id.textDeviceStatus));
		// An RSSI of −70 gives signal level 4.
		assertEquals(4, ((ImageView) main.findViewById(R.id.imageViewRSSI)).getDrawable().getLevel());
		// The sensor that was heard becomes the stored device address.
		assertEquals(SENSOR_ADDRESS, MyMET.prefs.getString("device_address", null));
		// Live readings carry sampleset_id −1, and two broadcasts from one sensor still leave a
		// single live row for it.
		assertEquals(1, count(SAMPLES, "sampleset_id = -1 AND sensor_address = ?", SENSOR_ADDRESS));
	}

	@Test
	public void otherDevicesLengthsAndOutOfRangeValuesAreIgnored() {
		MainActivity main = startMain();
		windSensor.broadcast(3f, 20f, 20f, 245f, -70);
		// This device has another name, so it is ignored even though its address is new.
		WindSensorStandIn other = new WindSensorStandIn("SomeOtherDevice", "66:55:44:33:22:11");
		other.broadcast(9f, 20f, 20f, 245f, -70);
		// A record cut to 61 bytes has the wrong length.
		windSensor.broadcast(Arrays.copyOf(windSensor.record(9f, 20f, 20f, 245f), 61), -70);
		// The speed 600 and, on the next line, the temperature 501 are both out of range.
		windSensor.broadcast(600f, 20f, 20f, 245f, -70);
		windSensor.broadcast(9f, 501f, 20f, 245f, -70);

		// Only the first reading of 3 m/s is kept. It leaves one sample row and one current
		// sensor.
		assertEquals("3.00", text(main, R.id.textWindSpeed));
		assertEquals(1, count(SAMPLES, null));
		assertEquals(1, MyMET.currentSensors.size());
	}

	@Test
	public void withoutBluetoothAStickyRestartStopsTheScanner() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BLEScannerService scanner = Robolectric.buildService(BLEScannerService.class).create().get();
		// A null intent is how a sticky service restart arrives, and without Bluetooth support the
		// scanner then stops itself.
		scanner.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(scanner).isStoppedBySelf());
	}

	@Test
	public void coldWindAndLowBatteryAreDecoded() {
		MainActivity main = startMain();
		// The battery value 90 and an RSSI of −95 drive the low battery status and the weaker
		// signal level checked below.
		windSensor.broadcast(5f, -10f, 0f, 90f, -95);
		Sensor s = MyMET.getCurrentSensor();
		assertEquals(-10f, s.getTemp(), 0.001f);
		// decoded wind chill bytes give way to the formula below 40 F with wind
		assertEquals(-29.37f, s.getWindchill(), 0.01f);
		assertEquals(app.getString(R.string.mymet_lowbattery), text(main, R.id.textDeviceStatus));
		assertEquals(2, ((ImageView) main.findViewById(R.id.imageViewRSSI)).getDrawable().getLevel());
	}

	@Test
	public void motionEventsTurnIntoTheHeading() {
		MainActivity main = startMain();
		// flat, with magnetic north to the right: the top of the phone points west
		sendMotion(android.hardware.Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		sendMotion(android.hardware.Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -30f);
		// The field's horizontal part lies along +x, so north is to the right and the heading is
		// 270°.
		assertEquals("270\u00B0 W", text(main, R.id.textHeading));
		// Equal horizontal (30) and downward (30) field parts give an inclination of 45°.
		assertEquals(45.0, Math.abs(Math.toDegrees(MyMET.getInclination())), 0.5);
		assertEquals(0f, MyMET.getPitch(), 0.001f);
		assertEquals(0f, MyMET.getRoll(), 0.001f);
	}

	@Test
	public void aLocationTurnsIntoThePosition() {
		// Position format "2" shows signed degrees as a hemisphere letter followed by six
		// decimals.
		MyMET.prefs.edit().putString("units_position", "2").apply();
		MainActivity main = startMain();
		assertEquals(app.getString(R.string.gps_disabled), text(main, R.id.textGPSPos));

		shadowOf(locationManager()).simulateLocation(fix(45.5125, -122.6, 5f));
		idle();
		// −122.6 shows as W 122.600000°, with the sign turned into the hemisphere letter.
		assertEquals("N 45.512500\u00B0  W 122.600000\u00B0", text(main, R.id.textGPSPos));
		// A fix with an accuracy of 5 m gives GPS signal level 3.
		assertEquals(3, ((ImageView) main.findViewById(R.id.imageViewGPSSignal)).getDrawable().getLevel());
		assertNotNull(MyMET.getGeoField());

		// Shadow.extract gives the location manager's shadow as a LegacyGpsShadowLocationManager,
		// which sends the GpsStatus events.
		LegacyGpsShadowLocationManager gps = Shadow.extract(locationManager());
		gps.sendGpsStatusEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
		assertTrue(MyMET.isGPSFix && MyMET.isGPSEnabled);
		// GPS_EVENT_STOPPED clears both flags that the first fix set.
		gps.sendGpsStatusEvent(GpsStatus.GPS_EVENT_STOPPED);
		assertFalse(MyMET.isGPSFix || MyMET.isGPSEnabled);
	}

	@Test
	public void gpsStartedShowsWaitingBeforeTheFirstFix() {
		MainActivity main = startMain();
		LegacyGpsShadowLocationManager gps = Shadow.extract(locationManager());
		// GPS has started but has no fix yet, so the position text shows the waiting message
		// instead of disabled.
		gps.sendGpsStatusEvent(GpsStatus.GPS_EVENT_STARTED);
		idle();
		assertEquals(app.getString(R.string.gps_waiting), text(main, R.id.textGPSPos));
	}
}
