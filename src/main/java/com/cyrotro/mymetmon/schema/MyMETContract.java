/*
 * Defines the names of two SQLite tables and their columns, and builds the CREATE and DROP
 * statements for them by joining those names. One table holds sample rows, each holding one sensor
 * reading with position and heading; the other holds sample-set rows, each holding notes and photo
 * URIs. A sample row points to its set through sampleset_id, and no foreign-key constraint is
 * declared for it. The type fragments begin with a space, so each piece joins as "name TYPE".
 */
package com.cyrotro.mymetmon.schema;

import android.provider.BaseColumns;

public final class MyMETContract {
	
    /**
     * Implementing BaseColumns gives this class the _ID column name, which is used as the integer
     * primary key.
     */
    public static abstract class SampleEntry implements BaseColumns {
        public static final String TABLE_NAME = "sample";
        /**
         * Holds the _ID of a sampleset row; Sensor writes -1 here for the single live row it keeps
         * per sensor address.
         */
        public static final String COLUMN_NAME_SAMPLESET_ID = "sampleset_id";
        public static final String COLUMN_NAME_SENSOR_ADDRESS = "sensor_address";
        public static final String COLUMN_NAME_SENSOR_NAME = "sensor_name";
        /**
         * Stores milliseconds, because Sensor fills it from System.currentTimeMillis().
         */
        public static final String COLUMN_NAME_SAMPLE_TIME = "sample_time";
        public static final String COLUMN_NAME_SAMPLE_HEADING = "compass_heading";
        /**
         * Latitude, longitude, altitude and accuracy are all stored as -1 when no location was
         * available.
         */
        public static final String COLUMN_NAME_SAMPLE_LAT = "gps_latitude";
        public static final String COLUMN_NAME_SAMPLE_LNG = "gps_longitude";
        public static final String COLUMN_NAME_SAMPLE_ALT = "gps_altitude";
        public static final String COLUMN_NAME_SAMPLE_ACC = "gps_accuracy";
        public static final String COLUMN_NAME_SAMPLE_RSSI = "sensor_rssi";
        public static final String COLUMN_NAME_SAMPLE_BAT = "sensor_batterylevel";
        /**
         * Stored as an INTEGER; Sensor reads any nonzero value back as true.
         */
        public static final String COLUMN_NAME_SAMPLE_APO = "sensor_apo";
        public static final String COLUMN_NAME_SAMPLE_TEMPERATURE = "temperature";
        public static final String COLUMN_NAME_SAMPLE_WINDCHILL = "windchill";
        public static final String COLUMN_NAME_SAMPLE_WINDSPEED = "windspeed";
	}
	
    /**
     * Its _ID is the value that sample rows carry in sampleset_id.
     */
    public static abstract class SampleSetEntry implements BaseColumns {
        public static final String TABLE_NAME = "sampleset";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_PHOTOURI = "photo_uri";
        public static final String COLUMN_NAME_PHOTOURI_THUMB = "photo_uri_thumb";
	}
	
	/**
	 * The leading space separates the type from the column name it follows.
	 */
	public static final String TEXT_TYPE = " TEXT";
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String REAL_TYPE = " REAL";
    public static final String COMMA_SEP = ",";
    
	/**
	 * Expands to "CREATE TABLE sample (_id INTEGER PRIMARY KEY,sampleset_id INTEGER,...,windspeed
	 * REAL )". The last column gets no COMMA_SEP, so the column list closes cleanly.
	 */
	public static final String SQL_CREATE_SAMPLE =
	    "CREATE TABLE " + SampleEntry.TABLE_NAME + " (" +
		 SampleEntry._ID + INTEGER_TYPE + " PRIMARY KEY," +
		 SampleEntry.COLUMN_NAME_SAMPLESET_ID + INTEGER_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SENSOR_ADDRESS + TEXT_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SENSOR_NAME + TEXT_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_TIME + INTEGER_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_HEADING + REAL_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_LAT + REAL_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_LNG + REAL_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_ALT + REAL_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_ACC + REAL_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_RSSI + REAL_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_BAT + REAL_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_APO + INTEGER_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_TEMPERATURE + REAL_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_WINDCHILL + REAL_TYPE + COMMA_SEP +
		 SampleEntry.COLUMN_NAME_SAMPLE_WINDSPEED + REAL_TYPE + 
		 " )";
	
	public static final String SQL_CREATE_SAMPLESET =
	    "CREATE TABLE " + SampleSetEntry.TABLE_NAME + " (" +
	    SampleSetEntry._ID + INTEGER_TYPE + " PRIMARY KEY," +
	    SampleSetEntry.COLUMN_NAME_NOTES + TEXT_TYPE + COMMA_SEP +
	    SampleSetEntry.COLUMN_NAME_PHOTOURI + TEXT_TYPE + COMMA_SEP +
	    SampleSetEntry.COLUMN_NAME_PHOTOURI_THUMB + TEXT_TYPE +   		 
	    " )";
	
	/**
	 * IF EXISTS means dropping a table that was never created does not fail.
	 */
	public static final String SQL_DELETE_SAMPLE =
	    "DROP TABLE IF EXISTS " + SampleEntry.TABLE_NAME;

	public static final String SQL_DELETE_SAMPLESET =
	    "DROP TABLE IF EXISTS " + SampleSetEntry.TABLE_NAME;
	
}
