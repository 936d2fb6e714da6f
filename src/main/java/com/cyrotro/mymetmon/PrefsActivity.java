package com.cyrotro.mymetmon;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings from res/xml/preferences.xml, kept in the default preferences file that MyMET.prefs
 * opens.
 */
public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyMET.getInstance().activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyMET.getInstance().activityPaused();
	}
}
