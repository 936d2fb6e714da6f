/*
 * Tests for the Logbook and Map pages of the main screen. Sample sets are recorded with recordSet
 * before MainActivity starts, and the tests then check the list rows and map markers built from
 * them. Tapping a row or a marker's info window must open LogEntryActivity for that set. The map
 * test also drives the camera with locations and motion events, and paces them past the map and
 * GPS throttle intervals.
 */
package com.cyrotro.mymetmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

/**
 * The Logbook and Map pages of the main screen.
 */
public class PagesTest extends AppTestBase {

	/**
	 * Reads a row's text view by its position among the ListView's children, so that row must
	 * already be laid out.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void logbookListsSetsOpensThemAndDeletesTheSelected() {
		// A set with readings of 2 and 4 shows their average of 3.00 M/S in its row.
		recordSet(2f, 4f);
		recordSet(6f);
		MainActivity main = startMain();
		ListView list = logbook(main, 2).getListView();
		assertEquals("3.00 M/S", rowText(list, 0, R.id.textLLTitleWindspeed));
		assertEquals("53.0 \u00B0F", rowText(list, 0, R.id.textLLTitleTemperature));
		assertEquals("53.0 \u00B0F", rowText(list, 0, R.id.textLLTitleWindchill));
		assertEquals("6.00 M/S", rowText(list, 1, R.id.textLLTitleWindspeed));

		// The click passes the adapter's item id for row 1, so the entry opened is the set holding
		// the single 6 m/s reading.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		LogEntryActivity le = openStarted(main, LogEntryActivity.class);
		waitFor(() -> text(le, R.id.textALReadings).length() > 0);
		assertEquals("6.00", text(le, R.id.textALWindspeedMax));
		assertEquals("1 readings", text(le, R.id.textALReadings));

		// The set at row 0 is deleted. Its table row goes at once, while the list adapter catches
		// up later, so the count is waited for.
		DataViewActivityTest.deleteRows(list, R.id.action_delete_sample, 0);
		assertEquals(1, count(SETS, null));
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void mapFollowsThePositionAndMarksSetsThatHaveOne() throws Exception {
		// This set is recorded before any location exists, so it gets no marker. The set after the
		// fix does get one.
		recordSet(2f);
		shadowOf(locationManager()).simulateLocation(fix(45.0, -122.0, 5f));
		recordSet(4f, 6f);
		MainActivity main = startMain();
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		waitFor(() -> map.getMarkers().size() == 1);
		Marker marker = map.getMarkers().get(0);
		assertEquals(45.0, marker.getPosition().latitude, 1e-9);
		// The snippet shows the average of 4 and 6, which is 5.00 M/S.
		assertTrue(marker.getSnippet(), marker.getSnippet().startsWith("WS: 5.00 M/S   T: 55.0 \u00B0F"));
		assertEquals(45.0, map.getCameraPosition().target.latitude, 1e-9);

		// a new position and heading move the camera, once the throttle interval has passed
		MyMET.prefs.edit().putString("pref_map_speed", "100").apply();
		sendMotion(android.hardware.Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		sendMotion(android.hardware.Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -30f);
		// The sleep outlasts the 100 ms map interval set above, so the camera may move again.
		Thread.sleep(150);
		// past the GPS update interval (pref_gps_speed, 2 s by default) of the host's clock
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
		shadowOf(locationManager()).simulateLocation(fix(45.001, -122.0, 5f));
		idle();
		assertEquals(45.001, map.getCameraPosition().target.latitude, 1e-9);
		// The camera bearing follows the true heading from the motion events above.
		assertEquals(MyMET.getTrueHeading(), map.getCameraPosition().bearing, 0.01f);
		float bearing = map.getCameraPosition().bearing;
		Thread.sleep(150);
		// The field now points toward the top of the phone, which turns the heading away from
		// 270°. The bearing must move by more than 2° and track the new heading.
		sendMotion(android.hardware.Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -30f);
		assertTrue(Math.abs(map.getCameraPosition().bearing - bearing) > 2);
		assertEquals(MyMET.getTrueHeading(), map.getCameraPosition().bearing, 0.01f);

		// The marker belongs to the set with two readings, which the opened entry then shows.
		map.performInfoWindowClick(marker);
		LogEntryActivity le = openStarted(main, LogEntryActivity.class);
		waitFor(() -> text(le, R.id.textALReadings).length() > 0);
		assertEquals("2 readings", text(le, R.id.textALReadings));
	}
}
