/*
 * Shows the preference screen defined in R.xml.preferences on a white list background. On back, it
 * asks SettingsManager to update the app settings file before the activity closes.
 */
package com.garredor.rainbow.idj.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;

/**
 * Application preferences management.
 * 
 */

@SuppressWarnings("deprecation")
public class AppPreferences extends PreferenceActivity {
	
	@Override
	public void onBackPressed() {
		SettingsManager.GetInstance().updateAppSettingsFile();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.preferences);

		// The background is only set when a list view exists.
		View listView = getListView();
        if (listView != null) {
    		listView.setBackgroundColor(Color.WHITE);
        }
	}
}
