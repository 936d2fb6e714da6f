/*
 * Shows live wind, temperature, GPS and heading readings above a three-page pager, and opens the
 * log entry and settings screens from the options menu. Each onResume builds a new Handler,
 * registers it with MyMET and draws the GPS and status lines at once. onPause removes that same
 * Handler instance, so the two calls must stay paired. Each message the Handler receives picks
 * which panel to redraw by its what code. Any message, whatever its code, ends with a status
 * refresh. The pager's adapter creates each page fragment on demand from its position.
 */
package com.cyrotro.mymetmon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotro.mymetmon.schema.Sensor;

/**
 * The launcher: the live readings panel above a pager with the Compass, Map and Logbook pages.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * The repeating fade of a flashing status line, shared by every screen that shows one.
	 */
	public static Animation animWarning;

	static {
		// Fades from full opacity to Defs.BG_FADE_ALPHA. REVERSE with INFINITE then plays it back
		// and forth without end, so the text pulses instead of jumping back to full opacity at the
		// start of each cycle.
		animWarning = new AlphaAnimation(1f, Defs.BG_FADE_ALPHA);
		animWarning.setDuration(Defs.BG_FADE_TIME2);
		animWarning.setRepeatMode(Animation.REVERSE);
		animWarning.setRepeatCount(Animation.INFINITE);
	}

	/**
	 * Set in onResume and removed from MyMET in onPause. It is null before the first resume.
	 */
	private Handler uiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			// Position 0 gives the compass and 1 the map. Any other position gives the logbook, so
			// getCount alone limits how many logbook pages exist.
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new CompassFragment();
				case 1:
					return new LocationFragment();
				default:
					return new LogFragment();
				}
			}

			@Override
			public int getCount() {
				// Must match the cases in getItem and getPageTitle. Raising it alone would add
				// extra logbook pages.
				return 3;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Follows the same position mapping as getItem: 0 compass, 1 map, anything else
				// logbook.
				return getString(position == 0 ? R.string.title_page_compass
						: position == 1 ? R.string.title_page_map : R.string.title_page_logbook);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_log:
			startActivity(new Intent(this, LogEntryActivity.class));
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, PrefsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, the same way PrefsActivity reports its own
		// foreground time to MyMET.
		MyMET.getInstance().activityResumed();
		// Created in onResume on the main thread, so it binds to the main looper and its callbacks
		// may update views directly.
		this.uiHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Unknown codes match no case and only reach the status refresh below.
				switch (msg.what) {
				case Defs.MSG_UPDATE_POSITION:
					updateGPSInfo();
					break;
				case Defs.MSG_UPDATE_ORIENTATION:
					// the GPS service follows each status event with this message
					updateGPSInfo();
					updateHeading();
					break;
				case Defs.MSG_UPDATE_SENSOR:
					updateSensorData();
					break;
				}
				// Runs after every message, so the lost-sensor and low-battery checks are redone
				// whenever any update arrives. Without messages the status text is not
				// re-evaluated.
				updateStatus();
				return true;
			}
		});
		// Registered before the first draw. The two calls below fill the GPS and status lines at
		// once, while the wind values and heading keep their old text until their own messages
		// arrive.
		MyMET.addUiHandler(this.uiHandler);
		updateGPSInfo();
		updateStatus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyMET.getInstance().activityPaused();
		// Unregisters the handler, so no message reaches this activity's views after it pauses.
		MyMET.removeUiHandler(this.uiHandler);
	}

	/**
	 * Shows the formatted fix when MyMET has a location. Without one it shows "waiting" or
	 * "disabled" according to MyMET.isGPSEnabled. The signal icon level is set in either case.
	 */
	private void updateGPSInfo() {
		if (MyMET.getLocation() != null) {
			ssetText(R.id.textGPSPos, MyMET.formatPosition(MyMET.getLocation().getLatitude(), MyMET.getLocation().getLongitude()));
		} else {
			ssetText(R.id.textGPSPos, getString(MyMET.isGPSEnabled ? R.string.gps_waiting : R.string.gps_disabled));
		}
		((ImageView) findViewById(R.id.imageViewGPSSignal)).setImageLevel(MyMET.getGPSLevel());
	}

	private void updateHeading() {
		float heading = MyMET.getTrueHeading();
		// The int cast truncates, so a heading of 359.9 shows as "359°", followed by MyMET's
		// orientation label for that heading.
		ssetText(R.id.textHeading, String.format("%d", (int) heading) + "\u00B0 " + MyMET.getOrientation(heading));
		View compass = findViewById(R.id.compassView);
		// findViewById returns null while the Compass page's view is not in the hierarchy.
		if (compass != null) {
			compass.invalidate();
		}
	}

	private void updateSensorData() {
		Sensor sensor = MyMET.getCurrentSensor();
		// No sensor heard yet: the wind and temperature fields keep whatever text they had.
		if (sensor == null) {
			return;
		}
		ssetText(R.id.textWindSpeed, MyMET.formatSpeed(sensor.getWindspeed()));
		ssetText(R.id.textWindAvg, MyMET.formatSpeed(sensor.getWindspeed_avg()));
		ssetText(R.id.textWindMax, MyMET.formatSpeed(sensor.getWindspeed_hi()));
		ssetText(R.id.textTemperature, MyMET.formatTemperature(sensor.getTemp()));
		ssetText(R.id.textWindChill, MyMET.formatTemperature(sensor.getWindchill()));
		ssetText(R.id.textWindSpeedU, MyMET.formatSpeedUnits());
		ssetText(R.id.textWindAvgU, MyMET.formatSpeedUnits());
		ssetText(R.id.textWindMaxU, MyMET.formatSpeedUnits());
		ssetText(R.id.textTemperatureU, MyMET.formatTemperatureUnits());
		ssetText(R.id.textWindChillU, MyMET.formatTemperatureUnits());
		((ImageView) findViewById(R.id.imageViewRSSI)).setImageLevel(MyMET.getRssiBars(sensor.getRssi()));
	}

	/**
	 * Checks in priority order: no sensor, then a reading older than Defs.SENSOR_LIVE_DELAY in
	 * currentTimeMillis units, then low battery, then the sensor's name. A stale sensor with a low
	 * battery therefore shows "lost", not "low battery".
	 */
	private void updateStatus() {
		Sensor sensor = MyMET.getCurrentSensor();
		if (sensor == null) {
			ssetText(R.id.textDeviceStatus, getString(R.string.mymet_waiting));
		} else if (System.currentTimeMillis() - sensor.getLastUpdated() > Defs.SENSOR_LIVE_DELAY) {
			ssetText(R.id.textDeviceStatus, getString(R.string.mymet_lost));
		} else if (sensor.getBattery() < Defs.MyMET_LOW_BATTERY) {
			ssetText(R.id.textDeviceStatus, getString(R.string.mymet_lowbattery));
		} else {
			ssetText(R.id.textDeviceStatus, sensor.getName());
		}
	}

	/**
	 * Casts without a check, so every id passed must name a TextView in activity_main, or the call
	 * throws.
	 */
	private void ssetText(final int rid, final String txt) {
		((TextView) findViewById(rid)).setText(txt);
	}

	/**
	 * The Compass page.
	 */
	public static class CompassFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// attachToRoot is false because the pager adds the returned view itself.
			return inflater.inflate(R.layout.fragment_compass, container, false);
		}
	}
}
