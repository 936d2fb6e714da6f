/*
 * Collects statistics for one sample set by reading all its sample rows through the content
 * provider, sorted by sample time. Each row goes through the incSamples and setLast* accumulators,
 * which keep totals, last values and min/max. When asked, each row also becomes one point in four
 * parallel graph arrays. Notes and the photo URI are not cached: every get or set queries or
 * updates the sampleset row right away.
 */
package com.cyrotro.mymetmon.schema;

import android.content.ContentValues;
import android.database.Cursor;

import com.jjoe64.graphview.GraphView.GraphViewData;
import com.cyrotro.mymetmon.MyMET;
import com.cyrotro.mymetmon.schema.MyMETContract.SampleEntry;
import com.cyrotro.mymetmon.schema.MyMETContract.SampleSetEntry;

public class SampleSetDetails {
	/**
	 * t_ fields are running sums; an average is t_x / num_samples.
	 */
	public float t_windspeed=0,last_windspeed=0,max_windspeed=Float.MIN_VALUE,min_windspeed=Float.MAX_VALUE;
	public float t_temp=0,last_temp=0,max_temp=-Float.MAX_VALUE,min_temp=Float.MAX_VALUE;
	public float t_windchill=0,last_windchill=0,max_windchill=-Float.MAX_VALUE,min_windchill=Float.MAX_VALUE;
	
	/**
	 * last_heading stays -1 until a row has been read.
	 */
	public float t_heading=0, last_heading=-1,max_heading=Float.MIN_VALUE,min_heading=Float.MAX_VALUE;
	/**
	 * These position sums cover only rows with a location, so divide them by pos_samples, not
	 * num_samples.
	 */
	public double t_lat=0,t_lng=0,t_alt=0,t_acc=0;
	public double last_lat=-1,last_lng=-1,last_alt=-1,last_acc=-1;
	public int pos_samples=0;
	
	public long start_time=0,end_time=0;
	/**
	 * A float, so that t_windspeed/num_samples uses float division.
	 */
	public float num_samples=0;
	public String sampleset_id="";
	public String sensorname="";
	public String sensoraddr="";
	
	/**
	 * Starts as an empty array so that the getters return an empty array, not null, when there are
	 * no rows or graphs were not asked for.
	 */
	private GraphViewData[] gvdWindspeedData = {};
	private GraphViewData[] gvdWindspeedAvgData = {};
	private GraphViewData[] gvdWindchillData = {};
	private GraphViewData[] gvdTemperatureData = {};
	
	// Skips loading any sample data
	public SampleSetDetails() {
		
	}
	
	/**
	 * Runs the database query at once, on the calling thread.
	 */
	public SampleSetDetails(long ssid,boolean geng) {
		sampleset_id = String.valueOf(ssid);
		loadDetails(sampleset_id,geng);
	}

	public SampleSetDetails(String ssid,boolean geng) {
		sampleset_id = ssid;
		loadDetails(ssid,geng);
	}
	
	private void loadDetails(String ssid,boolean gengraphs) {
	    final String cols[] = {SampleEntry.COLUMN_NAME_SAMPLE_TIME,SampleEntry.COLUMN_NAME_SAMPLE_WINDSPEED,SampleEntry.COLUMN_NAME_SAMPLE_TEMPERATURE,SampleEntry.COLUMN_NAME_SAMPLE_WINDCHILL,
				SampleEntry.COLUMN_NAME_SAMPLE_LAT,SampleEntry.COLUMN_NAME_SAMPLE_LNG,SampleEntry.COLUMN_NAME_SAMPLE_ALT,SampleEntry.COLUMN_NAME_SAMPLE_ACC,SampleEntry.COLUMN_NAME_SAMPLE_HEADING,
				SampleEntry.COLUMN_NAME_SENSOR_NAME,SampleEntry.COLUMN_NAME_SENSOR_ADDRESS};
		// Cursor column indexes follow the order of cols: 0 is time, 1 windspeed, 2 temperature, 3
		// windchill, 4 to 7 are lat/lng/alt/acc, 8 heading, 9 sensor name and 10 sensor address.
		Cursor c = MyMET.getInstance().getContentResolver().query(SampleContentProvider.CONTENT_URI, cols, SampleEntry.COLUMN_NAME_SAMPLESET_ID + " = ?", new String[] {ssid}, SampleEntry.COLUMN_NAME_SAMPLE_TIME);
		if (c.getCount() > 0) {
			if (gengraphs) {
				// Each array gets one slot per row, filled in order through gvdpos.
				gvdWindspeedData = new GraphViewData[c.getCount()];
				gvdWindspeedAvgData = new GraphViewData[c.getCount()];
				gvdWindchillData = new GraphViewData[c.getCount()];
				gvdTemperatureData = new GraphViewData[c.getCount()];
			}
			c.moveToFirst();
			start_time=c.getLong(0);
			sensoraddr = c.getString(10);
			sensorname = c.getString(9);
			int gvdpos=0;
			// After the last row, moveToNext leaves the position equal to getCount, which ends the
			// loop.
			while(c.getPosition()<c.getCount()) {
				incSamples(c.getLong(0));
				
				setLastWindspeed(c.getFloat(1));
				setLastTemp(c.getFloat(2));
				setLastWindchill(c.getFloat(3));
				if (gengraphs) {
					gvdWindspeedData[gvdpos] = new GraphViewData(c.getLong(0),c.getFloat(1));
					// t_windspeed holds only the rows read so far, so this point is a running
					// mean. For example, speeds 2, 4 and 9 give points at 2, 3 and 5.
					gvdWindspeedAvgData[gvdpos] = new GraphViewData(c.getLong(0),t_windspeed/num_samples);
					gvdTemperatureData[gvdpos] = new GraphViewData(c.getLong(0),c.getFloat(2));
					gvdWindchillData[gvdpos] = new GraphViewData(c.getLong(0),c.getFloat(3));
				}
				
				setLastPosition(c.getDouble(4), c.getDouble(5), c.getDouble(6), c.getDouble(7));
				setLastHeading(c.getFloat(8));
				
				c.moveToNext();
				gvdpos++;
			}
		}
		c.close();

	}
	
	public void setLastPosition(double lat,double lng,double alt,double acc) {
		last_lat=lat;
		last_lng=lng;
		last_alt=alt;
		last_acc=acc;
		// A latitude of -1 marks a sample taken without a location, so it adds nothing to the
		// position sums. For example, two fixes and one -1 row give pos_samples = 2.
		if (lat!=-1) {
			pos_samples++;
			t_lat+=lat;
			t_lng+=lng;
			t_alt+=alt;
			t_acc+=acc;
			
		}
	}
	
	public void setLastTemp(float value) {
		last_temp=value;
		t_temp+=value;
		// max_temp starts at -Float.MAX_VALUE and min_temp at Float.MAX_VALUE, so the first value
		// replaces both.
		if (value>max_temp)
			max_temp=value;
		if (value<min_temp)
			min_temp=value;
		
	}
	   
	public void setLastWindspeed(float value) {
		last_windspeed=value;
		t_windspeed+=value;
		if (value>max_windspeed)
			max_windspeed=value;
		if (value<min_windspeed)
			min_windspeed=value;
		
	}

	public void setLastWindchill(float value) {
		last_windchill=value;
		t_windchill+=value;
		if (value>max_windchill)
			max_windchill=value;
		if (value<min_windchill)
			min_windchill=value;
		
	}

	public void setLastHeading(float value) {
		last_heading=value;
		t_heading+=value;
		if (value>max_heading)
			max_heading=value;
		if (value<min_heading)
			min_heading=value;
		
	}

	public void incSamples(long time) {
		end_time=time;
		// The first call sets start_time, and every call moves end_time. With rows in ascending
		// time order, end_time ends up as the latest sample.
		if (num_samples==0) 
			start_time=time;
		num_samples++;
		
	}

	public GraphViewData[] getGvdWindspeedData() {
		return gvdWindspeedData;
	}
	
	public GraphViewData[] getGvdWindspeedAvgData() {
		return gvdWindspeedAvgData;
	}
	
	public GraphViewData[] getGvdWindchillData() {
		return gvdWindchillData;
	}
	
	public GraphViewData[] getGvdTemperatureData() {
		return gvdTemperatureData;
	}
	
	public void setPhotoURI(String uri) {
		updateValue(SampleSetEntry.COLUMN_NAME_PHOTOURI,uri);
	}
	
	public String getPhotoURI() {
		return getStringValue(SampleSetEntry.COLUMN_NAME_PHOTOURI);
	}
	
	public String getNotes() {
		return getStringValue(SampleSetEntry.COLUMN_NAME_NOTES);
	}

	/**
	 * Returns null when no sampleset row has this _ID or when the column is NULL.
	 */
	private String getStringValue(String col) {
		String res=null;
		Cursor c = MyMET.getInstance().getContentResolver().query(SampleSetContentProvider.CONTENT_URI, new String[] {col}, SampleSetEntry._ID + " = ?", new String[] {sampleset_id}, null);
		if (c.getCount()>0) {
			c.moveToFirst();
			res = c.getString(0);
		}
		c.close();
		return res;

	}
	
	private void updateValue(String key,String val) {
		ContentValues cv = new ContentValues();
		cv.put(key,val);
		// Changes only the sampleset row whose _ID matches sampleset_id.
		MyMET.getInstance().getContentResolver().update(SampleSetContentProvider.CONTENT_URI, cv, SampleSetEntry._ID + " = ?", new String[] {sampleset_id});
	}

	public void setNotes(String txt) {
		updateValue(SampleSetEntry.COLUMN_NAME_NOTES,txt);
		
	}
}
