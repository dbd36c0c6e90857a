package com.seldevan.sendmate.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.seldevan.sendmate.paid.R;

/**
 * The settings screen. Its values go to the default shared preferences, which FileServer reads.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
