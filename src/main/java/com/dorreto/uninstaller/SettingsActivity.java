package com.dorreto.uninstaller;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ypan.uninstaller.R;

/**
 * The "backup" checkbox that UninstallFragment reads from the default preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
