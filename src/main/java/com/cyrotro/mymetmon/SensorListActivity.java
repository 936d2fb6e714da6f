/*
 * Lists the sensors with recent live samples. A CursorLoader queries SampleContentProvider for
 * rows with sampleset_id -1 and a sample_time newer than Defs.SENSOR_LIVE_DELAY before the query,
 * sorted by sensor_address, and the adapter binds them to item_sensorlist rows. onResume starts
 * the loader and a one-second redraw loop, and onPause destroys both, so each resume builds a
 * fresh query with a new time cutoff. Tapping a row saves its sensor_address under the
 * "device_address" preference and closes the activity.
 */
package com.cyrotro.mymetmon;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cyrotro.mymetmon.schema.SampleContentProvider;

public class SensorListActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 1;
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	private static final String TAG = "SensorListActivity";
    private SimpleCursorAdapter mAdapter;
    
    /**
     * Column order matters. The adapter pairs the first seven names with the seven view ids, and
     * the view binder switches on the cursor index of those columns, so indices 2 to 6 pick the
     * views, not the values they show. The _id column is required by the cursor adapter.
     */
    private static final String[] PROJECTION = new String[] {
        "sensor_address",
        "sensor_name",
        "windspeed",
        "temperature",
        "windchill",
        "sensor_rssi",
        "sensor_batterylevel",
        "gps_longitude",
        "gps_latitude",
        "sample_time",
        "_id"
    };

	private Handler rHandler;

	/**
	 * Redraw loop: notifyDataSetChanged rebinds the visible rows from the current cursor so the
	 * elapsed "Last Reading" text keeps advancing. It does not re-run the query, so the set of
	 * rows changes only when the loader delivers a new cursor. Each run posts itself again on
	 * rHandler until onPause removes it.
	 */
	private Runnable refreshDBResults = new Runnable() {
	    @Override
	    public void run() {	// runs every second
	        mAdapter.notifyDataSetChanged();
	
	        rHandler.postDelayed(refreshDBResults, Defs.TIMEMS_SECOND); // every second		    	        
	    }
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
		
		setContentView(R.layout.activity_sensorlist);
		
		
        mAdapter= new SimpleCursorAdapter(this, 							// Context
                R.layout.item_sensorlist, 													      // Specify the row template to use
                null,                                                  								// No cursor yet; set by the loader.
                PROJECTION,              			   // Array of cursor columns to bind to.
                new int[] { 	R.id.textSLAddress, R.id.textSLName,
    						
								R.id.imageViewSLRSSI, R.id.imageViewSLBattery,
								R.id.textSLRSSI,
								R.id.textSLBattery,
                				
								R.id.textSLLastSeen }, 	// Parallel array of which template objects to bind to those columns.
                0);
        

        // Custom binding for the image and status views. The column index only selects the target
        // view, and each case reads its value by name from sensor_rssi, sensor_batterylevel or
        // sample_time. Returning false for indices 0 and 1 lets the adapter do its default text
        // binding of address and name.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
            	boolean result = true;
            	
            	switch(aColumnIndex)
				{
					case 2: { // SENSOR_RSSI imageview
	                    ImageView iv = (ImageView) aView;  
	                    iv.setImageLevel(MyMET.getRssiBars(aCursor.getInt(aCursor.getColumnIndex("sensor_rssi"))));  
					}
					break;
					case 3: { // battery imageview
	                    ImageView iv = (ImageView) aView;  
						iv.setImageLevel(MyMET.getBatteryBars(aCursor.getFloat(aCursor.getColumnIndex("sensor_batterylevel"))));  
					}
					break;
					case 4: { // RSSI text
	                    TextView tv = (TextView)aView;
	                    tv.setText(""+ aCursor.getInt(aCursor.getColumnIndex("sensor_rssi")));
					}
					break;
					case 5: { // battery text
	                    TextView tv = (TextView)aView;
	                    tv.setText(""+ aCursor.getFloat(aCursor.getColumnIndex("sensor_batterylevel")));
					}
					break;
					case 6: { // last seen text
	                    TextView tv = (TextView)aView;
	                    tv.setText("Last Reading: " + MyMET.formatElapsedTime(aCursor.getLong(aCursor.getColumnIndex("sample_time"))));
					}
					break;
				default:
					result = false;
				}
                return result;
            }});

    	setListAdapter(mAdapter);
    	
		// Kept so onResume can hand this activity to initLoader as the callbacks object.
		mCallbacks = this;
	}


	/**
	 * Instantiate and return a new Loader for the given ID.
	 * 
	 * @param id The ID whose loader is to be created.
	 * @param args Any arguments supplied by the caller.
	 * @return Return a new Loader instance that is ready to start loading.
	 */
	@Override  
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	  // The cutoff is computed once, when the loader is created. For example, at time 1,000,000 ms
	  // it keeps rows with sample_time greater than 1,000,000 minus SENSOR_LIVE_DELAY, and that
	  // bound stays fixed until onPause destroys the loader and the next onResume creates another.
	  return new CursorLoader(	this,                   // Context                
			  					SampleContentProvider.CONTENT_URI, 	// URI
			  					PROJECTION, // Projection 
			  					"sampleset_id = -1 AND sample_time > "  
			  					+ (System.currentTimeMillis()-Defs.SENSOR_LIVE_DELAY), // sensors seen in the last minute
			                    null, 					// Selection arguments (none) 
			                    
			                    "sensor_address"
			                    );
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch(loader.getId())
        {
        	case LOADER_ID:
        		mAdapter.swapCursor(cursor);
        		break;
        }		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Releases the adapter's reference so the list stops reading a cursor the loader is about
		// to close.
		mAdapter.swapCursor(null);
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // No cursor means the load has not finished yet, so taps before then are ignored.
        if(mAdapter.getCursor() != null)
        {
        	mAdapter.getCursor().moveToPosition(position);
        	
        	String addr = mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("sensor_address"));
            MyMET.prefs.edit().putString("device_address", addr).apply();

        	finish();
        }
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	MyMET.getInstance().activityResumed();

    	getLoaderManager().initLoader(LOADER_ID, null, mCallbacks);

    	rHandler = new Handler();
    	rHandler.postDelayed(refreshDBResults, Defs.TIMEMS_SECOND); // every second    	
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	MyMET.getInstance().activityPaused();
    	
    	getLoaderManager().destroyLoader(LOADER_ID);

    	rHandler.removeCallbacks(refreshDBResults);
    }
    
    private void ssetVis(View p, int rid, int s)
    {
    	if(p.findViewById(rid) != null) p.findViewById(rid).setVisibility(s);
    	else Log.e("WTF","null view");
    }
    
}
