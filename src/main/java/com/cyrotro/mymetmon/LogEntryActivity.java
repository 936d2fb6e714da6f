/*
 * Shows one sample set of wind and temperature readings, either recording a new one from live
 * sensor messages or, when started with a sample-set ID extra, loading a saved one for viewing. A
 * three-state mode (listen, record, stopped) drives the screen. onResume registers a Handler with
 * MyMET whose messages update position, heading and sensor readings. The first sensor reading in
 * listen mode switches to record and inserts a new sample set through the content provider; after
 * that each reading is stored, appended to two line graphs and summarised in text views. The
 * shared SampleSetDetails object and samplesetID field hold the running statistics and the key
 * that the menu actions, dialogs and photo tasks act on, while AsyncTasks load saved sets, copy
 * gallery images and decode thumbnails, then hand results back on the UI thread.
 */
package com.cyrotro.mymetmon;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphView.LegendAlign;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.jjoe64.graphview.LineGraphView;
import com.cyrotro.mymetmon.schema.SampleContentProvider;
import com.cyrotro.mymetmon.schema.SampleSetContentProvider;
import com.cyrotro.mymetmon.schema.SampleSetDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lifecycle methods add the UI handler on resume and remove it on pause, so live updates arrive
 * only while the activity is in front; taps from the layout are routed through ButtonOnClick by
 * view ID.
 */
public class LogEntryActivity extends Activity {

	/* static members */
	private static final int MODE_LISTEN = 0;
	/**
	 * MODE_LISTEN waits for the first sensor reading and MODE_RECORD stores every reading;
	 * ButtonOnClick moves either of them to MODE_STOPPED.
	 */
	private static final int MODE_RECORD = 1;
	/**
	 * MODE_STOPPED freezes the display; pressing start from here clears everything and returns to
	 * MODE_LISTEN.
	 */
	private static final int MODE_STOPPED = 2;

	/**
	 * Carries the sample-set row ID as a string; its presence in the launch intent opens the
	 * screen stopped, on a saved set, and it is also passed on to DataViewActivity.
	 */
	public static final String EXTRA_SAMPLESETID = "com.cyrotro.mymetmon.samplesetID";

	/**
	 * Image file path handed to ViewPhotoActivity.
	 */
	public static final String EXTRA_IMAGEPATH = "com.cyrotro.mymetmon.imagepath";
	/**
	 * Result flag from the photo viewer that reopens the photo options dialog.
	 */
	public static final String EXTRA_CHANGEPHOTO = "com.cyrotro.mymetmon.changephoto";
	/**
	 * Result flag from the photo viewer that removes the current photo through resetPhoto.
	 */
	public static final String EXTRA_DELETEPHOTO = "com.cyrotro.mymetmon.deletephoto";

	/**
	 * Result flag from the data view: some readings changed, so the set is reloaded from the
	 * database.
	 */
	public static final String EXTRA_READINGS_CHANGED = "com.cyrotro.mymetmon.readings_changed";
	/**
	 * Result flag from the data view: no readings remain, so the whole set is deleted and the
	 * screen closes.
	 */
	public static final String EXTRA_ALL_READINGS_DELETED = "com.cyrotro.mymetmon.all_readings_deleted";

	/**
	 * The four request codes let onActivityResult tell the camera, gallery, photo-viewer and
	 * data-view results apart.
	 */
	public static final int REQUEST_GETCAMERA = 41;
	public static final int REQUEST_GETGALLERY = 42;
	public static final int REQUEST_PHOTOVIEW = 43;
	public static final int REQUEST_DATAVIEW = 44;

	/* private members */
	private boolean lockHeading = false;

	/**
	 * File Uri the camera is asked to write to, read back in onActivityResult; CacheURIImage also
	 * overwrites it from its background thread with the cache file it writes.
	 */
	private Uri outputFileUri;
	
	/**
	 * Running statistics for the current set; it is null after a restart from the stopped state
	 * until the first recorded reading builds it for the new set.
	 */
	private SampleSetDetails ssdetails;
	/**
	 * The handler currently registered with MyMET; replaced on each resume so only one is ever
	 * registered.
	 */
	private Handler uiHandler;
	
	/**
	 * Current recording state, one of the MODE_ constants.
	 */
	private int mode = MODE_LISTEN;

	/**
	 * Row ID of the current set as text, taken from the inserted Uri; null means no set exists
	 * yet, which disables most actions.
	 */
	private String samplesetID = null;
	/**
	 * The four series are rebuilt whenever initGraphs runs, so these fields always point at the
	 * series shown in the current graph views.
	 */
	private GraphViewSeries gvsWindspeed;
	private GraphViewSeries gvsWindspeedAvg;
	private GraphViewSeries gvsWindchill;
	private GraphViewSeries gvsTemperature;

	/**
	 * Graph views recreated by initGraphs and swapped into the two chart containers.
	 */
	private LineGraphView graphViewWindspeed;
	private LineGraphView graphViewTemps;
	/**
	 * Set when a camera or gallery photo arrives, so the reload that onResume starts right after
	 * onActivityResult does not overwrite the new thumbnail with the stored one; loadSampleSet
	 * clears it.
	 */
	private boolean lockThumbnail = false;

	/**
	 * Builds the screen and picks the start state from the launch intent; a saved set is only read
	 * later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is inflated without a parent so the slide-up layout animation can be attached
		// before it becomes the content view.
		ViewGroup layout_view = (ViewGroup) getLayoutInflater().inflate(
				R.layout.activity_log_entry, null);
		
		AnimUtils.setLayoutAnim_slideupfrombottom(layout_view, this);

		setContentView(layout_view);

		// progress bar starts at 0% with no animation
		findViewById(R.id.progressBarAL).setScaleX(0f);
		
		// The action bar shows only a title, without home icon or logo.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);

		// With an ID extra the screen opens stopped on that set; otherwise it starts listening
		// with empty statistics.
		if (getIntent().hasExtra(EXTRA_SAMPLESETID)) {
			// viewing an existing sample set
			mode = MODE_STOPPED;
			samplesetID = getIntent().getStringExtra(EXTRA_SAMPLESETID);
		} else {
			// resetStats builds the graphs and a fresh SampleSetDetails, which listen-mode GPS and
			// heading updates write into.
			this.resetStats();
			findViewById(R.id.progressBarAL).clearAnimation();
			// The progress bar grows to full width after a 500 ms delay to show that listening has
			// begun.
			findViewById(R.id.progressBarAL).animate().scaleX(1).setStartDelay(500).start();
		}
	}


	/**
	 * Adds the log-entry actions; onPrepareOptionsMenu decides which of them are enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.logentry_activity_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every action except settings does nothing without a set ID, yet still returns true so
		// the click counts as handled.
		switch (item.getItemId()) {
		case R.id.action_LEsettings:
			Intent settingsIntent = new Intent(LogEntryActivity.this, PrefsActivity.class);
			startActivity(settingsIntent);
			return true;
		case R.id.action_LEshare:
			if (this.samplesetID != null) {
				openShareIntent();
			}
			return true;
		case R.id.action_LEphoto:
			if (this.samplesetID != null) {
				addChangePhoto();
			}
			return true;
		case R.id.action_LEdelete:
			if (this.samplesetID != null) {
				deleteSample();
			}
			return true;
		case R.id.action_LEdata:
			if (this.samplesetID != null) {
				Intent dataIntent = new Intent(LogEntryActivity.this,
						DataViewActivity.class);
				dataIntent.putExtra(EXTRA_SAMPLESETID,
						this.samplesetID);
				// The returned flags are acted on in onActivityResult under REQUEST_DATAVIEW.
				this.startActivityForResult(dataIntent, REQUEST_DATAVIEW);
			}
			return true;
		case R.id.action_LEnotes:
			if (this.samplesetID != null) {
				editNotes();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Returns the screen to its blank state: new empty details, empty text views, freshly built
	 * empty graphs, no set ID and the placeholder photo.
	 */
	private void resetStats() {
		this.ssdetails = new SampleSetDetails();

		this.ssetText(R.id.textALWindspeed, "");
		this.ssetText(R.id.textALWindspeedU, "");
		this.ssetText(R.id.textALWindspeedMax, "");
		this.ssetText(R.id.textALWindspeedMaxU, "");
		this.ssetText(R.id.textALWindspeedMin, "");
		this.ssetText(R.id.textALWindspeedMinU, "");
		this.ssetText(R.id.textALWindspeedAvg, "");
		this.ssetText(R.id.textALWindspeedAvgU, "");
		this.ssetText(R.id.textALWindchill, "");
		this.ssetText(R.id.textALWindchillU, "");
		this.ssetText(R.id.textALTemperature, "");
		this.ssetText(R.id.textALTemperatureU, "");

		this.ssetText(R.id.textALTemperatureMin, "");
		this.ssetText(R.id.textALTemperatureAvg, "");
		this.ssetText(R.id.textALTemperatureMax, "");
		this.ssetText(R.id.textALWindchillMin, "");
		this.ssetText(R.id.textALWindchillAvg, "");
		this.ssetText(R.id.textALWindchillMax, "");

		// initGraphs replaces both graph views and all four series, and the resetData calls then
		// make sure the new series hold no points.
		this.initGraphs();
		this.gvsWindspeed.resetData(new GraphViewData[] {});
		this.gvsWindspeedAvg.resetData(new GraphViewData[] {});
		this.gvsWindchill.resetData(new GraphViewData[] {});
		this.gvsTemperature.resetData(new GraphViewData[] {});

		// Clearing the ID makes the next recorded reading insert a new sample set.
		this.samplesetID = null;

		// resetPhoto runs after the new details object is created, so it acts on that object's
		// photo URI.
		this.resetPhoto();
	}


	/**
	 * Deletes the photo through MyMET, clears the stored URI and shows the gallery placeholder;
	 * used by resetStats and by the photo viewer's delete result.
	 */
	private void resetPhoto() {
		MyMET.getInstance().deletePhoto(this.ssdetails.getPhotoURI());
		this.ssdetails.setPhotoURI(null);

		((ImageView) findViewById(R.id.imageViewAL))
				.setImageResource(R.drawable.ic_menu_gallery_pad);
	}


	/**
	 * Enables menu items by state: stopped with a set enables all, stopped without a set only
	 * settings, recording only delete, and listening none.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// if was stopped
		if (this.mode == MODE_STOPPED) {
			// and there is a sample set
			if (this.samplesetID != null) {
				for (int ix = 0; ix < menu.size(); ix++) {
					menu.getItem(ix).setEnabled(true);
				}
			} else {
				// disable everything but settings
				for (int ix = 0; ix < menu.size(); ix++) {
					switch (menu.getItem(ix).getItemId()) {
					case R.id.action_LEsettings:
						menu.getItem(ix).setEnabled(true);
						break;
					default:
						menu.getItem(ix).setEnabled(false);
					}
				}
			}

			// else if was recording
		} else if (this.mode == MODE_RECORD) {
			// disable everything but delete
			for (int ix = 0; ix < menu.size(); ix++) {
				switch (menu.getItem(ix).getItemId()) {
				case R.id.action_LEdelete:
					menu.getItem(ix).setEnabled(true);
					break;
				default:
					menu.getItem(ix).setEnabled(false);
				}
			}

			// else was at start screen
		} else {
			// disable everything
			for (int ix = 0; ix < menu.size(); ix++) {
				menu.getItem(ix).setEnabled(false);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Re-registers for live updates, reloads the current set from the database and applies the
	 * keep-screen-on preference.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Tells MyMET that an activity is in front; onPause reports the matching pause.
		MyMET.getInstance().activityResumed();

		// Draws the status line and start/stop button for the current mode before any message
		// arrives.
		this.updateStatus();

		if (this.samplesetID != null) {
			View v = findViewById(R.id.layoutALScroll);
			if (v != null) {
				// Posting the loader reloads the set on every resume, including on return from the
				// photo and data screens, so deletions and photo changes made there show up.
				v.post(showSampleSet);
			}
		}

		final ImageView iv = (ImageView) findViewById(R.id.imageViewAL);
		if (iv != null) {
			// The photo view is reset to fill its parent on each resume.
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			iv.setLayoutParams(lp);
		}

		// drop any previous handler
		if (this.uiHandler != null) {
			// Removing the previous handler before adding a new one keeps each message from being
			// handled twice.
			MyMET.removeUiHandler(this.uiHandler);
		}

		// The callback runs on the UI thread, so it may touch views directly.
		this.uiHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				// Every message, including unlisted codes, refreshes the status line.
				switch (msg.what) {
				case Defs.MSG_UPDATE_POSITION:
					updateGPSInfo();
					break;
				case Defs.MSG_UPDATE_ORIENTATION:
					updateHeading();
					break;
				case Defs.MSG_UPDATE_SENSOR:
					updateSensorData();
					break;
				}

				updateStatus();
				return true;
			}
		});

		// From here MyMET delivers position, orientation and sensor messages to this handler until
		// onPause removes it.
		MyMET.addUiHandler(this.uiHandler);

		// Read on every resume so a change made in PrefsActivity takes effect on return.
		boolean prefs_screenon = MyMET.prefs.getBoolean("pref_screenon", false);

		if (prefs_screenon) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}


	protected void updateGPSInfo() {
		// Position is only taken while not stopped and not locked, so a saved set keeps its loaded
		// position; with no fix yet there is none to take.
		if (this.ssdetails != null && this.mode != MODE_STOPPED && MyMET.getLocation() != null) {
			// only update if not 'stopped' and not locked
			if (!this.lockHeading) {
				// Altitude and accuracy are stored as given; displayGPSInfo shows a value of -1.0
				// as n/a.
				this.ssdetails.setLastPosition(
						MyMET.getLocation().getLatitude(),
						MyMET.getLocation().getLongitude(),
						MyMET.getLocation().getAltitude(),
						MyMET.getLocation().getAccuracy());

				this.displayGPSInfo();
			}
		}
	}


	/**
	 * Shows the last stored position, altitude and accuracy, with a value of exactly -1.0 for
	 * altitude or accuracy shown as n/a.
	 */
	private void displayGPSInfo() {
		if (this.ssdetails != null) {
			this.ssetText(R.id.textALPosition, MyMET.formatPosition(
					ssdetails.last_lat, ssdetails.last_lng, true));

			if (ssdetails.last_alt == -1.0) {
				this.ssetText(R.id.textALAltitude, "n/a");
			} else {
				this.ssetText(R.id.textALAltitude,
						MyMET.formatDistance(ssdetails.last_alt));
			}

			if (ssdetails.last_acc == -1.0) {
				this.ssetText(R.id.textALAccuracy, "n/a");
			} else {
				this.ssetText(R.id.textALAccuracy,
						MyMET.formatDistance(ssdetails.last_acc));
			}
		}
	}


	/**
	 * Sets the status text, button label and photo-tap state for the current mode; it runs after
	 * every handler message, so each step must be cheap to repeat.
	 */
	protected void updateStatus() {
		switch (this.mode) {
		case MODE_LISTEN:
			this.ssetText(R.id.textALStatus,
					this.getString(R.string.al_recording_will_begin));
			// Listening also shows Stop Recording, so pressing the button before any reading goes
			// straight to stopped.
			this.ssetButton(R.id.buttonStartStopAL, "Stop Recording",
					R.drawable.media_stop);

			// used flashing text animation
			if (findViewById(R.id.textALStatus).getAnimation() != MainActivity.animWarning) {
				// The check above keeps the flashing animation from restarting on every handler
				// message.
				findViewById(R.id.textALStatus)
						.startAnimation(MainActivity.animWarning);
			}
			// disable tap/open photo modify options
			findViewById(R.id.imageViewAL).setEnabled(false);
			break;
		// Recording leaves the photo view's enabled state as listen mode left it.
		case MODE_RECORD:
			this.ssetText(R.id.textALStatus,
					this.getString(R.string.al_recording_in_progress));
			this.ssetButton(R.id.buttonStartStopAL, "Stop Recording",
					R.drawable.media_stop);

			findViewById(R.id.textALStatus).clearAnimation();
			break;
		// In the stopped state the photo can be tapped only when a set exists to attach it to.
		case MODE_STOPPED:
			this.ssetText(R.id.textALStatus,
					this.getString(R.string.al_recording_stopped));
			this.ssetButton(R.id.buttonStartStopAL, "Start Recording",
					R.drawable.media_record);

			findViewById(R.id.textALStatus).clearAnimation();

			if (this.samplesetID != null) {
				findViewById(R.id.imageViewAL).setEnabled(true);
			} else {
				findViewById(R.id.imageViewAL).setEnabled(false);
			}
			break;
		}
	}


	/**
	 * Takes the current true heading from MyMET unless stopped or locked, so a held heading
	 * survives while the lock is on.
	 */
	protected void updateHeading() {
		if (this.ssdetails != null && this.mode != MODE_STOPPED) {
			// only update if not 'stopped'
			if (!this.lockHeading) {
				this.ssdetails.setLastHeading(MyMET.getTrueHeading());
				this.displayHeading();
			}
		}
	}


	/**
	 * Shows the heading as whole degrees plus a compass name; the cast truncates, so 271.8 shows
	 * as "271° " followed by MyMET.getOrientation(271.8).
	 */
	private void displayHeading() {
		if (this.ssdetails != null) {
			String sHead = String.format("%d", (int) this.ssdetails.last_heading) + "\u00B0 "
					+ MyMET.getOrientation(this.ssdetails.last_heading);
			this.ssetText(R.id.textALHeading, sHead);
		}
	}


	/**
	 * Handles one sensor message: moves listen to record, makes sure a set exists, updates
	 * statistics, graphs and stored samples, then refreshes the text views.
	 */
	protected void updateSensorData() {
		// another sensor was heard: keep waiting for the default one
		if (MyMET.getCurrentSensor() == null) {
			return;
		}

		// The first reading from the current sensor starts recording without a button press.
		if (this.mode == MODE_LISTEN) {
			// first reading: start recording
			this.mode = MODE_RECORD;
			this.updateStatus();
		}

		if (this.mode == MODE_RECORD) {
			// if currently no sampleSetID
			if (this.samplesetID == null) {

				// Inserts a set row with empty notes; its ID is the last path segment of the
				// returned Uri, so a Uri ending in /17 gives "17".
				ContentValues values = new ContentValues();
				values.put("notes", "");
				Uri newSampleSetUri = MyMET
						.getInstance()
						.getContentResolver()
						.insert(SampleSetContentProvider.CONTENT_URI, values);

				// and record the samplesetID
				this.samplesetID = newSampleSetUri.getLastPathSegment();
				// details kept from listening now belong to the new set
				if (this.ssdetails != null) {
					this.ssdetails.sampleset_id = this.samplesetID;
				}
			}

			// After a restart from stopped, the details were cleared and are built here for the
			// newly inserted set.
			if (this.ssdetails == null) {
				this.ssdetails = new SampleSetDetails(this.samplesetID, true);
			}

			// Stores the latest values and counts the sample at the sensor's timestamp; the graph
			// points below use ssdetails.end_time as their x value.
			this.ssdetails
					.setLastWindspeed(MyMET.getCurrentSensor().getWindspeed());
			this.ssdetails.setLastTemp(MyMET.getCurrentSensor().getTemp());
			this.ssdetails.setLastWindchill(MyMET.getCurrentSensor()
					.getWindchill());
			this.ssdetails.incSamples(MyMET.getCurrentSensor()
					.getLastUpdated());

			// Each series keeps at most Defs.MAX_GRAPH_ITEM_COUNT points, and false means the
			// append itself does not scroll the view.
			this.gvsWindspeed.appendData(new GraphViewData(ssdetails.end_time,
					ssdetails.last_windspeed), false, Defs.MAX_GRAPH_ITEM_COUNT);
			this.gvsWindchill.appendData(new GraphViewData(ssdetails.end_time,
					ssdetails.last_windchill), false, Defs.MAX_GRAPH_ITEM_COUNT);
			this.gvsTemperature.appendData(new GraphViewData(ssdetails.end_time,
					ssdetails.last_temp), false, Defs.MAX_GRAPH_ITEM_COUNT);

			// Windspeed axis runs from 0 to 110% of the highest speed, so a maximum of 20 gives a
			// top of 22.
			this.graphViewWindspeed
					.setManualYAxisBounds(this.ssdetails.max_windspeed
							+ this.ssdetails.max_windspeed / 10, 0d);
			// temperature bounds cover both temperature and windchill
			float v = Math.max(this.ssdetails.max_temp,
					this.ssdetails.max_windchill);
			float w = Math.min(this.ssdetails.min_temp,
					this.ssdetails.min_windchill);
			// Adds 2% of each bound's magnitude as margin: a top of 10 and bottom of -5 become
			// 10.2 and -5.1.
			this.graphViewTemps.setManualYAxisBounds(v + Math.abs(v) / 50, w - Math.abs(w) / 50);
					

			// only if sample set already exists
			if (this.samplesetID != null) {
				// while locked, record the held gps/compass values
				if (lockHeading) {
					// While locked, the held position and heading are stored with the sample
					// instead of the values recordSample uses by default.
					ContentValues values = new ContentValues();
					values.put("gps_accuracy", ssdetails.last_acc);
					values.put("gps_altitude", ssdetails.last_alt);
					values.put("gps_latitude", ssdetails.last_lat);
					values.put("gps_longitude", ssdetails.last_lng);
					values.put("compass_heading", ssdetails.last_heading);
					// record the sample, using custom gps/compass values
					MyMET.getCurrentSensor().recordSample(
							Long.parseLong(this.samplesetID), values);
				} else {
					// record the sample, using default gps/compass values
					MyMET.getCurrentSensor().recordSample(
							Long.parseLong(samplesetID));
				}

				// now get avg windspeed over last minute
				ContentProviderClient client = getContentResolver()
						.acquireContentProviderClient(
								"com.cyrotro.mymetmon.schema.sensorcontentprovider");
				// getLocalContentProvider gives the provider object only when it runs in this
				// process, which the cast and the direct database query below rely on.
				SampleContentProvider scp = (SampleContentProvider) client
						.getLocalContentProvider();

				// Sums and counts this set's windspeeds recorded within the last
				// Defs.TIMEMS_MINUTE milliseconds.
				String query = "SELECT sum(windspeed) AS sumws, count(windspeed) AS countws FROM sample WHERE sample_time > "
						+ (System.currentTimeMillis() - Defs.TIMEMS_MINUTE)
						+ " AND sampleset_id = " + samplesetID;

				SQLiteDatabase dbHandle = scp.getDbHelper()
						.getReadableDatabase();
				Cursor c = dbHandle.rawQuery(query, null);

				c.moveToFirst();

				// A sum of 30 over 6 readings gives a one-minute average of 5.
				float avgws = c.getFloat(0) / c.getFloat(1);

				// Replaces the axis bound set above with the larger of the maximum and the
				// average, plus 1.
				this.graphViewWindspeed.setManualYAxisBounds(
						Math.max(this.ssdetails.max_windspeed, avgws) + 1, 0d);

				// The one-minute average is plotted at the sensor's last update time.
				this.gvsWindspeedAvg.appendData(new GraphViewData(MyMET
						.getCurrentSensor().getLastUpdated(), avgws), false,
						Defs.MAX_GRAPH_ITEM_COUNT);

				// avgws is reused for the whole-set average, totals over sample count, which the
				// text view below shows instead of the one-minute value.
				avgws = this.ssdetails.t_windspeed / this.ssdetails.num_samples;

				// The viewport spans the whole recording from start to end before both graphs
				// scroll to the newest point.
				this.graphViewWindspeed
						.setViewPort(ssdetails.start_time, ssdetails.end_time
								- ssdetails.start_time);
				this.graphViewTemps.setViewPort(ssdetails.start_time,
						ssdetails.end_time - ssdetails.start_time);

				// keep the graphs scrolled to the latest reading
				this.graphViewWindspeed.scrollToEnd();
				this.graphViewTemps.scrollToEnd();
				// The cursor and provider client are released only after the averages are read.
				c.close();
				client.release();

				this.ssetText(R.id.textALWindspeedAvg,
						MyMET.formatSpeed(avgws));
				this.ssetText(R.id.textALWindspeedAvgU,
						MyMET.formatSpeedUnits(), Color.GRAY);
			}
			// Reading counts and times are refreshed from the database, and then the live values
			// from the details.
			this.displaySampleDetails();
			this.displaySensorData();
		}
	}


	/**
	 * Fills the value, minimum, maximum and average views; averages are totals over num_samples,
	 * so a temperature total of 42 over 4 samples shows 10.5.
	 */
	private void displaySensorData() {
		if (this.ssdetails != null) {
			if (this.samplesetID != null) {

				this.ssetText(R.id.textALWindspeed,
						MyMET.formatSpeed(ssdetails.last_windspeed));
				this.ssetText(R.id.textALWindspeedU,
						MyMET.formatSpeedUnits(), Color.GRAY);
				this.ssetText(R.id.textALWindspeedMin,
						MyMET.formatSpeed(ssdetails.min_windspeed));
				this.ssetText(R.id.textALWindspeedMinU,
						MyMET.formatSpeedUnits(), Color.GRAY);
				this.ssetText(R.id.textALWindspeedMax,
						MyMET.formatSpeed(ssdetails.max_windspeed));
				this.ssetText(R.id.textALWindspeedMaxU,
						MyMET.formatSpeedUnits(), Color.GRAY);
				this.ssetText(
						R.id.textALWindspeedAvg,
						MyMET.formatSpeed(this.ssdetails.t_windspeed
								/ this.ssdetails.num_samples));
				this.ssetText(R.id.textALWindspeedAvgU,
						MyMET.formatSpeedUnits(), Color.GRAY);

				this.ssetText(R.id.textALWindchill,
						MyMET.formatTemperature(ssdetails.last_windchill));
				this.ssetText(R.id.textALWindchillU,
						MyMET.formatTemperatureUnits(), Color.GRAY);
				this.ssetText(R.id.textALTemperature,
						MyMET.formatTemperature(ssdetails.last_temp));
				this.ssetText(R.id.textALTemperatureU,
						MyMET.formatTemperatureUnits(), Color.GRAY);

				this.ssetText(R.id.textALTemperatureMin,
						MyMET.formatTemperature(ssdetails.min_temp));
				this.ssetText(
						R.id.textALTemperatureAvg,
						MyMET.formatTemperature(this.ssdetails.t_temp
								/ this.ssdetails.num_samples));
				this.ssetText(R.id.textALTemperatureMax,
						MyMET.formatTemperature(ssdetails.max_temp));

				this.ssetText(R.id.textALWindchillMin,
						MyMET.formatTemperature(ssdetails.min_windchill));
				this.ssetText(
						R.id.textALWindchillAvg,
						MyMET.formatTemperature(this.ssdetails.t_windchill
								/ this.ssdetails.num_samples));
				this.ssetText(R.id.textALWindchillMax,
						MyMET.formatTemperature(ssdetails.max_windchill));
			}
		}
	}


	/**
	 * Reads this set's sample times in ascending order; the first and last rows give the start,
	 * the end and the length, and the row count gives the reading count.
	 */
	private void displaySampleDetails() {
		if (this.samplesetID != null) {

			/* number of readings */
			Cursor c = MyMET
					.getInstance()
					.getContentResolver()
					.query(SampleContentProvider.CONTENT_URI,
							new String[] { "sample_time" },
							"sampleset_id = ?", new String[] { samplesetID },
							"sample_time");

			// With no rows the length, count and time views keep their previous text.
			if (c.getCount() > 0) {

				c.moveToFirst();
				long ss_start = c.getLong(0);
				c.moveToLast();
				long ss_end = c.getLong(0);

				// A span under 10000 is shown with two decimals; 10000 or more is truncated to
				// whole seconds.
				if (ss_end - ss_start < 10000L) {
					double d = (double) (ss_end - ss_start)
							/ Defs.TIMEMS_SECOND;
					this.ssetText(R.id.textALLength,
							String.format("%.2f seconds", d));
				} else {
					this.ssetText(R.id.textALLength, ""
							+ (int) ((ss_end - ss_start) / Defs.TIMEMS_SECOND) + " seconds");
				}

				this.ssetText(R.id.textALReadings, c.getCount() + " readings");

				/* start/end times */
				this.ssetText(R.id.textALStarted, MyMET.formatDate(ss_start,
						"MM/dd/yy hh:mm:ss a"));
				this.ssetText(R.id.textALEnded, MyMET.formatDate(ss_end,
						"MM/dd/yy hh:mm:ss a"));
			}
			// The cursor is closed whether or not it had rows.
			c.close();
		} else {
			// Without a set the details are blanked in gray.
			this.ssetText(R.id.textALLength, "", Color.GRAY);
			this.ssetText(R.id.textALReadings, "", Color.GRAY);

			this.ssetText(R.id.textALStarted, "", Color.GRAY);
			this.ssetText(R.id.textALEnded, "", Color.GRAY);
		}
	}


	/**
	 * Stops live updates while paused; onResume registers a fresh handler.
	 */
	@Override
	public void onPause() {
		super.onPause();

		MyMET.getInstance().activityPaused();

		MyMET.removeUiHandler(this.uiHandler);
	}


	/**
	 * Sets text and colour only when the view exists in the current layout, and otherwise does
	 * nothing.
	 */
	private void ssetText(final int rid, final String txt, final int color) {
		if (findViewById(rid) != null) {
			((TextView) findViewById(rid)).setText(txt);
			((TextView) findViewById(rid)).setTextColor(color);
		}
	}


	/**
	 * Default colour is white; unit labels pass gray explicitly.
	 */
	private void ssetText(final int rid, final String txt) {
		ssetText(rid, txt, Color.WHITE);
	}


	/**
	 * Pads the label with two spaces on each side and puts the drawable on the button's left.
	 */
	private void ssetButton(final int rid, final String txt, final int did) {
		if (findViewById(rid) != null) {
			((Button) findViewById(rid)).setText("  " + txt + "  ");
			((Button) findViewById(rid)).setCompoundDrawablesWithIntrinsicBounds(did, 0, 0, 0);
		}
	}


	/**
	 * Handles taps on the photo, the lock toggle and the start/stop button, told apart by view ID.
	 */
	public void ButtonOnClick(View v) {

		switch (v.getId()) {
		case R.id.imageViewAL:
			addChangePhoto();
			break;
		// While locked, GPS and heading messages leave the stored values alone and recorded
		// samples carry the held values.
		case R.id.buttonALToggleLock:
			if (this.lockHeading) {
				this.lockHeading = false;
			} else {
				this.lockHeading = true;
			}
			break;
		case R.id.buttonStartStopAL:
			// if stopped
			if (this.mode == MODE_STOPPED) {
				// NOW: reset (animated)
				this.resetStats();
				// forget this one
				this.samplesetID = null;
				// With no details, GPS and heading messages are ignored until the first recorded
				// reading builds details for the new set.
				this.ssdetails = null;
				this.mode = MODE_LISTEN;
				findViewById(R.id.progressBarAL).clearAnimation();
				findViewById(R.id.progressBarAL).animate().setStartDelay(0).scaleX(1).start();
			} else {
				// NOW: stop
				this.mode = MODE_STOPPED;
				findViewById(R.id.progressBarAL).clearAnimation();
				findViewById(R.id.progressBarAL).animate().setStartDelay(0).scaleX(0).start();
				// Makes onPrepareOptionsMenu run again so the stopped-state actions become
				// available.
				invalidateOptionsMenu();
			}
			// Both branches refresh the status line and reading details for the new mode.
			updateStatus();
			this.displaySampleDetails();
			break;
		}
	}


	/**
	 * Asks for confirmation before deleting the current set through MyMET.
	 */
	private void deleteSample() {
		if (this.samplesetID != null) {
			new AlertDialog.Builder(this)
					.setTitle("Delete sample")
					.setMessage("Are you sure you want to delete this sample?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MyMET.getInstance().deleteSampleSet(
											samplesetID);
									// Once stopped, the screen closes; while recording it resets
									// and keeps its mode, so the next reading inserts a new set.
									samplesetID = null;

									if (mode == MODE_STOPPED) {
										finish();
									} else {
										resetStats();
										displaySampleDetails();
									}
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	}


	/**
	 * Opens the photo viewer when the stored photo file exists, otherwise offers ways to add one.
	 */
	private void addChangePhoto() {
		if (this.samplesetID != null) {
			String imgurl = ssdetails.getPhotoURI();
			if (imgurl != null && imgurl.length() > 0 && new File(Uri.parse(imgurl).getPath()).exists()) {
				Intent intent = new Intent(LogEntryActivity.this,
						ViewPhotoActivity.class);
				intent.putExtra(EXTRA_IMAGEPATH, Uri.parse(imgurl).getPath());
				this.startActivityForResult(intent, LogEntryActivity.REQUEST_PHOTOVIEW);
			} else {
				promptChangePhotoAction();
			}
		}
	}


	/**
	 * The item positions in R.array.addchange_photo_methods must match the cases: 0 camera, 1
	 * gallery, 2 graphs snapshot.
	 */
	public void promptChangePhotoAction() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Photo options");
		builder.setIcon(R.drawable.ic_menu_gallery2);
		builder.setNegativeButton("Cancel", null);

		builder.setItems(R.array.addchange_photo_methods, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						LogEntryActivity.this.openImageIntent();
						break;
					case 1:
						LogEntryActivity.this.openImageGalleryIntent();
						break;
					case 2:
						LogEntryActivity.this.useGraphsAsPhoto();
						break;
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}


	/**
	 * Shares the summary text plus notes, attaching the photo as a stream when one is set.
	 */
	private void openShareIntent() {
		if (this.samplesetID != null) {

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "MyMET sample");

			String txt = getShareText(this.samplesetID);

			// append notes?
			String notes = this.ssdetails.getNotes();
			if (notes != null && notes.length() > 0) {
				txt += "\r\nNotes:\r\n" + notes;
			}

			shareIntent.putExtra(Intent.EXTRA_TEXT, txt);

			String imgurl = this.ssdetails.getPhotoURI();
			if (imgurl != null && imgurl.length() > 0) {
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgurl));
			} else {
				shareIntent.setType("text/plain");
			}

			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			startActivity(Intent.createChooser(shareIntent, "Share"));

		}
	}


	/**
	 * Builds the share text from the in-memory details; the pref_share_tiny preference picks
	 * compact one-line summaries or the full layout with position and sensor lines.
	 */
	private String getShareText(String ssid) {

		boolean tiny = MyMET.prefs.getBoolean("pref_share_tiny", false);

		String res = "";

		if (tiny) {
			res += MyMET.formatDate(ssdetails.start_time, "MM/dd/yy hh:mm a");
		} else {
			res += "\r\nMyMET Sample (" + MyMET.formatDate(ssdetails.start_time, "MM/dd/yy hh:mm:ss a");
		}
		if (!tiny) {
			res += " - " + MyMET.formatDate(ssdetails.end_time, "MM/dd/yy hh:mm:ss a") + ")\r\n\n";
		}

		if (tiny) {
			// Compact lines read as last value, then minimum, average and maximum in brackets,
			// then units.
			res += "WS: " + MyMET.formatSpeed(ssdetails.last_windspeed);
			res += " (" + MyMET.formatSpeed(ssdetails.min_windspeed) + ", " + MyMET.formatSpeed(ssdetails.t_windspeed / ssdetails.num_samples);
			res += ", " + MyMET.formatSpeed(ssdetails.max_windspeed) + ") " + MyMET.formatSpeedUnits() + "\n";
		} else {
			res += "Windspeed (" + MyMET.formatSpeedUnits() + ")\r\n";
			res += "Last: " + MyMET.formatSpeed(ssdetails.last_windspeed) + "  Avg: " + MyMET.formatSpeed(ssdetails.t_windspeed / ssdetails.num_samples);
			res += "  Max: " + MyMET.formatSpeed(ssdetails.max_windspeed) + "  Min: " + MyMET.formatSpeed(ssdetails.min_windspeed) + "\r\n\n";
		}

		if (tiny) {
			res += "T: " + MyMET.formatTemperature(ssdetails.last_temp);
			res += " (" + MyMET.formatTemperature(ssdetails.min_temp) + ", " + MyMET.formatTemperature(ssdetails.t_temp / ssdetails.num_samples);
			res += ", " + MyMET.formatTemperature(ssdetails.max_temp) + ") " + MyMET.formatTemperatureUnits() + "\n";
		} else {
			res += "Temperature (" + MyMET.formatTemperatureUnits() + ")\r\n";
			res += "Last: " + MyMET.formatTemperature(ssdetails.last_temp) + "  Avg: " + MyMET.formatTemperature(ssdetails.t_temp / ssdetails.num_samples);
			res += "  Max: " + MyMET.formatTemperature(ssdetails.max_temp) + "  Min: " + MyMET.formatTemperature(ssdetails.min_temp) + "\r\n\n";
		}

		if (tiny) {
			res += "WC: " + MyMET.formatTemperature(ssdetails.last_windchill);
			res += " (" + MyMET.formatTemperature(ssdetails.min_windchill) + ", " + MyMET.formatTemperature(ssdetails.t_windchill / ssdetails.num_samples);
			res += ", " + MyMET.formatTemperature(ssdetails.max_windchill) + ") " + MyMET.formatTemperatureUnits() + "\n";
		} else {
			res += "Windchill (" + MyMET.formatTemperatureUnits() + ")\r\n";
			res += "Last: " + MyMET.formatTemperature(ssdetails.last_windchill) + "  Avg: " + MyMET.formatTemperature(ssdetails.t_windchill / ssdetails.num_samples);
			res += "  Max: " + MyMET.formatTemperature(ssdetails.max_windchill) + "  Min: " + MyMET.formatTemperature(ssdetails.min_windchill) + "\r\n\n";
		}

		// The average position and altitude are included only when at least one position sample
		// exists, and only in the full layout.
		if (ssdetails.pos_samples > 0 && !tiny) {
			res += "Position: " + MyMET.formatPosition((ssdetails.t_lat / ssdetails.pos_samples), (ssdetails.t_lng / ssdetails.pos_samples)) + "  ";
			res += "Altitude: " + MyMET.formatDistance(ssdetails.t_alt / ssdetails.pos_samples) + "\r\n";
			res += "\r\n";
		}

		if (!tiny) {
			res += "Sensor: " + ssdetails.sensorname + " (" + ssdetails.sensoraddr + ")" + "\r\n";
		}

		return res;
	}


	/**
	 * Lets the user edit the set's notes in a multi-line dialog; Ok hands the text to
	 * ssdetails.setNotes and Cancel keeps the old notes.
	 */
	private void editNotes() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Notes");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);

		input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
		input.setMinLines(5);
		input.setVerticalScrollBarEnabled(true);
		input.setSingleLine(false);
		input.setHint("Additional information about this sample");
		input.setGravity(Gravity.TOP);

		input.setText(this.ssdetails.getNotes());
		// Places the cursor after the existing text.
		input.setSelection(input.getText().length());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = input.getText();
				ssdetails.setNotes(value.toString());
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}


	/**
	 * Renders the graphs area into a bitmap with a border, writes it as a JPEG on external storage
	 * and makes it the set's photo.
	 */
	private void useGraphsAsPhoto() {

		View layout = findViewById(R.id.layoutALGraphs);
		int wt = layout.getMeasuredWidth();
		int ht = layout.getMeasuredHeight();

		// The view is laid out at its measured size so draw fills the bitmap.
		layout.layout(0, 0, wt, ht);
		Bitmap b = Bitmap.createBitmap(wt, ht, Config.ARGB_8888);
		Canvas ca = new Canvas(b);
		layout.draw(ca);

		// draw onto a larger bitmap to add a border
		Bitmap c = Bitmap.createBitmap(wt + 40, ht + 40, Config.ARGB_8888);
		Canvas cb = new Canvas(c);
		cb.drawBitmap(b, 20, 20, new Paint());

		// save to file and use
		File root = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "MyMET" + File.separator);
		// make sure subdirectories are created
		root.mkdirs();
		// The current time in milliseconds gives each file a distinct name.
		String fname = "MyMET" + System.currentTimeMillis() + ".jpg";
		File sdImageFile = new File(root, fname);

		try {
			FileOutputStream out = new FileOutputStream(sdImageFile);
			c.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();

			// DELETE OLD PHOTO ON SD CARD, IF EXISTS
			MyMET.getInstance().deletePhoto(this.ssdetails.getPhotoURI());

            this.ssdetails.setPhotoURI(Uri.fromFile(sdImageFile).toString());

			// update image view
			ImageView iv = (ImageView) findViewById(R.id.imageViewAL);
			if (iv != null) {
				new LoadThumbnailImage().execute(Uri.fromFile(sdImageFile).toString());
			}

			// scroll down to show it
			final ScrollView sv = (ScrollView)findViewById(R.id.layoutALScroll);
			if (sv != null) {
				// Scrolls to the bottom of the page after a 100 ms delay.
				sv.postDelayed(new Runnable() {
					@Override
					public void run() {
						sv.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100L);
			}
		} catch (Exception e1) {
			Toast.makeText(getApplication(), "Error setting graphs as photo",  Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Starts the camera, telling it to write the full image to a new timestamped file on external
	 * storage.
	 */
	private void openImageIntent() {

		// Determine Uri of camera image to save.
		final File root = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "MyMET" + File.separator);

		// make sure subdirectories are created
		root.mkdirs();

		final String fname = "MyMET" + System.currentTimeMillis() + ".jpg";
		final File sdImageFile = new File(root, fname);
		// Kept in a field because onActivityResult reads the file location from here rather than
		// from the result intent.
		outputFileUri = Uri.fromFile(sdImageFile);

		// Camera.
		final Intent captureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(captureIntent, REQUEST_GETCAMERA);
	}


	/**
	 * Lets the user pick any image; the chosen Uri is copied by CacheURIImage.
	 */
	private void openImageGalleryIntent() {
		final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		startActivityForResult(galleryIntent, REQUEST_GETGALLERY);
	}


	/**
	 * Only RESULT_OK results are handled; cancelled pickers and viewers change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_DATAVIEW) {
				if (data.hasExtra(EXTRA_ALL_READINGS_DELETED)) {
					// all readings deleted: drop the sample set
					MyMET.getInstance().deleteSampleSet(samplesetID);
					finish();
				} else if (data.hasExtra(EXTRA_READINGS_CHANGED)) {
					// some readings deleted: reload everything
					findViewById(R.id.layoutALScroll).post(showSampleSet);
				}
			} else if (requestCode == REQUEST_PHOTOVIEW) {
				// The viewer asked to replace the photo, so the options dialog opens again.
				if (data.hasExtra(EXTRA_CHANGEPHOTO)) {
					promptChangePhotoAction();
				} else if (data.hasExtra(EXTRA_DELETEPHOTO)) {
					resetPhoto();
				}
			} else if (requestCode == REQUEST_GETGALLERY) {
				// A gallery result may carry no data, which is ignored.
				Uri selectedImageUri = data == null ? null : data.getData();
				if (selectedImageUri != null) {
					// Blocks the reload from onResume from replacing the thumbnail while the copy
					// is made.
					this.lockThumbnail = true;
					new CacheURIImage().execute(selectedImageUri);
				}
			} else if (requestCode == REQUEST_GETCAMERA) {
				// The camera writes to the file chosen in openImageIntent, so its Uri comes from
				// the field.
				Uri selectedImageUri = outputFileUri;
				if (selectedImageUri != null) {

					this.lockThumbnail = true;

					// DELETE OLD PHOTO ON SD CARD, IF EXISTS
					MyMET.getInstance().deletePhoto(this.ssdetails.getPhotoURI());

					// The new file becomes the photo only after the old photo file is deleted.
					this.ssdetails.setPhotoURI(outputFileUri.toString());

					ImageView iv = (ImageView) findViewById(R.id.imageViewAL);
					if (iv != null) {
						new LoadThumbnailImage().execute(outputFileUri.toString());
					}

					// scroll down to show it
					final ScrollView sv = (ScrollView)findViewById(R.id.layoutALScroll);
					if (sv != null) {
						sv.postDelayed(new Runnable() {
							@Override
							public void run() {
								sv.fullScroll(ScrollView.FOCUS_DOWN);
							}
						}, 100L);
					}
				}
			}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled, and it returns true; other keys return false.
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			View vs = findViewById(R.id.layoutALScroll);
			View vb = findViewById(R.id.layoutALBottomButtons);

			// slide out, then finish
			if (vs != null && vb != null) {

				// Clearing window animations keeps the system exit transition from playing over
				// the slide-down.
				getWindow().setWindowAnimations(0);
				AnimUtils.runSlideDownToBottom2(vb);
				findViewById(R.id.progressBarAL).animate().setStartDelay(0).scaleX(0)
						.setDuration(200).start();

				// The activity finishes when the scroll view's slide-down ends.
				Animation animation2 = AnimUtils.runSlideDownToBottom(vs);

				animation2.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}


					@Override
					public void onAnimationEnd(Animation animation) {
						LogEntryActivity.this.setVisible(false);
						LogEntryActivity.this.finish();
					}


					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				ret = true;
			} else {
				// Without both views, back takes the default path.
				super.onKeyDown(keyCode, event);
				ret = true;
			}
		}

		return ret;
	}


	/**
	 * Reads samplesetID when it runs, not when it is posted, so it loads whichever set is current
	 * then.
	 */
	private Runnable showSampleSet = new Runnable() {

		@Override
		public void run() {
			new LoadSampleSetDetails().execute(samplesetID);
		}
	};


	/**
	 * Takes the loaded details as the screen's state and redraws text, graphs and thumbnail; a set
	 * with no samples shows a toast and closes the screen.
	 */
	private void loadSampleSet(SampleSetDetails ssd) {
		this.ssdetails = ssd;
		if (this.ssdetails.num_samples > 0) {

			this.displaySensorData();
			this.displaySampleDetails();
			this.displayGPSInfo();
			this.displayHeading();

			// Graphs are rebuilt so the loaded data replaces any live series.
			this.initGraphs();

			this.gvsWindspeed.resetData(ssdetails.getGvdWindspeedData());
			this.gvsWindspeedAvg
					.resetData(ssdetails.getGvdWindspeedAvgData());
			this.gvsTemperature.resetData(ssdetails.getGvdTemperatureData());
			this.gvsWindchill.resetData(ssdetails.getGvdWindchillData());

			this.graphViewWindspeed
					.setManualYAxisBounds(this.ssdetails.max_windspeed
							+ this.ssdetails.max_windspeed / 10, 0d);
			float v = Math.max(this.ssdetails.max_temp,
					this.ssdetails.max_windchill);
			float w = Math.min(this.ssdetails.min_temp,
					this.ssdetails.min_windchill);
			// Same 2% margin rule as live recording, applied to temperature and windchill
			// together.
			this.graphViewTemps.setManualYAxisBounds(v + Math.abs(v) / 50, w - Math.abs(w) / 50);
					
			this.graphViewWindspeed.setViewPort(ssdetails.start_time,
					ssdetails.end_time - ssdetails.start_time);
			this.graphViewTemps.setViewPort(ssdetails.start_time,
					ssdetails.end_time - ssdetails.start_time);

			// while not picking photo... load thumbnail
			ImageView iv = (ImageView) findViewById(R.id.imageViewAL);
			// lockThumbnail skips only one reload and is cleared below.
			if (iv != null && !this.lockThumbnail) {
				new LoadThumbnailImage().execute(ssdetails.getPhotoURI());
			}
			this.lockThumbnail = false;
		} else {
			Toast.makeText(
					LogEntryActivity.this,
					"Sample with no readings?",
					Toast.LENGTH_LONG).show();

			this.finish();
		}
	}


	/**
	 * Clears each chart container and adds a newly built graph; if a container is absent, its
	 * graph and series fields are left as they were.
	 */
	private void initGraphs() {
		LinearLayout layout;

		layout = (LinearLayout) findViewById(R.id.chartWindspeed);
		if (layout != null) {
			layout.removeAllViews();
			createGraphViewWindspeed();
			layout.addView(graphViewWindspeed);
		}

		layout = (LinearLayout) findViewById(R.id.chartTemperature);
		if (layout != null) {
			layout.removeAllViews();
			createGraphViewTemps();
			layout.addView(graphViewTemps);
		}
	}


	/**
	 * Builds the windspeed graph with a live series and a one-minute-average series; x labels
	 * format millisecond timestamps as hh:mm:ss.
	 */
	private void createGraphViewWindspeed() {

		GraphViewSeriesStyle wsstyle = new GraphViewSeriesStyle();
		wsstyle.color = Color.rgb(51, 180, 228);
		wsstyle.thickness = 5;
		this.gvsWindspeed = new GraphViewSeries(
				"Windspeed (" + MyMET.formatSpeedUnits() + ")",
				wsstyle, new GraphViewData[] {});

		GraphViewSeriesStyle wsastyle = new GraphViewSeriesStyle();
		wsastyle.color = Color.rgb(51, 228, 180);
		wsastyle.thickness = 5;
		this.gvsWindspeedAvg = new GraphViewSeries("1 minute average", wsastyle, new GraphViewData[] {});

		this.graphViewWindspeed = new LineGraphView(this, "");
		this.graphViewWindspeed.addSeries(this.gvsWindspeed);
		this.graphViewWindspeed.addSeries(this.gvsWindspeedAvg);

		// time on the x axis, speed on the y axis
		this.graphViewWindspeed.setCustomLabelFormatter(new CustomLabelFormatter() {
					@Override
					public String formatLabel(double value, boolean isValueX) {
						if (isValueX) {
							return (String) DateFormat.format("hh:mm:ss", (long) value);
						}
						return MyMET.formatSpeed((float) value);
					}
				});
		// Starts at 0 to 10 until readings reset the bounds.
		this.graphViewWindspeed.setManualYAxisBounds(10, 0d);
		this.graphViewWindspeed.setScalable(true);
		this.graphViewWindspeed.setScrollable(true);
		this.graphViewWindspeed.setDrawBackground(true);
		this.graphViewWindspeed.setDrawDataPoints(false);
		this.graphViewWindspeed.setShowLegend(true);
		this.graphViewWindspeed.setLegendAlign(LegendAlign.TOP);

		this.graphViewWindspeed.setBackgroundColor(Color.argb(79, 127, 127, 127));
		this.graphViewWindspeed.getGraphViewStyle().setGridColor(Color.DKGRAY);
		this.graphViewWindspeed.getGraphViewStyle().setHorizontalLabelsColor(Color.GRAY);
		this.graphViewWindspeed.getGraphViewStyle().setVerticalLabelsColor(Color.GRAY);
		this.graphViewWindspeed.getGraphViewStyle().setTextSize(24f);
		this.graphViewWindspeed.getGraphViewStyle().setNumHorizontalLabels(5);
		this.graphViewWindspeed.getGraphViewStyle().setNumVerticalLabels(7);
		this.graphViewWindspeed.getGraphViewStyle().setLegendWidth(260);
	}


	/**
	 * Builds the temperature graph with temperature and windchill series that share one y axis,
	 * with time labels as hh:mm:ss.
	 */
	private void createGraphViewTemps() {

		GraphViewSeriesStyle wcstyle = new GraphViewSeriesStyle();
		wcstyle.color = Color.rgb(180, 51, 228);
		wcstyle.thickness = 5;
		this.gvsWindchill = new GraphViewSeries("Windchill " + MyMET.formatTemperatureUnits(),
				wcstyle, new GraphViewData[] {});


		GraphViewSeriesStyle tstyle = new GraphViewSeriesStyle();
		tstyle.color = Color.rgb(228, 180, 51);
		tstyle.thickness = 5;
		this.gvsTemperature = new GraphViewSeries("Temperature " + MyMET.formatTemperatureUnits(),
				tstyle, new GraphViewData[] {});


		this.graphViewTemps = new LineGraphView(this, "");
		this.graphViewTemps.addSeries(this.gvsTemperature);
		this.graphViewTemps.addSeries(this.gvsWindchill);

		// time on the x axis, temperature on the y axis
		this.graphViewTemps.setCustomLabelFormatter(new CustomLabelFormatter() {
					@Override
					public String formatLabel(double value, boolean isValueX) {
						if (isValueX) {
							return (String) DateFormat.format("hh:mm:ss", (long) value);
						}
						return MyMET.formatTemperature((float) value);
					}
				});
		// Starts at 0 to 100 until readings reset the bounds.
		this.graphViewTemps.setManualYAxisBounds(100d, 0d);
		this.graphViewTemps.setScalable(true);
		this.graphViewTemps.setScrollable(true);
		this.graphViewTemps.setShowLegend(true);
		this.graphViewTemps.setLegendAlign(LegendAlign.TOP);
		
		this.graphViewTemps.setDrawBackground(true);
		this.graphViewTemps.setDrawDataPoints(false);
		
		this.graphViewTemps.setBackgroundColor(Color.argb(79, 127, 127, 127));
		this.graphViewTemps.getGraphViewStyle().setGridColor(Color.DKGRAY);
		this.graphViewTemps.getGraphViewStyle().setHorizontalLabelsColor(Color.GRAY);
		this.graphViewTemps.getGraphViewStyle().setVerticalLabelsColor(Color.GRAY);
		this.graphViewTemps.getGraphViewStyle().setTextSize(24f);
		this.graphViewTemps.getGraphViewStyle().setNumHorizontalLabels(5);
		this.graphViewTemps.getGraphViewStyle().setNumVerticalLabels(7);
		this.graphViewTemps.getGraphViewStyle().setLegendWidth(230);
	}

	
	/**
	 * Builds SampleSetDetails from the database off the UI thread and passes it to loadSampleSet
	 * on the UI thread; with several IDs only the last one's details are returned.
	 */
	private class LoadSampleSetDetails extends
			AsyncTask<String, Void, SampleSetDetails> {

		@Override
		protected SampleSetDetails doInBackground(String... sampleSetIDs) {
			SampleSetDetails ssd = null;

			for (int i = 0; i < sampleSetIDs.length; i++) {
				ssd = new SampleSetDetails(sampleSetIDs[i], true);
			}

			return ssd;
		}


		@Override
		protected void onPostExecute(SampleSetDetails result) {
			loadSampleSet(result);
		}
	}


	/**
	 * Decodes the chosen image, writes a full-quality JPEG copy to external storage and returns
	 * its file Uri string, or null when copying fails.
	 */
	private class CacheURIImage extends AsyncTask<Uri, Void, String> {

		@Override
		protected String doInBackground(Uri... params) {

			for (int i = 0; i < params.length; i++) {
				try {
					 // show a busy icon while caching
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A sync icon is shown centred while the copy is made.
							final ImageView imageView =
									(ImageView) findViewById(R.id.imageViewAL);
							if (imageView != null) {
								imageView.setScaleType(ScaleType.CENTER);
								imageView.setImageDrawable(getResources().getDrawable(
										android.R.drawable.ic_popup_sync));
							}
						}
					});

					// Determine Uri of the cached image.
					final File root = new File(Environment.getExternalStorageDirectory()
							+ File.separator + "MyMET" + File.separator);

					// make sure subdirectories are created
					root.mkdirs();

					final String fname = "cache" + System.currentTimeMillis() + ".jpg";
					final File cachefile = new File(root, fname);
					// Assigned from the background thread; the returned string is what becomes the
					// photo URI.
					outputFileUri = Uri.fromFile(cachefile);

					// copy onto external storage
					Bitmap cachebmp =
							MyMET.getInstance().decodeBitmapURI(params[i]); 
					FileOutputStream outT = new FileOutputStream(outputFileUri.getPath());
					cachebmp.compress(Bitmap.CompressFormat.JPEG, 100, outT);
					outT.close();

					// Returning inside the loop means only the first image that copies without
					// error is used.
					return outputFileUri.toString();

				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LogEntryActivity.this, "Error caching image!", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means copying failed and the stored photo is unchanged.
			if (result != null) {
				// DELETE OLD PHOTO ON SD CARD, IF EXISTS
				MyMET.getInstance().deletePhoto(ssdetails.getPhotoURI());

				LogEntryActivity.this.ssdetails.setPhotoURI(result);

				// update image view
				final ImageView iv = (ImageView) findViewById(R.id.imageViewAL);
				if (iv != null) {
					new LoadThumbnailImage().execute(LogEntryActivity.this.ssdetails
							.getPhotoURI());
				}

				// scroll down to show it
				final ScrollView sv = (ScrollView)findViewById(R.id.layoutALScroll);
				if (sv != null) {
					sv.postDelayed(new Runnable() {
						@Override
						public void run() {
							sv.fullScroll(ScrollView.FOCUS_DOWN);
						}
					}, 100L);
				}
			}
		}
	}

	/**
	 * Decodes the photo file off the UI thread and shows it scaled to fit; if decoding fails, a
	 * toast appears and the result is null, which leaves the image view empty.
	 */
	private class LoadThumbnailImage extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {

			for (int i = 0; i < params.length; i++) {
				try {
					// Returns the first path that decodes; a failed path is logged and the next
					// one tried.
					return MyMET.getInstance().decodeBitmapFile(params[i]);

				} catch (IOException e) {
					Log.w("A", "thumb error: " + e.getMessage() + "  on " + params[i]);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LogEntryActivity.this, "Error opening thumbnail image!", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			return null;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			final ImageView iv = (ImageView) findViewById(R.id.imageViewAL);
			if (iv != null) {
				iv.setScaleType(ScaleType.FIT_CENTER);
				iv.setImageBitmap(result);
			}
		}
	}

}
