/*
 * Shows the app's about screen. On every resume it fills the version and build-date labels from
 * string resources and makes links in the web-address label clickable. It pairs
 * MyMET.getInstance().activityResumed() here with activityPaused() in onPause.
 */
package com.cyrotro.mymetmon;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutActivity extends Activity {
	public static final String TAG = "AboutActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.activity_about);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyMET.getInstance().activityResumed();
		ssetText(R.id.textAAVersion, "Version "+getString(R.string.app_version));
		ssetText(R.id.textAAVDate, getString(R.string.app_builddate), Color.GRAY);
		((TextView)findViewById(R.id.textAAWWW)).setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MyMET.getInstance().activityPaused();
	}

	
	/**
	 * Silently skips the update when the view id is absent from the layout or the text is null, so
	 * a missing label never throws.
	 */
	private void ssetText(int rid, String txt, int color) {
		if (findViewById(rid)==null || txt==null)
			return;
		((TextView)findViewById(rid)).setText(txt);
		((TextView)findViewById(rid)).setTextColor(color);
	}
	
	private void ssetText(int rid, String txt) {
		 ssetText(rid, txt, Color.WHITE);
	}
}
