/*
 * Shows the settings screen built from the preferences XML resource.
 */
package com.renlavik.edu;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 设置画面
 */
@SuppressWarnings("deprecation")
public class EditPreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
