/*
 * Tests the readings list of a recorded set. It checks the values shown with units, removes rows
 * through the list's multi-choice action mode and its confirmation dialog, and checks the result
 * extras sent back to the log entry. It also shares the readings as CSV through a content URI.
 * Deleting the last reading is followed through the log entry's handling of that result.
 */
package com.cyrotro.mymetmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class DataViewActivityTest extends AppTestBase {

	/**
	 * Checks the rows and picks the list's Delete action, as a long press and the action bar would.
	 */
	static void deleteRows(ListView list, int menuId, int... positions) {
		for (int p : positions) {
			list.setItemChecked(p, true);
		}
		// The contextual action mode starts when the first row is checked. ListView keeps it in a
		// private field, so it is read by reflection.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(menuId, 0);
		// Confirms the deletion dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void readingsAreListedDeletedAndSharedAsCsv() throws Exception {
		LogEntryActivity le = recordSet(2f, 4f, 6f);
		long set = lastSetId();
		shadowOf(le).clickMenuItem(R.id.action_LEdata);
		// Kept before openStarted consumes the intent, so the result can later be delivered to
		// this same request.
		Intent request = shadowOf(le).peekNextStartedActivityForResult().intent;
		DataViewActivity dv = openStarted(le, DataViewActivity.class);
		ListView list = dv.getListView();
		waitFor(() -> list.getAdapter().getCount() == 3);
		shadowOf(list).populateItems();
		// Speed 2 was recorded with temperature 50 + 2 = 52, shown here in M/S and °F.
		assertEquals("2.00 M/S", ((TextView) list.getChildAt(0).findViewById(R.id.textDVWindspeed)).getText().toString());
		assertEquals("52.0 \u00B0F", ((TextView) list.getChildAt(0).findViewById(R.id.textDVTemperature)).getText().toString());

		deleteRows(list, R.id.action_delete_reading, 0, 1);
		// Deleting two of the three rows leaves 1 in the set.
		assertEquals(1, count(SAMPLES, "sampleset_id = ?", String.valueOf(set)));
		assertTrue(shadowOf(dv).getResultIntent().hasExtra(LogEntryActivity.EXTRA_READINGS_CHANGED));

		dv.findViewById(R.id.buttonShareDV).performClick();
		Intent send = shadowOf(dv).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// a private file, read through the app's provider with the intent's read grant
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		List<String> csv = new BufferedReader(new InputStreamReader(app.getContentResolver().openInputStream(stream))).lines().collect(Collectors.toList());
		// The header line plus one line for the remaining reading.
		assertEquals(2, csv.size());
		assertTrue(csv.get(0).startsWith("\"sample_time\",\"windspeed\",\"temperature\""));
		// The remaining reading is speed 6, so it shows 6.00 and 50 + 6 = 56.0.
		assertTrue(csv.get(1), csv.get(1).contains(",6.00,56.0,56.0,"));

		// the last reading goes: the set goes with it and the entry closes
		waitFor(() -> list.getAdapter().getCount() == 1);
		deleteRows(list, R.id.action_delete_reading, 0);
		waitFor(dv::isFinishing);
		assertTrue(shadowOf(dv).getResultIntent().hasExtra(LogEntryActivity.EXTRA_ALL_READINGS_DELETED));
		// Delivers the viewer's result to the log entry by hand, as Android would when it returns.
		shadowOf(le).receiveResult(request, Activity.RESULT_OK, shadowOf(dv).getResultIntent());
		assertEquals(0, count(SETS, null));
		assertTrue(le.isFinishing());
	}

	@Test
	public void withoutASetItClosesAtOnce() {
		// Without a set id extra, onCreate finishes at once.
		assertTrue(Robolectric.buildActivity(DataViewActivity.class).create().get().isFinishing());
	}
}
