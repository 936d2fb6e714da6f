package com.cyrotro.mymetmon;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.widget.Toast;

import com.cyrotro.mymetmon.ble.BLEScannerService;
import com.cyrotro.mymetmon.schema.MyMETDbHelper;
import com.cyrotro.mymetmon.schema.SampleContentProvider;
import com.cyrotro.mymetmon.schema.SampleSetContentProvider;
import com.cyrotro.mymetmon.schema.Sensor;
import com.cyrotro.mymetmon.sensors.GPSGatherService;
import com.cyrotro.mymetmon.sensors.SensorGatherService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * MyMET main singleton class to manage the MyMET application
 */
@SuppressLint("DefaultLocale")
public class MyMET extends Application {

	private final static String TAG = "MyMET";

	private static MyMET singleton;
	private static float dpidensity = 1.0f;
	private static List<Handler> uiHandlers = new ArrayList<Handler>();
	private static LinkedList<Float> azi = new LinkedList<Float>();
	private static LinkedList<Float> pitch = new LinkedList<Float>();
	private static LinkedList<Float> roll = new LinkedList<Float>();

	// Location
	public static boolean isGPSEnabled = false;
	private static Location location;
	protected static GeomagneticField geoField;

	// Altitude
	private static double inclination;

	static HashMap<String, Sensor> currentSensors = new HashMap<String, Sensor>();

	public static long mLastLocationMillis;
	public static boolean isGPSFix;
	public static GpsStatus gpsStatus;

	public static SharedPreferences prefs = null;

	static int[] positionSeen = new int[360];

	private static MyMETDbHelper mDbHelper;

	public static MyMET getInstance() {
		return singleton;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		// singleton is set first because the next lines reach the context through getInstance.
		// Static helpers that read prefs work only after this runs.
		singleton = this;
		dpidensity = getResources().getDisplayMetrics().density;

		MyMET.prefs = MyMET.getInstance().getSharedPreferences("com.cyrotro.mymetmon_preferences", Context.MODE_PRIVATE);
		
		MyMET.setmDbHelper(new MyMETDbHelper(MyMET.getInstance().getApplicationContext()));
	}

	/*
	 * <summary> Used to allow scaling for different screen sizes. </summary>
	 */
	public static float getDPIDensity() {
		return dpidensity;
	}

	/**
	 * <summary> Register a message handler for UI updates. </summary>
	 * 
	 * @param h
	 */
	public static void addUiHandler(final Handler h) {
		synchronized (MyMET.uiHandlers) {
			MyMET.uiHandlers.add(h);
		}
	}

	/**
	 * <summary> Remove a UI handler. </summary>
	 * 
	 * @param h
	 */
	public static void removeUiHandler(final Handler h) {
		synchronized (MyMET.uiHandlers) {
			MyMET.uiHandlers.remove(h);
		}
	}

	/**
	 * <summary> Notify all message handlers of UI event update. </summary>
	 * 
	 * @param message
	 */
	public static void notifyUiHandlers(final int message) {
		// The lock is held while iterating so add or remove from another thread cannot change the
		// list mid-loop. Each handler gets its own Message, since a Message can be queued only
		// once, and delivery happens later on the handler's thread.
		synchronized (MyMET.uiHandlers) {
			for (final Handler h : MyMET.uiHandlers) {
				final Message m = new Message();
				m.setTarget(h);
				m.what = message;
				m.sendToTarget();
			}
		}
	}

	/**
	 * <summary> Set the GPS location. </summary>
	 * 
	 * @param loc
	 */
	public static void setLocation(final Location loc) {
		// A null location is ignored, and the previous location and field stay in place.
		// elapsedRealtime keeps the fix age independent of wall clock changes.
		if (loc != null) {
			mLastLocationMillis = SystemClock.elapsedRealtime();
			geoField = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(),
					(float) loc.getAltitude(), System.currentTimeMillis());
			MyMET.location = loc;
		}
	}

	/**
	 * <summary> Get a formatted GPS location string. </summary>
	 * 
	 * @return
	 */
	public static String formatPosition(final double lat, final double lng) {
		return formatPosition(lat, lng, false);
	}

	/**
	 * Formats the position into a displayable string.
	 * 
	 * @param twoline
	 *            Use two lines.
	 */
	public static String formatPosition(final double lat, final double lng, final boolean twoline) {
		String slat = "";
		String slng = "";
		String position;

		// Both (-1,-1) and (0,0) are treated as "no position" markers rather than real
		// coordinates.
		if (lat == -1 && lng == -1 || lat == 0 && lng == 0) {
			position = "No GPS Position";
		} else {
			// Hemisphere letters come from the sign, so the number parts below are printed as
			// absolute values. A format other than 0, 1 or 2 leaves both parts empty, and a
			// non-numeric preference makes parseInt throw.
			final int format = Integer.parseInt(MyMET.prefs.getString("units_position", "0"));
			final String latdir = lat < 0 ? "S" : "N";
			final String lngdir = lng < 0 ? "W" : "E";

			switch (format) {

			case Defs.FORMAT_DMS:
				slat = decimalToDMS(lat);
				slng = decimalToDMS(lng);
				break;

			case Defs.FORMAT_DM:
				slat = decimalToDM(lat);
				slng = decimalToDM(lng);
				break;

			case Defs.FORMAT_DD:
				slat = String.format("%.6f", Math.abs(lat)) + "\u00B0";
				slng = String.format("%.6f", Math.abs(lng)) + "\u00B0";
				break;

			}

			position = twoline ? latdir + " " + slat + "\n" + lngdir + " " + slng : latdir + " " + slat + "  " + lngdir + " " + slng;

		}

		return position;
	}

	/**
	 * Converts a decimal coordinate to minutes
	 * 
	 */
	public static String decimalToDM(final double coord) {

		// For example, 45.5125 prints as 45° 30.750000'. The sign is dropped, and the caller adds
		// N/S or E/W.
		final double mod = Math.abs(coord) % 1;
		final int intPart = (int) Math.abs(coord);

		final String degrees = String.valueOf(intPart);
		final String minutes = String.format("%.6f", mod * 60);
		final String output = degrees + "\u00B0 " + minutes + "'";

		return output;

	}

	/**
	 * Converts a decimal coordinate to seconds
	 * 
	 */
	public static String decimalToDMS(final double coord) {

		// For example, 45.5125 gives 0.5125 of a degree, which is 30.75 minutes, and 0.75 of a
		// minute is 45 seconds, so the output is 45° 30' 45.00".
		final double mod = Math.abs(coord) % 1;
		final int intPart = (int) Math.abs(coord);

		final String degrees = String.valueOf(intPart);

		final double coordMinutes = mod * 60;
		final double minMod = coordMinutes % 1;
		int minIntPart = (int) coordMinutes;

		if (minIntPart < 0) {
			// Translate the degrees to positive values in the calculations
			minIntPart = minIntPart * -1;
		}

		final String minutes = String.valueOf(minIntPart);
		final String seconds = String.format("%.2f", minMod * 60);
		final String output = degrees + "\u00B0 " + minutes + "' " + seconds + "\"";

		return output;

	}

	/**
	 * <summary> Get a number relating to the GPS signal strength. </summary>
	 * 
	 * @return
	 */
	public static int getGPSLevel() {
		if (MyMET.location == null)
			return 0;
		// Location accuracy is in meters: under 10 m gives 3, under 20 m gives 2 and anything else
		// 1, while 0 means no location has been set.
		if (MyMET.location.getAccuracy() < 10)
			return 3;
		if (MyMET.location.getAccuracy() < 20)
			return 2;
		return 1;
	}

	/**
	 * Formats distance using the user's preference. Typically a float value in
	 * meters is passed in and feet are returned if the user prefers it.
	 * 
	 */
	static String formatDistance(final float distance) {
		// Distance is in meters at 3.28084 feet per meter, so 100 m shows as 328.1 ft.
		return MyMET.prefs.getString("units_distance", "Meters").equals("Meters") ? String.format("%.1f m", distance) : String.format(
				"%.1f ft", distance * 3.28084);
	}

	static String formatDistance(final double distance) {
		return formatDistance((float) distance);
	}

	/**
	 * Formats temperature using the user's preference. Typically a float value
	 * in Fahrenheit is passed in so conversions are made to the preferred unit.
	 * 
	 */
	static String formatTemperature(final float temperature) {
		// Input is Fahrenheit, and 0.5555556 is 5/9. For example, 32 gives 273.2 K, 491.7 °R or
		// 0.0 °C. Any preference other than Fahrenheit, Kelvin or Rankine falls through to
		// Celsius.
		return MyMET.prefs.getString("units_temperature", "Fahrenheit").equals("Fahrenheit") ? String.format("%.1f", temperature)
				: MyMET.prefs.getString("units_temperature", "Fahrenheit").equals("Kelvin") ? String.format("%.1f", (temperature + 459.67f) * 0.5555556f)
						: MyMET.prefs.getString("units_temperature", "Fahrenheit").equals("Rankine") ? String.format("%.1f", temperature + 459.67f)
								: String.format("%.1f", (temperature - 32.0f) * 0.5555556f);
	}

	/**
	 * Units for temperature formatted output.
	 * 
	 */
	static String formatTemperatureUnits() {
		// Must map the same preference values as formatTemperature so the number and the unit
		// label agree.
		return MyMET.prefs.getString("units_temperature", "Fahrenheit").equals("Fahrenheit") ? "\u00B0F" : MyMET.prefs.getString(
				"units_temperature", "Fahrenheit").equals("Kelvin") ? "K" : MyMET.prefs.getString("units_temperature", "Fahrenheit").equals(
				"Rankine") ? "\u00B0R" : "\u00B0C";
	}

	/**
	 * Formats a wind speed using the user's preference.
	 * 
	 * @param speed
	 *            in meters per second
	 * 
	 */
	static String formatSpeed(final float speed) {

		String newSpeed;

		// Convert from meters per second
		// to user's preference

		if (MyMET.prefs.getString("units_speed", "Meters per second").equals("Meters per second"))
			newSpeed = String.format("%.2f", speed);
		else if (MyMET.prefs.getString("units_speed", "Meters per second").equals("Miles per hour"))
			newSpeed = String.format("%.2f", speed * 2.236936f);
		else if (MyMET.prefs.getString("units_speed", "Meters per second").equals("Knots"))
			newSpeed = String.format("%.2f", speed * 1.943844f);
		else if (MyMET.prefs.getString("units_speed", "Meters per second").equals("Feet per second"))
			newSpeed = String.format("%.2f", speed * 3.28084f);
		else
			newSpeed = String.format("%.2f", speed * 3.6f);

		return newSpeed;

	}

	/**
	 * Units for windspeed formatted output.
	 * 
	 */
	static String formatSpeedUnits() {
		// Must stay in step with formatSpeed, where an unmatched preference is also treated as
		// km/h.
		return MyMET.prefs.getString("units_speed", "Meters per second").equals("Meters per second") ? "M/S" : MyMET.prefs.getString(
				"units_speed", "Meters per second").equals("Miles per hour") ? "MPH" : MyMET.prefs.getString("units_speed", "Meters per second")
				.equals("Feet per second") ? "FT/S"
				: MyMET.prefs.getString("units_speed", "Meters per second").equals("Knots") ? "KN" : "KM/H";
	}

	/**
	 * <summary> Get a formatted time string. </summary>
	 * 
	 * @param ms
	 * @return
	 */
	public static String formatTime(final long ms) {
		return formatDate(ms, "MM/dd/yyyy hh:mm:ss a");
	}

	/**
	 * <summary> Get a formatted short time string. </summary>
	 * 
	 * @param ms
	 * @return
	 */
	public static String formatTimeShort(final long ms) {
		return formatDate(ms, "hh:mm:ss a");
	}
	
	/**
	 * <summary> Get a formatted long time string for filename usage. </summary>
	 * 
	 * @param ms
	 * @return
	 */
	public static String formatTimeFilename(final long ms) {
		return formatDate(ms, "MM-dd-yyyy hh:mm:ss a");
	}

	/**
	 * Get a formatted elapsed time string.
	 */
	public static String formatElapsedTime(final long ms) {
		final long el = System.currentTimeMillis() - ms;
		String res;

		// A timestamp ahead of the device clock gives a negative difference. Seconds are used up
		// to two minutes, so 90000 ms reads "90 seconds ago". A year is counted as 52 weeks, or
		// 364 days.
		if (el < 0L) {
			res = "The future...";
		} else if (el < Defs.TIMEMS_SECOND) {
			res = "Less than a second ago";
		} else if (el < 2L * Defs.TIMEMS_SECOND) {
			res = "A second ago";
		} else if (el < 2L * Defs.TIMEMS_MINUTE) {
			res = (int) (el / Defs.TIMEMS_SECOND) + " seconds ago";
		} else if (el < Defs.TIMEMS_HOUR) {
			res = (int) (el / Defs.TIMEMS_MINUTE) + " minutes ago";
		} else if (el < 2L * Defs.TIMEMS_HOUR) {
			res = "An hour ago";
		} else if (el < Defs.TIMEMS_DAY) {
			res = (int) (el / Defs.TIMEMS_HOUR) + " hours ago";
		} else if (el < 2L * Defs.TIMEMS_DAY) {
			res = "Yesterday";
		} else if (el < Defs.TIMEMS_WEEK) {
			res = (int) (el / Defs.TIMEMS_DAY) + " days ago";
		} else if (el < Defs.TIMEMS_YEAR) {
			res = (int) (el / Defs.TIMEMS_WEEK) + " weeks ago";
		} else if (el < 2 * Defs.TIMEMS_YEAR) {
			res = "Last year";
		} else {
			res = (int) (el / Defs.TIMEMS_YEAR) + " years ago";
		}

		return res;

	}

	/**
	 * <summary> Get a formatted date string. </summary>
	 * 
	 * @param milliSeconds
	 * @param dateFormat
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatDate(final long milliSeconds, final String dateFormat) {
		// A new formatter is built per call with the default locale and time zone. In these
		// patterns hh is the 12-hour clock.
		final DateFormat formatter = new SimpleDateFormat(dateFormat);

		// Create a calendar object that will convert the date and time value in
		// milliseconds to date.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	/**
	 * <summary> Get the signal azimuth. </summary>
	 * 
	 * @return
	 */
	public static float getAvgAzimuth() {
		// An empty window gives 0/0, so the result is NaN until setOrientation has run once.
		// getPitch and getRoll behave the same way.
		float avgazi = 0;
		for (final float a : MyMET.azi)
			avgazi += a;
		return avgazi / MyMET.azi.size();
	}

	/**
	 * <summary> Compute the azimuth direciton in degrees. </summary>
	 * 
	 * @return
	 */
	public static float getHeading() {
		final float heading = (float) Math.toDegrees(getAvgAzimuth());

		// For example, -90 becomes 270, and exactly 0 is reported as 360.
		return heading > 0 ? heading : heading + 360;
	}

	/**
	 * <summary> Get the signal azimuth in a more natural orientation. </summary>
	 * 
	 * @return
	 */
	public static float getTrueHeading() {
		float trueHeading = 0f;
		if (geoField != null) {
			// Use declination if available
			trueHeading = (float) Math.toDegrees(getAvgAzimuth()) + geoField.getDeclination();

			// Adjust to 0 - 360
			trueHeading = trueHeading > 0 ? trueHeading : trueHeading + 360;
		} else {
			// Without declination, use the magnetic heading
			trueHeading = getHeading();
		}

		return trueHeading;
	}

	public static void setOrientation(final float[] orientation) {
		// Azimuth values are radians, since getHeading converts them with toDegrees, so 3 is about
		// 172 degrees. A jump that large, such as crossing from +π to -π, restarts the window
		// instead of averaging across the wrap. On an empty window the average is NaN, the test is
		// false and nothing is cleared.
		if (Math.abs(orientation[0] - getAvgAzimuth()) > 3)
			MyMET.azi.clear();
		MyMET.azi.add(orientation[0]);

		// The window length is read from preferences on every call, default 10 samples, and the
		// oldest samples are dropped first. A non-numeric preference makes parseLong throw.
		while (MyMET.azi.size() > Long.parseLong(MyMET.prefs.getString("pref_sensor_avg", "10"))) {
			MyMET.azi.remove();
		}

		MyMET.pitch.add(orientation[1]);
		while (MyMET.pitch.size() > Long.parseLong(MyMET.prefs.getString("pref_sensor_avg", "10"))) {
			MyMET.pitch.remove();
		}

		MyMET.roll.add(orientation[2]);
		while (MyMET.roll.size() > Long.parseLong(MyMET.prefs.getString("pref_sensor_avg", "10"))) {
			MyMET.roll.remove();
		}

		// Sent only after all three windows are updated, so handlers reading pitch, roll and
		// heading see one consistent sample.
		MyMET.notifyUiHandlers(Defs.MSG_UPDATE_ORIENTATION);
	}

	public static float getPitch() {
		float avg = 0f;
		for (final float f : MyMET.pitch)
			avg += f;
		avg /= pitch.size();
		return avg;
	}

	public static float getRoll() {
		float avg = 0f;
		for (final float f : MyMET.roll)
			avg += f;
		avg /= roll.size();
		return avg;
	}

	public static GeomagneticField getGeoField() {
		return geoField;
	}

	/**
	 * <summary> Get a text description of compass orientation. </summary>
	 * 
	 * @param heading
	 * @return
	 */
	public static String getOrientation(final Float heading) {
		String orientation = "n/a";

		// Sixteen sectors of 22.5 degrees, each centred on its compass point, with N covering both
		// sides of 0. A null heading throws on unboxing, and NaN matches no sector, leaving "n/a".
		if (heading > 348.75 || heading <= 11.25)
			orientation = "N";
		else if (heading > 11.25 && heading <= 33.75)
			orientation = "NNE";
		else if (heading > 33.75 && heading <= 56.25)
			orientation = "NE";
		else if (heading > 56.25 && heading <= 78.75)
			orientation = "ENE";
		else if (heading > 78.75 && heading <= 101.25)
			orientation = "E";
		else if (heading > 101.25 && heading <= 123.75)
			orientation = "ESE";
		else if (heading > 123.75 && heading <= 146.25)
			orientation = "SE";
		else if (heading > 146.25 && heading <= 168.75)
			orientation = "SSE";
		else if (heading > 168.75 && heading <= 191.25)
			orientation = "S";
		else if (heading > 191.25 && heading <= 213.75)
			orientation = "SSW";
		else if (heading > 213.75 && heading <= 236.25)
			orientation = "SW";
		else if (heading > 236.25 && heading <= 258.75)
			orientation = "WSW";
		else if (heading > 258.75 && heading <= 281.25)
			orientation = "W";
		else if (heading > 281.25 && heading <= 303.75)
			orientation = "WNW";
		else if (heading > 303.75 && heading <= 326.25)
			orientation = "NW";
		else if (heading > 326.25 && heading <= 348.75)
			orientation = "NNW";

		return orientation;
	}

	/**
	 * <summary> Record whether or not a good GPS fix was obtained. </summary>
	 * 
	 * @param fix
	 */
	public static void setGPSFix(final boolean fix) {
		MyMET.isGPSFix = fix;
	}

	/**
	 * <summary> Record the magnetic field inclination. </summary>
	 * 
	 * @param degrees
	 */
	public static void setInclination(final double degrees) {
		MyMET.inclination = degrees;
	}

	/**
	 * <summary> Get the magnetic field inclination. </summary>
	 * 
	 * @return
	 */
	public static double getInclination() {
		return inclination;
	}

	/**
	 * <summary> Get the best location available. </summary>
	 * 
	 * @param locationManager
	 * @return
	 */
	public static Location getBestLocation(final LocationManager locationManager) {
		// Providers are tried in the order GPS, network, passive, and the first with a last known
		// fix wins. Returns null when none has one.
		if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
				&& locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
			return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
				&& locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null)
			return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (locationManager.getProvider(LocationManager.PASSIVE_PROVIDER) != null
				&& locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null)
			return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		return null;
	}

	/**
	 * <summary> Get the current GPS location. </summary>
	 * 
	 * @return
	 */
	public static Location getLocation() {
		return MyMET.location;
	}

	/**
	 * @return the currentSensor
	 */
	public static Sensor getCurrentSensor() {
		// Null when no default is stored or the default has not reported in this process, since
		// currentSensors is held only in memory.
		if (MyMET.prefs.contains("device_address") && MyMET.currentSensors.containsKey(MyMET.prefs.getString("device_address", "")))
			return MyMET.currentSensors.get(MyMET.prefs.getString("device_address", ""));
		else
			return null;
	}

	/**
	 * Update the sensor details
	 * 
	 * @param address
	 * @param name
	 * @param rssi
	 * @param wsp
	 * @param temp 
	 */
	public static boolean updateSensor(final String address, final String name, final int rssi, final float wsp, final float temp, final float chill, final float blev, final boolean apo) {
		if (MyMET.currentSensors.containsKey(address))
			MyMET.currentSensors.get(address).setData(address, name, rssi, wsp, temp, chill, blev, apo);
		else
			MyMET.currentSensors.put(address, new Sensor(address, name, rssi, wsp, temp, chill, blev, apo));

		// The first sensor ever reported becomes the default and is stored, so later calls keep it
		// until the setting is changed.
		if (MyMET.prefs.contains("device_address") == false) {
			MyMET.prefs.edit().putString("device_address", address).apply();
			Toast.makeText(MyMET.getInstance().getApplicationContext(), "Default sensor set to " + address + ", open Settings to change", Toast.LENGTH_LONG).show();
		}

		// True only when this address is the stored default sensor.
		return MyMET.prefs.getString("device_address", "").contentEquals(address);
	}

	/**
	 * @return the mDbHelper
	 */
	public static MyMETDbHelper getmDbHelper() {
		return mDbHelper;
	}

	/**
	 * @param mDbHelper the mDbHelper to set
	 */
	public static void setmDbHelper(MyMETDbHelper mDbHelper) {
		MyMET.mDbHelper = mDbHelper;
	}
	
	/**
	 * @param rssi
	 * @return 0 to 4
	 */
	public static int getRssiBars(final float rssi) {
		// Thresholds are in dBm: above -80 is 4 bars, and -254 or lower gives 0.
		return rssi > -80 ? Defs.RSSI_FULL : rssi > -90 ? Defs.RSSI_HIGH : rssi > -100 ? Defs.RSSI_MED : rssi > -254 ? Defs.RSSI_LO : Defs.RSSI_NONE;
	}
	
	/**
	 * @param battery
	 * @return 1 to 4
	 */
	public static int getBatteryBars(final float battery) {
		// Never returns 0, since any value of 200 or below is one bar.
		return battery > 240 ? Defs.BATTERY_FULL : battery > 220 ? Defs.BATTERY_HIGH : battery > 200 ? Defs.BATTERY_MED : Defs.BATTERY_LO;
	}

	/**
	 * Deletes a sample set by long id.
	 */
	public boolean deleteSampleSet(final long id) {
		return this.deleteSampleSet(String.valueOf(id));
	}
	
	/**
	 * Deletes a sample set, its samples and its photos by String id.
	 */
	public boolean deleteSampleSet(final String id) {
		boolean res = false;
		Cursor cursor = this.getContentResolver().query(SampleSetContentProvider.CONTENT_URI, new String[] { 
				"_id", "photo_uri", "photo_uri_thumb" }, 
				"_id = ?", new String[] { id }, null);
		// An unknown id deletes nothing and returns false. Photo files go first while their paths
		// can still be read from the row, then samples, then the set, with observers told after
		// each table changes.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			deletePhoto(cursor.getString(1));
			deletePhoto(cursor.getString(2));
			cursor.close();
			this.getContentResolver().delete(SampleContentProvider.CONTENT_URI, "sampleset_id = ?", new String[] { id } );
			this.getContentResolver().notifyChange(SampleContentProvider.CONTENT_URI, null);
			this.getContentResolver().delete(SampleSetContentProvider.CONTENT_URI, "_id = ?", new String[] { id } );
			this.getContentResolver().notifyChange(SampleSetContentProvider.CONTENT_URI, null);
			res = true;
		} else {
			cursor.close();
		}
		return res;
	}
	
	/**
	 * Deletes the photo file at the given path.
	 */
	public void deletePhoto(final String path) {
		if (path != null) {
			final Uri parsed = Uri.parse(path);
			final File file = new File(parsed.getPath());
			boolean deleted = false;
			// Missing, non-regular or read-only paths are skipped silently. Only a failed delete
			// is reported, by toast, never by exception.
			if (file.exists() && file.isFile() && file.canWrite()) {
				deleted = file.delete();
				if (!deleted) {
					Toast.makeText(this, "Failed to delete photo: " + path, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * @param Uri
	 * @return Bitmap
	 * @throws IOException
	 */
	public Bitmap decodeBitmapFile(final Uri path) throws IOException {
        Resources r = this.getResources();
        // The target long side is 180 dp, which is 360 px at density 2.0.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Defs.BITMAP_THUMBNAIL_TARGET, r.getDisplayMetrics());
        return decodeBitmapFile(path, px);
	}
	
	/**
	 * @param String
	 * @return Bitmap
	 * @throws IOException
	 */
	public Bitmap decodeBitmapFile(final String path) throws IOException {
		if (path != null) {
			return decodeBitmapFile(Uri.parse(path));
		} else {
			// A null path yields the gallery placeholder drawable instead of an error.
			return BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_menu_gallery_pad);
		}
    }
	
	/**
	 * @param Uri, px
	 * @return Bitmap
	 * @throws IOException
	 */
	public Bitmap decodeBitmapFile(final Uri path, final int px) throws IOException {
		BitmapFactory.Options o1 = new BitmapFactory.Options();
		Bitmap b;
		FileInputStream is;
		// The first pass reads only the image size into outWidth and outHeight, with no pixels
		// allocated.
		o1.inJustDecodeBounds = true;
		o1.inInputShareable = true;
		o1.inPurgeable = true;

		File f = new File(path.getPath());
		is = new FileInputStream(f);
		BitmapFactory.decodeStream(is, null, o1);
		is.close();

		int scale = 1;
		if (px > 0 && (o1.outHeight > px || o1.outWidth > px)) {
			// Picks the power of two nearest to the shrink factor, counted in halvings. Example:
			// px 360 and a 3000 px long side give log(0.12)/log(0.5) ≈ 3.06, rounded to 3, so
			// scale 8 and a long side of 375 px. Images already within px keep scale 1.
			scale = (int) Math.pow(2, Math.round(Math.log(px / 
					(double) Math.max(o1.outHeight, o1.outWidth)) / 
					Math.log(0.5)));
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inInputShareable = true;
		o2.inPreferQualityOverSpeed = true;
		o2.inPreferredConfig = Bitmap.Config.RGB_565;
		o2.inPurgeable = true;
		o2.inDither = true;

		is = new FileInputStream(f);
		b = BitmapFactory.decodeStream(is, null, o2);
		is.close();

		return b;
	}
	
	/**
	 * @param Uri
	 * @return Bitmap
	 * @throws IOException
	 */
	public Bitmap decodeBitmapURI(final Uri path) throws IOException {
		
		InputStream input = this.getContentResolver().openInputStream(path);
		Bitmap photoBitmap = BitmapFactory.decodeStream(input);
		input.close();
		return photoBitmap;
    }
	
	private static boolean activityVisible;

	public boolean isActivityVisible() {
		return MyMET.activityVisible;
	}

	public void activityResumed() {
		MyMET.activityVisible = true;
		// Runs on every resume. startService on a service that is already running delivers a new
		// start request rather than creating a second instance.
		this.startMyMETServices();
	}

	public void activityPaused() {
		MyMET.activityVisible = false;
	}

	public void startMyMETServices() {
		final Intent sensorIntent = new Intent(getApplicationContext(), SensorGatherService.class);
		final Intent bleIntent = new Intent(getApplicationContext(), BLEScannerService.class);
		final Intent gpsIntent = new Intent(getApplicationContext(), GPSGatherService.class);
		startService(sensorIntent);
		startService(bleIntent);
		startService(gpsIntent);
	}
}
