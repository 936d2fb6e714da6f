/*
 * Base class for the Robolectric tests. Before each test it clears MyMET's static state, grants
 * permissions, enables Bluetooth LE, adds an accelerometer and a magnetic sensor, and turns on the
 * GPS provider. Robolectric only records the services the app starts, so runStartedServices builds
 * and runs them, keeping one instance per class in services. Most helpers idle the main looper
 * after acting, so posted work is done before assertions. waitFor also polls for background work.
 * startMain, openStarted, recordSet and logbook chain these steps into whole user flows.
 */
package com.cyrotro.mymetmon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyrotro.mymetmon.schema.SampleContentProvider;
import com.cyrotro.mymetmon.schema.SampleSetContentProvider;
import com.cyrotro.mymetmon.sensors.SensorGatherService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for every test: an enabled Bluetooth LE adapter, the two motion sensors and GPS,
 * the services that Android would run, and MyMET's static state cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyGpsShadowLocationManager.class)
public abstract class AppTestBase {
	/**
	 * The address given to windSensor. Tests look for it in the shared sensor line and set a
	 * different one to exercise an unmatched device.
	 */
	protected static final String SENSOR_ADDRESS = "00:11:22:33:44:55";

	protected Application app;
	protected WindSensorStandIn windSensor;
	/**
	 * One instance per Service class, created on first start and reused, so repeated starts reach
	 * the same object.
	 */
	protected final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		// These static lists are cleared so a test starts without handlers or orientation readings
		// left from an earlier one.
		for (String field : new String[] { "uiHandlers", "azi", "pitch", "roll" }) {
			((List<?>) ReflectionHelpers.getStaticField(MyMET.class, field)).clear();
		}
		ReflectionHelpers.setStaticField(MyMET.class, "location", null);
		ReflectionHelpers.setStaticField(MyMET.class, "geoField", null);
		MyMET.currentSensors.clear();
		MyMET.isGPSEnabled = false;
		SensorGatherService.started = false;

		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Created after the adapter and permissions are set up, with the device name from Defs.
		windSensor = new WindSensorStandIn(Defs.MyMET_DEVICE_NAME, SENSOR_ADDRESS);
	}

	protected static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	protected static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Runs the services that the app started since the last call, as Android would.
	 */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() {
		Intent intent;
		// Drains the queue. A service that starts another during onStartCommand has that one
		// picked up in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				if (!services.containsKey(cls)) {
					// create() runs onCreate only once per class. onStartCommand below runs on
					// every start, always with startId 1.
					services.put(cls, Robolectric.buildService(cls, intent).create().get());
				}
				services.get(cls).onStartCommand(intent, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds, for work that the app does on background
	 * threads (loaders, AsyncTasks).
	 */
	protected static void waitFor(BooleanSupplier condition) {
		// A ten-second wall-clock limit. Each round idles the looper, checks the condition, then
		// sleeps 10 ms to give background threads time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void sendMotion(int type, float x, float y, float z) {
		// The event reaches every listener registered on the shadow sensor manager. The looper
		// then runs, so any updates they post take effect.
		SensorEvent event = SensorEventBuilder.newBuilder(sensorManager().getDefaultSensor(type), new float[] { x, y, z }).build();
		shadowOf(sensorManager()).sendSensorEventToListeners(event);
		idle();
	}

	protected static Location fix(double lat, double lng, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAltitude(100);
		l.setAccuracy(accuracy);
		// Stamped with the current wall-clock and elapsed-realtime times, so an age check against
		// either clock sees a fresh fix.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	protected static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	protected static int count(android.net.Uri uri, String selection, String... args) {
		// Queries through the app's ContentResolver, so the request goes through the registered
		// provider. The cursor is closed before returning its row count.
		android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	protected static final android.net.Uri SAMPLES = SampleContentProvider.CONTENT_URI;
	protected static final android.net.Uri SETS = SampleSetContentProvider.CONTENT_URI;

	protected MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();
		return main;
	}

	/**
	 * Opens the activity that the app asked for last, as Android would.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T openStarted(Activity from, Class<T> expected) {
		// Robolectric records started activities instead of launching them. A chooser wrapper
		// fails here, because callers expect a direct launch of the named class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			throw new AssertionError("a chooser, not an activity");
		}
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup() carries the activity through create, start and resume. Services it started are
		// then run.
		T a = Robolectric.buildActivity(expected, intent).setup().get();
		runStartedServices();
		return a;
	}

	/**
	 * Opens a new recording from the main menu's Log entry.
	 */
	protected LogEntryActivity openNewLogEntry(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_log);
		return openStarted(main, LogEntryActivity.class);
	}

	/**
	 * Records a set through the main menu's Log entry, one reading a speed, then stops it.
	 */
	protected LogEntryActivity recordSet(float... speeds) {
		LogEntryActivity le = openNewLogEntry(startMain());
		for (float ws : speeds) {
			// For speeds 2, 4 and 6 the second argument is 52, 54 and 56, which
			// DataViewActivityTest reads back as the temperature.
			windSensor.broadcast(ws, 50f + ws, 45f + ws, 245f, -70);
		}
		// Recording began with the first reading, so this click stops it.
		le.findViewById(R.id.buttonStartStopAL).performClick();
		idle();
		return le;
	}

	protected static long lastSetId() {
		// Takes the newest set by highest _id. With no set, moveToFirst fails and getLong throws.
		android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SETS, new String[] { "_id" }, null, null, "_id DESC");
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/**
	 * The Logbook page of a main screen, once its list has the given number of sets.
	 */
	protected static LogFragment logbook(MainActivity main, int sets) {
		((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", and
		// position 2 is the logbook.
		LogFragment logbook = (LogFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		android.widget.ListView list = logbook.getListView();
		// The list fills in the background, so this polls until the adapter holds exactly the
		// expected number of sets.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == sets);
		// Lays out the rows so getChildAt returns real views.
		shadowOf(list).populateItems();
		return logbook;
	}
}
