/*
 * Lists sample sets from SampleSetContentProvider in a ListView, filling each row from
 * SampleSetDetails through a custom ViewBinder. A modal multi-choice mode collects the checked row
 * ids and deletes them through MyMET after a confirmation dialog. Tapping a row opens
 * LogEntryActivity for that sample set. The scroll position is saved into mIndex and mTop on pause
 * and on item click, then restored after each load finishes.
 */
package com.cyrotro.mymetmon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotro.mymetmon.schema.SampleSetContentProvider;
import com.cyrotro.mymetmon.schema.SampleSetDetails;

import java.util.HashMap;
import java.util.Iterator;

public class LogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "SensorListActivity";
    protected int mSelectedRow;
    private View myView;
    /**
     * These names are paired by position with viewIDs; the binder writes sample-set details rather
     * than these columns' values, choosing the field by column index.
     */
    private static final String[] PROJECTION = new String [] {
        "_id",
        "photo_uri_thumb",
        "photo_uri",
        "notes"
    };
    private static final int [] viewIDs = new int [] { 
    	R.id.textLLTitleDate,
    	R.id.textLLTitleWindspeed,
    	R.id.textLLTitleTemperature, 
    	R.id.textLLTitleWindchill 
    };
    private SimpleCursorAdapter mAdapter;
    /**
     * mIndex is the first visible row and mTop is its pixel offset from the top; both are saved by
     * setActivatedPosition and restored in onLoadFinished.
     */
    private int mIndex,mTop;
    private static final int LOADER_ID = 3;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    /**
     * Caches the details of the row being bound, so that the four binder calls for one row load
     * the details only once.
     */
    private SampleSetDetails sscache;
    private Loader<Cursor> mCursor;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Retaining the instance keeps myView across configuration changes, and onCreateView
        // reuses it rather than inflating again.
        setRetainInstance(true);
        if (myView==null) {
	        myView = inflater.inflate(R.layout.fragment_log, container,false);
        }
        mCallbacks=this;
        return myView;
    }
    
    /**
     * Does nothing if either the view or the child with id rid is missing.
     */
    protected void ssetText(View view, int rid, String txt) {
        if (view!=null) {
	    	if (view.findViewById(rid)!=null) {
	    		((TextView)view.findViewById(rid)).setText(txt);
	    	}
        }
    }
	
    
	@Override
	public void onResume() {
		super.onResume();

    	// The adapter starts without a cursor; onLoadFinished supplies one through swapCursor.
    	mAdapter = new SimpleCursorAdapter(getActivity(),
    			R.layout.item_samplesetlist, 
    			null, 
    			PROJECTION,
    			viewIDs, 
    			0); 
    	mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				boolean retval=true;
				// Rows with ids 5 then 7: the first binder call for row 5 loads its details, the
				// next three calls reuse them, and the first call for row 7 loads again.
				if (sscache==null||Long.parseLong(sscache.sampleset_id)!=cursor.getLong(0)) {
					sscache = new SampleSetDetails(cursor.getLong(0), false);
				}
				switch (column) {
				case 0:
					((TextView)view).setText(MyMET.formatDate(sscache.start_time, "MM/dd/yy hh:mm:ss a"));
					break;
				case 1:
					((TextView)view).setText(MyMET.formatSpeed(sscache.t_windspeed/sscache.num_samples)+" "+MyMET.formatSpeedUnits());
					break;
				case 2:
					((TextView)view).setText(MyMET.formatTemperature(sscache.t_temp/sscache.num_samples)+" "+MyMET.formatTemperatureUnits());
					break;
				case 3:
					((TextView)view).setText(MyMET.formatTemperature(sscache.t_windchill/sscache.num_samples)+" "+MyMET.formatTemperatureUnits());
					break;
				default:
					// Returning false lets SimpleCursorAdapter apply its own binding for this
					// view.
					retval=false;
				}
				return retval;
			}
		});
        setListAdapter(mAdapter);
    	// In modal multi-choice mode, checking a row starts the contextual action mode whose
    	// callbacks follow.
    	getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    	getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			private HashMap<Long,Boolean> selections;
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Inflate the menu for the CAB
				MenuInflater inflater = getActivity().getMenuInflater();
				inflater.inflate(R.menu.fragment_log_actions, menu);
				// Selections start empty each time the action mode begins; the keys are row ids
				// and only the key set is used.
				selections = new HashMap<Long,Boolean>();
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
	              case R.id.action_delete_sample:
	            		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
	            		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            		        @Override
	            		        public void onClick(DialogInterface dialog, int which) {
	            		        	int numdel=0;
	            		            // Each selected id is deleted through MyMET, and numdel counts
	            		            // the deletions that return true for the toast.
	            		            Iterator<Long> itor = selections.keySet().iterator();
	            		        	while (itor.hasNext()) {
	            		        		if (MyMET.getInstance().deleteSampleSet(itor.next())) {numdel++;}
	            		        	}
	            		        	if (numdel==1) {
	                	                Toast.makeText(getActivity(), "Deleted sample", Toast.LENGTH_SHORT).show();
		            		        } else {
	                	                Toast.makeText(getActivity(), "Deleted "+numdel+" samples", Toast.LENGTH_SHORT).show();
		            		        }

	            		        	mode.finish();
	                    		
	            		        }
	            		    })
	            		    .setNegativeButton("No", new DialogInterface.OnClickListener() {
	            		        @Override
	            		        public void onClick(DialogInterface dialog, int which) {
	            		        	// nop
	            		        }
	            		    });
	            		alert.setIcon(R.drawable.ic_menu_delete);
	            		// The singular title and message are used when exactly one row is
	            		// selected.
	            		if (selections.size()==1) {
		            		alert.setTitle("Delete sample");
		            		alert.setMessage("Are you sure you want to delete this sample?");	            			
	            		} else {
		            		alert.setTitle("Delete "+selections.size()+" samples");
		            		alert.setMessage("Are you sure you want to delete the "+selections.size()+" selected samples?");	            			
	            		}
	               		alert.show();
	                    break;
	              default:
	                    break;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
					boolean checked) {
				if (checked) {
					// The id here is the adapter's row id, which is the cursor's _id.
					selections.put(id, true);
				} else {
					selections.remove(id);
				}
				// For example, 0 gives "0 samples selected" and 1 gives "1 sample selected".
				if (selections.size()!=1) {
				    mode.setTitle(selections.size()+" samples selected");
				} else {
				    mode.setTitle(selections.size()+" sample selected");
				}
				
			}
    	});
		getLoaderManager().initLoader(LOADER_ID, null, mCallbacks);
	}
    
    
	@Override
	public void onPause() {
		super.onPause();
        // The scroll position is saved before the loader is destroyed, so onLoadFinished can
        // restore it after the next resume.
        setActivatedPosition();
		getLoaderManager().destroyLoader(LOADER_ID);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	    if (myView != null) {
	        ViewGroup parentViewGroup = (ViewGroup) myView.getParent();
	        if (parentViewGroup != null) {
	            parentViewGroup.removeAllViews();
	        }
	    }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), SampleSetContentProvider.CONTENT_URI,
		        PROJECTION, null, null,"_id");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only this fragment's loader id updates the adapter.
		switch (loader.getId()) {
		case LOADER_ID:
			mAdapter.swapCursor(cursor);
		    // Restores the scroll position saved by setActivatedPosition; both values are 0 before
		    // any save.
		    getListView().setSelectionFromTop(mIndex,mTop);
		    break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	      // Drops the adapter's cursor before the loader releases its data.
	      mAdapter.swapCursor(null);
	}	
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Saving the position here means the list returns to the same place after LogEntryActivity
        // closes.
        setActivatedPosition();
        super.onListItemClick(l, v, position, id);
        Intent lintent = new Intent(getActivity(), LogEntryActivity.class);
        // The id is sent as a string, the same extra type LocationFragment sends.
        lintent.putExtra("com.cyrotro.mymetmon.samplesetID", String.valueOf(id));
        startActivity(lintent);
    }
 
   	/**
   	 * Uses the first visible child's top offset, or 0 when the list has no children.
   	 */
   	private void setActivatedPosition() {
        mIndex = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        mTop = (v == null) ? 0 : v.getTop();
    }

}
