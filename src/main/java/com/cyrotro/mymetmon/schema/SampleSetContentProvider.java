/*
 * Reuses SampleContentProvider's query, insert, delete, update and change notices for the
 * sampleset table. It overrides only the table name and the content URI, so its cursors and
 * notices use its own CONTENT_URI.
 */
package com.cyrotro.mymetmon.schema;

import android.net.Uri;

import com.cyrotro.mymetmon.schema.MyMETContract.SampleSetEntry;

/**
 * The sampleset table; SampleContentProvider's rules on another table and URI.
 */
public class SampleSetContentProvider extends SampleContentProvider {
	public static final String AUTHORITY = "com.cyrotro.mymetmon.schema.samplesetcontentprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SampleSetEntry.TABLE_NAME);

	@Override
	protected String getTable() {
		return SampleSetEntry.TABLE_NAME;
	}

	@Override
	protected Uri getContentUri() {
		return CONTENT_URI;
	}
}
