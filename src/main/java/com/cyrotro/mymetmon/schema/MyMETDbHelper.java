/*
 * Opens MyMET.db at schema version 1 through SQLiteOpenHelper, and creates both tables the first
 * time the database file is made.
 */
package com.cyrotro.mymetmon.schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyMETDbHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "MyMET.db";
	
	public MyMETDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database does not exist yet. No constraints link the two tables, so
        // the order of the two statements does not matter.
        db.execSQL(MyMETContract.SQL_CREATE_SAMPLE);
		db.execSQL(MyMETContract.SQL_CREATE_SAMPLESET);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// there have been no updates to see here..
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Overriding this replaces SQLiteOpenHelper's default downgrade, which throws, with the
		// upgrade path.
		onUpgrade(db, oldVersion, newVersion);
	}

}
