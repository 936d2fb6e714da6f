/*
 * Shows the readings of one sample set as a list, lets the user delete chosen readings, and shares
 * the set as a CSV file. onCreate takes the set ID from the launching intent and builds a cursor
 * adapter whose binder formats each column through MyMET. onResume starts a loader that queries
 * the sample provider for that set in time order, and onPause destroys it, so each resume queries
 * again. Deleting through the contextual action mode notifies the provider URI and reports the
 * change in the activity result. A load that returns no rows closes the activity with a result
 * saying all readings are gone.
 */
package com.cyrotro.mymetmon;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotro.mymetmon.schema.SampleContentProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DataViewActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    // constants
    private static final int LOADER_ID = 7;
    /**
     * The column order fixes the cursor indexes that the view binder's switch cases test, so
     * inserting or reordering names here changes which case handles which column.
     */
    private static final String[] PROJECTION = {
            "_id",
            "sample_time",
            "windspeed",
            "temperature",
            "windchill",
            "compass_heading",
            "gps_latitude",
            "gps_longitude",
            "gps_altitude",
            "gps_accuracy",
            "sensor_rssi",
            "sensor_batterylevel",
            "sensor_apo"
    };
    /**
     * Paired by position with the adapter's columns; each view binder case number equals the
     * position of the view it fills in this array.
     */
    private static final int[] views = {
            R.id.textDVTime,
            R.id.textDVTime,
            R.id.textDVWindspeed,
            R.id.textDVTemperature,
            R.id.textDVWindchill,
            R.id.textDVHeading,
            R.id.textDVPosition,
            R.id.textDVAlt,
            R.id.textDVAcc,
            R.id.textDVRSSI,
            R.id.textDVBattery
    };

    // class variables
    private SimpleCursorAdapter mAdapter;
    /**
     * Holds this activity itself; it is set in setupColumns and passed to initLoader in onResume.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    /**
     * The sample set whose readings are listed and exported; both the loader query and the CSV
     * query filter on it.
     */
    private String samplesetID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);

        setContentView(R.layout.activity_dataview);

        // Without the set ID there is nothing to query, so the activity closes before the adapter
        // and list are set up.
        if(getIntent().hasExtra("com.cyrotro.mymetmon.samplesetID")) {
            samplesetID = getIntent().getStringExtra("com.cyrotro.mymetmon.samplesetID");
            setupColumns(samplesetID);
        } else {
            finish();
        }
    }

    private void setupColumns(String ssid) {
        // The adapter starts with no cursor; onLoadFinished swaps one in once the loader returns
        // rows.
        mAdapter = new SimpleCursorAdapter(this,
                R.layout.item_sensordata,
                null,
                PROJECTION,
                views, 0);
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Each case reads its value by column name, so the text a view gets depends only
                // on the case number, which is the column index the adapter passes for that
                // pairing.
                switch (columnIndex) {
                    // ID Column
                    case 0:
                        // Returning false leaves this column to the adapter's default binding; the
                        // time view paired with it is filled again by case 1.
                        return false;
                    // Sample time column
                    case 1:
                        ((TextView) view).setText(MyMET.formatTimeShort(cursor.getLong(cursor.getColumnIndex("sample_time"))));
                        return true;
                    // Windspeed column
                    case 2:
                        ((TextView) view).setText(MyMET.formatSpeed(cursor.getFloat(cursor.getColumnIndex("windspeed"))) + " " + MyMET.formatSpeedUnits());
                        return true;
                    // Temperature column
                    case 3:
                        ((TextView) view).setText(MyMET.formatTemperature(cursor.getFloat(cursor.getColumnIndex("temperature"))) + " " + MyMET.formatTemperatureUnits());
                        return true;
                    // Windchill Column
                    case 4:
                        ((TextView) view).setText(MyMET.formatTemperature(cursor.getFloat(cursor.getColumnIndex("windchill"))) + " " + MyMET.formatTemperatureUnits());
                        return true;
                    // Heading column
                    case 5:
                        // The text shows whole degrees, truncated by the int cast, followed by
                        // MyMET's orientation; a heading of 271.8 gives text starting with 271°.
                        float heading = cursor.getFloat(cursor.getColumnIndex("compass_heading"));
                        ((TextView) view).setText(((int) heading) + "\u00B0 " + MyMET.getOrientation(heading));
                        return true;
                    // Position column
                    case 6:
                        // A stored latitude of exactly -1 is taken as no position, and the view
                        // shows n/a instead of a formatted latitude and longitude pair.
                        if (cursor.getFloat(cursor.getColumnIndex("gps_latitude")) == -1) {
                            ((TextView) view).setText("n/a");
                        } else {
                            ((TextView) view).setText(MyMET.formatPosition(
                                    cursor.getFloat(cursor.getColumnIndex("gps_latitude")),
                                    cursor.getFloat(cursor.getColumnIndex("gps_longitude"))
                            ));
                        }
                        return true;
                    // Altitude column
                    case 7:
                        // As with the position, an altitude of -1 marks a missing value.
                        if (cursor.getFloat(cursor.getColumnIndex("gps_altitude")) == -1) {
                            ((TextView) view).setText("n/a");
                        } else {
                            ((TextView) view).setText(MyMET.formatDistance(cursor.getFloat(cursor.getColumnIndex("gps_altitude"))));
                        }
                        return true;
                    // Accuracy column
                    case 8:
                        if (cursor.getFloat(cursor.getColumnIndex("gps_accuracy")) == -1) {
                            ((TextView) view).setText("n/a");
                        } else {
                            ((TextView) view).setText(MyMET.formatDistance(cursor.getFloat(cursor.getColumnIndex("gps_accuracy"))));
                        }
                        return true;
                    // RSSI column
                    case 9:
                        ((TextView) view).setText("" + cursor.getInt(cursor.getColumnIndex("sensor_rssi")));
                        return true;
                    // Battery level column
                    case 10:
                        ((TextView) view).setText("" + cursor.getFloat(cursor.getColumnIndex("sensor_batterylevel")));
                        return true;
                    // APO column
                    case 11:
                        return false;
                }
                // Any index without a case falls back to the adapter's default binding.
                return false;
            }
        });
        setListAdapter(mAdapter);
        mCallbacks = this;

        // Use the AbsListView.MultiChoiceModeListener interface to define
        // the choice mode listener for the activity while allowing users
        // to select multiple items at another time.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // While the contextual action mode is open, checked rows are collected by row ID, and the
        // delete action works on that collection.
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Row IDs of the checked items; only the key set is read. onCreateActionMode builds a
            // new map for each action mode, so the map exists before the first check callback and
            // starts empty every time.
            private HashMap<Long, Boolean> selections;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate a menu resource providing context menu items
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.dataviewactivity_actions, menu);

                // init variables
                selections = new HashMap<Long, Boolean>();

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete_reading:
                        AlertDialog.Builder alert = new AlertDialog.Builder(DataViewActivity.this)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Counts only deletions that removed exactly one row, so
                                        // the toast reports successes, not the number selected;
                                        // zero or several successes both use the plural text.
                                        int numdel = 0;
                                        for (Long id2 : selections.keySet()) {
                                            if (deleteReading(id2)) {
                                                numdel++;
                                            }
                                        }

                                        if (numdel == 1) {
                                            Toast.makeText(DataViewActivity.this, "Deleted reading", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(DataViewActivity.this, "Deleted " + numdel + " readings", Toast.LENGTH_SHORT).show();
                                        }

                                        // update other linked views
                                        MyMET.getInstance().getContentResolver().notifyChange(SampleContentProvider.CONTENT_URI, null);

                                        Intent data = new Intent();
                                        data.putExtra("com.cyrotro.mymetmon.readings_changed", true);
                                        // Tells the calling activity that readings changed, so it
                                        // can refresh its own data.
                                        setResult(RESULT_OK, data);

                                        // Ends the action mode, which also clears the checked
                                        // items in the list.
                                        mode.finish();
                                    }

                                    /**
                                     * Deletes a single reading from the database.
                                     * @param readingID	ID of the reading to delete.
                                     * @return	true = Success, false = Fail
                                     */
                                    private boolean deleteReading(Long readingID) {
                                        ContentResolver res = MyMET.getInstance().getContentResolver();
                                        int deletedRows = res.delete(SampleContentProvider.CONTENT_URI,
                                                "_id = ?",
                                                new String[] { String.valueOf(readingID) });
                                        // Success means exactly one row matched the ID; zero rows
                                        // or more than one count as failure.
                                        if (deletedRows == 1) {
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // No-op
                                    }
                                });
                        alert.setIcon(R.drawable.ic_menu_delete);
                        // The title and message use the selection count at the moment the dialog
                        // is built.
                        if (selections.size() == 1) {
                            alert.setTitle("Delete reading");
                            alert.setMessage("Are you sure you want to delete this reading?");
                        } else {
                            alert.setTitle("Delete " + selections.size() + " readings");
                            alert.setMessage("Are you sure you want to delete the " + selections.size() + " selected readings?");
                        }
                        alert.show();
                    default:
                        break;
                }
                // Returns false for every item, including delete, whose actual work happens later
                // in the dialog's Yes handler.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // No-op
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Unchecking removes the ID rather than storing false, so the map size is the
                // number of checked rows.
                if (checked) {
                    selections.put(id, true);
                } else {
                    selections.remove(id);
                }

                // For example, one checked row gives "1 reading selected", while zero or two give
                // the plural form.
                if (selections.size() != 1) {
                    mode.setTitle(selections.size() + " readings selected");
                } else {
                    mode.setTitle(selections.size() + " reading selected");
                }
            }
        });
    }

    /**************************************************************************/
    // Methods for UI management
    /**************************************************************************/
    public void ButtonOnClick(View v) {
        switch (v.getId()) {
            case R.id.buttonShareDV:
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType(Intent.normalizeMimeType("text/csv"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // The file is written before the chooser opens; on an IOException no chooser is
                // shown and a toast reports the failure.
                try {
                    // The file goes in the app's private cache directory; the receiving app reads
                    // it through CsvShareProvider with the read grant of this intent.
                    File data = CsvShareProvider.getFile(this);
                    // generateCsvFile returns its writer flushed but still open, so it is closed
                    // here.
                    generateCsvFile(data).close();
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, CsvShareProvider.CONTENT_URI);
                    // The read grant lets the chosen app open the provider URI without holding its
                    // own permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Share"));
                } catch (IOException e) {
                    Toast.makeText(this, "Error creating CSV file for export!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**************************************************************************/
    // Methods for file operations
    /**************************************************************************/
    // Generates a file.
    public FileWriter generateCsvFile(File sFileName) throws IOException {
        // gather data
        String fileContent = new String();

        // These columns set both the query and the header row; indexes 0 to 3 get formatted values
        // below, and every later index is written as a raw float.
        String[] cols = {
                "sample_time",
                "windspeed",
                "temperature",
                "windchill",
                "compass_heading",
                "gps_latitude",
                "gps_longitude",
                "gps_altitude",
                "gps_accuracy",
                "sensor_rssi",
                "sensor_batterylevel"
        };

        // connect to the database
        ContentResolver res = MyMET.getInstance().getContentResolver();

        // Rows for the current set, sorted by sample time, so the file lists readings in time
        // order.
        Cursor c = res.query(SampleContentProvider.CONTENT_URI,
                cols,
                "sampleset_id = ?",
                new String [] { samplesetID },
                "sample_time");
        // With no rows the string stays empty, and the file is still written, with no header and
        // no data.
        if (c.getCount() > 0) {
            // Column headers
            for (String cc : cols) {
                // A comma goes before every header name except the first, because only the first
                // finds the string still empty.
                if (fileContent.length() > 0) {
                    fileContent += ",";
                }
                fileContent += "\"" + cc + "\"";
            }
            fileContent += "\r\n";

            // Data
            c.moveToFirst();
            // moveToNext past the last row leaves the position equal to the count, which ends the
            // loop; with 3 rows the body runs for positions 0, 1 and 2.
            while (c.getPosition() < c.getCount()) {
                // The time is quoted so that any comma in the locale's date-time text stays inside
                // one field.
                fileContent += "\"" + SimpleDateFormat.getDateTimeInstance(
                        SimpleDateFormat.SHORT, SimpleDateFormat.LONG).format(new Date(c.getLong(0))) + "\"";
                fileContent += "," + MyMET.formatSpeed(c.getFloat(1));
                fileContent += "," + MyMET.formatTemperature(c.getFloat(2));
                fileContent += "," + MyMET.formatTemperature(c.getFloat(3));
                // From index 4 on, values are written unformatted: heading, latitude, longitude,
                // altitude, accuracy, RSSI and battery level, seven fields per row.
                for (int i = 4; i < c.getColumnCount(); i++) {
                    fileContent += "," + c.getFloat(i);
                }
                fileContent += "\r\n";
                c.moveToNext();
            }
        }
        c.close();

        // write out file
        FileWriter writer = new FileWriter(sFileName);
        writer.append(fileContent);
        writer.flush();

        // The writer is returned open, and the caller has to close it.
        return writer;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are not used; the query is always for samplesetID, ordered by sample
        // time.
        return new CursorLoader(this, SampleContentProvider.CONTENT_URI, PROJECTION,
                "sampleset_id = ?",
                new String[]{samplesetID},
                "sample_time");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID:
                // An empty result closes the activity with an all-readings-deleted result, whether
                // the set was empty from the start or its last reading was just deleted.
                if (cursor.getCount() == 0) {
                    Intent data = new Intent();
                    data.putExtra("com.cyrotro.mymetmon.all_readings_deleted", true);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // swapCursor does not close the previous cursor; the loader manages the
                    // cursors it delivered.
                    mAdapter.swapCursor(cursor);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        MyMET.getInstance().activityResumed();

        // The loader is destroyed in onPause, so each resume creates it again and queries afresh.
        getLoaderManager().initLoader(LOADER_ID, null, mCallbacks);
    }

    @Override
    public void onPause() {
        super.onPause();

        MyMET.getInstance().activityPaused();

        // Destroying the loader here stops its updates while the activity is not in the
        // foreground.
        getLoaderManager().destroyLoader(LOADER_ID);
    }
}
