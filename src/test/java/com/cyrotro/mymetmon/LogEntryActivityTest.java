/*
 * Drives recording from the main screen's Log entry menu with broadcasts from windSensor. It
 * checks what reaches the sample and sampleset providers and what the screen shows. The cases
 * cover starting on the first reading, stats and graphs, stop then start making a new set, and
 * delete during recording. They also cover the position lock, notes written after a stop, the menu
 * when nothing was recorded, and sub-zero values. The last two cases are GPS turned off before any
 * fix and a broadcast from a sensor other than the configured one.
 */
package com.cyrotro.mymetmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyrotro.mymetmon.schema.SampleSetDetails;
import com.jjoe64.graphview.LineGraphView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogEntryActivityTest extends AppTestBase {

	@Test
	public void recordingMakesOneSetWithASamplePerReadingAndItsStats() {
		MainActivity main = startMain();
		LogEntryActivity le = openNewLogEntry(main);
		assertEquals(app.getString(R.string.al_recording_will_begin), text(le, R.id.textALStatus));

		// The first reading from the configured sensor starts a set and moves the status to in
		// progress.
		windSensor.broadcast(2f, 50f, 50f, 245f, -70);
		assertEquals(app.getString(R.string.al_recording_in_progress), text(le, R.id.textALStatus));
		windSensor.broadcast(4f, 52f, 52f, 245f, -70);
		windSensor.broadcast(6f, 54f, 54f, 245f, -70);

		assertEquals(1, count(SETS, null));
		long set = lastSetId();
		assertEquals(3, count(SAMPLES, "sampleset_id = ?", String.valueOf(set)));
		assertEquals("2.00", text(le, R.id.textALWindspeedMin));
		// The average of 2, 4 and 6 is (2 + 4 + 6) / 3 = 4.00.
		assertEquals("4.00", text(le, R.id.textALWindspeedAvg));
		assertEquals("6.00", text(le, R.id.textALWindspeedMax));
		// Temperatures 50, 52 and 54 give a max of 54.0 and an average of 52.0.
		assertEquals("54.0", text(le, R.id.textALTemperatureMax));
		assertEquals("52.0", text(le, R.id.textALTemperatureAvg));
		assertEquals("3 readings", text(le, R.id.textALReadings));
		assertTrue(((LinearLayout) le.findViewById(R.id.chartWindspeed)).getChildAt(0) instanceof LineGraphView);
		assertTrue(((LinearLayout) le.findViewById(R.id.chartTemperature)).getChildAt(0) instanceof LineGraphView);

		// Stop, then Start again: the next reading begins a second set
		le.findViewById(R.id.buttonStartStopAL).performClick();
		assertEquals(app.getString(R.string.al_recording_stopped), text(le, R.id.textALStatus));
		// Heard while stopped, so it is stored nowhere and the first set still holds 3.
		windSensor.broadcast(8f, 50f, 50f, 245f, -70);
		assertEquals(3, count(SAMPLES, "sampleset_id = ?", String.valueOf(set)));
		le.findViewById(R.id.buttonStartStopAL).performClick();
		// After Start, this reading opens a second set holding just this one sample.
		windSensor.broadcast(8f, 50f, 50f, 245f, -70);
		assertEquals(2, count(SETS, null));
		assertEquals(1, count(SAMPLES, "sampleset_id = ?", String.valueOf(lastSetId())));

		// Delete while recording drops the set and keeps listening for a new one
		shadowOf(le).clickMenuItem(R.id.action_LEdelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, count(SETS, null));
		// The stats are cleared, and only the earlier, stopped set remains.
		assertEquals("", text(le, R.id.textALWindspeedMax));
	}

	@Test
	public void lockHoldsPositionAndHeadingForTheSamples() {
		MainActivity main = startMain();
		// A fix at 10, 20 arrives before the entry opens. The lock is set, then the position moves
		// to 11, 21.
		shadowOf(locationManager()).simulateLocation(fix(10.0, 20.0, 5f));
		LogEntryActivity le = openNewLogEntry(main);
		windSensor.broadcast(2f, 50f, 50f, 245f, -70);
		le.findViewById(R.id.buttonALToggleLock).performClick();
		shadowOf(locationManager()).simulateLocation(fix(11.0, 21.0, 5f));
		idle();
		windSensor.broadcast(3f, 50f, 50f, 245f, -70);

		Cursor c = app.getContentResolver().query(SAMPLES, new String[] { "gps_latitude" }, "sampleset_id = ?",
				new String[] { String.valueOf(lastSetId()) }, "sample_time");
		c.moveToLast();
		// The last sample, taken after the move, still carries the locked latitude 10.0.
		assertEquals(10.0, c.getDouble(0), 1e-9);
		c.close();
	}

	@Test
	public void notesWrittenRightAfterStopStayWithTheSet() {
		// recordSet clicks Stop last, so the notes below are written just after recording ends.
		LogEntryActivity le = recordSet(3f, 5f);
		long set = lastSetId();
		shadowOf(le).clickMenuItem(R.id.action_LEnotes);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("gusty by the pier");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("gusty by the pier", new SampleSetDetails(set, false).getNotes());

		// reopened from the Logbook, the entry's Notes hold it
		MainActivity main = startMain();
		ListView list = logbook(main, 1).getListView();
		// Clicking the only row opens the entry for that set.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		LogEntryActivity again = openStarted(main, LogEntryActivity.class);
		// Waits for the reopened entry to finish loading, shown by its readings count being
		// filled.
		waitFor(() -> text(again, R.id.textALReadings).length() > 0);
		shadowOf(again).clickMenuItem(R.id.action_LEnotes);
		assertEquals("gusty by the pier", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
	}

	@Test
	public void stoppedWithoutASetKeepsOnlySettings() {
		MainActivity main = startMain();
		LogEntryActivity le = openNewLogEntry(main);
		le.findViewById(R.id.buttonStartStopAL).performClick();
		idle();
		Menu menu = shadowOf(le).getOptionsMenu();
		// Prepared by hand so the enabled states reflect a stopped entry with no set.
		le.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_LEsettings).isEnabled());
		assertFalse(menu.findItem(R.id.action_LEshare).isEnabled());
		shadowOf(le).clickMenuItem(R.id.action_LEsettings);
		assertEquals(PrefsActivity.class.getName(), shadowOf(le).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aColdRecordingShowsItsNegativeHighs() {
		MainActivity main = startMain();
		LogEntryActivity le = openNewLogEntry(main);
		windSensor.broadcast(3f, -10f, 0f, 245f, -70);
		windSensor.broadcast(4f, -5f, 0f, 245f, -70);
		// The max of -10 and -5 is -5.0. The windchill high must match the current sensor value
		// run through the same formatter.
		assertEquals("-5.0", text(le, R.id.textALTemperatureMax));
		assertEquals(MyMET.formatTemperature(MyMET.getCurrentSensor().getWindchill()), text(le, R.id.textALWindchillMax));
		// Confirms the windchill is well below zero, so the negative high really is being tested.
		assertTrue(MyMET.getCurrentSensor().getWindchill() < -20f);
	}

	@Test
	public void gpsSwitchedOffBeforeAnyFixKeepsWaiting() {
		LogEntryActivity le = openNewLogEntry(startMain());
		// The provider is turned off before any fix arrived, and the status stays at "will begin".
		shadowOf(locationManager()).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals(app.getString(R.string.al_recording_will_begin), text(le, R.id.textALStatus));
	}

	@Test
	public void anotherSensorHeardFirstStartsNoSet() {
		// The configured address differs from windSensor's, so its broadcast must not start a set.
		MyMET.prefs.edit().putString("device_address", "66:55:44:33:22:11").apply();
		LogEntryActivity le = openNewLogEntry(startMain());
		windSensor.broadcast(2f, 50f, 50f, 245f, -70);
		assertEquals(0, count(SETS, null));
		assertEquals(app.getString(R.string.al_recording_will_begin), text(le, R.id.textALStatus));
	}
}
