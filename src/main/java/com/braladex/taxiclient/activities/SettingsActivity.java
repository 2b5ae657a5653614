/*
 * Shows the preferences from R.xml.preferences and reacts to edits while resumed: a theme change
 * resets the theme, broadcasts it and restarts this screen, and a speech-mode change restarts
 * TtsManager.
 */
package com.braladex.taxiclient.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.braladex.taxiclient.R;
import com.braladex.taxiclient.utils.ThemeUtils;

import app.speech.TtsManager;

/**
 * The settings screen, over the default shared preferences that the app reads. A new theme is
 * applied at once; a new speech mode restarts the speech manager.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Theme id from applyTheme, compared after a theme change to decide on a restart.
     */
    private int themeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        themeId = ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so no callbacks arrive after the
        // screen leaves the foreground.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("pref_key_theme".equals(key)) {
            // The theme is reset before the restart check, so the comparison sees the new value.
            ThemeUtils.resetTheme();
            sendBroadcast(new Intent("com.braladex.taxiclient.ACTION_APP_THEME_CHANGED"));
            ThemeUtils.restartIfThemeChanged(this, themeId);
        } else if (getString(R.string.pref_key_speech_mode).equals(key)) {
            // Shut down first, then initialised again, so the new speech mode takes effect.
            TtsManager.getInstance().shutdown();
            TtsManager.getInstance().init(getApplicationContext());
        }
    }
}
