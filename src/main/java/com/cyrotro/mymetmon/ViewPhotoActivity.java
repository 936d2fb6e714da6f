/*
 * Displays one image file named by the com.cyrotro.mymetmon.imagepath intent extra, finishing at
 * once when the extra is missing. Each onResume posts a runnable to the image view that starts
 * SetImageTask, which decodes the file off the UI thread and then sets the bitmap; onPause clears
 * it again. The two buttons end the activity with RESULT_OK and a changephoto or deletephoto flag
 * for the caller.
 */
package com.cyrotro.mymetmon;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class ViewPhotoActivity extends Activity {

	/**
	 * Stays null when the extra is absent, which makes onResume skip loading.
	 */
	private String imgpath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_photo);

		final ActionBar actionBar = getActionBar();

		// Hide home icon and logo, show title text
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);

		if (getIntent().hasExtra("com.cyrotro.mymetmon.imagepath")) {
			imgpath = getIntent().getStringExtra("com.cyrotro.mymetmon.imagepath");
		}
		else finish();
	}
	
	private Runnable showPhotoFor = new Runnable() {
	    @Override
	    public void run() {
	    	ImageView iv = (ImageView)findViewById(R.id.imageViewVP);
	    	if(iv != null)
	    	{
		    	new SetImageTask().execute(imgpath);
	    	}
	    }
    	
    };

	@Override
	public void onResume()
	{
		super.onResume();
    	MyMET.getInstance().activityResumed();
		// Loads the photo again each time, since onPause releases it. The runnable runs on the UI
		// thread once the view is attached, and then starts the decode.
		if (imgpath != null) {
			findViewById(R.id.imageViewVP).post(showPhotoFor);
		}
	}
	
    @Override
    public void onPause()
    {
    	super.onPause();
    	MyMET.getInstance().activityPaused();
    	
		// The layout view must be a TouchImageView for this cast to succeed; SetImageTask makes
		// the same cast.
		TouchImageView iv = (TouchImageView)findViewById(R.id.imageViewVP);
    	if(iv != null)
    	{
	    	iv.setImageBitmap(null);
	    	System.gc();
    	}
    }
	
	/**
	 * Handles clicks for both buttons, and other view ids do nothing. The result intent is set
	 * before finish so the caller receives it.
	 */
	public void ButtonOnClick(View v) {
		switch (v.getId()) {
		case R.id.buttonChangeVP: {
			Intent data = new Intent();
			data.putExtra("com.cyrotro.mymetmon.changephoto", true);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
			break;
		case R.id.buttonDeleteVP: {
			Intent data = new Intent();
			data.putExtra("com.cyrotro.mymetmon.deletephoto", true);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
			break;
		}
	}
	
	  private class SetImageTask extends AsyncTask< String, Void, Bitmap > {

			@Override
			protected Bitmap doInBackground( String... params )
			{
	            // Returns the decode of the first path that exists and is readable, skipping the
	            // others. An IOException shows a toast and moves on to the next path. With no
	            // usable path the result is null, which onPostExecute sets, leaving the view
	            // empty.
	            for (int i = 0; i < params.length; i++)
	            {

	            	try {
			            File f = new File(params[i]);
			        	if(f.exists() && f.canRead())
			        	{

					    	TouchImageView iv = (TouchImageView)findViewById(R.id.imageViewVP);
					    	if(iv != null)
					    	{
				            	return MyMET.getInstance().decodeBitmapFile(Uri.fromFile(f), Defs.BITMAP_CACHE_TARGET);
					    	}
			        	} 	        	
	            	} catch (IOException e) {
	            		// toasts must be shown from the UI thread
	            		runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	            				Toast.makeText(ViewPhotoActivity.this, "Error opening image!",
	            						Toast.LENGTH_LONG).show();
	            			}
	            		});
	            	}
	            }
	            return null;
			}

			@Override
			protected void onPostExecute( Bitmap result )
			{
		    	ImageView iv = (ImageView)findViewById(R.id.imageViewVP);
		    	if(iv != null)
		    	{
		    		iv.setImageBitmap(result);
		    	}
			}
	 }

}
