/*
 * Tests for deleting sample sets and for the content provider behind SETS and SAMPLES. Sets and
 * samples are inserted through the ContentResolver. MyMET.deleteSampleSet must remove one set's
 * photo file, its samples and its row, and leave other sets alone. The provider must return rising
 * ids, notify observers on insert, match selections by value, and report how many rows an update
 * or delete changed.
 */
package com.cyrotro.mymetmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class SampleSetDeleteTest extends AppTestBase {

	/**
	 * Inserts a set and returns its new id, parsed from the last path segment of the Uri that
	 * insert returns.
	 */
	private long newSet(String photo) {
		ContentValues v = new ContentValues();
		v.put("notes", "");
		v.put("photo_uri", photo);
		return Long.parseLong(app.getContentResolver().insert(SETS, v).getLastPathSegment());
	}

	private void newSample(long set, float windspeed) {
		ContentValues v = new ContentValues();
		v.put("sampleset_id", set);
		v.put("windspeed", windspeed);
		v.put("sample_time", System.currentTimeMillis());
		app.getContentResolver().insert(SAMPLES, v);
	}

	@Test
	public void deleteSampleSetRemovesItsPhotoSamplesAndRowOnly() throws Exception {
		File photo = new File(app.getFilesDir(), "photo.jpg");
		// An empty file is enough for the test, since only its removal is checked.
		new FileOutputStream(photo).close();
		long set = newSet(Uri.fromFile(photo).toString());
		long other = newSet(null);
		newSample(set, 1f);
		newSample(set, 2f);
		newSample(other, 3f);

		// The call reports true for a set that exists.
		assertTrue(MyMET.getInstance().deleteSampleSet(set));
		assertFalse(photo.exists());
		assertEquals(0, count(SAMPLES, "sampleset_id = ?", String.valueOf(set)));
		assertEquals(0, count(SETS, "_id = ?", String.valueOf(set)));
		assertEquals(1, count(SAMPLES, "sampleset_id = ?", String.valueOf(other)));
		assertEquals(1, count(SETS, null));

		// An id with no set returns false and leaves the one remaining sample in place.
		assertFalse(MyMET.getInstance().deleteSampleSet(12345L));
		assertEquals(1, count(SAMPLES, null));
	}

	@Test
	public void providerReturnsNewIdsMatchesSelectionsAndNotifies() {
		ContentResolver cr = app.getContentResolver();
		final int[] changes = new int[1];
		// With a null handler the observer is counted straight from onChange.
		cr.registerContentObserver(SETS, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		long first = newSet(null);
		long second = newSet(null);
		// Two inserts in a row get consecutive ids.
		assertEquals(first + 1, second);
		// Change notifications are counted only after the main looper has run.
		idle();
		assertEquals(2, changes[0]);

		newSample(first, 1f);
		newSample(second, 2f);
		newSample(second, 3f);
		assertEquals(2, count(SAMPLES, "sampleset_id = ?", String.valueOf(second)));
		// a selection argument is a value, never SQL
		assertEquals(0, count(SAMPLES, "sampleset_id = ?", second + " OR 1=1"));

		ContentValues notes = new ContentValues();
		notes.put("notes", "windy");
		// Update and delete return the number of rows they changed, here one set and the two
		// samples of the second set.
		assertEquals(1, cr.update(SETS, notes, "_id = ?", new String[] { String.valueOf(first) }));
		assertEquals(1, count(SETS, "notes = ?", "windy"));
		assertEquals(2, cr.delete(SAMPLES, "sampleset_id = ?", new String[] { String.valueOf(second) }));
	}
}
