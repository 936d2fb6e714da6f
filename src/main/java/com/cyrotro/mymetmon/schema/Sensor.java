/*
 * Keeps the latest readings of one sensor, found by its address, and mirrors them into a single
 * live sample row tagged with sampleset_id -1. Each accepted setData call updates or inserts that
 * row and then notifies the UI handlers. The address-only constructor restores the last known
 * values from the newest stored row for that address. recordSample copies the current values into
 * a new row tagged with the given set id. A sliding window of recent windspeeds gives the average,
 * and windspeed_hi keeps the highest speed seen.
 */
package com.cyrotro.mymetmon.schema;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyrotro.mymetmon.Defs;
import com.cyrotro.mymetmon.MyMET;
import com.cyrotro.mymetmon.schema.MyMETContract.SampleEntry;

import java.util.LinkedList;

public class Sensor {
	private final static String TAG = "Sensor";
	/**
	 * Stays -200 until a reading or a stored row supplies a value.
	 */
	private int rssi=-200;
	private float temp=0;
	private String name;
	private String addr;
	private long lastUpdated=0;
	private float windspeed=0,windchill=0,battery=0,windspeed_hi,windspeed_avg;
	private boolean apo=false;
	/**
	 * Holds at most Defs.WINDSPEED_SAMPLES recent speeds; windspeed_avg is their mean.
	 */
	private LinkedList<Float> windspeeds = new LinkedList<Float>();
	/**
	 * Stays -1 until it is loaded from a stored row.
	 */
	private long sampleset = -1;
	
	public Sensor(String addr) {
		this.addr=addr;
		// The provider is queried directly, not through the content resolver, so onCreate is
		// called first, as the system would do for a registered provider.
		SampleContentProvider provider = new SampleContentProvider();
		final String cols[] = {SampleEntry.COLUMN_NAME_SAMPLE_ACC,SampleEntry.COLUMN_NAME_SAMPLE_ALT,SampleEntry.COLUMN_NAME_SAMPLE_APO,
				SampleEntry.COLUMN_NAME_SAMPLE_BAT,SampleEntry.COLUMN_NAME_SAMPLE_LAT,SampleEntry.COLUMN_NAME_SAMPLE_LNG,SampleEntry.COLUMN_NAME_SAMPLE_RSSI,
				SampleEntry.COLUMN_NAME_SAMPLE_TEMPERATURE,SampleEntry.COLUMN_NAME_SAMPLE_TIME,SampleEntry.COLUMN_NAME_SAMPLE_WINDCHILL,
				SampleEntry.COLUMN_NAME_SAMPLE_WINDSPEED,SampleEntry.COLUMN_NAME_SAMPLESET_ID,SampleEntry.COLUMN_NAME_SENSOR_NAME};
		provider.onCreate();
		// DESC order makes the first row the newest. The indexes read below follow cols: 2 apo, 3
		// battery, 6 rssi, 7 temp, 8 time, 9 windchill, 10 windspeed, 11 set id, 12 name. If no
		// row matches, name stays null.
		Cursor c = provider.query(SampleContentProvider.CONTENT_URI, cols, SampleEntry.COLUMN_NAME_SENSOR_ADDRESS + " = ?", new String[] {addr}, SampleEntry.COLUMN_NAME_SAMPLE_TIME + " DESC");
		if (c.getCount()>0) {
			c.moveToFirst();
			apo = (c.getInt(2)==0?false:true);
			battery = c.getFloat(3);
			rssi = c.getInt(6);
			temp=c.getFloat(7);
			lastUpdated=c.getLong(8);
			windchill=c.getFloat(9);
			windspeed=c.getFloat(10);
			sampleset=c.getLong(11);
			name = c.getString(12);
		} 
		c.close();
	
	}
	
	/**
	 * setData already sets lastUpdated, so the line after it only sets it again.
	 */
	public Sensor(String addr,String name,int rssi,float wsp,float temp,float wch, float blev,boolean apo) {
		setData(addr,name,rssi,wsp,temp,wch,blev,apo);
		lastUpdated = System.currentTimeMillis();
	}
	
	@Override
	public String toString() {
		return this.name;
	}

	public int getRssi() {
		return rssi;
	}

	public String getName() {
		return name;
	}
	
	public String getAddr() {
		return addr;
	}

	public float getTemp() {
		return temp;
	}
	
	public long getSampleSet() {
		return sampleset;
	}
	
	/**
	 * Readings count only when newbat > 0. Otherwise battery becomes 0 and the other fields keep
	 * their old values, with no database write and no UI notification.
	 */
	public void setData(String addr,String name,int rssi,float newws,float newtemp,float newwc,float newbat,boolean newapo) {
		lastUpdated = System.currentTimeMillis();
		// NUL characters are removed from the name before it is stored.
		this.name = stripFunk(name);
		this.addr = addr;
		if (newbat>0) {
			this.rssi=rssi;
			if (lastUpdated == 0) {
				windspeed_hi = newws;
			}
			windspeed=newws;
			// The oldest speed is dropped once the window is over its limit. For example, with a
			// limit of 3, speeds 1, 2, 3 and 7 leave 2, 3 and 7, for an average of 4.
			windspeeds.add(newws);
			if (windspeeds.size()>Defs.WINDSPEED_SAMPLES) { 
				windspeeds.removeFirst();
			}
			windspeed_avg = 0;
			for (float ws : windspeeds) {
				windspeed_avg+=ws;
			}
			windspeed_avg = windspeed_avg/windspeeds.size();
			// windspeed_hi only ever rises; it starts at the float default of 0.
			if (windspeed>windspeed_hi) {
				windspeed_hi=windspeed;
			}
			windchill=newwc;
			battery=newbat;
			apo=newapo;
			temp=newtemp;
			// query for this temporary sensor
			Cursor c = MyMET.getInstance().getContentResolver().query(SampleContentProvider.CONTENT_URI, new String []{ SampleEntry._ID }, SampleEntry.COLUMN_NAME_SENSOR_ADDRESS + " = ? AND " + SampleEntry.COLUMN_NAME_SAMPLESET_ID + " = -1", new String [] {addr}, null);
			ContentValues values = getSensorValues();
			if (c.getCount()>0) {
				c.moveToFirst();
				MyMET.getInstance().getContentResolver().update(SampleContentProvider.CONTENT_URI, values, SampleEntry._ID + " = ?", new String[] {String.valueOf(c.getLong(0))});
			} else {
				MyMET.getInstance().getContentResolver().insert(SampleContentProvider.CONTENT_URI, values);
			}
			c.close();
			
			// The UI is notified only after the live row has been written.
			MyMET.notifyUiHandlers(Defs.MSG_UPDATE_SENSOR);
		} else {
			battery=0;
		}
	}
	
	private String stripFunk(String txt) {
		String res="";
		// Keeps every character whose value is above zero, which drops NUL characters.
		for (int i=0;i<txt.length();i++) {
			if (txt.charAt(i)>0)
				res+=txt.charAt(i);
		}
		return res;
	}
	
	public ContentValues getSensorValues() {
		ContentValues values = new ContentValues();
		// -1 marks the live row; both recordSample methods replace it with the real set id.
		values.put(SampleEntry.COLUMN_NAME_SAMPLESET_ID, -1);
		values.put(SampleEntry.COLUMN_NAME_SENSOR_ADDRESS, addr);
		values.put(SampleEntry.COLUMN_NAME_SENSOR_NAME, name);
		// With no location, all four columns get -1, which SampleSetDetails checks through
		// latitude.
		if (MyMET.getLocation()!=null) {
			values.put(SampleEntry.COLUMN_NAME_SAMPLE_ACC, MyMET.getLocation().getAccuracy());
			values.put(SampleEntry.COLUMN_NAME_SAMPLE_ALT, MyMET.getLocation().getAltitude());
			values.put(SampleEntry.COLUMN_NAME_SAMPLE_LAT, MyMET.getLocation().getLatitude());
			values.put(SampleEntry.COLUMN_NAME_SAMPLE_LNG, MyMET.getLocation().getLongitude());
		} else {
			values.put(SampleEntry.COLUMN_NAME_SAMPLE_ACC, -1);
			values.put(SampleEntry.COLUMN_NAME_SAMPLE_ALT, -1);
			values.put(SampleEntry.COLUMN_NAME_SAMPLE_LAT, -1);
			values.put(SampleEntry.COLUMN_NAME_SAMPLE_LNG, -1);
		}
		values.put(SampleEntry.COLUMN_NAME_SAMPLE_HEADING, MyMET.getTrueHeading());
		// The boolean is stored as an integer, which the address-only constructor reads back with
		// getInt.
		values.put(SampleEntry.COLUMN_NAME_SAMPLE_APO, apo);
		values.put(SampleEntry.COLUMN_NAME_SAMPLE_BAT, battery);
		values.put(SampleEntry.COLUMN_NAME_SAMPLE_RSSI, rssi);
		values.put(SampleEntry.COLUMN_NAME_SAMPLE_TIME, lastUpdated);
		values.put(SampleEntry.COLUMN_NAME_SAMPLE_TEMPERATURE, temp);
		values.put(SampleEntry.COLUMN_NAME_SAMPLE_WINDCHILL, windchill);
		values.put(SampleEntry.COLUMN_NAME_SAMPLE_WINDSPEED, windspeed);
		return values;
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}
	
	public float getWindspeed() {
		return windspeed;
	}

	public float getWindchill() {
		return windchill;
	}

	public float getBattery() {
		return battery;
	}
	
	public boolean isApo() {
		return apo;
	}

	public float getWindspeed_hi() {
		return windspeed_hi;
	}

	public float getWindspeed_avg() {
		return windspeed_avg;
	}
		
	public void recordSample(long samplesetid) {
		ContentValues values = getSensorValues();
		// Put after getSensorValues so that the set id replaces the -1 placeholder.
		values.put(SampleEntry.COLUMN_NAME_SAMPLESET_ID, samplesetid);
		MyMET.getInstance().getContentResolver().insert(SampleContentProvider.CONTENT_URI, values);
		
	}
	
	public void recordSample(long samplesetid,ContentValues invals) {
		ContentValues values = getSensorValues();
		// invals override the computed values, and the set id is put last, so invals cannot change
		// it.
		values.putAll(invals);
		values.put(SampleEntry.COLUMN_NAME_SAMPLESET_ID, samplesetid);
		MyMET.getInstance().getContentResolver().insert(SampleContentProvider.CONTENT_URI, values);
		
	}
	
}
