package com.braladex.taxiclient.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.braladex.taxiclient.R;

/**
 * The settings screen, over the default shared preferences that the app reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
