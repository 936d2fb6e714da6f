/*
 * Shows a hybrid map centred on the device's location and rotated to its heading, with one marker
 * per sample set that has positioned samples. Tapping a marker's info window opens
 * LogEntryActivity for that sample set. onResume registers a Handler with MyMET so that position
 * and orientation messages cause throttled camera moves, and it starts a cursor loader over
 * sample-set ids. Each finished load redraws every marker and forces a camera move. markerToSS,
 * built by drawSampleSets and read by doMarkerClicked, links each map marker id to its sample set
 * id.
 */
package com.cyrotro.mymetmon;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyrotro.mymetmon.schema.SampleSetContentProvider;
import com.cyrotro.mymetmon.schema.SampleSetDetails;

import java.util.HashMap;

public class LocationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
    
	protected final String TAG = "LocationFragment";
    private static final int LOADER_ID = 6;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

	private GoogleMap mMap;
	private HashMap<String,String> markerToSS;
	/**
	 * Holds the zoom the user last chose (kept up to date by the camera listener), so that camera
	 * moves by heading or position keep that zoom.
	 */
	private float currentZoom = Defs.GOOGLE_MAPS_DEFAULT_ZOOM;
	/**
	 * Heading and position (lastLatitude, lastLongitude) of the last camera move;
	 * updateLocationInfo compares new readings against them to skip small changes.
	 */
	private float lastHeading = 0;
	/**
	 * Time in ms of the last throttle check that passed; it is set even when the movement
	 * thresholds then block the camera move.
	 */
	private long lastGMupdate;
	private Handler uiHandler;
	private SharedPreferences prefs;
	private double lastLatitude, lastLongitude;
	private View myView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These preferences supply pref_map_speed, the minimum interval between camera updates.
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	// onCreateView can be called more than once; don't reinflate the
    	// view if that happens.
		if (myView==null) {
            myView = inflater.inflate(R.layout.fragment_location, container, false); 
		}
		if (getActivity()!=null) {
			// When Play Services is unavailable, a recovery dialog is shown and mMap stays null;
			// updateLocationInfo, drawSampleSets and onLoaderReset then do nothing to the map.
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
			if (result!=ConnectionResult.SUCCESS) {
				int REQUEST_CODE_RECOVER_PLAY_SERVICES=10;
				Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(result, getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES);
				errDialog.show();
			} else {
				
		        // The map comes from the fragment with id map in this fragment manager; getMap can
		        // return null, which is checked below.
		        mMap = ((SupportMapFragment) getFragmentManager().findFragmentById(
		                R.id.map)).getMap();
		        if (mMap != null) {
		            synchronized (mMap) {
						mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
						mMap.getUiSettings().setZoomControlsEnabled(true);
						// Gestures are off, so the camera is moved only by location updates; the
						// zoom buttons still work, and the listener below records their changes.
						mMap.getUiSettings().setAllGesturesEnabled(false);
						mMap.getUiSettings().setCompassEnabled(true);
						mMap.getUiSettings().setMyLocationButtonEnabled(false);
						mMap.setMyLocationEnabled(true);
						mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
							@Override
							public void onCameraChange(CameraPosition pos) {
								// Remembering the zoom here lets later CameraPosition builds reuse
								// the user's level rather than the default.
								if (pos.zoom!=currentZoom) {
									currentZoom=pos.zoom;
								}
							}
						});
						mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
							@Override
							public void onInfoWindowClick(Marker marker) {
								doMarkerClicked(marker);
							}
						});

		                // The first camera keeps the map's current target and applies the true
		                // heading and the stored zoom.
		                CameraPosition cameraPosition = new CameraPosition.Builder()
		                .target(mMap.getCameraPosition().target)
		                .bearing(MyMET.getTrueHeading())
		                .zoom(currentZoom)
		                .build();
		                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
		        }
				
			}
			
		}

        // onResume passes mCallbacks to initLoader; it runs after onCreateView, so the field is
        // set by then.
        mCallbacks = this;
        return myView;
    }

	protected void doMarkerClicked(Marker marker) {
		// Only markers added by drawSampleSets have entries; the sample set id goes to
		// LogEntryActivity as a string extra.
		if (markerToSS.containsKey(marker.getId())) {
	    Intent lintent = new Intent(getActivity(), LogEntryActivity.class);
	    lintent.putExtra("com.cyrotro.mymetmon.samplesetID", markerToSS.get(marker.getId()));
	    startActivity(lintent);
		}
	}

    /**
     * A forceupdate of true skips both the time throttle and the movement thresholds.
     */
    private void updateLocationInfo(boolean forceupdate) {
    	if (getView()==null) {
    		return;
    	}
    	if (MyMET.getLocation()!=null&&mMap!=null) {
    		// pref_map_speed is a string in ms, default "300"; if the last update was 200 ms ago
    		// and the interval is 300, this update is skipped.
    		if (forceupdate||(System.currentTimeMillis()-this.lastGMupdate>Long.parseLong(prefs.getString("pref_map_speed", "300")))) {
    			this.lastGMupdate=System.currentTimeMillis();
    			LatLng latlng = new LatLng(MyMET.getLocation().getLatitude(),MyMET.getLocation().getLongitude());
    			// The camera moves only if the heading change exceeds GOOGLE_MAPS_MIN_ROTATE or
    			// the latitude or longitude change exceeds GOOGLE_MAPS_MIN_LLMOVE.
    			if (forceupdate||(Math.abs(MyMET.getTrueHeading()-lastHeading)>Defs.GOOGLE_MAPS_MIN_ROTATE)||(Math.abs(latlng.latitude-lastLatitude)>Defs.GOOGLE_MAPS_MIN_LLMOVE)||(Math.abs(latlng.longitude-lastLongitude)>Defs.GOOGLE_MAPS_MIN_LLMOVE)) {
    				lastLatitude=latlng.latitude;
    				lastLongitude=latlng.longitude;
    				lastHeading=MyMET.getTrueHeading();
	                synchronized (mMap) {
	    				CameraPosition cameraPosition = new CameraPosition.Builder()
	    				.target(latlng)
	    				.bearing(lastHeading)
	    				.zoom(currentZoom)
	    				.build();
	                // Stopping any running animation makes the new animation start from where the
	                // camera is now.
	                mMap.stopAnimation();
	    	            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	                }
    			}
    		}
    	}
    
    }

    private void drawSampleSets(Cursor c) {
		SampleSetDetails ssd;
		if (mMap==null) {
			return;
		}
		// Every load rebuilds all markers and the marker-id map from scratch, so stale ids are
		// dropped.
		mMap.clear();
		markerToSS=new HashMap<String,String>();
		// The cursor has only the _id column; each row's full details are loaded through
		// SampleSetDetails.
		if (c.getCount()>0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ssd=new SampleSetDetails(c.getLong(0),false);
				// Only sets with positioned samples get a marker, placed at their last lat/lng;
				// the shown values are averages, computed as totals divided by num_samples.
				if (ssd.pos_samples>0) {
				String samptxt = "WS: "+MyMET.formatSpeed(ssd.t_windspeed/ssd.num_samples)+" "+MyMET.formatSpeedUnits();
				samptxt+="   T: "+MyMET.formatTemperature(ssd.t_temp/ssd.num_samples)+" "+MyMET.formatTemperatureUnits();
				samptxt+="   WC: "+MyMET.formatTemperature(ssd.t_windchill/ssd.num_samples)+" "+MyMET.formatTemperatureUnits();
				Marker marker = this.mMap.addMarker(new MarkerOptions()
				.position(new LatLng(ssd.last_lat,ssd.last_lng))
				.title(MyMET.formatDate(ssd.start_time, "MM/dd/yy hh:mm:ss a"))
				.snippet(samptxt));
				markerToSS.put(marker.getId(), ssd.sampleset_id);
				}
				c.moveToNext();
			}
		}
    }

    @Override
	public void onResume() {
		super.onResume();
        // The previous handler is unregistered before a new one is created, so MyMET holds only
        // the current handler.
        if (this.uiHandler!=null) {
        	MyMET.removeUiHandler(this.uiHandler);
        }
    	this.uiHandler = new Handler(new Handler.Callback() {
    		@Override
    		public boolean handleMessage(Message msg) {
    			switch (msg.what) {
    			// Position and orientation messages trigger a throttled camera update; every message
    			// is reported as handled.
    			case Defs.MSG_UPDATE_POSITION:
    			case Defs.MSG_UPDATE_ORIENTATION:
    				if (myView!=null) {
    					updateLocationInfo(false);
    				}
    				break;
    			}
    			return true;
    		}
    	});
    	MyMET.addUiHandler(this.uiHandler);
    	// Forces a camera move on resume, without waiting for the next position message.
    	updateLocationInfo(true);
    	getLoaderManager().initLoader(LOADER_ID, null, mCallbacks);
    }
    
	@Override
	public void onPause() {
		super.onPause();
        if (this.uiHandler!=null) {
        	MyMET.removeUiHandler(this.uiHandler);
        }
        // The loader is destroyed on pause, so the initLoader in onResume creates a new one and
        // reloads the markers.
        getLoaderManager().destroyLoader(LOADER_ID);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	    // myView is reused by onCreateView; emptying its old parent frees it to be attached to a
	    // new container.
	    if (myView != null) {
	        ViewGroup parentViewGroup = (ViewGroup) myView.getParent();
	        if (parentViewGroup != null) {
	            parentViewGroup.removeAllViews();
	        }
	    }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only ids are queried, in _id order; drawSampleSets loads the rest per id.
		return new CursorLoader(getActivity(), SampleSetContentProvider.CONTENT_URI,
		        new String[]{"_id"}, null, null,"_id");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		drawSampleSets(cursor);
		// After the markers are redrawn, the camera is forced back to the current position and
		// heading.
		updateLocationInfo(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mMap!=null) {
			mMap.clear();
		}
	}
	
}
