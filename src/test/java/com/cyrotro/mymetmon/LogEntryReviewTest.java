/*
 * Tests reopening a saved set: its stats, and the full and short shared text. It also covers the
 * three photo options (camera, gallery, graphs), the photo viewer's change and delete results, and
 * confirmed deletion. open passes the set id as a String extra and waits until the readings count
 * is filled, because the set loads in the background.
 */
package com.cyrotro.mymetmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.cyrotro.mymetmon.schema.SampleSetDetails;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

public class LogEntryReviewTest extends AppTestBase {

	/**
	 * The set id goes as a String extra, not a long.
	 */
	static LogEntryActivity open(long set) {
		Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LogEntryActivity.class);
		i.putExtra(LogEntryActivity.EXTRA_SAMPLESETID, String.valueOf(set));
		LogEntryActivity le = Robolectric.buildActivity(LogEntryActivity.class, i).setup().get();
		waitFor(() -> text(le, R.id.textALReadings).length() > 0);
		return le;
	}

	private String sharedText(Activity a) {
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void aSavedSetShowsItsStatsAndSharesThem() {
		recordSet(2f, 4f, 9f);
		LogEntryActivity le = open(lastSetId());
		assertEquals(app.getString(R.string.al_recording_stopped), text(le, R.id.textALStatus));
		// Speeds 2, 4 and 9 give a min of 2.00, an average of (2 + 4 + 9) / 3 = 5.00 and a max of
		// 9.00.
		assertEquals("2.00", text(le, R.id.textALWindspeedMin));
		assertEquals("5.00", text(le, R.id.textALWindspeedAvg));
		assertEquals("9.00", text(le, R.id.textALWindspeedMax));
		assertEquals("3 readings", text(le, R.id.textALReadings));

		shadowOf(le).clickMenuItem(R.id.action_LEshare);
		String full = sharedText(le);
		// "Last" is 9.00 because 9 was the final broadcast.
		assertTrue(full, full.contains("Last: 9.00  Avg: 5.00  Max: 9.00  Min: 2.00"));
		// The sensor name is cut to its first 16 characters, followed by the address in
		// parentheses.
		assertTrue(full, full.contains("Sensor: " + Defs.MyMET_DEVICE_NAME.substring(0, 16) + " (" + SENSOR_ADDRESS + ")"));

		// With pref_share_tiny the text becomes one line: last value, then (min, avg, max) and the
		// units, with no sensor line.
		MyMET.prefs.edit().putBoolean("pref_share_tiny", true).apply();
		shadowOf(le).clickMenuItem(R.id.action_LEshare);
		String tiny = sharedText(le);
		assertTrue(tiny, tiny.contains("WS: 9.00 (2.00, 5.00, 9.00) M/S"));
		assertFalse(tiny.contains("Sensor:"));
	}

	@Test
	public void photoOptionsOpenCameraGalleryOrUseTheGraphs() {
		recordSet(2f, 4f);
		long set = lastSetId();
		LogEntryActivity le = open(set);
		// Registered under the MediaStore authority, so media requests made during this test reach
		// it.
		Robolectric.setupContentProvider(MediaScannerStandIn.class, MediaStore.AUTHORITY);

		shadowOf(le).clickMenuItem(R.id.action_LEphoto);
		// Item 0 is the camera, and its intent must carry an output URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(le).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// RESULT_OK with no data. The set's photo becomes a file: URI whose file exists.
		shadowOf(le).receiveResult(camera, Activity.RESULT_OK, null);
		String shot = new SampleSetDetails(set, false).getPhotoURI();
		assertTrue(shot, shot.startsWith("file:") && new File(Uri.parse(shot).getPath()).exists());

		shadowOf(le).clickMenuItem(R.id.action_LEphoto);
		// Item 1 opens a content picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(le).getNextStartedActivity().getAction());

		// graphs as photo: stored, shared as an image, shown by the viewer, then deleted there
		shadowOf(le).clickMenuItem(R.id.action_LEphoto);
		// Item 2 stores the graphs as the set's photo, which replaces the camera shot.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		String photo = new SampleSetDetails(set, false).getPhotoURI();
		assertNotNull(photo);
		File file = new File(Uri.parse(photo).getPath());
		assertTrue(file.length() > 0);

		shadowOf(le).clickMenuItem(R.id.action_LEshare);
		Intent send = shadowOf(le).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());

		// The camera shot's file is gone once the graphs took its place.
		assertFalse(new File(Uri.parse(shot).getPath()).exists());

		shadowOf(le).clickMenuItem(R.id.action_LEphoto);
		Intent view = shadowOf(le).peekNextStartedActivityForResult().intent;
		ViewPhotoActivity vp = openStarted(le, ViewPhotoActivity.class);
		ImageView iv = (ImageView) vp.findViewById(R.id.imageViewVP);
		waitFor(() -> iv.getDrawable() != null);
		// let go on pause, the photo is shown again on resume
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(vp);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(vp);
		waitFor(() -> ((BitmapDrawable) iv.getDrawable()).getBitmap() != null);
		vp.findViewById(R.id.buttonChangeVP).performClick();
		assertTrue(vp.isFinishing());
		shadowOf(le).receiveResult(view, shadowOf(vp).getResultCode(), shadowOf(vp).getResultIntent());
		// Change returns to the same three-option photo dialog.
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

		shadowOf(le).clickMenuItem(R.id.action_LEphoto);
		view = shadowOf(le).peekNextStartedActivityForResult().intent;
		vp = openStarted(le, ViewPhotoActivity.class);
		vp.findViewById(R.id.buttonDeleteVP).performClick();
		assertTrue(vp.isFinishing());
		shadowOf(le).receiveResult(view, shadowOf(vp).getResultCode(), shadowOf(vp).getResultIntent());
		// Delete in the viewer removes the file and clears the set's photo URI.
		assertFalse(file.exists());
		assertNull(new SampleSetDetails(set, false).getPhotoURI());
	}

	@Test
	public void viewerWithoutAPathClosesAtOnce() {
		// Without a path extra, the viewer finishes in onCreate.
		assertTrue(Robolectric.buildActivity(ViewPhotoActivity.class).create().get().isFinishing());
	}

	@Test
	public void deleteIsConfirmedThenCloses() {
		recordSet(2f);
		long set = lastSetId();
		LogEntryActivity le = open(set);
		shadowOf(le).clickMenuItem(R.id.action_LEdelete);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button keeps the set.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, count(SETS, null));
		shadowOf(le).clickMenuItem(R.id.action_LEdelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count(SETS, null));
		assertEquals(0, count(SAMPLES, "sampleset_id = ?", String.valueOf(set)));
		assertTrue(le.isFinishing());
	}
}
