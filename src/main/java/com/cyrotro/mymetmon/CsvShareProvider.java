package com.cyrotro.mymetmon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the CSV file that DataViewActivity shares, read only, to the app that the share's intent
 * grants read access to. The file stays in this app's private cache directory and each share
 * writes over the last one.
 */
public class CsvShareProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.cyrotro.mymetmon.csvshareprovider/MyMET-sample.csv");

	public static File getFile(Context context) {
		return new File(context.getCacheDir(), CONTENT_URI.getLastPathSegment());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "text/csv";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
