package com.cyrotro.mymetmon.schema;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cyrotro.mymetmon.MyMET;
import com.cyrotro.mymetmon.schema.MyMETContract.SampleEntry;

/**
 * The sample table, through the one MyMETDbHelper that MyMET makes. The helper is looked up on
 * each call, since Android creates providers before MyMET.onCreate runs. Without a Context (a
 * provider made with new) cursors carry no notification URI and changes notify no one.
 */
public class SampleContentProvider extends ContentProvider {
	public static final String AUTHORITY = "com.cyrotro.mymetmon.schema.sensorcontentprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SampleEntry.TABLE_NAME);

	@Override
	public boolean onCreate() {
		return true;
	}

	public MyMETDbHelper getDbHelper() {
		return MyMET.getmDbHelper();
	}

	protected String getTable() {
		return SampleEntry.TABLE_NAME;
	}

	protected Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = getDbHelper().getReadableDatabase().query(getTable(), projection, selection, selectionArgs, null, null, sortOrder);
		if (getContext() != null) {
			c.setNotificationUri(getContext().getContentResolver(), getContentUri());
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = getDbHelper().getWritableDatabase().insert(getTable(), null, values);
		notifyChange();
		return ContentUris.withAppendedId(getContentUri(), id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = getDbHelper().getWritableDatabase().delete(getTable(), selection, selectionArgs);
		notifyChange();
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = getDbHelper().getWritableDatabase().update(getTable(), values, selection, selectionArgs);
		notifyChange();
		return n;
	}

	private void notifyChange() {
		if (getContext() != null) {
			getContext().getContentResolver().notifyChange(getContentUri(), null);
		}
	}
}
